package hob.hlc.admin;

import hob.hlc.IEntprAdmin;
import hob.hlc.util.Item;
import hob.tools.CHM;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer of the browse dialog: the icon and the tooltip follow the item's type letter
 * (u user, b object, g group, c container, d organizational unit, o organization, m domain,
 * z unknown, v not verified).
 */
public class trRePA extends DefaultTreeCellRenderer
{
	private static final HashMap<String, Icon> dsg_icons = new HashMap<String, Icon>();
	IEntprAdmin claPortAd;
	private ResourceBundle res;

	public trRePA(IEntprAdmin claPortAd) {
		this.claPortAd = claPortAd;
		res = CHM.getResourceBundle("hob.hlc.util.res.RcBrw");
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
	                                              boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object obj = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (obj instanceof Item) {
			String szType = ((Item) obj).getType();
			setIcon(getTypeIcon(szType, expanded));
			// RcBrw: \u1050 user/object, \u1051 group, ... \u1056 not verified.
			int iIdx = (szType == null) ? -1 : "ugcdozv".indexOf(szType.equals("b") ? "u" : szType);
			setToolTipText(res.getString(String.valueOf((char) (0x1050 + (iIdx < 0 ? 5 : iIdx)))));
		}
		return this;
	}

	/**
	 * The icon of a type: containers get the tree's folder icon, user objects a coloured dot
	 * (green user, grey object, blue group), anything unknown a red one.
	 */
	public static Icon getTypeIcon(String szType, boolean bOpen) {
		if (szType != null && szType.length() == 1 && "ocdm".indexOf(szType) >= 0) {
			return UIManager.getIcon(bOpen ? "Tree.openIcon" : "Tree.closedIcon");
		}
		if (szType == null || szType.length() != 1 || HelperPA.STR_USEROBJ.indexOf(szType) < 0) {
			szType = "z";
		}
		synchronized (dsg_icons) {
			Icon icon = dsg_icons.get(szType);
			if (icon == null) {
				int iIdx = HelperPA.STR_USEROBJ.indexOf(szType);
				final Color col = (iIdx == 0) ? new Color(0, 150, 0) : (iIdx == 1) ? Color.gray
				                : (iIdx == 2) ? new Color(40, 80, 200) : Color.red;
				icon = new Icon() {
					public void paintIcon(Component c, Graphics g, int x, int y) {
						g.setColor(col);
						g.fillOval(x + 3, y + 3, 10, 10);
					}
					public int getIconWidth() { return 16; }
					public int getIconHeight() { return 16; }
				};
				dsg_icons.put(szType, icon);
			}
			return icon;
		}
	}
}
