package hob.tools;

import java.awt.Window;

/**
 * Window functions that depend on the Java version; get_tools() gives the one for this JVM.
 */
public class C_jvmsupport {

	private static final C_jvmsupport ds_tools = new C_jvmsupport();

	public static C_jvmsupport get_tools() {
		return ds_tools;
	}

	/** keeps the window above the others; false when the platform does not allow it */
	public boolean m_set_always_on_top(Window ds_win, boolean bo_on_top) {
		try {
			ds_win.setAlwaysOnTop(bo_on_top);
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}
}
