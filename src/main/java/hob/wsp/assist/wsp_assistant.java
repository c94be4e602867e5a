/*
 * Runs an agent that launches, tracks and restarts the WSP process and accepts remote control
 * connections. m_start splits the parameter string and connects to the settings database to
 * resolve the agent's ID and name. m_start_server then reads proxy.hxml, sets up logging, binds a
 * plain or SSL listen socket with port fallback, and opens an internal listener on the next port.
 * It also copies the WSP configuration from the database to disk, publishes monitor.hxml and
 * starts the accept thread in run(). Each accepted socket becomes an assist_conn in a shared
 * table, and launched processes are kept as WspInstance objects in a locked vector.
 */
package hob.wsp.assist;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.log.LogFile;
import hob.hlc.srv.ea_serv_plugin;
import hob.hlc.srv.sipset;
import hob.hlc.util.CmdLine;
import hob.hlc.util.Helpersrv;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.HelperExcep;
import hob.hlc.utilc.Pair;
import hob.ssl.hssldpro;
import hob.ssl.hsslssoc;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Extends ea_serv_plugin so it can run inside a host server through m_start, m_stop, m_restart and
 * m_transfer, or alone through main. It implements Runnable because run() is the accept loop of
 * the listen socket. bo_stand_alone picks between the two modes for logging, database connect and
 * argument parsing.
 */
public class wsp_assistant extends ea_serv_plugin implements Runnable {

	/**
	 * Random integer drawn on each m_start and written as "aid" into monitor.hxml; zero until the
	 * first start.
	 */
	protected int in_assistant_aid = 0;
	/**
	 * Read as "timeout" seconds from proxy.hxml and stored multiplied by 1000, so the default 300
	 * becomes 300000.
	 */
	protected int in_timeout;
	InternalListener dsg_internallistener;
	private String str_name_wsp_assistant = "";
	/**
	 * ID of the agent's entry in the settings database, resolved from its DN in
	 * m_communicate_database; it stays null while there is no database connection.
	 */
	private String str_id_wsp_assistant;
	/**
	 * Host and port taken from the start parameters; they win over own_ip and own_port from
	 * proxy.hxml, and a port of 0 means none was given.
	 */
	private String strg_host_adr_from_params = null;
	int ing_listen_port_from_params = 0;

	protected String str_path_config;// WSP's configuration file
	private String str_base_dir;
	protected String str_path_output_file;

	/**
	 * Gates m_write_log: until logging is initialized, every message passed to it is dropped.
	 */
	private boolean bo_log_init_ok = false;
	protected boolean bo_stand_alone = false;
	protected boolean bo_wsp_runs = false;
	protected boolean bo_shutdown_in_progress = false;
	private boolean bo_easrv_to_ldap = false;
	/**
	 * Picks between the SSL listen socket and the plain ServerSocket. It is read from "secure" in
	 * proxy.hxml with default true, and run() and m_close_listening check it again to use the same
	 * socket.
	 */
	private boolean bo_secure = true;

	private String str_collect;// parameter string of the last start, used for restarts

	protected String[] strr_args;
	private HlSet c_hlset;

	protected static int in_count_restart_retries_default = 0;// default is 0 -> no restart
	public static int in_count_restart_retries = in_count_restart_retries_default;// default is 0 -> no restart
	/**
	 * Number of launch attempts for the automatic start at server start, as opposed to
	 * in_count_restart_retries used by m_wsp_is_down_try_restart.
	 */
	protected static int in_count_retries_at_start = 5;

	/**
	 * Static, so it is shared by every agent in the JVM: it maps each accepted Socket to its
	 * assist_conn, and all access synchronizes on the table itself.
	 */
	protected static Hashtable dsg_ht_assist_conn = new Hashtable();
	private LogFile dsg_logfile;

	private Thread dsg_recv_thread = null;

	private ServerSocket dsg_serv_sock = null;
	private hsslssoc dsg_ssl_listen_socket;

	/**
	 * Resource bundle for the start messages in m_do_start_wsp; it is loaded in the constructor,
	 * and a missing bundle aborts construction.
	 */
	protected ResourceBundle ds_res = null;

	/**
	 * Most recently launched WSP process; each launch attempt overwrites it.
	 */
	public Process ds_proc_ibipgw08 = null;

	/**
	 * WspInstance objects for launched processes, newest last; every read or change holds
	 * dsg_lock_wsp_instances.
	 */
	private Vector dsg_v_wsp_instances = new Vector();
	private Object dsg_lock_wsp_instances = new Object();

	static {
		// Runs once when the class loads, logging the agent version before any instance exists.
		Log.ds_log.m_log("hob.ea_server", 800, "WSP-Agent, v"
				+ HelperAWT.getStrVersion(2115), new Integer(
				161700), null);
	}

	// Reads the private pid field of the process implementation via reflection
	public static long m_get_pid(Process dsl_proc) {

		try {

			Field dsl_field = dsl_proc.getClass().getDeclaredField("pid");

			dsl_field.setAccessible(true);

			// The field's type decides the getter: int and long are read, any other type gives -1,
			// and any reflection failure (missing field, access refused) is logged and also gives
			// -1.
			String str_type = dsl_field.getType().getName();
        if (str_type.equals("int")) {
             return  dsl_field.getInt(dsl_proc);
        }

        if(! str_type.equals("long")) {
           return - 1;
           }
        return dsl_field.getLong(dsl_proc);
    }
    catch (Exception dsl_e) {
 	  Log.ds_log.m_log("hob.ea_server", 500, "Exception", new Integer(
 			161669), dsl_e); }
    return -1;
    }

	/**
	 * Only loads the resource bundle and registers the shutdown hook; everything else waits for
	 * m_start, so each constructed agent adds one more hook.
	 */
	public wsp_assistant() throws Exception {
		m_internal_setup();
	}

	/**
	 * Stand-alone start: wsp_assistant [-a&lt;host&gt;] [-l&lt;port&gt;] startupfile=&lt;path&gt; [restarts_wsp=&lt;n&gt;]
	 */
	public static void main(String[] strr_args_in) {
		try {
			wsp_assistant dsl_agent = new wsp_assistant();
			// The stand-alone flag and raw args must be set before m_start, because
			// m_communicate_database hands strr_args to the database connect and
			// m_get_special_hostaddress scans them for -a and -l. The args are also joined with
			// spaces for the key=value parser, and any failure prints the trace and exits with
			// status 1.
			dsl_agent.bo_stand_alone = true;
			dsl_agent.strr_args = strr_args_in;
			dsl_agent.m_start(String.join(" ", strr_args_in), null);
		} catch (Exception dsl_e) {
			dsl_e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * A missing bundle is logged and rethrown, so construction fails before the shutdown hook is
	 * registered.
	 */
	private void m_internal_setup() throws Exception {
		try {
			ds_res = CHM
					.getResourceBundle("hob.wsp.assist.res.res_wsp_assist");
		} catch (MissingResourceException ds_exc) {
			Log.ds_log.m_log("hob.ea_server", 800, "Exception", new Integer(
					161689), ds_exc);
			throw HelperExcep.m_get_rethrow_exception(ds_exc);
		}
		Runtime.getRuntime().addShutdownHook(new shutdown_hook(this));
	}

	public void m_start(String str_params, String str_install_dir)
			throws Exception {
		// Kept so m_restart can start again with exactly the same parameter string.
		str_collect = str_params;
		// Every path built below (output file, log file, SSL settings, executable, default
		// configuration) appends directly to this base directory with no separator added between
		// them.
		str_base_dir = CHM.m_InstallDir;
		str_path_output_file = str_base_dir + "wsp" + File.separator
				+ "wsp_out.txt";
		String[] strr_params_key_value = CmdLine.m_split_cmdline(str_params);
		// Connect to the database; the agent can neither be registered nor started without it
		try {
			m_communicate_database(strr_params_key_value);
			} catch (Exception dsl_e) {
				Log.ds_log.m_log("hob.ea_server", 800, "Exception", new Integer(
					161456), dsl_e);

			m_write_log(0, "\t[WSP Agent] ", Helpersrv.m_stack_trace_to_string(dsl_e));
		}
		// The Pair holds the host override first, null if absent or unresolvable, and the port
		// second, 0 if absent.
		Pair dsl_pair = m_get_special_hostaddress(strr_params_key_value);

		strg_host_adr_from_params = (String) dsl_pair.m_get_first();
		ing_listen_port_from_params = ((Integer) dsl_pair.m_get_second())
				.intValue();

		String strl_tries_restart = CmdLine.m_read_key_value(
				"restarts_wsp", "=", strr_params_key_value, false, "[WSP Agent] ");
		// restarts_wsp is capped at 5, so restarts_wsp=8 gives 5, and a non-number throws
		// NumberFormatException out of m_start. When the key is absent, the static value stays as
		// it was, including one set by an earlier start.
		if (strl_tries_restart != null) {
			in_count_restart_retries = Integer.parseInt(strl_tries_restart);
			if (in_count_restart_retries > 5) {
				in_count_restart_retries = 5;
			}
		}
		// A new value on every start, so a restart publishes a different aid in monitor.hxml.
		in_assistant_aid = new Random().nextInt();
		m_start_server();
	}

	public void m_stop() throws Exception {
		// Order matters: the listeners close first so no new connections arrive, then open
		// connections are force-closed, then the WSP processes are shut down.
		m_write_log(3, "\t[WSP Agent] ",
				"m_stop() is called");
		m_close_listening();
		m_close_active_conn();
		m_shutdown_all_wsps();
	}

	public void m_restart(String[] strr_args, PNode ds_pn_params_in)// not synchronized
			throws Exception {
		// The restart replays str_collect, the parameter string of the last m_start, after a full
		// m_stop.
		m_write_log(3, "\t[WSP Agent] ",
				"m_restart() is called");
		m_stop();
		m_start(str_collect, null);
	}

	public void m_transfer(Hashtable ht_transfer) {
		// Only "ldap" from the easrvconfig node is used. It takes effect only if set before
		// m_start, since m_communicate_database reads bo_easrv_to_ldap when deciding whether to
		// copy the administrator password.
		PNode dsl_pn_easrv_config = (PNode) ht_transfer.get("easrvconfig");

		if (dsl_pn_easrv_config != null) {
			bo_easrv_to_ldap = dsl_pn_easrv_config.readBool("ldap", false);
		}
	}

	/**
	 * Must run after m_communicate_database, because it relies on c_hlset and
	 * str_id_wsp_assistant; m_start calls it as its last step.
	 */
	public void m_start_server() throws Exception {
		String str_msg;

		str_msg = "Load configuration for ID: " + str_id_wsp_assistant;
		m_write_log(3, "\t[WSP Agent] ",
				str_msg);
		Log.ds_log.m_log("hob.ea_server", 800, str_msg, "161193", null);
		// Read the agent settings (proxy.hxml); default values are used if missing
		PNode dsl_pn_config = null;
		// vecr[0] holds the proxy.hxml entry, whose content is its third element, so elementAt(2)
		// gives the bytes and an empty entry yields an empty PNode. Any failure here, including
		// the thrown null checks, is logged and falls through to defaults.
		if (c_hlset != null) {
			try {
				Vector[] vecr = c_hlset.getfiles(
						str_id_wsp_assistant,
						new String[] { "proxy.hxml" },
						new int[] { 0 });
				if (vecr != null) {
					if (vecr[0] == null) {
						m_writelog_and_throw_exception("vecr[0] == null");
					}
					byte[] byr_settings = null;
					if (vecr[0].size() > 0) {
						byr_settings = (byte[]) vecr[0].elementAt(2);
					}

					dsl_pn_config = (byr_settings == null) ? new PNode()
							: new PNode(byr_settings);
				} else {
					m_writelog_and_throw_exception("vecr == null");
				}
			} catch (Exception ds_e) {
				m_write_log(0, "\t[WSP Agent] ", Helpersrv
						.m_stack_trace_to_string(ds_e));
				m_write_log(0, "\t[WSP Agent] ",
						"No settings (proxy.hxml) found -> take default values");
			}
		}
		// Reached when there is no database connection or the read above failed; each later read
		// on this node then falls back to the default it passes.
		if (dsl_pn_config == null) {
			str_msg = "No configuration found. Take default values.";
			m_write_log(1, "\t[WSP Agent] ", str_msg);
			Log.ds_log.m_log("hob.ea_server", 900, str_msg, "161194", null);

			dsl_pn_config = new PNode();
		}
		// Initialize logging
		if (bo_stand_alone) {
			// Only the stand-alone agent owns a LogFile; inside a host server logging is marked
			// ready at once and m_write_log forwards to sipset.writeLogL.
			try {
				dsg_logfile = new LogFile();
			} catch (Exception ds_e) {
				Log.ds_log.m_log("hob.ea_server", 800, "No logging: "
						+ HelperExcep.m_get_exception_msg(ds_e), new Integer(
						161002), ds_e);
			}

			if (dsg_logfile != null) {
				// Base settings come from g.hxml of the agent entry, and proxy.hxml then supplies
				// logcount (default 3) and the log file name. The name is split into dir, name and
				// extension; a path with no separator or no dot in the file name aborts start with
				// 161003.
				byte[] byr_log_settings = m_get_attribute(str_id_wsp_assistant,
						"g.hxml",
						2);

				PNode pn_log_settings = (byr_log_settings == null) ? new PNode()
						: new PNode(byr_log_settings);
				pn_log_settings.writeInt("logcount", dsl_pn_config.readInt(
						"logcount", 3), 3);
				String str_log_path = str_base_dir
						+ dsl_pn_config.readString("logfilename",
								"log_wsp_assistant.txt");
				String[] strr_ret = m_factorize_fullpath(str_log_path);
				if (strr_ret == null) {
					throw new Exception("161003: Factorizing path failed " + str_log_path);
				}
				pn_log_settings.writeString("dir", strr_ret[0], ".");
				pn_log_settings.writeString("name", strr_ret[1], "logfilename");
				pn_log_settings.writeString("extension", strr_ret[2], ".txt");
				int in_log_flags = pn_log_settings.readInt("logflags", 0);
				// Bit 0x40 is forced on, while the other flags taken from g.hxml are kept.
				in_log_flags |= 0x40;
				pn_log_settings.writeInt("logflags", in_log_flags, 0);

				// The header string gives the column titles of the log file, and the result of
				// initialize decides whether m_write_log writes anything at all.
				bo_log_init_ok = dsg_logfile
						.initialize(pn_log_settings,
								"Date/Time\tAction\tIP address\tOwner                \tComment                       ");
				// Mail output is set up only when pattern_email is non-zero.
				if (pn_log_settings.readInt("pattern_email", 0) != 0) {
					dsg_logfile.initEmail(pn_log_settings);
				}
			}
		} else {
			bo_log_init_ok = true;
		}

		if (bo_log_init_ok) {
			m_write_log(2, "\t[WSP Agent] ",
					"Logging successfully initialized.");
		} else {
			// Without file logging, messages still reach the central Log.
			Log.ds_log.m_log("hob.ea_server", 800,
					"Logging could not be initialized", new Integer(161701),
					null);
		}

		bo_secure = dsl_pn_config.readBool("secure", true);

		// Determine the address of the listening socket
		String str_assist_ip = "";
		// A host from the parameters wins over own_ip. An empty result becomes null, which binds
		// to the address the system chooses.
		if (strg_host_adr_from_params == null) {
			str_assist_ip = dsl_pn_config.readString("own_ip", "");
			str_msg = "WSPAgent: IP address from configuration file is "
					+ ((str_assist_ip.length() == 0) ? "<empty>"
							: str_assist_ip);
			m_write_log(3, "\t[WSP Agent] ", str_msg);
			Log.ds_log.m_log("hob.ea_server", 800, str_msg, new Integer(
					161702), null);
		} else {
			str_assist_ip = strg_host_adr_from_params;
		}
		if ((str_assist_ip == null) || (str_assist_ip.length() == 0)) {
			str_assist_ip = null;// use system ip address
		}
		str_msg = "WSPAgent: Using IP address "
				+ ((str_assist_ip == null) ? "(system decides)" : str_assist_ip);
		m_write_log(3, "\t[WSP Agent] ", str_msg);
		Log.ds_log.m_log("hob.ea_server", 800, str_msg, new Integer(161704),
				null);
		// Determine the listening port
		int in_assist_port = 13282;
		if (ing_listen_port_from_params != 0) {
			in_assist_port = ing_listen_port_from_params;
		} else {
			in_assist_port = dsl_pn_config.readInt("own_port",
					13282);
			String strl_msg = "Port from configuration file is "
					+ in_assist_port;
			m_write_log(3, "\t[WSP Agent] ", strl_msg);
			Log.ds_log.m_log("hob.ea_server", 800, strl_msg, new Integer(
					161705), null);
		}
		if (in_assist_port <= 0 || in_assist_port > 65535) {
			m_writelog_and_throw_exception("Invalid port number: "
					+ in_assist_port);
		}

		hssldpro dsl_hssldpro = null;

		// SSL settings are loaded from the sslsettings file under the base directory. A failure
		// aborts start with 161672, since no secure socket could be built without them.
		if (bo_secure) {
			try {
				dsl_hssldpro = (hssldpro) sipset.init_SSL(0, str_base_dir
						+ "sslsettings");
			} catch (Exception dsl_e) {
				String str_ssl_init_failed = "Initialisation of SSL failed.";
				Log.ds_log.m_log("hob.ea_server", 1000,
						str_ssl_init_failed, "161672", dsl_e);
				throw new Exception("161672: " + str_ssl_init_failed);
			}
			m_write_log(2, "\t[WSP Agent] ", "SSL is initialised");
			Log.ds_log.m_log("hob.ea_server", 800, "SSL is initialised",
					"161772", null);
}

		// The fallback range is the configured port plus 100, clipped at 65535; starting at 13282
		// gives a bound of 13382.
		int in_last_trial_port = in_assist_port + 100;
		if (in_last_trial_port > 65535) {
			in_last_trial_port = 65535;
		}
		// Try the following ports if the listen socket cannot be created
		while (in_assist_port <= in_last_trial_port) {
			try {
				m_write_log(2, "\t[WSP Agent] ",
						"Creation of listen socket on port " + in_assist_port
								+ (bo_secure ? " (SSL)" : ""));
				Log.ds_log.m_log("hob.ea_server", 800,
						"Creation of listen socket on port " + in_assist_port
								+ (bo_secure ? " (SSL)" : ""), "161774", null);
				// Both socket kinds use a backlog of 50, and a null address lets the system choose
				// the local address.
				if (bo_secure) {
					dsg_ssl_listen_socket = (str_assist_ip == null) ?
					// use system ip address
					new hsslssoc(dsl_hssldpro, in_assist_port) : new hsslssoc(
							dsl_hssldpro, in_assist_port, 50, InetAddress
									.getByName(str_assist_ip));
				} else {
					dsg_serv_sock = sipset
							.m_create_server_socket(in_assist_port,
									50,
									(str_assist_ip != null) ? InetAddress
											.getByName(str_assist_ip) : null,
									true);
				}
				m_write_log(2, "\t[WSP Agent] ",
						"Creation of listen socket done");
				Log.ds_log.m_log("hob.ea_server", 800,
						"Creation of listen socket done", "161773", null);
			} catch (Exception ds_e) {
				Log.ds_log.m_log("hob.ea_server", 800, "Exception", new Integer(
						161602), ds_e);

				m_write_log(0, "\t[WSP Agent] ",
						"Creation of listen socket failed on port "
								+ in_assist_port + ": "
								+ HelperExcep.m_get_exception_msg(ds_e));
				// After a failed bind the next port is tried, and the loop ends with an exception
				// once the counter reaches in_last_trial_port.
				in_assist_port++;
				if (in_assist_port == in_last_trial_port) {
					m_writelog_and_throw_exception("Creation of listen socket failed - no port available.");
				}
				continue;
			}
			// Reached only after a successful bind, so in_assist_port now holds the port actually
			// bound.
			break;
		}
		// This lookup only fills the address shown in logs and monitor.hxml; the socket stays
		// bound as chosen above.
		if (str_assist_ip == null) {
			str_assist_ip = sipset.m_get_own_ip();
			String strl_msg = "No IP was specified -> IP resolved as "
					+ str_assist_ip;
			m_write_log(3, "\t[WSP Agent] ", strl_msg);
			Log.ds_log.m_log("hob.ea_server", 800, strl_msg, "161706", null);
		}
		if (str_assist_ip == null) {
			str_assist_ip = InetAddress.getLocalHost().getHostAddress();
			String strl_msg = "str_assist_ip==null -> loaclhost-IP: "
					+ str_assist_ip;
			m_write_log(3, "\t[WSP Agent] ", strl_msg);
			Log.ds_log.m_log("hob.ea_server", 800, strl_msg, "161707", null);
		}
		// The internal listener takes the port after the one bound, so 13282 gives 13283. It must
		// exist before the log lines below read its IP and port.
		dsg_internallistener = new InternalListener(this, in_assist_port + 1);
		dsg_internallistener.start();

		// configpath from proxy.hxml wins; otherwise the path is derived from the base directory,
		// which must then be a directory.
		str_path_config = dsl_pn_config.readString("configpath", "");
		if (str_path_config.length() == 0) {
			str_path_config = m_calculate_config_path(str_base_dir);
		}

		Log.ds_log.m_log("hob.ea_server", 800, "Name: "
				+ str_name_wsp_assistant + "; Version: "
				+ HelperAWT.getStrVersion(2115), new Integer(
				161708), null);
		Log.ds_log.m_log("hob.ea_server", 800, "Monitoring Address: "
				+ str_assist_ip + ":" + in_assist_port, new Integer(161709),
				null);
		Log.ds_log.m_log("hob.ea_server", 800, "Internal Monitoring Address: "
				+ dsg_internallistener.m_get_ip() + ":"
				+ dsg_internallistener.m_get_port(), new Integer(161710), null);
		Log.ds_log.m_log("hob.ea_server", 800,
				"Path of WSP's configuration file: " + str_path_config,
				new Integer(161711), null);
		Log.ds_log.m_log("hob.ea_server", 800, "Count of restarts: "
				+ in_count_restart_retries, new Integer(161712), null);

		m_write_log(2, "\t[WSP Agent] ", "WSP-Agent: "
				+ str_name_wsp_assistant);
		m_write_log(2, "\t[WSP Agent] ", "Version: "
				+ HelperAWT.getStrVersion(2115));
		m_write_log(2, "\t[WSP Agent] ", "Monitoring Address: "
				+ str_assist_ip + ":" + in_assist_port);
		m_write_log(2, "\t[WSP Agent] ",
				"Internal Monitoring Address: "
						+ dsg_internallistener.m_get_ip() + ":"
						+ dsg_internallistener.m_get_port());
		m_write_log(2, "\t[WSP Agent] ",
				"Path of WSP's configuration file: " + str_path_config);
		m_write_log(2, "\t[WSP Agent] ", "Count of restarts: "
				+ in_count_restart_retries);

		// With true, a configuration missing from the database is tolerated at start, and whatever
		// file is already on disk stays in place.
		m_update_wsp_config_file(true);

		// Default 300 seconds, stored as 300000.
		in_timeout = dsl_pn_config.readInt("timeout",
				300);
		in_timeout *= 1000;

		{
// Write monitor.hxml
			if (c_hlset != null) {
				String[] strr_files = { "monitor.hxml" };
				// The port key is sslport or own_port depending on bo_secure. "start" holds the
				// start time as yyyyMMddHHmmss, and the node is written to the agent's entry only
				// when a database connection exists.
				PNode pn_monitor = new PNode("status", null);
				pn_monitor.writeString("name", str_name_wsp_assistant, "");
				pn_monitor.writeString("own_ip", str_assist_ip, "");
				if (bo_secure) {
					pn_monitor.writeInt("sslport", in_assist_port, -1);
				} else {
					pn_monitor.writeInt("own_port", in_assist_port, -1);
				}
				pn_monitor.writeString("wsp_internal_ip",
						dsg_internallistener.m_get_ip(), "");
				pn_monitor.writeInt("wsp_internal_port",
						dsg_internallistener.m_get_port(), -1);
				pn_monitor.writeInt("aid", in_assistant_aid, 0);

				pn_monitor.writeString("start", new SimpleDateFormat(
						"yyyyMMddHHmmss").format(new Date()), "");

				byte[][] byrr_content = new byte[1][];
				byrr_content[0] = pn_monitor.toByteArray();
				str_msg = "Write monitor.hxml"
						+ " to item " + str_id_wsp_assistant;
				m_write_log(1, "\t[WSP Agent] ", "161164: " + str_msg);
				Log.ds_log.m_log("hob.ea_server", 900, str_msg, "161164", null);
				c_hlset.putfiles(str_id_wsp_assistant, strr_files, byrr_content);
			} else {
				m_write_log(1, "\t[WSP Agent] "
						, "monitor.hxml"
						+ " could not be written.");
				Log.ds_log.m_log("hob.ea_server", 900,
						"monitor.hxml"
								+ " could not be written.", "161163", null);
			}
		}
		// Thread accepting the connections on the listen socket
		dsg_recv_thread = new Thread(this);
		// The accept thread starts before the autostart, so clients can connect while the WSP is
		// still launching.
		dsg_recv_thread.start();

		// Automatic start of the WSP if configured
		if (dsl_pn_config.readBool("autostart", true)) {
			m_write_log(2, "\t[WSP Agent] ",
					"Automatic start of WSP");
			// autostart defaults to true and gets in_count_retries_at_start attempts; a failure is
			// only logged and the agent stays up.
			String str_error = m_do_start_wsp("\t[WSP Agent] ", in_count_retries_at_start, false);// false because it is no restart
			if (str_error.length() > 0) {
				m_write_log(1, "\t[WSP Agent] ",
						"Automatic start of WSP failed: " + str_error);
			}
		}
		m_write_log(2, "\t[WSP Agent] ", "WSPAgent was successfully started.");
	}

	/**
	 * Zero or negative in_count_restart_retries, the default, disables restarts. Otherwise
	 * m_do_start_wsp gets that many attempts with bo_is_restart true, and an exception is turned
	 * into an error string so the caller never sees it.
	 */
	protected void m_wsp_is_down_try_restart() {
		if (in_count_restart_retries <= 0) {
			m_write_log(2, "\t[WSP Agent] ",
					"Do not try to restart WSP.");
			return;
		}

		String str_error = "";
		try {
			m_write_log(2, "\t[WSP Agent] ",
					"Launch restart procedure for WSP ("
							+ in_count_restart_retries + " retries).");
			str_error = m_do_start_wsp("\t[WSP Agent] ", in_count_restart_retries, true);// true because it is a restart
		} catch (Exception dsl_e) {
			Log.ds_log.m_log("hob.ea_server", 800, "Exception", new Integer(
					161699), dsl_e);
			str_error = Helpersrv.m_stack_trace_to_string(dsl_e);
		}
		if (str_error.length() > 0) {
			m_write_log(1, "\t[WSP Agent] ",
					"Restart of WSP failed: " + str_error);
		}
	}

	/**
	 * Copies the hobgwwsp attribute of the agent entry to str_path_config. A read failure counts
	 * as missing: at server start that is only logged, and otherwise the method throws.
	 */
	protected void m_update_wsp_config_file(boolean bo_server_start)
			throws Exception {
		m_write_log(3, "\t[WSP Agent] ",
				"Read configuration file from database.");
		byte[] byr_wsp_config = null;
		try {
			byr_wsp_config = m_get_attribute(str_id_wsp_assistant,
					"hobgwwsp", 0);
		} catch (Exception dsl_e) {
			Log.ds_log.m_log("hob.ea_server", 800, "Exception (ignored)",
					new Integer(161376), dsl_e);
		}
		if (byr_wsp_config == null) {
			String str_message = "No configuration file found in database. No file will be copied.";
			if (bo_server_start) {
				m_write_log(1, "\t[WSP Agent] ", str_message);
				return;
			}
			m_writelog_and_throw_exception(str_message);
		}
		m_write_file(str_path_config, byr_wsp_config);
	}

	/**
	 * Writes only on change, so identical content returns early. Different content first copies
	 * the old file into a backup subdirectory as its name plus "_" and a yyyyMMddHHmmss stamp,
	 * e.g. backup/wsp.xml_ followed by the stamp. If the old file cannot be read, no backup is
	 * made and it is overwritten, and an existing path that is not a file throws.
	 */
	protected void m_write_file(String str_fullpath, byte[] byr_filecontent)
			throws Exception {
		File ds_file_old = new File(str_fullpath);
		if (ds_file_old.exists()) {
			if (!ds_file_old.isFile()) {
				throw new Exception(str_fullpath + " is no file.");
			}
			byte[] byr_existing = null;
			try {
				byr_existing = HelperAWT.getFileContent(str_fullpath, null,
						false, true, 0);
				if (Arrays.equals(byr_existing, byr_filecontent)) {
					m_write_log(3, "\t[WSP Agent] ",
							"Content of WSP's configuration file did not change.");
					return;
				}
			} catch (Exception dsl_e) {
				// ignored
				m_write_log(3, "\t[WSP Agent] ",
						"Reading file " + str_fullpath + " failed -> ignored");
			}
			if (byr_existing != null) {
				File dsl_parent = ds_file_old.getParentFile();
				if (dsl_parent != null) {
					String str_parent = dsl_parent.getAbsolutePath();
					if (!str_parent.endsWith(File.separator)) {
						str_parent += File.separator;
					}
					String str_bak_path = str_parent + "backup"
							+ File.separator + ds_file_old.getName() + "_"
							+ new SimpleDateFormat("yyyyMMddHHmmss")
									.format(new Date());
					Log.ds_log.m_log("hob.ea_server", 800,
							"Creating backup file " + str_bak_path, new Integer(
									161622), null);
					m_write_log(3, "\t[WSP Agent] ",
							"Creating backup file " + str_bak_path);
					HelperAWT.writeFile(str_bak_path, byr_existing, true, 0);
				}
			}
		}
		m_write_log(3, "\t[WSP Agent] ",
				"Write to file " + str_fullpath);
		HelperAWT.writeFile(str_fullpath, byr_filecontent, true, 0);
	}

	/**
	 * Rejects a base path that is not a directory. The literal "." plus separator puts wsp.xml
	 * directly in it, and any other directory gets wsp/wsp.xml below it, e.g. "/inst/" gives
	 * "/inst/wsp/wsp.xml".
	 */
	private String m_calculate_config_path(String str_inst_dir)
			throws Exception {
		File ds_file_curr = new File(str_inst_dir);
		if (!ds_file_curr.isDirectory()) {
			m_writelog_and_throw_exception("Specified path is not a directory or does not exist: "
					+ str_inst_dir);
		}
		if (str_inst_dir.equals("." + File.separator)) {
			return str_inst_dir + "wsp.xml";
		}
		return str_inst_dir + "wsp" + File.separator
				+ "wsp.xml";
	}

	/**
	 * osType 0 selects the .exe name and other systems use the name without extension; both sit in
	 * the wsp subdirectory of the base directory.
	 */
	public String m_get_fullpathexe() {
		String strl_exe = "wsp" + File.separator;
		if (CHM.osType == 0) {
			strl_exe += "ibipgw08.exe";
		} else {
			strl_exe += "NBIPGW08";
		}
		return str_base_dir + strl_exe;
	}

	/**
	 * Drops messages until logging is initialized. Stand-alone mode strips newlines and tabs from
	 * the message before writing it to the LogFile, while in a host server the text goes unchanged
	 * to sipset.writeLogL.
	 */
	protected void m_write_log(int in_level, String str_owner, String str_msg) {
		if (!bo_log_init_ok) {
			return;
		}
		if (bo_stand_alone) {
			if (dsg_logfile == null) {
				return;
			}
			str_msg = HelperAWT.replaceStringInString(str_msg, "\n", "");
			str_msg = HelperAWT.replaceStringInString(str_msg, "\t", "");
			dsg_logfile.writeLog(in_level, str_owner, str_msg);
		} else {
			sipset.writeLogL(in_level, str_owner, str_msg);
		}
	}

	/**
	 * Logs the text at level 0 and to the central Log, then throws a plain Exception with the same
	 * text, so a call never returns normally.
	 */
	protected void m_writelog_and_throw_exception(String str_msg)
			throws Exception {
		m_write_log(0, "\t[WSP Agent] ",
				str_msg);
		Log.ds_log.m_log("hob.ea_server", 800, str_msg, new Integer(161722),
				null);
		throw new Exception(str_msg);
	}

	/**
	 * Returns the first non-null content found, or null when there is no database connection or no
	 * result; in_method is passed to getfiles unchanged.
	 */
	private byte[] m_get_attribute(String szID, String sAttrName, int in_method)
			throws Exception {
		Vector[] pvGot = null;
		if (c_hlset != null) {
			pvGot = c_hlset.getfiles(szID, new String[] { sAttrName },
					new int[] { in_method });
		}
		if (pvGot == null || pvGot.length <= 0) {
			String str_msg = "m_get_attribute failed for ID: " + szID;
			m_write_log(1, "\t[WSP Agent] ", str_msg);
			Log.ds_log.m_log("hob.ea_server", 900, str_msg, "161192", null);
			return null;
		}
		byte[][] ppbGot = new byte[pvGot.length][];
		for (int j = 0; j < pvGot.length; j++) {
			if (pvGot[j] == null) {
				continue;
			}
			// Combined with k++, the index visits 2, 5, 8 and so on, the third element of each
			// triple.
			for (int k = 0; k < pvGot[j].size(); k++) {
				// each entry takes three elements, the content is the third one
				k += 2;
				ppbGot[j] = (byte[]) pvGot[j].elementAt(k);
				if (ppbGot[j] != null) {
					return ppbGot[j];
				}
			}
		}
		return null;
	}

	/**
	 * Splits at the last separator and at the last dot in the file name. With separator "/",
	 * "/inst/log.txt" gives {"/inst/", "log", "txt"}, and the directory keeps its trailing
	 * separator. A path without separator, or a file name without dot, returns null.
	 */
	private String[] m_factorize_fullpath(String sFullPath) {
		int iPos = sFullPath.lastIndexOf(File.separator);
		if (iPos == -1) {
			Log.ds_log.m_log("hob.ea_server", 800, "No file separator found in "
					+ sFullPath, new Integer(161725), null);
			return null;
		}
		String sDir = sFullPath.substring(0, iPos + 1);
		String sFullName = sFullPath.substring(iPos + 1);
		iPos = sFullName.lastIndexOf(".");
		if (iPos == -1) {
			Log.ds_log.m_log("hob.ea_server", 800, "No '.' found in "
					+ sFullName, new Integer(161724), null);
			return null;
		}
		String[] psRet = new String[3];
		psRet[0] = sDir;
		psRet[1] = sFullName.substring(0, iPos);
		psRet[2] = sFullName.substring(iPos + 1);
		return psRet;
	}

	/**
	 * Force-closes every connection and then clears the table while holding its lock, so run()
	 * cannot register a socket in between.
	 */
	private void m_close_active_conn() {
		synchronized (dsg_ht_assist_conn) {
			for (Enumeration en_active_connections = dsg_ht_assist_conn.keys(); en_active_connections
					.hasMoreElements();) {
				((assist_conn) dsg_ht_assist_conn
						.get(en_active_connections.nextElement()))
						.m_force_close(false);
			}
			dsg_ht_assist_conn.clear();
		}
	}

	/**
	 * Builds the warning only when more than one connection is open, and returns "" for zero or
	 * one; each entry appends "user--ip;".
	 */
	protected String m_get_connected_users() {
		String str_ret = "";
		synchronized (dsg_ht_assist_conn) {
			if (dsg_ht_assist_conn.size() > 1) {
				str_ret = "Other users are already connected to WSP Agent. If you go on, this can lead to serious problems.\nCurrently connected users:\n";
				for (Enumeration en_active_connections = dsg_ht_assist_conn
						.keys(); en_active_connections.hasMoreElements();) {
					assist_conn dsl_assist_conn = (assist_conn) dsg_ht_assist_conn
							.get(en_active_connections.nextElement());
					str_ret += (dsl_assist_conn.m_get_user_name() + "--" + dsl_assist_conn
							.m_get_client_ip()) + ";";
				}
			}
		}
		return str_ret;
	}

	/**
	 * Each IOException from an accept or connection setup is logged and the loop continues; any
	 * other exception ends the loop, and finally closes the listen sockets.
	 */
	public void run() {
		Socket dsl_socket;
		String str_info = "";
		if (bo_secure) {
			str_info = "SSL - Accepting thread started on port "
					+ dsg_ssl_listen_socket.getLocalPort();
		} else {
			str_info = "Accepting thread started on port "
					+ dsg_serv_sock.getLocalPort();
		}
		m_write_log(3, "\t[WSP Agent] ",
				str_info);
		Log.ds_log.m_log("hob.ea_server", 800, str_info,
				new Integer(161723), null);
		try {
			while (true) {
				dsl_socket = null;
				try {
					// blocks until a connection comes in
					if (bo_secure) {
						dsl_socket = dsg_ssl_listen_socket.accept();
					} else {
						dsl_socket = dsg_serv_sock.accept();
					}

					String str_socket_ip = dsl_socket.getInetAddress()
							.getHostAddress()
							+ ":" + dsl_socket.getPort();

					m_write_log(3, "\t[WSP Agent] ",
							"TCP-connection established from machine "
									+ str_socket_ip);
					Log.ds_log.m_log("hob.ea_server", 800,
							"TCP-connection established from machine "
									+ str_socket_ip, new Integer(161523), null);

					// The socket is wrapped for TCP use; on failure the unwrapped socket is kept
					// and still registered.
					try {
						dsl_socket = CHM.m_get_server_socket_tcp(dsl_socket,
								"WSPAgent");
					} catch (Exception dsl_e) {
						m_write_log(3, "\t[WSP Agent] ",
								Helpersrv.m_stack_trace_to_string(dsl_e));
					}
					// The socket is the key, so the catch below can remove the entry for the same
					// socket.
					synchronized (dsg_ht_assist_conn) {
						dsg_ht_assist_conn.put(dsl_socket, new assist_conn(
								this, dsl_socket, str_socket_ip));
					}
				} catch (IOException dsl_e) {
					Log.ds_log.m_log("hob.ea_server", 800, "Exception",
							new Integer(161654), dsl_e);

					m_write_log(0, "\t[WSP Agent] ", Helpersrv
							.m_stack_trace_to_string(dsl_e));
					// dsl_socket is set only after accept returns, so this cleanup runs only when
					// the failure came after a connection existed.
					if (dsl_socket != null) {
						synchronized (dsg_ht_assist_conn) {
							dsg_ht_assist_conn.remove(dsl_socket);
						}
						dsl_socket.close();
						dsl_socket = null;
					}
				}
			}
		} catch (Exception ds_e) {
			m_write_log(0, "\t[WSP Agent] ", "Accept failed: "
					+ HelperExcep.m_get_exception_msg(ds_e) + "  "
					+ Helpersrv.m_stack_trace_to_string(ds_e));
			Log.ds_log.m_log("hob.ea_server", 1000, "Accept failed: "
					+ HelperExcep.m_get_exception_msg(ds_e) + "  "
					+ Helpersrv.m_stack_trace_to_string(ds_e), new Integer(
					161423), ds_e);
		} finally {
			// Close the server socket
			m_close_listening();
		}
	}

	/**
	 * Closes the socket that matches bo_secure and the internal listener, nulling each so a second
	 * call does nothing. Exceptions are swallowed so m_stop and run's finally can go on.
	 */
	private void m_close_listening() {
		try {
			if (bo_secure) {
				if (dsg_ssl_listen_socket != null) {
					dsg_ssl_listen_socket.close();
					dsg_ssl_listen_socket = null;
				}
			} else {
				if (dsg_serv_sock != null) {
					dsg_serv_sock.close();
					dsg_serv_sock = null;
				}
			}
			if (dsg_internallistener != null) {
				dsg_internallistener.m_close_listening();
				dsg_internallistener = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * dsr_hlset is a one-element array that hConnect fills with the HlSet, while the returned
	 * PNode carries the DN used below.
	 */
	private void m_communicate_database(String[] strr_args_in) throws Exception {
		HlSet[] dsr_hlset = new HlSet[1];
		PNode pn_connect = null;
		try {
			HlSetsvc.iModeReport = 13;
			HlSetsvc.iState |= 0x100;
			if (bo_stand_alone) {
				// Stand-alone mode hands the raw command line to hConnect. Otherwise a startup
				// file is loaded into a PNode: the startupfile= value, or
				// easerver/WspAssistStartup.xml under the base directory.
				pn_connect = HlSetsvc.hConnect(null, null, strr_args,null, dsr_hlset);
			} else {
				String str_startupfile_path = CmdLine.m_read_key_value(
						"startupfile", "=", strr_args_in, false,
						"[WSP Agent] ");
				PNode ds_pn_startup;
				if ((str_startupfile_path == null)
						|| (str_startupfile_path.length() == 0)) {
					String str_default_path = str_base_dir + "easerver"
							+ File.separator + "WspAssistStartup.xml";
					String str_msg = "No parameter startupfile found -> using default path "
							+ str_default_path;
					Log.ds_log.m_log("hob.ea_server", 800, str_msg,
							new Integer(161720), null);
					m_write_log(3, "\t[WSP Agent] ", str_msg);
					byte[] ar_startup = CHM.getLFile(str_default_path, 0, -1);
					if (ar_startup == null) {
						throw new Exception(
								"161005: Cannot read startupfile "
										+ str_default_path);
					}
					ds_pn_startup = new PNode(ar_startup);
				} else {
					String str_msg = "Using startup file: "
							+ str_startupfile_path;
					Log.ds_log.m_log("hob.ea_server", 800, str_msg,
							"161620", null);
					m_write_log(3, "\t[WSP Agent] ", str_msg);
					ds_pn_startup = HelperAWT
							.getFileAsPnode(str_startupfile_path);
				}

				if (ds_pn_startup == null) {
					throw new Exception("161006: Invalid ds_pn_startup");
				}
				// With ctype 1 and no LDAP flag from m_transfer, the password is taken from
				// hlserver.hxml of entry u1003 in portal.db; a missing file leaves the startup
				// password as it was.
				if ((ds_pn_startup.readInt("ctype", 0) == 1)
						&& !bo_easrv_to_ldap
				) {
					byte[] rby_hlserver_hxml = CHM
							.getLFile(str_base_dir + "portal.db"
									+ File.separator + "u1003"
									+ File.separator
									+ "hlserver.hxml", 0, -1);
					if (rby_hlserver_hxml != null) {
						PNode ds_pn_hlserver = new PNode(rby_hlserver_hxml);
						ds_pn_startup.writeString("password", ds_pn_hlserver
								.readString("password", ""), "");
						String str_msg = "Using password of 'administrator' ("
								+ "u1003" + ") from database.";
						Log.ds_log.m_log("hob.ea_server", 800, str_msg,
								new Integer(161721), null);
						m_write_log(3, "\t[WSP Agent] ", str_msg);
					}
				}
				ds_pn_startup.writeBool("usespecstartup", true, false);
				ds_pn_startup
						.writeInt("conn_state", 64, 0);
				pn_connect = HlSetsvc.hConnect(null, null, null,ds_pn_startup,  dsr_hlset);
			}
		} catch (Exception ds_e) {
			// Every connect failure is rethrown as 161007, which m_start catches and logs.
			Log.ds_log.m_log("hob.ea_server", 800, "Exception", new Integer(
					161653), ds_e);
			m_write_log(0, "\t[WSP Agent] ", Helpersrv
					.m_stack_trace_to_string(ds_e));
			throw HelperExcep
					.m_get_rethrow_exception("161007: Connect to database failed: "
							+ HelperExcep.m_get_exception_msg(ds_e), ds_e);
		}
		c_hlset = dsr_hlset[0];
		// A null PNode is fatal, but a null HlSet is only logged, which leaves the ID unresolved.
		if (pn_connect == null) {
			throw new Exception("161008: pn_connect == null");
		}
		if (c_hlset == null) {
			m_write_log(1, "\t[WSP Agent] ",
					"No connection to database.");
			Log.ds_log.m_log("hob.ea_server", 900, "No connection to database.",
					"161161", null);
		}
		// DN of the agent from the connection result
		String str_dn_wsp_assistant = pn_connect.readString("managerof", "");
		// managerof is preferred, and the entry's own dn is used when it is empty.
		if (str_dn_wsp_assistant.equals("")) {
			m_write_log(3, "\t[WSP Agent] ", "No ManagerOf found.");
			Log.ds_log.m_log("hob.ea_server", 800, "No ManagerOf found.",
					"161262", null);
			str_dn_wsp_assistant = pn_connect.readString("dn", "");
		}
		m_write_log(3, "\t[WSP Agent] ",
				"DN: " + str_dn_wsp_assistant);
		Log.ds_log.m_log("hob.ea_server", 800, "DN: " + str_dn_wsp_assistant,
				"161261", null);

		if (c_hlset != null) {
			// Command 11 with the DN returns a node whose "id" is the agent's ID; a null answer or
			// a missing id throws.
			PNode pn_cmd = new PNode();
			pn_cmd.writeInt("cmd", 11, -1);
			pn_cmd.writeString("dn", str_dn_wsp_assistant, null);
			byte[] byr_response = null;
			try {
				byr_response = c_hlset.hlGeneric(pn_cmd, null);
			} catch (Exception ds_e) {
				Log.ds_log.m_log("hob.ea_server", 800, "Exception",
						new Integer(161652), ds_e);
				m_write_log(0, "\t[WSP Agent] ", Helpersrv
						.m_stack_trace_to_string(ds_e));
				throw HelperExcep.m_get_rethrow_exception(ds_e);
			}
			if (byr_response == null) {
				Log.ds_log.m_log("hob.ea_server", 800, "pNdCmd "
						+ (pn_cmd.bXML ? pn_cmd.encodeXML() : pn_cmd.encode()),
						new Integer(161609), null);
				throw new Exception("161010: DN not found "
						+ str_dn_wsp_assistant);
			}

			pn_cmd = new PNode(byr_response);
			str_id_wsp_assistant = pn_cmd.readString("id", null);
			if (str_id_wsp_assistant == null) {
				throw new Exception("161011: ID not in server response.");
			}
			m_write_log(3, "\t[WSP Agent] ", "ID: "
					+ str_id_wsp_assistant);

			// The name is the DN up to its first comma, so "cn=agent1,o=org" gives "cn=agent1"; a
			// DN without a comma is used whole.
			int in_sep = str_dn_wsp_assistant.indexOf(",");
			str_name_wsp_assistant = (in_sep == -1) ? str_dn_wsp_assistant
					: str_dn_wsp_assistant.substring(0, in_sep);
		} else {
			m_write_log(1, "\t[WSP Agent] ",
					"ID could not be resolved.");
			Log.ds_log.m_log("hob.ea_server", 900,
					"ID could not be resolved.", "161162", null);
		}
	}

	/**
	 * Stand-alone mode scans the raw args, and "-a" and "-l" need at least two characters after
	 * the prefix: "-l13282" gives port 13282, while "-l8" is ignored. Otherwise hostaddress= and
	 * port= are read. A host that does not resolve becomes null, and a non-numeric port throws
	 * NumberFormatException.
	 */
	private Pair m_get_special_hostaddress(String[] strr_args_in) throws Exception {
		String strl_host_adr = null;
		String strl_port;
		int in_port = 0;
		if (bo_stand_alone) {
			if ((strr_args != null) && (strr_args.length > 0)) {
				for (int i = 0; i < strr_args.length; ++i) {
					if ((strr_args[i].startsWith("-a"))
							&& (strr_args[i].length() > 3)) {
						strl_host_adr = strr_args[i].substring(2);
					} else if ((strr_args[i].startsWith("-l"))
							&& (strr_args[i].length() > 3)) {
						strl_port = strr_args[i].substring(2);
						in_port = Integer.parseInt(strl_port);
					}
				}
			}
		} else {
			strl_host_adr = CmdLine.m_read_key_value(
					"hostaddress", "=",
					strr_args_in, false,
					"[WSP Agent] ");
			strl_port = CmdLine.m_read_key_value("port", "=",
					strr_args_in, false,
					"[WSP Agent] ");
			if (strl_port == null) {
				String str_msg = "WSPAgent: parameter port not set -> setting to 0";
				m_write_log(3, "\t[WSP Agent] ", str_msg);
				Log.ds_log.m_log("hob.ea_server", 800, str_msg, new Integer(
						161719), null);
			} else {
				in_port = Integer.parseInt(strl_port);
			}
		}
		if ((strl_host_adr != null) && (strl_host_adr.length() > 0)) {
			try {
				InetAddress.getByName(strl_host_adr);
			} catch (UnknownHostException ds_ue) {
				Log.ds_log.m_log("hob.ea_server", 800, "UnknownHostException",
						new Integer(161639), ds_ue);
				m_write_log(0, "\t[WSP Agent] ", Helpersrv
						.m_stack_trace_to_string(ds_ue));
				strl_host_adr = null;
			}
		}
		return new Pair(strl_host_adr, new Integer(in_port));
	}

	/**
	 * Starts the WSP.
	 * 
	 * @param strl_owner
	 *            Owner for the log entries.
	 * @param in_tries
	 *            Value must be greater than 0.
	 * @param bo_is_restart
	 *            true if WSP is started due to a previous wsp-crash
	 * @return If an error occurred, it is returned.
	 * @throws Exception
	 */
	public String m_do_start_wsp(String strl_owner, int in_tries,
			boolean bo_is_restart) throws Exception {
		if (in_tries <= 0) {
			return "Value of in_tries must be greater than 0.";
		}
		String str_error = "";
		String str_to_log = ds_res
				.getString("\u6006");

		m_write_log(3, strl_owner, str_to_log);

		// Refuses to start while a running instance is flagged as listening, and returns the
		// bundle message as the error.
		WspInstance dsl_instance_of_listening_wsp = m_get_listening_wsp();
		// is there a running WSP in listening state?
		if ((dsl_instance_of_listening_wsp != null)
				&& dsl_instance_of_listening_wsp.m_is_running()) {

			m_write_log(
					2,
					strl_owner,
					str_to_log
							+ ds_res.getString("\u6013")
					);
			str_error = str_to_log + ds_res
					.getString("\u6013");
			return str_error;
		}

		if (CHM.osType == 0) {
			// the WSP cannot handle '/' in the name of its configuration file on Windows
			if (str_path_config.startsWith("/")
					&& !str_path_config.startsWith("//")) {
				// A single leading '/' is removed, as in "/C:/inst/wsp.xml" becoming
				// "C:/inst/wsp.xml", while a leading "//" is kept; then every '/' becomes the
				// system separator.
				str_path_config = str_path_config.substring(1);
			}
			str_path_config = HelperAWT.replaceAll(str_path_config, "/",File.separator);
		}

		// The configuration path is quoted as a single argument; on other systems m_start_linux
		// replaces it with the bare name wsp.xml.
		String[] strr_command = new String[] { m_get_fullpathexe(),"\"" + str_path_config + "\""
				};
		String str_to_execute = strr_command[0] + " " + strr_command[1];// for
																		// Log
		Log.ds_log.m_log("hob.ea_server", 800, "Execute " + str_to_execute,
				new Integer(161717), null);
		m_write_log(3, strl_owner, "Execute " + str_to_execute);

		long il_pid_of_started_process = 0;
		String str_pid = "";

		WspInstance dsl_wsp_instance = null;
		int in_count = 0;
		// Counting starts at 0 and a failure returns once in_count reaches in_tries, so there are
		// at most in_tries launches. With 5, attempts 1 to 5 run and the fifth failure returns its
		// error, while a success breaks out with str_error still "".
		while (in_count <= in_tries) {
			in_count++;
			Log.ds_log.m_log("hob.ea_server", 800, "Trial number " + in_count
					+ " of " + in_tries, new Integer(161718), null);
			m_write_log(3, strl_owner, "Trial number "
					+ in_count);

			try {
				// The working directory is the wsp subdirectory, which the relative wsp.xml used
				// by m_start_linux depends on.
				File ds_working_dir = new File(str_base_dir + "wsp");

				if (CHM.osType == 0) {
					ds_proc_ibipgw08 = Runtime.getRuntime().exec(strr_command,
							null, ds_working_dir);
				} else {
					// Linux-Variante mit Librarypath
					ds_proc_ibipgw08 = m_start_linux(strr_command,
							ds_working_dir);
				}
				dsl_wsp_instance = new WspInstance(this, ds_proc_ibipgw08,
						bo_is_restart);

				dsl_wsp_instance.m_wait_for_wsp_to_start();

				// Log PID
				il_pid_of_started_process = m_get_pid(dsl_wsp_instance
						.m_get_process());
				// -1 from m_get_pid means the PID is unknown, and it is then left out of the
				// messages.
				if (il_pid_of_started_process != -1) {
					str_pid = " (PID " + il_pid_of_started_process + ")";
				}

// the following lines are only informal -------------------------------------------------------------------------------
				Log.ds_log.m_log("hob.ea_server", 800, "WSP was started"
						+ str_pid, new Integer(161716), null);
				m_write_log(3, strl_owner, "WSP was started"
						+ str_pid);
// ----------------------------------------------------------------------------------------------

				// remove stopped instances; the running ones are no longer the listening one
				synchronized (dsg_lock_wsp_instances) {
					// Iterates backwards so remove(i) does not shift entries not yet visited; the
					// new instance is appended after the pruning.
					for (int i = dsg_v_wsp_instances.size() - 1; i > -1; --i) {

						WspInstance dsl_tmp_wspinstance = (WspInstance) dsg_v_wsp_instances
								.elementAt(i);

						if (!dsl_tmp_wspinstance.m_is_running()) {
							dsl_tmp_wspinstance.m_close();
							dsg_v_wsp_instances.remove(i);
						} else {
							dsl_tmp_wspinstance.m_set_is_listening(false);
						}

					}

					dsg_v_wsp_instances.add(dsl_wsp_instance);
				}

				if (CHM.osType != 0) {
					// On systems other than osType 0, a check program at this fixed path is
					// launched after a successful start if it exists; a failure to launch it does
					// not change the result.
					String str_to_start = "/opt/HOB/bin/wspstartcheck";
					File dsl_file = new File(str_to_start);
					if (dsl_file.exists()) {
						m_write_log(3, strl_owner,
								"File '" + str_to_start
										+ "' found. Try to start it.");
						try {
							Runtime.getRuntime().exec(
									new String[] { str_to_start }, null, null);
							m_write_log(3, strl_owner,
									"File '" + str_to_start + "' started.");
						} catch (Exception dsl_e) {

							Log.ds_log.m_log("hob.ea_server", 800, "Exception",
									new Integer(161649), dsl_e);
							m_write_log(0, strl_owner,
									"File '" + str_to_start
											+ "' could not be started. -> Ignored.");
						}
					}
				}

			} catch (Exception ds_e) {
				Log.ds_log.m_log("hob.ea_server", 800, "Exception", new Integer(
						161659), ds_e);
				str_error = "161000: "
						+ HelperExcep.m_get_exception_msg(ds_e)
						+ "\nExecution command: "
						+ str_to_execute
						+ "  "
						+ Helpersrv.m_stack_trace_to_string(ds_e);
				m_write_log(0, strl_owner,
						str_to_log
								+ ds_res
										.getString("\u6008")
								+ str_error);

				// When the process has already exited, its captured output is logged to show why
				// the launch failed.
				if ((dsl_wsp_instance != null)
						&& (dsl_wsp_instance.dsg_stream_reader_out != null)
						&& !dsl_wsp_instance.m_is_running()) {
					m_write_log(
							1,
							strl_owner,
							"Detected WSP output: "
									+ dsl_wsp_instance.dsg_stream_reader_out
											.m_get_wsp_output());
				}

				if (in_count >= in_tries) {
					return str_error;
				}

				continue;
			}
			break;
		}

		m_write_log(
				3,
				strl_owner,
				ds_res.getString("\u6012")
						+ str_pid);
		return str_error;
	}

	/**
	 * Scans newest first, closing and dropping each stopped instance it passes, and returns the
	 * first running one flagged as listening, or null. Entries older than the one returned are not
	 * visited.
	 */
	public WspInstance m_get_listening_wsp() {
		synchronized (dsg_lock_wsp_instances) {
			for (int i = dsg_v_wsp_instances.size() - 1; i > -1; --i) {
				WspInstance dsl_tmp_wspinstance = (WspInstance) dsg_v_wsp_instances
						.elementAt(i);
				if (!dsl_tmp_wspinstance.m_is_running()) {
					dsl_tmp_wspinstance.m_close();
					dsg_v_wsp_instances.remove(i);
				} else if (dsl_tmp_wspinstance.m_get_is_listening()) {
					return dsl_tmp_wspinstance;
				}
			}
			return null;
		}
	}

	// called from m_stop()
	public void m_shutdown_all_wsps() {
		m_write_log(3, "\t[WSP Agent] ",
				"Shutdown all WSPs");
		Log.ds_log.m_log("hob.ea_server", 800, "Shutdown all WSPs", new Integer(
				161714), null);
		synchronized (dsg_lock_wsp_instances) {
			// Backwards iteration keeps remove(i) safe, and the vector is empty afterwards.
			for (int i = dsg_v_wsp_instances.size() - 1; i > -1; --i) {
				WspInstance dsl_tmp_wspinstance = (WspInstance) dsg_v_wsp_instances
						.elementAt(i);
				// The flag is set on every instance, running or not, before it is closed and
				// removed; a stopped one is closed too, so its streams and readers end.
				dsl_tmp_wspinstance.bo_closing = true;
				dsl_tmp_wspinstance.m_close();
				dsg_v_wsp_instances.remove(i);
			}
		}
	}

	// Linux-Variante mit Librarypath
	private Process m_start_linux(String[] strr_command, File ds_working_dir)
			throws Exception {
		// The library directory is lib32 only when os.arch contains i386 and lax.nl.env.CPU does
		// not contain x86_64; otherwise it is lib64. A non-null env array replaces the inherited
		// environment, so the process sees only LD_LIBRARY_PATH.
		strr_command[1] = "wsp.xml";
		String str_os_arch = System.getProperty("os.arch").toLowerCase(
				Locale.ENGLISH);
		String str_lib = "lib32";
		if (str_os_arch.indexOf("i386") == -1) {
			str_lib = "lib64";
		}
		String str_cpu = System.getProperty("lax.nl.env.CPU");
		if (str_cpu != null) {
			str_cpu = str_cpu.toLowerCase(Locale.ENGLISH);
			if (str_cpu.indexOf("x86_64") != -1) {
				str_lib = "lib64";
			}
		}
		String str_lib_path = "LD_LIBRARY_PATH=" + str_base_dir + "wsp"
				+ File.separator + str_lib;
		Log.ds_log.m_log("hob.ea_server", 800, "str_lib_path: " + str_lib_path,
				new Integer(161715), null);
		String[] strr_env = { str_lib_path };
		return Runtime.getRuntime().exec(strr_command, strr_env, ds_working_dir);
	}

	/**
	 * Writes 1 into mgnt_running when a listening instance is running and 0 otherwise; the lookup
	 * also prunes stopped instances.
	 */
	protected PNode m_get_running_state_as_pnode() {
		PNode pnRet = new PNode("WSP_status", null);
		WspInstance dsl_instance_of_listening_wsp = m_get_listening_wsp();
		boolean bo_is_running = false;
		if (dsl_instance_of_listening_wsp != null
				&& dsl_instance_of_listening_wsp.m_is_running()) {
			bo_is_running = true;
		}
		pnRet.writeInt("mgnt_running", bo_is_running ? 1 : 0, 0);
		return pnRet;
	}
}
