/*
 * Calls DisplayMessages and DisplayScheduledMessages, then inspects the windows they open. The
 * update list opens as a non-modal Browser, so those calls run directly. The "no updates" and
 * error boxes are modal, so those calls run in async while the test presses OK. The tests click an
 * Install link by dispatching a mouse event at the link's position. They also check that a
 * scheduled display waits for its interval, works per product, and that a failed retrieval leaves
 * later GetMessages results unchanged.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

/** DisplayMessages against a 5.x server: the static message window, its Install links, the "no updates" box. */
public class DisplayMessagesTest extends GuiFixture
{
	@Test
	public void theWindowListsTheUpdatesAndClickingAnInstallLinkInstallsIt() throws Exception
	{
		// Returns with the Browser still open, which is why no async task is needed here.
		agent.DisplayMessages( P );
		Browser browser = showing( Browser.class, "Critical update 1.01" );
		String text = text( browser );
		// Each update line shows its size and estimated time, here "1.0 KB, < 1 minute(s)".
		assertTrue( text, text.contains( "Optional update 1.0.2" ) && text.contains( "1.0 KB, < 1 minute(s)" ) );
		assertFalse( "text messages are not listed", text.contains( "Welcome" ) );

		JEditorPane pane = find( browser, JEditorPane.class, null );
		// Swing components are only touched on the event thread. The iterator walks A tags until
		// the one named _101; a click 2 pixels into its first character, at half its height, lands
		// on that link.
		SwingUtilities.invokeAndWait( () -> { // a click on the Install image of message 101
			HTMLDocument.Iterator a = ( (HTMLDocument) pane.getDocument() ).getIterator( HTML.Tag.A );
			while ( !"_101".equals( a.getAttributes().getAttribute( HTML.Attribute.NAME ) ) ) a.next();
			try
			{
				Rectangle r = pane.modelToView2D( a.getStartOffset() ).getBounds();
				pane.dispatchEvent( new MouseEvent( pane, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + r.height / 2, 1, false ) );
			}
			catch ( Exception e ) { throw new IllegalStateException( e ); }
		} );
		waitFor( () -> downloaded( "101", "installed.marker" ).isFile() );
	}

	@Test
	public void noMessagesShowTheNoUpdatesBoxAndScheduledDisplayWaitsForTheInterval() throws Exception
	{
		agent.Register( P, "1.01", "1033" ); // a version without messages
		FutureTask<Boolean> display = async( () -> agent.DisplayMessages( P ) );
		press( showing( Window.class, "There are no updates available at this time." ), "OK" );
		// With no messages the box is shown and DisplayMessages returns false.
		assertFalse( display.get() );

		agent.Register( P, "1.00", "1033" );
		agent.setIntervalElapse( P, 30 );
		agent.setProperty( P, "LastCheckDate", "" + System.currentTimeMillis() );
		agent.DisplayScheduledMessages( P ); // checked today: nothing starts
		// The L makes the product a long: 31 * 24 * 3600 * 1000 is 2,678,400,000, more than the
		// int maximum of 2,147,483,647.
		agent.setProperty( P, "LastCheckDate", "" + ( System.currentTimeMillis() - 31L * 24 * 3600 * 1000 ) );
		agent.DisplayScheduledMessages( P );
		showing( Browser.class, "Critical update 1.01" );
		// Half a second gives a second window time to appear; exactly one Browser means only the
		// second scheduled call opened one.
		Thread.sleep( 500 );
		assertEquals( 1, Arrays.stream( Window.getWindows() ).filter( w -> w instanceof Browser ).count() );
	}

	@Test
	public void scheduledDisplaysOfTwoProductsEachShowTheirOwnMessages() throws Exception
	{
		// A second product whose version 2.0 has its own critical update, "2.1", on the same
		// server.
		String q = "{11111111-2222-3333-4444-555555555555}";
		agent.Register( q, "2.0", "1033" );
		agent.SetHost( q, url() );
		agent.DisplayScheduledMessages( P );
		agent.DisplayScheduledMessages( q );
		showing( Browser.class, "Critical update 2.1" );
		showing( Browser.class, "Critical update 1.01" );
	}

	@Test
	public void aRetrievalThatFailsOnAnOldServerLeavesTheTypeFilterAsItWas() throws Exception
	{
		// Reference count with the type filter as it stands. After DisplayMessages fails, the same
		// count shows that no filter it used for its update list was left set.
		int all = agent.GetMessages( P ).getlength();
		agent.Register( P, "7.7", "1033" ); // a version the server does not know
		FutureTask<Boolean> display = async( () -> agent.DisplayMessages( P ) );
		press( showing( Window.class, "is not registered with the update server" ), "OK" );
		display.get();
		agent.Register( P, "1.00", "1033" );
		assertEquals( all, agent.GetMessages( P ).getlength() );
	}
}
