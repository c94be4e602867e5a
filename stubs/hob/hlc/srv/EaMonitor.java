/*
 * Stand-in for the EA server's monitor port (outside host): see the class comment.
 */
package hob.hlc.srv;

import hob.hlc.HlSet;
import hob.hlc.log.LogFile;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the monitor port of the EA server (the outside host that MonClient talks to).
 * It listens on 127.0.0.1, speaks the EA protocol through the HlSet helpers and answers the
 * server's monitor commands from its own state:
 * <ul>
 * <li>settings: &lt;install&gt;/easerver/easerver.hxml (name, aid, ip, port, version,
 *     checkinterval, header), its log settings: &lt;install&gt;/portal.db/g.hxml (as SatCnfLog
 *     stores them for "PS"); 4104 reads both again</li>
 * <li>its log through LogFile (4100 header, 4101 log by period, 4105 time, 4106 hot lines pushed
 *     as they are written)</li>
 * <li>metering (4117 files &lt;install&gt;/easerver/metering/yyyyMMdd.hxml, 4118 actual values)
 *     and licences (4119, 4128 bought licences, 4129 bought currencies), kept in
 *     &lt;install&gt;/portal.db/licences.hxml</li>
 * <li>4124 stops it; run by main, that ends the process</li>
 * </ul>
 * Its address (own_ip, own_port, aid) is written to &lt;install&gt;/portal.db/monitor.hxml,
 * which command 93 hands out.
 * Usage: EaMonitor &lt;install dir&gt;
 */
public class EaMonitor implements Runnable {

	private static final String STR_OWNER = "\t[EA Server Monitor] ";

	private String str_inst;
	private PNode pn_set = new PNode();
	private int in_version = 2115;
	private int in_check_ms = 300000;
	private String str_start;
	private final LogFile dsg_log = new LogFile();
	/** held while the log is read or written, so no hot line gets lost or doubled */
	private final Object ds_log_lock = new Object();
	private final Vector vConns = new Vector();
	/** every connection whose thread still runs, connected (4097) or not, dropped or not */
	private final Vector vRunning = new Vector();
	private ServerSocket dsg_server = null;
	private Thread dsg_thread = null;
	/** true: a stop by command 4124 ends the process (the whole EA server) */
	public boolean bo_exit_on_stop = false;
	/** actual metering values */
	private final PNode pn_actual = new PNode();
	private PNode pn_lic = new PNode();

	public EaMonitor(String str_inst_dir) {
		str_inst = str_inst_dir.endsWith(File.separator) ? str_inst_dir : str_inst_dir + File.separator;
	}

	public static void main(String[] strr_args) throws Exception {
		if (strr_args.length < 1) {
			System.err.println("Usage: EaMonitor <install dir>");
			System.exit(2);
		}
		CHM.m_InstallDir = new File(strr_args[0]).getAbsolutePath() + File.separator;
		final EaMonitor dsl_mon = new EaMonitor(CHM.m_InstallDir);
		dsl_mon.bo_exit_on_stop = true;
		dsl_mon.m_start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				dsl_mon.m_stop();
			}
		});
		System.out.println("EA server monitor on " + dsl_mon.m_get_ip() + ":" + dsl_mon.m_get_port());
	}

	/**
	 * Reads the settings, opens the log and the monitor port, and writes monitor.hxml.
	 */
	public synchronized void m_start() throws Exception {
		str_start = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		m_load_settings();
		byte[] byr_lic = CHM.getLFile(str_inst + "portal.db" + File.separator + "licences.hxml", 0, -1);
		if (byr_lic != null)
			pn_lic = new PNode(byr_lic);
		pn_actual.writeString("start", str_start, "");
		dsg_server = new ServerSocket();
		dsg_server.bind(new InetSocketAddress(InetAddress.getByName(pn_set.readString("ip", "127.0.0.1")),
				pn_set.readInt("port", 0)));
		PNode pn_mon = new PNode("status", null);
		pn_mon.writeString("name", pn_set.readString("name", "EA Server"), "");
		pn_mon.writeString("own_ip", m_get_ip(), "");
		pn_mon.writeInt("own_port", m_get_port(), -1);
		pn_mon.writeString("aid", pn_set.readString("aid", ""), "");
		pn_mon.writeString("start", str_start, "");
		if (!new File(str_inst + "portal.db").isDirectory())
			new File(str_inst + "portal.db").mkdirs();
		CHM.saveLFile(pn_mon.toByteArray(), m_monitor_file(), 0, -1);
		m_write_log(2, "Monitor started on " + m_get_ip() + ":" + m_get_port());
		dsg_thread = new Thread(this, "EaMonitor");
		dsg_thread.start();
	}

	public String m_get_ip() {
		return dsg_server.getInetAddress().getHostAddress();
	}

	public int m_get_port() {
		return dsg_server.getLocalPort();
	}

	public boolean m_is_running() {
		return dsg_server != null && !dsg_server.isClosed();
	}

	private String m_monitor_file() {
		return str_inst + "portal.db" + File.separator + "monitor.hxml";
	}

	/**
	 * Reads easerver.hxml and the log settings g.hxml and (re)opens the log with them.
	 */
	private void m_load_settings() throws Exception {
		byte[] byr_set = CHM.getLFile(str_inst + "easerver" + File.separator + "easerver.hxml", 0, -1);
		PNode pnl_set = byr_set == null ? new PNode() : new PNode(byr_set);
		byte[] byr_log = CHM.getLFile(str_inst + "portal.db" + File.separator + "g.hxml", 0, -1);
		PNode pnl_log = byr_log == null ? new PNode() : new PNode(byr_log);
		if (pnl_log.readString("dir", null) == null)
			pnl_log.writeString("dir", str_inst + "easerver" + File.separator + "log", null);
		if (pnl_log.readString("name", null) == null)
			pnl_log.writeString("name", "easerver", null);
		synchronized (ds_log_lock) {
			if (!dsg_log.initialize(pnl_log, pnl_set.readString("header", "Time\tLevel\tClient\tComponent\tMessage")))
				throw new Exception("Cannot open the log " + pnl_log.readString("dir", "") + pnl_log.readString("name", ""));
			if (pnl_log.readInt("pattern_email", 0) != 0)
				dsg_log.initEmail(pnl_log);
		}
		pn_set = pnl_set;
		in_version = pn_set.readInt("version", 2115);
		in_check_ms = pn_set.readInt("checkinterval", 300) * 1000;
	}

	/**
	 * Writes a line to the server log and pushes it (4106) to the clients viewing it hot.
	 */
	void m_write_log(int in_level, String str_msg) {
		m_write_log(in_level, STR_OWNER, str_msg);
	}

	private void m_write_log(int in_level, String str_owner, String str_msg) {
		synchronized (ds_log_lock) {
			String str_line = dsg_log.writeLog(in_level, str_owner, str_msg);
			if (str_line == null)
				return;
			byte[] byr_push = HlSet.m_create_ea_protocol_data(str_line, "8859_1", in_version, 4106, false);
			Object[] dsrl_conns = vConns.toArray();
			for (int i = 0; i < dsrl_conns.length; i++) {
				EaConn dsl_conn = (EaConn) dsrl_conns[i];
				if (dsl_conn.bo_hot)
					dsl_conn.m_send(byr_push);
			}
		}
	}

	/**
	 * Counts an actual metering value and keeps today's metering file up to date.
	 */
	private synchronized void m_count(String str_key, int in_add) {
		pn_actual.writeInt(str_key, pn_actual.readInt(str_key, 0) + in_add, 0);
		pn_actual.writeInt("clients", vConns.size(), 0);
		if (vConns.size() > pn_actual.readInt("maxclients", 0))
			pn_actual.writeInt("maxclients", vConns.size(), 0);
		String str_day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String str_file = str_inst + "easerver" + File.separator + "metering" + File.separator + str_day + ".hxml";
		byte[] byr_day = CHM.getLFile(str_file, 0, -1);
		PNode pnl_day = byr_day == null ? new PNode() : new PNode(byr_day);
		pnl_day.writeInt(str_key, pnl_day.readInt(str_key, 0) + in_add, 0);
		if (vConns.size() > pnl_day.readInt("maxclients", 0))
			pnl_day.writeInt("maxclients", vConns.size(), 0);
		new File(str_file).getParentFile().mkdirs();
		CHM.saveLFile(pnl_day.toByteArray(), str_file, 0, -1);
	}

	/**
	 * Stops the monitor: closes the port and every client, removes monitor.hxml.
	 */
	public void m_stop() {
		synchronized (this) {
			if (dsg_server == null || dsg_server.isClosed())
				return;
			m_write_log(2, "Monitor stopped.");
			try {
				dsg_server.close();
			} catch (Exception e) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(9301), e);
			}
		}
		// the port is gone only when the accepting thread has left accept: until then it still takes
		// clients
		try {
			dsg_thread.join(2000);
		} catch (InterruptedException e) {
		}
		Object[] dsrl_conns = vRunning.toArray();
		for (int i = 0; i < dsrl_conns.length; i++)
			((EaConn) dsrl_conns[i]).m_close();
		// the clients end their metering before the monitor counts as stopped, also those that have
		// already left vConns and are still writing it
		for (int i = 0; i < dsrl_conns.length; i++) {
			Thread dsl_t = ((EaConn) dsrl_conns[i]).ds_thread;
			if (dsl_t != Thread.currentThread()) {
				try {
					dsl_t.join(2000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		new File(m_monitor_file()).delete();
	}

	public void run() {
		try {
			while (true) {
				Socket dsl_so = dsg_server.accept();
				EaConn dsl_conn = new EaConn(dsl_so);
				dsl_conn.ds_thread = new Thread(dsl_conn, "EaConn " + dsl_so.getPort());
				vRunning.add(dsl_conn);
				dsl_conn.ds_thread.start();
			}
		} catch (Exception e) {
			if (!dsg_server.isClosed())
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(9302), e);
		}
	}

	/**
	 * The connection of one monitor client.
	 */
	private class EaConn implements Runnable {
		private final Socket ds_so;
		Thread ds_thread;
		private DataInputStream ds_in;
		private DataOutputStream ds_out;
		private String str_owner;
		boolean bo_hot = false;
		private boolean bo_check_open = false;
		private int in_checks = 0;
		private boolean bo_conn = false;

		EaConn(Socket dsl_so) {
			ds_so = dsl_so;
			str_owner = dsl_so.getInetAddress().getHostAddress() + STR_OWNER;
		}

		synchronized void m_send(byte[] byr_send) {
			try {
				if (ds_out != null)
					ds_out.write(byr_send, 0, byr_send.length);
			} catch (Exception e) {
				Log.ds_log.m_log(null, 800, str_owner + "send failed: " + e, new Integer(9303), null);
				m_close();
			}
		}

		void m_close() {
			try {
				ds_so.close();
			} catch (Exception e) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(9304), e);
			}
		}

		/**
		 * Reads one packet; null when the peer closed. A client silent for the check interval
		 * gets a check (10); silent for another interval, it is dropped.
		 */
		private byte[] m_read_packet() throws Exception {
			byte[] byr_len = new byte[4];
			int in_sum = 0;
			while (in_sum < 4) {
				int in_rec;
				try {
					in_rec = ds_in.read(byr_len, in_sum, 4 - in_sum);
				} catch (InterruptedIOException e) {
					if (in_sum > 0)
						continue;
					if (bo_check_open) {
						m_write_log(0, str_owner, "Client does not answer. It seems to be down.");
						return null;
					}
					bo_check_open = true;
					m_send(HlSet.m_create_ea_protocol_data((byte[]) null, in_version, 10, false));
					continue;
				}
				if (in_rec <= 0)
					return null;
				in_sum += in_rec;
			}
			int in_total = HlSet.readIntFromHOBHeader(byr_len, 0);
			if (in_total < 24)
				throw new Exception("Invalid length of data: " + in_total);
			byte[] byr_all = new byte[in_total];
			System.arraycopy(byr_len, 0, byr_all, 0, 4);
			while (in_sum < in_total) {
				int in_rec;
				try {
					in_rec = ds_in.read(byr_all, in_sum, in_total - in_sum);
				} catch (InterruptedIOException e) {
					continue;
				}
				if (in_rec <= 0)
					return null;
				in_sum += in_rec;
			}
			return byr_all;
		}

		public void run() {
			try {
				ds_so.setSoTimeout(in_check_ms);
				ds_in = new DataInputStream(ds_so.getInputStream());
				ds_out = new DataOutputStream(ds_so.getOutputStream());
				boolean bo_no_exit = true;
				while (bo_no_exit) {
					byte[] byr_all = m_read_packet();
					if (byr_all == null)
						break;
					int in_cmd = HlSet.readIntFromHOBHeader(byr_all, 20);
					PNode pn_in = null;
					if (HlSet.readIntFromHOBHeader(byr_all, 12) != 0)
						pn_in = new PNode(byr_all, HlSet.IN_HEADER_LEN + 4, HlSet.readIntFromHOBHeader(byr_all, HlSet.IN_HEADER_LEN));
					if (in_cmd == 10) {
						// answer to our check
						bo_check_open = false;
						in_checks++;
						continue;
					}
					if (in_cmd == 4106) {
						// the client refused a hot line: stop pushing
						bo_hot = false;
						m_write_log(1, str_owner, "Hot log refused by client.");
						continue;
					}
					if (!bo_conn && in_cmd != 4097 && in_cmd != 8) {
						m_send(m_answer("\u7100", in_cmd, true));
						break;
					}
					if (in_cmd != 8 && in_cmd != 4124)
						m_count("commands", 1);
					byte[] byr_send = null;
					switch (in_cmd) {
					case 4097:
						// a refused client stays until it disconnects (8)
						byr_send = m_connect(pn_in);
						break;
					case 4099:
						byr_send = m_answer(m_get_status(), in_cmd);
						break;
					case 4100:
						byr_send = HlSet.m_create_ea_protocol_data(dsg_log.getLogHeader(), "8859_1", in_version, in_cmd, false);
						break;
					case 4101:
						m_send_log(pn_in);
						break;
					case 4104:
						byr_send = m_reload();
						break;
					case 4105:
						byr_send = HlSet.m_create_ea_protocol_data(dsg_log.getServerTime(), "8859_1", in_version, in_cmd, false);
						break;
					case 4117:
						byr_send = m_answer(m_get_metering_files(pn_in), in_cmd);
						break;
					case 4118:
						byr_send = m_answer(m_get_actual(), in_cmd);
						break;
					case 4119:
						byr_send = m_answer(m_get_licences(), in_cmd);
						break;
					case 4128:
					case 4129:
						try {
							byr_send = m_answer(m_put_bought(in_cmd == 4128 ? "licences" : "currencies", pn_in), in_cmd);
						} catch (Exception e) {
							byr_send = m_answer(e.getMessage(), in_cmd, true);
						}
						break;
					case 4124:
						m_write_log(1, str_owner, "Server stop requested.");
						// this client's metering ends before the stop, which cannot wait for its own thread
						m_drop();
						m_stop();
						if (bo_exit_on_stop)
							System.exit(0);
						bo_no_exit = false;
						break;
					case 8:
						m_write_log(3, str_owner, "Client will disconnect.");
						m_drop();
						byr_send = HlSet.m_create_ea_protocol_data("", "8859_1", in_version, in_cmd, false);
						bo_no_exit = false;
						break;
					default:
						byr_send = m_answer("\u7111: 0x" + Integer.toHexString(in_cmd), in_cmd, true);
						break;
					}
					if (byr_send != null)
						m_send(byr_send);
				}
			} catch (Exception e) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(9305), e);
			} finally {
				m_close();
				m_drop();
				vRunning.remove(this);
			}
		}

		/** the client is gone: no more hot lines, no longer counted */
		private void m_drop() {
			bo_hot = false;
			if (vConns.remove(this))
				m_count("disconnects", 1);
		}

		private byte[] m_answer(String str_answer, int in_cmd, boolean bo_err) {
			return HlSet.m_create_ea_protocol_data(str_answer, "8859_1", in_version, in_cmd, bo_err);
		}

		private byte[] m_answer(PNode pn_answer, int in_cmd) {
			return HlSet.m_create_ea_protocol_data(pn_answer.toByteArray(), in_version, in_cmd, false);
		}

		/**
		 * 4097: the client must give the aid of monitor.hxml.
		 */
		private byte[] m_connect(PNode pn_in) {
			if (pn_in == null)
				pn_in = new PNode();
			str_owner = ds_so.getInetAddress().getHostAddress() + STR_OWNER + pn_in.readString("user", "");
			String str_aid = pn_set.readString("aid", "");
			if (!str_aid.equals(pn_in.readString("aid", ""))) {
				m_write_log(0, str_owner, "Connection failed: unknown AID " + pn_in.readString("aid", ""));
				return m_answer("\u7104: unknown AID", 4097, true);
			}
			vConns.add(this);
			bo_conn = true;
			m_count("connects", 1);
			m_write_log(3, str_owner, "Successful connection.");
			PNode pn_ret = new PNode();
			pn_ret.writeString("name", pn_set.readString("name", "EA Server"), "");
			pn_ret.writeString("start", str_start, "");
			return m_answer(pn_ret, 4097);
		}

		/**
		 * 4101: the log lines of the period; with "hot", the lines written later follow as 4106.
		 */
		private void m_send_log(PNode pn_in) {
			if (pn_in == null)
				pn_in = new PNode();
			synchronized (ds_log_lock) {
				String str_log = dsg_log.readLog(pn_in);
				m_send(HlSet.m_create_ea_protocol_data(str_log, "8859_1", in_version, 4101, false));
				bo_hot = pn_in.readBool("hot", false);
			}
		}

		private PNode m_get_status() {
			PNode pn_st = new PNode();
			pn_st.writeString("name", pn_set.readString("name", "EA Server"), "");
			pn_st.writeInt("version", in_version, 0);
			pn_st.writeString("start", str_start, "");
			pn_st.writeString("time", dsg_log.getServerTime(), "");
			pn_st.writeString("own_ip", m_get_ip(), "");
			pn_st.writeInt("own_port", m_get_port(), -1);
			pn_st.writeInt("checkinterval", in_check_ms / 1000, -1);
			pn_st.writeString("header", dsg_log.getLogHeader(), "");
			Object[] dsrl_conns = vConns.toArray();
			for (int i = 0; i < dsrl_conns.length; i++) {
				EaConn dsl_conn = (EaConn) dsrl_conns[i];
				PNode pnl_cl = pn_st.getNode("clients").getNode(String.valueOf(i));
				pnl_cl.writeString("client", dsl_conn.str_owner.trim(), "");
				pnl_cl.writeBool("hot", dsl_conn.bo_hot, false);
				pnl_cl.writeInt("checks", dsl_conn.in_checks, 0);
			}
			return pn_st;
		}

		private byte[] m_reload() {
			try {
				m_load_settings();
				ds_so.setSoTimeout(in_check_ms);
				m_write_log(2, str_owner, "Settings reloaded.");
				return m_answer(m_get_status(), 4104);
			} catch (Exception e) {
				m_write_log(0, str_owner, "Reload failed: " + e.getMessage());
				return m_answer("Reload failed: " + e.getMessage(), 4104, true);
			}
		}

		/**
		 * 4117: the metering files of the days from start to end (yyyyMMdd..., 0 = open).
		 */
		private PNode m_get_metering_files(PNode pn_in) {
			if (pn_in == null)
				pn_in = new PNode();
			String str_from = pn_in.readString("start", "0");
			String str_to = pn_in.readString("end", "0");
			PNode pn_ret = new PNode();
			String[] strr_files = new File(str_inst + "easerver" + File.separator + "metering").list();
			if (strr_files == null)
				return pn_ret;
			java.util.Arrays.sort(strr_files);
			for (int i = 0; i < strr_files.length; i++) {
				if (!strr_files[i].endsWith(".hxml"))
					continue;
				String str_day = strr_files[i].substring(0, strr_files[i].length() - 5);
				if (!str_from.equals("0") && str_day.compareTo(str_from.substring(0, Math.min(8, str_from.length()))) < 0)
					continue;
				if (!str_to.equals("0") && str_day.compareTo(str_to.substring(0, Math.min(8, str_to.length()))) > 0)
					continue;
				PNode pnl_day = new PNode(CHM.getLFile(str_inst + "easerver" + File.separator + "metering"
						+ File.separator + strr_files[i], 0, -1));
				pnl_day.setName(str_day);
				pn_ret.addNode(pnl_day);
			}
			return pn_ret;
		}

		private PNode m_get_actual() {
			synchronized (EaMonitor.this) {
				PNode pn_ret = new PNode(pn_actual.toByteArray());
				pn_ret.writeString("time", dsg_log.getServerTime(), "");
				return pn_ret;
			}
		}

		/**
		 * 4119: per bought licence the count and how many are in use.
		 */
		private PNode m_get_licences() {
			synchronized (EaMonitor.this) {
				PNode pn_ret = new PNode();
				PNode pnl_bought = pn_lic.getNode("licences");
				for (Enumeration en = pnl_bought.enumAttrs(); en.hasMoreElements();) {
					String str_key = (String) en.nextElement();
					PNode pnl = pn_ret.getNode(str_key);
					pnl.writeInt("bought", pnl_bought.readInt(str_key, 0), -1);
					if (str_key.equals("monitor"))
						pnl.writeInt("used", vConns.size(), -1);
				}
				return pn_ret;
			}
		}

		/**
		 * 4128/4129: adds what was bought to what is held and keeps it in licences.hxml.
		 */
		private PNode m_put_bought(String str_what, PNode pn_in) throws Exception {
			synchronized (EaMonitor.this) {
				PNode pnl_held = pn_lic.getNode(str_what);
				if (pn_in != null) {
					for (Enumeration en = pn_in.enumAttrs(); en.hasMoreElements();) {
						String str_key = (String) en.nextElement();
						int in_add = pn_in.readInt(str_key, Integer.MIN_VALUE);
						if (in_add == Integer.MIN_VALUE)
							throw new Exception("Not a number: " + str_key + "=" + pn_in.readString(str_key, ""));
						pnl_held.writeInt(str_key, pnl_held.readInt(str_key, 0) + in_add, Integer.MIN_VALUE);
					}
				}
				CHM.saveLFile(pn_lic.toByteArray(), str_inst + "portal.db" + File.separator + "licences.hxml", 0, -1);
				m_write_log(2, str_owner, "Bought " + str_what + " saved.");
				return new PNode(pnl_held.toByteArray());
			}
		}
	}
}
