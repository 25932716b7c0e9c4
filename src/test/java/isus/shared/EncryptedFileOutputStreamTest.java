package isus.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedFileOutputStreamTest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void productPropertiesWrittenEncryptedAreReadBackByTheProductProperties() throws Exception
	{
		Properties written = new Properties();
		written.setProperty( "Instances", "First\u00a6Second" );
		written.setProperty( "Version", "1.0\u00a62.0" );
		written.setProperty( "Server", "http://127.0.0.1:8080/catalog" );
		File file = new File( tmp.getRoot(), "E5D5D9E8178A4312B9C0094442490497.properties" );
		EncryptedFileOutputStream out = new EncryptedFileOutputStream( file );
		written.store( out, null );
		out.close();

		String raw = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 );
		assertEquals( "v01", raw.substring( raw.length() - 3 ) );
		assertFalse( raw.contains( "Server" ) );

		UpdateServiceProperties props = new UpdateServiceProperties( tmp.getRoot().getPath(), PRODUCT );
		assertEquals( "http://127.0.0.1:8080/catalog", props.getProperty( "Server" ) );
		assertEquals( "2.0", props.getProperty( "Version", "Second" ) );
	}
}
