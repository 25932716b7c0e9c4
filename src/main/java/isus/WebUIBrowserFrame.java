/*
 * Shows a browser viewport in a fixed 794x567 window that holds one AWT panel. Closing the window
 * asks the StormBase to close that viewport by its id.
 */
package isus;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class WebUIBrowserFrame extends JFrame {
	private Panel contentPanel;
	private StormBase stormBase;
	String viewportId;
	
	WebUIBrowserFrame(StormBase storm, Viewport vp) {
		super();
		this.stormBase = storm;
		contentPanel = new Panel();		
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		// initialise the size of the screen.
			setSize(794, 567);
			setResizable(false);
			
			// The id is kept so the close listener can name the viewport after construction.
			viewportId = vp.getId();
			setTitle("Software Manager");
			
		
		
		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				stormBase.closeViewport(viewportId);
			}
		});
	}
	
	Panel getPanel() {
		return contentPanel;
	}
}
