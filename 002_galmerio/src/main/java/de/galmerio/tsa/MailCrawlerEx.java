package de.galmerio.tsa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.BLOB;

public class MailCrawlerEx {
	/**
	 * Written into both start-up log lines, so it identifies which build produced a given log.
	 */
	private static String VERSION = "2.6.1.4";
	private static String serverHost;                     //IMAP or POP3 server host name  = 5th application parameter
	private static int serverPort;                        //IMAP or POP3 server port       = 6th application parameter
	private static String serverType;                     //server type: imap or pop3      = 7th application parameter
	private static String mailUser;                       //account login                  = 8th application parameter
	private static String mailPassword;                   //account password               = 9th application parameter
	private static String tableNo;                        //table to store mail            = 4th application parameter
	private static String itemDetailID;                   //Mailbox ID for processing      = 10th application parameter
	private static String dbURL;                          //Database connection parms      = 1st application parameter
	private static String dbUserName;                     //dbUserName  = 2nd application parameter
	private static String dbPassword;                     //dbPassword  = 3rd application parameter
	private static int logLevel;                          //Level of information to record in the log file = 11th application parameter
	private static java.sql.Connection defConn;           //Main database connection
	private static java.sql.Connection threadConn;        //Monitor thread database connection
	private static String plainTextExtensions;            //extensions of plain text files, like *.CSV or *.TXT
	private static String notIndexableExtensions;         //extensions of cannot-be-crawled files like videos etc
	private static String includedExtensions;             //only files with these extensions are submitted, others are skipped
	private static String excludedExtensions;             //files with these extensions are skipped
	private static TimeoutMonitor timeoutMonitor;         //Monitor active; null - no monitor thread
	private static int sysTimeOut1;                       //Time allowed to the crawler to download attachment
	private static boolean positiveIsUsed;                //indicates if only files with includedExtensions should be submitted
	/**
	 * Built once in the static block and reused for every message. Only envelope and content info
	 * are prefetched; bodies are still read on demand.
	 */
	private static FetchProfile FETCH_PROFILE;            //Message attributes to fetch by BLOCK
   
	static{
  	   FETCH_PROFILE = new FetchProfile();
  	   FETCH_PROFILE.add(FetchProfile.Item.ENVELOPE);
  	   FETCH_PROFILE.add(FetchProfile.Item.CONTENT_INFO);
  }

/**
 * Enlist the error;
 * @param conn Connection to use
 * @param errorCode Error code =   <message group>+<#>
 * @param message E.g. the Message ID
 * @param description Error description
 */
 public static synchronized void dbIndexLog(java.sql.Connection conn, String errorCode, String message, String description) {
   try {
	   PreparedStatement ps = conn.prepareStatement("BEGIN TS_MAIL_CRAWLER.mcLOG(?,?,?,?,?);END;");
	   ps.setString(1, tableNo);
	   ps.setString(2, errorCode);
	   ps.setString(3,message);
	   ps.setString(4,"");
	   ps.setString(5, description);
	   ps.execute();
	   ps.close();
   } catch (SQLException e) {
		Utils.dbLog(conn, "dbStandardLog:" + e.toString(), "MCR", Constants.ERROR_MODE);
   }
 }
 
 /**
  * Appends to mc2.log in the working directory and swallows every error. It is used when the
  * database connection cannot be relied on yet. The text is encoded with the platform default
  * charset.
  */
 public static void traceToFile(String line) {
	 try{
		 StringBuffer sb = new StringBuffer();
		 if (line != null)
		 	sb.append(line);
		 sb.append('\n');
		 DataOutputStream log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("mc2.log", true))); 
		 log.write(sb.toString().getBytes());
		 log.flush();
		 log.close();
	 }catch(Exception e) {
		 ;
	 }
 }    
  
 /**
  * Returns a concatenated strings delimiteds by ","; all apostrophes replaced by spaces.
  * Wrap each line by '
  * @param list addresses to concatenate
  * @return the quoted, comma separated addresses; empty if list is null
  */
 private static String listArray(Address[] list) {
    String s = "";
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        s += ((i == 0)? "'" : ",'") + list[i].toString().replace('\'', ' ') + "'" ;
      }
    }
    return s;
 }

 /**
  * Returns one comma separated bind marker per address.
  * @param list addresses to create bind markers for
  * @return the comma separated markers; empty if list is null
  */
 private static String placeholders(Address[] list) {
    StringBuffer s = new StringBuffer();
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        s.append((i == 0) ? "?" : ",?");
      }
    }
    return s.toString();
 }

 /**
  * Binds the addresses, all apostrophes replaced by spaces, starting at the given index.
  * @param ps statement to bind the addresses to
  * @param index index of the first address parameter
  * @param list addresses to bind
  * @return index of the next parameter
  */
 private static int bindAddresses(PreparedStatement ps, int index, Address[] list) throws SQLException {
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        ps.setString(index++, list[i].toString().replace('\'', ' '));
      }
    }
    return index;
 }

 /**
  * Returns the unquoted value of the named parameter
  * @param contentType string to search parameter in
  * @param paramName parameter name to search
  */
 public static String parse(String contentType, String paramName) {
    String result = null;
    int pos = contentType.toLowerCase().indexOf(paramName.toLowerCase());
    if (pos > 0) {
      result = contentType.substring(pos + paramName.length());
      while (result.startsWith(" ")) {
        result = result.substring(1);
      }
      // A match not followed by '=' (after spaces) is not a parameter, so the result is null.
      if (!result.startsWith("=")) {
        result = null;
      } else {
          result = result.substring(1);
          if (result.startsWith("\"")) {
            result = result.substring(1);
          }
          if (result.indexOf("\"") > 0) {
            result = result.substring(0, result.indexOf("\""));
          }
          if (result.indexOf(";") > 0) {
            result = result.substring(0, result.indexOf(";"));
          }
        }
    } else {
        result = null;
      }
    return result;
 }

/**
 * create new table entry for a message;
 * load attachment into above created entry into BLOB field
 * @param partType file name of the mail part, used for logging
 * @param part message part recursively containing the mail all parts
 * @param messageId message path used as document path
 * @param message message to save
 * @param parentId ID of the parent document; null for root parts
 * @return ID of the created entry; null if the part was skipped
 * @throws Exception
 */
  private static String savePartToBLOB(String partType, Part part, String messageId, 
   Message message, String parentId) throws Exception {
	  ResultSet rs = null;
	  BufferedInputStream bis = null;
	  BufferedOutputStream bos = null;
	  CallableStatement mailDocument = null, getBLOB = null, contentLoaded = null;
	  try {
		  String fileName;
		  if (serverType.toLowerCase().equals("pop3")) {
			  part.getContentType();
			  fileName = part.getFileName();
			  if (fileName != null) {  //sometimes pop3 server may return unparseable name
				  fileName = MimeUtility.decodeText(fileName);
			  }
		  } else {
			  String fileNm = null, contentType;
			  // Under IMAP the name parameter of Content-type is preferred, and getFileName is
			  // only the fallback. A missing header becomes "UNKNOWN", which yields no name.
			  String[] header = part.getHeader("Content-type");
			  if (header != null && header.length > 0)
				  contentType = part.getHeader("Content-type")[0];
			  else
				  contentType = "UNKNOWN";
			  fileNm = parse(contentType, "name");
			  if (fileNm == null)
				  fileNm = part.getFileName();
			  if ( fileNm != null)
				  try {
					  // Decodes RFC 2047 words, e.g. "=?UTF-8?Q?caf=C3=A9.txt?=" becomes
					  // "café.txt". On failure the error is logged and the undecoded name is kept.
					  fileNm = MimeUtility.decodeText(fileNm);
				  } catch (Exception e) {
					  Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.savePartToBlob: Message " + messageId +
							  "\nError on extracting the attachment name:\n"    +
							  Utils.getStack(e), "MCR", Constants.ERROR_MODE);
				  }
			  fileName = fileNm;
		  }
		  // Parts without a file name, such as message bodies, are never filtered by extension.
		  if (fileName != null) { //attachment or embedded message as in message/rfc822
			  // A name without a dot keeps the whole name, so "README" becomes "readme;" and
			  // "Report.PDF" becomes "pdf;". The ';' terminator matches the format of the lists
			  // built in main, so "doc;" is not found inside "docx;".
			  String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase() + ";";
			  if (extension != null && extension != ";") //certain extension exists
				  MailCrawlerEx.defConn.commit();
			  // When an included list exists, the excluded list is not consulted at all.
			  if (positiveIsUsed) { //only included extensions are to be processed
				  if (includedExtensions.indexOf(extension) < 0) //included does not include the extension
					  return null;
			  }  else  { //only excluded extensions are NOT to be processed
				  if (excludedExtensions != null && excludedExtensions.indexOf(extension) >= 0) //excluded includes the extension
					  return null;
			  }
		  }

		  // The SELECT ... FOR UPDATE and the BLOB write below need an open transaction holding
		  // the row lock until the final commit.
		  defConn.setAutoCommit(false);
		  String LocationStringSQL = " MailDocument ( documentType => 'M',documentPath => ?,lastModified => ?,documentSize => ?,"+
		  "documentContentType => ?, error_code => 0, externalErrorCode => null, externalErrorMessage => null, documentID => null, ";
		  Address[] mailFrom = message.getFrom();
		  Address[] mailTo = message.getRecipients(Message.RecipientType.TO);
		  Address[] mailCc = message.getRecipients(Message.RecipientType.CC);
		  Address[] mailBcc = message.getRecipients(Message.RecipientType.BCC);
		  Address[] mailReplyTo = message.getReplyTo();
		  // The placeholder counts here fix the parameter positions. Everything bound after the
		  // addresses is addressed relative to p, not by fixed numbers.
		  String fromStr = "mailFrom   => TMailAddress(" + placeholders(mailFrom) + "),";
		  String toStr = "mailTo     => TMailAddress(" + placeholders(mailTo) + "),";
		  String ccStr = "mailCc     => TMailAddress(" + placeholders(mailCc) + "),";
		  String bccStr = "mailBCC    => TMailAddress(" + placeholders(mailBcc) + "),";
		  String replyTo = "mailReplyTo=> TMailAddress(" + placeholders(mailReplyTo) + "),";
		  String subjectStr = "mailSubject      => ?,";
		  String attachmentName = "attachmentName   => ?,";
		  String dateReceivedStr = "mailDateReceived => ?,";
		  String dateSentStr = "mailDateSent     => ?,";
		  String charactersetStr = "mailCharacterSet => ?,";
		  String mailMime = "mailMime         => ?)";
		  String allMailParms = fromStr + toStr + ccStr + bccStr + replyTo + subjectStr + attachmentName + dateReceivedStr +
		  		  dateSentStr + charactersetStr + mailMime;
		  String mailDocumentSQL = "begin ? := TS_MergeDocument.mergeDIDocument(" +
								   LocationStringSQL + allMailParms + 
								   ",?,?,?); end;"; //groupID, pathID, parentID parameters
		  String getBLOBSQL = "SELECT BMESSAGE FROM TS_TBL_" + tableNo + " WHERE ID=?  FOR UPDATE ";
		  mailDocument = defConn.prepareCall(mailDocumentSQL);
		  mailDocument.registerOutParameter(1, java.sql.Types.CHAR);
		  mailDocument.setString(2, Utils.subString(messageId, 1000)); //documentPath
		  // Sent falls back to the current time, and received falls back to sent. As a result,
		  // both timestamps are always set.
		  Date sent = new Date();
		  if (message.getSentDate() != null)
			  sent = message.getSentDate();
		  Date received = sent;
		  if (message.getReceivedDate() != null)
			  received = message.getReceivedDate();
		  mailDocument.setTimestamp(3, new Timestamp(received.getTime())); //lastModified
		  mailDocument.setInt(4, part.getSize()); //documentSize
		  mailDocument.setString(5, Utils.subString(part.getContentType(), 100)); //documentContentType
		  // Positions 1 to 5 are the result and the location parameters, so address binding starts
		  // at 6.
		  int p = 6;
		  p = bindAddresses(mailDocument, p, mailFrom);
		  p = bindAddresses(mailDocument, p, mailTo);
		  p = bindAddresses(mailDocument, p, mailCc);
		  p = bindAddresses(mailDocument, p, mailBcc);
		  p = bindAddresses(mailDocument, p, mailReplyTo);
		  mailDocument.setString(p, Utils.subString(message.getSubject(), 1000)); //mailSubject
		  mailDocument.setString(p + 1, Utils.subString(fileName, 500)); //attachmentName
		  mailDocument.setTimestamp(p + 2, new Timestamp(received.getTime())); //mailDateReceived
		  mailDocument.setTimestamp(p + 3, new Timestamp(sent.getTime())); //mailDateSent
		  String mailPartClass = "part"; 
		  // Decided by the enclosing message, not by this part. The multipart test comes second
		  // and wins if both apply.
		  if (message.isMimeType("message/rfc822"))
			  mailPartClass = "rfc822";
		  if (message.isMimeType("multipart/*"))
			  mailPartClass = "multipart";
		  mailDocument.setString(p + 4, Utils.subString(parse(part.getContentType(), "charset"), 50));
		  mailDocument.setString(p + 5, Utils.subString(mailPartClass, 200));
		  mailDocument.setString(p + 6, tableNo); //groupID
		  mailDocument.setString(p + 7, itemDetailID); //pathID
		  mailDocument.setString(p + 8, parentId); //parentID
		  mailDocument.executeUpdate(); //insert the row
		  String id = mailDocument.getString(1);
		  mailDocument.close();
		  // Committed here so the inserted row survives a later rollback of the content load.
		  defConn.commit();
		  if (id.equals("0")) 
			  return id; //handling the ZERO return

        //save the body into the BLOB
        if (haveToProcess(fileName) || haveToProcess(part.getFileName())) {
          getBLOB = defConn.prepareCall(getBLOBSQL);
          // The returned ID must be a numeric string.
          getBLOB.setInt(1, Integer.parseInt(id));
          rs = getBLOB.executeQuery();
          rs.next();
          BLOB blob = (BLOB)rs.getBlob(1);
          bis = new BufferedInputStream(part.getInputStream());
          bos = new BufferedOutputStream(blob.getBinaryOutputStream());

          //determine optimal buffer size
          int size = part.getSize(), optimalBufferSize = 0;
          // getSize returns -1 when the size is unknown, which falls into the 2048 branch. A
          // 3000-byte part gets a 4096-byte buffer.
          if (size < 2048)
            optimalBufferSize = 2048;
          else if (size < 4096)
            optimalBufferSize = 4096;
          else
            optimalBufferSize = 8192;

          byte[] buffer = new byte[optimalBufferSize];
          int len = 0;
          while ((len = bis.read(buffer)) != -1) {
             bos.write(buffer, 0, len);
         }

        bos.flush();
        bos.close();
        bis.close();
        rs.close(); rs = null;
        getBLOB.close(); getBLOB = null;
        
        //update Content Loaded: mark the content as stored in the BLOB
        contentLoaded = defConn.prepareCall(("UPDATE TS_TBL_"+tableNo+" SET isLoaded='B' WHERE ID=?"));
        contentLoaded.setInt(1, Integer.parseInt(id));
        contentLoaded.executeUpdate();
        contentLoaded.close();
        defConn.commit();
      }
      return id;
    } catch (Exception e) {
        // Only work since the last commit is undone, that is the BLOB load; the inserted row
        // stays. Each close is guarded separately because any of these may still be null. The
        // exception is rethrown so downloadPart logs it as well.
        try {defConn.rollback();} catch(Exception ex) {}
        try {bis.close();} catch(Exception ex) {}
        try {bos.close();} catch(Exception ex) {}
        try {rs.close();} catch(Exception ex) {}
        try {mailDocument.close();} catch(Exception ex) {}
        try {getBLOB.close();} catch(Exception ex) {}
        try {contentLoaded.close();} catch(Exception ex) {}
        dbIndexLog(defConn, "01", messageId + " " + partType, e.toString());
        Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.savePartToBlob: Message:" + messageId +
                                         " File:" + partType +
                                         "\nError on saving:\n"    +
                                         Utils.getStack(e), "MCR", Constants.LOG_MODE);
        throw e;
    }
  }

  /**
   * download attachments into BLOBs
   * @param part part to be downloaded; contains one (single part) or many (multiple part) files
   * @param id   file ID
   * @param m MailMessage OR a part of MailMessage from which the part was extracted
   * @param parentId ParentID to pass to savePartToBlob procedure; parent identification for rooted structures;
   *  non rooted structure have null here
   */
    private static String downloadPart(Part part, String id, Message m, String parentId) throws Exception {
      try {
        if (timeoutMonitor != null)	//signal monitor the process is alive
          timeoutMonitor.infoProgress(1);

        if (timeoutMonitor != null)
          timeoutMonitor.lastProcessedMessage(id);
        if (part.isMimeType("multipart/alternative")) {
          Multipart mp = (Multipart)part.getContent();
          // Only one alternative is stored. The second is taken when it is text/html, otherwise
          // the first.
          if (mp.getCount() == 1)
            return downloadPart(mp.getBodyPart(0), id + ":0", m, parentId);
          else {
            //prefer the second alternative if it is HTML, otherwise take the first one
            Part htmlPart = mp.getBodyPart(1);
            if (htmlPart != null &&
              ((htmlPart.getContentType() != null) && ((htmlPart.getContentType().toLowerCase()).startsWith("text/html")))) {
              return downloadPart(mp.getBodyPart(1), id + ":0", m, parentId);
            } else
              return downloadPart(mp.getBodyPart(0), id + ":0", m, parentId);
          }
        } else if (part.isMimeType("multipart/*")) {
            try {
              Multipart mp = (Multipart)part.getContent();
              // The first child is saved under the caller's parent, and its ID becomes the parent
              // of all remaining children. If the first child is skipped, the others get a null
              // parent.
              String messageId = downloadPart(mp.getBodyPart(0), id + ":0", m, parentId);
              for (int i = 1; i < mp.getCount(); i++)
                downloadPart(mp.getBodyPart(i), id + ":" + i, m, messageId);
              return messageId;
            } catch (MessagingException e) {
                Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadPart: Message:" + id +
                        "\nError in " + part.getDescription() + "\n" +
                        Utils.getStack(e), "MCR", Constants.ERROR_MODE);
                return null;
              }
          } else if (part.isMimeType("message/rfc822")) {
             // The embedded message serves as both the part and the message whose headers are
             // recorded. Null is returned, so an enclosing multipart cannot use it as a parent.
             downloadPart((Part)part.getContent(), id + ":0", (Message)part.getContent(), parentId);
             return null;
            }
        else
          return savePartToBLOB(part.getFileName(), part, id, m, parentId);
      } catch (Exception e) {
          dbIndexLog(defConn, "03", "Folder:"+ id, e.toString());
          Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadPart: Folder:" +
                                           id +
                                           "\nError encountered:\n" + Utils.getStack(e), "MCR", Constants.ERROR_MODE);
          throw e;
        }
    }

  private static String formatName(Folder folder) throws MessagingException {
    String aux = folder.getURLName().getFile();
    if (aux == null || aux.length() == 0) {
      return "%";
    }
    if (aux.charAt(aux.length() - 1) == '/') {
      return (aux + "%");
    }
    return (aux + "/%");
  }

  /**
   * Get a string and reencode it using charset and return it.
   * @param text string without international characters
   * @param charset Java name of the charset
   *
   * @return correctly displayed string with international characters
   */
 public static String format(String text, String charset) {
 	 if (text == null)
 		 return "";
    // Each char is cut to its low byte and the bytes are re-read in the given charset. For
    // example, the chars 0xC3 0xA9 with "UTF-8" give "é". An unknown charset name returns the text
    // unchanged.
    byte bytes[] = new byte[text.length()];
    for (int i = 0; i < text.length(); i++)
      bytes[i] = (byte)text.charAt(i);
    try {
      return new String(bytes, charset);
    } catch (UnsupportedEncodingException e) {
       Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.format: text=" + text + " charset=" + charset +
                "\nError on extracting attachment name:\n" + Utils.getStack(e), "MCR", Constants.ERROR_MODE);
        return text;
      }
 }


  /**
   * Test if a DB connection or a mail folder connection are still alive
   * @param folder folder to test
   * @return Code = 1 if the folder connection is dead
   *  Code = 2 if the DB connection is dead ->for safety, this also encloses the case when at the time of calling connection is not initialized yet
   *  Code = 0 if both connections are alive
   *
   */
  private static int areConnectionsAlive(  Folder folder  ) {
      String folderName = null;
      boolean folderOK = true;
      try
      {
         folderOK = folder.exists();
         folderName = folder.getFullName();
      } catch (Exception e)
      {
       folderOK = false;
      }
      if (!folderOK)
      {
        Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder <" + folderName +
                                        ">\nFolder scan interrupted due to lost connection to mail folder.", "MCR", Constants.ERROR_MODE);
	    return 1;
      }
      //check if the DB connection alive
      boolean isConnected = true;
      try {
          isConnected = !(defConn.isClosed());
       } catch (Exception e) {isConnected = false;}
       if (!isConnected)
       {
        Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder <" + folderName +
                                        ">\nFolder scan interrupted due to lost connection to the database.", "MCR", Constants.ERROR_MODE);
	        return 2;
       }
      return 0;
   }

  /**
   * Download all the messages in this folder and all subfolders, recursively;
   * @param folder The folder needed to be opened and downloaded
   */
  private static void downloadFolder(Folder folder) throws MessagingException, SQLException {
    Utils.dbLog(MailCrawlerEx.defConn, "Downloading folder <" + folder.getFullName() + ">", "MCR", Constants.LOG_MODE);
       // A folder may both hold messages and hold folders. In that case its messages are processed
       // before its subfolders.
       if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
		int messageCount;
         try {
            messageCount = folder.getMessageCount();
            if (messageCount == 0) {
                Utils.dbLog(MailCrawlerEx.defConn, "Folder <" + folder.getFullName() + "> contains no items", "MCR", Constants.LOG_MODE);
            } else {
                if (!(folder.isOpen()))
                  folder.open(Folder.READ_ONLY);
                // getMessageCount may return -1 for a closed folder, so the count is read again
                // after opening.
                messageCount = (messageCount < 0 ? folder.getMessageCount() : messageCount);
                if (messageCount <= 0)
                  Utils.dbLog(MailCrawlerEx.defConn, "Folder <" + folder.getFullName() + "> contains no items", "MCR", Constants.LOG_MODE);
                else {
                    Message[] messages = null;
                    Utils.dbLog(MailCrawlerEx.defConn, "Processing folder <" + folder.getFullName() + "> " + messageCount + " items", "MCR", Constants.LOG_MODE);
                    boolean going = true;
                    String folderName = folder.getFullName();
                    // The folder is closed and reopened every 500 messages, or every 3000 for
                    // IMAP. Errors are ignored here; a failed reopen surfaces on the next
                    // getMessages call.
                    int reopenStep = 500;
                    if (serverType.equalsIgnoreCase("imap"))
                      reopenStep = 3000;
                    for (int index = 1; index <= messageCount && going; index++)
                      try {
                        // Progress is logged every 100 messages and once at the last one.
                        if ((index % 100) == 0 || index == messageCount) {
                            Utils.dbLog(MailCrawlerEx.defConn, "Processing folder <" + folderName + ">: "
                                     + Utils.formatNumber((double)index / messageCount * 100) + " %", "MCR", Constants.LOG_MODE);
                            System.gc();
                        }
						//reopen the folder in regular intervals
						if (index % reopenStep == 0) {
						try { 
							folder.close(false);
						} catch (Exception reopenError) {;}
						try {
							folder.open(javax.mail.Folder.READ_ONLY);
						} catch (Exception reopenError) {;}
						}

                        try { //fetch only this one message
                          // Messages are fetched one at a time, so only one message is held
                          // between iterations.
                          messages = folder.getMessages(index, index);
                        } catch (IndexOutOfBoundsException nme) {
                            Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder: folder <" + folderName + ">: Message at position " + index + " not found.", "MCR", Constants.ERROR_MODE);
                            messages = null;
                          }
                        if (messages != null) {
                          folder.fetch(messages, FETCH_PROFILE);
                          downloadPart(messages[0],
                                       folder.getURLName().toString() + "/" + ((MimeMessage)messages[0]).getMessageID(),
                                       messages[0], null);
                          messages = null;
                        }
                      } catch (Exception me) {
                          Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder <" + folder.getFullName() + ">" +
                                                          "\nError encountered on processing message at position " + index + ".\n" + Utils.getStack(me), "MCR", Constants.ERROR_MODE);
                          // After an error on one message, the loop continues only while both the
                          // folder and the database are reachable. Otherwise the rest of the
                          // folder is abandoned.
                          if (areConnectionsAlive(folder) == 0)
                            continue;
                            else
                            break;
                        }
                  }
              }
        } catch (Exception e) {
            Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder <" + folder.getFullName() + ">" +
                                            "\nError encountered on processing folder messages\n" +
                                             Utils.getStack(e), "MCR", Constants.ERROR_MODE);
        }
        try {
          // Closed with false so nothing is expunged; the crawl only reads.
          if (folder.isOpen())
            folder.close(false); //don't expunge
        } catch (Exception e) {
            Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder <" + folder.getFullName() + ">" +
                                            "\nError on folder closure.\n" +
                                             Utils.getStack(e), "MCR", Constants.ERROR_MODE);
          }
     }
     //check if sub folders exist
     if ((folder.getType() & Folder.HOLDS_FOLDERS) != 0) {
       Folder[] folders = null;
       try {
         Utils.dbLog(MailCrawlerEx.defConn, "Expanding folder <" + folder.getFullName() + ">", "MCR", Constants.LOG_MODE);
         folders = folder.list();

         if (folders == null || folders.length == 0) //headless folder found
           Utils.dbLog(MailCrawlerEx.defConn, "Folder <" + folder.getFullName() + "> has 0 sub folders", "MCR", Constants.LOG_MODE);
         else {
           Utils.dbLog(MailCrawlerEx.defConn, "Folder <" + folder.getFullName() + "> has " + folders.length + " sub folders", "MCR", Constants.LOG_MODE);
           for (int i = 0; i < folders.length; i++) {
        	   // Liveness is checked before each subfolder, and one dead connection stops all
        	   // remaining siblings. Recursion goes as deep as the folder tree.
        	   if (areConnectionsAlive(folders[i]) == 0 ) { //connections alive; otherwise do not start new folders
        		   downloadFolder(folders[i]);
        	   } else {
        		   break;
        	   }
        	   
          }
        }
     } catch (Exception e) {
        Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadFolder <" + folder.getFullName() + ">" +
                                        "\nError encountered on processing sub folders.\n" +
                                        Utils.getStack(e), "MCR", Constants.ERROR_MODE);
      }
   }
  }

  /**
   * Download all the messages from the default folder and its sub folders
   * @param host Host name of the mail server
   * @param port Port number
   * @param username account login
   * @param password account password
   */
  public static void downloadBox(String host, int port, String username, String password) {
    Session session = Session.getDefaultInstance(System.getProperties(), null);
    Store store = null;
    Folder root = null;
    try {
      // Any server type other than "imap" connects with POP3.
      store = session.getStore(serverType.toLowerCase().equals("imap")? "imap" : "pop3");
      store.connect(host, port, username, password);
      root = store.getDefaultFolder();
      downloadFolder(root);
      store.close();
    } catch (AuthenticationFailedException afe) {
        dbIndexLog(defConn, "07", afe.toString(), " ");
        Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadBox: mailbox <" + username + "@" + host + ":" + port + ">" +
                                        ">\nError encountered on authentication.\n" +
                                        Utils.getStack(afe), "MCR", Constants.ERROR_MODE);
      } catch (Exception e) {
        dbIndexLog(defConn, "06", e.toString(), " ");
        Utils.dbLog(MailCrawlerEx.defConn, "MailCrawler.downloadBox: mailbox <" + username + "@" + host + ":" + port + ">" +
                                        ">\nError encountered on mailbox opening.\n" +
                                        Utils.getStack(e), "MCR", Constants.ERROR_MODE);
      }
   }

  /**
   * @param contentType - string with content type
   * @param fileName - name of file
   */
  public static boolean isPlainText(String contentType, String fileName) {
    if (contentType.toLowerCase().startsWith("text"))
      return true;
    else {
      if (fileName == null || fileName == "" )  //no file name
        return false;
      String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase() + ";";
      if (extension.equals(";"))
        return false;
      if (plainTextExtensions == null)
    	  return false;
      if (plainTextExtensions.indexOf(extension) >= 0)
        return true;
      else
        return false;
    }
  }

  /**
   * @param fileName - name of file
   */
  public static boolean haveToProcess(String fileName) {
    if (fileName == null || fileName == "" )  //the attachment has no extension which most likely means no attachment at all
      return true;
    String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase() + ";";
    if (notIndexableExtensions == null)
      return true;
    if ((notIndexableExtensions.indexOf(extension) >= 0)) //this file is not indexable
      return false;
    else
      return true;
  }
  
    /**
     * Mark all documents abcences of which during the crawling process was found out by the crawler.
     * The given documents were passed in the system
     * but the messages themselves were not found in the mailbox during the current crawling.
     */
    public static void markNotFoundMessages() {
      try {
        CallableStatement cs = defConn.prepareCall("begin ? := TS_MergeDocument.markUnavailableDocuments(?,?); end;");
        cs.registerOutParameter(1, java.sql.Types.CHAR);
        cs.setString(2, tableNo);
        cs.setString(3, itemDetailID);
        cs.executeUpdate();
        Utils.dbLog(defConn, "TableID=" + tableNo + " pathID=" + itemDetailID + ": " +
          cs.getString(1) + " message(s) have been marked as not found.", "MCR", Constants.LOG_MODE);
        cs.close();
        defConn.commit();
       } catch (Exception e) {
        Utils.dbLog(defConn, "TableID=" + tableNo + " pathID=" + itemDetailID + ": " +
          "Error occured while marking documents processed in previous scan but not found now.\n" +
          Utils.getStack(e), "MCR", Constants.ERROR_MODE);
       }
    }

  /**
   * MailCrawler.main gets the mailbox parms and database parms:
   * Parms:
   * 1) dbURL
   * 2) dbUserName
   * 3) dbPassword
   * 4) tableNo
   * 5) serverHost
   * 6) serverPort
   * 7) serverType saved into variable <serverType>. IMAP or POP3
   * 8) mailUser
   * 9) mailPassword
   * 10) itemDetailID
   * 11) log level
   * 12) Log Path (optional)
   */
  public static void main(String[] args) throws SQLException {
    try {
      dbURL = args[0];
      dbUserName = args[1];
      dbPassword = args[2];
      tableNo = args[3]; //Database entry for submission
      serverHost = args[4];
      serverPort = Integer.parseInt(args[5]);
      serverType = args[6];
      serverType = serverType.toLowerCase();
      mailUser = args[7];
      mailPassword = args[8];
      itemDetailID = args[9];  //mailbox tag to pass in table
      logLevel = Integer.parseInt(args[10]);
      // Exactly 12 arguments sets the log path; arguments beyond the twelfth are ignored.
      if(args.length == 12)
         Utils.setLogPath(args[11], true);

    } catch (Exception e) {
    	// Both passwords are left out of the trace.
    	traceToFile(" MC::Error on parameters parsing: " + e.getMessage() + '\n' + 
		"dbURL=" + dbURL + "; " +
		"dbUserName=" + dbUserName + "; " +
		"tableNo=" + tableNo + "; " +
		"serverHost=" + serverHost + "; " +
		"serverPort=" + serverPort + "; " +
		"serverType=" + serverType + "; " +
		"mailUser=" + mailUser + "; " +
		"itemDetailID=" + itemDetailID + "; " +
		"logLevel=" + logLevel);
       System.exit(Constants.CODE_WRONG_PARAMETERS);
    }

    try {
      OracleDataSource ds = new OracleDataSource();
      ds.setURL(dbURL);
      ds.setUser(dbUserName);
      ds.setPassword(dbPassword);
      defConn = ds.getConnection();
      // A separate connection for the monitor keeps its statements out of the transactions running
      // on defConn.
      threadConn = ds.getConnection();
      Utils.dbLog(defConn, "MailCrawler" + " version " + VERSION  + " starts crawling " +
                          "GroupID=" + tableNo + " PathID=" + itemDetailID + " Mailbox:" + mailUser + "@" + serverHost + ":" + serverPort, "MCR", Constants.LOG_MODE);
 
      // "99" is recorded at start and "98" at normal end, bracketing one crawl in the log table.
      dbIndexLog(defConn, "99", "", "");     

      defConn.setAutoCommit(false);
      CallableStatement getExt = defConn.prepareCall("begin " +
                                              "? := TS_Mail_Crawler.getNotIndexableExtensions;       " + 
                                              "? := TS_Mail_Crawler.getIncludedExtensions;       " + 
                                              "? := TS_Mail_Crawler.getExcludedExtensions;       " + 
                                              "? := TS_Mail_Crawler.getPlainTextExtensions;       " + 
                                              "? := TS_Mail_Crawler.getDownloadTimeOut; end;");
      getExt.registerOutParameter(1, java.sql.Types.CHAR);
      getExt.registerOutParameter(2, java.sql.Types.CHAR);
      getExt.registerOutParameter(3, java.sql.Types.CHAR);
      getExt.registerOutParameter(4, java.sql.Types.CHAR);
      getExt.registerOutParameter(5, java.sql.Types.INTEGER);
      getExt.execute();
      notIndexableExtensions = getExt.getString(1);
      includedExtensions = getExt.getString(2);
      excludedExtensions = getExt.getString(3);
      plainTextExtensions = getExt.getString(4);
      sysTimeOut1 = getExt.getInt(5);
      getExt.close();

      //initialize extensions lists' terminators
      if (includedExtensions != null) {
        positiveIsUsed = true;
        if (includedExtensions.charAt(includedExtensions.length() - 1) != ';')
          includedExtensions += ';';
      } else
        positiveIsUsed = false;
      if (excludedExtensions != null && excludedExtensions.charAt(excludedExtensions.length() - 1) != ';')
        excludedExtensions += ';';
      if (plainTextExtensions != null && plainTextExtensions.charAt(plainTextExtensions.length() - 1) != ';')
        plainTextExtensions += ';';

    } catch (SQLException e) {
        System.exit(Constants.EXIT_SQL_ERROR);
        if (defConn != null)
          defConn.close();
        if (threadConn != null)
          threadConn.close();
      }

	Utils.dbLog(defConn, "MailCrawler version " + VERSION + " starts crawling " +
						"GroupID=" + tableNo + " PathID=" + itemDetailID + 
						" Mailbox:" + mailUser + "@" + serverHost + ":" + serverPort +
         " Timeout:" + sysTimeOut1, "MCR", Constants.LOG_MODE);

     //start the timeout monitor thread
     if (sysTimeOut1 != 0)
       try {
         // The second limit is twice the first.
         timeoutMonitor = new TimeoutMonitor(sysTimeOut1, 2 * sysTimeOut1,
                                            threadConn, tableNo);
         timeoutMonitor.start();
       } catch (Exception e) {
           Utils.dbLog(defConn, "MailCrawler monitor creation failed. Group#" + tableNo + " pathId#" + itemDetailID + "\n" +
                  "Error: " + Utils.getStack(e), "MCR", Constants.ERROR_MODE);
         }
      try {
        Utils.dbLog(defConn, "MailCrawler: Box scanning started. \n" +
                          "Group#" + tableNo + " pathId#" + itemDetailID + " host:" + serverHost + ":" + serverPort, "MCR", Constants.LOG_MODE);
        long startTime = System.currentTimeMillis();
        downloadBox(serverHost, serverPort, mailUser, mailPassword);
        double timePassed = (System.currentTimeMillis() - startTime) / 1000.0;
        Utils.dbLog(defConn, "MailCrawler: Box scanning completed in " + timePassed + "sec. \n" +
                          "Group#" + tableNo + " pathId#" + itemDetailID + " host:" + serverHost + ":" + serverPort, "MCR", Constants.LOG_MODE);

        markNotFoundMessages();
        dbIndexLog(defConn, "98", "", "");     
        Utils.dbLog(defConn, "MailCrawler completed." +
                      " GroupID=" + tableNo + " pathId=" + itemDetailID, "MCR", Constants.LOG_MODE);
        defConn.close(); //normal end
      } catch (Exception e) {
            Utils.dbLog(defConn, "MailCrawler.main: Error encountered.\n" + Utils.getStack(e), "MCR", Constants.ERROR_MODE);
             System.exit(Constants.EXIT_CRAWLING_ERROR); 
        }

    System.exit(Constants.EXIT_OK);
  } //main
}
