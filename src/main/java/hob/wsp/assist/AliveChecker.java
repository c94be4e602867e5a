/*
 * Watches one WSP process on its own thread: run blocks until the process exits, logs the exit
 * code with an optional PID, and then marks the owning WspInstance as not running, which leaves
 * the decision about a restart to WspInstance.m_set_is_running.
 */
package hob.wsp.assist;

import hob.hlc.util.Helpersrv;
import hob.tools.logging.Log;

/**
 * Class to check if the WSP process is still alive. 
 * If it is not alive, the WSP has crashed...
 */
public class AliveChecker extends Thread
{
    private WspInstance dsg_wsp_instance;
    private wsp_assistant dsg_wsp_agent;

    /**
     * Creates the checker for the given WSP instance.
     */
    public AliveChecker(WspInstance dsl_wsp_instance) throws Exception
    {
        this.dsg_wsp_instance = dsl_wsp_instance;
        this.dsg_wsp_agent = dsg_wsp_instance.m_get_wsp_assistant();
    }

    public void run()
    {
        try {
            long il_pid = wsp_assistant.m_get_pid(this.dsg_wsp_instance.m_get_process());
            String str_pid = "";
            // A PID of -1 leaves the suffix empty; otherwise, for example, 4711 yields " (PID
            // 4711)" after the exit code in both messages.
            if (il_pid != -1) str_pid = " (PID " + il_pid + ")";
            // blocks until the WSP process has terminated
            int in_exit_value = this.dsg_wsp_instance.m_get_process().waitFor();
            Log.ds_log.m_log(null,800,this.dsg_wsp_agent.ds_res.getString("\u6002") + 
                             java.lang.Integer.toString(in_exit_value) + str_pid , new Integer(1),null); 
          		this.dsg_wsp_agent.m_write_log(1,"	[WSP Agent] "
                           ,this.dsg_wsp_agent.ds_res.getString("\u6002") + 
                             java.lang.Integer.toString(in_exit_value) + str_pid);
            // bo_is_restart is passed as the prevent-restart argument, so no restart is requested
            // while that flag is still set.
            this.dsg_wsp_instance.m_set_is_running(false,this.dsg_wsp_instance.bo_is_restart);
            this.dsg_wsp_instance.m_set_process(null);
        }
        catch (InterruptedException dsl_e) {
            // This is reached when the wait is interrupted, as WspInstance.m_close does after
            // setting bo_closing; here the process reference is not cleared.
            Log.ds_log.m_log(null,800,"InterruptedException",new Integer(2),dsl_e);
            this.dsg_wsp_instance.m_set_is_running(false,this.dsg_wsp_instance.bo_is_restart);
            this.dsg_wsp_agent.m_write_log(1,"	[WSP Agent] "
                                          ,Helpersrv.m_stack_trace_to_string(dsl_e));
        }
    }

}
