/*
 * Runs agent.AppUpdate on a background task, because its wizard pages are modal and block the
 * call. Meanwhile this thread finds the showing WizardDialog or Browser by its text, presses
 * buttons, and finally reads the boolean result. The tests cover installing the critical update,
 * the page with download size and time, retrying a failed connection, logging in for a licensed
 * message, and how the mode and the message's UIType choose a wizard, a message window or no
 * window.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import catalogserver.CatalogServer;
import isus.shared.UpdateServiceProperties;
import isus.util.WizardDialog;

import java.awt.TextField;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.Test;

/** The AppUpdate wizard in modes 1, 4 and 8. */
public class AppUpdateTest extends GuiFixture
{
	@Test
	public void modeOneOffersTheCriticalUpdateAndNextInstallsIt() throws Exception
	{
		// AppUpdate does not return while its modal page is up, so it runs in async and the
		// buttons are pressed from this thread.
		FutureTask<Boolean> update = async( () -> agent.AppUpdate( P, 1 ) );
		press( showing( WizardDialog.class, "Critical update 1.01" ), "Next >" );
		assertTrue( update.get() );
		waitFor( () -> downloaded( "101", "installed.marker" ).isFile() );
	}

	@Test
	public void anUpdatePageAfterATextPageShowsTheDownloadSizeAndTime() throws Exception
	{
		// The message is built locally and never fetched; only its title and size feed the page.
		Message m = new Message( new UpdateServiceProperties( home.getPath(), P ) );
		m.setTitle( "Critical update 1.01" );
		// The size is in kilobytes: 2048 is shown as 2.0 MB.
		m.setDownloadSize( 2048 );
		WizardDialog ui = new WizardDialog();
		// A text page comes first, so the update page shown after it must still carry the size and
		// time labels.
		ui.DisplayText( "Unable to connect to the update server", false, true, true, 1033 );
		ui.DisplayUpdate( m );
		async( () -> { ui.setVisible( true ); return null; } );
		List<String> labels = new ArrayList<>();
		for ( JLabel l : all( showing( WizardDialog.class, "Critical update 1.01" ), JLabel.class ) ) labels.add( l.getText() );
		assertTrue( labels.toString(), labels.containsAll( Arrays.asList( "Download size: 2.0 MB", "Estimated download time: 2 minute(s)" ) ) );
	}

	@Test
	public void withoutAConnectionModesFourAndEightOfferRetryUntilTheServerAnswersOrCancel() throws Exception
	{
		int port;
		// Closing a socket bound to port 0 leaves a free port, so nothing answers at this host
		// until late starts on it.
		try ( ServerSocket s = new ServerSocket( 0 ) ) { port = s.getLocalPort(); }
		agent.SetHost( P, "http://127.0.0.1:" + port + "/" );
		assertFalse( "mode 1 does not ask", appUpdate( 1 ) );
		FutureTask<Boolean> update = async( () -> agent.AppUpdate( P, 4 ) );
		press( showing( WizardDialog.class, "Unable to connect to the update server" ), "Cancel" );
		assertFalse( update.get() );

		update = async( () -> agent.AppUpdate( P, 8 ) );
		press( showing( WizardDialog.class, "Unable to connect to the update server" ), "Retry" );
		// Retry while the port is still closed brings the same connection page back.
		WizardDialog prompt = showing( WizardDialog.class, "Unable to connect to the update server" ); // asked again
		CatalogServer late = new CatalogServer( port, data );
		late.start();
		try
		{
			press( prompt, "Retry" );
			// Cancel on the update page still makes AppUpdate return true, unlike Cancel on the
			// connection page, and nothing for 101 is downloaded.
			press( showing( WizardDialog.class, "Critical update 1.01" ), "Cancel" );
			assertTrue( update.get() );
		}
		finally
		{
			late.stop();
		}
		assertFalse( downloaded( "101", "" ).exists() );
	}

	@Test
	public void authenticationAsksAgainAfterAWrongPasswordAndInstallsWithTheRightOne() throws Exception
	{
		addLicensedMessage();
		FutureTask<Boolean> update = async( () -> agent.AppUpdate( P, 4 ) );
		// Next on the licensed message leads to the login page rather than straight to the
		// download.
		press( showing( WizardDialog.class, "Licensed feature pack" ), "Next >" );
		logIn( "wrong", "Next >" );
		press( showing( WizardDialog.class, "The user name or password is wrong." ), "Retry" );
		logIn( "secret", "Retry" ); // the first button keeps the caption of the failure page
		assertTrue( update.get() );
		// The right password lets the install of message 160 go ahead.
		waitFor( () -> downloaded( "160", "minor.marker" ).isFile() );
	}

	@Test
	public void cancellingAFailedOrBrokenAuthenticationInstallsNothing() throws Exception
	{
		addLicensedMessage();
		FutureTask<Boolean> update = async( () -> agent.AppUpdate( P, 4 ) );
		press( showing( WizardDialog.class, "Licensed feature pack" ), "Next >" );
		logIn( "wrong", "Next >" ); // result 0: the message's failure text
		press( showing( WizardDialog.class, "The user name or password is wrong." ), "Cancel" );
		assertFalse( update.get() );

		update = async( () -> agent.AppUpdate( P, 4 ) );
		press( showing( WizardDialog.class, "Licensed feature pack" ), "Next >" );
		showing( WizardDialog.class, "Enter the user name and password" );
		server.stop(); // result -1: the server cannot be asked
		logIn( "secret", "Next >" );
		press( showing( WizardDialog.class, "Authentication failed." ), "Cancel" );
		assertFalse( update.get() );
		assertFalse( downloaded( "160", "" ).exists() );
	}

	@Test
	public void eachModePicksItsMessageAndUiTypeBitsShowTheMessageWindowInstead() throws Exception
	{
		agent.RegisterEx( P, "1.00", "1033", "Second" ); // Language is now kept per instance
		assertTrue( "mode 4 finds no 0x20 message and shows nothing", appUpdate( 4 ) );
		// Joins the text of every showing window; an empty string means AppUpdate left no window
		// up.
		assertEquals( "", Arrays.stream( Window.getWindows() ).filter( Window::isShowing ).map( w -> text( w ) ).reduce( "", String::concat ) );

		// Appending UIType=9 to message 101's file makes the passes below show it in a Browser
		// window, except on the first pass after the interval.
		Files.writeString( new File( data, "messages/101.properties" ).toPath(), "\nUIType=9\n", StandardOpenOption.APPEND );
		assertTrue( appUpdate( 8 ) );
		showing( Browser.class, "Critical update 1.01" ).dispose();
		agent.setIntervalElapse( P, 30 ); // not the first pass after the interval: bit 1 counts
		assertTrue( appUpdate( 1 ) );
		showing( Browser.class, "Critical update 1.01" ).dispose();
		agent.setProperty( P, "LastCheckDate", "0" ); // the first pass after the interval: bit 2 counts
		FutureTask<Boolean> update = async( () -> agent.AppUpdate( P, 1 ) );
		press( showing( WizardDialog.class, "Critical update 1.01" ), "Cancel" );
		assertTrue( update.get() );

		// Registering 1.01 replaces the version, and the server has no messages for it.
		agent.Register( P, "1.01", "1033" ); // no messages
		update = async( () -> agent.AppUpdate( P, 8 ) );
		press( showing( WizardDialog.class, "No updates are available" ), "Finish" );
		assertTrue( update.get() );
	}

	/** AppUpdate where no modal window is expected (one would fail this). */
	private boolean appUpdate( int mode ) throws Exception
	{
		// A modal window would keep AppUpdate from returning; get then throws TimeoutException
		// after 30 seconds and the test fails.
		return async( () -> agent.AppUpdate( P, mode ) ).get( 30, TimeUnit.SECONDS );
	}

	/** A message of type 0x21 (offered in mode 4) behind the sample credentials of AuthID 1. */
	private void addLicensedMessage() throws Exception
	{
		// AuthMsgDisplay and AuthMsgFailed supply the texts that showing() finds on the login page
		// and on the failure page.
		Files.writeString( new File( data, "messages/160.properties" ).toPath(), "productid=" + P
			+ "\nversionid=1.00\nTitle=Licensed feature pack\nType=33\nDownloadURL=files/minor-update.sh\nAuthID=1\n"
			+ "AuthMsgDisplay=Enter the user name and password of your licence.\nAuthMsgFailed=The user name or password is wrong.\n" );
	}

	private static void logIn( String password, String next ) throws Exception
	{
		// Found by the start of the AuthMsgDisplay text. The first TextField in component order
		// takes the user name, the second the password.
		WizardDialog page = showing( WizardDialog.class, "Enter the user name and password" );
		List<TextField> fields = all( page, TextField.class );
		fields.get( 0 ).setText( "demo" );
		fields.get( 1 ).setText( password );
		press( page, next );
	}
}
