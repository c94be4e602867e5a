/*
 * Swing tree node holding an Item as its user object; it shows the item's name and never reports
 * itself as a leaf, so a tree treats every node as expandable.
 */
package hob.hlc.util;

import javax.swing.tree.DefaultMutableTreeNode;

public class PATrNd extends DefaultMutableTreeNode {

    private boolean  bExplored = false;

    public PATrNd(Item i) {

        super();
        setUserObject(i);
	}

    public Item getItem() { return (Item)getUserObject(); }
    public boolean isLeaf() {	return false; }

    public String toString() { final Item i = (Item)getUserObject(); return i.getName(); }
}
