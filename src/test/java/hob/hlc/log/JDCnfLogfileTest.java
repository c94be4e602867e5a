package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.util.LibSwingTest;
import hob.tools.PNode;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The log settings dialog, shown modal and answered as a user would. */
@Timeout(30)
class JDCnfLogfileTest {

	static final String SAVE = "Do you want to save?";

	@BeforeAll
	static void english() {
		Locale.setDefault(Locale.ENGLISH);
	}

	/**
	 * Shows the dialog on the event thread, so no click reaches it before it is fully shown: a click
	 * while another thread is still showing it can leave its save? box blocked.
	 */
	static void show(JDCnfLogfile j) throws Exception {
		SwingUtilities.invokeAndWait(() -> j.setVisible(true));
	}

	@Test
	void okWritesTheSettings() throws Exception {
		PNode pn = new PNode();
		int[] piRet = { 1, 11, 11 };
		Frame f = new Frame();
		JDCnfLogfile j = new JDCnfLogfile(f, pn, piRet);
		// the log length; level 2 by mail, which opens the mail tab: server, to, from and subject; then
		// each click in its own window: the dialog's OK, then Yes in the save? box
		Thread t = Gui.answer(Gui.typed(() -> j.pJT_Options[0], "100"), Gui.tab(j.JTabP, 1),
				Gui.cell(j.jtblCategories, 2, 2), Gui.tab(j.JTabP, 2), Gui.typed(() -> j.pJT_Email[0], "127.0.0.1"),
				Gui.typed(() -> j.pJT_Email[2], "ops"), Gui.typed(() -> j.pJT_Email[3], "agent"),
				Gui.typed(() -> j.pJT_Email[4], "Log"), Gui.in(j, "OK"), Gui.box(SAVE, "Yes"));
		j.setModal(true);
		show(j);
		j.dispose();
		f.dispose();
		assertTrue(Gui.finished(t));
		assertEquals(2, piRet[0]);
		assertEquals(100, pn.readInt("loglength", 512));
		assertEquals(4, pn.readInt("pattern_email", 0));
		assertEquals("127.0.0.1", pn.readString("mailSMTPServerAdr", null));
	}

	@Test
	void badPortIsRefusedAndCancelChangesNothing() throws Exception {
		PNode pn = new PNode();
		pn.writeInt("loglength", 200, 512);
		String sBefore = pn.encode();
		int[] piRet = { 1, 11, 11 };
		Frame f = new Frame();
		JDCnfLogfile j = new JDCnfLogfile(f, pn, piRet);
		// UDP to a port beyond 65535, OK, save? Yes, the "Invalid value" box: OK (the box's own, not
		// the dialog's), the dialog stays open: Cancel, which asks nothing
		Thread t = Gui.answer(j.dsg_rd_log_udp.getText(), Gui.typed(() -> j.pJT_Options[1], "127.0.0.1"),
				Gui.typed(() -> j.pJT_Options[2], "70000"), Gui.in(j, "OK"), Gui.box(SAVE, "Yes"),
				Gui.box("Invalid value", "OK"), Gui.in(j, "Cancel"));
		j.setModal(true);
		show(j);
		j.dispose();
		f.dispose();
		assertTrue(Gui.finished(t));
		assertEquals(1, piRet[0]);
		assertEquals(sBefore, pn.encode());
	}

	@Test
	void numberFieldsOfTheModeNotChosenDoNotStopTheSave() throws Exception {
		PNode pn = new PNode();
		pn.writeInt("loglength", 200, 512);
		pn.writeInt("log_port_udp", 514, -1);
		int[] piRet = { 1, 11, 11 };
		Frame f = new Frame();
		JDCnfLogfile j = new JDCnfLogfile(f, pn, piRet);
		// a length and a port that are no numbers, then no logging, OK, save? Yes: the dialog closes
		Thread t = Gui.answer(Gui.typed(() -> j.pJT_Options[0], "x"), j.dsg_rd_log_udp.getText(),
				Gui.typed(() -> j.pJT_Options[2], "x"), j.dsg_rd_log_no.getText(), Gui.in(j, "OK"),
				Gui.box(SAVE, "Yes"), (BooleanSupplier) () -> !j.isShowing());
		show(j);
		t.join(20000);
		j.dispose();
		f.dispose();
		assertTrue(Gui.finished(t));
		assertEquals(2, piRet[0]);
		assertEquals(0, pn.readInt("logmode", 1));
		assertEquals(200, pn.readInt("loglength", 512));
		assertEquals(514, pn.readInt("log_port_udp", -1));
	}

	@Test
	void closingTheWindowStaysWhereOkWould() throws Exception {
		PNode pn = new PNode();
		int[] piRet = { 1, 11, 11 };
		Frame f = new Frame();
		JDCnfLogfile j = new JDCnfLogfile(f, pn, piRet);
		show(j);
		// a length out of range, then the window manager's close (Alt+F4): save? Cancel keeps the
		// dialog, and so does OK in the "Invalid value" box after save? Yes
		assertTrue(Gui.finished(Gui.answer(Gui.typed(() -> j.pJT_Options[0], "0"))));
		LibSwingTest.key(KeyEvent.VK_F4, KeyEvent.VK_ALT);
		assertTrue(Gui.finished(Gui.answer(Gui.box(SAVE, "Cancel"))));
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(j.isShowing());
		LibSwingTest.click(j.pJT_Options[0]);
		LibSwingTest.key(KeyEvent.VK_F4, KeyEvent.VK_ALT);
		assertTrue(Gui.finished(Gui.answer(Gui.box(SAVE, "Yes"), Gui.box("Invalid value", "OK"))));
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(j.isShowing());
		// a valid length: the next close saves without asking
		Thread t = Gui.answer(Gui.typed(() -> j.pJT_Options[0], "100"));
		assertTrue(Gui.finished(t));
		LibSwingTest.key(KeyEvent.VK_F4, KeyEvent.VK_ALT);
		for (int i = 0; i < 50 && j.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(j.isShowing());
		j.dispose();
		f.dispose();
		assertEquals(2, piRet[0]);
		assertEquals(100, pn.readInt("loglength", 512));
	}
}
