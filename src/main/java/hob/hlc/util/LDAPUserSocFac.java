/*
 * Picks one SSL socket factory when it is built and passes every socket and cipher-suite call to
 * it unchanged. That factory is the platform default, or one built on a trust store loaded from
 * the named file. Since getDefault builds a new instance each time, the file is read again on each
 * call.
 */
package hob.hlc.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory of the LDAPS connections (named in the JNDI environment, JNDI calls
 * getDefault). The server certificate is checked against the trust store named by the system
 * properties javax.net.ssl.trustStore / trustStorePassword / trustStoreType as they are at the
 * time of the connection; without them against the default trust store of Java.
 */
public class LDAPUserSocFac extends SSLSocketFactory {

  /**
   * The factory that every override delegates to, set once in the constructor.
   */
  private final SSLSocketFactory dsg_fac;

  public LDAPUserSocFac() throws Exception {
    String str_store = System.getProperty("javax.net.ssl.trustStore");
    // A null or empty path returns early with the platform default factory, and no key store is
    // loaded.
    if (str_store == null || str_store.length() == 0) {
      dsg_fac = (SSLSocketFactory) SSLSocketFactory.getDefault();
      return;
    }
    // An explicit trustStoreType wins. Otherwise a path ending in .p12 in any case (e.g.
    // certs.P12) gives PKCS12, and any other path gives the key store's default type.
    KeyStore dsl_ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType",
        str_store.toLowerCase().endsWith(".p12") ? "PKCS12" : KeyStore.getDefaultType()));
    String str_pw = System.getProperty("javax.net.ssl.trustStorePassword");
    // The stream is closed even when load fails on a wrong password or a wrong format.
    try (InputStream dsl_in = new FileInputStream(str_store)) {
      dsl_ks.load(dsl_in, (str_pw == null) ? null : str_pw.toCharArray());
    }
    TrustManagerFactory dsl_tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    dsl_tmf.init(dsl_ks);
    SSLContext dsl_ctx = SSLContext.getInstance("TLS");
    // Null key managers and a null random source leave those to SSLContext's defaults; only the
    // trust decisions come from the loaded store.
    dsl_ctx.init(null, dsl_tmf.getTrustManagers(), null);
    dsg_fac = dsl_ctx.getSocketFactory();
  }

  /** called by JNDI for each connection */
  public static SocketFactory getDefault() {
    // getDefault declares no checked exception, so any constructor failure (missing file, unknown
    // type, bad password) is rethrown unchecked with its cause kept.
    try {
      return new LDAPUserSocFac();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot set up SSL for LDAP: " + e, e);
    }
  }

  public String[] getDefaultCipherSuites() {
    return dsg_fac.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return dsg_fac.getSupportedCipherSuites();
  }

  /**
   * An unconnected socket, for callers that connect it later.
   */
  public Socket createSocket() throws IOException {
    return dsg_fac.createSocket();
  }

  /**
   * Layers TLS over an already connected socket; bo_auto_close decides whether closing the TLS
   * socket also closes ds_sock.
   */
  public Socket createSocket(Socket ds_sock, String str_host, int in_port, boolean bo_auto_close) throws IOException {
    return dsg_fac.createSocket(ds_sock, str_host, in_port, bo_auto_close);
  }

  public Socket createSocket(String str_host, int in_port) throws IOException {
    return dsg_fac.createSocket(str_host, in_port);
  }

  public Socket createSocket(String str_host, int in_port, InetAddress ds_local, int in_local_port) throws IOException {
    return dsg_fac.createSocket(str_host, in_port, ds_local, in_local_port);
  }

  public Socket createSocket(InetAddress ds_host, int in_port) throws IOException {
    return dsg_fac.createSocket(ds_host, in_port);
  }

  public Socket createSocket(InetAddress ds_host, int in_port, InetAddress ds_local, int in_local_port) throws IOException {
    return dsg_fac.createSocket(ds_host, in_port, ds_local, in_local_port);
  }
}
