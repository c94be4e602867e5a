/*
 * Stand-in for the administration program, the part that loads the log
 * satellites: it connects to the database through HlSetsvc.hConnect and calls LogSat.cfg or
 * SatCnfLog.cfg with a frame, the id of the chosen item ("PS" = the EA server itself), the HlSet
 * and the parameters they read. It does the host's part and no more.
 *
 *   java hob.hlc.admin.EntprAdmin logfile <dir> <name> [<extension>]   a local log file (no database)
 *   java hob.hlc.admin.EntprAdmin log <id>|PS startupfile=<file>       the log of an item or the EA server
 *   java hob.hlc.admin.EntprAdmin cnflog <id>|PS startupfile=<file>    log settings of an item or the EA server
 */
package hob.hlc.admin;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.log.LogSat;
import hob.hlc.log.SatCnfLog;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.Frame;
import java.util.Hashtable;

public class EntprAdmin
{
	public static void main(String[] strr_args) throws Exception
	{
		if (strr_args.length < 2) {
			System.err.println("usage: EntprAdmin logfile <dir> <name> [<extension>] | log <id>|PS startupfile=<file>"
				+ " | cnflog <id>|PS startupfile=<file>");
			System.exit(2);
		}
		Frame dsl_frame = new Frame("Administration");
		int in_ret = m_load_sat(dsl_frame, strr_args);
		dsl_frame.dispose();
		System.out.println(strr_args[0] + " returned " + in_ret);
		System.exit(in_ret < 0 ? 1 : 0);
	}

	/** loads the satellite the arguments name and returns what its cfg returned */
	static int m_load_sat(Frame ds_frame, String[] strr_args) throws Exception
	{
		Hashtable dsl_params = new Hashtable();
		dsl_params.put("installdir", CHM.m_InstallDir);
		// the viewer is waited for here, and this program ends itself
		dsl_params.put("actpoll", "Y");
		dsl_params.put("preventsysexit", "Y");
		if (strr_args[0].equals("logfile")) {
			dsl_params.put("launcher", Integer.valueOf(2));
			dsl_params.put("dir", strr_args[1]);
			dsl_params.put("name", strr_args[2]);
			if (strr_args.length > 3)
				dsl_params.put("extension", strr_args[3]);
			return new LogSat().cfg(ds_frame, null, null, null, null, dsl_params);
		}
		HlSet[] dsr_hlset = new HlSet[1];
		HlSetsvc.hConnect(null, null, strr_args, null, dsr_hlset);
		String str_id = strr_args[1];
		if (strr_args[0].equals("log")) {
			// the EA server is reached on its own address
			dsl_params.put("hostip1", "127.0.0.1");
			return new LogSat().cfg(ds_frame, str_id, null, dsr_hlset[0], null, dsl_params);
		}
		if (strr_args[0].equals("cnflog")) {
			if (!str_id.equalsIgnoreCase("PS")) {
				// the item's own settings are the ones that may be edited: its DN as the database has it
				PNode dsl_cmd = new PNode();
				dsl_cmd.writeInt("cmd", 12, -1);
				dsl_cmd.writeString("id", str_id, null);
				dsl_params.put("dn", new PNode(dsr_hlset[0].hlGeneric(dsl_cmd, null)).readString("dn", str_id));
			}
			return new SatCnfLog().cfg(ds_frame, str_id, null, dsr_hlset[0], null, dsl_params);
		}
		throw new Exception("unknown satellite " + strr_args[0]);
	}
}
