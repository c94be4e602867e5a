/*
 * Timer task that probes one assist_conn. It sends a command-10 request with no data, waits 15
 * seconds, and force-closes the connection if the connection thread has not flagged an answer in
 * that time.
 */
package hob.wsp.assist;

import hob.hlc.HlSet;

import java.util.TimerTask;

public class connection_checker extends TimerTask {

  private final int in_wait_for_response = 15*1000; // ms 

  private assist_conn ds_assist_conn = null;
  /**
   * Volatile because the connection thread sets it when command 10 arrives, while the timer thread
   * reads it.
   */
  public volatile boolean bo_response_received = false;

  // constructor
  public connection_checker(assist_conn dsl_assist_conn) {
    ds_assist_conn = dsl_assist_conn;
  }

  public void run(){

       // create package with request for response
       byte[] byr_check = HlSet.m_create_ea_protocol_data(null, 
                                      2115, 
                                      10, false);
       try {
           // The flag is cleared before sending, so only an answer to this probe counts.
           bo_response_received = false;
           ds_assist_conn.m_send_to_client(byr_check);
           // waiting for response
           try{Thread.sleep(in_wait_for_response); } catch(Exception e){;}
           if (bo_response_received == false){
               ds_assist_conn.m_do_write_log(0,"Client does not answer. It seems to be down.");
               ds_assist_conn.m_force_close(true);
           }

       } catch (Exception e) {
           e.printStackTrace();
       }
  } //end of: run()

}
