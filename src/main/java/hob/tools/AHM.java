package hob.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * AWT helpers.
 */
public class AHM {

	/** centres the window over its visible owner, else on the screen */
	public static void centerComponent(Window ds_win) {
		Rectangle dsl_area;
		Window dsl_owner = ds_win.getOwner();
		if (dsl_owner != null && dsl_owner.isShowing())
			dsl_area = dsl_owner.getBounds();
		else
			dsl_area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension dsl_size = ds_win.getSize();
		int inl_x = dsl_area.x + (dsl_area.width - dsl_size.width) / 2;
		int inl_y = dsl_area.y + (dsl_area.height - dsl_size.height) / 2;
		ds_win.setLocation(Math.max(0, inl_x), Math.max(0, inl_y));
	}

	/**
	 * The frame that holds the component; without one (or for null) a showing frame of the
	 * program, else null.
	 */
	public static Frame getNearestFrame(Component ds_comp) {
		for (Component dsl_c = ds_comp; dsl_c != null; dsl_c = dsl_c.getParent()) {
			if (dsl_c instanceof Frame)
				return (Frame) dsl_c;
		}
		for (Frame dsl_f : Frame.getFrames()) {
			if (dsl_f.isShowing())
				return dsl_f;
		}
		return null;
	}
}
