package hob.hlc.log;

import hob.hlc.util.Arrays;
import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class manages log files.<br>
 * Uses class {@link EmailThread} to send emails with LMI.<br>
 * <p>
 * It's possible to do LMI (log2email) in different flavors. Look at the
 * parameter {@link #iBitPatternEmail} and {@link #setupEmail(PNode)}.
 * </p>
 */
public final class LogFile {

	/**
	 * Name of email server to use.
	 */
	public String sEmailSMTPServerAdr;
	/**
	 * Name of backup email server to use.
	 */
	public String sEmailSMTPServerAdrBackup;
	/**
	 * Email: FROM
	 */
	private String sEmailFrom;
	/**
	 * Email: TO
	 */
	private String sEmailTo;
	/**
	 * Email: CC
	 */
	private String sEmailCC;
	/**
	 * Email: BCC
	 */
	private String sEmailBCC;
	/**
	 * Email: SUBJECT
	 */
	private String sEmailSubject;

	/**
	 * Used to resolve codes of log entries.<br>
	 * Only used if version 2 is used. This is defined by initialize().
	 */
	protected PNode pnLogCode = new PNode();
	/**
	 * Contains bit settings for the log mechanism.<br>
	 * 0x01: add the owner to the email subject<br>
	 * 0x40: started by the EA server
	 */
	private int iLogFlags = 0;
	/**
	 * Default value for RE_INIT.
	 */
	private boolean RE_INIT_D = false;
	/**
	 * Key of the RE_INIT setting in the ini file.
	 */
	private String sRE_INIT = "re-init";

	/**
	 * true: Started by EA server <br>
	 * false: Started during tests or by user directly.
	 */
	private boolean bo_started_by_easerver = false;

	/**
	 * false: not successful <br>
	 * true: successful
	 */
	private boolean bInitState = false;

	/**
	 * See parameter 'verbose' in {@link #initialize(PNode,String)}.
	 */
	private int iVerbose = 0;

	/**
	 * true: sending emails was set up successfully by {@link #initEmail(PNode)}.
	 */
	private boolean bEmailInitOk = false;

	/**
	 * Log mode<br>
	 * 0: writing to log file is disabled<br>
	 * 1: writing to log file<br>
	 * 2: writing with UDP datagram to log server<br>
	 * 
	 */
	private int in_log_mode = 1;
	/**
	 * Log server port for UDP datagrams.
	 */
	private int in_port_udp = -1;
	/**
	 * Log server IP address for UDP datagrams.
	 */
	private String str_ip_udp = "";

	/**
	 * To avoid big log files. Maximum number of log files. <br>
	 * (E.g. Log files "log0" and "log1" were created and "log0" is full, during
	 * renaming "log1" is deleted and "log0" is renamed to "log1".)
	 * <p>
	 * Param from ini file
	 * </p>
	 */
	private int iMaxCountLogfiles = 3;
	/**
	 * When a new log message is added, the length of the log file is checked and
	 * only renaming occurs if the log file is bigger then {@link #lLogLenMax}.<br>
	 * Calculated after reading ini parameter.
	 */
	private long lLogLenMax;
	/**
	 * Version of the format of the log files.<br>
	 * Default: Version 1
	 */
	protected int iLogVersion = 1;

	/**
	 * Directory of log file.<br>
	 * Param from ini file
	 */
	private String sDir = ".";
	/**
	 * Name of log file (NOT(!) including extension) It's concatenated to the name
	 * of a new log file to generate that.<br>
	 * Param from ini file
	 */
	private String sName = "";
	/**
	 * Extension of log file. Read in {@link #initialize(PNode,String)}.<br>
	 * Param from ini file
	 */
	private String sExtension = ".txt";
	/**
	 * Header line of log file. Depends on log version and receives the
	 * header passed to {@link #initialize(PNode,String)}.
	 */
	private String sHeaderLine = "";
	/**
	 * Current logfile. Set during initialization of the LogFile class.<br>
	 * Initialized in {@link #initialize(PNode,String)}.
	 */
	private String sFullPathCurrentLogfile;
	/**
	 * Server time reported by last call of {@link #getServerTime()}.
	 * It's also used by {@link #readLog(PNode)}. Containing the ending
	 * timestamp.
	 */
	private String sLastReportedServerTime;
	/**
	 * Index of the current log file.
	 */
	private static int IDX_CURRENT_LOG = 0;
	/**
	 * Flags for writing the different log levels into the log file:
	 * <p>
	 * In general, bit x indicates, that level x is written into the log
	 * file.<br>
	 * </p>
	 */
	public int iBitPatternLogfile = 15;
	/**
	 * Possible flags for direction of email of different log levels:
	 * <p>
	 * 0:..... not used<br>
	 * 1.....: log level 0 is send to to email address<br>
	 * 11...: log level 0 and 1 are send to to email address<br>
	 * 111..: log level 0, 1 and 2 are send<br>
	 * 1111.: log level 0, 1, 2 and 3 are send<br>
	 * In general, bit x indicates, that level x is send to email address.<br>
	 * </p>
	 */
	private int iBitPatternEmail = 0;
	/**
	 * Column header tokens of the log file.
	 */
	protected Vector vHeadTokens = new Vector();
	/**
	 * if not null, then it contains a ResourceBundle containing connected
	 * language resources.
	 */
	private static ResourceBundle res;

	/**
	 * Resolves the code string in the given vector of log entry columns.<br>
	 * The third column of vTrans is expected to be the code string of the log
	 * entry, the fourth one its parameters. This code string is resolved
	 * dependent of the category.
	 */
	public static Vector resolveCodeOfMDF(Vector vTrans, PNode pnLogCodeLogFile, PNode pnLogCode) {
		int iCount = vTrans.size();
		try {
			// vTrans must hold at least three columns: column 2 is the code and column 3 the
			// optional parameters. It is changed in place and also returned.
			String[] psRet = unpackCode((String) vTrans.get(2), (iCount <= 3 ? null : (String) vTrans.get(3)),
				pnLogCodeLogFile, pnLogCode);

			vTrans.set(2, psRet[0]);
			if (iCount <= 3) {
				// Without a parameter column, the resolved message is appended as a new fourth
				// column.
				vTrans.addElement(psRet[1]);
			} else {
				vTrans.set(3, psRet[1]);
			}
		} catch (Exception e0) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(67400), e0);

			// Tabs and line breaks are removed from the exception text so it stays inside one
			// column of one log line.
			vTrans.set(2, (String) vTrans.get(2) + " (Invalid)");
			String sExc = e0.toString();
			sExc = HelperAWT.replaceStringInString(sExc, "\n", "");
			sExc = HelperAWT.replaceStringInString(sExc, "\t", "");
			if (iCount <= 3) {
				vTrans.addElement(sExc);
			} else {
				vTrans.set(3, (String) vTrans.get(3) + sExc);
			}
		}
		return vTrans;
	}

	/**
	 * Checks whether tag of process category sCat is found in pnToInvestigate or
	 * not. If yes, the category name is appended to sCode and the message of
	 * message id sMsgID is retrieved, first from the category, then from
	 * pnToInvestigate itself.
	 * <p>
	 * Finally, return found message and category as array of two strings.
	 * </p>
	 * 
	 * @param pnToInvestigate
	 * @param sCat
	 * @param sMsgID
	 * @param sCode
	 *           Initial value of sCode
	 * @return [0]: category, [1]: messages
	 */
	private static String[] getMsgFromMDF(PNode pnToInvestigate, String sCat, String sMsgID, String sCode) {
		String[] psRet = {
			sCode, ""
		};
		// Keys carry a "c" prefix: category "140" with id "2" reads child "c140" and its key "c2".
		// A message missing in the category falls back to the same key at the top level. A missing
		// category leaves the message "" and the code unchanged.
		PNode pnCat = pnToInvestigate.getExistingChild("c" + sCat);
		if (pnCat != null) {
			String sCatName = pnCat.readString("name", null);
			if (sCatName != null) {
				psRet[0] = sCode + " " + sCatName;
			}
			psRet[1] = pnCat.readString("c" + sMsgID, null);
			if (psRet[1] == null) {
				psRet[1] = pnToInvestigate.readString("c" + sMsgID, "");
			}
		}

		return psRet;
	}

	/**
	 * Resolves a passed code string for a log entry into a human readable
	 * string.<br>
	 * Depending of the category written in the code string, we search in
	 * pnLogCodeLogFile (categories 140 and 141) or pnMDFCode. If a message is
	 * found containing place holders, the parameters of
	 * <code><i>sParams</i></code> (divided by \7) are filled in.
	 * <p>
	 * If no message is found, element [1] contains the unresolved parameters.
	 * <strong>The parameters will be resolved in the order, they occur in the
	 * passed parameter string.</strong>
	 * </p>
	 * 
	 * @param sCode
	 *           Code string of the log entry: category, ':' and message id
	 * @param sParams
	 *           Parameter string for the log entry. Maybe null or empty.
	 * @param pnLogCodeLogFile
	 * @param pnMDFCode
	 * @return Array of strings: [0]: Category code + { } + category description;
	 *         [1]: message
	 * @exception Exception
	 *              if the code string is invalid or the parameters are not
	 *              fitting to the message
	 */
	private static String[] unpackCode(String sCode, String sParams, PNode pnLogCodeLogFile, PNode pnMDFCode)
		throws Exception {
		int iPosColon = sCode.indexOf(":");
		// The code needs a ':' with at least one character after it. For example, "140:2" gives
		// category "140" and message id "2".
		if (
			iPosColon == -1
				|| iPosColon >= sCode.length() - 1) {
			throw new Exception("Invalid code string: " + sCode);
		}
		String[] psRet = {
			"", ""
		};

		// remove \r of code
		if (sCode.endsWith("\r")) { //fault tolerance
			sCode = sCode.substring(0, sCode.length() - 1);
		}
		String sCategory = sCode.substring(0, iPosColon);
		String sMsgID = sCode.substring(iPosColon + 1);
		// Categories 140 and 141 are the codes this class writes itself (initEmail,
		// renamingProcedure, startRenaming). They are looked up in pnLogCodeLogFile.
		if (
			sCategory.equals(String.valueOf(140))
				|| sCategory.equals(String.valueOf(141))) {
			psRet = getMsgFromMDF(pnLogCodeLogFile, sCategory, sMsgID, sCode);
		} else {
			psRet = getMsgFromMDF(pnMDFCode, sCategory, sMsgID, sCode);
		}

		// parameter?
		if (psRet[1].equals("")) {
			// When no message is found for the code, the raw parameter string becomes the message,
			// with null turned into "".
			if (sParams == null) {
				sParams = "";
			}
			psRet[1] = sParams;
			return psRet;
		}
		if (psRet[1].indexOf("{") == -1) {
			// no parameter required by string
			return psRet;
		}

		// parameter
		if (sParams != null && !sParams.equals("")) {
			// split parameters
			StringTokenizer st = new StringTokenizer(sParams, "\7", true);
			Vector vParams = new Vector();

			String sToken;
			// A delimiter directly following another one yields an empty parameter
			while (st.hasMoreTokens()) {
				sToken = st.nextToken();
				if (sToken.compareTo("\7") == 0) {
					vParams.add("");
					continue;
				}

				vParams.add(sToken);
				if (st.hasMoreTokens()) {
					// After a real token, the delimiter that ends it is skipped. So "a\7\7b" gives
					// {"a", "", "b"} and "\7a" gives {"", "a"}.
					st.nextToken();
				}
			}

			// The tokenizer yields nothing after a trailing delimiter, so the empty last parameter
			// is added here: "a\7" gives {"a", ""}.
			if (sParams.endsWith("\7")) {
				vParams.add("");
			}

			int iLen = vParams.size();
			String[] psParams = null;
			if (iLen > 0) {
				psParams = new String[iLen];
				vParams.copyInto(psParams);
			}

			// MessageFormat fills {0}, {1}, ... in parameter order, and single quotes in the
			// message act as its quote characters. A malformed pattern throws
			// IllegalArgumentException, which resolveCodeOfMDF catches.
			psRet[1] = MessageFormat.format(psRet[1], (Object[]) psParams);
			return psRet;
		}

		// A message with placeholders but no parameters is returned with its placeholders
		// unfilled.
		return psRet;
	}

	/**
	 * @return Vector Vector with all tokens (\t) in current log.<br>
	 *         Returns also empty tokens like following example:<br>
	 *         "a\tb\t\t\t" is stored as {"a","b","",""}<br>
	 *         (no token is created after the last "\t")
	 */
	public static Vector getAllTokens(String sNewLine) {
		Vector vLineTokens = new Vector();
		// HobClients use single tab as separator
		String sToken;
		int iReadPos = 0;
		// Each tab closes one token, including an empty one between consecutive tabs.
		while (sNewLine.indexOf("\t", iReadPos) != -1) {
			sToken = sNewLine.substring(iReadPos, sNewLine.indexOf("\t", iReadPos));
			if (sToken != null) {
				vLineTokens.addElement(sToken);
			}
			iReadPos = (sNewLine.indexOf("\t", iReadPos)) + 1;
		}

		if (iReadPos < sNewLine.length()) {
			vLineTokens.addElement(sNewLine.substring(iReadPos));
		}

		return vLineTokens;
	}

	/**
	 * Loads Parameters for log sessions and activates. If activation succeed opens
	 * new session and writes passed 'header line' into it.
	 * 
	 * <table border>
	 * <tr>
	 * <td>int verbose</td>
	 * <td>0</td>
	 * <td>1: Activates verbose mode.<br>
	 * Otherwise: Disables verbose mode.<br>
	 * Enabled, the log files will be renamed after initialization (if not
	 * 'onlyread') and {@link #readLog(PNode)} will return only the content of
	 * the current log file, otherwise of 2 log files.
	 * </td>
	 * </tr>
	 * <tr>
	 * <td>int logcount</td>
	 * <td>3</td>
	 * <td>Maximum number of log- files,</td>
	 * </tr>
	 * <tr>
	 * <td>int loglength</td>
	 * <td>512</td>
	 * <td>Max. size of log files in kb (at least 64)<br>
	 * If a log file is bigger then this size, we rename the logs.</td>
	 * </tr>
	 * <tr>
	 * <td>int logmode</td>
	 * <td>1</td>
	 * <td>Defines where to write the logs. <br>
	 * <table>
	 * <tr>
	 * <td>0:</td>
	 * <td>no writing</td>
	 * </tr>
	 * <tr>
	 * <td>1:</td>
	 * <td>to log file (files configured below)</td>
	 * </tr>
	 * <tr>
	 * <td>2:</td>
	 * <td>UDP datagram sent to server (configured below)</td>
	 * </tr>
	 * </table>
	 * </td>
	 * </tr>
	 * <tr>
	 * <td>int log_port_udp</td>
	 * <td>-1</td>
	 * <td>Port of the log server for UDP datagrams.</td>
	 * </tr>
	 * <tr>
	 * <td>String log_ip_udp</td>
	 * <td>""</td>
	 * <td>IP address of the log server for UDP datagrams.</td>
	 * </tr>
	 * <tr>
	 * <td>String dir</td>
	 * <td>"."</td>
	 * <td>Specifies logs location.<br>
	 * If the directory does not exist, it will be created.</td>
	 * </tr>
	 * <tr>
	 * <td>String name</td>
	 * <td>"logfilename"</td>
	 * <td>Base name of log files</td>
	 * </tr>
	 * <tr>
	 * <td>String extension</td>
	 * <td>".txt"</td>
	 * <td>Type of log files</td>
	 * </tr>
	 * </table>
	 * <p>
	 * Email parameters are NOT used. This is doing with {@link #initEmail(PNode)}.
	 * </p>
	 * 
	 * @param pnLogSettings
	 *           Contains the log settings of a node
	 * @param sHeader
	 *           <ul maybe empty>
	 *           <li>If iLogVersion is equals 1 <br>
	 *           This String will be the first line of a complete session.</li>
	 *           <li>If iLogVersion is equals 2 <br>
	 *           This String is the component name of the log code file
	 *           '/hob/hlc/log/mdf/<i>ComponentName</i>_<i>language</i>.xml'.</li>
	 *           </ul>
	 * @return true or false depending on how succesful the initialization was.
	 */
	public boolean initialize(PNode pnLogSettings, String sHeader) {

		iLogVersion = pnLogSettings.readInt("logversion", 1);

		//writing mode
		in_log_mode = pnLogSettings.readInt("logmode", 1);
		in_port_udp = pnLogSettings.readInt("log_port_udp", -1);
		str_ip_udp = pnLogSettings.readString("log_ip_udp", "");

		// Read loglength
		lLogLenMax = pnLogSettings.readInt("loglength", 512);
		if (lLogLenMax < 64) {
			lLogLenMax = 64;
		}
		// The default of 512 gives 524288 bytes. Values below 64 are raised to 64, which is 65536
		// bytes.
		lLogLenMax *= 1024; //convert kb to bytes

		// Read count of logfiles
		iMaxCountLogfiles = pnLogSettings.readInt("logcount", 3);

		// Read filename
		sDir = pnLogSettings.readString("dir", ".");
		// On windows systems the dir param may contain '/' separators,
		// these are replaced by '\\'.
		if (File.separatorChar == '\\') {
			// windows OS
			sDir = sDir.replace('/', '\\');
		}
		// Now we have normalised everything and can add separator
		if (!sDir.endsWith(File.separator)) {
			sDir = sDir + File.separator;
		}
		//log file name and extension...
		sName = pnLogSettings.readString("name", "logfilename"); // Name w\o number and extension
		sExtension = pnLogSettings.readString("extension", ".txt"); // Extension w\o file name
		if (!sExtension.startsWith(".")) {
			sExtension = "." + sExtension;
		}
		// IDX_CURRENT_LOG is 0, so writes always go to index 0. For example, dir "logs", name
		// "app" and extension "txt" give "logs/app0.txt" on a system using '/'.
		sFullPathCurrentLogfile = sDir + sName + String.valueOf(IDX_CURRENT_LOG) + sExtension;

		if (!sDir.equals(".")) {
			// Check if path exist. If not -> try to create it
			File fDir = new File(sDir);
			if (!fDir.exists()) {
				// doesn't exist yet => try to create it
				if (!fDir.mkdirs()) {
					Log.ds_log.m_log(null, 800, "Cannot create " + fDir.getAbsolutePath(), new Integer(67706), null);
				}
			}
		}

		// If sHeader is null, then it will be corrected, that we can use
		// sHeader as parameter of the below created Vector vHeadTokens.
		if (sHeader == null) {
			sHeader = "";
		}
		if (!sHeader.equals("") && iLogVersion == 1) {
			// set sHeaderLine
			sHeaderLine = sHeader;

			//Store head line tokens into our vector
			vHeadTokens = HelperAWT.tokenizeString(sHeaderLine,
				"\t", // token delimeter
				true); // treat 2 consecutive delimeters as existing empty token
			// The header needs at least two tab-separated columns, and consecutive tabs count as
			// empty columns.
			if (vHeadTokens.size() < 2) {
				//Head line is too short- need at least 2 tokens
				Log.ds_log.m_log(null, 800, "Invalid header line.", new Integer(67707), null);
				return false;
			}
		}

		// initialize the Email bit patterns
		iBitPatternLogfile = pnLogSettings.readInt("pattern_log", 15);
		iBitPatternEmail = pnLogSettings.readInt("pattern_email", 0);

		// initialization of flags
		iLogFlags = pnLogSettings.readInt("logflags", 0);
		// Bit 0x40 marks a start by the EA server and is passed to every EmailThread. Bit 0x01 is
		// checked when sending and adds the owner to the subject.
		if ((iLogFlags & 0x40) == 0X40) { // SHUTDOWN_STARTED_BY_EASERVER
			bo_started_by_easerver = true;
		} // if

		String sResToLoad = "hob.hlc.log.res.RcLogFile";
		try {
			// get resources
			res = CHM.getResourceBundle(sResToLoad, null);
		} catch (MissingResourceException e0) {
			res = null;
			Log.ds_log.m_log(null, 1000, "No resources (" + sResToLoad + ") found.", new Integer(67401), e0);
			return false;
		}

		// Preparation of log file version 2
		String sLogFileVers;
		if (iLogVersion == 2) {
			// Check log files. If not v2 -> rename it to *file_name*.vers1_*timestamp*
			sLogFileVers = new String("LogFile v2");
			File fToRename = null;
			for (int iFileIdx = iMaxCountLogfiles - 1; iFileIdx > -1; iFileIdx--) {
				fToRename = new File(sDir + sName + String.valueOf(iFileIdx) + sExtension);
				if (fToRename.exists()) {
					try {
						FileInputStream finTmp = new FileInputStream(fToRename);
						// Only the first LOG_IDENT_V2.length bytes are compared. A shorter file is
						// logged and keeps its name.
						byte[] pbFirstBytes = new byte[Arrays.LOG_IDENT_V2.length];
						int iRead;
						try {
							iRead = finTmp.read(pbFirstBytes);
						} finally {
							finTmp.close();
						}

						if (iRead == -1 || iRead != Arrays.LOG_IDENT_V2.length) {
							Log.ds_log.m_log(null, 800, "Error during reading file for rename "
								+ fToRename.getName(), new Integer(67079), null);
						} else if (!java.util.Arrays.equals(pbFirstBytes, Arrays.LOG_IDENT_V2)) {
							// rename the version 1 log file to 'xxx.vers1_<seconds>'
							String sNewName = sDir + sName + String.valueOf(iFileIdx) + sExtension + ".vers1_"
								+ System.currentTimeMillis() / 1000;
							Log.ds_log.m_log(null, 800,
								"Renaming " + fToRename.getName() + " -> " + sNewName, new Integer(67078), null);
							if (!fToRename.renameTo(new File(sNewName))) {
								String sLogLineRenaming = res == null
									? "Renaming to failed: "
									: res.getString("\u9001") + sNewName;
								Log.ds_log.m_log(null, 800, sLogLineRenaming, new Integer(67077), null);
							}
						}
					} catch (Exception e1) {
						Log.ds_log.m_log(null, 1000, "Exception", new Integer(67404), e1);
					}
				}
			}

			// Set new header
			if (sHeader.equals("")) {
				Log.ds_log.m_log(null, 800, "Logfile v2: passed header string is not a version2 header.", new Integer(67076), null);
				return false;
			}
			// For version 2 the header line is LOG_IDENT_V2 followed by the component name.
			// sHeader names the log code resource, not column titles.
			sHeaderLine = new String(Arrays.LOG_IDENT_V2) + sHeader;

			// open the xxx_"current language".xml
			if (!pnLogSettings.readBool(sRE_INIT, RE_INIT_D) && iBitPatternEmail != 0) {
				// The log code file is only read, if emails may be sent and RE_INIT is not set.
				// We take the language of the current platform..
				String sPathLogCode = "/hob/hlc/log/mdf/" + sHeader + "_" + Locale.getDefault().getLanguage()
					+ ".xml";
				// The resource name uses the platform default language, e.g. the component name
				// plus "_en.xml". Column titles come from its "title" entry, separated by ';'.
				byte[] byLogCode = CHM.getResourceAsByte(getClass(), sPathLogCode);

				if (byLogCode == null) {
					Log.ds_log.m_log(null, 800, "Logfile v2: Reading file failed: " + sPathLogCode, new Integer(67075), null);
					return false;
				}

				// Fully read. Parse into PNode.
				pnLogCode = new PNode(byLogCode);

				//Store head line tokens into our vector
				String sColumnHeaders_v2 = pnLogCode.readString("title", "");
				vHeadTokens = HelperAWT.tokenizeString(sColumnHeaders_v2,
					";", // token delimeter
					true); // treat 2 consecutive delimeters as existing empty token
				if (vHeadTokens.size() < 2) {
					//Head line is too short- need at least 2 tokens
					Log.ds_log.m_log(null, 800, "Logfile v2: Invalid header line.", new Integer(67074), null);
					return false;
				}
			}
		} else {
			sLogFileVers = new String("LogFile v1");
		}

		Log.ds_log.m_log(null, 800, sLogFileVers + ", FILE: " + sFullPathCurrentLogfile + ".", new Integer(67073), null);
		bInitState = true; // log initialized
		boolean bOnlyReading = pnLogSettings.readBool("onlyread", false);
		// Read verbose flag
		iVerbose = pnLogSettings.readInt("verbose", 0);
		if (iVerbose == 1) {
			if (!bOnlyReading) {
				// bInitState is set before this call because renaming may write entries through
				// writeLogAndSendEmail, which refuses while not initialized. iVerbose is read
				// first; startRenaming reports only when not verbose, so this start-up rotation is
				// not itself logged.
				startRenaming();
			}
		}

		// Emails stay off after every initialize until initEmail succeeds.
		bEmailInitOk = false;

		return bInitState;
	}

	public boolean initEmail(PNode pnEmailSettings) {
		// With pattern_email 0, no email settings are read and false is returned. A setup failure
		// is logged at level 0 without email and without a length check.
		if (this.iBitPatternEmail != 0) {
			// Email could be sent
			int iRet = setupEmail(pnEmailSettings);
			if (iRet < 0) {
				// initialisation failed
				if (iLogVersion == 1) {
					// The owner "\tLog file" leaves the owner column empty and puts "Log file" in
					// the subowner column.
					writeLog(0, "\tLog file", "Initialization of sending emails failed with " + String.valueOf(iRet));
				} else {
					writeLog(0, 140, 1, String.valueOf(iRet), null, false, false);
				}
			} else {
				bEmailInitOk = true;
			}
		}

		return bEmailInitOk;
	}

	/**
	 * Loads Parameters for email sessions and tests.
	 * 
	 * <table border>
	 * <tr>
	 * <td>String mailSMTPServerAdr</td>
	 * <td>""</td>
	 * <td>SMTP server used for sending email, mandatory</td>
	 * </tr>
	 * <tr>
	 * <td>String mailSMTPServerAdrBak</td>
	 * <td>""</td>
	 * <td>Backup SMTP server, optional</td>
	 * </tr>
	 * <tr>
	 * <td>String mailfrom</td>
	 * <td>""</td>
	 * <td>From email address, mandatory</td>
	 * </tr>
	 * <tr>
	 * <td>String mailto</td>
	 * <td>""</td>
	 * <td>Email address of receiver, mandatory</td>
	 * </tr>
	 * <tr>
	 * <td>String mailCC</td>
	 * <td>""</td>
	 * <td>Email addresses of receivers who should be in 'CC', optional</td>
	 * </tr>
	 * <tr>
	 * <td>String mailsubject</td>
	 * <td>""</td>
	 * <td>Subject of an email, mandatory</td>
	 * </tr>
	 * </table>
	 * 
	 * @return int value which can be:
	 * 
	 *         <table>
	 * <tr>
	 * <td>value:</td>
	 * <td>meaning:</td>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * <td>Everything's ok</td>
	 * </tr>
	 * <tr>
	 * <td>-1</td>
	 * <td>No SMTP server adress specified</td>
	 * </tr>
	 * <tr>
	 * <td>-2</td>
	 * <td>No FROM address for email specified</td>
	 * </tr>
	 * <tr>
	 * <td>-3</td>
	 * <td>No TO address for email specified</td>
	 * </tr>
	 * <tr>
	 * <td>-4</td>
	 * <td>No SUBJECT for email specified</td>
	 * </tr>
	 * <tr>
	 * <td>-5</td>
	 * <td>Needed package "javax.mail" does not exist</td>
	 * </tr>
	 * </table>
	 */
	private int setupEmail(PNode pnEmailSettings) {
		// Read mailSMTPServerAdr
		sEmailSMTPServerAdr = pnEmailSettings.readString("mailSMTPServerAdr", "");
		// The checks stop at the first missing mandatory value, but fields read before it remain
		// set.
		if (sEmailSMTPServerAdr.equals("")) {
			return -1; // No SMTP server adress specified
		}

		// Read mailSMTPServerAdrBak
		sEmailSMTPServerAdrBackup = pnEmailSettings.readString("mailSMTPServerAdrBak", "");

		// Read mailfrom
		sEmailFrom = pnEmailSettings.readString("mailfrom", "");
		if (sEmailFrom.equals("")) {
			return -2; // No FROM address for email specified
		}

		// Read mailto
		sEmailTo = pnEmailSettings.readString("mailto", "");
		if (sEmailTo.equals("")) {
			return -3; // No TO address for email specified
		}

		// Read mailCC
		sEmailCC = pnEmailSettings.readString("mailCC", "");

		// mailBCC will not be used
		sEmailBCC = "";

		// Read mailsubject
		sEmailSubject = pnEmailSettings.readString("mailsubject", "");
		if (sEmailSubject.equals("")) {
			return -4; // No SUBJECT for email specified
		}

		// Class.forName only tests whether javax.mail can be loaded. A result of -5 keeps emails
		// off.
		try {
			// Test if package javax.mail exist
			Class.forName("javax.mail.Message");
		} catch (Exception e0) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(67000), e0);

			return -5; // package javax.mail does not exist
		}

		return 0; // ok
	}

	/**
	 * Sync procedure used to write a message given by parameter into log file.<br>
	 * Will be called by {@link #writeLogAndSendEmail(int,String,boolean,boolean,String)}.<br>
	 * <strong>Renaming will only be done, if bCheckLenAndDoRenaming=true.</strong>
	 */
	private synchronized int writeProcedure(String sNewLine, boolean bCheckLenAndDoRenaming) {

		File fLog = null;
		switch (in_log_mode) {
			case 0 :
				// log writing disabled
				return 0;
			case 1 :
				// write to file
				try {
					fLog = new File(sFullPathCurrentLogfile);
					FileOutputStream fos = null;
					// A missing file is created with the header first; otherwise the entry is
					// appended. Entries are encoded as ISO-8859-1, so characters outside it are
					// written as '?'.
					if (!fLog.exists()) {
						fos = createNewLogFile(sFullPathCurrentLogfile); // Write Log header
					} else {
						fos = new FileOutputStream(sFullPathCurrentLogfile, true);
					}
					// Write and commit new message
					try {
						fos.write(sNewLine.getBytes("8859_1"));
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (Exception e0) {
					Log.ds_log.m_log(null, 1000, "Cannot write to log file", new Integer(67001), e0);
					return -1;
				}
				break;
			// UDP mode neither checks the length nor renames files.
			case 2 :
				// UDP
				return m_write_procedure_udp(sNewLine);
			default :
				// unknown mode
				Log.ds_log.m_log(null, 800, "LogFile: Unknown log mode " + in_log_mode, new Integer(67072), null);
				return -10;
		}

		// Writes made from inside renaming pass false here, so a log line about renaming cannot
		// start another renaming.
		if (bCheckLenAndDoRenaming == false) {
			return 0;
		}
		if (fLog.length() > lLogLenMax) {
			// The length is checked after the write. The file can therefore exceed lLogLenMax by
			// one line, and that line moves to index 1 with the file. Java monitors are reentrant,
			// so the synchronized renamingProcedure can run from inside this synchronized method.
			startRenaming();
		}

		return 0;
	}

	/**
	 * Writes NewLine via UDP to log server.
	 * 
	 * @param sNewLine
	 */
	private synchronized int m_write_procedure_udp(String sNewLine) {

		DatagramSocket dsl_client = null;
		try {
			byte[] byr = sNewLine.getBytes("8859_1");
			// A new socket is opened for each line and closed in finally. A port left at -1 makes
			// DatagramPacket throw, which is logged and returns -1.
			dsl_client = new DatagramSocket();
			dsl_client.send(new DatagramPacket(byr, byr.length, InetAddress.getByName(str_ip_udp), in_port_udp));
		} catch (Exception dsl_e) {
			Log.ds_log.m_log(null, 1000, "Cannot write to log Server", new Integer(67734), dsl_e);
			return -1;
		} finally {
			if (dsl_client != null) {
				dsl_client.close();
			}
		}
		return 0;
	}

	/**
	 * Renames log files: the oldest one is deleted, the others get the next
	 * higher index and a new current log file is created.<br>
	 * Called by {@link #startRenaming()}.
	 */
	private synchronized int renamingProcedure() {
		String sPathToDel = sDir + sName + String.valueOf(iMaxCountLogfiles - 1) + sExtension;
		File fToDel = new File(sPathToDel);
		// If the oldest file cannot be deleted, nothing is renamed and the current file keeps
		// growing.
		if (fToDel.exists()) {
			if (!fToDel.delete()) {
				// File could not have seen removed, renaming will not be done!
				Log.ds_log.m_log(null, 800, "Cannot delete file: " + sPathToDel, new Integer(67071), null);
				return -1;
			}
		}

		File fOld = null;

		// Shifting downward from the highest index means each target name has just been freed.
		// With 3 files, index 2 was deleted, then 1 becomes 2, then 0 becomes 1.
		for (int iFileIdx = iMaxCountLogfiles - 2; iFileIdx > -1; iFileIdx--) {
			fOld = new File(sDir + sName + String.valueOf(iFileIdx) + sExtension);
			if (fOld.exists()) {
				// Renaming file
				String sNewName = sDir + sName + String.valueOf(iFileIdx + 1) + sExtension;
				if (!fOld.renameTo(new File(sNewName))) {
					// On a failed rename the loop stops. Lower indexes keep their names and no new
					// current file is created, so writing continues in the existing index 0 file.
					// The failure is written with bCheckLen false.
					if (iLogVersion == 1) {
						String sLogLineRenaming = res == null
							? "Renaming to failed: "
							: res.getString("\u9001") + sNewName;
						if (in_log_mode != 0) {
							writeLogAndSendEmail(0,
								"\tLog file" + "\t" + sLogLineRenaming, false, false, "Log file");
						}
					} else {
						writeLog(0,
							140, 2, sNewName, null, false, false);
						// Not sending email
					}
					// Renaming could not have seen completed, stop renaming!
					return -2;
				}
			}
		}

		try {
			// Create a new actual log file
			FileOutputStream fos = createNewLogFile(sFullPathCurrentLogfile);
			fos.flush();
			fos.close();
		} catch (Exception e0) {
			Log.ds_log.m_log(null, 1000, "Cannot create new file", new Integer(67434), e0);
		}

		return 0;
	}

	/**
	 * Reads content of file into a String, without the header line.<br>
	 * USED BY readLog (!!)
	 */
	private synchronized String readProcedure(File fToRead) {
		FileInputStream fin = null;
		BufferedInputStream bins = null;

		String sFile = "";

		long lLen = fToRead.length();

		try {
			fin = new FileInputStream(fToRead);
			bins = new BufferedInputStream(fin);
			// The whole file goes into one buffer through a single read call. A read shorter than
			// the file length is treated as failure and returns "".
			byte[] pbFile = new byte[(int) lLen];
			// Read all data at once
			int iRead = bins.read(pbFile);
			if (iRead == -1 || iRead != (int) lLen) {
				// reading the file shall passed without errors
				Log.ds_log.m_log(null, 800, "Error during reading file", new Integer(67002), null);
				return "";
			}

			sFile = new String(pbFile, "8859_1");
			bins.close();
			bins = null;
			fin.close();
			fin = null;

			// Remove header line
			int iEndHeader = sFile.indexOf("\n");
			if (iEndHeader == -1) {
				//Head line not found. Just terminate
				Log.ds_log.m_log(null, 800, "Cannot resolve header line.", new Integer(67003), null);
				return "";
			}
			sFile = sFile.substring(iEndHeader + 1);

			return sFile;
		} catch (Exception e0) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(67004), e0);

			// Nothing to read from file or error. Terminate
			return "";
		} finally {
			try {
				if (bins != null) {
					bins.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (Exception eFinally) {
				Log.ds_log.m_log(null, 1000, "Exception", new Integer(67008), eFinally);

			}
		}
	}

	/**
	 * Writes the given message into log file.
	 * 
	 * @param iLevel
	 *           Level of log entry (normal: 0 ... critical: 3)
	 * @param sOwner
	 *           Creator of log entry message, Owner + Subowner <br>
	 *           Example: "easerver-master\tserver" - easerver-master is owner,
	 *           server is subowner
	 * @param sMessage
	 *           Log message to write into the log file
	 * @return written log line string
	 */
	public String writeLog(int iLevel, String sOwner, String sMessage) {
		if (in_log_mode != 0) {
			// sOwner also feeds the email subject, where only the part after the last tab is used.
			// With flag 0x01, "easerver-master\tserver" adds " (server)". In mode 0 nothing is
			// written and null is returned.
			return writeLogAndSendEmail(iLevel, sOwner + "\t" + sMessage, true, true, sOwner);
		} else {
			return null;
		}
	}
	public String writeLog(int iLevel, String sOwner, String sMessage, boolean bSendEmail) {
		if (in_log_mode != 0) {
			return writeLogAndSendEmail(iLevel, sOwner + "\t" + sMessage, true, bSendEmail, sOwner);
		} else {
			return null;
		}
	}
	
	/**
	 * Protected method for preparing messages used by all components.<br>
	 * The method is also used by
	 * {@link #writeLog(int,int,int,String,String) writeLog(int,int,int,String,String)}.
	 * 
	 * @param iLevel
	 *           level of the log entry
	 * @param iModul
	 *           category
	 * @param iCode
	 *           detail information / special code
	 * @param sParamsOrMessage
	 *           parameter or message
	 * @param sOtherColumns
	 *           Further columns, appended behind a \t (two \t if
	 *           sParamsOrMessage is null)
	 * @param bSendEmail
	 *           Send an email for this log entry respecting the log level and
	 *           email bit pattern
	 * @param bCheckLen
	 *           only renaming of the log files will be done, if bCheckLen=true
	 * @return the written log line string
	 */
	protected String writeLog(int iLevel, int iModul, int iCode, String sParamsOrMessage, String sOtherColumns,
		boolean bCheckLen, boolean bSendEmail) {
		// For example, module 140, code 3 and params "-2" give "140:3\t-2". Without params and
		// with other columns "x", it gives "140:3\t\tx", so the other columns keep their position.
		String sColumns = new String(iModul + ":" + iCode);
		if (sParamsOrMessage != null) {
			sColumns = sColumns + "\t" + sParamsOrMessage;
		}
		// Without parameters the other columns are separated by two \t
		if (sOtherColumns != null) {
			sColumns = sColumns + ((sParamsOrMessage == null) ? "\t" : "") + "\t" + sOtherColumns;
		}

		if (in_log_mode != 0) {
			// The owner is null here, so nothing is added to the email subject.
			return writeLogAndSendEmail(iLevel, sColumns, bCheckLen, bSendEmail, null);
		} else {
			return null;
		}
	}

	/**
	 * Method for writing message to log procedure and send an email.
	 * 
	 * @param iLevel
	 *           log level of the message
	 * @param iCategory
	 *           category
	 * @param iCode
	 *           detail information / special code
	 * @param sParamsOrMessage
	 *           parameter or message
	 * @param sOtherColumns
	 *           Further columns, appended behind a \t (two \t if
	 *           sParamsOrMessage is null)
	 * @return the written log line string
	 */
	public String writeLog(int iLevel, int iCategory, int iCode, String sParamsOrMessage, String sOtherColumns) {
		return writeLog(iLevel, iCategory, iCode, sParamsOrMessage, sOtherColumns, true, true);
	}

	/**
	 * Method for writing message to log procedure and send an email.
	 * 
	 * @param iLevel
	 *           log level of the message
	 * @param sColumns
	 *           Columns separated by \t
	 * @param bCheckLen
	 *           only renaming of the log files will be done, if bCheckLen=true
	 * @param bSendEmail
	 *           email should be send for this log entry
	 * @param sAddToEmailSubject
	 *           log entry string for the email subject
	 * @return the written log line string
	 */
	private synchronized String writeLogAndSendEmail(int iLevel, String sColumns, boolean bCheckLen, boolean bSendEmail,
		String sAddToEmailSubject) {
		if (!bInitState) {
			// LogFile is not initialized
			Log.ds_log.m_log(null, 800, "LogFile is not initialized", new Integer(67103), null);
			return null;
		}

		String sToWrite = null;
		// The time is read once so the log line and the email carry the same stamp. This call also
		// updates the time that readLog compares its end bound with.
		String sServerTime = getServerTime(); // get current time
		// Level x maps to bit x: level 0 gives 1 and level 3 gives 8, and the default pattern 15
		// covers levels 0 to 3. Java uses only the low five bits of a shift count, so level 32
		// tests the same bit as level 0.
		int iToCheck = 1 << iLevel; // Calculate bit in bitpattern of specified log level

		// write log entry into file
		if ((iBitPatternLogfile & iToCheck) == iToCheck) {
			// Each entry begins with "\n" instead of ending with one. The header is written
			// without a line break, so the first entry starts a new line, and readProcedure can
			// cut the header at the first "\n".
			sToWrite = "\n" + sServerTime + "\t" + String.valueOf(iLevel) + "\t" + sColumns;
			int iRet = writeProcedure(sToWrite, bCheckLen);
			if (iRet < 0) {
				// An error occured during writing to the log file
				Log.ds_log.m_log(null, 800, sToWrite, new Integer(67104), null);
				Log.ds_log.m_log(null, 800, "writeProcedure failed with " + String.valueOf(iRet),
					new Integer(67105), null);
			}
		}

		if (bEmailInitOk && bSendEmail) {
			if ((iBitPatternEmail & iToCheck) == iToCheck) {
				// Send message per email, connect a level string to the current server time an the message to send as mail
				String sLevel = res.getString("\u9210");
				switch (iLevel) {
					case 0 :
						sLevel = res.getString("\u9210");
						break;
					case 1 :
						sLevel = res.getString("\u9211");
						break;
					case 2 :
						sLevel = res.getString("\u9212");
						break;
					case 3 :
						sLevel = res.getString("\u9213");
						break;
					default :
						sLevel = res.getString("\u9210");
						break;
				}

				String sToEmail = "\n" + sServerTime + "\t" + sLevel + "\t" + sColumns;
				String sTheEmailSubject = sEmailSubject;

				// Add process title to email subject
				if ((iLogFlags & 0x01) == 0x01) {
					if (sAddToEmailSubject != null && sAddToEmailSubject.length() > 0) {
						int iPos = sAddToEmailSubject.lastIndexOf("\t");
						if (iPos != -1) {
							sAddToEmailSubject = sAddToEmailSubject.substring(iPos + 1);
						}
						sTheEmailSubject = sTheEmailSubject + " (" + sAddToEmailSubject + ")";
					}
				}

				try {
					EmailThread claEmailThread = new EmailThread(
						this,
						sEmailSMTPServerAdr,
						sEmailSMTPServerAdrBackup,
						sEmailFrom,
						sEmailTo,
						sEmailCC,
						sEmailBCC,
						sTheEmailSubject,
						sToEmail);
					claEmailThread.m_set_started_by_easerver(bo_started_by_easerver);
					// Each email is sent by its own thread, so this method does not wait for the
					// SMTP server.
					claEmailThread.start();
				} catch (Exception e0) {
					Log.ds_log.m_log(null, 1000, "Exception", new Integer(67208), e0);

				}
			}
		}

		// This is null when the level is filtered out of the log file, even if an email was sent.
		return sToWrite;
	}

	/**
	 * Returns the current time, which is also remembered as last reported
	 * server time.
	 * 
	 * @return actual time
	 */
	public String getServerTime() {
		// A new SimpleDateFormat is made per call because instances are not thread-safe and this
		// method is not synchronized. The 14-digit result is the stamp the search methods parse.
		sLastReportedServerTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return sLastReportedServerTime;
	}
	/**
	 * Method for reading out log header line.
	 * 
	 * @return Log header line as String, empty if not initialized
	 */
	public String getLogHeader() {
		// Is the log initialized?
		if (!bInitState) {
			// LogFile is not initialized
			Log.ds_log.m_log(null, 800, "LogFile is not initialized", new Integer(67107), null);
			return "";
		}
		return sHeaderLine;
	}

	/**
	 * Creates a new log file and writes the header line into it.
	 * 
	 * @param sFilePath
	 *           Path and name of new logfile
	 * @exception Exception
	 *              if the file cannot be opened or written
	 * @return FileOutputStream for new log file
	 */
	private FileOutputStream createNewLogFile(String sFilePath) throws Exception {
		// Append mode means an existing file gets the header appended instead of being truncated.
		// The caller owns the returned stream and must close it.
		FileOutputStream fos = new FileOutputStream(sFilePath, true);
		fos.write(sHeaderLine.getBytes());

		return fos;
	}

	/**
	 * Read method for the specified log file'.<br>
	 * If no content is found, it returns an empty string.
	 * 
	 * @param pnInp
	 *           PNode with start and end timestamp of the log lines which to
	 *           be read.
	 * @return reading error occurred it returns empty string. <br>
	 *         Else log file contents in string form.
	 */
	public synchronized String readLog(PNode pnInp) {
		// Is the log initialized?
		if (!bInitState) {
			// LogFile is not initialized
			Log.ds_log.m_log(null, 800, "LogFile is not initialized", new Integer(67117), null);
			return "";
		}

		// Default: start with 1 (first we read the old log, afterwards the current log)
		int iIdxStart = 1;
		// if verbose mode: start with 0 (we read only log0)
		if (iVerbose == 1) {
			iIdxStart = 0;
		}

		String sContent = "";
		// Index 1 is read before index 0 so the content runs from oldest to newest, which the
		// searches rely on. Files above index 1 are never read.
		for (int i = iIdxStart; i > -1; i--) {
			// Read of file
			String sPathToRead = sDir + sName + String.valueOf(i) + sExtension;
			File fToRead = new File(sPathToRead);
			if (!fToRead.exists()) {
				Log.ds_log.m_log(null, 800, "File not found " + sPathToRead, new Integer(67005), null);
			} else {
				// Read from current file
				String sTmp = readProcedure(fToRead);
				if (!sTmp.equals("")) {
					// Each file's text starts directly with its first entry, so "\n" is needed to
					// separate the contents of two files.
					sContent += "\n" + sTmp;
				}
			}
		}

		// Check if log files was empty
		if (sContent.equals("")) {
			Log.ds_log.m_log(null, 800, "Log files not found or empty.", new Integer(67006), null);
			return "";
		}

		while (sContent.startsWith("\n")) {
			// remove possible leading newline characters
			sContent = sContent.substring(1);
		}

		// Check if a special range should be read out of log file
		if (pnInp == null) {
			return sContent;
		}
		int iLenContent = 0;
		int iPosE, iPosS;
		iPosE = iLenContent = sContent.length();
		iPosS = 0;

		long i64_Date;
		// Checking Start-Time Stamp
		i64_Date = Long.parseLong(pnInp.readString("start", "0"));
		if (i64_Date > 0) {
			// Searching for start - 1 keeps lines stamped exactly at the requested start. For
			// example, start 100 searches for 99, so the first line stamped 100 or later begins
			// the result.
			iPosS = searchLogFileS(sContent, iPosS, iPosE, i64_Date - 1); // last line before the first relevant line
		}

		if (iPosS == -1) {
			return ""; // No log lines in the out put interval
		}

		boolean bCutOnEnd = false;
		// Searching End-Time Stamp
		i64_Date = Long.parseLong(pnInp.readString("end", "0"));
		String sRequiredEnd = String.valueOf(i64_Date);
		if (i64_Date > 0) {
			// The end bound is applied only when it is earlier than the stamp of the last
			// getServerTime call, or when no time has been reported yet. Both are 14-digit
			// strings, so string order equals time order. A later end reads to the end of the
			// content.
			if (sLastReportedServerTime == null || sRequiredEnd.compareTo(sLastReportedServerTime) < 0) { // only if required end is smaller than last reported end
				// Searching for end + 1 keeps lines stamped exactly at the requested end.
				// bCutOnEnd then drops the "\n" just before the returned line start.
				iPosE = searchLogFileE(sContent, iPosS, iPosE, i64_Date + 1);
				// term date requested
				bCutOnEnd = true;
			}
		}
		// searchLogFileE never yields 0: an empty range gives -1. A 0 would be taken here
		// as "up to the end".
		if (iPosE == 0) {
			iPosE = iLenContent;
		}

		if (iPosE == -1) {
			return "";
		}
		if (iPosE < 0) {
			return "";
		}
		return (sContent.substring(iPosS, (iPosE - (bCutOnEnd ? 1 : 0))));
	}

	/**
	 * Runs the renaming procedure for the log files and, if not in verbose
	 * mode, writes its result into the log.
	 */
	void startRenaming() {
		int iRet = renamingProcedure();
		// The result is logged only when not verbose. For version 1, a negative result is written
		// at level 0 and any other at level 3. No email is sent, and bCheckLen is false so this
		// entry cannot trigger another rotation.
		if (iVerbose != 1) {
			if (iLogVersion == 1) {
				String sLogLineRenaming = res == null
					? "Renaming procedure for log files returned "
					: res.getString("\u9000");
				if (in_log_mode != 0) {
					writeLogAndSendEmail(iRet < 0
						? 0
						: 3,
						"\tLog file" + "\t" + sLogLineRenaming + String.valueOf(iRet), false, false, "Log file");
				}
			} else {
				writeLog(0,
					140, 3, String.valueOf(iRet), null, false, false);
				// Not sending email
			}
		}
	} //-- end of startRenaming

	/**
	 * Search over line starts. It works only because every line begins with a 14-digit
	 * yyyyMMddHHmmss stamp and the lines are in ascending time order; a line without a stamp (a
	 * message column containing "\n") is passed over. The result is the start of the first line
	 * later than i64_Time, or -1 when there is none.
	 */
	private int searchLogFileS(String sLogFileInp, int iStart, int iStop, long i64_Time) {
		int iPos = iStart;
		while (iPos < iStop) {
			try {
				if (Long.parseLong(sLogFileInp.substring(iPos, iPos + 14)) > i64_Time) {
					return iPos;
				}
			} catch (RuntimeException e0) {
				// no time stamp in this line
			}
			iPos = sLogFileInp.indexOf("\n", iPos) + 1;
			if (iPos == 0) {
				break; // last line
			}
		}
		return -1;
	} //-- end of searchLogFileS

	/**
	 * The same search for the end bound: the start of the first line not earlier than i64_Time.
	 * It returns -1 when that is the line at iStart, meaning no line lies in range, and iStop + 1
	 * when every line is earlier, so that the caller's cut of the "\n" before the line keeps the
	 * whole rest.
	 */
	private int searchLogFileE(String sLogFileInp, int iStart, int iStop, long i64_Time) {
		int iPos = searchLogFileS(sLogFileInp, iStart, iStop, i64_Time - 1);
		if (iPos == iStart) {
			return -1; // return no relevant log file
		}
		return iPos == -1 ? iStop + 1 : iPos;
	} //-- end of searchLogFileE

} //-- end of class LogFile
