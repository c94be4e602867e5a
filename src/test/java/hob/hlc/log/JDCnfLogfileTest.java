package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.tools.PNode;

import java.awt.Frame;
import java.util.Locale;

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
}
