package hob.hlc.util;

import hob.hlc.HlSet;
import hob.tools.PNode;
import hob.tools.logging.Log;

/**
 * Send a keep alive to the server so the link does not die ...
 */
public class KeepAlive extends Thread
{
  public  volatile boolean bStopThread;
  private int          iSendInterval;     
  private HlSet        claHlSet;

  public KeepAlive(HlSet claHlSet, int iSendIntervalInput)  throws Exception  
  {
    this.claHlSet = claHlSet;
    if (this.claHlSet == null)
      throw new Exception("KeepAlive: no instance of HlSet was passed");
    setName("KeepAlive-1");
    iSendInterval = iSendIntervalInput;
    // Input is in seconds, e.g. 30 becomes 30000 ms. An input above 2147483 overflows; only a
    // result of zero or below is reset to 20000.
    iSendInterval = iSendInterval * 1000;                   // seconds to millisecs
    if (iSendInterval <= 0)      iSendInterval = 20000;     // 20 secs
    bStopThread = false;
    // Started last so that run() sees claHlSet and the interval already set.
    start();
  }
  
  
  public void wakeUp() 
  {
    
    try
    {
      // Cuts the current wait short; unless bStopThread is set, a keep-alive is sent right away.
      interrupt();
    }catch(Exception e)
    {
      Log.ds_log.m_log(null, 1000  , "Exception", new Integer(0), e); 
    }
  }  
  //**************************************************************************

  public synchronized void run()  
  {
    PNode pNdCom  = new PNode();              
    
    pNdCom  .writeInt("cmd"      ,     99, -1);
    
    while ( !bStopThread )           // loop until instructed to stop thread
    {
      try
      {
        // Interruption and timeout both end the wait; the exception is ignored on purpose.
        wait(iSendInterval);        // wait the intervall to do next keep-alive
      }catch(Exception e){}
      
      if (bStopThread)    break;                
      
      // 1) send keep alive command
      try
      {
        claHlSet.hlGeneric(pNdCom, null);
      }
      catch(Exception e)
      {
        Log.ds_log.m_log(null, 1000  , "Exception", new Integer(0), e);
        // The first failed send ends the thread; it does not retry.
        break;
      }
    } // end of while   

  } // end of method run()
  //**************************************************************************
 
  
} // end of class KeepAlive
