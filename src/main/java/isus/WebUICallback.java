package isus;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Panel;
import java.awt.Window;

/**
 * Gives the HTML rendering engine a WebUIBrowserFrame for each top-level viewport it opens, and
 * disposes that frame when the engine closes the viewport.
 */
class WebUICallback implements ViewportCallback {
	private StormBase base;

	public void init(StormBase storm) {
		base = storm;
	}

	/** Shows a new frame and returns its content panel, where the engine puts the page. */
	public Container createTopLevelContainer(Viewport vp) {
		WebUIBrowserFrame frame = new WebUIBrowserFrame(base, vp);
		Panel panel = frame.getPanel();
		panel.setLayout(new BorderLayout());
		frame.setVisible(true);
		return panel;
	}

	public void disposeTopLevelContainer(Viewport vp) {
		Container top = vp.getTopLevelContainer();
		if (top instanceof Window) {
			((Window) top).dispose();
		}
	}
}
