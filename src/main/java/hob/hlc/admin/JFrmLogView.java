package hob.hlc.admin;

import hob.hlc.ReceivingDataListener;
import hob.hlc.log.LogFile;
import hob.hlc.log.LogSat;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The log viewer window: one column per header column, one row per log line. The lines of the
 * requested period arrive through dataReceived, lines of a hot log through dataReceived (local
 * file) or hotLogFile (monitor). Closing ends bActive, keeps the column widths and period in the
 * monitor settings, disconnects the client unless the caller waits for the frame and asked to
 * keep it, and ends an application that did not prevent it.
 */
public class JFrmLogView extends JFrame implements ReceivingDataListener, ActionListener
{
	/** true while the window is open; LogSat polls it when it waits for the frame. */
	public volatile boolean bActive = true;

	private LogSat			claLogSat;
	private ResourceBundle	res;
	private boolean			bAppl, bWaitTilFrameClosed, bDisconnectMonClient, bPreventSystemExit;
	private String			sOurNodeNameInMonsett;
	private int				iColumns;
	private volatile boolean bClosed = false;

	DefaultTableModel	tmLines;
	JTable				jtLines;
	JLabel				jlStatus	= new JLabel(" ");
	JButton				jbClose		= new JButton();

	public JFrmLogView(LogSat claLogSat, boolean bAppl, String szName, String szCtrIP, String szInstallDir,
			boolean bWaitTilFrameClosed, byte[] pbyHeader, boolean bDisconnectMonClient, boolean bPreventSystemExit,
			String sOurNodeNameInMonsett) throws Exception
	{
		this.claLogSat = claLogSat;
		this.bAppl = bAppl;
		this.bWaitTilFrameClosed = bWaitTilFrameClosed;
		this.bDisconnectMonClient = bDisconnectMonClient;
		this.bPreventSystemExit = bPreventSystemExit;
		this.sOurNodeNameInMonsett = sOurNodeNameInMonsett;
		res = claLogSat.res;

		String szSource = (szName == null || szName.length() == 0) ? szCtrIP : szName + " (" + szCtrIP + ")";
		setTitle(MessageFormat.format(res.getString("\u0511"), new Object[] { szSource }));
		Image image = CHM.getResourceImg(getClass(), "hob/logviewer/res/iconimage.png");
		if (image != null)
			setIconImage(image);

		// The header line names the columns, separated by tabs; padding blanks are dropped.
		Vector vHead = LogFile.getAllTokens(new String(pbyHeader, "8859_1"));
		iColumns = vHead.size();
		if (iColumns == 0)
			throw new Exception("70720: Empty log header.");
		Object[] poHead = new Object[iColumns];
		for (int i = 0; i < iColumns; i++)
			poHead[i] = ((String)vHead.elementAt(i)).trim();
		tmLines = new DefaultTableModel(poHead, 0) {
			public boolean isCellEditable(int row, int col) { return false; }
		};
		jtLines = new JTable(tmLines);
		jtLines.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Without stored widths the first column shows the whole time stamp and the last one, the
		// message, gets the room.
		jtLines.getColumnModel().getColumn(0).setPreferredWidth(120);
		jtLines.getColumnModel().getColumn(iColumns - 1).setPreferredWidth(400);
		setWidths(claLogSat.szHeadWidth);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(jtLines), BorderLayout.CENTER);
		JPanel jpBottom = new JPanel(new BorderLayout());
		jpBottom.add(jlStatus, BorderLayout.CENTER);
		jbClose.setText(res.getString("\u0515"));
		jbClose.addActionListener(this);
		jpBottom.add(jbClose, BorderLayout.EAST);
		getContentPane().add(jpBottom, BorderLayout.SOUTH);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { closeView(); }
		});
		setSize(800, 500);
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jbClose)
			closeView();
	}

	/** The lines of the requested period, and in file mode the lines written later. null: the data could not be read. */
	public void dataReceived(byte[] pbyData)
	{
		if (pbyData == null) {
			showStatus(res.getString("\u0514"));
			return;
		}
		addLines(pbyData, false);
	}

	/** Lines pushed by a monitor while the hot log runs; bReplace drops the lines shown before. */
	public void hotLogFile(byte[] pbyLog, boolean bReplace)
	{
		if (pbyLog != null)
			addLines(pbyLog, bReplace);
	}

	public void connectionClosed()
	{
		showStatus(res.getString("\u0512"));
	}

	public void exceptionOccured(Exception e)
	{
		showStatus(res.getString("\u2000") + ": " + e.getMessage());
	}

	public void setMaximum(int iMax)
	{
	}

	/** A transfer still running when the window is closed is cancelled. */
	public boolean setProgress(int iDone)
	{
		return !bClosed;
	}

	private void addLines(byte[] pbyData, final boolean bReplace)
	{
		final Vector vRows = new Vector();
		String sData;
		try {
			sData = new String(pbyData, "8859_1");
		} catch (java.io.UnsupportedEncodingException e) {
			sData = new String(pbyData);
		}
		StringTokenizer st = new StringTokenizer(sData, "\r\n");
		while (st.hasMoreTokens()) {
			Vector vTok = LogFile.getAllTokens(st.nextToken());
			// Columns beyond the header are kept in the last column.
			while (vTok.size() > iColumns) {
				String sLast = (String)vTok.remove(vTok.size() - 1);
				vTok.set(vTok.size() - 1, vTok.elementAt(vTok.size() - 1) + " " + sLast);
			}
			vRows.addElement(vTok);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (bReplace)
					tmLines.setRowCount(0);
				for (int i = 0; i < vRows.size(); i++)
					tmLines.addRow((Vector)vRows.elementAt(i));
				int iRows = tmLines.getRowCount();
				if (iRows > 0)
					jtLines.scrollRectToVisible(jtLines.getCellRect(iRows - 1, 0, true));
				jlStatus.setText(MessageFormat.format(res.getString("\u0513"), new Object[] { new Integer(iRows) }));
			}
		});
	}

	private void showStatus(final String sText)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { jlStatus.setText(sText); }
		});
	}

	/** headwidth: the column widths in pixels, separated by commas. */
	private void setWidths(String szHeadWidth)
	{
		if (szHeadWidth == null)
			return;
		StringTokenizer st = new StringTokenizer(szHeadWidth, ",");
		for (int i = 0; i < iColumns && st.hasMoreTokens(); i++) {
			try {
				jtLines.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(st.nextToken().trim()));
			} catch (NumberFormatException nfe) {
				Log.ds_log.m_log(null, 800, "Invalid headwidth " + szHeadWidth, new Integer(70721), null);
				return;
			}
		}
	}

	private void closeView()
	{
		if (bClosed)
			return;
		bClosed = true;
		saveSettings();
		dispose();
		// A caller that waits for the frame disconnects by itself.
		if (bDisconnectMonClient && !bWaitTilFrameClosed && claLogSat.claMonClient != null) {
			try {
				claLogSat.claMonClient.disconnect();
			} catch (Exception e) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(70722), e);
			}
		}
		bActive = false;
		if (bAppl && !bPreventSystemExit)
			System.exit(0);
	}

	/** Keeps the column widths and the period of this source in monsett.hxml of the user's home. */
	private void saveSettings()
	{
		if (claLogSat.szMonSett == null || claLogSat.pNdUserHome == null)
			return;
		PNode pnOur = claLogSat.pNdUserHome.getNode(claLogSat.szID).getNode(sOurNodeNameInMonsett);
		String sWidths = "";
		for (int i = 0; i < iColumns; i++)
			sWidths += (i == 0 ? "" : ",") + jtLines.getColumnModel().getColumn(i).getWidth();
		pnOur.writeString("headwidth", sWidths, null);
		if (claLogSat.pNdGetLF != null) {
			pnOur.writeBool("hot", claLogSat.pNdGetLF.readBool("hot", false), false);
			pnOur.writeString("start", claLogSat.pNdGetLF.readString("start", "0"), "0");
			pnOur.writeString("end", claLogSat.pNdGetLF.readString("end", "0"), "0");
		}
		try {
			CHM.saveLFile(claLogSat.pNdUserHome.toByteArray(), claLogSat.szMonSett, 0, -1);
		} catch (Exception e) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70723), e);
		}
	}
}
