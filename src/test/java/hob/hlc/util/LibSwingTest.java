/*
 * Drives the Swing windows of hob.hlc.util with real mouse and key events from a java.awt.Robot.
 * Assertions run on the test thread, or on the event dispatch thread through edt. click, type, key
 * and esc act on the screen. answer waits for a showing JDialog holding a button with the given
 * text and clicks it, which answers a modal question opened by a call on the EDT. The Robot and
 * the time of the last click are static and shared by all tests, and close disposes every window
 * after each test. The tests cover JDChart painting, the UniPrBarDlg progress dialog and its
 * cancel questions, splash windows, FrameSat, the file chooser, and several table, renderer and
 * tree models.
 */
package hob.hlc.util;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.util.example.LibExample;
import hob.tools.PNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.*;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The windows of hob.hlc.util; runs under Xvfb, dialogs are answered from the test thread. */
@Timeout(30)
public class LibSwingTest
{
	@AfterEach
	void close() throws Exception
	{
		// Disposing every window keeps a leftover dialog from catching the next test's clicks or
		// window searches.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	/**
	 * Runs r on the event dispatch thread and waits until it is done.
	 */
	static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

	static void waitFor(BooleanSupplier c) throws Exception
	{
		// Polls c every 10 ms and fails after 1000 tries, about 10 seconds.
		for (int i = 0; !c.getAsBoolean(); i++)
		{
			assertTrue(i < 1000, "timed out");
			Thread.sleep(10);
		}
	}

	/**
	 * Searches depth first for a showing JButton with exactly this text. Buttons that are not
	 * showing are skipped, so a hidden button with the same text is never clicked.
	 */
	static JButton find(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JButton && text.equals(((JButton) k).getText()) && k.isShowing())
				return (JButton) k;
			JButton b = k instanceof Container ? find((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** presses the button of a question window that a modal call on the EDT shows */
	static void answer(String text) throws Exception
	{
		// One-element arrays let the lambda hand the found button and its window out.
		JButton[] b = new JButton[1];
		Window[] q = new Window[1];
		// Keeps the dialog's window, so the wait afterwards can see it close before the test goes
		// on.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (b[0] = find(q[0] = w, text)) != null)
					return true;
			return false;
		});
		click(b[0]);
		waitFor(() -> !q[0].isShowing());
	}

	/**
	 * Created by the first click and shared by all tests. key uses it directly, so some click must
	 * run before it.
	 */
	static Robot robot;
	/**
	 * Time of the last click, used to space out the next one.
	 */
	static long lastClick;

	/** a real mouse click in the middle of a component on the screen */
	public static void click(Component c) throws Exception
	{
		click(c, null, 0, 1);
	}

	/** count real mouse clicks in the middle of area r of c (null: all of c), with key (0: none) held down */
	public static void click(Component c, Rectangle r, int key, int count) throws Exception
	{
		// getLocationOnScreen needs the component on screen, so the click waits until it shows.
		waitFor(c::isShowing);
		if (robot == null)
			robot = new Robot();
		robot.waitForIdle();
		Rectangle b = r == null ? new Rectangle(c.getSize()) : r;
		Point p = c.getLocationOnScreen();
		// Aims at the centre of r in c's coordinates, for example a list cell's bounds, or at the
		// centre of the whole component when r is null.
		robot.mouseMove(p.x + b.x + b.width / 2, p.y + b.y + b.height / 2);
		// clicks closer than the double-click time to the last ones would count on from them
		Object gap = java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		// Waits until the double-click interval (500 ms if the toolkit gives none) plus 50 ms has
		// passed since the last click. For example, 100 ms after the last click with a 500 ms
		// interval, it waits 450 ms.
		robot.delay((int) Math.max(0, lastClick + (gap instanceof Integer ? (Integer) gap : 500) + 50 - System.currentTimeMillis()));
		if (key != 0)
			robot.keyPress(key);
		for (int i = 0; i < count; i++)
		{
			// a gap as a hand leaves it: under the window manager a press right on the heels of the
			// last release at times never reaches the window, and a double-click arrives as one click
			if (i > 0)
				robot.delay(80);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		if (key != 0)
			robot.keyRelease(key);
		// Taken after the releases, so the next call measures its gap from the end of these
		// clicks.
		lastClick = System.currentTimeMillis();
		robot.waitForIdle();
	}

	/** the characters a US keyboard types with Shift, and at the same place the key's own character */
	static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?", UNSHIFTED = "`1234567890-=[]\\;',./";

	/** real keys: a click into the field c, Ctrl+A over its text, then the text typed over it; '\n' is Enter */
	public static void type(Component c, String text) throws Exception
	{
		click(c);
		// Ctrl+A selects the existing text, so the typed characters replace it.
		key(KeyEvent.VK_A, KeyEvent.VK_CONTROL);
		// A shifted character is typed as the key of the character at the same index in UNSHIFTED,
		// with Shift held: '!' at index 1 becomes the key for '1'. Upper-case letters get Shift,
		// and everything else is typed plain.
		for (char ch : text.toCharArray())
			if (ch == '\n')
				key(KeyEvent.VK_ENTER, 0);
			else if (SHIFTED.indexOf(ch) >= 0)
				key(KeyEvent.getExtendedKeyCodeForChar(UNSHIFTED.charAt(SHIFTED.indexOf(ch))), KeyEvent.VK_SHIFT);
			else
				key(KeyEvent.getExtendedKeyCodeForChar(ch), Character.isUpperCase(ch) ? KeyEvent.VK_SHIFT : 0);
		// Lets the typed events be handled before the caller reads the field.
		robot.waitForIdle();
	}

	/** one real key stroke, with the modifier key (0: none) held down */
	public static void key(int code, int modifier)
	{
		// The modifier goes down before the key and comes up after it, as when a user holds it.
		if (modifier != 0)
			robot.keyPress(modifier);
		robot.keyPress(code);
		robot.keyRelease(code);
		if (modifier != 0)
			robot.keyRelease(modifier);
	}

	/** a real Esc key, after a click into c */
	static void esc(Component c) throws Exception
	{
		click(c);
		key(KeyEvent.VK_ESCAPE, 0);
	}

	/**
	 * Paints c into an off-screen image of its current size and counts the pixels exactly equal to
	 * col. A series that was drawn gives a count above zero.
	 */
	int pixels(JDChart c, Color col)
	{
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setClip(0, 0, c.getWidth(), c.getHeight());
		c.paintComponent(g);
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == col.getRGB())
					n++;
		return n;
	}

	/**
	 * Puts a chart over m into a shown 700 x 450 frame, so it has a size to paint into. Callers
	 * run it on the EDT.
	 */
	JDChart chart(DefaultTableModel m) throws Exception
	{
		JDChart c = new JDChart();
		c.setModel(m);
		JFrame f = new JFrame();
		f.add(c);
		f.setSize(700, 450);
		f.setVisible(true);
		f.validate();
		return c;
	}

	@Test
	void chartDrawsEveryStyle() throws Exception
	{
		edt(() -> {
			try
			{
				JDChart c = chart(LibExample.m_sample_model());
				assertEquals("Errors", c.jcbGraph[1].getText());
				// Each of the styles 0 to 5 is set and applied with tableChanged(null), and each
				// of the three sample series must leave pixels in its own colour.
				for (int s = 0; s <= 5; s++)
				{
					c.setProperty(JDChart.GRAPH_STYLE, s);
					c.tableChanged(null);
					for (int k = 0; k < 3; k++)
						assertTrue(pixels(c, c.getSeriesColor(k)) > 0, "style " + s + " series " + k);
				}
			}
			catch (Exception e) { fail(e); }
		});
	}

	@Test
	void legendBoxHidesSeries() throws Exception
	{
		JDChart[] c = new JDChart[1];
		Color[] req = new Color[1];
		JCheckBox[] box = new JCheckBox[1];
		edt(() -> {
			try
			{
				c[0] = chart(LibExample.m_sample_model());
				// Keeps the first series' colour, so its absence can be checked once the series is
				// hidden.
				req[0] = c[0].getSeriesColor(0);
				// With all series shown, the y axis reaches above 85.
				assertTrue(c[0].yAxisMax > 85);
				box[0] = c[0].jcbGraph[0];
			}
			catch (Exception e) { fail(e); }
		});
		// the user clicks the first series' box in the legend off
		click(box[0]);
		edt(() -> {
			// Hiding the first series leaves two shown and lowers the axis maximum to 68, from the
			// remaining data.
			assertEquals(2, c[0].iGraphCount);
			assertEquals(68, c[0].yAxisMax, 0.001);
			assertEquals(0, pixels(c[0], req[0]));
			// as pies, the shown series carry their own names
			c[0].setProperty(JDChart.GRAPH_STYLE, 4);
			c[0].tableChanged(null);
			List<String> s = new ArrayList<>();
			// A DebugGraphics subclass records each drawString text, so the pie labels can be
			// checked without reading pixels.
			c[0].paintComponent(new DebugGraphics(new BufferedImage(700, 450, BufferedImage.TYPE_INT_RGB).getGraphics()) {
				public void drawString(String t, int x, int y) { s.add(t); }
			});
			assertTrue(s.contains("Sessions") && !s.contains("Requests"), s.toString());
		});
	}

	@Test
	void stackedAreaFillsGapFromNeighbours() throws Exception
	{
		DefaultTableModel m = new DefaultTableModel(new Object[] {"X", "A", "B"}, 0);
		m.addRow(new Object[] {0.0, 10.0, 0.0});
		m.addRow(new Object[] {1.0, null, 5.0});
		m.addRow(new Object[] {2.0, 10.0, 0.0});
		edt(() -> {
			try
			{
				JDChart c = chart(m);
				c.setProperty(JDChart.GRAPH_STYLE, 5);
				c.tableChanged(null);
				// Row 1 has no A value. In style 5 the gap is filled from its neighbours 10 and
				// 10, so the stack at x=1 is 10 plus B's 5, and the axis maximum is 15.
				assertEquals(15, c.yAxisMax, 0.001);
			}
			catch (Exception e) { fail(e); }
		});
	}

	/** paints a chart of the style over m, sized w x h and not shown, off the event thread: a painting that does not end fails */
	int paintAlone(int style, DefaultTableModel m, int w, int h)
	{
		// The chart is sized but never shown or added to a window, so painting must work without a
		// visible parent.
		JDChart c = new JDChart();
		c.setProperty(JDChart.GRAPH_STYLE, style);
		c.setModel(m);
		c.setSize(w, h);
		// assertTimeoutPreemptively runs the count in another thread and fails after 5 seconds. A
		// pie is checked for its first series' colour, the other styles for JDChart.cDefault.
		return assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> pixels(c, style == 4 ? c.getSeriesColor(0) : JDChart.cDefault));
	}

	@Test
	void chartPaintsEmptyModelAndNarrowPie()
	{
		DefaultTableModel m = new DefaultTableModel(new Object[] {"X", "A"}, 0);
		// series but no rows: bars and stacked areas draw their axes
		assertTrue(paintAlone(1, m, 400, 300) > 0);
		// A stacked area over a model without rows still draws its axes.
		assertTrue(paintAlone(5, m, 400, 300) > 0);
		// a single pie in a tall, narrow chart
		m.addRow(new Object[] {1.0, 3.0});
		m.addRow(new Object[] {2.0, 1.0});
		assertTrue(paintAlone(4, m, 300, 700) > 0);
	}

	@Test
	void chartFollowsItsDefaultModel() throws Exception
	{
		edt(() -> {
			JDChart c = new JDChart();
			// A new chart owns a DefaultTableModel that it listens to, so changing its columns and
			// rows alone updates the legend boxes and the axis.
			DefaultTableModel m = (DefaultTableModel) c.getModel();
			m.setColumnIdentifiers(new Object[] {"X", "A"});
			m.addRow(new Object[] {0.0, 40.0});
			assertEquals(1, c.jcbGraph.length);
			assertEquals(40, c.yAxisMax, 0.001);
		});
	}

	@Test
	void rotatedLabelSwapsItsSize() throws Exception
	{
		java.awt.Dimension plain = new JLabel("Y-Axis").getPreferredSize();
		// Turned a quarter turn, the label's preferred size swaps width and height, each one pixel
		// larger than the plain label's.
		java.awt.Dimension turned = new RotatingLabel("Y-Axis", JLabel.RIGHT, -Math.PI / 2).getPreferredSize();
		assertEquals(plain.height + 1, turned.width);
		assertEquals(plain.width + 1, turned.height);
	}

	UniPrBarDlg progress(int steps, int[] ret, LibExample.StepWorker w) throws Exception
	{
		UniPrBarDlg[] d = new UniPrBarDlg[1];
		edt(() -> {
			// Builds, shows and starts the progress dialog for worker w on the EDT. The dialog
			// writes its result into ret.
			d[0] = new UniPrBarDlg(null, w, null, true, ret);
			d[0].setVisible(true);
			d[0].startProgBarProcess();
		});
		return d[0];
	}

	@Test
	void progressDialogRunsJobToTheEnd() throws Exception
	{
		int[] ret = {99};
		// The worker runs to its end, the dialog closes by itself, and ret changes from 99 to 5.
		UniPrBarDlg d = progress(5, ret, new LibExample.StepWorker(5, 10));
		waitFor(() -> !d.isDisplayable());
		assertEquals(5, ret[0]);
	}

	void assertRunsOn(UniPrBarDlg d, LibExample.StepWorker w) throws Exception
	{
		// Samples the bar twice, 200 ms apart. The dialog still visible, the worker alive and the
		// bar value higher show that the job went on after the answer No.
		Thread.sleep(200);
		int v = d.JPrgsBarGen.getValue();
		Thread.sleep(200);
		assertTrue(d.isVisible() && w.isAlive() && d.JPrgsBarGen.getValue() > v);
	}

	@Test
	void escKeyAndCancelClickAskFirst() throws Exception
	{
		int[] ret = {99};
		// A worker with so many steps that it only ends when it is cancelled.
		LibExample.StepWorker w = new LibExample.StepWorker(100000, 10);
		UniPrBarDlg d = progress(0, ret, w);
		// Esc asks first, and No keeps the job running.
		esc(d.JPrgsBarGen);
		answer("No");
		assertRunsOn(d, w);
		// The Cancel button asks the same question. Yes closes the dialog with -1, and the worker
		// thread must stop within 5 seconds.
		click(d.JBtnCancel);
		answer("Yes");
		waitFor(() -> !d.isDisplayable());
		assertEquals(-1, ret[0]);
		w.join(5000);
		assertFalse(w.isAlive());
	}

	@Test
	void closeDeclinedKeepsJobThenEscStopsIt() throws Exception
	{
		int[] ret = {99};
		LibExample.StepWorker w = new LibExample.StepWorker(100000, 10);
		UniPrBarDlg d = progress(0, ret, w);
		// the user closes the window: Alt+F4 of the window manager, after a click into it
		click(d.JPrgsBarGen);
		key(KeyEvent.VK_F4, KeyEvent.VK_ALT);
		// No at the close question leaves the job running.
		answer("No");
		assertRunsOn(d, w);
		esc(d.JPrgsBarGen);
		answer("Yes");
		waitFor(() -> !d.isDisplayable());
		// Esc confirmed with Yes ends with -3, unlike the -1 of the Cancel button.
		assertEquals(-3, ret[0]);
	}

	@Test
	void escWithoutQuestionStopsPausedJobThatReportsItsEnd() throws Exception
	{
		int[] ret = {99};
		// a job without question texts that holds still while paused, and reports its end when cancelled
		LibExample.StepWorker w = new LibExample.StepWorker(0, 10) {
			public String[] getCancelReaskDlgText() { return null; }
			public void run()
			{
				// Spins in 10 ms steps while paused or until handleCancelTheProc(false) reports a
				// cancel, then reports the end with 7 and clears the cancel flag.
				while (bPauseFlag || !handleCancelTheProc(false))
					suspendActionForTime(10);
				finishProgressBar(7);
				bCancelFlag = false;
			}
		};
		UniPrBarDlg d = progress(0, ret, w);
		// Without question texts, Esc cancels without showing a dialog, and the result is -3, as
		// for a confirmed Esc.
		esc(d.JPrgsBarGen);
		waitFor(() -> !d.isDisplayable());
		assertEquals(-3, ret[0]);
		w.join(5000);
		assertFalse(w.isAlive());
	}

	@Test
	void splashShowsImageOrTextUntilDisposed() throws Exception
	{
		// One splash finds its image under /hob/img/; the other's image is missing, so it shows
		// its text instead.
		ShowSplash img = new ShowSplash("/hob/img/", "HCsplash.gif", "alt");
		ShowSplash txt = new ShowSplash("/hob/img/", "missing.gif", "Starting ...");
		List<JLabel> l = new ArrayList<>();
		// Collects the first component of each showing JWindow as a label; both splash windows
		// must be up by now.
		for (Window w : Window.getWindows())
			if (w instanceof JWindow && w.isShowing())
				l.add((JLabel) ((JWindow) w).getContentPane().getComponent(0));
		assertEquals(2, l.size());
		// The image splash carries an icon wider than 300 pixels.
		assertTrue(l.stream().anyMatch(x -> x.getIcon() != null && x.getIcon().getIconWidth() > 300));
		assertTrue(l.stream().anyMatch(x -> x.getIcon() == null && "Starting ...".equals(x.getText())));
		// Only img is disposed here, yet both threads are joined and both labels must stop showing
		// within waitFor's limit.
		img.disposeSplash();
		img.join(3000);
		txt.join(3000);
		waitFor(() -> !l.get(0).isShowing() && !l.get(1).isShowing());
	}

	@Test
	void frameSatBringsRegisteredWindowToFront() throws Exception
	{
		// An empty name is refused with -10. One window may be registered under several names, and
		// a name may hold an object that is not a window, for which bringing it to the front
		// returns -42. An unknown name returns 0.
		FrameSat s = new FrameSat();
		JFrame f = new JFrame();
		assertEquals(-10, s.addToSatHT("", f));
		assertEquals(1, s.addToSatHT("cn=a", f));
		assertEquals(1, s.addToSatHT("cn=b", f));
		assertEquals(1, s.addToSatHT("cn=c", "no window"));
		assertEquals(1, s.findInHTsetToFront("cn=a"));
		assertEquals(0, s.findInHTsetToFront("cn=x"));
		assertEquals(-42, s.findInHTsetToFront("cn=c"));
		// Removing f drops both of its names and returns 2, leaving only cn=c.
		assertEquals(2, s.removeFromSatHT(f));
		assertEquals(1, s.getHTSize());
	}

	@Test
	void fileChooserFiltersAndAsksBeforeOverwriting(@TempDir Path tmp) throws Exception
	{
		File f = tmp.resolve("old.zip").toFile();
		f.createNewFile();
		// Each extension list becomes one filter. Extensions are shown in lower case with a
		// leading dot where missing, and a filter without a description is named by its patterns,
		// as in *.hxml.
		JFileChooser fc = JFileChooserHOB.m_setup_jfilechooser("Save", tmp.toFile(),
			new String[][] {{"zip", ".JAR"}, {"hxml"}}, new String[] {"Archives", null}, true, true, false);
		FileFilterHOB ff = (FileFilterHOB) fc.getChoosableFileFilters()[0];
		assertEquals(2, fc.getChoosableFileFilters().length);
		assertEquals("Archives (*.zip, *.jar)", ff.getDescription());
		assertEquals("*.hxml", fc.getChoosableFileFilters()[1].getDescription());
		// Directories are accepted so the user can browse; a name that is only the extension does
		// not match.
		assertTrue(ff.accept(new File("A.JAR")) && ff.accept(tmp.toFile()));
		assertFalse(ff.accept(new File("a.txt")) || ff.accept(new File(".zip")));
		List<String> cmds = new ArrayList<>();
		fc.addActionListener(e -> cmds.add(e.getActionCommand()));
		// invokeLater, because the modal dialog would block invokeAndWait until it closes.
		SwingUtilities.invokeLater(() -> fc.showSaveDialog(null));
		// the user types the file's name into the chooser and presses Enter, after No the Save button
		JTextField[] name = new JTextField[1];
		JButton[] save = new JButton[1];
		waitFor(fc::isShowing);
		edt(() -> {
			name[0] = (JTextField) JDlgBrwTreeTest.find(fc, JTextField.class);
			save[0] = find(fc, UIManager.getString("FileChooser.saveButtonText"));
		});
		type(name[0], f.getName() + "\n");
		// Because the typed name exists, the chooser asks before overwriting; No leaves the
		// chooser open for the Save click, which asks again.
		answer(UIManager.getString("OptionPane.noButtonText"));
		click(save[0]);
		answer(UIManager.getString("OptionPane.yesButtonText"));
		// Only the approved save fires an action, so exactly one command arrives.
		waitFor(() -> cmds.size() == 1);
		assertEquals(JFileChooser.APPROVE_SELECTION, cmds.get(0));
	}

	@Test
	void serviceTableMovesRows()
	{
		TblMdlServObj t = new TblMdlServObj();
		t.m_set_col_names(new String[] {"a", "b", "c"});
		t.setupData(new Object[][] {{"1", "x", 1}, {"2", "y", 2}, {"3", "z", 3}});
		// Moving the first row up or the last row down returns false and changes nothing.
		assertFalse(t.m_one_row_up(0));
		assertFalse(t.m_one_row_down(2));
		// Moving row 2 up swaps whole rows, giving the order 1, 3, 2. Moving row 0 down then gives
		// 3, 1, 2.
		assertTrue(t.m_one_row_up(2));
		assertEquals("3", t.getValueAt(1, 0));
		assertEquals(2, t.getValueAt(2, 2));
		assertTrue(t.m_one_row_down(0));
		assertEquals("1", t.getValueAt(1, 0));
	}

	@Test
	void confTableReportsActivatedRows()
	{
		TblMdlConf t = new TblMdlConf(null);
		t.setupData(new Object[][] {{"a", 1, true}, {"b", 2, false}, {"c", 3, false}}, new String[] {"n", "v", "on"});
		t.setEditableCols(new int[] {2});
		// Rows with true in column 2 are set as bits by row index, so rows 0 and 2 give 0b101.
		t.setValueAt(true, 2, 2);
		assertEquals(0b101, t.getActivatedItems(2));
		// Only the columns named in setEditableCols can be edited.
		assertTrue(t.isCellEditable(0, 2));
		assertFalse(t.isCellEditable(0, 1));
	}

	@Test
	void noEditTableReportsNewRows()
	{
		TblMdlNoEdit t = new TblMdlNoEdit();
		t.setColumnIdentifiers(new Object[] {"a"});
		List<TableModelEvent> ev = new ArrayList<>();
		t.addTableModelListener(ev::add);
		Vector<Vector<Object>> v = new Vector<>();
		v.add(new Vector<>(List.of("x")));
		v.add(new Vector<>(List.of("y")));
		// setDataVector with two rows fires an INSERT event whose last row is 1, the index of the
		// last new row.
		t.setDataVector(v);
		assertEquals(TableModelEvent.INSERT, ev.get(0).getType());
		assertEquals(1, ev.get(0).getLastRow());
		assertEquals("y", t.getValueAt(1, 0));
		assertFalse(t.isCellEditable(0, 0));
	}

	@Test
	void rendererGraysInheritedAndMarksFixedRows() throws Exception
	{
		JComponentCellRenderer r = new JComponentCellRenderer();
		// Row 1 is marked as inherited and row 2 as fixed through selRows.
		r.inherited = new Vector<>(List.of(1));
		r.selRows.add(2);
		JTable t = new JTable(3, 1);
		JLabel l = new JLabel("x");
		// Inherited rows are gray (140, 140, 140) and fixed rows blue. A selected row takes the
		// table's selection colour, and a plain string value yields null.
		assertEquals(new Color(140, 140, 140), ((JLabel) r.getTableCellRendererComponent(t, l, false, false, 1, 0)).getForeground());
		assertEquals(Color.blue, ((JLabel) r.getTableCellRendererComponent(t, l, false, false, 2, 0)).getForeground());
		assertEquals(t.getSelectionForeground(), r.getTableCellRendererComponent(t, l, true, false, 2, 0).getForeground());
		assertNull(r.getTableCellRendererComponent(t, "text", false, false, 0, 0));
	}

	@Test
	void pnodeShownAsTree()
	{
		// new PNode(name, parent) attaches the node to parent, as addNode does, so root gets a and
		// b, and b gets c.
		PNode root = new PNode("root", null);
		PNode b = new PNode("b", null);
		new PNode("a", root);
		root.addNode(b);
		new PNode("c", b);
		TNode tr = new TNode(root);
		// TNode presents the PNode tree to DefaultTreeModel. Children are counted and indexed in
		// order, a node without children is a leaf, and getParent leads back to root.
		DefaultTreeModel m = new DefaultTreeModel(tr);
		assertEquals(2, m.getChildCount(tr));
		Object tb = m.getChild(tr, 1);
		assertEquals("b", tb.toString());
		assertEquals(1, m.getIndexOfChild(tr, tb));
		assertTrue(m.isLeaf(m.getChild(tr, 0)));
		assertEquals("c", m.getChild(tb, 0).toString());
		assertNull(tr.getParent());
		assertEquals("root", ((TNode) tb).getParent().toString());
		List<String> names = new ArrayList<>();
		tr.children().asIterator().forEachRemaining(n -> names.add(n.toString()));
		names.sort(null);
		assertEquals(List.of("a", "b"), names);
		// The path from c holds root, b and c, which is depth 2.
		assertEquals(2, m.getPathToRoot((TNode) m.getChild(tb, 0)).length - 1);
	}
}
