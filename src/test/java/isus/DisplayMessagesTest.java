package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.FutureTask;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

/** Job 15 against a 5.x server: the static message window, its Install links, the "no updates" box. */
public class DisplayMessagesTest extends GuiFixture
{
	@Test
	public void theWindowListsTheUpdatesAndClickingAnInstallLinkInstallsIt() throws Exception
	{
		agent.DisplayMessages( P );

		Browser browser = showing( Browser.class, "Critical update 1.01" );
		String text = text( browser );
		assertTrue( text, text.contains( "Optional update 1.0.2" ) && text.contains( "Premium add-on" ) );
		assertFalse( "text messages are not listed", text.contains( "Welcome" ) );
		assertTrue( text, text.contains( "< 1 minute(s)" ) );

		click( find( browser, JEditorPane.class, null ), "_101" );
		waitFor( () -> new java.io.File( downloads( "101" ), "installed.marker" ).isFile() );
	}

	@Test
	public void noMessagesShowTheNoUpdatesBoxAndScheduledDisplayWaitsForTheInterval() throws Exception
	{
		agent.Register( P, "1.01", "1033" ); // a version without messages
		FutureTask<Boolean> display = async( () -> agent.DisplayMessages( P ) );
		press( showing( Window.class, "There are no updates available at this time." ), "OK" );
		assertEquals( false, display.get() );

		agent.Register( P, "1.00", "1033" );
		agent.setIntervalElapse( P, 30 );
		agent.setProperty( P, "LastCheckDate", "" + System.currentTimeMillis() );
		agent.DisplayScheduledMessages( P ); // the interval has not elapsed: nothing starts
		agent.setProperty( P, "LastCheckDate", "" + ( System.currentTimeMillis() - 31L * 24 * 3600 * 1000 ) );
		agent.DisplayScheduledMessages( P );
		showing( Browser.class, "Critical update 1.01" );
		Thread.sleep( 500 );
		assertEquals( 1, java.util.Arrays.stream( Window.getWindows() ).filter( w -> w instanceof Browser ).count() );
	}

	/** Clicks the Install image of the link with this name, where a user would. */
	private static void click( JEditorPane pane, String anchor ) throws Exception
	{
		SwingUtilities.invokeAndWait( () -> {
			HTMLDocument doc = (HTMLDocument) pane.getDocument();
			for ( HTMLDocument.Iterator it = doc.getIterator( HTML.Tag.A ); it.isValid(); it.next() )
			{
				if ( !anchor.equals( it.getAttributes().getAttribute( HTML.Attribute.NAME ) ) ) continue;
				try
				{
					Rectangle r = pane.modelToView2D( it.getStartOffset() ).getBounds();
					pane.dispatchEvent( new MouseEvent( pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						r.x + 2, r.y + r.height / 2, 1, false ) );
				}
				catch ( Exception e )
				{
					throw new IllegalStateException( e );
				}
			}
		} );
	}
}
