package hob.hlc.log;

import hob.hlc.util.LibSwingTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Drives windows of the code under test from a second thread with real clicks and keys, as a user would. */
final class Gui {

	private Gui() {}

	/** what a step does with real input: clicks area r of c (null: all of c), or types sText into c */
	record Act(Component c, Rectangle r, String sText) {}

	/**
	 * Clicks, one after the other, the buttons with these texts as soon as a showing window offers
	 * them; "row:text" clicks the table row of that text instead, a Supplier gives the Act of a step
	 * once it can be taken, and a BooleanSupplier is called until it returns true.
	 */
	static Thread answer(Object... poSteps) {
		Thread t = new Thread(() -> {
			for (Object oStep : poSteps) {
				boolean[] pbDone = { false };
				Act[] pAct = { null };
				while (!pbDone[0] && !Thread.currentThread().isInterrupted()) {
					sleep(100);
					try {
						// looked up on the event thread, so a box that is just closing is not seen
						SwingUtilities.invokeAndWait(() -> {
							if (oStep instanceof BooleanSupplier)
								pbDone[0] = ((BooleanSupplier) oStep).getAsBoolean();
							else if (oStep instanceof Supplier)
								pAct[0] = ((Supplier<Act>) oStep).get();
							else if (((String) oStep).startsWith("row:"))
								pAct[0] = row(((String) oStep).substring(4));
							else
								pAct[0] = button((String) oStep);
						});
						// the click or the keys from this thread, as the robot waits for the event thread
						if (pAct[0] != null && pAct[0].sText() != null)
							LibSwingTest.type(pAct[0].c(), pAct[0].sText());
						else if (pAct[0] != null)
							LibSwingTest.click(pAct[0].c(), pAct[0].r(), 0, 1);
						pbDone[0] |= pAct[0] != null;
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
	static Supplier<Act> box(String sMsg, String sButton) {
		return () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (Component c : all(w))
						if (c instanceof JOptionPane && String.valueOf(((JOptionPane) c).getMessage()).contains(sMsg))
							return act(w, sButton);
			return null;
		};
	}

	/** a step: clicks the button in the window once it shows with no message box in front of it */
	static Supplier<Act> in(Window w, String sButton) {
		return () -> {
			for (Window k : Window.getWindows())
				if (k.isShowing())
					for (Component c : all(k))
						if (c instanceof JOptionPane)
							return null;
			return w.isShowing() ? act(w, sButton) : null;
		};
	}

	/** a step: types the text into the field once it shows and takes input */
	static Supplier<Act> typed(Supplier<Component> field, String sText) {
		return () -> {
			Component c = field.get();
			return c != null && c.isShowing() && c.isEnabled() ? new Act(c, null, sText) : null;
		};
	}

	/** a step: clicks the tab of index i once the pane shows */
	static Supplier<Act> tab(JTabbedPane p, int i) {
		return () -> p.isShowing() && p.isEnabledAt(i) ? new Act(p, p.getBoundsAt(i), null) : null;
	}

	/** a step: clicks the cell of a showing table */
	static Supplier<Act> cell(JTable jt, int iRow, int iCol) {
		return () -> jt.isShowing() ? new Act(jt, jt.getCellRect(iRow, iCol, false), null) : null;
	}

	/** the button of the window with the text, null when the window has none */
	static Act act(Window w, String sText) {
		for (Component c : all(w))
			if (c instanceof AbstractButton && sText.equals(((AbstractButton) c).getText()) && c.isShowing()
					&& c.isEnabled())
				return new Act(c, null, null);
		return null;
	}

	/** the row of a showing table whose first cell is the text */
	static Act row(String sText) {
		for (Window w : Window.getWindows())
			if (w.isShowing())
				for (Component c : all(w))
					if (c instanceof JTable && c.isShowing()) {
						JTable jt = (JTable) c;
						for (int i = 0; i < jt.getRowCount(); i++)
							if (sText.equals(jt.getValueAt(i, 0)))
								return new Act(jt, jt.getCellRect(i, 0, false), null);
					}
		return null;
	}

	/**
	 * the button with the text in a showing window, the newest window first: a message box before
	 * the dialog that opened it
	 */
	static Act button(String sText) {
		Window[] pw = Window.getWindows();
		for (int i = pw.length - 1; i >= 0; i--) {
			Act a = pw[i].isShowing() ? act(pw[i], sText) : null;
			if (a != null)
				return a;
		}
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
