/*
 * Checks two per-message agent features on messages looked up by ID. The first is a callout that
 * records the events of a DownloadAndInstall run in the file named by the isus.callout.log system
 * property. The second is the exception list, set with AddToExceptionList and read back with
 * IsException. Each check calls message() again, so it reads state through a fresh lookup rather
 * than through the object that was changed.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Callouts and the exception list of messages (rule sets: AgentServerTest; authentication: AppUpdateTest). */
public class RulesCalloutsAuthenticationTest extends GuiFixture
{
	@Test
	public void theCalloutGetsTheEventsOfItsMessage() throws Exception
	{
		File log = new File( tmp.getRoot(), "callout.log" );
		// Kept so the finally block can put the property back as it was for later tests.
		String saved = System.getProperty( "isus.callout.log" );
		System.setProperty( "isus.callout.log", log.getPath() );
		try
		{
			message( "107" ).DownloadAndInstall( true );
			// The callout writes the log while the install runs, so the test waits until the last
			// event appears before comparing.
			waitFor( () -> read( log ).contains( "OnInstallEnd" ) );
			// Whitespace is collapsed to single spaces, so line breaks or tabs between the logged
			// entries do not affect the comparison.
			assertEquals( "OnMessagePending 107 OnDownloadBegin 107 OnDownloadComplete 107 OnInstallStart 107 OnInstallEnd 107",
				read( log ).trim().replaceAll( "\\s+", " " ) );
		}
		finally
		{
			// System.setProperty rejects a null value, so an unset property has to be cleared
			// instead.
			if ( saved == null ) System.clearProperty( "isus.callout.log" ); else System.setProperty( "isus.callout.log", saved );
		}
	}

	@Test
	public void theExceptionListIsKeptPerMessage() throws Exception
	{
		Message premium = message( "106" );
		premium.AddToExceptionList( true );
		assertTrue( message( "106" ).IsException() );
		assertFalse( message( "102" ).IsException() );
		premium.AddToExceptionList( false );
		assertFalse( message( "106" ).IsException() );
	}

	private Message message( String id ) throws Exception
	{
		IMessages msgs = agent.GetMessages( P );
		// This is a linear scan by ID. The cast is needed because the tests call
		// DownloadAndInstall and AddToExceptionList on Message.
		for ( int i = 0; i < msgs.getlength(); i++ ) if ( msgs.item( i ).getMsgID().equals( id ) ) return (Message) msgs.item( i );
		throw new AssertionError( "no message " + id );
	}

	private static String read( File f )
	{
		// An unreadable or not-yet-created log reads as empty, so waitFor keeps polling instead of
		// failing.
		try { return Files.readString( f.toPath() ); } catch ( java.io.IOException e ) { return ""; }
	}
}
