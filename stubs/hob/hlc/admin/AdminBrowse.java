/*
 * Stand-in for the administration program around the directory browse
 * dialog: it does the host's part and no more. It connects to the database through
 * HlSetsvc.hConnect, implements IEntprAdmin from the HlSet it gets there, and opens
 * hob.hlc.util.JDlgBrwTree in the call modes given on the command line; the result is printed.
 *
 *   java hob.hlc.admin.AdminBrowse startupfile=<file> [mode=ImportUser+SelectMaxUsers]
 *        [allowsel=ug] [multisel=false] [showpath=<path>] [context=true]
 *
 * mode names the JDlgBrwTree.iCM_* call modes (without "iCM_"), joined with '+'.
 */
package hob.hlc.admin;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.IEntprAdmin;
import hob.hlc.objects.DnFilters;
import hob.hlc.util.JDlgBrwTree;
import hob.hlc.util.PATrNd;
import hob.hlc.utilc.JDlgShowMsg;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Frame;
import java.util.Hashtable;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class AdminBrowse implements IEntprAdmin
{
	HlSet claHlSet;
	PNode pNdConn;
	DnFilters dsg_dnfilters = new DnFilters();

	/** pNdConn: the connect PNode of hConnect; "ldaproot" is added from the directory when it lacks one */
	public AdminBrowse(HlSet claHlSet, PNode pNdConn) {
		this.claHlSet = claHlSet;
		this.pNdConn = pNdConn;
		if (pNdConn != null && pNdConn.readString("ldaproot", null) == null) {
			PNode pNdRoot = getNodeContent(null, true);
			if (pNdRoot != null) pNdConn.writeString("ldaproot", pNdRoot.getNode("own").readString("name", null), null);
		}
	}

	/** the names in the directory carry their whole DN: nothing is filled up */
	public String szFillUpContext() {
		return null;
	}

	public String szAdminFor() {
		return (pNdConn == null) ? null : pNdConn.readString("managerof", pNdConn.readString("ldaproot", null));
	}

	/** the filters typed in the browse dialog, kept for the run of the program */
	public DnFilters m_read_dnfilters() {
		return dsg_dnfilters;
	}

	public PNode pNdConnect() {
		return pNdConn;
	}

	public String getTypeLabel(Frame parent, int in_mode, char ch_type) {
		return HelperPA.getTypeLabel(parent, null, in_mode, ch_type, null);
	}

	public void internalError(int in_code, String str_text) {
		Log.ds_log.m_log(null, 1000, "Internal error " + in_code + ": " + str_text, Integer.valueOf(in_code), null);
		JDlgShowMsg.swingMsgBox(null, true, "Administration", "Internal Error:\n" + in_code + ": " + str_text, 4, null, null);
	}

	/** the DN of the node as the browse dialog builds it: names joined with ',', iMode 0 from the root */
	public String getCoTxtPATr(PATrNd paTr, TreePath tPa, int iMode, boolean bAll, boolean bForHeader) {
		if (paTr.getLevel() == 0) return null;
		String szContxt = "";
		int iEnd = (bAll || iMode == 0) ? tPa.getPathCount() : tPa.getPathCount() - 1;
		for (int i = 0; i < iEnd; i++) {
			Object obj = tPa.getPathComponent((iMode == 0) ? i : iEnd - 1 - i);
			szContxt += ((i == 0) ? "" : ",") + obj;
		}
		return szContxt;
	}

	/** one level below the DN (null: the root) read with command 3; null after an error */
	public PNode getNodeContent(String str_context, boolean bo_xml) {
		PNode pNdCom = new PNode();
		pNdCom.writeInt("cmd", 3, -1);
		pNdCom.writeString("dnn", str_context, null);
		pNdCom.writeBool("xml", bo_xml, false);
		try {
			byte[] pByte = claHlSet.hlGeneric(pNdCom, null);
			return (pByte == null) ? null : new PNode(pByte);
		}
		catch (Exception exc) {
			Log.ds_log.m_log(null, 1000, "Exception", Integer.valueOf(24810), exc);
			return null;
		}
	}

	/**
	 * Opens the browse dialog modal for this administration program; returns the user's decision
	 * (0 selected, -1 cancelled, 2 error), the selection is in pNdTrans.
	 */
	public int browse(Frame frm, PNode pNdTrans, int iCallMode, boolean bWriteCoTxt) {
		int[] piUsrDcs = { -1 };
		Hashtable params = new Hashtable();
		params.put("isportad", "by_portad");
		JDlgBrwTree dlg = new JDlgBrwTree(frm, claHlSet, pNdTrans, params, bWriteCoTxt, piUsrDcs, iCallMode, this);
		if (piUsrDcs[0] != 2) {
			dlg.setModal(true);
			dlg.setVisible(true);
		}
		dlg.dispose();
		return piUsrDcs[0];
	}

	public static void main(final String[] args) throws Exception {
		int iCallMode = 0;
		final PNode pNdTrans = new PNode();
		boolean bCoTxt = false;
		for (String szArg : args) {
			int iPos = szArg.indexOf('=');
			String szKey = (iPos < 0) ? szArg : szArg.substring(0, iPos), szVal = szArg.substring(iPos + 1);
			if (szKey.equals("mode")) {
				for (String szMode : szVal.split("\\+")) {
					iCallMode |= JDlgBrwTree.class.getField("iCM_" + szMode).getInt(null);
				}
			}
			else if (szKey.equals("allowsel") || szKey.equals("multisel") || szKey.equals("showpath")) {
				pNdTrans.writeString(szKey, szVal, null);
			}
			else if (szKey.equals("context")) {
				bCoTxt = Boolean.parseBoolean(szVal);
			}
		}
		HlSet[] pHlSet = new HlSet[1];
		PNode pNdConn = HlSetsvc.hConnect(null, null, args, null, pHlSet);
		if (pHlSet[0] == null) {
			System.err.println("No connection to the database.");
			System.exit(2);
		}
		final AdminBrowse claAdmin = new AdminBrowse(pHlSet[0], (pNdConn == null) ? new PNode() : pNdConn);
		final int iMode = iCallMode;
		final boolean bWriteCoTxt = bCoTxt;
		final int[] piRet = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				piRet[0] = claAdmin.browse(null, pNdTrans, iMode, bWriteCoTxt);
			}
		});
		System.out.println("decision=" + piRet[0]);
		System.out.print(pNdTrans.encode());
		System.exit(0);
	}
}
