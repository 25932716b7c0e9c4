package isus.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class UtilTest
{
	private static final String VALID = "{01234567-89AB-CDEF-0123-456789ABCDEF}";

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();

	@Test
	public void userIdIsCreatedOnceKeptWhenValidAndReplacedWhenNot() throws Exception
	{
		File ini = new File( tmp.central, "update.ini" );

		String created = Util.getUserID();
		assertTrue( created, created.matches( "\\{[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}\\}" ) );
		assertEquals( "[Main]\nUserID=" + created + "\n", read( ini ) );
		assertEquals( created, Util.getUserID() );

		write( ini, "[Main]\nUserID=" + VALID + "\n[Other]\nKey=1\n" );
		assertEquals( -1, Util.setUserID( "{11111111-2222-3333-4444-555555555555}" ) );
		assertEquals( VALID, Util.getUserID() );

		write( ini, "[Main]\nUserID=broken\n[Other]\nKey=1\n" );
		String replaced = Util.getUserID();
		assertNotEquals( "broken", replaced );
		assertEquals( 38, replaced.length() );
		assertEquals( "[Main]\nUserID=" + replaced + "\n[Other]\nKey=1\n", read( ini ) );
	}

	private static String read( File f ) throws Exception
	{
		return new String( Files.readAllBytes( f.toPath() ), StandardCharsets.ISO_8859_1 ).replace( System.lineSeparator(), "\n" );
	}

	private static void write( File f, String text ) throws Exception
	{
		Files.write( f.toPath(), text.getBytes( StandardCharsets.ISO_8859_1 ) );
	}
}
