package hob.wsp.assist;

import hob.hlc.srv.sipset;
import hob.hlc.util.Helpersrv;
import hob.hlc.utilc.HelperExcep;
import hob.tools.CHM;
import hob.tools.logging.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class for InternalListener objects. These objects sitting on listening sockets and accept()ing connections. 
 */
public class InternalListener extends Thread 
{
  private wsp_assistant dsg_wsp_assistant;
	private ServerSocket dsg_internal_serv_sock = null;
	
	/**
	 * Creates the listener on the first free local port starting at in_port_start.
	 */
	public InternalListener(wsp_assistant dsl_wsp_assistant,int in_port_start) 
                                                                  throws Exception
	{
		this.dsg_wsp_assistant = dsl_wsp_assistant;
		this.dsg_internal_serv_sock = m_create_internal_listen(in_port_start);		
	}
	
	/**
	 * Creates the internal listen socket on the loopback address
	 * 
	 * @param in_port_start start of the portrange to be used
	 * @return ServerSocket the listen socket
	 * @throws Exception on error
	 */
	private ServerSocket m_create_internal_listen(int in_port_start)throws Exception	
	{
		int in_port = in_port_start;

		// Tries each port from in_port_start upward, and the first successful bind returns at once
		// with a backlog of 50.
		while (in_port <= 65535)
		{
			try	{
      	  this.dsg_wsp_assistant.m_write_log(2,"	[WSP Agent] ",
          "Creation of internal listen socket on port " + in_port);
			  return sipset.m_create_server_socket(in_port, 50
				            , InetAddress.getByName("127.0.0.1"), true);
			}
			catch(Exception ds_e)	{
				Log.ds_log.m_log(null ,1000 ,"Exception" , new Integer(4) ,ds_e);   
			  dsg_wsp_assistant.m_write_log(0,"	[WSP Agent] ",
			  "Creation of internal listen socket failed on port " + in_port + ": " 
			                                   + HelperExcep.m_get_exception_msg(ds_e));
				in_port++;
							
				// After a failure on port 65534, in_port becomes 65535 and the no-port message
				// goes to m_writelog_and_throw_exception; for example, a start of 65530 probes
				// 65530 to 65534 before that call.
				if (in_port==65535)	dsg_wsp_assistant.m_writelog_and_throw_exception(
			                     "Creation of internal listen socket failed - no port available.");			    
			}			
		}
		
		// Reached when in_port exceeds 65535 without a successful bind, for instance when
		// in_port_start is already above 65535.
		throw new Exception("Creation of internal listen socket failed");
	}
	
	/**
	 * Accepting Thread for Socket Connections (Mulitple Accepting)
	 */	
	public void run()
	{	
    String str_info
      = "Accepting thread for internal connections started on port " + m_get_port();
		dsg_wsp_assistant.m_write_log(3,"	[WSP Agent] ",str_info);
    Log.ds_log.m_log(null,1000,str_info,new Integer(2),null);
		Socket dsl_socket;
		
		try	{		
			while(true)
			{
				dsl_socket = null;
				try	{
					dsl_socket = dsg_internal_serv_sock.accept();				
					// The remote address and port are taken from the raw accepted socket before
					// wrapping and are passed on as the connection label.
					String str_socket_ip = dsl_socket.getInetAddress().getHostAddress() 
                                + ":" + dsl_socket.getPort();
					this.dsg_wsp_assistant.m_write_log(3,"	[WSP Agent] "
                              ,"TCP-connection established from machine " + str_socket_ip);  
					try	{
						// If wrapping fails, the error is only logged and the unwrapped accepted
						// socket is registered instead.
						dsl_socket = CHM.m_get_server_socket_tcp(dsl_socket,"WSPAgent");
					}catch(Exception dsl_e)	{
						this.dsg_wsp_assistant.m_write_log(3,"	[WSP Agent] "
                        ,Helpersrv.m_stack_trace_to_string(dsl_e)); 								
					}
					
					// The table is shared with wsp_assistant, so every put and remove here locks
					// on the table object itself.
					synchronized(wsp_assistant.dsg_ht_assist_conn) {	 										
						wsp_assistant.dsg_ht_assist_conn.put( dsl_socket
                                                  , new assist_conn(dsg_wsp_assistant,dsl_socket,str_socket_ip) ); 
					} 
				}
				catch(IOException dsl_e)	{
					Log.ds_log.m_log(null ,1000 ,"Exception" ,new Integer(5) ,dsl_e);
                    this.dsg_wsp_assistant.m_write_log(0,"	[WSP Agent] ",
                              Helpersrv.m_stack_trace_to_string(dsl_e)); 									
					// If the failure came after accept, the socket's entry is removed and the
					// socket is closed; when accept itself threw, dsl_socket is still null and
					// nothing is cleaned up.
					if (dsl_socket != null)	{
						synchronized (wsp_assistant.dsg_ht_assist_conn) {
							wsp_assistant.dsg_ht_assist_conn.remove(dsl_socket);
						}
						dsl_socket.close();
						dsl_socket = null;
					}
				}
			}
		}
		catch (Exception ds_e)	{
			this.dsg_wsp_assistant.m_write_log(0,"	[WSP Agent] ",
			              "Accept failed: " + HelperExcep.m_get_exception_msg(ds_e) + "  " 
                                            + Helpersrv.m_stack_trace_to_string(ds_e));														
		}
		finally	{
			m_close_listening(); 								
		}
	}
	
	public void m_close_listening()
	{
		try	{
			// The field is set to null after closing, so a second call does nothing, and any error
			// from close is ignored.
			if (this.dsg_internal_serv_sock!=null)	{
				this.dsg_internal_serv_sock.close();
				this.dsg_internal_serv_sock=null;
			}
		}catch(Exception ds_e){}		
	}
	
	protected String m_get_ip()	{
	  return this.dsg_internal_serv_sock.getInetAddress().getHostAddress();
	}
	
	/**
	 * Both getters need the socket still set, because m_close_listening sets it to null.
	 */
	protected int m_get_port()	{
		return this.dsg_internal_serv_sock.getLocalPort();
	}	
	
}
