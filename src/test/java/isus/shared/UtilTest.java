/*
 * Uses TemporaryHomes so that Util reads and writes update.ini under a fresh central folder. The
 * first test checks that getUserID creates a GUID-shaped ID and writes it, keeps an existing valid
 * ID even when setUserID is called, and replaces a malformed one while keeping the file's other
 * sections. The second test encrypts and decrypts a file with CrypterHelper, then checks through
 * /proc/self/fd that none of the three files is still open.
 */
package isus.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
		// Braces around groups of 8, 4, 4, 4 and 12 upper-case hex digits.
		assertTrue( created, created.matches( "\\{[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}\\}" ) );
		assertEquals( "[Main]\nUserID=" + created + "\n", read( ini ) );
		assertEquals( created, Util.getUserID() );

		write( ini, "[Main]\nUserID=" + VALID + "\n[Other]\nKey=1\n" );
		// With a valid ID already stored, the test expects -1 and the old ID kept.
		assertEquals( -1, Util.setUserID( "{11111111-2222-3333-4444-555555555555}" ) );
		assertEquals( VALID, Util.getUserID() );

		write( ini, "[Main]\nUserID=broken\n[Other]\nKey=1\n" );
		String replaced = Util.getUserID();
		assertNotEquals( "broken", replaced );
		// 38 = 32 hex digits + 4 dashes + 2 braces.
		assertEquals( 38, replaced.length() );
		assertEquals( "[Main]\nUserID=" + replaced + "\n[Other]\nKey=1\n", read( ini ) );
	}

	@Test
	public void fileEncryptionRoundTripsAndClosesItsFiles() throws Exception
	{
		File plain = new File( tmp.home, "plain.txt" ), cipher = new File( tmp.home, "plain.v01" ), back = new File( tmp.home, "back.txt" );
		write( plain, "Version=1.00\nLanguage=1033\n" );
		CrypterHelper helper = new CrypterHelper();
		assertTrue( helper.Encrypt( plain.getPath(), cipher.getPath(), "key", "MD5", "DES", "DES/ECB/NoPadding" ) );
		assertTrue( helper.Decrypt( cipher.getPath(), back.getPath(), "key", "MD5", "DES", "DES/ECB/NoPadding" ) );
		assertEquals( "Version=1.00\nLanguage=1033\n", read( back ) );
		for ( File f : new File[] { plain, cipher, back } )
			assertFalse( f.getName(), isOpen( f ) );
	}

	/** Whether this process holds the file open (Linux). */
	private static boolean isOpen( File f ) throws Exception
	{
		// On Linux each entry of /proc/self/fd is a symbolic link to a file this process holds
		// open; toRealPath resolves the file's own links so that both sides compare alike.
		try ( DirectoryStream<Path> fds = Files.newDirectoryStream( Paths.get( "/proc/self/fd" ) ) )
		{
			for ( Path fd : fds )
				if ( Files.readSymbolicLink( fd ).equals( f.toPath().toRealPath() ) )
					return true;
		}
		return false;
	}

	private static String read( File f ) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, and platform line separators become \n so the
		// expected strings hold on Windows too.
		return new String( Files.readAllBytes( f.toPath() ), StandardCharsets.ISO_8859_1 ).replace( System.lineSeparator(), "\n" );
	}

	private static void write( File f, String text ) throws Exception
	{
		Files.write( f.toPath(), text.getBytes( StandardCharsets.ISO_8859_1 ) );
	}
}
