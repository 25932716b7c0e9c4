package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Job 21: the preferences dialog stores the check interval and the proxy that ProxyInfo then uses. */
public class USPreferencesDialogTest extends GuiFixture
{
	@Test
	public void okStoresTheIntervalAndAProxyThatTheAgentThenGoesThrough() throws Exception
	{
		FutureTask<Void> ask = async( () -> { agent.getUserPreferences( P, null ); return null; } );
		JDialog dialog = showing( JDialog.class, "Check for updates every (days):" );
		SwingUtilities.invokeAndWait( () -> find( dialog, JSpinner.class, "ScheduleInterval" ).setValue( 7 ) );
		press( dialog, "Use a proxy server" );
		type( dialog, "ProxyServer", "127.0.0.1" );
		type( dialog, "ProxyPort", "" + server.getPort() ); // the catalog server also answers as a proxy
		press( dialog, "The proxy server needs a user name and password" );
		type( dialog, "ProxyUserName", "proxyuser" );
		type( dialog, "ProxyPassword", "proxypass" );
		press( dialog, "OK" );
		ask.get();

		assertEquals( "7", agent.getProperty( P, "ScheduleInterval" ) );
		assertEquals( "1", agent.getProperty( P, "UseProxy" ) );
		assertEquals( "proxypass", agent.getProperty( P, "ProxyPassword" ) );
		agent.setProperty( P, "LastCheckDate", "" + System.currentTimeMillis() );
		assertFalse( "checked less than 7 days ago", agent.HasIntervalElapsed( P ) );
		agent.SetHost( P, "http://catalog.invalid/" ); // a name only the proxy can reach
		assertTrue( agent.IsConnected( P ) );

		ask = async( () -> { agent.getUserPreferences( P, null ); return null; } );
		JDialog again = showing( JDialog.class, "Check for updates every (days):" );
		assertEquals( 7, find( again, JSpinner.class, "ScheduleInterval" ).getValue() );
		type( again, "ProxyServer", "other.invalid" );
		press( again, "Cancel" );
		ask.get();
		assertEquals( "127.0.0.1", agent.getProperty( P, "ProxyServer" ) );
	}

	private static void type( JDialog dialog, String field, String text ) throws Exception
	{
		SwingUtilities.invokeAndWait( () -> find( dialog, JTextField.class, field ).setText( text ) );
	}
}
