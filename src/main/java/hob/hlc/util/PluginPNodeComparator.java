/*
 * Sorts PNodes by "priority" ascending, with missing or -1 priorities after all others and equal
 * priorities ordered by "name" as Strings; e.g. priorities 5, -1, 2 sort to 2, 5, -1.
 */
package hob.hlc.util;

import hob.tools.PNode;

import java.util.Comparator;

//  --------------------------------------------------------------------------
public class PluginPNodeComparator implements Comparator<PNode> {

	@Override
    public int compare(PNode dsl_pn1,
                       PNode dsl_pn2) {

    	final int in_prior1 = dsl_pn1.readInt("priority", -1),
    			  in_prior2 = dsl_pn2.readInt("priority", -1);

        if (in_prior1 == in_prior2)
        	return dsl_pn1.readString("name", "").compareTo(dsl_pn2.readString("name", ""));

        if (in_prior1 > in_prior2) {
        	if (in_prior2 == -1)
        		return -1;
        	return 1;
        }

        if (in_prior1 == -1)
        	return 1;
        return -1;
    }
}
