package hob.wsp.assist;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.tools.PNode;

/**
 * Stand-in for the page of the administration program that monitors a WSP agent: logs in to the
 * database, connects to the agent of the given item through wsp_assist_client and sends the
 * commands named on the command line, printing each answer.
 * Usage: wsp_assist_admin startupfile=&lt;path&gt; &lt;DN of the agent&gt; [state|start|stop|restart|output|changed]...
 */
public class wsp_assist_admin {

	public static void main(String[] strr_args) throws Exception {
		HlSet[] dsr_set = new HlSet[1];
		PNode pn_connect = HlSetsvc.hConnect(null, null, new String[] { strr_args[0] }, null, dsr_set);
		wsp_assist_client dsl_client = new wsp_assist_client(dsr_set[0], pn_connect, strr_args[1]);
		connect_result dsl_res = dsl_client.m_connect_to_wsp_assistant();
		System.out.println("connected to " + dsl_res.m_get_address());
		for (int i = 2; i < strr_args.length; i++) {
			try {
				Object ds_answer = null;
				switch (strr_args[i]) {
					case "state": ds_answer = dsl_client.m_get_state_wsp(); break;
					case "start": ds_answer = dsl_client.m_start_wsp(); break;
					case "stop": ds_answer = dsl_client.m_stop_wsp(); break;
					case "restart": ds_answer = dsl_client.m_restart_wsp(); break;
					case "output": ds_answer = new String(dsl_client.m_get_output_wsp(), "8859_1"); break;
					case "changed": dsl_client.m_wsp_config_file_changed(); ds_answer = "ok"; break;
					default: ds_answer = "unknown command " + strr_args[i];
				}
				System.out.println(strr_args[i] + ": " + ((ds_answer instanceof PNode) ? "mgnt_running="
						+ ((PNode) ds_answer).readInt("mgnt_running", 0) : ds_answer));
			} catch (Exception dsl_e) {
				System.out.println(strr_args[i] + " refused: " + dsl_e.getMessage());
			}
		}
		dsl_client.m_disconnect();
		System.exit(0);
	}
}
