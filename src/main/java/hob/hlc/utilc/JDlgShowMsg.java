package hob.hlc.utilc;

import hob.tools.logging.Log;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Message box with own buttons.
 */
public class JDlgShowMsg {

  /**
   * Shows the message.
   * @param in_type a JOptionPane message type; 4 is shown as error
   * @param strr_buttons texts of the buttons up to the first null, null: one OK button
   * @param inr_result receives the 1-based index of the button pressed, 0 when the box was closed;
   *                   may be null. Not modal: filled when the user answers.
   */
  public static void swingMsgBox(Frame ds_parent, boolean bo_modal, String str_title, String str_msg,
                                 int in_type, String[] strr_buttons, int[] inr_result) {
    if (inr_result != null)
      inr_result[0] = 0;
    if (GraphicsEnvironment.isHeadless()) {
      Log.ds_log.m_log(null, 800, "Message (headless): " + str_title + ": " + str_msg, new Integer(2500), null);
      return;
    }
    if (in_type == 4)
      in_type = JOptionPane.ERROR_MESSAGE;
    // the buttons given, up to the first empty entry: callers hand in arrays larger than needed
    int in_count = 0;
    while (strr_buttons != null && in_count < strr_buttons.length && strr_buttons[in_count] != null)
      in_count++;
    final Object[] dsr_options = (in_count == 0) ? new Object[] { "OK" } : Arrays.copyOf(strr_buttons, in_count);
    final JOptionPane dsl_pane = new JOptionPane(str_msg, in_type, JOptionPane.DEFAULT_OPTION, null,
                                                 dsr_options, dsr_options[0]);
    final int[] inr_res = inr_result;
    dsl_pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent ds_ev) {
        if (inr_res == null)
          return;
        inr_res[0] = 0;
        for (int i = 0; i < dsr_options.length; i++) {
          if (dsr_options[i].equals(ds_ev.getNewValue()))
            inr_res[0] = i + 1;
        }
      }
    });
    Runnable dsl_show = new Runnable() {
      public void run() {
        JDialog dsl_dlg = dsl_pane.createDialog(ds_parent, str_title);
        dsl_dlg.setModal(bo_modal);
        dsl_dlg.setVisible(true);
        if (bo_modal)
          dsl_dlg.dispose();
      }
    };
    if (!bo_modal || SwingUtilities.isEventDispatchThread()) {
      dsl_show.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(dsl_show);
    } catch (Exception ds_e) {
      Log.ds_log.m_log(null, 1000, "Exception", new Integer(2501), ds_e);
    }
  }
}
