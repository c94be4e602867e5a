package hob.tools;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import hob.tools.logging.Log;

/**
 * A simple modal message box with an OK button. Without a display the message is logged.
 */
public class MessageDialog {

	/**
	 * Shows the message and waits until it is closed. in_type is kept in the log entry only; the
	 * box always has the one OK button.
	 */
	public static void messageBox(Frame ds_owner, String str_title, String str_msg, int in_type) {
		Log.ds_log.m_log(null, 800, str_title + ": " + str_msg, Integer.valueOf(in_type), null);
		if (GraphicsEnvironment.isHeadless())
			return;
		Runnable dsl_show = () -> JOptionPane.showMessageDialog(ds_owner, str_msg, str_title, JOptionPane.INFORMATION_MESSAGE);
		try {
			if (SwingUtilities.isEventDispatchThread())
				dsl_show.run();
			else
				SwingUtilities.invokeAndWait(dsl_show);
		} catch (Exception e) {
			Log.ds_log.m_log(null, 900, "messageBox failed", null, e);
		}
	}
}
