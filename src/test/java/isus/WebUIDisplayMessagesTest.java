package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ice.pilots.html4.ThePilot;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** DisplayMessages against a 6.x server: the WebUI page in a frame of the HTML engine stand-in. */
public class WebUIDisplayMessagesTest extends GuiFixture
{
	@Test
	public void theSoftwareManagerShowsThePageAndClosingItUnloadsThePageAndDisposesTheFrame() throws Exception
	{
		Files.write( new File( data, "server.properties" ).toPath(), "version=6.1\n".getBytes( StandardCharsets.UTF_8 ) );
		async( () -> agent.DisplayMessages( P ) ); // on its own thread: a "no updates" box would block

		WebUIBrowserFrame frame = showing( WebUIBrowserFrame.class, "Critical update 1.01" );
		assertEquals( "Software Manager", frame.getTitle() );
		assertEquals( 1, frame.getPanel().getComponentCount() );
		JComponent page = (JComponent) frame.getPanel().getComponent( 0 ); // the pilot's component
		ThePilot pilot = (ThePilot) page.getClientProperty( ThePilot.class );
		assertTrue( page.isShowing() );
		assertFalse( pilot.isDisposed() );

		SwingUtilities.invokeAndWait( () -> frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) ) );
		assertTrue( pilot.isDisposed() );
		assertFalse( frame.isDisplayable() );
	}
}
