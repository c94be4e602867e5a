package hob.hlc.admin;

import javax.swing.DefaultListModel;

/**
 * List model of the browse dialog's content list. Each element is an Object[] holding the item's
 * name at index 0, its icon at index 1 and its type letter at index 2.
 */
public class lstMoPA extends DefaultListModel
{
	/** the name of a list element */
	public String getName(Object obj) {
		return (String)((Object[]) obj)[0];
	}

	/** the type letter of a list element */
	public String getType(Object obj) {
		return (String)((Object[]) obj)[2];
	}
}
