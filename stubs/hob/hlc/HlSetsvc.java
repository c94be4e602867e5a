package hob.hlc;

import hob.hlc.srv.sipset;
import hob.hlc.util.LDAP_Radius_Racf;
import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Stand-in for the connection service of the EA server: hConnect logs in to the settings
 * database (the LDAP backend LDAP_Radius_Racf, the user's password checked by a bind) and hands
 * out an HlSet standing in for the EA server, which answers the server's own commands
 * (93 monitor address, 95/96 read/write a file of its portal.db folder under CHM.m_InstallDir,
 * 99 keep-alive) and passes everything else to the backend.
 */
public class HlSetsvc {

	/** != 0: a failed connect is written to the log before it is thrown */
	public static int iModeReport;
	/** state bits of the service (0x100: used by a server process) */
	public static int iState;

	/**
	 * Connects with the settings of the startup node, or, when it is null, of the file given as
	 * startupfile=&lt;path&gt; among the arguments (keys: the fields of Startup). The first two
	 * arguments (window and listener of the real service) are not used.
	 * @param dsr_out receives the HlSet of the connection
	 * @return the connect node (dn, managerof, ...; passwords removed)
	 */
	public static PNode hConnect(Object ds_parent, Object ds_listener, String[] strr_args, PNode pn_startup,
			HlSet[] dsr_out) throws Exception {
		try {
			if (pn_startup == null)
				pn_startup = m_read_startup(strr_args);
			Startup dsl_su = new Startup();
			CHM.deserObj(pn_startup, dsl_su);
			if (dsl_su.host.length() == 0)
				dsl_su.host = "127.0.0.1";
			LDAP_Radius_Racf dsl_ldap = new LDAP_Radius_Racf(-1, null, pn_startup, new sipset.SubSipSet());
			PNode pn_connect = dsl_ldap.connect(dsl_su);
			if (dsl_su.cert.length() == 0 && dsl_su.sdh_cert.length() == 0) {
				PNode pn_verify = new PNode();
				pn_verify.writeInt("cmd", 35, -1);
				pn_verify.writeString("dn", pn_connect.readString("dn", ""), null);
				pn_verify.writeString("password", HlSet.m_decrypt_password(pn_startup.readString("password", ""),
						dsl_su.user), null);
				if (!"true".equals(new String(dsl_ldap.hlGeneric(pn_verify, null), "8859_1"))) {
					dsl_ldap.disconnect();
					throw new Exception("Login of " + dsl_su.user + " failed: wrong password.");
				}
			}
			pn_connect.delAttr("password");
			pn_connect.delAttr("ldapsearchpassword");
			dsr_out[0] = new EaServerSet(dsl_ldap, pn_connect.readString("dn", ""), pn_startup.readInt("monitorport", 0));
			return pn_connect;
		} catch (Exception dsl_e) {
			if (iModeReport != 0)
				Log.ds_log.m_log(null, 1000, "Connect failed", new Integer(7104), dsl_e);
			throw dsl_e;
		}
	}

	private static PNode m_read_startup(String[] strr_args) throws Exception {
		for (int i = 0; strr_args != null && i < strr_args.length; i++) {
			if (strr_args[i].startsWith("startupfile=")) {
				String str_path = strr_args[i].substring("startupfile=".length());
				PNode pn = HelperAWT.getFileAsPnode(str_path);
				if (pn == null)
					throw new FileNotFoundException("Cannot read startup file " + str_path);
				return pn;
			}
		}
		throw new Exception("No startupfile=<path> given.");
	}

	/** Stand-in for the EA server as seen through the connection: its own commands, the rest goes to the backend. */
	static class EaServerSet extends HlSet {
		private final LDAP_Radius_Racf dsg_backend;
		private final String strg_dn;
		private final int ing_monitor_port;

		EaServerSet(LDAP_Radius_Racf dsl_backend, String str_dn, int in_monitor_port) {
			dsg_backend = dsl_backend;
			strg_dn = str_dn;
			ing_monitor_port = in_monitor_port;
		}

		// the requests of all threads go one after the other over the backend's one LDAP connection
		public Vector[] getfiles(String str_id, String[] strr_names, int[] inr_methods) throws Exception {
			synchronized (dsg_backend) {
				return dsg_backend.getfiles(str_id, strr_names, inr_methods);
			}
		}

		public void putfiles(String str_id, String[] strr_names, byte[][] byrr_content) throws Exception {
			synchronized (dsg_backend) {
				dsg_backend.putfiles(str_id, strr_names, byrr_content);
			}
		}

		public byte[] hlGeneric(PNode pn_cmd, byte[] byr_data) throws Exception {
			synchronized (dsg_backend) {
				return m_command(pn_cmd, byr_data);
			}
		}

		private byte[] m_command(PNode pn_cmd, byte[] byr_data) throws Exception {
			switch (pn_cmd.readInt("cmd", -1)) {
				case 93: { // monitor address: what the monitor wrote to portal.db, else the configured port
					File dsl_f = m_file("portal.db", "monitor.hxml");
					if (dsl_f.exists())
						return CHM.getLFile(dsl_f.getPath(), 0, -1);
					if (ing_monitor_port <= 0)
						return null;
					PNode pn = new PNode();
					pn.writeString("own_ip", "127.0.0.1", "");
					pn.writeInt("own_port", ing_monitor_port, 0);
					return pn.toByteArray();
				}
				case 95: {
					File dsl_f = m_file(pn_cmd.readString("dir", ""), pn_cmd.readString("name", ""));
					byte[] byr = CHM.getLFile(dsl_f.getPath(), 0, -1);
					if (byr == null)
						throw new FileNotFoundException(dsl_f.getPath());
					return byr;
				}
				case 96: {
					File dsl_f = m_file(pn_cmd.readString("dir", ""), pn_cmd.readString("name", ""));
					if (byr_data == null)
						throw new Exception("No data to write to " + dsl_f.getName());
					HelperAWT.writeFile(dsl_f.getPath(), byr_data, true, 0);
					return new PNode().toByteArray();
				}
				case 99: { // keep-alive: a request to the LDAP server on the connection (reopened when suspended)
					PNode pn = new PNode();
					pn.writeInt("cmd", 13, -1);
					pn.writeString("id", strg_dn, null);
					dsg_backend.hlGeneric(pn, null);
					return new PNode().toByteArray();
				}
				default:
					return dsg_backend.hlGeneric(pn_cmd, byr_data);
			}
		}

		/** a file directly in the portal.db folder of the install dir */
		private static File m_file(String str_dir, String str_name) throws Exception {
			if (!str_dir.equals("portal.db") || str_name.length() == 0 || str_name.indexOf('/') >= 0
					|| str_name.indexOf('\\') >= 0 || str_name.startsWith("."))
				throw new Exception("Invalid file " + str_dir + "/" + str_name);
			return new File(CHM.m_InstallDir + "portal.db", str_name);
		}
	}
}
