package hob.hlc.admin;

import hob.hlc.IEntprAdmin;
import hob.hlc.util.Item;
import hob.hlc.util.PATrNd;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Component;
import java.awt.Frame;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.tree.TreePath;

/**
 * Helpers of the administration program that the browse dialog uses: the directory content of a
 * container (answer of hlGeneric command 3) sorted for the tree and the list.
 * Type letters: u user, b object, g group (user objects, shown in the list only); o organization,
 * m domain, d organizational unit, c container, z unknown, v not verified (shown in the tree).
 */
public class HelperPA
{
	/** the type letters of user objects */
	static final String STR_USEROBJ = "ubg";

	/** orders by type letter (none last), then by name regardless of case */
	private static final Comparator<String[]> dsg_cmp_type_alpha = new Comparator<String[]>() {
		public int compare(String[] psz1, String[] psz2) {
			if (psz1[1] == null || psz2[1] == null) {
				if (psz1[1] != psz2[1]) return (psz1[1] == null) ? 1 : -1;
			} else if (!psz1[1].equals(psz2[1])) {
				return psz1[1].compareTo(psz2[1]);
			}
			return psz1[0].toLowerCase(Locale.ENGLISH).compareTo(psz2[0].toLowerCase(Locale.ENGLISH));
		}
	};

	/** doubles each backslash that stands directly before chSep: "a\,b" gives "a\\,b". */
	public static String doubleBackSlashes(String sz, char chSep) {
		if (sz == null) return null;
		StringBuilder sb = new StringBuilder(sz.length() + 4);
		for (int i = 0; i < sz.length(); i++) {
			char ch = sz.charAt(i);
			if (ch == '\\' && i + 1 < sz.length() && sz.charAt(i + 1) == chSep) sb.append('\\');
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Fills the list with the items (names and type letters of the same index) and sets the label
	 * to szLblText (null = " Content of ") followed by the node's DN.
	 * @param iOrientation  the list's layout orientation (JList.VERTICAL, VERTICAL_WRAP or HORIZONTAL_WRAP)
	 */
	public static void fillList(PATrNd paTr, TreePath tPa, String[] pszNames, String[] pszTypes, JList lst,
	                            JLabel lbl, String szLblText, IEntprAdmin claPortAd, int iOrientation) {
		lstMoPA model = new lstMoPA();
		for (int i = 0; i < pszNames.length; i++) {
			if (pszNames[i] != null) {
				model.addElement(new Object[] { pszNames[i], trRePA.getTypeIcon(pszTypes[i], false), pszTypes[i] });
			}
		}
		if (!(lst.getCellRenderer() instanceof ObjRe)) {
			lst.setCellRenderer(new ObjRe());
		}
		lst.setLayoutOrientation(iOrientation);
		lst.setVisibleRowCount(iOrientation == JList.VERTICAL ? 8 : -1);
		lst.setModel(model);
		if (lbl != null) {
			if (szLblText == null) {
				szLblText = CHM.getResourceBundle("hob.hlc.util.res.RcBrw").getString("\u1011");
			}
			String szCoTxt = (claPortAd == null) ? null : claPortAd.getCoTxtPATr(paTr, tPa, 1, true, true);
			lbl.setText(szLblText + ((szCoTxt == null) ? paTr.toString() : szCoTxt));
		}
	}

	/**
	 * The label of a type letter from RcPA (resPA null: loaded here); iMode != 0 adds the letter,
	 * e.g. "Group (g)". Returns szUnknown for a letter without label or when RcPA is missing.
	 */
	public static String getTypeLabel(Frame frm, ResourceBundle resPA, int iMode, char chType, String szUnknown) {
		int iIdx = "ubgcdom".indexOf(chType);
		if (iIdx < 0) return szUnknown;
		try {
			if (resPA == null) resPA = CHM.getResourceBundle("hob.hlc.admin.res.RcPA");
			String szLabel = resPA.getString(String.valueOf((char) (0x1060 + iIdx)));
			return (iMode == 0) ? szLabel : szLabel + " (" + chType + ")";
		}
		catch (MissingResourceException mrExc) {
			Log.ds_log.m_log(null, 900, "No type label for " + chType, Integer.valueOf(24801), mrExc);
			return szUnknown;
		}
	}

	/**
	 * Splits an XML answer of command 3 (children "dn0", "dn1", ... with name and id, where the id
	 * is the type letter followed by the DN) into [0] tree items and [1] user objects, each sorted
	 * by type and name. The node's own entry ("own") is left out.
	 */
	public static Vector<Item>[] m_get_sorted_items(PNode pNd) {
		Vector<String[]>[] pv = new Vector[] { new Vector<String[]>(), new Vector<String[]>() };
		Enumeration eN = pNd.enumNodes();
		while (eN.hasMoreElements()) {
			String szTag = (String) eN.nextElement();
			String szName = pNd.getNode(szTag).readString("name", null);
			String szID = pNd.getNode(szTag).readString("id", null);
			if (szTag.equals("own") || szName == null || szID == null || szID.length() == 0) continue;
			String szType = szID.substring(0, 1);
			pv[STR_USEROBJ.indexOf(szType) >= 0 ? 1 : 0].addElement(new String[] { szName, szType, szID.substring(1) });
		}
		Vector<Item>[] pvRet = new Vector[2];
		for (int i = 0; i < 2; i++) {
			Collections.sort(pv[i], dsg_cmp_type_alpha);
			pvRet[i] = new Vector<Item>();
			for (String[] psz : pv[i]) {
				pvRet[i].addElement(new Item(null, psz[0], psz[1], psz[2]));
			}
		}
		return pvRet;
	}

	/**
	 * Names [0] and type letters [1] of the list: first the tree items as sortTypePlusAlpha gave
	 * them, then the user objects stored at the node (name, "ctype"), sorted by type and name.
	 * Null when the node is missing.
	 */
	public static String[][] prepareList(PATrNd paTr, TreePath tPa, Vector vSorted) {
		if (paTr == null) return null;
		Vector<String[]> vUO = new Vector<String[]>();
		PNode pNdUO = paTr.getItem().getPNdUO();
		if (pNdUO != null) {
			Enumeration eN = pNdUO.enumNodes();
			while (eN.hasMoreElements()) {
				String szName = (String) eN.nextElement();
				vUO.addElement(new String[] { szName, pNdUO.getNode(szName).readString("ctype", "z") });
			}
			Collections.sort(vUO, dsg_cmp_type_alpha);
		}
		int iTree = (vSorted == null) ? 0 : vSorted.size();
		String[][] ppsz = new String[2][iTree + vUO.size()];
		for (int i = 0; i < iTree; i++) {
			ppsz[0][i] = (String)((Vector) vSorted.elementAt(i)).elementAt(0);
			ppsz[1][i] = (String)((Vector) vSorted.elementAt(i)).elementAt(1);
		}
		for (int i = 0; i < vUO.size(); i++) {
			ppsz[0][iTree + i] = vUO.elementAt(i)[0];
			ppsz[1][iTree + i] = vUO.elementAt(i)[1];
		}
		return ppsz;
	}

	/**
	 * The children of a text answer of command 3 as Vectors [name, type letter] (the letter is the
	 * first character of the child's "#"), sorted by type and name.
	 */
	public static Vector sortTypePlusAlpha(PNode pNd) {
		Vector<String[]> v = new Vector<String[]>();
		Enumeration eN = pNd.enumNodes();
		while (eN.hasMoreElements()) {
			String szName = (String) eN.nextElement();
			String szID = pNd.getNode(szName).readString("#", "");
			v.addElement(new String[] { szName, (szID.length() > 0) ? szID.substring(0, 1) : null });
		}
		Collections.sort(v, dsg_cmp_type_alpha);
		Vector vRet = new Vector();
		for (String[] psz : v) {
			Vector vEntry = new Vector();
			vEntry.addElement(psz[0]);
			vEntry.addElement(psz[1]);
			vRet.addElement(vEntry);
		}
		return vRet;
	}

	/**
	 * The content of a text answer node of command 3 as the dialog shows it: groups, which the
	 * answer gives as child nodes, become entries (name = "#") like users and objects, so they are
	 * listed and not shown in the tree; the node's own "#" is left out.
	 */
	public static PNode switchGroups(PNode pNd) {
		PNode pNdRet = new PNode(pNd.getName(), null);
		Enumeration eA = pNd.enumAttrs();
		while (eA.hasMoreElements()) {
			String szName = (String) eA.nextElement();
			if (!szName.equals("#")) pNdRet.writeString(szName, pNd.readString(szName, null), null);
		}
		Enumeration eN = pNd.enumNodes();
		while (eN.hasMoreElements()) {
			PNode pNdChild = pNd.getNode((String) eN.nextElement());
			String szID = pNdChild.readString("#", "");
			if (szID.startsWith("g")) {
				pNdRet.writeString(pNdChild.getName(), szID, null);
			} else {
				pNdRet.addNode(pNdChild);
			}
		}
		return pNdRet;
	}

	/** shows a list element (Object[] name, icon, type) as its name with the type's icon */
	static class ObjRe extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		                                              boolean cellHasFocus) {
			Object[] array = (Object[]) value;
			super.getListCellRendererComponent(list, array[0], index, isSelected, cellHasFocus);
			setIcon((Icon) array[1]);
			return this;
		}
	}
}
