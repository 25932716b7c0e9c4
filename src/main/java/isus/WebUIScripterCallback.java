/*
 * Answers a script engine's callbacks for a viewport: script errors go to the trace log, and
 * alert, confirm and prompt calls become modal AWT dialogs centered over the viewport's top-level
 * Frame. Each dialog helper first calls findFrame. When the top-level container is not a Frame,
 * nothing is shown and the script gets a fixed fallback: no alert, false, or the default text. The
 * prompt dialog and its Action listeners share a one-element boolean array that records whether OK
 * was chosen before the dialog hides.
 */
package isus;

import ice.storm.ScripterCallback;
import ice.storm.Viewport;

import isus.shared.Tracer;
import isus.util.MessageBox;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WebUIScripterCallback implements ScripterCallback
{
	private static final int ACTION_CANCEL = 1;
	private static final int ACTION_OK     = 2;

	/**
	 * Permits every script request to close the window, whether or not the page is unloading.
	 */
	public boolean allowScriptClose(Viewport viewport, boolean isUnloading) {
		return true;
	}

	public long getMaxScriptRunningTime() {
		return 5000L;
	}

	/**
	 * Agrees to stop every script that the engine reports as long-running.
	 */
	public boolean interruptLongRunningScript(Viewport viewport, long runningTime) {
		return true;
	}

	/** Called when an error occurs while executing script
	 */
	public void reportScriptError(Viewport viewport, boolean message, String scripterror, String script, int line, String url, int position)
	{
		// Only the line, script text and error text are traced; the message flag, url and position
		// are not used.
		StringBuffer buf = new StringBuffer(300);
		buf.append("reportScriptError");

		String lineStr = new Integer(line).toString();
		buf.append("\r\n\tLine:" + lineStr);

		if (script != null)
		{
			buf.append("\r\n\tscript:" + script);
		}

		if (scripterror != null)
		{
			buf.append("\r\n\tscripterror:" + scripterror);
		}

		Tracer.trace(this,buf.toString());
	}

	/** Called when script calls window.alert method
	 */
	public void scriptAlert(Viewport viewport, String message) {
		showAlert(viewport, message);
	}

	/** Called when script calls window.confirm method
	 */
	public boolean scriptConfirm(Viewport viewport, String message) {
		return showConfirmation(viewport, message);
	}

	/** Called when script calls window.print method
	 */
	public void scriptPrint(Viewport viewport) {
		System.out.println("window.print is called from script");
	}

	/** Called when script calls window.prompt method
	 */
	public String scriptPrompt(Viewport viewport, String message, String defaultValue) {
		return showPrompt(viewport, message, defaultValue);
	}

	// Private utility methods

	private Frame findFrame(Viewport viewport) 
	{
		// Any container that is not a Frame yields null, which makes each dialog helper fall back
		// without showing anything.
		Container container = viewport.getTopLevelContainer();
		if(container instanceof Frame)
			return (Frame) container;
		return null;
	}

	private void packAndShow(Dialog dlg, Frame frame) 
	{
		// pack must run first so that getSize returns the dialog's preferred size for centering.
		dlg.pack();
		Dimension dlgSize = dlg.getSize();
		Dimension frmSize = frame.getSize();
		Point loc  = frame.getLocation();
		// Centers the dialog over the frame. For example, a frame at (100,50) sized 800x600 and a
		// dialog of 300x100 give x = 100 + 250 = 350 and y = 50 + 250 = 300; a negative result is
		// clamped to 0.
		int x = loc.x + (frmSize.width - dlgSize.width) / 2;
		int y = loc.y + (frmSize.height - dlgSize.height) / 2;
		if(x < 0) x = 0;
		if(y < 0) y = 0;
		dlg.setLocation(x, y);
		// show blocks on a modal dialog until an Action hides it, so dispose runs only after the
		// user has answered.
		dlg.show();
		dlg.dispose();
	}

	private void showAlert(Viewport viewport, String message) 
	{
		Frame frame = findFrame(viewport);
		// Without a frame the alert is dropped silently.
		if(frame != null) {
			MessageBox msgBox = new MessageBox(frame,1);
			msgBox.setText(message);
			msgBox.setTitle("Alert");
			msgBox.show();
		}
	}

	private boolean showConfirmation(Viewport viewport, String message) 
	{
		boolean retval = false;
		Frame frame = findFrame(viewport);

		if(frame != null) 
		{
			MessageBox msgBox = new MessageBox(frame,2);
			msgBox.setText(message);
			msgBox.setTitle("Confirmation");
			
			// Note- we should internationalize this string, at some point...
			msgBox.setButtonText("OK",1);
			msgBox.setButtonText("Cancel",2);
			
			msgBox.show();
			
			// True only when the response equals 1, the index given to the OK label above; a
			// viewport without a frame yields false.
			if (msgBox.getResponse() == 1)
			{
				retval = true;
			}
		}
		return retval;
	}

	private String showPrompt(Viewport viewport, String message, String defaultValue) {
		Frame frame = findFrame(viewport);

		if(frame != null) {
			// A holder the Action listeners write into, since an inner class cannot reassign a
			// local variable.
			boolean[] result = new boolean[]{false};
			final Dialog dlg = new Dialog(frame, "Script prompt", true);
			Panel pnl = new Panel();
			final TextField txf = new TextField(defaultValue, 30);
			// Pressing Enter in the text field counts as OK.
			txf.addActionListener(new Action(dlg, ACTION_OK, result));
			pnl.setLayout(new GridLayout(2, 1));
			pnl.add(new Label(message));
			pnl.add(txf);

			// Panel with buttons

			Panel pnlb = new Panel();
			Button btok = new Button("Ok");
			btok.addActionListener(new Action(dlg, ACTION_OK, result));
			Button btcancel = new Button("Cancel");
			btcancel.addActionListener(new Action(dlg, ACTION_CANCEL, result));
			pnlb.add(btok);
			pnlb.add(btcancel);

			dlg.add(pnl, "North");
			dlg.add(pnlb, "South");
			packAndShow(dlg, frame);
			// The edited text is returned only if OK or Enter set result[0]; otherwise the caller
			// gets defaultValue back unchanged.
			return result[0] ? txf.getText() : defaultValue;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Records OK in the shared array and hides the dialog, which releases the blocked show in
	 * packAndShow.
	 */
	private class Action implements ActionListener {
		private Dialog dialog;
		private int actionId;
		private boolean[] result;
		private Action(Dialog dialog, int actionId, boolean[] result) {
			this.dialog = dialog;
			this.actionId = actionId;
			this.result = result;
		}
		public void actionPerformed(ActionEvent e) {
			// ACTION_OK has no break, so it falls into the ACTION_CANCEL case and also hides the
			// dialog; any other id does nothing.
			switch(actionId) {
				case ACTION_OK : result[0] = true;
				case ACTION_CANCEL : dialog.setVisible(false);
			}
		}
	}
}
