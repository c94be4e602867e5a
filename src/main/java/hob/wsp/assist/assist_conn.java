/*
 * Serves one dedicated WSP Agent client socket on its own thread. The constructor sets up the
 * streams and the read timeout, then starts the thread. run reads length-prefixed messages,
 * dispatches on the command number in each header, and writes one reply per command where a reply
 * is due. Until a connect passes the AID check and sets bo_connected, only connect and disconnect
 * are served. A connect also starts a Timer whose connection_checker probes the client through
 * m_send_to_client every five minutes and calls m_force_close when no answer comes. The handlers
 * start, stop and restart the listening WSP, report its state and console output, and read, write
 * or reload its configuration through the shared wsp_assistant.
 */
package hob.wsp.assist;

import hob.hlc.HlSet;
import hob.hlc.srv.EntprServer;
import hob.hlc.util.Helpersrv;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.HelperExcep;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.logging.Level;

/**
 * Diese Klasse nimmt die dedizierte Verbindung zum WSP Agent entgegen und fuehrt alle vom Client gestellten Auftraege aus.
 */

public class assist_conn extends Thread {

  /**
   * The shared assistant that supplies the WSP instances, the logging, the timeout, the file paths
   * and the table of live connections.
   */
  private wsp_assistant dsg_wsp_assistant = null;
  private String str_client_ip = null;
  private String str_user_name = null;
  private String str_owner = null;
  private Socket ds_socket = null;
  private DataInputStream ds_instream = null;
  private DataOutputStream ds_outstream = null;
  private Timer ds_timer = null;
  private connection_checker ds_conn_checker = null;
  private boolean bo_connected = false; // the last connect (4097) passed the AID check

  /**
   * str_user_name is still null here, so str_owner ends in "null" until a connect supplies the
   * user name. The thread starts last, so run sees every field already set.
   */
  public assist_conn(wsp_assistant dsl_wsp_assistant, Socket dsl_socket,
                     String str_socket_ip) throws IOException{
    dsg_wsp_assistant = dsl_wsp_assistant;
    ds_socket = dsl_socket;
    m_set_client_ip(str_socket_ip);
    str_owner = str_client_ip + "\t" + "[WSP Agent] " + str_user_name;

    ds_instream = new DataInputStream(ds_socket.getInputStream());   
    ds_outstream = new DataOutputStream(ds_socket.getOutputStream());

    // A read that blocks longer than in_timeout throws an InterruptedIOException
    // (SocketTimeoutException is a subclass). It is caught in run and ends the connection.
    ds_socket.setSoTimeout(dsg_wsp_assistant.in_timeout);

    start();
  } 

  /**
   * Each message begins with a 4-byte total length, and that length counts the 4 length bytes too.
   * Short reads are looped until every byte arrives, and any read that returns 0 or -1 ends the
   * connection.
   */
  public void run() {
    try {
      byte[] byr_all_data = null;
      byte[] byr_buf_leninfo = null;
      boolean bo_no_exit = true;

      while(true) {
        if (!bo_no_exit) break;
        if (bo_no_exit) {
            int in_sum_received = 0;
            byr_buf_leninfo = new byte[4];
            try {
                int in_curr_received = 0, in_outstanding = 0;
                // The length prefix may arrive in several pieces, so this loop reads until all 4
                // bytes are in.
                while (in_sum_received < 4) {
                    in_outstanding = 4 - in_sum_received;
                    in_curr_received = ds_instream.read(byr_buf_leninfo, in_sum_received, in_outstanding);
                    if (in_curr_received <= 0) {
                        bo_no_exit = false;
                        Log.ds_log.m_log("hob.ea_server", 800, str_owner + ": Remote peer closed connection", new Integer(107), null);
                        break;
                    } else {
                        if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER)) Log.ds_log.m_trace("hob.ea_server", str_owner + ": Receive TCP (first 4 bytes - length info)", byr_buf_leninfo, in_sum_received, in_curr_received);
                    }
                    in_sum_received += in_curr_received;
                 }
                 if (!bo_no_exit) break;
                 // Because the total includes the 4-byte prefix, any total below 4 is rejected as
                 // invalid.
                 int in_total_len = HlSet.readIntFromHOBHeader(byr_buf_leninfo, 0);
                 if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER)) Log.ds_log.m_log("hob.ea_server", 400, str_owner + ": Total length of data: " + in_total_len, new Integer(109), null);
                 if (in_total_len < in_sum_received) {
                     Log.ds_log.m_log("hob.ea_server", 800, str_owner + ": Invalid length of data: " + in_total_len, new Integer(109), null);
                     bo_no_exit = false;
                     break;
                 }
                 // The buffer starts at no more than 65536 bytes and doubles on demand up to the
                 // total, so a huge announced length is not allocated up front. For example, a
                 // total of 200000 gives buffers of 65536, then 131072, then 200000 bytes.
                 byr_all_data = new byte[Math.min(in_total_len, 65536)];
                 // The already-read length bytes stay at the front, so the header offsets used
                 // below count from the start of the length prefix.
                 System.arraycopy(byr_buf_leninfo, 0, byr_all_data, 0, in_sum_received);
                 while (in_total_len > in_sum_received) {
                    if (in_sum_received == byr_all_data.length) {
                        byr_all_data = Arrays.copyOf(byr_all_data, (int) Math.min(in_total_len, 2L * byr_all_data.length));
                    }
                    in_outstanding = in_total_len - in_sum_received;
                    if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER)) Log.ds_log.m_log("hob.ea_server", 400, str_owner + ": Waiting for outstanding data: " + in_outstanding + " bytes", new Integer(120), null);
                    // Each read is bounded both by the bytes still outstanding and by the free
                    // room left in the current buffer.
                    in_curr_received = ds_instream.read(byr_all_data, in_sum_received, Math.min(in_outstanding, byr_all_data.length - in_sum_received));
                    if ( in_curr_received <= 0) {
                        Log.ds_log.m_log("hob.ea_server", 800, str_owner + ": Remote peer closed connection", new Integer(108), null);
                        bo_no_exit = false;
                        break;
                    } else {
                        if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER)) Log.ds_log.m_trace("hob.ea_server", str_owner + ": Receive TCP (header and data) ", byr_all_data, in_sum_received, in_curr_received);
                    }
                    in_sum_received += in_curr_received;
                }
            } catch (java.io.InterruptedIOException e) {
                Log.ds_log.m_log("hob.ea_server", 900, str_owner + ": InterruptedIOException", new Integer(177), null);
                bo_no_exit = false;
                // continue returns to the loop top, where the cleared bo_no_exit breaks out, and
                // finally closes the connection.
                continue;
            }
        }
        if (!bo_no_exit) break;

        byte[] byr_send = null;
        // The version is read at offset 8 and its major number is version/100. For example, 2205
        // gives 22, which is above 21, so it is logged as invalid, but the command is still
        // processed.
        int in_vers_cl = HlSet.readIntFromHOBHeader(byr_all_data, 8);   // Version
        if (in_vers_cl/100 > 21)  // Major Number
            dsg_wsp_assistant.m_write_log(1, str_owner, "Client has invalid version number " + HelperAWT.getStrVersion(in_vers_cl));
        // The command number sits at offset 20 of the message.
        int in_comm_nr = HlSet.readIntFromHOBHeader(byr_all_data, 20);
        dsg_wsp_assistant.m_write_log(3, str_owner, "Command 0x" + Integer.toHexString(in_comm_nr));

        if (!bo_connected && in_comm_nr != 4097 && in_comm_nr != 8) {
            // only a connect, or a disconnect after a refused connect, comes before a successful connect
            byr_send = HlSet.m_create_ea_protocol_data("\u7100: 0x" + Integer.toHexString(in_comm_nr),
                                                        "8859_1", 2115, in_comm_nr, true);
        } else switch (in_comm_nr) {
          // The connect reply is built first. The timer then fires first after 300000 ms (five
          // minutes) and again every 300000 ms.
          case 4097:
            byr_send = m_conn_monclient(byr_all_data); 
                     // <----------- Client verbindet sich -------------------------->          
            ds_timer = new Timer();
            ds_conn_checker = new connection_checker(this);
            //      Duration after which TimerTask is first called in ms    Time in ms between successive task executions.
            ds_timer.scheduleAtFixedRate(ds_conn_checker, 300000, 300000);
            break;
          // No reply is sent for this command. The flag is checked by the connection_checker at
          // the end of its 15-second wait.
          case 10:
            // response to the connection check
            ds_conn_checker.bo_response_received = true;
            break;
          case 4112:
            byr_send = m_start_wsp(4112); 
                     // <-------------- WSP starten ---------------------------------->
            break;
          case 4114:
            byr_send = m_stop_wsp(false);
                       // <-------------- WSP stoppen --------------------------------->
            break;
          case 4123:
            byr_send = m_get_wsp_state();
            break;
          case 4127:
            byr_send = m_get_output();
            break;
          case 4126:
            // In stand-alone mode the agent restarts without sending a reply. Under the EA Server
            // the command is refused with an error reply.
            if (dsg_wsp_assistant.bo_stand_alone) {
                dsg_wsp_assistant.m_restart(dsg_wsp_assistant.strr_args, null);
            } else {
                byr_send = HlSet.m_create_ea_protocol_data("Command is not supported, when called by EA Server: 0x" + 
                                                            Integer.toHexString(in_comm_nr),
                                                            "8859_1", 
                                                            2115, 
                                                            in_comm_nr, true);
            }
            break;
          case 4355:
            byr_send = m_restart_wsp();
                       // <-------------- WSP neu starten -----------------------------> 
            break;
          case 4352:
            byr_send = m_get_config_file();
            break;
          case 4353:
            byr_send = m_put_config_file(byr_all_data);
            break;
          case 4354:
            byr_send = m_update_config();
            break;
          // The reply is still sent; the cleared bo_no_exit then ends the loop at its top, and
          // finally closes the connection.
          case 8:
            dsg_wsp_assistant.m_write_log(3, str_owner, "Client will disconnect.");
            byr_send = HlSet.m_create_ea_protocol_data("", "8859_1", 
                                                        2115, 
                                                        in_comm_nr, false);
            bo_no_exit = false;
            break;
          // Unknown commands get an error reply that carries the command number in hex.
          default:
            byr_send = HlSet.m_create_ea_protocol_data("\u7111: 0x" + 
                                                        Integer.toHexString(in_comm_nr), 
                                                        "8859_1", 
                                                        2115, 
                                                        in_comm_nr, true);
            break;
        } //end of switch(in_comm_nr)
        // Commands 10 and stand-alone 4126 leave byr_send null, so no reply is written for them.
        if (byr_send != null) {
            m_send_to_client(byr_send);
        }
      } //end of: while(bo_no_exit)
    } catch (Exception e) {
        // Any exception, including an IOException from a read or a send, ends the connection.
        Log.ds_log.m_log("hob.ea_server", 800, str_owner + ": Exception", new Integer(110), e);
        // the connection is closed in finally
     } finally {
      m_force_close(true);
    }
  } //end of: run()

  /**
   * Lets the connection_checker log with this connection's client IP and user prefix.
   */
  public void m_do_write_log(int in_level, String str_msg) {
      dsg_wsp_assistant.m_write_log(in_level, str_owner, str_msg);
  }

  /**
   * Before starting, the shutdown flag is cleared. An empty error string from m_do_start_wsp means
   * success, and the reply then carries the encoded running state. The reply uses in_command, so a
   * restart answers as 4355.
   */
  private byte[] m_start_wsp(int in_command) throws Exception {
        // a client start ends a client stop: a crash of the new proxy is restarted again
        dsg_wsp_assistant.bo_shutdown_in_progress = false;
        String str_error = dsg_wsp_assistant.m_do_start_wsp(str_owner, wsp_assistant.in_count_retries_at_start, false);
        if (str_error.length() > 0)
            return HlSet.m_create_ea_protocol_data(str_error, "8859_1", 
                                                    2115, 
                                                    in_command, true);
        else 
            return HlSet.m_create_ea_protocol_data(dsg_wsp_assistant.m_get_running_state_as_pnode().encode(), 
                                                    "8859_1", 
                                                    2115, in_command, false);
  }

  /**
   * With bo_restart false this is a full client stop: it sets the shutdown flag and also shuts
   * down all WSPs. With bo_restart true the flag is left unchanged and only the listening instance
   * is stopped.
   */
  private byte[] m_stop_wsp(boolean bo_restart) {
    dsg_wsp_assistant.m_write_log(3, str_owner, dsg_wsp_assistant.ds_res.getString("\u6007"));
    if (!bo_restart) {
        dsg_wsp_assistant.m_write_log(4, str_owner, "Set a flag to avoid restarts.") ;
        dsg_wsp_assistant.bo_shutdown_in_progress = true;
    }
    WspInstance dsl_instance_of_listening_wsp = dsg_wsp_assistant.m_get_listening_wsp();
    if ((dsl_instance_of_listening_wsp != null) && dsl_instance_of_listening_wsp.m_is_running()) {
        dsl_instance_of_listening_wsp.bo_closing = true;
        if (dsl_instance_of_listening_wsp.m_get_process() != null) dsl_instance_of_listening_wsp.m_get_process().destroy();
        dsl_instance_of_listening_wsp.m_set_process(null);
        dsl_instance_of_listening_wsp.m_set_is_running(false, true);
        
        // Only a plain stop calls m_shutdown_all_wsps; a restart leaves the other WSPs alone.
        if (!bo_restart) dsg_wsp_assistant.m_shutdown_all_wsps();
                   
        dsg_wsp_assistant.m_write_log(3, str_owner, dsg_wsp_assistant.ds_res.getString("\u6014"));
        return HlSet.m_create_ea_protocol_data(dsg_wsp_assistant.m_get_running_state_as_pnode().encode(), 
                                                "8859_1", 
                                                2115, 
                                                4114, false);
     } else {
          // This branch runs when there is no listening instance or it is not running. An existing
          // instance is still marked not running, and the reply is flagged as an error.
          String str_answer = "WSP seems to be already down";
          dsg_wsp_assistant.m_write_log(2, str_owner, str_answer);

          if (dsl_instance_of_listening_wsp != null) dsl_instance_of_listening_wsp.m_set_is_running(false, true);
          
          return HlSet.m_create_ea_protocol_data(str_answer, "8859_1", 
                                                  2115, 
                                                  4114, true);
      }
  }

  /**
   * The stop reply is discarded, so the client receives only the start reply. Because that start
   * clears the shutdown flag, crash restarts are allowed again afterwards.
   */
  private byte[] m_restart_wsp() throws Exception {
      dsg_wsp_assistant.m_write_log(3, str_owner, dsg_wsp_assistant.ds_res.getString("\u6011"));
      m_stop_wsp(true); 
      return m_start_wsp(4355);
  }

  private byte[] m_get_wsp_state() {
      dsg_wsp_assistant.m_write_log(3, str_owner, dsg_wsp_assistant.ds_res.getString("\u6030"));
      return HlSet.m_create_ea_protocol_data(dsg_wsp_assistant.m_get_running_state_as_pnode().encode(), 
                                                "8859_1", 
                                                2115, 
                                                4123, false);
  }

  private byte[] m_get_output() {
      dsg_wsp_assistant.m_write_log(3, str_owner, "Get console output");
      // A null result means no output file was read, and it produces an error reply instead.
      byte[] byr_output = CHM.getLFile(dsg_wsp_assistant.str_path_output_file, 0, -1);
      if (byr_output != null)
          return HlSet.m_create_ea_protocol_data(byr_output, 
                                                  2115, 
                                                  4127, false);
      else {
          String str_answer = "No console output file found.";
          dsg_wsp_assistant.m_write_log(2, str_owner, str_answer);
          return HlSet.m_create_ea_protocol_data(str_answer, "8859_1", 
                                                  2115, 
                                                  4127, true);
     }
  }

  /**
   * Called both from run's finally and from the connection_checker's timer thread. Each resource
   * is nulled after it is closed, so a second call skips what is already closed. With
   * bo_remove_from_ht true, the connection's entry is also dropped from the shared table.
   */
  public void m_force_close(boolean bo_remove_from_ht) {
      try {
        if (ds_timer != null) {
            ds_timer.cancel();
            ds_timer = null;
        }
        if (ds_outstream != null) {
            ds_outstream.close();
            ds_outstream = null;
        }
        if (ds_instream != null) {
            ds_instream.close();
            ds_instream = null;
        }
        if (bo_remove_from_ht && ds_socket != null) {
            // The entry is removed before the socket is closed because ds_socket, used as the key,
            // is nulled afterwards. The lock guards the shared table against other connections.
            synchronized(wsp_assistant.dsg_ht_assist_conn) {
                wsp_assistant.dsg_ht_assist_conn.remove(ds_socket);
            }
        }
        if (ds_socket != null) {
            ds_socket.close();
            ds_socket = null;
        }
      } catch (IOException e) {
            Log.ds_log.m_log(null, 800, str_owner + ": IOException", new Integer(2), e);
            dsg_wsp_assistant.m_write_log(0, "\t[WSP Agent] ", Helpersrv.m_stack_trace_to_string(e));
      }
  }

  /**
   * Synchronized because both the connection thread (replies) and the timer thread (probes) write
   * here; the lock keeps a probe from interleaving with a reply.
   */
  public synchronized void m_send_to_client(byte[] byr_send) throws Exception {
    if (byr_send != null) {
        if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER)) Log.ds_log.m_trace("hob.ea_server", str_owner + ": Send TCP", byr_send);
        ds_outstream.write(byr_send, 0, byr_send.length);
    } else
        dsg_wsp_assistant.m_write_log(3, str_owner, "byr_send = null");
  }

  /**
   * Parses the connect request and checks its AID. It sets bo_connected from the outcome, so a
   * later failed connect locks out the other commands again.
   */
  private byte[] m_conn_monclient(byte[] byr_input) {
    // The parameter block's length is an int at IN_HEADER_LEN, and the PNode data follows right
    // after it.
    int in_len_param = HlSet.readIntFromHOBHeader(byr_input, HlSet.IN_HEADER_LEN);
    String str_answer = "";
    boolean bo_exception = false;
    try {
        PNode pn_in = new PNode(byr_input, HlSet.IN_HEADER_LEN + 4, in_len_param);
        m_set_user_name(pn_in.readString("user", ""));
        // str_owner is rebuilt so that later log lines show the user name received here.
        str_owner = str_client_ip + "\t" + "[WSP Agent] " + str_user_name;

        // A request with no aid reads as 0 and is refused unless in_assistant_aid is also 0.
        if (dsg_wsp_assistant.in_assistant_aid 
                             != (pn_in.readInt("aid", 0))) {
            bo_exception = true;
            str_answer = "Connection failed: unknown AID " + 
                                             dsg_wsp_assistant.in_assistant_aid + 
                                             "<->" + 
                                             (pn_in.readInt("aid", 0));
            dsg_wsp_assistant.m_write_log(0, str_owner, str_answer);
        } else {
            dsg_wsp_assistant.m_write_log(3, str_owner, "Successful connection by '" + str_user_name + "'");
            // On success the answer stays empty unless other users are connected; in that case
            // they are sent back in a "message" node.
            String str_other_users = dsg_wsp_assistant.m_get_connected_users();
            if (str_other_users.length() > 0) {
                PNode pn_message = new PNode();
                pn_message.writeString("message", str_other_users, "");
                str_answer = pn_message.encode();
            }
        }
    } catch (Exception ds_e) {
        bo_exception = true;
        str_answer = "Connection failed: " + HelperExcep.m_get_exception_msg(ds_e);
        dsg_wsp_assistant.m_write_log(0, str_owner, str_answer);
    }
    bo_connected = !bo_exception;
    return  HlSet.m_create_ea_protocol_data(str_answer, 
                                "8859_1", 
                                2115, 
                                4097, bo_exception);
  }

  /**
   * The size comes from available() and is filled by a single read. The method returns null when
   * the file cannot be opened, and other I/O errors propagate to the caller.
   */
  private byte[] m_get_file_content(String str_filepath) throws Exception {
      dsg_wsp_assistant.m_write_log(3, str_owner, "Loading file " + str_filepath);

      java.io.FileInputStream ds_fis = null;
      int in_len = 0;
      try {
          ds_fis = new java.io.FileInputStream(str_filepath);
      } catch (Exception e) {
          Log.ds_log.m_log(null, 1000, str_owner + ": Exception", new Integer(3), e);
          dsg_wsp_assistant.m_write_log(1, str_owner, "File does not exist " + str_filepath);
          dsg_wsp_assistant.m_write_log(1, "\t[WSP Agent] ", Helpersrv.m_stack_trace_to_string(e));
          return null;
      }
      in_len = ds_fis.available();
      byte[] byr_filecontents = new byte[in_len];
      ds_fis.read(byr_filecontents, 0, in_len);
      ds_fis.close();
      return byr_filecontents;
  }

  /**
   * Any exception while loading or packing the file turns into an error reply that carries the
   * exception message.
   */
  private byte[] m_get_config_file() {
    try {
        dsg_wsp_assistant.m_write_log(3, str_owner, "Read configuration file.");
        return HlSet.m_create_ea_protocol_data(m_get_file_content(dsg_wsp_assistant.str_path_config), 
                                                2115, 
                                                4352, false);
    } catch (Exception ds_e) {
        Log.ds_log.m_log(null, 1000, str_owner + ": Exception", new Integer(4), ds_e);
        String str_exc = "Cannot read configuration file: " + HelperExcep.m_get_exception_msg(ds_e);
        dsg_wsp_assistant.m_write_log(3, str_owner, str_exc);
        dsg_wsp_assistant.m_write_log(3, "\t[WSP Agent] ", Helpersrv.m_stack_trace_to_string(ds_e));
        return HlSet.m_create_ea_protocol_data(str_exc, "8859_1", 
                                                2115, 
                                                4352, true);
    }
  }

  /**
   * The file length is an int at IN_HEADER_LEN, and the file bytes follow right after it. A length
   * of zero or less is refused. A length larger than the received data makes arraycopy throw,
   * which is reported as an error reply.
   */
  private byte[] m_put_config_file(byte[] byr_data) {
      dsg_wsp_assistant.m_write_log(3, str_owner, "Write configuration file.");
      int in_len_file = HlSet.readIntFromHOBHeader(byr_data, HlSet.IN_HEADER_LEN);
      String str_answer = "";
      boolean bo_exception = false;
      if (in_len_file > 0) {
          try {
            byte[] byr_file = new byte[in_len_file];
            System.arraycopy(byr_data, HlSet.IN_HEADER_LEN + 4, byr_file, 0, in_len_file);
            dsg_wsp_assistant.m_write_log(3, str_owner, "write to file " + dsg_wsp_assistant.str_path_config);
            dsg_wsp_assistant.m_write_file(dsg_wsp_assistant.str_path_config, byr_file);

            // The newly written file is activated by signalling the running WSP and starting a new
            // instance.
            m_config_file_changed();
          } catch (Exception ds_e) {
              bo_exception = true;
              str_answer = "Writing or activation of new configuration file failed: " + HelperExcep.m_get_exception_msg(ds_e);
              dsg_wsp_assistant.m_write_log(0, str_owner, str_answer);
          }
      } else {
            bo_exception = true;
            str_answer = "Writing of configuration file failed: No data for writing received.";
            dsg_wsp_assistant.m_write_log(0, str_owner, str_answer);

      }
      return HlSet.m_create_ea_protocol_data(str_answer, "8859_1", 
                                          2115, 
                                          4353, bo_exception);
  }

  /**
   * Reloads the WSP config file through m_update_wsp_config_file, then activates it the same way
   * as an uploaded file. Any failure becomes an error reply.
   */
  private byte[] m_update_config() {
    String str_answer = "";
    boolean bo_exception = false;
    dsg_wsp_assistant.m_write_log(3, str_owner, "Configuration file of WSP changed in database.");
    try {
      dsg_wsp_assistant.m_update_wsp_config_file(false);
      m_config_file_changed();
    } catch (Exception ds_e) {
        bo_exception = true;
        str_answer = "Update of configuration file failed: " + HelperExcep.m_get_exception_msg(ds_e);
        dsg_wsp_assistant.m_write_log(0, str_owner, str_answer);
    }
    return HlSet.m_create_ea_protocol_data(str_answer, "8859_1", 
                                                2115, 
                                                4354, bo_exception);
  }

  /**
   * Does nothing unless CHM.osType is not 0 and a listening WSP is running. An exception thrown
   * here reaches the caller's catch and becomes an error reply.
   */
  private void m_config_file_changed() throws Exception {
  	if (CHM.osType != 0) {
            WspInstance dsl_the_listening_wsp = dsg_wsp_assistant.m_get_listening_wsp();
            if ((dsl_the_listening_wsp != null) && dsl_the_listening_wsp.m_is_running()) {
                long il_pid = wsp_assistant.m_get_pid(dsl_the_listening_wsp.m_get_process());
                String str_pid = "";
                // If the PID cannot be found (-1), the method aborts before any signal is sent and
                // before any new instance starts.
                if (il_pid == -1) 
                    throw new Exception("ProcessID of running WSP could not be detected. " +
                                      "No new instance of WSP was launched."); 
                else 
                    str_pid =  " (PID " + il_pid + ")";
      
                dsl_the_listening_wsp.bo_closing = true;
                dsg_wsp_assistant.m_write_log(3, str_owner, "Send a signal to listening WSP" + 
                                              str_pid);
                Log.ds_log.m_log(null, 800, str_owner + ": Send a signal to listening WSP" + 
                                                            str_pid, 
                                                            new Integer(1), null);
                // The old instance gets SIGUSR1 through kill and is marked not listening. After a
                // one-second pause a new instance is started.
                Runtime.getRuntime().exec("kill -SIGUSR1 " + il_pid);
                dsl_the_listening_wsp.m_set_is_listening(false);
                Thread.sleep(1000);
                String str_error = dsg_wsp_assistant.m_do_start_wsp(str_owner, wsp_assistant.in_count_retries_at_start, false);
                // A failed start is only logged and not thrown, so the caller still replies with
                // success.
                if (str_error.length() > 0) {
                    dsg_wsp_assistant.m_write_log(1, str_owner, "Start of WSP failed: " + str_error);
                    Log.ds_log.m_log(null, 800, str_owner + ": Start of WSP failed: " + str_error, 
                                                                    new Integer(112), null);
                }
            } //end of: if the_listening_wsp != null
        } //end of: if CHM.osType != 0
  }

  public String m_get_client_ip() {
    return str_client_ip;
  }
  
  private void m_set_client_ip(String str_client_ip) {
    this.str_client_ip = str_client_ip;
  }

  public String m_get_user_name() {
    return str_user_name;
  }
  
  private void m_set_user_name(String str_user_name) {
    this.str_user_name = str_user_name;
  }

}
