package hob.tools;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.imageio.ImageIO;

import hob.tools.logging.Log;

/**
 * Program-wide settings and helpers: install and home folders, files, resources, bundles.
 */
public class CHM {

	/**
	 * The install folder, with a trailing separator: the system property "hob.installdir" when
	 * set, else the working folder.
	 */
	public static String m_InstallDir = m_with_separator(System.getProperty("hob.installdir", System.getProperty("user.dir")));

	/** the user's settings folder: the system property "hob.home" when set, else the home folder */
	public static String m_OurHome = System.getProperty("hob.home", System.getProperty("user.home"));

	/** 0 = Windows, 1 = any other system */
	public static int osType = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? 0 : 1;

	/** host and port pairs of the proxy when connected through it, else null */
	public static Vector vRD_VPN = null;

	private static String m_with_separator(String str_dir) {
		return str_dir.endsWith(File.separator) ? str_dir : str_dir + File.separator;
	}

	// ---------------------------------------------------------------- files

	/** in_len bytes of the file from in_off (-1 = to the end); null when missing or unreadable */
	public static byte[] getLFile(String str_path, int in_off, int in_len) {
		try (RandomAccessFile dsl_raf = new RandomAccessFile(str_path, "r")) {
			long ill_size = dsl_raf.length();
			if (in_off < 0 || in_off > ill_size)
				return null;
			long ill_len = in_len < 0 ? ill_size - in_off : Math.min(in_len, ill_size - in_off);
			byte[] byl_ret = new byte[(int) ill_len];
			dsl_raf.seek(in_off);
			dsl_raf.readFully(byl_ret);
			return byl_ret;
		} catch (IOException e) {
			return null;
		}
	}

	/** writes in_len bytes from in_off (-1 = to the end) as the whole file; false on failure */
	public static boolean saveLFile(byte[] byr_data, String str_path, int in_off, int in_len) {
		if (byr_data == null)
			return false;
		int inl_len = in_len < 0 ? byr_data.length - in_off : in_len;
		File dsl_file = new File(str_path);
		if (dsl_file.getParentFile() != null)
			dsl_file.getParentFile().mkdirs();
		try (FileOutputStream dsl_out = new FileOutputStream(dsl_file)) {
			dsl_out.write(byr_data, in_off, inl_len);
			return true;
		} catch (Exception e) {
			Log.ds_log.m_log(null, 900, "cannot write " + str_path, null, e);
			return false;
		}
	}

	// ---------------------------------------------------------------- resources

	/** a resource by its path from the classpath root (a leading '/' is allowed); null if missing */
	public static InputStream getResourceAsStream(Class<?> ds_cls, String str_path) {
		URL dsl_url = m_get_resource(ds_cls, str_path);
		try {
			return dsl_url == null ? null : dsl_url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] getResourceAsByte(Class<?> ds_cls, String str_path) {
		try (InputStream dsl_in = getResourceAsStream(ds_cls, str_path)) {
			return dsl_in == null ? null : dsl_in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	public static Image getResourceImg(Class<?> ds_cls, String str_path) {
		URL dsl_url = m_get_resource(ds_cls, str_path);
		try {
			return dsl_url == null ? null : ImageIO.read(dsl_url);
		} catch (IOException e) {
			return null;
		}
	}

	private static URL m_get_resource(Class<?> ds_cls, String str_path) {
		String strl_path = str_path.startsWith("/") ? str_path.substring(1) : str_path;
		ClassLoader dsl_cl = ds_cls != null && ds_cls.getClassLoader() != null ? ds_cls.getClassLoader() : CHM.class.getClassLoader();
		return dsl_cl.getResource(strl_path);
	}

	/** the bundle for the default locale */
	public static ResourceBundle getResourceBundle(String str_name) {
		return getResourceBundle(str_name, null);
	}

	/**
	 * The bundle for the locale (null = default); the English one when there is none for the
	 * locale. Throws MissingResourceException when there is neither.
	 */
	public static ResourceBundle getResourceBundle(String str_name, Locale ds_locale) {
		Locale dsl_locale = ds_locale == null ? Locale.getDefault() : ds_locale;
		ResourceBundle.Control dsl_ctl = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS);
		ClassLoader dsl_cl = CHM.class.getClassLoader();
		try {
			return ResourceBundle.getBundle(str_name, dsl_locale, dsl_cl, dsl_ctl);
		} catch (MissingResourceException e) {
			return ResourceBundle.getBundle(str_name, Locale.ENGLISH, dsl_cl, dsl_ctl);
		}
	}

	/** the text of the key; the key itself when the bundle has none */
	public static String getResourceString(ResourceBundle ds_res, String str_key) {
		try {
			return ds_res.getString(str_key);
		} catch (MissingResourceException e) {
			Log.ds_log.m_log(null, 900, "missing resource " + ds_res.getBaseBundleName() + ": " + str_key, null, null);
			return str_key;
		}
	}

	/** the text of the key with {0}, {1}, ... filled from the arguments */
	public static String msgFormat(ResourceBundle ds_res, String str_key, Object[] dsr_args) {
		return MessageFormat.format(getResourceString(ds_res, str_key), dsr_args);
	}

	/**
	 * Opens the help page HELPBASE + page of the bundle, HELPBASE taken relative to the install
	 * folder, else to the classpath root, in the browser. Without a browser it is only logged.
	 */
	public static void showDoc(ResourceBundle ds_res, String str_page) {
		try {
			String strl_rel = getResourceString(ds_res, "HELPBASE") + str_page;
			File dsl_file = new File(m_InstallDir + strl_rel);
			URI dsl_uri = null;
			if (dsl_file.exists()) {
				dsl_uri = dsl_file.toURI();
			} else {
				URL dsl_url = m_get_resource(CHM.class, strl_rel);
				if (dsl_url != null)
					dsl_uri = dsl_url.toURI();
			}
			if (dsl_uri == null) {
				Log.ds_log.m_log(null, 900, "help page not found: " + strl_rel, null, null);
				return;
			}
			if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(dsl_uri);
				return;
			}
			Log.ds_log.m_log(null, 800, "help page (no browser): " + dsl_uri, null, null);
		} catch (Exception e) {
			Log.ds_log.m_log(null, 900, "cannot show help page " + str_page, null, e);
		}
	}

	// ---------------------------------------------------------------- Startup <-> PNode

	/** sets each public field of su whose name is an attribute of the node */
	public static void deserObj(PNode pn, Startup su) {
		for (Field dsl_f : m_fields()) {
			String strl_name = dsl_f.getName();
			if (!pn.attrExists(strl_name))
				continue;
			try {
				if (dsl_f.getType() == int.class)
					dsl_f.setInt(su, pn.readInt(strl_name, dsl_f.getInt(su)));
				else if (dsl_f.getType() == boolean.class)
					dsl_f.setBoolean(su, pn.readBool(strl_name, dsl_f.getBoolean(su)));
				else
					dsl_f.set(su, pn.readString(strl_name, ""));
			} catch (IllegalAccessException e) {
				Log.ds_log.m_log(null, 900, "deserObj " + strl_name, null, e);
			}
		}
	}

	/**
	 * Writes every public field of su as attribute of the node. With bo_all false, fields holding
	 * "", 0 or false are left out (and removed from the node).
	 */
	public static void serial(PNode pn, Startup su, boolean bo_all) {
		for (Field dsl_f : m_fields()) {
			String strl_name = dsl_f.getName();
			try {
				Object dsl_val = dsl_f.get(su);
				String strl_val = dsl_val == null ? "" : dsl_val.toString();
				String strl_def = dsl_f.getType() == int.class ? "0" : dsl_f.getType() == boolean.class ? "false" : "";
				pn.writeString(strl_name, strl_val, bo_all ? null : strl_def);
			} catch (IllegalAccessException e) {
				Log.ds_log.m_log(null, 900, "serial " + strl_name, null, e);
			}
		}
	}

	private static java.util.List<Field> m_fields() {
		java.util.List<Field> dsl_ret = new java.util.ArrayList<Field>();
		for (Field dsl_f : Startup.class.getFields()) {
			if (!Modifier.isStatic(dsl_f.getModifiers()) && !Modifier.isFinal(dsl_f.getModifiers()))
				dsl_ret.add(dsl_f);
		}
		return dsl_ret;
	}

	// ---------------------------------------------------------------- misc

	/**
	 * Base64-decodes in_len bytes of byr_in (line breaks and PEM "-----" lines are skipped) into
	 * out[0], the length into out_len[0]. Returns the length (&gt; 0) or -1 when the input is no
	 * Base64.
	 */
	public static int ConBTHe(byte[] byr_in, int in_len, byte[][] out, int[] out_len) {
		try {
			String strl_in = new String(byr_in, 0, in_len, "ISO-8859-1");
			StringBuilder dsl_sb = new StringBuilder();
			for (String strl_line : strl_in.split("\r?\n|\r")) {
				if (!strl_line.trim().startsWith("-----"))
					dsl_sb.append(strl_line.trim());
			}
			byte[] byl_out = Base64.getDecoder().decode(dsl_sb.toString());
			out[0] = byl_out;
			out_len[0] = byl_out.length;
			return byl_out.length;
		} catch (Exception e) {
			Log.ds_log.m_log(null, 900, "ConBTHe: no Base64 data: " + e.getMessage(), null, null);
			return -1;
		}
	}

	/** prepares an accepted connection of the owner for use and returns the socket to use */
	public static Socket m_get_server_socket_tcp(Socket ds_socket, String str_owner) throws IOException {
		ds_socket.setTcpNoDelay(true);
		ds_socket.setKeepAlive(true);
		Log.ds_log.m_log(null, 500, str_owner + ": connection from " + ds_socket.getRemoteSocketAddress(), null, null);
		return ds_socket;
	}
}
