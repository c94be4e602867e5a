package hob.hlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hob.hlc.util.MonClient;
import hob.hlc.utilc.Helper;
import hob.tools.CHM;
import hob.tools.PNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The EA packets of MonClient (client) and of the agent's side (assist_conn reads and answers
 * with the same HlSet helpers, played here by a small server).
 */
class HlSetTest {

	/** reads one packet the way assist_conn does: total length first, then the rest */
	private static byte[] m_read_packet(DataInputStream ds_in) throws IOException {
		byte[] byr_len = new byte[4];
		ds_in.readFully(byr_len);
		int in_total = HlSet.readIntFromHOBHeader(byr_len, 0);
		byte[] byr_all = Arrays.copyOf(byr_len, in_total);
		ds_in.readFully(byr_all, 4, in_total - 4);
		return byr_all;
	}

	@Test
	@Timeout(30)
	void monClientAndAgentSideReadEachOther() throws Exception {
		Vector<String> dsl_seen = new Vector<String>();
		try (ServerSocket ds_ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			ds_ss.setSoTimeout(20000);
			CompletableFuture<Void> ds_server = CompletableFuture.runAsync(() -> {
				try (Socket ds_s = ds_ss.accept()) {
					ds_s.setSoTimeout(20000);
					DataInputStream ds_in = new DataInputStream(ds_s.getInputStream());
					OutputStream ds_out = ds_s.getOutputStream();
					while (true) {
						byte[] byr_p = m_read_packet(ds_in);
						int in_cmd = HlSet.readIntFromHOBHeader(byr_p, 20);
						dsl_seen.add("v" + HlSet.readIntFromHOBHeader(byr_p, 8) + " cmd " + in_cmd);
						if (in_cmd == 4097) {
							// as assist_conn.m_conn_monclient
							PNode pn_in = new PNode(byr_p, 28, HlSet.readIntFromHOBHeader(byr_p, 24));
							dsl_seen.add(pn_in.readString("user", "") + "/" + pn_in.readInt("aid", 0));
							ds_out.write(HlSet.m_create_ea_protocol_data("", "8859_1", 2115, 4097, false));
							// as connection_checker: a check without data, answered by the receiver thread
							ds_out.write(HlSet.m_create_ea_protocol_data(null, 2115, 10, false));
						} else if (in_cmd == 4123) {
							ds_out.write(HlSet.m_create_ea_protocol_data("WSP seems to be already down", "8859_1", 2115, in_cmd, true));
						} else if (in_cmd == 8) {
							ds_out.write(HlSet.m_create_ea_protocol_data("", "8859_1", 2115, in_cmd, false));
							return;
						} else if (in_cmd != 10) {
							// as the default branch of assist_conn
							ds_out.write(HlSet.m_create_ea_protocol_data("\u7111: 0x" + Integer.toHexString(in_cmd), "8859_1", 2115, in_cmd, true));
						}
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});

			// monitor.hxml as the agent writes it, connect data as wsp_assist_client builds it
			PNode pn_monitor = new PNode("status", null);
			pn_monitor.writeString("own_ip", "127.0.0.1", "");
			pn_monitor.writeInt("own_port", ds_ss.getLocalPort(), -1);
			pn_monitor.writeInt("aid", 4711, 0);
			PNode pn_ea = new PNode();
			pn_ea.writeString("user", "admin", "");
			MonClient ds_mc = new MonClient();
			PNode pn_ret = ds_mc.connect(Helper.m_create_monclient_data(pn_monitor, pn_ea));
			assertEquals("127.0.0.1", pn_ret.readString("ishostip", ""));

			// the receiver thread answers the check by itself
			for (int i = 0; i < 200 && !dsl_seen.contains("v1408 cmd 10"); i++)
				Thread.sleep(50);
			String str_key_text = CHM.getResourceBundle("hob.hlc.res.RcHlSet", null).getString("\u7111");
			Exception ds_e = assertThrows(Exception.class, () -> ds_mc.getOutput());
			assertEquals(str_key_text + " : 0x101f", ds_e.getMessage());
			ds_e = assertThrows(Exception.class, () -> ds_mc.getState());
			assertEquals("WSP seems to be already down", ds_e.getMessage());
			ds_mc.disconnect();
			ds_server.get(20, TimeUnit.SECONDS);
		}
		assertEquals(Arrays.asList("v1408 cmd 4097", "admin/4711", "v1408 cmd 10", "v1408 cmd 4127",
				"v1408 cmd 4123", "v1408 cmd 8"), dsl_seen);
	}
}
