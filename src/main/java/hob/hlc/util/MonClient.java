package hob.hlc.util;

import hob.hlc.HlSet;
import hob.hlc.ReceivingDataListener;
import hob.hlc.admin.JDlgSelRoot;
import hob.hlc.log.LogSat;
import hob.hlc.log.MonClientI;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.MessageDialog;
import hob.tools.PNode;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * MonClient provides communication to the EA Server by using the EA protocol.
 */
public class MonClient implements MonClientI, Runnable {

/**
 * Logs the version of this client when the class is loaded.
 */
static {
  Log.ds_log.m_log(null,800,"MonClient v" + HelperAWT.getStrVersion(1408) ,new Integer(2100),null);
}

/**
 * Set true after the socket and receiver thread are up. It is cleared by sClose and when the
 * receiver thread ends.
 */
private boolean bo_connected = false;

/**
 * true: data was send and now receive data is expected
 */
private boolean bo_send_recv = false;

private boolean bo_hot_log = false;
/**
 * true means the session was closed and checkConnect may reconnect.
 */
private boolean bo_suspend = false;
private Startup dsg_su = new Startup();
/**
 * The version no of the Monitor,
 * this no is send to the server with each request,
 * the server can decide which features are supported for this 
 * Monitor.
 */
private int in_vers_no = 1408;
/**
 * This buffer keeps the data, that was received from the EA Server
 */
private byte[] pby_receiver;
/**
 * This field is a container for actual PNode-Data that was send to the EA Server
 */
private byte[][] ppby_pnode = new byte[1][];
/**
 * This Thread will instantiate and make ready for receiving data from the EA Server
 */
private Thread dsg_recv_thread = null;
/**
 * Communication-Socket to the EA Server
 */
private Socket dsg_socket = null;
/**
 * This DataInputStream is used to receiving data from the socket
 */ 
private DataInputStream dsg_ins;
/**
 * This DataOutputStream is used to send data to the socket
 */ 
private DataOutputStream dsg_outs;
/**
 * ResourceBundle for the MonClient, mainly for error messages
 */
private ResourceBundle dsg_res = null;
protected ResourceBundle dsg_res_pa = null;
/**
 * The LogSat specifies that a "Hot-Log-File" will be returned,
 * then the LogSat will be used to process the result-data.
 */
public LogSat dsg_logsat = null;
/**
 * An asynchronous execution was not requested,
 * wait for the result of a request
 */
boolean bo_wait = true;
/**
 * The command of the last request sent to the server
 */
int in_command;
/**
 * This ReceivingDataListener is used to display the process in the enduser window.
 */
ReceivingDataListener dsg_rdl_out = null;
/**
 * Set only by recReady, and it ends the wait in by_GetRec.
 */
private boolean bo_our_notify = false;

/**
 * This MonClient may enable the above LogSat
 */
public MonClient(LogSat LogSatInp) {
  dsg_logsat = LogSatInp;
  m_loadResources();  
}

/**
 * This MonClient works without a LogSat
 */
public MonClient() {
  dsg_logsat = null;
  m_loadResources();  
}

/**
 * Connects to the EA Server,
 * immediately a CMD_HELLO is send, with the version no,
 * an adapted behavior in the HLS may be possible
 *
 * @param ds_pn_input connection settings
 * @return The answer PNode for CMD_HELLO
 */
@Override
public synchronized PNode connect(PNode ds_pn_input) throws Exception {
  // close the current connection
  if (bo_connected)
    disconnect();
  // set the connetion, that has to be established
  bo_suspend=false;
  // Kept so that checkConnect can reconnect later with the same data.
  ppby_pnode = by_GetPNode(ds_pn_input) ;  
  // get all data for SocketFactory (socks, proxy)
  CHM.deserObj(ds_pn_input,dsg_su);
  // now get the possible current ip (own_ip)
  String str_ip = ds_pn_input.readString("own_ip","");
  // if a Windows-Socks has to be used, then the internal ip,port of the WSP-Adapter is used  
  if (CHM.vRD_VPN != null) {
    // With a Windows Socks adapter, its internal address and port replace own_ip, and both are
    // required.
    str_ip = ds_pn_input.readString("wsp_internal_ip","");
    if (str_ip.length() == 0)
      throw new Exception("2087: No internal address specified for WSPA." );
    dsg_su.own_port = ds_pn_input.readInt("wsp_internal_port",-1);
    if (dsg_su.own_port == -1)
      throw new Exception("2088: No internal port specified for WSPA." );
  }
  // of there are several possible ip's, then the user is asked to select one of them
  if (str_ip.indexOf(",") != -1) {
     str_ip = m_select_ip(str_ip);
  }
  // the main host ip might be overwritten by the above read ip address (normal/WSP-Adapter)
  if (str_ip.length() > 0) 
    dsg_su.hostip1 = str_ip;
  
  // now the socket is established and check if valid data was received
  byte[] by_Rec = m_do_connect();
  if (by_Rec == null)
    throw new Exception("2012: invalid server response");

  // ganz ohne Header
  byte byr_data[] = removeHeader(by_Rec);
  PNode ds_pn_ret = null;
  if (byr_data != null && byr_data.length != 0) {
    ds_pn_ret = new PNode(byr_data);
  } else
    ds_pn_ret =  new PNode();
  // Log the "real" ip address into the returning PNode, it is used to identify the EA-Server site! 
  String str_host = "";
  if (CHM.vRD_VPN != null) {
    str_host = dsg_su.hostip1;
    Log.ds_log.m_log(null,800,"MonClient connected to server: " + str_host + ":" + dsg_su.own_port + " via Socks",new Integer(2101),null);
  } else {    
    str_host = dsg_socket.getInetAddress().getHostAddress();
    // Only the part before the first line break is kept as the host address.
    int in_pos = str_host.indexOf("\n");
    if (in_pos > 0)
      str_host = str_host.substring(0, in_pos);
    Log.ds_log.m_log(null,800,"MonClient connected to server: " + str_host + ":" + dsg_socket.getPort(),new Integer(2102),null);
  }  
  // The caller identifies the server site by this entry.
  ds_pn_ret.writeString("ishostip",str_host,"");
  return ds_pn_ret;
}

private byte[] m_do_connect() throws Exception {
  if (!bo_connected) {
    try {
      // Releases any leftover streams and socket before a new socket is opened.
      sClose();
      // try to open a socket connection to the host
      if (CHM.vRD_VPN != null && CHM.vRD_VPN.size() >= 2) {
        StringBuffer dsl_sb = new StringBuffer();
        dsl_sb.append("MonClient connecting via WSP! ");
        // vRD_VPN is read as host and port pairs, and only complete pairs are logged. With 4
        // entries, 0:1 and 2:3 are logged.
        for (int i=1; i < CHM.vRD_VPN.size(); i+=2) {
          dsl_sb.append(CHM.vRD_VPN.elementAt(i-1));
          dsl_sb.append(":");
          dsl_sb.append(CHM.vRD_VPN.elementAt(i));
          if (i < CHM.vRD_VPN.size() -1)
            dsl_sb.append("; ");
        }  
        dsl_sb.append(")");
        Log.ds_log.m_log(null,800,dsl_sb.toString(),new Integer(2103),null);
        dsg_socket = HlSet.getSocket(dsg_su.hostip1 , dsg_su.own_port, dsg_su, "SOCKS");        
      } else {
         Log.ds_log.m_log(null,800,"MonClient connecting to " + dsg_su.hostip1 + ":" + dsg_su.own_port,new Integer(2104),null);     
        dsg_socket = HlSet.getSocket(dsg_su.hostip1 , dsg_su.own_port, dsg_su, null);
      }  
      // build up the streams
      dsg_ins = new DataInputStream( dsg_socket.getInputStream() );
      dsg_outs = new DataOutputStream(dsg_socket.getOutputStream());
      // start the receiving run method
      dsg_recv_thread = new Thread(this);
      dsg_recv_thread.start();
    } catch (Throwable dsl_t) {
      Log.ds_log.m_log(null,1000,"Throwable",new Integer(2014),dsl_t);
      throw new Exception("2014: " + dsg_res.getString("\u7104") + "; " + dsl_t.getMessage());      
    }
    bo_connected = true;
  }
  // finally try to send the first data package
  try {
    // Command 4097 sends the connect data stored in ppby_pnode, and it is sent again on every
    // reconnect.
    return by_GetRec(ppby_pnode, 4097);
  } catch (Exception dsl_e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2029),dsl_e);
    // A failed first exchange leaves no half-open session. Errors from disconnect are dropped so
    // that the original exception is rethrown.
    try {
      disconnect();
     } catch (Exception dsl_ex ) {
     }
    throw dsl_e;
  } 
  
}

/**
 * Each address is listed as its own key and value. A null entry after the modal dialog closes
 * means the user cancelled.
 */
private String m_select_ip(String str_to_parse) throws Exception  {
  String[] pstr_ip = Helper.tokenizeString(str_to_parse, false, ',');
  if (pstr_ip == null)
    throw new Exception("2011: pszIP==null");
  PNode pn_list = new PNode();
  for (int i=0; i< pstr_ip.length; i++) {
    pn_list.writeString(pstr_ip[i],pstr_ip[i],pstr_ip[i] + " ");
  }
  String[]   pszUsrDecsn = new String[1];
  pszUsrDecsn[0] = null;
  JDlgSelRoot dsl_jdlgselroot = new JDlgSelRoot(new Frame(),dsg_res_pa,pn_list,3,pszUsrDecsn);
  dsl_jdlgselroot.setModal(true);
  dsl_jdlgselroot.setVisible(true);
  if (pszUsrDecsn[0] == null)
    throw new Exception("2081: Selection of IP was canceled.");
  return pszUsrDecsn[0];  
}
private synchronized void sClose() {
  bo_connected = false;
  // the session is closed, no hotMessage can be send!
  bo_suspend=true;  
  try {
    if (dsg_outs != null) {
      dsg_outs.close();
      dsg_outs = null;
    }  
  } catch (IOException e2) {
    Log.ds_log.m_log(null,1000,"IOException",new Integer(2001),e2);
  }    
  try {
    if (dsg_ins != null) {
      dsg_ins.close();
      dsg_ins = null;
    }  
  } catch (IOException e3) {
    Log.ds_log.m_log(null,1000,"IOException",new Integer(2002),e3);
  }  
  try {
    // Closing the socket makes the blocked read in run fail or report end of stream, which ends
    // the receiver thread.
    if (dsg_socket!= null) {
      dsg_socket.close();
      dsg_socket = null;
    }
  } catch (IOException e1) {
    Log.ds_log.m_log(null,1000,"IOException",new Integer(2000),e1);
  }  
  try {
    if (dsg_recv_thread != null) {
      dsg_recv_thread = null;
    }  
  } catch (Exception e4) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2010),e4);
  }  
}
/**
 * closes the connection to the EA Server
 */
@Override
public synchronized void disconnect() throws Exception {
  // Command 8 is sent only while connected, and the answer is awaited before the socket is closed.
  if (bo_connected)
    by_GetRec((byte[][])null, 8);
  sClose();
}  

public synchronized byte[] m_start_wsp() throws Exception {
  checkConnect();
  return removeHeader(by_GetRec((byte[][])null, 4112));
}
public synchronized byte[] m_stop_wsp() throws Exception {
  checkConnect();
  return removeHeader(by_GetRec((byte[][])null, 4114));
}
public synchronized byte[] m_restart_wsp(boolean bo_expect_answer) throws Exception {
  checkConnect();
  return removeHeader(by_GetRec((byte[][])null, 4355,bo_expect_answer));
}

public synchronized void stopEAServer() throws Exception {
  checkConnect();
  // Sent without waiting for an answer.
  by_GetRec((byte[][])null, 4124,false);
}

public synchronized PNode getState() throws Exception {
  checkConnect();
  return new PNode(removeHeader(by_GetRec((byte[][])null, 4123)));
}

public synchronized byte[] getOutput() throws Exception {
  checkConnect();
  return removeHeader(by_GetRec((byte[][])null, 4127));
}


/**
 * Requests the metering files of the given period,
 * the answer is passed to the ReceivingDataListener
 */
public synchronized void getMeteringFiles(PNode pNdPeriod, ReceivingDataListener rdlAkt) {
  setReceivingDataListener(rdlAkt);
  try {
    checkConnect();
    byte[] pbyPeriod = pNdPeriod.toByteArray();
    int iLen = pbyPeriod.length;
    byte[][] ppByte = new byte[1][];
    // Same layout as by_GetPNode: a 4-byte length followed by the PNode bytes.
    ppByte[0] = new byte[iLen+4];
    ppByte[0]= HlSet.writeIntToHOBHeader(ppByte[0], iLen, 0);
    System.arraycopy(pbyPeriod, 0, ppByte[0], 4, iLen);
    by_GetRec(ppByte, 4117, false);
    }
  catch (Exception e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2011),e);
    rdlAkt.exceptionOccured(e);    
  }
}

/**
 * @see hob.hlc.log.MonClientI
 */
@Override
public synchronized byte[] getLogFile(PNode PNode_In, ReceivingDataListener rdlAkt) throws Exception  {
  setReceivingDataListener(rdlAkt);
  checkConnect();
  // Without a LogSat, hot logging is switched off in the request. Otherwise the flag is kept so
  // that 4106 packets are passed to the LogSat.
  if (dsg_logsat == null)
    PNode_In.writeBool("hot",false,false);
  else  
    bo_hot_log = PNode_In.readBool("hot",false);  
  try {
    // Sent without waiting, so null is returned and the log data arrives through rdlAkt.
    return by_GetRec(by_GetPNode(PNode_In), 4101,false);
  }
  catch (Exception e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2012),e);
    rdlAkt.exceptionOccured(e);
  }
  return null;
}

/**
 * @see hob.hlc.log.MonClientI
 */
@Override
public synchronized void getLogFileNew(PNode PNode_In, ReceivingDataListener rdlAkt) throws Exception {
  setReceivingDataListener(rdlAkt);
  if (dsg_logsat == null)
    PNode_In.writeBool("hot",false,false);
  else
    bo_hot_log = PNode_In.readBool("hot",false);
  try {
    checkConnect();
    by_GetRec(by_GetPNode(PNode_In), 4101,false);
  }
  catch (Exception e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2013),e);
    rdlAkt.exceptionOccured(e);
  }
   
}

/**
 * Requests the actual metering data,
 * the answer is passed to the ReceivingDataListener
 */
public synchronized void getMeteringActual(PNode pnInfo, ReceivingDataListener rdlAkt) {
  setReceivingDataListener(rdlAkt);
  try {
    checkConnect();
    byte[] pbyInfo = pnInfo.toByteArray();
    int iLen = pbyInfo.length;
    byte[][] ppByte = new byte[1][];
    ppByte[0] = new byte[iLen+4];
    ppByte[0]= HlSet.writeIntToHOBHeader(ppByte[0], iLen, 0);
    System.arraycopy(pbyInfo, 0, ppByte[0], 4, iLen);
    by_GetRec(ppByte, 4118, false);    }
  catch (Exception e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2014),e);
    rdlAkt.exceptionOccured(e);    
  }
}

public synchronized PNode putBoughtLic(PNode pnBought) throws Exception {
  checkConnect();
  return new PNode(removeHeader(by_GetRec(by_GetPNode(pnBought), 4128)));
}

public synchronized  PNode putBoughtCurr(PNode pnBought) throws Exception {
  checkConnect();
  return new PNode(removeHeader(by_GetRec(by_GetPNode(pnBought), 4129)));
}

public synchronized void getMeteringLicences(PNode pnInfo, ReceivingDataListener rdlAkt) {
  setReceivingDataListener(rdlAkt);
  try {
    checkConnect();
    byte[] pbyPeriod = pnInfo.toByteArray();
    int iLen = pbyPeriod.length;
    byte[][] ppByte = new byte[1][];
    ppByte[0] = new byte[iLen+4];
    ppByte[0]= HlSet.writeIntToHOBHeader(ppByte[0], iLen, 0);
    System.arraycopy(pbyPeriod, 0, ppByte[0], 4, iLen);
    by_GetRec(ppByte, 4119, false);    }
  catch (Exception e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2015),e);
    rdlAkt.exceptionOccured(e);    
  }
}

public synchronized PNode getStatus() throws Exception {
  checkConnect();
  return new PNode(removeHeader(by_GetRec((byte[][])null, 4099)));
}

private void connectionClosed() {
  // The LogSat is told only while a hot log was requested.
  if (bo_hot_log && dsg_logsat != null) {
    try {
      if (dsg_logsat != null)
        dsg_logsat.connectionClosed();
    } catch (Exception e) {
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2016),e);
    }
  }
}
private synchronized void getHotLogFile(byte[] b_Input) {
  String sz_Answer = "";
  boolean b_Exception = false;

  // When hot logging is off or the LogSat fails, the server gets a 4106 reply with the error flag
  // set and the message, which is empty when hot logging is off.
  if (bo_hot_log && dsg_logsat != null) {
    try {
      dsg_logsat.hotLogFile(removeHeader(b_Input));
    }
    catch (Exception e) {
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2017),e);
      b_Exception=true;
      sz_Answer = e.getMessage();
    }
  } else
    b_Exception=true;
  if (b_Exception) {
    try {
      m_send_to_server(HlSet.m_create_ea_protocol_data(sz_Answer,"8859_1",in_vers_no,4106,b_Exception));
    } catch (Exception e) {
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2018),e);
    }
  } 
}
/**
 * @see hob.hlc.log.MonClientI
 */
@Override
public synchronized byte[] getLogHeader() throws Exception {
  checkConnect();
  return removeHeader(by_GetRec((byte[][])null, 4100));
}

@Override
public synchronized String getServerTime() throws Exception {
  checkConnect();
  return sz_GetComm(by_GetRec((byte[][])null, 4105));
}

public synchronized void reload(PNode PNode_In) throws Exception {
  checkConnect();
  by_GetRec(by_GetPNode(PNode_In), 4104);
}

private synchronized void checkConnect() throws Exception {
  // After sClose, bo_suspend is true, so a dropped connection is re-established here by resending
  // the stored connect data. The resource error is thrown only when connect was never called.
  if (bo_connected)
    return;
  else if (bo_suspend) {
    if (m_do_connect() == null)
      throw new Exception("2012: invalid server response");
    bo_suspend=false;
    bo_connected = true;
    return;
  } else  
    throw new Exception(dsg_res.getString("\u7100"));
}

private String sz_GetComm(byte[] by_Input) {
  if ( by_Input != null) {
    try {
      by_Input = removeHeader(by_Input);
      return new String(by_Input,"8859_1");
    } 
    catch (Exception e) {
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2019),e);
      return null;
    }
  }
  return null;   
}

/**
 * Returns the data part of the given byte-array,
 * which starts after the header at position 28
 */
private byte[] removeHeader(byte[] by_Input)  throws Exception {
  
  // Header layout used here: offset 12 is nonzero when data follows, offset 24 is the data length,
  // and the data starts at 28. A 40 byte packet with 12 at offset 24 yields bytes 28 to 39. A
  // length that does not fit the array is rejected.
  if ( HlSet.readIntFromHOBHeader(by_Input, 12) != 0) {
    int iLenE = HlSet.readIntFromHOBHeader(by_Input, 24);
    if (iLenE < 0 || iLenE > by_Input.length - 28)
      throw new Exception("remove header failed ");
    byte[] by_Command = new byte[iLenE]; 
    System.arraycopy(by_Input,28,by_Command,0,iLenE);
    return by_Command;
  }
  throw new Exception("remove header failed ");
}

/**
 * Sends a byte-array to the EA Server
 */
private synchronized void m_send_to_server(byte[] byr_send) throws Exception {
  Log.ds_log.m_trace(null,"Send TCP to EA Server",byr_send );
  dsg_outs.write(byr_send, 0, byr_send.length);  
}

/**
 * Called synchronously
 * 
 * Initially sends a command to the server.
 * After successful sending this method waits until the connected receiver thread
 * has retrieved data from the server and has called below dataReceived(byte[]) and recReady().
 *
 * @param by_Input data to be send with the command
 * @param i_Command command to be send
 */
private synchronized byte[] by_GetRec(byte[][] by_Input, int i_Command) throws Exception {
  return by_GetRec(by_Input, i_Command, true);
}
private synchronized byte[] by_GetRec(byte[][] by_Input, int i_Command, boolean bWait) throws Exception {

  // Only one request may be outstanding, because the receiver thread hands every answer to the
  // single field pby_receiver.
  if (bo_send_recv)
    throw new Exception("Another receiving process is still in work.");
  
  in_command = i_Command;
  bo_wait = bWait;
  // every data will be send from the connected thread
  try {
    // send data to the Server
    m_send_to_server(HlSet.m_create_ea_protocol_data(by_Input,in_vers_no,i_Command));
    bo_send_recv = true;
    // Without waiting, the call always returns null and the answer arrives asynchronously through
    // dataReceived and the ReceivingDataListener.
    if (!bWait) {
      bo_send_recv = false;
      return null;
    }
    // wait for the answer from the Server
    // no timeout is allowed, because of possible long running actions 
    while ( !bo_our_notify) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        Log.ds_log.m_log(null,1000,"Exception",new Integer(2020),e);
        if (bo_our_notify) {
          // close the socket in this case, because it is unknown which data* will be received next time
          sClose();
          if (bo_send_recv)
            throw new Exception(dsg_res.getString("\u7113"));
        }  
      }
    }
  } catch (IOException e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2021),e);
    // close the socket in this case, because it is unknown which data* will be received next time
    sClose();
    throw new Exception(dsg_res.getString("\u7113"));
  }
  // notify true, means data received from server
  // the server might have sent an empty byte-array, that will be returned, than no error is generated!
  bo_our_notify = false;
  return checkData(pby_receiver,i_Command);
}

/**
 * Ensures that valid data was received from the server,
 * checks the version and the command in the header
 * and raises an exception for a negative response.
 *
 * @param bReceived received data from the server
 * @return the received data including the header
 */
protected byte[] checkData(byte bReceived[], int i_Command) throws Exception  {
  if (bReceived == null) {
    sClose();
    return null;
  }
  // first check of version
  int i_HeaderVal = HlSet.readIntFromHOBHeader(bReceived,8);
  // if the version send back by the Server has a change in main version number a check will be done
  if (in_vers_no/100 > i_HeaderVal/100) {
    throw new Exception(dsg_res.getString("\u7115") + "\n(" + 
                        HelperAWT.getStrVersion(in_vers_no) + ">" + 
                        HelperAWT.getStrVersion(i_HeaderVal) + 
                        ")");
  }
  
  // The server must echo the command of this request, so an answer belonging to another request is
  // rejected.
  i_HeaderVal = HlSet.readIntFromHOBHeader(bReceived,20);
  if (i_HeaderVal != i_Command) {
    throw new Exception(dsg_res.getString("\u7111") + i_HeaderVal + "/" + i_Command  );
  }

  // then check for negative response
  if ((HlSet.readIntFromHOBHeader(bReceived,4) & HlSet.IN_FLAG_NEGATIVE) == HlSet.IN_FLAG_NEGATIVE) {
    // this is a negative answer from Server
    String sz_Exception = "";
    String sz_RP = ""; // resource message part
    int iLen = HlSet.readIntFromHOBHeader(bReceived, 12); 
    if ( iLen != 0) {
      iLen = HlSet.readIntFromHOBHeader(bReceived, 24); 
      if (iLen > 0) {
          sz_Exception = sz_GetComm(bReceived);
          try {
            char[] cERR = new char[1];
            cERR[0]=(char)HlSet.readIntFromHOBHeader(bReceived, 16);
            if (cERR[0]>255) {
              sz_RP = dsg_res.getString(new String(cERR));
              if (iLen > 1) {
                 // The first character of the server text is dropped when it is appended to the
                 // resource message.
                 sz_RP += " " + sz_Exception.substring(1);
              }
              sz_Exception = sz_RP;
            } 
          }
          catch (Exception e) {
            Log.ds_log.m_log(null,1000,"Exception",new Integer(2022),e);
          }
      }
      throw new Exception(sz_Exception);
    }
    // here error code of the server is resolved
    try {
      char[] cERR = new char[1];
      cERR[0] = (char)HlSet.readIntFromHOBHeader(bReceived, 16);
      Log.ds_log.m_log(null,800,"cERR[0] " + cERR[0],new Integer(2106),null);
     throw new Exception("***Negative Response: *** \nError: " + dsg_res.getString(new String(cERR)));
    }
    catch (RuntimeException e) {
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2023),e);
      throw new Exception("***Negative Response: No more data available.***");  
    }
  }
  return bReceived;
}

/**
 * bData is generated from the Receiver-Thread,
 * if this parameter is null, an error was occurred.
 */
private synchronized void dataReceived(byte[] bData) {
  boolean bo_pending = bo_send_recv;
  bo_send_recv = false;
  // bo_wait belongs to the last request. A waiting caller gets the raw packet and does its own
  // checkData, while an asynchronous answer is checked, stripped of its header and passed to the
  // listener.
  if (bo_wait) {
    pby_receiver = bData;
    if (pby_receiver != null) {
      recReady();
    } else {
      Log.ds_log.m_log(null,800,"NULL data received",new Integer(2107),null);
      if (bo_pending)
        recReady();
    }
  } else if (dsg_rdl_out != null) {
    if (bData == null) {
      Log.ds_log.m_log(null,800,"bData == null",new Integer(2108),null);
      return;
    }
    try {
      bData = checkData(bData, in_command);
      dsg_rdl_out.dataReceived(removeHeader(bData));
    } catch (Exception e) {
      // null tells the listener that the received data could not be processed
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2024),e);
      dsg_rdl_out.dataReceived(null);
    }
  }
}

private synchronized void recReady() {
  bo_our_notify = true;
  notifyAll();
}

/**
 * Receiver Thread
 * 
 * exceptions may have 2 reasons 
 * (a) unwanted lost connection / isn't shown on client side
 * (b) wanted lost connection, because a disconnect was send (CMD_DOWN_CON) from client side 
 * 
 * A timeout is not used, because the server may need a very long time for a cmd-answer.
 * When the stream is closed, the DataInputStream throws an IOException or reports the end of the stream.
 */
@Override
public void run() {
  byte[] byr_buf_leninfo = null;
  // first 4 byte for length info
  byr_buf_leninfo = new byte[4] ;
  int in_curr_received = 0;
  // this thread reads only the stream of the connection it was started for
  DataInputStream dsl_ins = dsg_ins;
  try {
    boolean b_NoExit = true;
    while (b_NoExit) {
      int in_sum_received = 0;
      while ( in_sum_received<4) {   // receive all data inclusive header, length and process data
        int in_outstanding = 4 - in_sum_received;
        if (dsg_ins == null) {
          b_NoExit = false;
          pby_receiver = null;
          break;
        }  
          
        in_curr_received = dsl_ins.read(byr_buf_leninfo,in_sum_received,in_outstanding );
           
        if (in_curr_received > 0 ) {
          Log.ds_log.m_trace(null,"Receive TCP from EA Server: first 4 bytes - length info",byr_buf_leninfo, in_sum_received,in_curr_received);
          in_sum_received += in_curr_received ;
        } else {
          Log.ds_log.m_log(null,800,"Remote peer closed connection.",new Integer(2606),null);
          b_NoExit = false;
          pby_receiver = null;
          break;
        }
      }
        
      if (b_NoExit) {
        // The first 4 bytes hold the total packet length, counting those 4 bytes themselves, so
        // anything shorter than 24 cannot carry the header fields read below and ends the receive
        // loop.
        int in_total_len = HlSet.readIntFromHOBHeader(byr_buf_leninfo, 0);
        Log.ds_log.m_log(null,400,"Total length of data: " + in_total_len,new Integer(2413),null);
        if (in_total_len < HlSet.IN_HEADER_LEN ) {
          throw new Exception("Total length of reveiced EA-paket is too short: " + in_total_len);  
        }
        if (dsg_rdl_out != null)
           dsg_rdl_out.setMaximum(in_total_len);
        // the buffer grows with the data actually received
        byte[] byr_all_data = new byte[Math.min(in_total_len, 65536)];
        System.arraycopy(byr_buf_leninfo,0,byr_all_data,0,in_sum_received);

        while(in_total_len > in_sum_received) {
          if (in_sum_received == byr_all_data.length)
            byr_all_data = Arrays.copyOf(byr_all_data, (int)Math.min((long)in_total_len, (long)byr_all_data.length * 2));
          int in_outstanding = in_total_len - in_sum_received; 
          if (Log.ds_log.m_is_loggable(null,500))
            Log.ds_log.m_log(null,500,"Waiting for outstanding data: " + in_outstanding + " bytes",new Integer(2613),null);
          
          in_curr_received = dsl_ins.read(byr_all_data,in_sum_received,Math.min(in_outstanding, byr_all_data.length - in_sum_received));
          if (in_curr_received > 0) {
            Log.ds_log.m_trace(null,"Receive TCP from EA Server: header and data",byr_all_data,in_sum_received,in_curr_received);
            in_sum_received += in_curr_received; 
            if (dsg_rdl_out != null && !dsg_rdl_out.setProgress(in_sum_received))
              throw new Exception("Canceled by user");
          } else {
            Log.ds_log.m_log(null,800,"Remote peer closed connection.",new Integer(2607),null);
            b_NoExit = false;
            pby_receiver = null;
            break;
          }
        }
        if (b_NoExit) {
          // Offset 20 holds the command. 4106 is a hot log push and 10 is answered at once with
          // the same command and no data, so neither reaches a waiting request. Everything else
          // goes to dataReceived.
          int in_recv_command = HlSet.readIntFromHOBHeader(byr_all_data, 20);
          if ( in_recv_command == 4106) {
            getHotLogFile(byr_all_data);
          } else if ( in_recv_command == 10) {
            Log.ds_log.m_info("received HLS.CMD_CHECKADM");
            m_send_to_server(HlSet.m_create_ea_protocol_data((byte[][])null,in_vers_no,in_recv_command));
          } else {
            if (in_recv_command != 10)
              dataReceived(byr_all_data);
          }  
        }  
      }  
    }  
  }
  // don't throw any exceptions, because the receivings are stopped, but sending is running! --> deadlocks
  catch (Exception ds_e) {
    // An error after command 8 is the expected result of a disconnect and is only logged as such.
    if (in_command == 8)
      Log.ds_log.m_info("Disconnected (" + new Integer(2109) + ")"); 
    else if (dsg_rdl_out != null)
      dsg_rdl_out.exceptionOccured(ds_e);
    else
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2025),ds_e);
  } catch (Throwable t) {
    Log.ds_log.m_log(null,1000,"Throwable",new Integer(2026),t);
  } finally {
    // Any end of the loop, whether a closed stream, a short packet, a user cancel or an error,
    // clears bo_send_recv and pby_receiver through dataReceived(null), tells the LogSat, and marks
    // the client unconnected, unless a new connection was opened meanwhile: that one is left alone.
    try {
      synchronized (this) {
        if (dsg_ins == null || dsg_ins == dsl_ins) {
          dataReceived(null);
          connectionClosed();
          bo_connected = false;
        }
      }
    } catch (Exception ds_e) {
      Log.ds_log.m_log(null,1000,"Exception",new Integer(2027),ds_e);
    }
  }
}

private byte[][] by_GetPNode(PNode PNode_In) {

  if (PNode_In == null)
    return null;  
  try {
 
    byte[] by_PNode_In  = PNode_In.toByteArray();
    int i_PNode_InLen = by_PNode_In.length;
    byte[][] byr_pnode = new byte[1][];
    // The PNode bytes are prefixed with their length in 4 bytes, so a 10-byte PNode becomes 14
    // bytes with 10 in bytes 0 to 3. A null PNode or a failed serialization gives null, which
    // sends the command without data.
    byr_pnode[0] = new byte[i_PNode_InLen+4];
    byr_pnode[0] = HlSet.writeIntToHOBHeader(byr_pnode[0], i_PNode_InLen,0);
    System.arraycopy(by_PNode_In,0,byr_pnode[0],4,i_PNode_InLen);
    return  byr_pnode;
  }
  catch (Exception e) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2006),e);
    return null;
  }
}

/**
 * If the Monitor expects a long return with many data,
 * than a ReceivingDataListener can be set
 */
public void setReceivingDataListener(ReceivingDataListener rdl) {
  dsg_rdl_out = rdl;
}


private boolean m_loadResources() {
  String sResToLoad = "hob.hlc.res.RcHlSet";
  try {
    dsg_res = CHM.getResourceBundle( sResToLoad, null );
    // The second bundle is loaded only after the first succeeded, so the message names the bundle
    // that failed.
    sResToLoad = "hob.hlc.admin.res.RcPA";
    dsg_res_pa = CHM.getResourceBundle( sResToLoad, null );

    return true;
  }
  catch ( MissingResourceException e ) {
    Log.ds_log.m_log(null,1000,"Exception",new Integer(2028),e);
    MessageDialog.messageBox(null, "EA-Monitor - Fatal Error\n", "Cannot load resources " + sResToLoad, 196609);
    return false;
  }
}
public synchronized byte[] m_wsp_config_file_changed() throws Exception {

  checkConnect();
  return removeHeader(by_GetRec((byte[][])null, 4354));
}
}
