/*
 * Opens a log viewer session, either against a live monitor or against a local log file chosen by
 * the "launcher" parameter. cfg drives the whole sequence: it loads resources, reads launch
 * parameters, connects claMonClient, loads saved settings, asks getTimeRange for the period,
 * fetches the log header, opens the viewer frame and requests the log lines. connectToMonitor,
 * getMonInfo and getArPNdSrvF resolve connection data through the HlSet. The helpers write the
 * shared fields szName, szCtrIP, pNdGetLF and claMonClient, and later steps read them. hotLogFile
 * and connectionClosed do nothing until cfg has created the frame, and disconnMon releases the
 * client by setting claMonClient to null.
 */
package hob.hlc.log;

import hob.hlc.HlSet;
import hob.hlc.Sat;
import hob.hlc.admin.JDPeriodLog;
import hob.hlc.admin.JFrmLogView;
import hob.hlc.util.MonClient;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.JDlgShowMsg;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public final class LogSat implements Sat {
	public boolean bAppl;

	/**
	 * Set from the "launcher" parameter: value 2 or 32 selects file mode, which reads a log file
	 * through MonClientFile instead of a monitor.
	 */
	private boolean bLaunchedByLogViewApp 	= false;
	/**
	 * Set only by launcher value 1, which makes connectToMonitor use "localhost" instead of the
	 * configured own_ip.
	 */
	private boolean bConnectToLocalhost 	= false;
	// in case of lfile store the name of currently examined log file here (parameter "name")
	public String sCurrentLogFile = null;

	/**
	 * Cleared only by launcher value 8. The frame is then told not to disconnect, and cfg skips
	 * its final disconnect.
	 */
	private boolean bDisconnectMonClient = true;
	private int iLaunchMode;
	public Character cType;

	/**
	 * Set only in file mode from the "verbose" parameter. Value 1 skips the period dialog and puts
	 * the file path into the frame title.
	 */
	private int iVerbose = 0;
	public String szHeadWidth;
	public String szID, szInstallDir, szIP, szMonSett;
	private String szCtrIP, szMsg, szName;
	public String szMsgTtl;

	private Frame parent;

	public MonClientI claMonClient;
	public HlSet claHlSet;
	private JFrmLogView jFrmLogView = null;

	public PNode pNdUserHome, pNdMonInfo, pNdGetLF;
	public ResourceBundle res, resPA;

	String[] pszButtonTxts = new String[5];
	int[] pnSelIcon = new int[1];
	/**
	 * One-element out parameter handed to the message boxes in connectToMonitor.
	 */
	int[] pnUsrDecsnMsg = new int[1];
	
	/**
	 * Returns -9 when resources are missing, -10 when no connection is made, -20 when there is no
	 * log header, and -31 on a file-mode exception. A non-positive period result is passed
	 * through, and so is the positive one once the viewer has its lines; 0 after another failure.
	 */
	public int cfg(Frame parent, String smMID, Character smType, HlSet hlset, PNode pNdTransfer, Hashtable params) {
		this.parent = parent;
		cType = smType;
		// Only a starting value: getTimeRange replaces pNdGetLF with a fresh node before the
		// viewer requests any lines.
		pNdGetLF = pNdTransfer;
		bAppl = true;
		szInstallDir = null;
		
		String sResToLoad = "hob.hlc.admin.res.RcLog";
		try {
			res = CHM.getResourceBundle(sResToLoad, null);
			// sResToLoad is updated before each load so the error message names the bundle that
			// actually failed.
			sResToLoad = "hob.hlc.admin.res.RcPA";
			resPA = CHM.getResourceBundle(sResToLoad, null);
		} catch (MissingResourceException mrExc) {
			szMsg = "No resources (" + sResToLoad + ") found.\nExecution not possible.";
			Log.ds_log.m_log(null, 1000, szMsg, new Integer(70700), mrExc);
			JDlgShowMsg.swingMsgBox(parent, true, "HOB Error Message", szMsg, 4, null, null);
			return -9;
		}
	
		szMsgTtl = res.getString("\u0510");
		
		boolean bWaitTilFrameClosed = false;
		boolean bPreventSystemExit = false;
		if ( params != null ) {
			szInstallDir = (String)params.get("installdir");
			// Each flag changes only when its parameter is exactly "Y" (or "N" for appli); absent
			// or other values keep the defaults.
			String szTemp = (String)params.get("actpoll");
			if ( szTemp != null && szTemp.equals("Y") )
				bWaitTilFrameClosed = true;
			szTemp = (String)params.get("preventsysexit");
			if ( szTemp != null && szTemp.equals("Y") )
				bPreventSystemExit = true;
			szTemp = (String)params.get("appli");
			if ( szTemp != null && szTemp.equals("N") )
				bAppl = false;

			szIP = (String)params.get("hostip1");

			if ( params.get("launcher") != null ) {
				iLaunchMode = (Integer)params.get("launcher");
				if ( iLaunchMode == 1 )
					bConnectToLocalhost = true;
				if ( iLaunchMode == 2 || iLaunchMode == 32 )
					bLaunchedByLogViewApp = true;
				// In mode 8 the agent name and address come from the parameters. They survive only
				// if a client is also supplied under ".class", because otherwise connectToMonitor
				// overwrites them.
				if ( iLaunchMode == 8 ) {
					bDisconnectMonClient = false;
					szName = (String)params.get("name");
					szCtrIP = (String)params.get("own_ip");
				}
			}
			// A client supplied here is reused as is, and the standard path then skips
			// connectToMonitor entirely.
			if ( params.get(".class") != null )
				claMonClient = (MonClient)params.get(".class");
		}

		// A null id becomes "PS", which selects the HlSet command path in getMonInfo and the "EA
		// Server" name in connectToMonitor.
		szID = smMID == null ? "PS" : smMID; 
		claHlSet = hlset;

		if ( !bLaunchedByLogViewApp ) { // if standard
			if ( claMonClient == null ) {
				claMonClient = new MonClient(this);
				if ( !connectToMonitor() ) {
					Log.ds_log.m_log(null, 800, "connectToMonitor failed", new Integer(70079), null);
					return -10;
				}
			}
		} 
		else {
			claMonClient = new MonClientFile(this);
			try {
				PNode pnTrans = new PNode();
				String sDir = ".";
				String sName = "logfilename";
				String sExt = ".txt";
				iVerbose = 0;
				if ( params != null ) {
					if ( params.get("dir") != null) sDir = (String)params.get("dir");
					if ( params.get("name") != null) sName = (String)params.get("name");
					if ( params.get("extension") != null ) sExt = (String)params.get("extension");
					if ( params.get("verbose") != null) {
						iVerbose = (Integer)params.get("verbose");
					}
				}
				// Paths are normalized before joining, so dir "logs", name "srv" and extension
				// "log" give sCurrentLogFile "logs/srv0.log" where the separator is '/'.
				if ( !sDir.endsWith(File.separator) )
					sDir += File.separator;
				pnTrans.writeString("dir", sDir, ".");
				pnTrans.writeString("name", sName, "logfilename");
				if ( !sExt.startsWith(".") ) 
					sExt = "."+sExt;
				pnTrans.writeString("extension", sExt, ".txt");
				pnTrans.writeInt("verbose", iVerbose, 0);
				sCurrentLogFile = sDir + sName + "0" + sExt;
				if ( claMonClient.connect(pnTrans) == null )
					return -10;
			}
			catch (Exception e) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(70701), e);
				JDlgShowMsg.swingMsgBox(parent, true, "HOB LogView (local)", e.getMessage(), 4, null, null);
				return -31;
			}
			// In file mode the name is empty and the address is the file path, so the settings key
			// starts with "_".
			szName = "";
			szCtrIP = sCurrentLogFile;
		}

		// above szName and szCtrIP have been filled either with the real agent data or with file data; the settings node name joins them
		String sCtrIPInName = new String(szCtrIP);
		// Characters that cannot appear in a node name become '_'. For example, file path
		// "C:\logs\srv0.txt" with an empty name yields the key "_C__logs_srv0.txt".
		sCtrIPInName = sCtrIPInName.replace(':', '_');
		sCtrIPInName = sCtrIPInName.replace('\\', '_');
		sCtrIPInName = sCtrIPInName.replace('/', '_');
		String sOurNodeNameInMonsett = szName + "_" + sCtrIPInName;
		pNdUserHome = getMonSettHxml();
		// The head width stored under the id node is the default, and the per-connection node
		// overrides it only when it has the attribute.
		szHeadWidth = pNdUserHome.getNode(szID).readString("headwidth", null);
		PNode pnOurSettings = pNdUserHome.getNode(szID).getNode(sOurNodeNameInMonsett);
		if ( pnOurSettings.attrExists("headwidth") )
			szHeadWidth = pnOurSettings.readString("headwidth", null);

		int iRet = getTimeRange(pnOurSettings);
		// Only a positive result continues. Each path in getTimeRange that returns 0 or less has
		// already disconnected the client.
		if ( iRet < 0 || iRet == 0 )
			return iRet;

		// Stays 0 unless the frame opens and the log request returns normally, so a caught
		// exception makes cfg return 0.
		int[] piUsrD = new int[1];
		try {
			byte[] pbyHeader = claMonClient.getLogHeader();
			if ( pbyHeader == null ) {
				JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl, res.getString("\uc026"), 4, null, null);
				disconnMon();
				return -20;
			}

			// The frame receives the same settings key so it can store its own settings where cfg
			// read them.
			jFrmLogView = new JFrmLogView(this, bAppl, szName, szCtrIP, szInstallDir, bWaitTilFrameClosed, pbyHeader, bDisconnectMonClient, bPreventSystemExit, sOurNodeNameInMonsett);
			if ( iVerbose == 1 )
				jFrmLogView.setTitle(res.getString("\u2001")+": "+szCtrIP);

			jFrmLogView.setVisible(true);
			jFrmLogView.requestFocus();
			// pNdGetLF is the node getTimeRange built, holding the hot, start and end values.
			claMonClient.getLogFileNew(pNdGetLF, jFrmLogView);
			piUsrD[0] = iRet;

			// With actpoll "Y", cfg blocks here, polling every 500 ms until the frame clears
			// bActive.
			if ( bWaitTilFrameClosed )
				while ( jFrmLogView.bActive ) {
					try {
						Thread.sleep(500);
					} catch (Exception e){
						Log.ds_log.m_log(null, 1000, "Exception", new Integer(70702), e);
						disconnMon();
					};
				}
		}
		catch (Exception exc) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70703), exc);
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl, res.getString("\u2000")+": "+exc.getMessage(), 4, null, null);
			disconnMon();
		}
		
		if ( bWaitTilFrameClosed) {
			if ( bDisconnectMonClient ) 
				disconnMon();
		}
		return piUsrD[0];
	} // end of cfg

	/**
	 * Returns false on any failure, usually after showing a message; a null reply from connect
	 * fails silently.
	 */
	private boolean connectToMonitor() {
		int[] piRetu = new int[1];
		pNdMonInfo = getMonInfo(piRetu);
		if (pNdMonInfo == null) {
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
					res.getString("\uc020") + res.getString("\uc034"), 1, null, pnUsrDecsnMsg);
			return false;
		}

		szName = pNdMonInfo.readString("name", "unknown");

		// When the monitor data has no name, a node with cmd 12 and the id is sent through HlSet,
		// and the reply's "dn" becomes the name. If the reply lacks "dn", the fallback is the id,
		// or "unknown" for an empty id.
		if ( szName.equals("unknown") ) {
			String sDefault = ( szID != null && szID.length() != 0 ) ? szID : "unknown";
			if ( !szID.equals("PS") ) {
				try {
					PNode pNdCom = new PNode();
					pNdCom.writeInt("cmd", 12, -1);
					pNdCom.writeString("id", szID, null);
					byte[] pByte = claHlSet.hlGeneric(pNdCom, null);
					if (pByte == null)
Log.ds_log.m_log(null, 800, "cannot resolve DN", new Integer(70078), null);
					else {
						PNode pnDN = new PNode(pByte);
						szName = pnDN.readString("dn", sDefault);
					}
				} catch (Exception exc) {
					Log.ds_log.m_log(null, 1000, "Exception", new Integer(70704), exc);
				}
			}
		}

		PNode pNdMonConn;
		try {
			pNdMonConn = Helper.m_create_monclient_data(pNdMonInfo, pNdGetLF);
		} catch (Exception dsl_e) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70705), dsl_e);
			return false;
		}

		// Launcher value 1 forces localhost and ignores the configured own_ip.
		if (bConnectToLocalhost) {
Log.ds_log.m_log(null, 800, "connect to localhost...", new Integer(70077), null);
			szCtrIP = "localhost";
		} else {
			szCtrIP = pNdMonConn.readString("own_ip", "");
			// For "PS" the address comes from the "hostip1" parameter rather than the monitor
			// data.
			if (szID.equals("PS")) {
				szName = "EA Server";
				szCtrIP = szIP;
			}
			if (szCtrIP == null || szCtrIP.equals("")) {
				JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
						res.getString("\uc031"), 1, null, pnUsrDecsnMsg);
				return false;
			}
		}
		pNdMonConn.writeString("own_ip", szCtrIP, "");
		
		// A missing own_port falls back to sslport; with neither present the connection is
		// refused.
		if (pNdMonConn.readInt("own_port", -1) == -1) {
			int iPort = pNdMonConn.readInt("sslport", -1);
			if (iPort == -1) {
				JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
						"No port number specified in monitor.hxml.", 1, null, null);
				return false;
			}
			pNdMonConn.writeInt("own_port", iPort, -1);
		}
		if (pNdMonConn.readString("aid", null) == null) {
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
					res.getString("\uc032"), 1, null, pnUsrDecsnMsg);
			return false;
		}

		PNode pNdRet = null;
		try {
			pNdRet = claMonClient.connect(pNdMonConn);
		} catch (Exception exc) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70105), exc);
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
					"Error: 70105 " + exc.toString(), 4, null, null);
			return false;
		}
		if (pNdRet == null)
			return false;

		return true;
	} // end of connectToMonitor

	/**
	 * For "PS" the monitor data is the reply to an HlSet command with cmd 93. Otherwise
	 * monitor.hxml is read from the id's directory, with monitor.xml tried when that read yields
	 * nothing.
	 */
	PNode getMonInfo(int[] piRetu) {
		PNode[] pNarTemp = new PNode[1];
		if (szID.equals("PS")){
			try {
				PNode pNdCom = new PNode();
				pNdCom.writeInt("cmd", 93, -1);
				byte[] pByte = claHlSet.hlGeneric(pNdCom, null);
				if (pByte == null) {
Log.ds_log.m_log(null, 800, "pByte==null", new Integer(70076), null);
					return null;
				}
				pNarTemp[0] = new PNode(pByte);
				if (pNarTemp[0] == null) {
Log.ds_log.m_log(null, 800, "pNdRet==null", new Integer(70075), null);
					return null;
				}
			} catch (Exception exc) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(70708), exc);
				JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
						"Error: 70106 " + exc.toString(), 4, null, null);
				return null;
			}
		} 
		else {
			piRetu[0] = 0;
			pNarTemp = getArPNdSrvF(szID, new String[] { "monitor.hxml" },
				new int[] { 0 }, true, piRetu);
			if (pNarTemp == null || pNarTemp[0] == null) {
				pNarTemp = getArPNdSrvF(szID, new String[] { "monitor.xml" },
					new int[] { 0 }, true, piRetu);
				if (pNarTemp == null || pNarTemp[0] == null) {
					return null;
				}
			}
		}
		return pNarTemp[0];
	} // end of getMonInfo

	/**
	 * Returns one parsed PNode per requested file, or null on failure. When bFileNotExistPossible
	 * is true, a missing file instead sets piRet[0] to 1, so callers can tell it apart.
	 */
	PNode[] getArPNdSrvF(String szDir, String[] pszFiles, int[] piMeth, boolean bFileNotExistPossible, int[] piRet) {
		int ii; 
		// Both arrays must be non-null, non-empty and of equal length.
		if ((pszFiles == null) || (piMeth == null) || (pszFiles.length <= 0) || (piMeth.length <= 0)
				|| (pszFiles.length != piMeth.length)) {
			JDlgShowMsg.swingMsgBox(parent, true,szMsgTtl,"Error: 70001", 4, null, null);
			return null;
		}
		PNode[] pNodeRequired = new PNode[pszFiles.length];
		String[] szNodeRequired = new String[pszFiles.length];
		String szFNames = "";
		for (ii = 0; ii < pszFiles.length; ii++)
			szFNames += (pszFiles[ii] + " ");

		try {
			// For "PS" the directory becomes null and the first name gets a leading backslash.
			// This changes the caller's array.
			if ( szDir.equals("PS") ) {
				szDir = null;
				pszFiles[0] = "\\" + pszFiles[0];
			}
			Vector [] VecR = claHlSet.getfiles(szDir, pszFiles, piMeth);
			if( VecR != null ){
				int iVectors = VecR.length;
				byte [][]by_Vec = new byte [iVectors][];
				for(int j = 0; j < iVectors; j++){
					if( VecR[j] != null ){
						// Each pass skips two elements and reads the next as file bytes. A vector
						// of 3 elements is read once at index 2, and one of 6 is read at indexes 2
						// and 5.
						for(int k = 0; k < VecR[j].size();){
							k = k + 2;
							by_Vec[j] = (byte[])VecR[j].elementAt(k++);
							if( by_Vec[j]==null ) {
								if ( !bFileNotExistPossible ) {
									JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,"Error: 70008", 4, null, null);
									return null; 
								}
Log.ds_log.m_log(null, 800, "Cannot read from file "+pszFiles[0]+"; "+szDir,new Integer(70073),null);
								piRet[0] = 1;
								return null;
							}
							szNodeRequired[j] = new String(by_Vec[j],"8859_1"); 
							if( szNodeRequired[j]==null && szNodeRequired[j].length()<0 ) {
								JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,"Error: 70002", 4, null, null);
								return null;
							}
							// A later pass overwrites the node for the same file, so the last
							// bytes read win.
							pNodeRequired[j] = new PNode(by_Vec[j]); 
						}
					}
				}	
			}
			else {
				JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,"Error: 70003", 4, null, null);
				return null; 
			}	
		}
		catch (Exception exc) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70709), exc);
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,
					"Error: 70101 " + exc.toString(), 4, null, null);
			return null;
		}
		
		return pNodeRequired;
	} //end of getArPNdSrvF

	/**
	 * Pushed log data is forwarded to the frame; before cfg creates the frame it is dropped.
	 */
	public void hotLogFile(byte[] pbyLog) {
		if ( jFrmLogView != null )
			jFrmLogView.hotLogFile(pbyLog, false);
	} 

	public void connectionClosed() {
		if ( jFrmLogView != null )
			jFrmLogView.connectionClosed();
	} 
	
	/**
	 * Returns 1 without a dialog when iVerbose is 1 or the launcher is 8, forcing hot mode.
	 * Otherwise it returns the value the period dialog leaves in piUsrD.
	 */
	public int getTimeRange(PNode pnSet) {
		int[] piUsrD = { 0 };
		String szServerTime = null;
		try {
			szServerTime = claMonClient.getServerTime();
			// A missing server time is only reported; the dialog still receives null.
			if ( szServerTime == null )
				JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl, res.getString("\uc025"), 4, null, null);

			pNdGetLF = new PNode();
			pNdGetLF.writeBool("hot", pnSet.readBool("hot", false), false);
			// Start and end default to "0" when the saved settings lack them.
			pNdGetLF.writeString("start", pnSet.readString("start", "0"), "0");
			pNdGetLF.writeString("end", pnSet.readString("end", "0"), "0");
			
			if ( iVerbose == 1 || iLaunchMode==8 ) {
				pNdGetLF.writeBool("hot", true, false);
				piUsrD[0] = 1;
			}
			else {
				JDPeriodLog jDlgLogConfig = new JDPeriodLog(parent, true, szName, szCtrIP, pNdGetLF, szServerTime, piUsrD); 
				// The dialog can set a negative value while it is constructed, and then it is
				// never shown.
				if ( piUsrD[0] < 0 ) {
					disconnMon();
					return piUsrD[0];
				}
				Image image = CHM.getResourceImg(this.getClass(), "hob/logviewer/res/iconimage.png");
				if ( image != null )
					jDlgLogConfig.setIconImage(image);
				jDlgLogConfig.setVisible(true);
				jDlgLogConfig.requestFocus();
				// A value still 0 after the dialog closes means the user cancelled.
				if ( piUsrD[0] == 0 ) {
					disconnMon();
					return piUsrD[0];
				}
			}
		} catch (Exception exc) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70710), exc);
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,"Error 70100: " + exc.toString(), 4, null, null);
			disconnMon();
			return piUsrD[0];
		}
		return piUsrD[0];
		
	} // end of getTimeRange
	
	/**
	 * Once the client is disconnected the field is cleared, so a second call does nothing. If
	 * disconnect throws, the field keeps its value.
	 */
	private void disconnMon() {
		try { 
			if (claMonClient != null)
				claMonClient.disconnect();
			claMonClient = null;
		}
		catch (Exception exc) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(70711), exc);
			JDlgShowMsg.swingMsgBox(parent, true, szMsgTtl,"Error: 70102 "+exc.toString(), 4, null, null);
		}
	}
	
	/**
	 * Reads monsett.hxml from the CHM home directory. It returns an empty PNode, never null, when
	 * the home or file is missing, so cfg can call getNode on the result.
	 */
	private PNode getMonSettHxml() {
		szMonSett = CHM.m_OurHome == null ? null : new String ( CHM.m_OurHome );
		if (szMonSett == null) {
Log.ds_log.m_log(null, 800, "szMonSett == null", new Integer(70071), null);
			return new PNode();
		}
		if (!szMonSett.endsWith(File.separator))
			szMonSett += File.separator;	
		szMonSett += "monsett.hxml";
		byte[] filecontents = CHM.getLFile(szMonSett, 0, -1);
		if (filecontents == null) {
Log.ds_log.m_log(null, 800, szMonSett+" not found.", new Integer(70070), null);
			return new PNode();
		}
		return new PNode(filecontents); 
	}

}
