package hob.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the SSL library's listen socket: a JSSE SSL server socket with the settings of
 * hssldpro.
 */
public class hsslssoc {

	private SSLServerSocket ds_sock;

	public hsslssoc(hssldpro ds_pro, int in_port) throws IOException {
		this(ds_pro, in_port, 50, null);
	}

	public hsslssoc(hssldpro ds_pro, int in_port, int in_backlog, InetAddress ds_addr) throws IOException {
		ds_sock = (SSLServerSocket) ds_pro.ds_ctx.getServerSocketFactory().createServerSocket(in_port, in_backlog,
				ds_addr);
	}

	public Socket accept() throws IOException {
		return ds_sock.accept();
	}

	public int getLocalPort() {
		return ds_sock.getLocalPort();
	}

	public void close() throws IOException {
		ds_sock.close();
	}
}
