package hob.wsp.assist;

import hob.tools.logging.Log;

import java.io.IOException;

public class WspInstance{
  private wsp_assistant dsg_wsp_assistant;
  private Process dsg_process;
  private AliveChecker dsg_alive_checker;
  /**
   * Starts true. Only a call to m_set_is_running, for example from the AliveChecker when the
   * process exits, clears it.
   */
  private volatile boolean bo_is_running = true;
  private volatile boolean bo_is_listening;
  /**
   * Stays true until m_wait_for_wsp_to_start succeeds. While it is true, a process exit never
   * triggers a restart.
   */
  private volatile boolean bo_is_starting = true;
  public volatile boolean bo_closing = false;
  public volatile boolean bo_is_restart;

  /**
  * output- and error-stream of wsp
  */
  public stream_reader dsg_stream_reader_out; 
  public stream_reader dsg_stream_reader_err; 


  /**
  * Object which represents a WSP-Instance.
  */
  public WspInstance( wsp_assistant dsl_wsp_assistant
                    , Process dsl_process
                    , boolean bol_is_restart)
                                                              throws Exception {
    // Parameter setzen
    this.m_set_wsp_assistant(dsl_wsp_assistant);
    // The process and the assistant must be set before the AliveChecker is created and started,
    // because it reads both at once.
    this.m_set_process(dsl_process);
    this.bo_is_restart = bol_is_restart;
    
    // AliveChecker starten
    this.dsg_alive_checker = new AliveChecker(this);
    this.dsg_alive_checker.start();
    // Stream-reader starten
    this.dsg_stream_reader_out
       = new stream_reader(this.dsg_process.getInputStream(), "Output", dsg_wsp_assistant.str_path_output_file);
    this.dsg_stream_reader_out.start();
    this.dsg_stream_reader_err
       = new stream_reader(this.dsg_process.getErrorStream(), "Error", dsg_wsp_assistant.str_path_output_file);
    this.dsg_stream_reader_err.start();
  }
  
  public void m_wait_for_wsp_to_start() throws Exception{
      // Warten bis WSP running ist ...
      int in_count = 30; // Wartezeit auf den Start des WSPs
      int in_count_start = in_count;
      // Waits at most 30 one-second steps and stops early as soon as either reader has seen its
      // search string.
      while (in_count > 0 && this.m_is_running()) {
        try { Thread.sleep(1000); } catch (Exception e){}
        --in_count;
        // Abbruch, sobald ein Stream-reader seinen Suchstring gefunden hat
        if (this.dsg_stream_reader_out.m_search_string_was_found()
        ||  this.dsg_stream_reader_err.m_search_string_was_found())
        {
          break;
        }
      }
      if (in_count <= 0) {
        throw new Exception("161111: WSP did not start in expected time " +
                                "(" + in_count_start + "seconds).");
      }

      // Ein paar Sekunden warten, dann die WspInstance als laufend setzen
      String str_msg = "Wait 3 seconds for WSP to completly start.";
      Log.ds_log.m_log(null,800,str_msg,new Integer(1),null);
      this.m_get_wsp_assistant().m_write_log(3,"	[WSP Agent] ",str_msg);
      try { Thread.sleep(3000); } catch (Exception e){}
      // During these 3 seconds the AliveChecker clears bo_is_running if the process exits, which
      // is caught here.
      if (!this.m_is_running()) {
        throw new Exception("161277: WSP terminated during "
                          + "start procedure.");
      }

      // Setzen als laufend
      this.m_set_is_running(true, false);
      this.m_set_is_starting(false);
      this.m_set_is_listening(true);
      // Clearing the restart flag means a later exit reaches m_set_is_running with prevent=false,
      // so a restart can follow.
      this.bo_is_restart = false;
  }
  
  
  public void m_close(){
      // Set before destroy so that the AliveChecker's exit handling does not start a restart.
      this.bo_closing = true;
      try{
        if(this.m_get_process()!=null){
          this.m_get_process().destroy();
          this.m_set_process(null);
        }
        if(dsg_stream_reader_out!=null){
          dsg_stream_reader_out.ds_instream.close();
        }
        if(dsg_stream_reader_err!=null){
          dsg_stream_reader_err.ds_instream.close();
        }
        if(this.dsg_alive_checker!=null){
          // Interrupting stops the AliveChecker if it is still blocked in waitFor.
          this.dsg_alive_checker.interrupt();
        }   
      }catch(IOException dsl_e){
        Log.ds_log.m_log(null,800,"IOException",new Integer(5),dsl_e);   
      }
  }
  
  /**
  * Returns whether the WSP is in state running.
  */
  public boolean m_is_running(){
    return bo_is_running;
  }

  /**
  * @param bo_is_running     True:  Set to State running
  *                          False: Set to State not running
  * @param bo_prevent_wsp_restart True:  do not try to restart WSP
  */
  public void m_set_is_running( boolean bo_is_running
                              , boolean bo_prevent_wsp_restart) {
    // Only a change to not running goes further. A restart is attempted only if the WSP is not
    // starting, no shutdown is in progress, the restart is not prevented and the instance is not
    // closing.
    this.bo_is_running = bo_is_running;

    if (this.bo_is_running) {
      return;
    }

    // Any stop also marks the WSP listeners as ended.
    if (this.m_get_is_listening() ) {
      this.m_set_is_listening(false);
    }
    
    if (this.m_is_starting()) {
      String str_msg = "Do not launch a restart of WSP, "
                          + "we are in state 'STARTING'";
      Log.ds_log.m_log(null,800,str_msg,new Integer(2),null);
      this.m_get_wsp_assistant().m_write_log(3,"	[WSP Agent] ",str_msg);
      return;
    }

    if (this.m_get_wsp_assistant().bo_shutdown_in_progress ) {
      String str_msg = "Do not launch a restart of WSP, "
                          + "we are in state 'SHUTDOWN'";
      Log.ds_log.m_log(null,800,str_msg,new Integer(222),null);
      this.m_get_wsp_assistant().m_write_log(3,"	[WSP Agent] ",str_msg);
      return;
    }

    if (bo_prevent_wsp_restart) {
            return;
    }

    if (this.bo_closing) {
            return;
    }
    // Try to restart the WSP
    this.m_get_wsp_assistant().m_wsp_is_down_try_restart();
  }

  public Process m_get_process() {
    return dsg_process;
  }

  public void m_set_process(Process dsl_process){
    this.dsg_process = dsl_process;
  }
  
  public wsp_assistant m_get_wsp_assistant() {
    return dsg_wsp_assistant;
  }
  
  private void m_set_wsp_assistant(wsp_assistant dsl_wsp_assistant){
    this.dsg_wsp_assistant = dsl_wsp_assistant;
  }
  
  /**
   * Methode zum festlegen, ob die WSP Listen gestartet sind
   * 
   * @param bo_is_it true wenn Listen gestartet sind, false für beendete Listen
   */
  public void m_set_is_listening(boolean bo_is_it){
    this.bo_is_listening = bo_is_it;
  }

  /**
   * Methode zum testen, ob die WSP Listen gestartet sind
   * 
   * @return boolean true wenn Listen gestartet sind, false für beendete Listen
   */  
  public boolean m_get_is_listening(){
    return this.bo_is_listening;
  }    

  private boolean m_is_starting() {
    return this.bo_is_starting;
  }

  private void m_set_is_starting(boolean bo_is_starting) {
    this.bo_is_starting = bo_is_starting;
  }
  
}
