package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 18: rule sets, callouts, authentication and the exception list of messages. */
public class RulesCalloutsAuthenticationTest extends GuiFixture
{
	@Test
	public void rulesChooseTheMessagesAndTheCalloutGetsTheEventsOfItsMessage() throws Exception
	{
		File log = new File( tmp.getRoot(), "callout.log" );
		String saved = System.getProperty( "isus.callout.log" );
		System.setProperty( "isus.callout.log", log.getPath() );
		try
		{
			IMessages msgs = agent.GetMessages( P );
			List<String> ids = new ArrayList<>();
			for ( int i = 0; i < msgs.getlength(); i++ ) ids.add( msgs.item( i ).getMsgID() );
			assertTrue( "rule set 1 holds here, rule set 2 does not: " + ids, ids.contains( "104" ) && !ids.contains( "105" ) );

			msgs.item( ids.indexOf( "107" ) ).DownloadAndInstall( true );
			waitFor( () -> read( log ).contains( "OnInstallEnd" ) );
			assertEquals( "OnMessagePending 107 OnDownloadBegin 107 OnDownloadComplete 107 OnInstallStart 107 OnInstallEnd 107",
				read( log ).trim().replaceAll( "\\s+", " " ) );
		}
		finally
		{
			if ( saved == null ) System.clearProperty( "isus.callout.log" ); else System.setProperty( "isus.callout.log", saved );
		}
	}

	@Test
	public void authenticationAnswersOneZeroOrMinusOneAndTheExceptionListIsKeptPerMessage() throws Exception
	{
		Message premium = message( "106" );
		String[][] fields = premium.GetAuthenticationParameters();
		assertArrayEquals( new String[] { "user", "User name", "text" }, fields[0] );
		assertArrayEquals( new String[] { "password", "Password", "password" }, fields[1] );
		StringBuffer reply = new StringBuffer();
		assertEquals( 1, premium.Authenticate( new String[][] { { "user", "demo" }, { "password", "secret" } }, reply ) );
		assertEquals( "OK", reply.toString() );
		assertEquals( 0, premium.Authenticate( new String[][] { { "user", "demo" }, { "password", "guess" } }, reply ) );

		premium.AddToExceptionList( true );
		assertTrue( message( "106" ).IsException() );
		assertFalse( message( "102" ).IsException() );
		premium.AddToExceptionList( false );
		assertFalse( message( "106" ).IsException() );

		server.stop();
		assertEquals( -1, premium.Authenticate( new String[][] { { "user", "demo" }, { "password", "secret" } }, reply ) );
	}

	private Message message( String id ) throws Exception
	{
		IMessages msgs = agent.GetMessages( P );
		for ( int i = 0; i < msgs.getlength(); i++ ) if ( msgs.item( i ).getMsgID().equals( id ) ) return (Message) msgs.item( i );
		throw new AssertionError( "no message " + id );
	}

	private static String read( File f )
	{
		try { return Files.readString( f.toPath() ); } catch ( java.io.IOException e ) { return ""; }
	}
}
