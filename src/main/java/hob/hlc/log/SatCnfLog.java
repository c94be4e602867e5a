package hob.hlc.log;

import hob.hlc.HlSet;
import hob.hlc.Sat;
import hob.hlc.util.JDSelItemToConfig;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.JDlgShowMsg;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Frame;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Configures logging for a selected server or, for "PS", for the EA's own portal.db/g.hxml
 * settings.
 */
public final class SatCnfLog implements Sat 
{
	/** Frame */
	private Frame theFrame;
	
	/**
	 * Servername of selected Enterprise-Administrator
	 */
	public static String sTheID = null;
	
	/**
	 * File Name under which the information are stored on the HOB Enterprise-Administrator
	 */
	public static String sFile = "g.hxml";				
	
	/** true, if the file of log-entries exists for this EA.<br>
	 * it is possible, that no entries/file exist, but entries of the server */
	public boolean bOwnFileExists;
	
	/** Resources: */
	private ResourceBundle res;
	private ResourceBundle resLog;
	
	private HlSet claHlSet;
	
	/** default EA (with local PAC's). */
	public static String sSelDnDatabase = "";
	
	public static Vector vDnContent;

	
	/**
	 * @param parent Frame or DialogBasis, the configuration shall be handled in.
	 * @param sID Server name of the selected Enterprise-Administrator<br>
	 * @param cType Type char for enterprise manager
	 * @param hlSet HL communication interface
	 * @param pNdTransfer data from server configuration
	 * @param params parameters in a hashtable.<br>
	 * 			"resource" ResourceBundle<br>
	 * 			"dn" default EA (with local PAC's)<br>
	 * 			"launcher" Integer, 3=started by hidden configuration
	 * @return > 0 (e.g. 1) on successful configuration, < 0 otherwise.
	 */	
	public int cfg(Frame parent, String sID, Character cType, 
			       HlSet hlSet, PNode pNdTransfer, Hashtable params) 
	{
		Log.ds_log.m_log(null,800,"SatCnfLog v"+HelperAWT.getStrVersion( 2002 ),56079,null );

		sTheID = sID;
		claHlSet = hlSet;

       	res = (ResourceBundle)params.get( "resource" );
       	// A missing "dn" becomes "" further down.
       	sSelDnDatabase = (String)params.get( "dn" );       	
       	
       	theFrame = parent;
       	if (theFrame == null)  theFrame = new Frame();
       	
		boolean bStartedByConfigHidden = false;
       	if ( params.get( "launcher" ) != null )
       	{
       	   // "launcher" must be an Integer; any other type throws ClassCastException.
       	   int iLaunchMode = ((Integer)params.get( "launcher" ));
       	   if ( iLaunchMode == 3 ) 
       	   	bStartedByConfigHidden = true;
       	}
		
		if (res == null) {
			try {
				res = CHM.getResourceBundle("hob.hlc.admin.res.RcPA",null);
			}
			catch (MissingResourceException mResExcp) {
				res = null;
				String sMsg = "No resources (hob.hlc.admin.res.RcPA) found.";
				Log.ds_log.m_log(null,1000,sMsg,56200,mResExcp );
				JDlgShowMsg.swingMsgBox(theFrame,true,"HOB EA Administration", "56200: " + sMsg, 4, null, null);							
			}

		}
		
       	// With launch mode 3, every negative return goes through returnProcedure, which ends the
       	// JVM.
       	if ( res == null ) 
			return returnProcedure( -1, bStartedByConfigHidden );
       	
		try {
			resLog = CHM.getResourceBundle("hob.hlc.log.res.RcLogFile",null); 
		}
		catch (MissingResourceException mResExcp) {
			resLog = null;
			String sMsg = "No resources (hob.hlc.log.res.RcLogFile) found.";
			Log.ds_log.m_log(null,1000,sMsg,56201,mResExcp );
			JDlgShowMsg.swingMsgBox(theFrame,true,"HOB EA Administration", "56201: " + sMsg, 4, null, null);							
		}			

       	if ( resLog == null ) 
			return returnProcedure( -2, bStartedByConfigHidden );
       	
       	
       	if ( sSelDnDatabase == null) sSelDnDatabase = "";
       	
       	// sTheID must be non-null; "PS" in any letter case selects the EA branch.
       	if ( !sTheID.equalsIgnoreCase("PS") )
       	{
       		// Server selected
			JDSelItemToConfig jdSelItemToConfig = null;
			try {
				jdSelItemToConfig = new JDSelItemToConfig(theFrame,this,sTheID, new ResourceBundle[] { res, resLog });
				jdSelItemToConfig.setModal(true);
				jdSelItemToConfig.setVisible(true);
			}
			catch (Exception excp){
				Log.ds_log.m_log(null,1000,"Exception",56501,excp);
				JDlgShowMsg.swingMsgBox(theFrame,true,res.getString("\u1000"),"56501: " + excp.toString(),1, null, null);
				return returnProcedure( -3, bStartedByConfigHidden );
			}
	    
			jdSelItemToConfig.dispose();
			jdSelItemToConfig=null;
       		
       	} else {
       		// EA selected --> Connect to system root
			PNode pNdCom = new PNode();
        	// Command 95 reads g.hxml from portal.db; writeToEA sends 96 to write the same file.
        	pNdCom.writeInt( "cmd", 95, -1 );    //Read Configuration
	        pNdCom.writeString( "dir", "portal.db", null );
			pNdCom.writeString( "name", "g.hxml", null );
			
			PNode pnLogSettings = null;
			try {
		       	pnLogSettings = sendHLGeneric( pNdCom, null, claHlSet );			
			}
			catch (Exception e) {
				Log.ds_log.m_log(null,1000,"Exception",56502,e);
				// FileNotFoundException
				if ( e instanceof FileNotFoundException || 
				     e.toString().indexOf("FileNotFoundException") != -1 )
				{ 
					pnLogSettings = new PNode();
					// and now write into the EA!!!
					writeToEA(pnLogSettings.toByteArray(),false);						
				}
				else { 
					JDlgShowMsg.swingMsgBox(theFrame,true,"HOB EA Administration", "56204: " + e.toString(), 4, null, null);							
					return returnProcedure( -10, bStartedByConfigHidden );
				}
			}
			
           	int[] piRetVal = { 1, 11, 11 };
		   	JDCnfLogfile jdCnfLogfile = null;
           	try {			
					jdCnfLogfile = new JDCnfLogfile( new Frame(), pnLogSettings, piRetVal );
					jdCnfLogfile.setModal( true );			
					jdCnfLogfile.setVisible(true);
		    } catch( Throwable t ) {
				Log.ds_log.m_log(null,1000,"Throwable",56503,t);
				return returnProcedure( -11, bStartedByConfigHidden );
		   	}			
		   	
				jdCnfLogfile.dispose();
				jdCnfLogfile = null;

	   		// Only 2 in piRetVal[0] stores the settings; the default 1 leaves the EA untouched but
	   		// cfg still returns 1.
	   		if ( piRetVal[0] == 2 )
	   		{
                pnLogSettings.writeInt( "filetype", 2, 0 );  // store in EA
	           	// and now write into the EA!!!
	           	if ( !writeToEA( pnLogSettings.toByteArray(),true ) ) return returnProcedure( -12, bStartedByConfigHidden );						
	   		}       		
       	}
		
		return 1;
	}

	/**
	 * connect DN with File
	 * @param szID server ID
	 * @param sAttrName name of the file attribute
	 * @return DNs and file contents alternately, null on error
	 */
	public Vector getDNsAndFiles( String szID, String sAttrName )
	{
		// get file    
		bOwnFileExists =true;
		String sDN=null;
	   	Vector vRet = new Vector();		
		Vector[] pvGot = null;
		
		try {	        
	        // Each returned vector holds triples: an ignored element, a DN, then the file bytes or
	        // null. Its size must be a multiple of 3, or elementAt throws.
	        pvGot = claHlSet.getfiles(szID,new String[] { sAttrName },new int[] { 2 });
		} catch (Exception exc) {
			Log.ds_log.m_log(null,1000,"Exception",56505,exc);
			return null;
		}

		if ( pvGot == null || pvGot.length <= 0 )
		{
			Log.ds_log.m_log(null,800,"Error 2",56078,null);
		    return null;  
		}	
		
    	byte[][] ppbGot = new byte[ pvGot.length ][];	
    	for( int j = 0; j < pvGot.length; j++ )		
		{
          if ( pvGot[j] == null ) continue;
          
          int k = 0;
		  while( true )
		  {
        	if ( k >= pvGot[j].size() )	//is element existing
        		break; 

        	k++;	//skip leading element of each entry
   			// For example, [x, "cn=a", bytes, y, "cn=b", null] adds only "cn=a" and its bytes to
   			// vRet.
   			sDN = (String)pvGot[j].elementAt( k++ );	//get DN
        	ppbGot[j] = (byte[])pvGot[j].elementAt( k++ );  //get File
        	
        	if ( ppbGot[j] == null ) //Property empty ( no Files for this path )
        	{
        		// bOwnFileExists turns false only for a null file in the first vector.
        		if ( j==0 ) 
        			bOwnFileExists = false;
        	} 
        	else
        	{
        		vRet.addElement( sDN );
        		vRet.addElement( ppbGot[j] );
			}
		  }
		}//for        
		
        return vRet;		
	}

	/**
	 * write file
	 * @param sID server ID
	 * @param pbPrp file content
	 * @return true on success, false otherwise
	 */
	public boolean writeToFile( String sID, byte[] pbPrp )
	{
        String[] sFilesNames = new String[] { sFile };
        byte[][] ppbPrp = new byte[][] { pbPrp };
        
       	try {
        	// The file is stored under sFile. res must already be set by cfg for the error dialog.
        	claHlSet.putfiles(sID,sFilesNames,ppbPrp);
        	return true;
       	} catch (Exception e) {
			Log.ds_log.m_log(null,1000,"Exception",56506,e);
       		JDlgShowMsg.swingMsgBox(theFrame,true,res.getString("\u1000"),e.toString(),1, null, null);
       	}
       	return false;
	}

	/** Speichern des erzeugten/veraenderten Logs in der EA
	 * @param pbyToSave to store
	 * @param bShowMsg not used
	 * @return true on successful writing. false otherwise.
	 */
	private boolean writeToEA( byte pbyToSave[], boolean bShowMsg )
	{
       	PNode pNdCom = new PNode();
        pNdCom.writeInt("cmd",96,-1);
        pNdCom.writeString( "dir", "portal.db", null );
        pNdCom.writeString( "name", "g.hxml", null );          	        	

       	try {
       		sendHLGeneric( pNdCom, pbyToSave, claHlSet );
			return true;
       	} catch (Exception e) {
			Log.ds_log.m_log(null,1000,"Exception",56507,e);
       	}
		return false;
	}

	/**
	 * exits the application if started by the hidden configuration
	 * @param iRet return value
	 * @param bStartedByConfigHidden true, if started by the hidden configuration
	 * @return iRet
	 */
	private int returnProcedure(int iRet,boolean bStartedByConfigHidden)
	{
		// The exit status is always 1, whatever iRet is.
		if ( bStartedByConfigHidden ) System.exit(1);
		return iRet;
	}

	/**
	 * sends the given message to the HOB Enterprise-Administrator.
	 * 
	 * @param pNdCmd  PNode information to send
	 * @param pbyData data as byte field
	 * @param claHlSet HL communication interface
	 * @return the returned PNode
	 * @throws Exception
	 */
	private PNode sendHLGeneric( PNode pNdCmd, byte[] pbyData, HlSet claHlSet ) throws Exception
	{
		if ( pNdCmd != null && claHlSet != null )
		{
			byte[] pByte = claHlSet.hlGeneric( pNdCmd, pbyData );
			// A null reply is turned into exception 950301; a null command or HlSet gives 950300.
			if ( pByte == null )
			{
				Log.ds_log.m_log(null,800,"pNdCmd " + pNdCmd.encode(),950301,null );
				throw new Exception( "950301: Invalid return value." );					
			}
			return new PNode( pByte ); 
		}
		else
		{
			throw new Exception( "950300: Invalid parameters." );
		}
	}	
}
