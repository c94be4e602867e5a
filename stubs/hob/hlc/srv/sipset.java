package hob.hlc.srv;

import hob.ssl.hssldpro;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Stand-in for the settings and services of the EA server that its plug-ins use: the server log,
 * the SSL setup from the folder sslsettings, server sockets and the own address (127.0.0.1).
 */
public class sipset {

	private static final Level[] dsr_levels = { Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE };

	/**
	 * Server log: level 0 = error, 1 = warning, 2 = info, 3 = detail, higher = trace.
	 */
	public static void writeLogL(int in_level, String str_owner, String str_msg) {
		EntprServer.dsg_logger_ea_srv.log((in_level >= 0 && in_level < dsr_levels.length) ? dsr_levels[in_level]
				: Level.FINER, str_owner + "\t" + str_msg);
	}

	/**
	 * Reads ssl.properties of the given folder (keys keystore and password; the keystore is a
	 * PKCS#12 file of that folder) and returns the SSL settings (hssldpro).
	 */
	public static Object init_SSL(int in_mode, String str_dir) throws Exception {
		Properties dsl_props = new Properties();
		try (FileInputStream dsl_in = new FileInputStream(new File(str_dir, "ssl.properties"))) {
			dsl_props.load(dsl_in);
		}
		return new hssldpro(new File(str_dir, dsl_props.getProperty("keystore", "keystore.p12")).getPath(),
				dsl_props.getProperty("password", "").toCharArray());
	}

	/**
	 * A null address binds all local addresses.
	 */
	public static ServerSocket m_create_server_socket(int in_port, int in_backlog, InetAddress ds_addr,
			boolean bo_reuse) throws Exception {
		ServerSocket dsl_sock = new ServerSocket();
		try {
			dsl_sock.setReuseAddress(bo_reuse);
			dsl_sock.bind(new InetSocketAddress(ds_addr, in_port), in_backlog);
		} catch (Exception dsl_e) {
			dsl_sock.close();
			throw dsl_e;
		}
		return dsl_sock;
	}

	public static String m_get_own_ip() {
		return "127.0.0.1";
	}

	/**
	 * Settings of one session: the address of the user.
	 */
	public static class SubSipSet {
		private String str_user_ipn = "";

		public String m_get_user_ipn() {
			return str_user_ipn;
		}

		public void m_set_user_ipn(String str_ipn) {
			str_user_ipn = str_ipn;
		}
	}
}
