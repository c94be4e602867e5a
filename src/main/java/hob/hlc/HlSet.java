package hob.hlc;

import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

/**
 * Access to the settings database (the instance API, implemented by LDAPSet) and the helpers of
 * the EA protocol.
 *
 * EA packet: every int is 4 bytes big-endian.
 *  0 total length of the packet, these 4 bytes included
 *  4 flags, 4 = negative answer
 *  8 version of the sender (major = version / 100)
 * 12 non-zero when data follows (count of data blocks)
 * 16 error code; a value > 255 is the key (one char) of a text in hob.hlc.res.RcHlSet
 * 20 command
 * 24 length of the first data block
 * 28 data
 * A packet without data is 28 bytes long with 0 at offsets 12 and 24.
 */
public abstract class HlSet {

  /** header length up to the length of the first data block */
  public static final int IN_HEADER_LEN = 24;
  /** flag at offset 4: negative answer */
  public static final int IN_FLAG_NEGATIVE = 4;

  /**
   * Reads the files (attributes) names of the item id.
   * @return per name a Vector of triples (id, dn, byte[] content or null), or null
   */
  public abstract Vector[] getfiles(String str_id, String[] strr_names, int[] inr_methods) throws Exception;

  /** Writes the files names of the item id; a null content deletes the file. */
  public abstract void putfiles(String str_id, String[] strr_names, byte[][] byrr_content) throws Exception;

  /** Executes the command in pn_cmd ("cmd" and its parameters) with the optional data. */
  public abstract byte[] hlGeneric(PNode pn_cmd, byte[] byr_data) throws Exception;

  public static int readIntFromHOBHeader(byte[] byr_data, int in_off) {
    return ((byr_data[in_off] & 0xff) << 24) | ((byr_data[in_off + 1] & 0xff) << 16)
         | ((byr_data[in_off + 2] & 0xff) << 8) | (byr_data[in_off + 3] & 0xff);
  }

  /** writes in_value at in_off and returns the same array */
  public static byte[] writeIntToHOBHeader(byte[] byr_data, int in_value, int in_off) {
    byr_data[in_off] = (byte)(in_value >>> 24);
    byr_data[in_off + 1] = (byte)(in_value >>> 16);
    byr_data[in_off + 2] = (byte)(in_value >>> 8);
    byr_data[in_off + 3] = (byte)in_value;
    return byr_data;
  }

  /**
   * Builds a packet from data blocks that each start with their own 4-byte length.
   * null or no blocks: a packet without data.
   */
  public static byte[] m_create_ea_protocol_data(byte[][] byrr_parts, int in_version, int in_command) {
    ByteArrayOutputStream dsl_out = new ByteArrayOutputStream();
    byte[] byr_header = new byte[IN_HEADER_LEN];
    dsl_out.write(byr_header, 0, IN_HEADER_LEN);
    int in_count = 0;
    if (byrr_parts != null) {
      for (int i = 0; i < byrr_parts.length; i++) {
        if (byrr_parts[i] == null)
          continue;
        dsl_out.write(byrr_parts[i], 0, byrr_parts[i].length);
        in_count++;
      }
    }
    if (in_count == 0)
      dsl_out.write(new byte[4], 0, 4);
    byte[] byr_ret = dsl_out.toByteArray();
    m_fill_header(byr_ret, in_version, in_command, in_count, false, 0);
    return byr_ret;
  }

  /** Builds a packet with one data block; null data gives a packet without data. */
  public static byte[] m_create_ea_protocol_data(byte[] byr_data, int in_version, int in_command, boolean bo_error) {
    return m_create_packet(byr_data, in_version, in_command, bo_error, 0);
  }

  /**
   * Builds a packet with the text as data. When the text of a negative answer starts with a
   * character > 255, that character is sent as error code: the reader shows the RcHlSet text of
   * this key and the rest of the text.
   */
  public static byte[] m_create_ea_protocol_data(String str_data, String str_charset, int in_version, int in_command, boolean bo_error) {
    if (str_data == null)
      return m_create_packet(null, in_version, in_command, bo_error, 0);
    int in_err = 0;
    if (bo_error && str_data.length() > 0 && str_data.charAt(0) > 255)
      in_err = str_data.charAt(0);
    byte[] byr_data;
    try {
      byr_data = str_data.getBytes(str_charset);
    } catch (UnsupportedEncodingException e) {
      byr_data = str_data.getBytes(StandardCharsets.ISO_8859_1);
    }
    return m_create_packet(byr_data, in_version, in_command, bo_error, in_err);
  }

  private static byte[] m_create_packet(byte[] byr_data, int in_version, int in_command, boolean bo_error, int in_err) {
    int in_len = (byr_data == null) ? 0 : byr_data.length;
    byte[] byr_ret = new byte[IN_HEADER_LEN + 4 + in_len];
    writeIntToHOBHeader(byr_ret, in_len, IN_HEADER_LEN);
    if (byr_data != null)
      System.arraycopy(byr_data, 0, byr_ret, IN_HEADER_LEN + 4, in_len);
    m_fill_header(byr_ret, in_version, in_command, (byr_data == null) ? 0 : 1, bo_error, in_err);
    return byr_ret;
  }

  private static void m_fill_header(byte[] byr_packet, int in_version, int in_command, int in_count, boolean bo_error, int in_err) {
    writeIntToHOBHeader(byr_packet, byr_packet.length, 0);
    writeIntToHOBHeader(byr_packet, bo_error ? IN_FLAG_NEGATIVE : 0, 4);
    writeIntToHOBHeader(byr_packet, in_version, 8);
    writeIntToHOBHeader(byr_packet, in_count, 12);
    writeIntToHOBHeader(byr_packet, in_err, 16);
    writeIntToHOBHeader(byr_packet, in_command, 20);
  }

  /**
   * Opens a connection to host:port; SSL (default JSSE factory) when su.secure.
   * "SOCKS": through the SOCKS proxy in CHM.vRD_VPN (host and port as first pair).
   */
  public static Socket getSocket(String str_host, int in_port, Startup su, String str_proxy_type) throws Exception {
    Socket dsl_socket;
    if ("SOCKS".equals(str_proxy_type)) {
      if (CHM.vRD_VPN == null || CHM.vRD_VPN.size() < 2)
        throw new Exception("No SOCKS proxy specified.");
      String str_proxy_host = String.valueOf(CHM.vRD_VPN.elementAt(0));
      int in_proxy_port = Integer.parseInt(String.valueOf(CHM.vRD_VPN.elementAt(1)).trim());
      dsl_socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(str_proxy_host, in_proxy_port)));
      dsl_socket.connect(InetSocketAddress.createUnresolved(str_host, in_port));
    } else {
      dsl_socket = new Socket(str_host, in_port);
    }
    if (su != null && su.secure) {
      try {
        dsl_socket = ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(dsl_socket, str_host, in_port, true);
        ((javax.net.ssl.SSLSocket)dsl_socket).startHandshake();
      } catch (Exception e) {
        dsl_socket.close();
        throw e;
      }
    }
    return dsl_socket;
  }

  /** the password in the LDAP form {SHA}base64(SHA-1 of the UTF-8 bytes) */
  public static String m_create_pw_sha(String str_password) {
    try {
      MessageDigest dsl_md = MessageDigest.getInstance("SHA-1");
      byte[] byr_hash = dsl_md.digest(str_password.getBytes(StandardCharsets.UTF_8));
      return "{SHA}" + Base64.getEncoder().encodeToString(byr_hash);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** 32-bit hash of the characters (FNV-1a), stable across runs; used for short unique names */
  public static int glUsHa32(char[] chr_in) {
    int in_hash = 0x811c9dc5;
    for (int i = 0; i < chr_in.length; i++) {
      in_hash ^= (chr_in[i] & 0xff);
      in_hash *= 0x01000193;
      in_hash ^= (chr_in[i] >>> 8);
      in_hash *= 0x01000193;
    }
    return in_hash;
  }

  /**
   * Gives the clear password of a password handed over by the EA server; the connection
   * service hands it over clear.
   * @return true, as the clear password is taken as it is
   */
  public static boolean AUrps2(char[] chr_password, char[] chr_user, char[][] chrr_out) {
    chrr_out[0] = m_decrypt_password(new String(chr_password), new String(chr_user)).toCharArray();
    return true;
  }

  /** @see #AUrps2 */
  public static String m_decrypt_password(String str_password, String str_user) {
    return str_password;
  }

}
