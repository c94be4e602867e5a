package hob.wsp.assist;

import hob.hlc.HlSet;
import hob.hlc.util.MonClient;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.HelperExcep;
import hob.hlc.utilc.HlSetUtil;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

/**
 * <p>Class which is used to connect to WSP-Assistant.</p>
 * This class serves as interface for methods of Monclient .
 * */
public class wsp_assist_client
{
	private MonClient dsg_monclient;
	private HlSet dsg_hlSet;
	private String strg_id;
	private PNode pn_ea_connect;
	private PNode pn_moni_conn;

	
	/**
	 * Writes "secure" into the caller's node, so the change is visible outside this object.
	 */
	public wsp_assist_client (HlSet dsl_hlSet, PNode pn_ea_connect_in, String strl_id) throws Exception
	{
		dsg_hlSet = dsl_hlSet;
		pn_ea_connect = pn_ea_connect_in;
		strg_id = strl_id;

		boolean bo_secure = true; //try always SSL
		pn_ea_connect.writeBool ("secure", bo_secure, false);
		Log.ds_log.m_log (null, 800, "WSP_ASSIST_CLIENT, v" + HelperAWT.getStrVersion (1008) + (bo_secure ? " (SSL)" : ""), new Integer (13), null);
		dsg_monclient = new MonClient ();
	}    

    
	/**
	 * Tries to connect to WSP-Assistant and returns its connection data
	 * @return connect_result
	 */
	public connect_result m_connect_to_wsp_assistant () throws Exception
	{
		PNode pn_monitor = HlSetUtil.getAttribsAsPNode_stat (dsg_hlSet, strg_id, "monitor.hxml", 0, true, false);
		if (pn_monitor == null)
		{
			throw new Exception ("File 'monitor.hxml' could not be read for WSP-Assistant. WSP-Assistant seems to be stopped.");		    
		}

		if (pn_monitor.readString ("aid", null) == null)
		{
			throw new Exception ("Cannot connect to WSP assistant: " + "No AID specified.");
		}
		// Kept in a field because m_restart_wsp() reconnects with it. This method must therefore
		// succeed before a restart.
		pn_moni_conn = Helper.m_create_monclient_data (pn_monitor, pn_ea_connect);
		PNode pn_ret = null;
		String str_moni_ip = pn_moni_conn.readString ("own_ip", "");
		if (str_moni_ip == null || str_moni_ip.equals (""))
		{
			throw new Exception ("Cannot connect to WSP assistant: " + "No destination IP address specified.");
		}
		int in_port = pn_moni_conn.readInt ("own_port", -1);
		if (in_port == -1)
		{
			throw new Exception ("Cannot connect to WSP assistant: " + "No port specified.");
		}
		// Uses the same port that was checked for -1 above.
		String str_address = str_moni_ip + ":" + pn_moni_conn.readInt ("own_port", -1);
		String str_msg = "Cannot connect to WSP assistant: " + pn_monitor.readString ("name", "") + "; ";
		try
		{
			// Any Throwable here is only added to the message. A null result or an exception both
			// end in the exception below.
			pn_ret = dsg_monclient.connect (pn_moni_conn);
		}
		catch (Throwable ds_exc)
		{
			ds_exc.printStackTrace();
			str_msg += (str_address + " " + HelperExcep.m_get_exception_msg (ds_exc) + " ");
		}
		if (pn_ret == null)
		{
			str_msg += ".\nCheck whether it is running and the correct host address is passed in command line of WSP assistant." ;
			throw new Exception (str_msg);
		}        

		// The secured flag is true exactly when CHM.vRD_VPN is not null.
		return new connect_result (pn_ret, str_address, /*bo_secured*/ CHM.vRD_VPN != null);
	}


	/**
	 * Send command 'Start WSP' to WSP-Assistant and returns its state
	 * @return PNode
	 */
	public PNode m_start_wsp () throws Exception
	{
		// The reply from MonClient is wrapped in a new PNode.
		return new PNode (dsg_monclient.m_start_wsp ());         
	}

	/**
	 * Send command 'Stop WSP' to WSP-Assistant and returns its state
	 * @return PNode
	 */
	public PNode m_stop_wsp () throws Exception
	{
		return new PNode (dsg_monclient.m_stop_wsp ());         
	}

	/**
	 * Send command 'Restart WSP' to WSP-Assistant and returns its state
	 * @return PNode
	 */
	public PNode m_restart_wsp () throws Exception
	{
	    // When CHM.vRD_VPN is null, the session runs through WSP itself. A restart drops it, so no
	    // reply is awaited and the reconnect loop below is used.
	    boolean bo_connected_via_wsp = CHM.vRD_VPN == null;
	    if (!bo_connected_via_wsp)
	    {
	        return new PNode (dsg_monclient.m_restart_wsp (/*bo_available*/ true));
	    }
	    
	    //send the restart command without waiting for the response; errors are ignored
	    try
	    {
	        dsg_monclient.m_restart_wsp (/*bo_available*/ false);
	    }
		catch (Exception dsl_e1)
	    {
			Log.ds_log.m_log (null, 1000, "Ignored Exception", new Integer (1), dsl_e1);
	    }

		
	    //try to reconnect up to 6 times, waiting 5 seconds before each attempt
	    int in_count = 6;
	    // In the worst case this sleeps 6 × 5 s = 30 s, plus connect time, before giving up.
	    while (in_count > 0)
	    {
	        try
            {
                Thread.sleep (5000);
            }
            catch (InterruptedException dsl_e)
            {
            }
	        
    		Log.ds_log.m_log (null, 800, "try to reconnect to WSP", new Integer (3), null);
	        in_count--;
	        try
            {
	            dsg_monclient.connect (pn_moni_conn); 
	            // On success the current state is returned, not a reply to the restart command.
	            return m_get_state_wsp ();
            }
	        catch (Throwable dsl_e)
	        {
    			Log.ds_log.m_log (null, 1000, "Exception", new Integer (2), dsl_e);
	        }
	    }
	    throw new Exception ("Restart of WSP: Connecting to WSP failed.");	        
	}

	
	/**
	 * Send command 'Get state' to WSP-Assistant and returns its state
	 * @return PNode
	 */
	public PNode m_get_state_wsp () throws Exception
	{
		return dsg_monclient.getState ();         
	}

	
	/**
	 * Send command 'Get output' to WSP-Assistant and returns its output stream
	 * which is captured from executed WSP binary
	 * @return byte array
	 */
	public byte [] m_get_output_wsp () throws Exception
	{
		return dsg_monclient.getOutput ();         
	}
	
	
	/**
	 * Disconnect from WSP-Assistant
	 */
	public void m_disconnect () throws Exception
	{
		dsg_monclient.disconnect ();         
	}


	/**
	 * Inform WSP-Assistant that WSP-config file has been changed
	 */
	public void m_wsp_config_file_changed () throws Exception
	{
		dsg_monclient.m_wsp_config_file_changed ();         
	}

}
