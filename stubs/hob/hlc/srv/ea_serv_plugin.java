package hob.hlc.srv;

import hob.tools.PNode;

import java.util.Hashtable;

/**
 * Stand-in for the plug-in interface of the EA server: the base class of every plug-in the
 * server loads (here the WSP agent). The host calls m_transfer, then m_start, and m_stop on exit.
 */
public abstract class ea_serv_plugin {

	public abstract void m_transfer(Hashtable ht_transfer);

	public abstract void m_start(String str_params, String str_install_dir) throws Exception;

	public abstract void m_restart(String[] strr_args, PNode ds_pn_params_in) throws Exception;

	public abstract void m_stop() throws Exception;
}
