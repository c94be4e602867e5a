package hob.hlc.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The search filters a user typed for each DN, newest first. A DN is matched regardless of case,
 * as LDAP does; a filter given again moves to the front instead of being listed twice.
 */
public class DnFilters
{
	private final HashMap<String, ArrayList<String>> dsg_map = new HashMap<String, ArrayList<String>>();

	/** inserts the filter at in_pos (0 = newest) of the DN's list, removing an equal older entry. */
	public void m_add_filter_to_dnfilter(String str_dn, int in_pos, String str_filter) {
		String str_key = str_dn.toLowerCase(Locale.ENGLISH);
		ArrayList<String> dsl_lst = dsg_map.get(str_key);
		if (dsl_lst == null) {
			dsl_lst = new ArrayList<String>();
			dsg_map.put(str_key, dsl_lst);
		}
		dsl_lst.remove(str_filter);
		dsl_lst.add(Math.max(0, Math.min(in_pos, dsl_lst.size())), str_filter);
	}

	/** the DN's filters, newest first; empty when there are none. */
	public ArrayList<String> m_get_filters_for_dn(String str_dn) {
		ArrayList<String> dsl_lst = dsg_map.get(str_dn.toLowerCase(Locale.ENGLISH));
		return dsl_lst == null ? new ArrayList<String>() : new ArrayList<String>(dsl_lst);
	}
}
