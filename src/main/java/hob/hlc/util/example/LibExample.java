package hob.hlc.util.example;

import hob.hlc.util.CmdLine;
import hob.hlc.util.FileHOB;
import hob.hlc.util.FileUtils;
import hob.hlc.util.Helpersrv;
import hob.hlc.util.JDChart;
import hob.hlc.util.JFileChooserHOB;
import hob.hlc.util.JSDataElem;
import hob.hlc.util.ProgBarProcessed;
import hob.hlc.util.ShowSplash;
import hob.hlc.util.TNode;
import hob.hlc.util.UniPrBarDlg;
import hob.hlc.util.Zip;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Runs the parts of hob.hlc.util the way a program uses them. Usage:
 * <pre>
 *   chart [style 0..5]           JDChart over a table model (column 0 is X)
 *   progress [steps]             UniPrBarDlg over a StepWorker, prints the return value
 *   splash [ms]                  ShowSplash with the placeholder image
 *   save                         JFileChooserHOB with filters, asks before overwriting
 *   tree file.hxml               a PNode file as a JTree of TNode
 *   zip src target.zip | unzip file.zip dir | find dir text | copy src dst [backup]
 *   split "command line"         CmdLine.m_split_cmdline
 *   dns port name                A records of name from the DNS server at 127.0.0.1:port
 * </pre>
 */
public class LibExample
{
	/**
	 * The worker that UniPrBarDlg runs: counts nSteps steps of nStepMs each, waits while the
	 * dialog asks about cancelling and ends when the dialog cancels it.
	 */
	public static class StepWorker extends ProgBarProcessed
	{
		private int nSteps, nStepMs;

		public StepWorker(int nStepsPar, int nStepMsPar)
		{
			nSteps = nStepsPar;
			nStepMs = nStepMsPar;
		}

		public int getPrBarMax() { return nSteps; }
		public String getProgressBarDlgTitle() { return "Example job"; }
		public String[] getProgressBarDlgText() { return new String[] {"Working through " + nSteps + " steps,", "", "Esc or Cancel stops."}; }
		public String getProgressBarCnclBtnText() { return "Cancel"; }
		public String[] getCancelReaskDlgText() { return new String[] {"Stop the job?", "Yes", "No"}; }

		public int doPrBarInterruptImpl(Frame clr_parent, int value)
		{
			System.out.println("interrupted at " + value);
			return value;
		}

		public void run()
		{
			while (nValue < nSteps)
			{
				if (handleCancelTheProc(false))
				{
					bCancelFlag = false;   // tells the dialog the job has stopped
					return;
				}
				if (bPauseFlag)
				{
					suspendActionForTime(20);
					continue;
				}
				suspendActionForTime(nStepMs);
				nValue++;
				SwingUtilities.invokeLater(new runUpd());
			}
			nRetVal = nSteps;
			SwingUtilities.invokeLater(new runFin());
		}
	}

	/** Rows of X and three series, the model a chart is drawn from. */
	public static DefaultTableModel m_sample_model()
	{
		DefaultTableModel dsl_model = new DefaultTableModel(new Object[] {"X", "Requests", "Errors", "Sessions"}, 0);
		for (int i = 0; i <= 24; i++)
			dsl_model.addRow(new Object[] {Double.valueOf(i), Double.valueOf(50 + 40 * Math.sin(i / 4.0)),
				new JSDataElem(i % 5 * 3, i + "h"), Double.valueOf(20 + i * 2)});
		return dsl_model;
	}

	static JFrame m_show(String str_title, java.awt.Component dsl_comp)
	{
		JFrame dsl_frame = new JFrame(str_title);
		dsl_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dsl_frame.getContentPane().add(dsl_comp);
		dsl_frame.pack();
		dsl_frame.setLocation(40, 40);
		dsl_frame.setVisible(true);
		return dsl_frame;
	}

	public static void main(String[] args) throws Exception
	{
		String str_cmd = args.length > 0 ? args[0] : "chart";
		String str_arg1 = args.length > 1 ? args[1] : null;
		if (str_cmd.equals("chart"))
		{
			JDChart dsl_chart = new JDChart();
			dsl_chart.setProperty(JDChart.GRAPH_STYLE, Integer.valueOf(str_arg1 == null ? "0" : str_arg1));
			dsl_chart.setProperty(JDChart.TITLE, "Load per hour");
			dsl_chart.setProperty(JDChart.X_AXIS_LABEL, "hour");
			dsl_chart.setProperty(JDChart.Y_AXIS_LABEL, "count");
			dsl_chart.setModel(m_sample_model());
			// the bar style asks only for the width its bars need, so the window gets a fixed size
			m_show("JDChart", dsl_chart).setSize(700, 460);
		}
		else if (str_cmd.equals("progress"))
		{
			int[] inr_ret = {0};
			JFrame dsl_frame = m_show("Example", new javax.swing.JLabel("   UniPrBarDlg runs over this window   "));
			UniPrBarDlg dsl_dlg = new UniPrBarDlg(dsl_frame, new StepWorker(str_arg1 == null ? 50 : Integer.parseInt(str_arg1), 100),
				dsl_frame, true, inr_ret);
			dsl_dlg.setModal(true);
			SwingUtilities.invokeLater(dsl_dlg::startProgBarProcess);
			dsl_dlg.setVisible(true);
			// the steps done, or -1 Cancel, -2 window closed, -3 Esc
			System.out.println("result " + inr_ret[0]);
			dsl_frame.dispose();
		}
		else if (str_cmd.equals("splash"))
		{
			ShowSplash dsl_splash = new ShowSplash("/hob/img/", "HCsplash.gif", "Starting ...");
			Thread.sleep(str_arg1 == null ? 3000 : Integer.parseInt(str_arg1));
			dsl_splash.disposeSplash();
			dsl_splash.join();
		}
		else if (str_cmd.equals("save"))
		{
			JFileChooser dsl_fc = JFileChooserHOB.m_setup_jfilechooser("Save archive", new File("."),
				new String[][] {{"zip", "jar"}, {"hxml"}}, new String[] {"Archives", "Settings"}, true, true, true);
			if (dsl_fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
				System.out.println("chosen " + dsl_fc.getSelectedFile());
			else
				System.out.println("nothing chosen");
		}
		else if (str_cmd.equals("tree"))
		{
			byte[] byr_file = CHM.getLFile(str_arg1, 0, -1);
			if (byr_file == null)
				throw new Exception("cannot read " + str_arg1);
			m_show("TNode", new JScrollPane(new JTree(new TNode(new PNode(byr_file)))));
		}
		else if (str_cmd.equals("zip"))
			Zip.m_zip(args[2], args[1], null, null, false);
		else if (str_cmd.equals("unzip"))
			Zip.m_unzip(args[1], args[2], false);
		else if (str_cmd.equals("find"))
		{
			for (Object dsl_f : FileUtils.m_find_files(new FileHOB(args[1]), args[2], null, null))
				System.out.println(dsl_f);
		}
		else if (str_cmd.equals("copy"))
			System.out.println(FileUtils.m_copy_directory(args[1], args[2], false, null, args.length > 3 ? args[3] : null)
				+ " bytes in " + FileUtils.in_file_count + " files");
		else if (str_cmd.equals("split"))
			System.out.println(Arrays.toString(CmdLine.m_split_cmdline(args[1])));
		else if (str_cmd.equals("dns"))
			System.out.println(Helpersrv.m_dns_lookup("dns://127.0.0.1:" + args[1] + "/" + args[2]));
		else
			System.out.println("commands: chart [style] | progress [steps] | splash [ms] | save | tree file.hxml"
				+ " | zip src target.zip | unzip file.zip dir | find dir text | copy src dst [backup] | split text | dns port name");
	}
}
