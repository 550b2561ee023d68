/*
 * Checks that a POP3 or IMAP mailbox accepts the given login and reports the outcome as the
 * process exit code. main reads database and mail settings from positional arguments into static
 * fields, opens an Oracle connection, then calls connectToBox, which reads the static serverType
 * to pick the store protocol. Mail failures are recorded through logErr with check id MCN before
 * exiting, while argument and connection failures go to the local trace file because no database
 * connection exists yet.
 */
package de.galmerio.tsa;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import oracle.jdbc.pool.OracleDataSource;

public class MailConnector {

   /**
    * Static fields filled once by main; connectToBox reads serverType from here rather than from a
    * parameter, so main must set it first.
    */
   private static String serverHost;
   private static int serverPort;
   private static String serverType;
   private static String mailUser;
   private static String mailPassword;
   private static String dbURL;
   private static String dbUserName;
   private static String dbPassword;
   /**
    * Connection opened in main and handed to logErr for recording mail errors.
    */
   private static java.sql.Connection defConn;

   /**
    * Appends the message to the trace file mc3.log.
    * <b>Note:</b> this can create problems if several binaries try to write on the same file concurrently.
    *
    * @param msg the message to write to the trace file.
    */
   public static void traceToFile(String msg) {
      try {
         StringBuffer sb = new StringBuffer();
         if (msg != null) {
            sb.append(msg);
         }
         sb.append('\n');
         // Opening the stream with append set to true adds each message to the end of mc3.log,
         // creating it if absent; a null message writes just the newline. Bytes use the platform
         // default charset.
         DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("mc3.log" , true)));
         dos.write(sb.toString().getBytes());
         dos.flush();
         dos.close();
      }
      catch (Exception e) {
         // Any write failure is swallowed, so tracing never stops the caller.
         ;
      }
   }
   public static void connectToBox(String serverHost, int serverPort, String mailUser, String mailPassword) throws AuthenticationFailedException, NoSuchProviderException, MessagingException {
      // Uses the shared default session built from the JVM system properties.
      Session session = Session.getDefaultInstance(System.getProperties(), null);
      Store store = null;
      // Any serverType other than imap, in any case, falls back to pop3; for example POP3 or pop
      // both yield a pop3 store.
      if (serverType.toLowerCase().equals("imap")) {
         store = session.getStore("imap");
      }
      else {
         store = session.getStore("pop3");
      }

      // Connecting performs the login; the store is closed right after because only the success or
      // failure of the login matters.
      store.connect(serverHost, serverPort, mailUser, mailPassword);
      store.close();
   }

   private static void logErr(java.sql.Connection dbConn, String err, String chkId) {
      PreparedStatement pstmt = null;
      try {
         // Anonymous PL/SQL block passing the error text and the check id to mlog.err.
         String logErrSql = "begin mlog.err(?, ?); end;";
         pstmt = dbConn.prepareStatement(logErrSql);
         pstmt.setString(1, err);
         pstmt.setString(2, chkId);
         pstmt.execute();
      }
      catch(SQLException sqle) {
         // SQL failures are ignored so that logging an error never changes the exit code chosen by
         // the caller.
         ;
      }
      finally {
         try {if (pstmt != null) pstmt.close();} catch (SQLException sqle) {;}
      }
   }

   /**
    * @param args jdbcURL jdbcUsername jdbcPassword serverHost serverPort
    * serverType (pop3|imap) serverUser serverUserPwd
    */
   public static void main(String[] args) throws SQLException {
      int exitCode = 1;
      try {
         // Arguments are positional; fewer than eight raises ArrayIndexOutOfBoundsException and a
         // non-numeric port raises NumberFormatException, both handled below.
         dbURL = args[0];
         dbUserName = args[1];
         dbPassword = args[2];

         serverHost = args[3];
         serverPort = Integer.parseInt(args[4]);
         serverType = args[5];
         serverType = serverType.toLowerCase();
         mailUser = args[6];
         mailPassword = args[7];
      }
      catch(Exception e) {
         // Traces the fields parsed so far, leaving out both passwords; fields not reached yet
         // show as null or 0.
         traceToFile(" MailConnector::Error on parameters parsing: " + e.getMessage() +"\n" +
                  "dbURL=" + dbURL + "; dbUserName=" + dbUserName + "; " +
                  "serverHost=" + serverHost + "; " +
                  "serverPort=" + serverPort + "; " +
                  "serverType=" + serverType + "; " +
                  "mailUser=" + mailUser);
         System.exit(Constants.CODE_WRONG_PARAMETERS);
      }

      // Connect to db
      try {
         /* Create connection from DataSource */
         OracleDataSource ds = new OracleDataSource();
         ds.setURL(dbURL);
         ds.setUser(dbUserName);
         ds.setPassword(dbPassword);

         defConn = ds.getConnection();
         defConn.setAutoCommit(false);
      }
      catch(SQLException sqle) {
         traceToFile(" MailConnector::Error on connecting to db: " + sqle.getMessage() +"\n" +
                  "dbURL=" + dbURL + "; dbUserName=" + dbUserName);
         System.exit(Constants.EXIT_SQL_ERROR);
         if (defConn != null) {
            defConn.close();
         }
      }

      // AuthenticationFailedException and NoSuchProviderException extend MessagingException, so
      // they must be caught before it to keep their own exit codes.
      try {
         MailConnector.connectToBox(serverHost, serverPort, mailUser, mailPassword);
         defConn.close();
      }
      catch(AuthenticationFailedException afe) {
         logErr(defConn, "MailConnector error [authentication failed] [" +
                  "serverHost=" + serverHost + "; " +
                  "serverPort=" + serverPort + "; " +
                  "serverType=" + serverType + "; " +
                  "mailUser=" + mailUser + "]: " + afe.toString(), "MCN");
         exitCode = Constants.AUTHENTICATION_FAILED;
         System.exit(exitCode);
      }
      catch(NoSuchProviderException nspe) {
         logErr(defConn, "MailConnector error [no such provider] [" +
                  "serverHost=" + serverHost + "; " +
                  "serverPort=" + serverPort + "; " +
                  "serverType=" + serverType + "; " +
                  "mailUser=" + mailUser + "]: " + nspe.toString(), "MCN");
         exitCode = Constants.NO_SUCH_PROVIDER;
         System.exit(exitCode);
      }
      catch(MessagingException me) {
         logErr(defConn, "MailConnector error [messaging exception] [" +
                  "serverHost=" + serverHost + "; " +
                  "serverPort=" + serverPort + "; " +
                  "serverType=" + serverType + "; " +
                  "mailUser=" + mailUser + "]: " + me.toString(), "MCN");
         exitCode = Constants.MESSAGING_ERROR;
         System.exit(exitCode);
      }
      catch(Exception e) {
         logErr(defConn, "MailConnector error [" +
                  "serverHost=" + serverHost + "; " +
                  "serverPort=" + serverPort + "; " +
                  "serverType=" + serverType + "; " +
                  "mailUser=" + mailUser + "]: " + e.toString(), "MCN");
         exitCode = Constants.GENERAL_ERROR;
         System.exit(exitCode);
      }
      System.exit(Constants.EXIT_OK);
   }
}
