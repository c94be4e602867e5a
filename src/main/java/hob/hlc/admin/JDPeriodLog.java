/*
 * A modal-capable dialog that reads the current period and hot flag from the request node into two
 * text fields and a check box, and writes them back only when OK passes every check. The shown
 * form (FMT_SHOW) and the stored form (FMT_STAMP) are converted by toShow when filling the fields
 * and by toStamp when reading them. When either early return in the constructor is taken, nothing
 * is laid out, and piUsrD[0] is the only result.
 */
package hob.hlc.admin;

import hob.hlc.utilc.GridBagConstraintsHOBc;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the period of the log to show and whether new lines follow (hot log). The choice is
 * written into the request node as "start" and "end" (yyyyMMddHHmmss, "0" = no limit) and "hot".
 * piUsrD[0]: 1 = OK, 0 = cancelled, -1 = no request node, -9 = no resources (set before the
 * dialog is shown).
 */
public class JDPeriodLog extends JDialog implements ActionListener
{
	/**
	 * Fixed-width digits ordered from year to second, so onOK can compare two stamps as strings
	 * and get the same order as the times.
	 */
	private static final String	FMT_STAMP	= "yyyyMMddHHmmss";
	private static final String	FMT_SHOW	= "yyyy-MM-dd HH:mm:ss";

	private ResourceBundle	res;
	private PNode			pNdGetLF;
	/**
	 * The caller's array; only element 0 is written, and the caller reads it after the dialog is
	 * gone.
	 */
	private int[]			piUsrD;

	JTextField	jtfStart	= new JTextField(16);
	JTextField	jtfEnd		= new JTextField(16);
	JCheckBox	jcbHot		= new JCheckBox();
	JLabel		jlErr		= new JLabel(" ");
	JButton		jbOK		= new JButton();
	JButton		jbCnc		= new JButton();

	public JDPeriodLog(Frame parent, boolean bModal, String szName, String szCtrIP, PNode pNdGetLF, String szServerTime, int[] piUsrD)
	{
		super(parent, bModal);
		this.pNdGetLF = pNdGetLF;
		this.piUsrD = piUsrD;
		try {
			res = CHM.getResourceBundle("hob.hlc.admin.res.RcLog", null);
		} catch (MissingResourceException mrExc) {
			Log.ds_log.m_log(null, 1000, "No resources (hob.hlc.admin.res.RcLog) found.", new Integer(70800), mrExc);
			piUsrD[0] = -9;
			return;
		}
		if (pNdGetLF == null) {
			piUsrD[0] = -1;
			return;
		}
		// Starts as cancelled, so any way of closing other than a valid OK leaves 0.
		piUsrD[0] = 0;

		setTitle(res.getString("\u0520"));
		JPanel jp = new JPanel(new GridBagLayout());
		getContentPane().add(jp);
		String szSource = (szName == null || szName.length() == 0) ? szCtrIP : szName + " (" + szCtrIP + ")";
		jp.add(new JLabel(MessageFormat.format(res.getString("\u0511"), new Object[] { szSource })),
			new GridBagConstraintsHOBc(0,0,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(10,10,5,10),0,0));
		// A server time that is not a 14-digit stamp is shown unchanged by toShow, and a null one
		// as "?".
		jp.add(new JLabel(MessageFormat.format(res.getString("\u0521"),
				new Object[] { szServerTime == null ? "?" : toShow(szServerTime) })),
			new GridBagConstraintsHOBc(0,1,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,10,10),0,0));
		jp.add(new JLabel(res.getString("\u0522")),
			new GridBagConstraintsHOBc(0,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,10,5,5),0,0));
		jp.add(jtfStart,
			new GridBagConstraintsHOBc(1,2,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,5,10),0,0));
		jp.add(new JLabel(res.getString("\u0523")),
			new GridBagConstraintsHOBc(0,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,10,5,5),0,0));
		jp.add(jtfEnd,
			new GridBagConstraintsHOBc(1,3,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,5,10),0,0));
		jp.add(new JLabel(res.getString("\u0525")),
			new GridBagConstraintsHOBc(0,4,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,5,10),0,0));
		jcbHot.setText(res.getString("\u0524"));
		jp.add(jcbHot,
			new GridBagConstraintsHOBc(0,5,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,10,5,10),0,0));
		jlErr.setForeground(Color.red);
		jp.add(jlErr,
			new GridBagConstraintsHOBc(0,6,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,5,10),0,0));
		JPanel jpBtn = new JPanel();
		jbOK.setText(res.getString("\u0528"));
		jbCnc.setText(res.getString("\u0529"));
		jpBtn.add(jbOK);
		jpBtn.add(jbCnc);
		jp.add(jpBtn,
			new GridBagConstraintsHOBc(0,7,2,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,10,10,10),0,0));

		String sStart = pNdGetLF.readString("start", "0");
		String sEnd = pNdGetLF.readString("end", "0");
		// A stored "0" means no limit and is shown as an empty field, which toStamp turns back
		// into "0".
		jtfStart.setText(sStart.equals("0") ? "" : toShow(sStart));
		jtfEnd.setText(sEnd.equals("0") ? "" : toShow(sEnd));
		jcbHot.setSelected(pNdGetLF.readBool("hot", false));

		jbOK.addActionListener(this);
		jbCnc.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { onCancel(); }
		});
		// Closing the window is routed through the listener to onCancel instead of closing
		// silently.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getRootPane().setDefaultButton(jbOK);
		pack();
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jbOK)
			onOK();
		else if (e.getSource() == jbCnc)
			onCancel();
	}

	/** Checks both fields; on an error the dialog stays open and names the wrong field. */
	private void onOK()
	{
		String sStart, sEnd;
		try {
			// Both fields are converted before anything is written; toStamp has already set the
			// error text and focus, so a failure only needs to return.
			sStart = toStamp(jtfStart);
			sEnd = toStamp(jtfEnd);
		} catch (ParseException pe) {
			return;
		}
		// The order check runs only when both ends are limited; an open end ("0") never conflicts,
		// and equal stamps are accepted.
		if (!sStart.equals("0") && !sEnd.equals("0") && sStart.compareTo(sEnd) > 0) {
			jlErr.setText(res.getString("\u0527"));
			return;
		}
		// The node is written only here, after all checks, so it stays unchanged on an input error
		// or on cancel.
		pNdGetLF.writeString("start", sStart, "0");
		pNdGetLF.writeString("end", sEnd, "0");
		pNdGetLF.writeBool("hot", jcbHot.isSelected(), false);
		// Set before dispose so a caller that resumes once the modal dialog closes already sees 1.
		piUsrD[0] = 1;
		dispose();
	}

	private void onCancel()
	{
		piUsrD[0] = 0;
		dispose();
	}

	/** An empty field gives "0"; text that is no date is shown in the error line and thrown. */
	private String toStamp(JTextField jtf) throws ParseException
	{
		String sText = jtf.getText().trim();
		if (sText.length() == 0)
			return "0";
		SimpleDateFormat sdf = new SimpleDateFormat(FMT_SHOW);
		// Strict parsing rejects out-of-range fields such as hour 25 instead of rolling them into
		// the next day.
		sdf.setLenient(false);
		ParsePosition pp = new ParsePosition(0);
		// This parse overload returns null on failure instead of throwing, and advances pp to
		// where it stopped.
		Date d = sdf.parse(sText, pp);
		// Text left over after the date makes it invalid as well.
		if (d == null || pp.getIndex() != sText.length()) {
			jlErr.setText(MessageFormat.format(res.getString("\u0526"), new Object[] { sText }));
			jtf.requestFocus();
			// The exception only tells onOK to stop; the message for the user is already in jlErr.
			throw new ParseException(sText, pp.getIndex());
		}
		return new SimpleDateFormat(FMT_STAMP).format(d);
	}

	/** A 14-digit stamp as shown in the dialog; anything else is shown as it is. */
	private static String toShow(String sStamp)
	{
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(FMT_STAMP);
			// Strict parsing makes a value that is not a valid stamp throw, so the catch shows it
			// as it is.
			sdf.setLenient(false);
			return new SimpleDateFormat(FMT_SHOW).format(sdf.parse(sStamp));
		} catch (ParseException pe) {
			return sStamp;
		}
	}
}
