package hob.hlc.log;

import hob.hlc.ReceivingDataListener;
import hob.tools.PNode;

public interface MonClientI 
{
	/**
	 * Interface fields are implicitly static final, so this is always null. MonClientFile declares
	 * its own m_LogSat, which hides it.
	 */
	public LogSat m_LogSat = null;

	/**
	 * get the Header of the Log file
	 *
	 * @return the Header as byte array
	 * 
	 * @throws Exception
	 */
	public abstract byte[] getLogHeader() throws Exception;
	
	/**
	 * get the Log file
	 *
	 * @param pnIn with action description
	 * @param rdlAkt reference to a ReceivingDataListener object
	 * @return the logfile as array of byte 
	 * @throws Exception
	 */
	public byte[] getLogFile( PNode pnIn, ReceivingDataListener rdlAkt ) throws Exception;
	
	 /** reads LogFile and returns in chunks via Thread
	 * @param PNode_In with description
	 * @param rdlAkt reference to a ReceivingDataListener object
	 * @throws Exception on reading the log. */
    public void getLogFileNew( PNode PNode_In, ReceivingDataListener rdlAkt ) throws Exception;
	
	/**
	 * connects to the log facility
	 * @param pnIn 
	 * @throws Exception
	 */
	public PNode connect( PNode pnIn ) throws Exception;

	/** returns current Server time.
	 * @return String with server time.
	 * @throws Exception an exception (bad connection). */
	public abstract String getServerTime() throws Exception;  //retrieve server time

	/**
	 * disconnects from the log facility
	 * @throws Exception
	 */
	public abstract void disconnect() throws Exception;

}
