package hob.tools.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program-wide log. Levels are those of java.util.logging (500 = FINE, 800 = INFO,
 * 1000 = SEVERE). An entry is written to System.err when its level is at least the threshold,
 * taken from the system property "hob.log.level" (default 800). No method throws.
 */
public class Log {

	/** the one instance all classes write to */
	public static final Log ds_log = new Log();

	/** level of the trace dumps (FINE) */
	private static final int IN_TRACE_LEVEL = 500;

	private final int in_threshold;

	private Log() {
		int inl_level = 800;
		try {
			inl_level = Integer.parseInt(System.getProperty("hob.log.level", "800").trim());
		} catch (Exception e) {
		}
		in_threshold = inl_level;
	}

	/** true when an entry of this level is written */
	public boolean m_is_loggable(String str_src, int in_level) {
		return in_level >= in_threshold;
	}

	/** writes an entry; src (may be null) names the writer, code (may be null) is appended */
	public void m_log(String str_src, int in_level, String str_msg, Object ds_code, Throwable ds_t) {
		if (!m_is_loggable(str_src, in_level))
			return;
		try {
			StringBuilder dsl_sb = new StringBuilder();
			dsl_sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			dsl_sb.append(' ').append(in_level);
			if (str_src != null)
				dsl_sb.append(" [").append(str_src).append(']');
			dsl_sb.append(' ').append(str_msg);
			if (ds_code != null)
				dsl_sb.append(" (").append(ds_code).append(')');
			PrintStream dsl_out = System.err;
			synchronized (this) {
				dsl_out.println(dsl_sb);
				if (ds_t != null)
					ds_t.printStackTrace(dsl_out);
			}
		} catch (Throwable e) {
		}
	}

	/** an entry of level INFO */
	public void m_info(String str_msg) {
		m_log(null, 800, str_msg, null, null);
	}

	/** a hex dump of the whole array at level FINE */
	public void m_trace(String str_src, String str_msg, byte[] byr_data) {
		m_trace(str_src, str_msg, byr_data, 0, byr_data == null ? 0 : byr_data.length);
	}

	/** a hex dump of len bytes from off at level FINE; the range is clipped to the array */
	public void m_trace(String str_src, String str_msg, byte[] byr_data, int in_off, int in_len) {
		if (!m_is_loggable(str_src, IN_TRACE_LEVEL))
			return;
		try {
			StringBuilder dsl_sb = new StringBuilder(str_msg == null ? "" : str_msg);
			if (byr_data != null) {
				int inl_start = Math.max(0, in_off);
				int inl_end = Math.min(byr_data.length, inl_start + Math.max(0, in_len));
				dsl_sb.append(" (").append(inl_end - inl_start).append(" bytes)");
				for (int i = inl_start; i < inl_end; i++) {
					if ((i - inl_start) % 16 == 0)
						dsl_sb.append(String.format("%n%08X ", i - inl_start));
					dsl_sb.append(String.format(" %02X", byr_data[i] & 0xFF));
				}
			}
			m_log(str_src, IN_TRACE_LEVEL, dsl_sb.toString(), null, null);
		} catch (Throwable e) {
		}
	}
}
