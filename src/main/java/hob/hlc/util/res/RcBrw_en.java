/*
 * Supplies the English texts for the same keys as the other language bundles, filled in through
 * put inside getContents. Every key except HELPBASE is a single character written as a Unicode
 * escape.
 */
package hob.hlc.util.res;

import hob.tools.HashtableResourceBundle;

public class RcBrw_en extends HashtableResourceBundle
{
	protected final void getContents()
	{		
		put("\u0100",  					"OK");
		put("\u0102", 					"Cancel");
		put("\u0101", 					"Help");
		put("\u0103", 				"Select");
		put("\u0110", 		 		"Message");
		
		put("\u1000", 			"Select item");
		put("\u1010", 			" Organization hierarchy");
		put("\u1011", 			" Content of ");
		
		put("\u1050", 		"This is a user/object.");
		put("\u1051", 		"This is a group.");
		put("\u1052", 		"This is a container.");
		put("\u1053", 		"This is an organization unit.");
		put("\u1054", 		"This is an organization.");
		put("\u1055", 		"This is <unknown>.");
		put("\u1056", 		"This is <not verified>.");
		
		put("\ua000",  				"<null>-Pointer: ");
	
		put("\ub4fd",    		"Internal Error:\n");
		put("\ub4fe",    		"<null>-Pointer:\n");
		put("\ub4ff",	     		"Sorry:  It's under construction...");
		
		put("\uc010",  		"Browse is only supported in conjunction with HOB EA Administration.");
		// The message spans several lines through "\n", and {0} and {1} are placeholders that the
		// other bundles keep under this key too.
		put("\uc011",  		"Improper item tpye!\n\"{0}\" must be one of the following types:\n{1}\nSelect a proper type.");
		put("\uc012",  		"\nIt will not be selected.");
		put("\uc013",  		"Select an item.");
		put("\uc014",  		"Only one item allowed.");
		
		put("\uc015",     			"File already exists.\nOverwrite?");
		
		put("\uc016",		    "Select target item for users");
		put("\uc017",		    "Select target item for group");
		put("\uc018",			"Select the container users are being added to.");
		put("\uc019",		"Select container/group as target for the group that the users are assigned to as members.");
		put("\uc01a",		"Searchfilter:");
		put("\uc01b",   	"HOB Enterprise Access:  Loading data...");
		// This text differs from the one above only by the {0} placeholder.
		put("\uc01c",   	"HOB Enterprise Access:  Loading data... ({0})");
		
		// HELPBASE is the only key spelled as a word; its value is a relative path ending in a
		// slash.
		put("HELPBASE",				"help/en/entpradmin/Content/");
	}
}
