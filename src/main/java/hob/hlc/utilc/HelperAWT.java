package hob.hlc.utilc;

import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Helpers for strings, files and windows.
 */
public class HelperAWT {

  /** 1408 gives "14.08" */
  public static String getStrVersion(int in_version) {
    int in_minor = Math.abs(in_version % 100);
    return (in_version / 100) + "." + (in_minor < 10 ? "0" : "") + in_minor;
  }

  /** places the component in the middle of the screen it is on */
  public static void centerCompToScreen(Component ds_comp) {
    if (ds_comp == null || GraphicsEnvironment.isHeadless())
      return;
    Rectangle ds_screen = (ds_comp.getGraphicsConfiguration() != null)
        ? ds_comp.getGraphicsConfiguration().getBounds()
        : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    Dimension ds_size = ds_comp.getSize();
    ds_comp.setLocation(ds_screen.x + Math.max(0, (ds_screen.width - ds_size.width) / 2),
                        ds_screen.y + Math.max(0, (ds_screen.height - ds_size.height) / 2));
  }

  /** replaces every str_from in str_in by str_to; null or empty str_from leave str_in as is */
  public static String replaceAll(String str_in, String str_from, String str_to) {
    if (str_in == null || str_from == null || str_from.length() == 0)
      return str_in;
    return str_in.replace(str_from, (str_to == null) ? "" : str_to);
  }

  /** @see #replaceAll */
  public static String replaceStringInString(String str_in, String str_from, String str_to) {
    return replaceAll(str_in, str_from, str_to);
  }

  /**
   * Splits str_in at each occurrence of str_delim.
   * @param bo_keep_empty true: two delimiters in a row give an empty token
   */
  public static Vector<String> tokenizeString(String str_in, String str_delim, boolean bo_keep_empty) {
    Vector<String> dsl_ret = new Vector<String>();
    if (str_in == null)
      return dsl_ret;
    int in_start = 0;
    while (true) {
      int in_pos = str_in.indexOf(str_delim, in_start);
      String str_token = (in_pos < 0) ? str_in.substring(in_start) : str_in.substring(in_start, in_pos);
      if (bo_keep_empty || str_token.length() > 0)
        dsl_ret.addElement(str_token);
      if (in_pos < 0)
        break;
      in_start = in_pos + str_delim.length();
    }
    return dsl_ret;
  }

  /** position of the first ch_sep not escaped by ch_esc, -1 if none */
  public static int getFirstSeparator(String str_in, char ch_sep, char ch_esc) {
    for (int i = 0; i < str_in.length(); i++) {
      char ch = str_in.charAt(i);
      if (ch == ch_esc)
        i++;
      else if (ch == ch_sep)
        return i;
    }
    return -1;
  }

  /** removes str_cut at the start and at the end of str_in ("\"a\"" gives "a") */
  public static String m_cut_lead_trail(String str_cut, String str_in) {
    if (str_in == null || str_cut == null || str_cut.length() == 0)
      return str_in;
    if (str_in.startsWith(str_cut))
      str_in = str_in.substring(str_cut.length());
    if (str_in.endsWith(str_cut))
      str_in = str_in.substring(0, str_in.length() - str_cut.length());
    return str_in;
  }

  /**
   * true when str_val is an int from str_min to str_max (a null bound is not checked)
   * @param inr_val receives the value when valid, may be null
   */
  public static boolean m_is_str_to_int_valid(String str_val, String str_min, String str_max, int[] inr_val) {
    try {
      int in_val = Integer.parseInt(str_val.trim());
      if (str_min != null && in_val < Integer.parseInt(str_min))
        return false;
      if (str_max != null && in_val > Integer.parseInt(str_max))
        return false;
      if (inr_val != null)
        inr_val[0] = in_val;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads a file.
   * @param ds_parent not used for messages when bo_show_msg is false
   * @param bo_show_msg true: an error is shown to the user
   * @param bo_throw true: an error is thrown, false: null is returned
   * @param in_max_len > 0: at most this many bytes are read
   */
  public static byte[] getFileContent(String str_path, Component ds_parent, boolean bo_show_msg,
                                      boolean bo_throw, int in_max_len) throws Exception {
    try {
      byte[] byr_ret = Files.readAllBytes(new File(str_path).toPath());
      if (in_max_len > 0 && byr_ret.length > in_max_len)
        byr_ret = java.util.Arrays.copyOf(byr_ret, in_max_len);
      return byr_ret;
    } catch (IOException ds_e) {
      Log.ds_log.m_log(null, 800, "Cannot read file " + str_path, new Integer(2400), ds_e);
      if (bo_show_msg)
        JDlgShowMsg.swingMsgBox(null, true, "Error", "Cannot read file " + str_path + ": "
            + HelperExcep.m_get_exception_msg(ds_e), 4, null, null);
      if (bo_throw)
        throw ds_e;
      return null;
    }
  }

  /** the file parsed as PNode, null when it cannot be read or parsed */
  public static PNode getFileAsPnode(String str_path) {
    try {
      byte[] byr_data = getFileContent(str_path, null, false, false, 0);
      return (byr_data == null) ? null : new PNode(byr_data);
    } catch (Exception ds_e) {
      Log.ds_log.m_log(null, 800, "Cannot parse file " + str_path, new Integer(2401), ds_e);
      return null;
    }
  }

  /**
   * Writes the file, replacing its content.
   * @param bo_create_dirs true: missing parent folders are created
   * @param in_flags reserved, 0
   */
  public static void writeFile(String str_path, byte[] byr_data, boolean bo_create_dirs, int in_flags) throws IOException {
    m_write(str_path, byr_data, 0, byr_data.length, false, bo_create_dirs);
  }

  /**
   * Writes in_len bytes from in_off to the file; missing parent folders are created.
   * @param bo_append true: added at the end of the file
   * @param in_flags reserved, 0
   */
  public static void writeFile(String str_path, byte[] byr_data, int in_off, int in_len, boolean bo_append, int in_flags) throws IOException {
    m_write(str_path, byr_data, in_off, in_len, bo_append, true);
  }

  private static void m_write(String str_path, byte[] byr_data, int in_off, int in_len, boolean bo_append,
                              boolean bo_create_dirs) throws IOException {
    File ds_file = new File(str_path);
    File ds_parent = ds_file.getAbsoluteFile().getParentFile();
    if (bo_create_dirs && ds_parent != null && !ds_parent.isDirectory() && !ds_parent.mkdirs())
      throw new IOException("Cannot create folder " + ds_parent);
    try (FileOutputStream ds_out = new FileOutputStream(ds_file, bo_append)) {
      ds_out.write(byr_data, in_off, in_len);
    }
  }
}
