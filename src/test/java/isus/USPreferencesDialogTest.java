/*
 * Drives the preferences dialog opened by getUserPreferences. The dialog runs on a separate task,
 * and the test edits its fields on the Swing event thread. It then reads the agent's stored
 * properties back. A first pass presses OK and checks that the interval, proxy and credentials
 * were stored and that a fresh LastCheckDate means the interval has not yet elapsed. A second pass
 * checks that the dialog starts from the stored interval and that Cancel leaves the stored proxy
 * server unchanged.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The preferences dialog stores the check interval and the proxy that ProxyInfo then uses. */
public class USPreferencesDialogTest extends GuiFixture
{
	@Test
	public void okStoresTheIntervalAndTheProxyAndCancelStoresNothing() throws Exception
	{
		// getUserPreferences does not return while the dialog is open, so it runs as a task.
		// ask.get() later waits for it and rethrows any failure.
		FutureTask<Void> ask = async( () -> { agent.getUserPreferences( P, null ); return null; } );
		JDialog dialog = showing( JDialog.class, "Check for updates every (days):" );
		// The spinner is changed on the event thread, because Swing components are only touched
		// there.
		SwingUtilities.invokeAndWait( () -> find( dialog, JSpinner.class, null ).setValue( 7 ) );
		press( dialog, "Use a proxy server" );
		// the spinner's own field, then proxy server, port, user name and password
		List<JTextField> fields = all( dialog, JTextField.class );
		type( fields.get( 1 ), "127.0.0.1" );
		type( fields.get( 2 ), "8080" );
		// This ticks the authentication box so that the user name and password fields take part in
		// what OK stores.
		press( dialog, "The proxy server needs a user name and password" );
		type( fields.get( 3 ), "proxyuser" );
		type( fields.get( 4 ), "proxypass" );
		press( dialog, "OK" );
		ask.get();

		assertEquals( "7", agent.getProperty( P, "ScheduleInterval" ) );
		assertEquals( "1", agent.getProperty( P, "UseProxy" ) );
		assertEquals( "8080", agent.getProperty( P, "ProxyPort" ) );
		assertEquals( "1", agent.getProperty( P, "ProxyAuthentication" ) );
		assertEquals( "proxyuser", agent.getProperty( P, "ProxyUserName" ) );
		assertEquals( "proxypass", agent.getProperty( P, "ProxyPassword" ) );
		// With the last check set to now and an interval of 7 days, HasIntervalElapsed has to
		// answer false.
		agent.setProperty( P, "LastCheckDate", "" + System.currentTimeMillis() );
		assertFalse( "checked less than 7 days ago", agent.HasIntervalElapsed( P ) );

		ask = async( () -> { agent.getUserPreferences( P, null ); return null; } );
		JDialog again = showing( JDialog.class, "Check for updates every (days):" );
		// The reopened dialog has to show the interval stored by the first pass.
		assertEquals( 7, find( again, JSpinner.class, null ).getValue() );
		type( all( again, JTextField.class ).get( 1 ), "other.invalid" );
		press( again, "Cancel" );
		ask.get();
		// Only the server field was edited before Cancel, so the earlier value must still be
		// stored.
		assertEquals( "127.0.0.1", agent.getProperty( P, "ProxyServer" ) );
	}

	private static void type( JTextField field, String text ) throws Exception
	{
		// invokeAndWait returns only after the text is set, so the next press sees the new value.
		SwingUtilities.invokeAndWait( () -> field.setText( text ) );
	}
}
