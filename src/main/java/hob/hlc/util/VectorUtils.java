package hob.hlc.util;

import hob.hlc.objects.Id_dn;

import java.util.Vector;

/**
 * Id_dn vectors are compared by str_dn only, ignoring case. str_id never takes part in a match.
 */
public class VectorUtils {

	/**
	 * Both modes require equal sizes. Without order only membership counts, so duplicates can hide
	 * a difference: {"a","a","b"} and {"a","b","b"} compare as equal.
	 */
	public static boolean m_is_equal_id_dn(Vector<Id_dn> dsl_v1, Vector<Id_dn> dsl_v2, boolean bo_respect_order) {

		// check overall size first
		if(dsl_v1.size() != dsl_v2.size())
			return false;

		if(bo_respect_order) {
			// compare the dn of each position, ignoring case
			for(int a = 0 ; a < dsl_v1.size() ; a ++) {
				if(!dsl_v1.get(a).str_dn.equalsIgnoreCase(dsl_v2.get(a).str_dn))
					return false;
			}
			return true;
		}

		Vector<Id_dn> dsl_add = new Vector<Id_dn>();
		Vector<Id_dn> dsl_del = new Vector<Id_dn>();
		if(m_differences_in_vectors_id_dn(dsl_v1, dsl_v2, dsl_add, dsl_del))
			return false;
		else
			return true;
	}

	/** compare the two given vectors of type Id_dn really ignore-case and order
	 * return true if there are differences
	 * return add and del so that applying those to :prior will result in :after
	 */
	public static boolean m_differences_in_vectors_id_dn(Vector<Id_dn> dsl_prior, Vector<Id_dn> dsl_after, Vector<Id_dn> dsl_add, Vector<Id_dn> dsl_del) {

		boolean bo_found = false;
		boolean bo_different = false;

		for(int i = 0 ; i < dsl_prior.size() ; i ++) {

			// check all entries in prior to be present in after, ignoring-case of course
			String str_dn_to_find = dsl_prior.get(i).str_dn;
			bo_found = false;
			for(int a = 0 ; a < dsl_after.size() ; a ++) {
				if(str_dn_to_find.equalsIgnoreCase(dsl_after.get(a).str_dn)) {
					// entry found which means it's not deleted so check next one
					bo_found = true;
					break;
				}
			}
			if(!bo_found) {
				// entry not found which means it's deleted
				bo_different = true;
				// A deleted entry keeps its id from the prior vector, and an added entry takes its
				// id from the after vector.
				dsl_del.add(new Id_dn(dsl_prior.get(i).str_id, str_dn_to_find));
			}
		}

		// the same vice versa, check all entries in after to be present in prior, ignore-case of course
		for(int a = 0 ; a < dsl_after.size() ; a ++) {
			String str_to_find = dsl_after.get(a).str_dn;
			bo_found = false;
			for(int i = 0 ; i < dsl_prior.size() ; i ++) {
				if(str_to_find.equalsIgnoreCase(dsl_prior.get(i).str_dn)) {
					// entry found which means it's not added so check next one
					bo_found = true;
					break;
				}
			}
			if(!bo_found) {
				// entry not found which means it's added
				bo_different = true;
				dsl_add.add(new Id_dn(dsl_after.get(a).str_id, str_to_find));
			}
		}

		return bo_different;
	}
}
