package hob.tools;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * A resource bundle whose subclass fills it in getContents() through put(). getContents() is
 * called once, on the first look-up.
 */
public abstract class HashtableResourceBundle extends ResourceBundle {

	private Hashtable<String, Object> dsg_table = null;

	/** fills the bundle through put() */
	protected abstract void getContents();

	protected void put(String str_key, String str_val) {
		dsg_table.put(str_key, str_val);
	}

	private synchronized Hashtable<String, Object> m_table() {
		if (dsg_table == null) {
			dsg_table = new Hashtable<String, Object>();
			getContents();
		}
		return dsg_table;
	}

	@Override
	protected Object handleGetObject(String str_key) {
		return m_table().get(str_key);
	}

	@Override
	public Enumeration<String> getKeys() {
		java.util.Set<String> dsl_keys = new java.util.HashSet<String>(m_table().keySet());
		if (parent != null)
			dsl_keys.addAll(Collections.list(parent.getKeys()));
		return Collections.enumeration(dsl_keys);
	}
}
