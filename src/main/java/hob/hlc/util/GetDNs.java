package hob.hlc.util;

import hob.hlc.HlSet;
import hob.tools.PNode;
import hob.tools.logging.Log;

public class GetDNs {
	
	
  /**
   * Gets all user DNs for this group
   * 
   * @return PNode containing users, or null on failure
   */
  public static PNode getUserDNs(HlSet claHlSet, String strElementDN) throws Exception {
	// The answer is parsed back into a new PNode. The node built here is not the one returned.
	PNode pNdCmd = new PNode();
	pNdCmd.bXML = true;
	pNdCmd.writeString("dnn", strElementDN, " " + strElementDN);
	pNdCmd.writeInt("cmd", 3, -1);
	pNdCmd.writeBool("xml", true, false);
	return sendHLGeneric(claHlSet, pNdCmd, null);
  }

  
  /**
   * Sends the first pNdCmd then pNdData and return answer. <br>
   * In failure the error is logged and null is returned.
   * @param claHlSet the connection to send over
   * @param pNdCmd the command to send
   * @param pNdData the data to process the command
   * @return answer of HL or null in failure
   */
  private static PNode sendHLGeneric(HlSet claHlSet, PNode pNdCmd, PNode pNdData) {
	byte[] pByte = null;
	
	try {
		if (pNdData != null) {
			// The data node is encoded and sent as ISO-8859-1 bytes. Without data, null is passed
			// instead.
			pByte = claHlSet.hlGeneric(pNdCmd, pNdData.encode().getBytes("8859_1"));
		}
		else {
			pByte = claHlSet.hlGeneric(pNdCmd, null);
		}
		// A null answer and an exception both give null to the caller. The log entries tell them
		// apart by code 1 versus 0.
		if (pByte == null) {
			Log.ds_log.m_log(null, 1000, "pNdCmd " + pNdCmd.encode(), new Integer(1), null);
			return null;
		}
	} catch (Exception e1) {
		Log.ds_log.m_log(null, 1000, "pNdCmd " + pNdCmd.encode(), new Integer(0), e1);
		return null;
	}
	return new PNode(pByte);
  }
  
}
