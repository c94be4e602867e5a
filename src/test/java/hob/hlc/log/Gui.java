package hob.hlc.log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Drives windows of the code under test from a second thread, as a user would click. */
final class Gui {

	private Gui() {}

	/**
	 * Clicks, one after the other, the buttons with these texts as soon as a showing window offers
	 * them; "row:text" selects the table row of that text instead, and a BooleanSupplier is
	 * called until it returns true.
	 */
	static Thread answer(Object... poSteps) {
		Thread t = new Thread(() -> {
			for (Object oStep : poSteps) {
				// looked up on the event thread, so a box that is just closing is not seen
				boolean[] pbDone = { false };
				while (!pbDone[0] && !Thread.currentThread().isInterrupted()) {
					sleep(100);
					try {
						SwingUtilities.invokeAndWait(() -> {
							if (oStep instanceof BooleanSupplier) {
								pbDone[0] = ((BooleanSupplier) oStep).getAsBoolean();
								return;
							}
							String sText = (String) oStep;
							if (sText.startsWith("row:")) {
								pbDone[0] = selectRow(sText.substring(4));
								return;
							}
							AbstractButton b = button(sText);
							if (b != null) {
								// later: a click that opens a modal box returns only when the box is closed
								SwingUtilities.invokeLater(b::doClick);
								pbDone[0] = true;
							}
						});
					} catch (Exception e) {
						return;
					}
				}
				if (!pbDone[0])
					return;
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Whether the steps have all been taken, waiting a little; stops them otherwise so that they do
	 * not click in the windows of the next test.
	 */
	static boolean finished(Thread t) throws InterruptedException {
		t.join(5000);
		t.interrupt();
		return !t.isAlive();
	}

	/** a step: clicks the button in the showing message box whose text contains sMsg */
	static BooleanSupplier box(String sMsg, String sButton) {
		return () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (Component c : all(w))
						if (c instanceof JOptionPane && String.valueOf(((JOptionPane) c).getMessage()).contains(sMsg))
							return click(w, sButton);
			return false;
		};
	}

	/** a step: clicks the button in the window once it shows with no message box in front of it */
	static BooleanSupplier in(Window w, String sButton) {
		return () -> {
			for (Window k : Window.getWindows())
				if (k.isShowing())
					for (Component c : all(k))
						if (c instanceof JOptionPane)
							return false;
			return w.isShowing() && click(w, sButton);
		};
	}

	/** clicks the button later, as the click may open a modal box; false when the window has none */
	static boolean click(Window w, String sText) {
		for (Component c : all(w))
			if (c instanceof AbstractButton && sText.equals(((AbstractButton) c).getText()) && c.isShowing()
					&& c.isEnabled()) {
				SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
				return true;
			}
		return false;
	}

	/** selects the row of a showing table whose first cell is the text */
	static boolean selectRow(String sText) {
		for (Window w : Window.getWindows())
			if (w.isShowing())
				for (Component c : all(w))
					if (c instanceof JTable && c.isShowing()) {
						JTable jt = (JTable) c;
						for (int i = 0; i < jt.getRowCount(); i++)
							if (sText.equals(jt.getValueAt(i, 0))) {
								jt.setRowSelectionInterval(i, i);
								return true;
							}
					}
		return false;
	}

	static AbstractButton button(String sText) {
		Window[] pw = Window.getWindows();
		// the newest window first: a message box before the dialog that opened it
		for (int i = pw.length - 1; i >= 0; i--)
			if (pw[i].isShowing())
				for (Component c : all(pw[i]))
					if (c instanceof AbstractButton && sText.equals(((AbstractButton) c).getText())
							&& c.isShowing() && c.isEnabled())
						return (AbstractButton) c;
		return null;
	}

	/** the newest showing window of the class, or null */
	static <T extends Window> T showing(Class<T> cls) {
		Window[] pw = Window.getWindows();
		for (int i = pw.length - 1; i >= 0; i--)
			if (cls.isInstance(pw[i]) && pw[i].isShowing())
				return cls.cast(pw[i]);
		return null;
	}

	/** the first showing window of the class, waiting up to ms */
	static <T extends Window> T window(Class<T> cls, long ms) {
		for (long l = 0; l < ms; l += 100) {
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isShowing())
					return cls.cast(w);
			sleep(100);
		}
		return null;
	}

	static List<Component> all(Container c) {
		List<Component> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			l.add(k);
			if (k instanceof Container)
				l.addAll(all((Container) k));
		}
		return l;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
