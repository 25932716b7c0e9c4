/*
 * Writes a pipe-separated data file, builds AnalyzeVPD, which reads that file while it is
 * constructed, and checks the version fields and install folder it takes from the one line whose
 * first field is its product's id.
 */
package isus;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AnalyzeVPDTest
{
	@Test
	public void readsTheVersionAndInstallDirOfItsProduct() throws Exception
	{
		// The other line carries 9s and /opt/other, so any value read from it would fail the
		// assertions below.
		AnalyzeVPD a = analyze( "# comment\n"
			+ "otheruid|9|9|9|9|9.9.9.9|0=other|o|o|o|o|o|/opt/other|0|0|0\n"
			+ "f1256507fb8fe476e88992c0893ffdee|5|1|2|3|5.1.3.2|0=prod|p|p|p|p|p|/opt/prod|0|0|0\n" );
		assertEquals( "5", a.getMajor() );
		assertEquals( "1", a.getMinor() );
		assertEquals( "2", a.getUpdate() );
		assertEquals( "3", a.getMaintenance() );
		assertEquals( "/opt/prod", a.getProductInstallDir() );
	}

	@Test
	public void aLineWithoutEqualsIsSkippedAndAnEmptyFieldKeepsItsPlace() throws Exception
	{
		AnalyzeVPD a = analyze( "no key here\n"
			+ "f1256507fb8fe476e88992c0893ffdee|5|1||3|5.1.3.2|0=prod||p|p|p|p|/opt/prod|0|0|0\n" );
		assertEquals( "", a.getUpdate() );
		assertEquals( "3", a.getMaintenance() );
		assertEquals( "/opt/prod", a.getProductInstallDir() );
	}

	/** Reads the given data file; off Windows its name is a plain file name in the working directory. */
	private static AnalyzeVPD analyze( String content ) throws Exception
	{
		File vpd = new File( "c:\\windows\\vpd.temp" );
		try {
			try (FileWriter w = new FileWriter( vpd )) {
				w.write( content );
			}
			// The file must exist while the constructor runs; the finally block deletes it even
			// when reading throws.
			return new AnalyzeVPD();
		}
		finally {
			vpd.delete();
		}
	}
}
