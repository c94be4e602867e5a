package hob.hlc.log;

import hob.hlc.ReceivingDataListener;
import hob.tools.CHM;
import hob.tools.MessageDialog;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ResourceBundle;

/**
 * Serves a local log file: connect reads its header into the shared static LogFile, and in hot
 * mode a background thread polls the file and forwards appended bytes to the listener.
 */
public class MonClientFile implements MonClientI, Runnable
{
	/** the hot log's polling thread; another one, or null, ends it at its next poll */
	private volatile Thread RecThread=null;
	ReceivingDataListener rdlOut=null;
	public static LogFile claLogFile = new LogFile();
	/** Connection object; supplies the name of the current log file. */
	public LogSat m_LogSat = null;
	/**
	 * Static, so the last connect on any instance decides which file every polling thread opens.
	 */
	static String sLogFile = null;
	private ResourceBundle res;
	
	public MonClientFile() {} 
	public MonClientFile( LogSat LogSatInp ) 
	{
		m_LogSat = LogSatInp;   //here a reference to the LogSat-Object is given !!
	}
	
	/** "connects" to a FolderLog file (inits LogFile)
	 * @param PNode_In input
	 * @throws Exception, if connection cannot be established. */
	public PNode connect( PNode PNode_In ) throws Exception
	{
		File fLogFile;
        String sHeader ="";

        res = CHM.getResourceBundle("hob.hlc.admin.res.RcLog");

        // Needs the LogSat constructor; with the no-argument constructor m_LogSat is null and this
        // line throws.
        sLogFile = m_LogSat.sCurrentLogFile;
        fLogFile = new File( sLogFile );
		
		if ( !fLogFile.exists() )
		{
			Log.ds_log.m_log(null,800,"\""+sLogFile+"\" not found",812202,null );
			MessageDialog.messageBox(null,res.getString("\u0510"),res.getString("\uc030"),1);
			// A missing file gives null rather than an exception, so callers must check the
			// result.
			return null;
		}
        else
	    {
		   	// The file may be held by a writer, so opening is retried. Attempts 1-100 retry at
		   	// once, 101-300 wait 10 ms, 301-500 wait 30 ms, and attempt 501 throws: about 8 s in
		   	// all.
		   	int iAttempts = 0;
		   	do
		   	{
		   		iAttempts ++;
		   		try
		    	{
					BufferedReader fileRead = new BufferedReader ( new FileReader(sLogFile) );
					sHeader = fileRead.readLine();                   
					fileRead.close();
					break; //Successful !
		    	} catch ( Exception e ) {
		    		Log.ds_log.m_log(null,1000,"Exception",812000,e );
			    	if ( iAttempts > 100 )
			    		try{ Thread.sleep(10); } catch ( Exception e1 ) {}
			    	if ( iAttempts > 300 )
			    		try{ Thread.sleep(20); } catch ( Exception e1 ) {}
			    	if ( iAttempts > 500 )
			    		throw new Exception( "Cannot open log file. Execution will be terminated. " + e );
		    	}
		   	} while( true );
		   	PNode pnLogSettings = new PNode();
			pnLogSettings.writeInt( "logmethod", 0, 3 );
			pnLogSettings.writeInt( "loglength", 512, 512 );
			pnLogSettings.writeInt( "logcount", 3, 3 );
			pnLogSettings.writeString( "dir", PNode_In.readString( "dir", "." ), "." );
			pnLogSettings.writeString( "name", PNode_In.readString( "name", "logfilename" ), "logfilename");
			pnLogSettings.writeString( "extension", PNode_In.readString( "extension", ".txt" ), ".txt" );
			pnLogSettings.writeInt( "verbose", PNode_In.readInt( "verbose", 0 ), 0 );
			pnLogSettings.writeInt( "launcher", 2, -1 );  //this is a launcher-log file
			pnLogSettings.writeBool( "onlyread", true, false );  //open read-only
			
			// readLine returns null on an empty file; an empty header is logged but still
			// accepted.
			if ( sHeader == null )  //empty file
				sHeader = "";
	       	if ( sHeader.equals("") )
           		Log.ds_log.m_log(null,800,"header line is empty",812200,null);
           	
           	claLogFile.initialize( pnLogSettings, sHeader ); 
	       	return new PNode();
	    }		
	}
	
	public byte[] getLogHeader() throws Exception
	{
    	return claLogFile.getLogHeader().getBytes();
    }

	/** returns current Server time.
	 * @return String with server time.
	 * @throws Exception an exception. */
	public String getServerTime() throws Exception
	{
		return claLogFile.getServerTime();
	}

	
	/** ends the hot log's polling thread; nothing else to disconnect for a local log file
	 * @throws Exception */
	public void disconnect() throws Exception
	{
		RecThread = null;
    }

	/** reads LogFile and passes it to the listener (see getLogFileNew)
	 * @param PNode_In with action decription;
	 * @param rdlAkt reference to a ReceivingDataListener object
	 * @return always null, the data is delivered to the listener
	 * @throws Exception on reading the log file. */
	public byte[] getLogFile( PNode PNode_In, ReceivingDataListener rdlAkt ) throws Exception
	{
		getLogFileNew( PNode_In, rdlAkt );
		return null;
	}


    /** reads LogFile and passes it to the listener; for hot logging a thread
     * delivers further data in chunks
	 * @param PNode_In description with action decription
	 * @param rdlAkt reference to a ReceivingDataListener object
	 * @throws Exception on reading the log file. */
    public void getLogFileNew( PNode PNode_In, ReceivingDataListener rdlAkt ) throws Exception
    {
    	boolean bHotLog = PNode_In.readBool( "hot", false );
    	rdlOut = rdlAkt;
    	
    	String data = claLogFile.readLog( PNode_In );
    	
        rdlOut.dataReceived( data.getBytes() );
       	if ( bHotLog )
       	{
        	// Every hot request starts another thread, which ends the one before at its next poll.
        	// Each one runs until then, until disconnect, or until a Throwable that is not an
        	// Exception escapes.
        	RecThread = new Thread( this );
         	RecThread.start();
       	}
    }
  
    
	/** receiving thread. */
	public void run()
	{
		  byte[] data = null;
		 
		  File fLogFile = new File( sLogFile );
		  FileInputStream fis = null;
		  // lLen starts at the current length, so the thread only delivers bytes written after it
		  // starts. getLogFileNew has already sent the earlier content.
		  long lLastMod =fLogFile.lastModified(), lLen= fLogFile.length(), lLenActual = fLogFile.length();
		  int iToRead=0;
		  int iLenHeader=0;
		  try {
			  byte pbyHeader[] = getLogHeader();
			  // The extra byte covers the line end that readLine dropped from the header: LogFile
			  // writes the header without one and starts every entry with a single "\n".
			  iLenHeader = pbyHeader.length+1;
		  }catch (Exception e){
		  	Log.ds_log.m_log(null,1000,"Cannot determine length of header line !!",812002,e);
		  }
	  
		  try {
			  while ( true )
			  {
				   try
				   {			   
					   // An InterruptedException is caught below like any other Exception, so
					   // interrupting does not end this loop; a thread that is no longer RecThread does.
					   Thread.sleep( 2000 ); //2 Seconds
					   if ( RecThread != Thread.currentThread() )
						   break;
					//check if file was changed
					   long lLastModActual = fLogFile.lastModified();				   
					// Only a strictly newer timestamp triggers a read.
					if ( lLastModActual > lLastMod )
					{
						lLastMod = lLastModActual;
						lLenActual = fLogFile.length();
						if ( !fLogFile.canRead() )
						{
							Log.ds_log.m_log(null,800,"cannot read...",812203,null);
							// lLastMod is already updated, so this change is not retried until the
							// file changes again.
							continue;
						}
						
						fis = new FileInputStream( fLogFile );
						// If the file grew, only the tail is read: 1000 bytes known and 1300 now
						// gives 300 bytes from offset 1000. A file that is the same size or
						// shorter is treated as rewritten and resent from just after the header.
						if ( lLenActual > lLen )
						{
							fis.skip( lLen );
							// The cast assumes the growth per poll fits in an int.
							iToRead =(int)(lLenActual - lLen);
						}			
						else
						{ 
							fis.skip( iLenHeader );  
							iToRead =(int)lLenActual - iLenHeader;
						}				
						if ( iToRead > 0 ) 	//has something to read
						{
							data = fis.readNBytes( iToRead );
					 	 
							if ( data.length>0 ) 
								rdlOut.dataReceived( data ); //output to 'Down-Stream-part'
						}					   
						// The next poll starts reading from this length.
						lLen = lLenActual;  
					}				
					} catch( Exception e ){
						Log.ds_log.m_log(null,1000,"HOT-Log failed",812003,e );
					}
					   
					// The stream is closed on every pass, including after a failed read.
					if ( fis != null )
					{
						try {
							fis.close();
						}catch (Exception ee) {
							Log.ds_log.m_log(null,1000,"Exception",812004,ee);
						}
						fis = null; 
					}
			}//while				    
		  } //first try
		  catch (Throwable t)
		  {
			Log.ds_log.m_log(null,1000,"Throwable",812005,t);
		}
	
	}
}
