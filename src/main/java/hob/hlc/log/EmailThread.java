/*
 * Sends one log line as an HTML email on its own thread. The constructor splits a sender written
 * as "Name <address>" into name and address. run calls sendMail, which checks the line against the
 * log file's header columns, builds a two-row table of headers and values, and sends it through
 * sendTheMail to the primary SMTP host. If that fails and a backup host is set, it retries there
 * and, after success, swaps the hosts stored in the shared LogFile while holding its lock.
 */
package hob.hlc.log;

import hob.hlc.utilc.HelperAWT;
import hob.tools.logging.Log;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailThread extends Thread {

	LogFile claLogFile;
	String sSmtpHost;
	String sSmtpHostBak;
	String sFromName;
	String sFromAddress;
	String sToAddress;
	String sCcAddress;
	String sBccAddress;
	String sSubject;
	String sNewLine;
	
	private boolean bo_started_by_easerver = false;
	
	public EmailThread( LogFile claLogFile, String sSmtpHost,
			String sSmtpHostBak, String sFromAddress, String sToAddress,
			String sCcAddress, String sBccAddress, String sSubject,
			String sNewLine ) {
		this.claLogFile = claLogFile;
		this.sSmtpHost = sSmtpHost;
		this.sSmtpHostBak = sSmtpHostBak;
		this.sFromAddress = sFromAddress;
		this.sToAddress = sToAddress;
		this.sCcAddress = sCcAddress;
		this.sBccAddress = sBccAddress;
		this.sSubject = sSubject;
		this.sNewLine = sNewLine;

		// For "A <b>", iPos is 2, so the name is "A " and the address is "b". If ">" is missing or
		// comes before "<", the name is cleared and the whole string stays as the address.
		int iPos = this.sFromAddress.indexOf("<");

		if (iPos == -1) {
			sFromName = "";
		} else {
			sFromName = this.sFromAddress.substring(0, iPos);

			int iPos1 = this.sFromAddress.indexOf(">");
			if (iPos1 < iPos) {
				sFromName = "";
			} else {
				this.sFromAddress = this.sFromAddress.substring(iPos + 1, iPos1);
			}
		}

	}
	
	/**
	 * run reads this flag only once, so it must be set before the thread is started.
	 */
	public void m_set_started_by_easerver( boolean bo_started_by_easerver ) {
		this.bo_started_by_easerver = bo_started_by_easerver;
	}
	
	public void run() {
		
		try {	
		
			if ( bo_started_by_easerver ) {
				// When the flag is set, the thread's context class loader is replaced with the
				// system loader before any mail classes are used.
				Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			}
			
			sendMail();
			
		} catch ( Exception e ) {
			Log.ds_log.m_log( null, 1000, "Exception", new Integer( 57700 ), e );
		}
		
	}

	private void sendMail() throws Exception {
		
		int iCountHeaderColumns = claLogFile.vHeadTokens.size();
		Vector vLineTokens = LogFile.getAllTokens( sNewLine );
		int iLineTokensCount = vLineTokens.size();
	
		// A line needs at least two tokens and no more than the header has. Shorter lines get
		// empty cells below. This check also guarantees at least two header columns, so the width
		// division later never divides by zero.
		if ((iLineTokensCount < 2) || (iLineTokensCount > iCountHeaderColumns)) {
			throw new Exception(
					"Error: Invalid lineTokens count of line to write.");
		}
		
		if ( claLogFile.iLogVersion == 2 ) {
            // The token count is read again because the resolved vector replaces the original one.
            vLineTokens = LogFile.resolveCodeOfMDF( vLineTokens, claLogFile.pnLogCode, claLogFile.pnLogCode );
            iLineTokensCount = vLineTokens.size();
		}
		
		String sTable = "<HTML><BODY><TABLE BORDER CELLSPACING=1 CELLPADDING=4 WIDTH=614>";
		String sHeaderPart = "<TR>";
		String sDataPart = "<TR>";

		// Integer division, so three columns give 33 each and the widths add up to 99 percent.
		int iPart = 100 / iCountHeaderColumns;
		String sPart = String.valueOf(iPart);
		String sCellText;
		String sCell;

		for (int i = 0; i < iCountHeaderColumns; i++) {

			sCellText = (String) claLogFile.vHeadTokens.get(i);
			sCell = "<TD WIDTH=\"";
			sCell += sPart;
			sCell += "%\" VALIGN=\"TOP\"><FONT SIZE=2><P>";
			sCell += sCellText;
			sCell += "</FONT></TD>";
			sHeaderPart += sCell;

			sCell = "<TD WIDTH=\"";
			sCell += sPart;
			sCell += "%\" VALIGN=\"TOP\"><FONT SIZE=2><P>";

			// Missing values become empty cells, so both rows keep the same number of columns.
			if (i < iLineTokensCount) {
				sCellText = (String) vLineTokens.get(i);
			} else {
				sCellText = "";
			}

			sCell += sCellText;
			sCell += "</FONT></TD>";

			sDataPart += sCell;
		}

		sHeaderPart += "</TR>";
		sDataPart += "</TR>";

		sTable += sHeaderPart;
		sTable += sDataPart;
		sTable += "</TABLE><FONT SIZE=2></FONT></BODY></HTML>";

		try {
			sendTheMail(sSmtpHost, sTable);

		} catch (Exception e) {
			Log.ds_log.m_log( null, 1000, "Exception", new Integer( 57701 ), e );
				
			// On success, the servers are swapped in the log file so later mails try the working
			// host first, unless another thread has swapped them already. This thread's own host
			// fields stay as they were.
			if (!sSmtpHostBak.equals("")) {
				try {
					sendTheMail(sSmtpHostBak, sTable);

					// Swap mail servers.
					synchronized (claLogFile) {
						// The hosts are swapped only if the log file's primary is still the host
						// that failed.
						if (sSmtpHost.equals(claLogFile.sEmailSMTPServerAdr)) {
							String sTemp = claLogFile.sEmailSMTPServerAdrBackup;
							claLogFile.sEmailSMTPServerAdrBackup = claLogFile.sEmailSMTPServerAdr;
							claLogFile.sEmailSMTPServerAdr = sTemp;
						}
					}

				} catch (Exception eBak) {
					Log.ds_log.m_log( null, 1000, "Exception", new Integer( 57702 ), eBak );

				}
			}
		}

	}

	private void sendTheMail(String sServerAddress, String sBody)
			throws Exception {
		try {

			Properties properties = new Properties();
			properties.put("mail.smtp.host", sServerAddress);
			// The host is also passed to connect below, so the mail goes to sServerAddress even if
			// the shared default session was created with other properties.
			Session session = Session.getDefaultInstance(properties, null);
			session.setDebug(false);

			// create a message
			Message msg = new MimeMessage(session);

			// From, To, CC, BCC, Subject, Content
			msg.setFrom(new InternetAddress(sFromAddress, sFromName));
			msg.setRecipients(Message.RecipientType.TO,
					buildAddress(sToAddress));

			// TO is always set, while CC and BCC are added only when present.
			if (sCcAddress != null) {
				msg.setRecipients(Message.RecipientType.CC,
						buildAddress(sCcAddress));
			}
			if (sBccAddress != null) {
				msg.setRecipients(Message.RecipientType.BCC,
						buildAddress(sBccAddress));
			}

			msg.setSubject(sSubject);
			msg.setContent(sBody, "text/html");

			// Send email
			Transport t = session.getTransport("smtp");
			// Connects on port 25 without credentials. The finally block closes the transport even
			// when sending fails.
			t.connect(sServerAddress, 25, null, null);
			try {
				t.sendMessage(msg, msg.getAllRecipients());
			} finally {
				t.close();
			}

		} catch (Exception e) {
			Log.ds_log.m_log( null, 1000, "Exception", new Integer( 57703 ), e );
			// Newlines and tabs are stripped so the error fits in one log entry. Rethrowing lets
			// sendMail fall back to the backup host.
			String sMsg = e.getMessage();
			sMsg = HelperAWT.replaceStringInString(sMsg, "\n", "");
			sMsg = HelperAWT.replaceStringInString(sMsg, "\t", "");
            if ( claLogFile.iLogVersion == 1 ) {
                claLogFile.writeLog(0, "\tEmail", sMsg, false);
            } else {
                claLogFile.writeLog( 0, 141, 1, sMsg, null, false, false );
            }
			throw new Exception("EmailThread: " + sMsg);
		}

	}

	private static InternetAddress[] buildAddress(String addressList)
			throws AddressException {
		// Addresses are separated by semicolons. StringTokenizer skips empty tokens, so "a;;b"
		// gives two addresses.
		StringTokenizer st = new StringTokenizer(addressList, ";");
		InternetAddress[] address = new InternetAddress[st.countTokens()];
		for (int i = 0; st.hasMoreTokens();) {
			address[i++] = new InternetAddress(st.nextToken());
		}
		return address;
	}
    
}
