/*
 * Shows the attribute values of a PNode in a single-selection list and returns the name of the
 * chosen attribute. Names and values are collected in the same enumeration pass, so index i of the
 * list matches index i of vNames, and onOK maps the selected index back to a name. OK, Enter and a
 * double click all end in onOK. Cancel, Escape and the window's close button only dispose.
 */
package hob.hlc.admin;

import hob.tools.PNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Lets the user pick one of the attributes of a PNode: the list shows their values, the name of
 * the chosen one is written to pszUsrDecsn[0]; it stays null when the dialog is cancelled.
 */
public class JDlgSelRoot extends JDialog {

	/**
	 * Parallel to the list model; its order must stay the same as vValues.
	 */
	private final Vector vNames = new Vector();
	private final JList jlChoices;
	private final String[] pszOut;

	public JDlgSelRoot(Frame frmOwner, ResourceBundle resPA, PNode pnChoices, int iMode, String[] pszUsrDecsn) {
		super(frmOwner);
		pszOut = pszUsrDecsn;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Vector vValues = new Vector();
		for (Enumeration en = pnChoices.enumAttrs(); en.hasMoreElements();) {
			String sName = (String) en.nextElement();
			vNames.add(sName);
			// An attribute whose value cannot be read is listed under its own name.
			vValues.add(pnChoices.readString(sName, sName));
		}
		jlChoices = new JList(vValues);
		jlChoices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first entry is preselected so Enter picks it; with no attributes nothing is selected
		// and OK writes nothing.
		if (vValues.size() > 0) {
			jlChoices.setSelectedIndex(0);
		}
		jlChoices.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		});
		JButton jbOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
		jbOK.addActionListener(e -> onOK());
		JButton jbCancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		jbCancel.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(jbOK);
		// Escape disposes like Cancel, leaving pszOut[0] untouched.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel jpButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jpButtons.add(jbOK);
		jpButtons.add(jbCancel);
		JScrollPane jsp = new JScrollPane(jlChoices);
		jsp.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(jpButtons, BorderLayout.SOUTH);
		getContentPane().add(jsp, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(frmOwner);
	}

	private void onOK() {
		int i = jlChoices.getSelectedIndex();
		// getSelectedIndex is -1 when nothing is selected; the dialog then closes without a
		// result.
		if (i >= 0) {
			pszOut[0] = (String) vNames.elementAt(i);
		}
		dispose();
	}
}
