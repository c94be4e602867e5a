package hob.hlc.srv;

import hob.tools.CHM;
import hob.tools.PNode;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Stand-in for the EA server as host of its plug-ins: its logger, its monitor port (EaMonitor), and
 * the host's part of loading a plug-in, handing it its parameters and the install dir, and
 * stopping it on exit.
 * Usage: EntprServer &lt;plug-in class&gt; &lt;install dir&gt; [parameters of the plug-in ...]
 */
public class EntprServer {

	public static Logger dsg_logger_ea_srv = Logger.getLogger("hob.ea_server");

	public static void main(String[] strr_args) throws Exception {
		if (strr_args.length < 2) {
			System.err.println("Usage: EntprServer <plug-in class> <install dir> [parameters ...]");
			System.exit(2);
		}
		String str_inst = new File(strr_args[1]).getAbsolutePath() + File.separator;
		CHM.m_InstallDir = str_inst;
		EaMonitor dsl_mon = new EaMonitor(str_inst);
		dsl_mon.bo_exit_on_stop = true;
		dsl_mon.m_start();
		final ea_serv_plugin dsl_plugin = (ea_serv_plugin) Class.forName(strr_args[0])
				.getDeclaredConstructor().newInstance();
		// this server keeps its settings in LDAP
		PNode dsl_pn_config = new PNode();
		dsl_pn_config.writeBool("ldap", true, false);
		Hashtable dsl_ht = new Hashtable();
		dsl_ht.put("easrvconfig", dsl_pn_config);
		dsl_plugin.m_transfer(dsl_ht);
		StringBuilder dsl_sb = new StringBuilder();
		for (int i = 2; i < strr_args.length; i++) {
			dsl_sb.append(i > 2 ? " " : "").append(strr_args[i]);
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					dsl_plugin.m_stop();
				} catch (Exception dsl_e) {
					dsg_logger_ea_srv.warning("m_stop failed: " + dsl_e);
				}
			}
		});
		dsl_plugin.m_start(dsl_sb.toString(), str_inst);
		dsg_logger_ea_srv.info("Plug-in " + strr_args[0] + " started");
	}
}
