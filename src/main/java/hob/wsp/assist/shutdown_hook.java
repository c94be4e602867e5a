/*
 * Marks the agent as shutting down by setting bo_shutdown_in_progress, the same flag m_stop_wsp
 * sets to avoid restarts. It then logs the shutdown and destroys and clears ds_proc_ibipgw08 when
 * a process is held.
 */
package hob.wsp.assist;

import hob.tools.logging.Log;

public class shutdown_hook extends Thread {
    
    wsp_assistant ds_wsp_assistant = null;
    
    public shutdown_hook(wsp_assistant dsl_wsp_assistant) {
        ds_wsp_assistant = dsl_wsp_assistant;
    }

    public void run() {
        ds_wsp_assistant.bo_shutdown_in_progress = true;
        ds_wsp_assistant.m_write_log(3, "\t[WSP Agent] ShutDownHook", "WSP Agent is shutting down");
        Log.ds_log.m_log(null, 800, "WSP Agent is shutting down", new Integer(2), null);

        if (ds_wsp_assistant.ds_proc_ibipgw08 != null) {
            ds_wsp_assistant.ds_proc_ibipgw08.destroy();
            ds_wsp_assistant.ds_proc_ibipgw08 = null;
        }

    }
    
}
