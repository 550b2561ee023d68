package de.galmerio.tsa;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class presents crawler timeout monitor. It is thread that controls the
 * progress of message processing. If no progress is reported within
 * <code>timeOut1</code> seconds the crawler has probably entered a tight
 * loop and the process is terminated.
 */
public class TimeoutMonitor extends
        Thread
{
    /**
     * Exit status passed to System.exit when the crawler reports no progress during one full check
     * interval.
     */
    private static int ERROR_TIMEOUT1_EXPIRED = 15;
    
    private int        timeOut1;
    private int        timeOut2;
    private String     tableNo;
    private java.sql.Connection connection;
    private long       _progress             = 0;
    private String     descriptionForLog;
    
    /**
     * Shared get/set under the monitor lock. run() passes "" to read the stored description. A
     * non-empty argument replaces the description and returns "".
     */
    public synchronized String lastProcessedMessage(String currentData)
    {
        if (currentData == "")
        {
            return descriptionForLog;
        }
        descriptionForLog = currentData;
        return "";
    }
    
    /***************************************************************************
     * This is used to signal that a message has been processed.
     */
    public synchronized long infoProgress(int command)//if command ==2 reset
    //if 0 only return
    {
        // Command 2 resets the counter to 0 and command 0 only reads it. Any other value counts
        // one more unit of progress and returns the new total. Synchronized so the crawler's
        // updates and the monitor's reads see one counter.
        if (command == 2)
        {
            _progress = 0;
            return _progress;
        }
        if (command == 0)
        {
            return _progress;
        }
        return ++_progress;
    }
    
    public TimeoutMonitor(int timeoutPerMessage, int timeoutPerLastMessage, java.sql.Connection connection, String tableNo)
    {
        // Daemon, so this thread alone never keeps the JVM running once the crawler's own threads
        // end.
        this.setDaemon(true);
        this.timeOut1 = timeoutPerMessage;
        this.timeOut2 = timeoutPerLastMessage;
        this.connection = connection;
        this.tableNo = tableNo;
        // Starts as a single space, so a read before the first store yields non-empty text.
        descriptionForLog = " ";
        dbLog(
                this.connection,
                "MailCrawler: Timeout Monitor for group:" + tableNo + " has been created with timeout per message " +
                        timeoutPerMessage + "sec.",
                "LOG");
    }

    /**
     * The autonomous transaction commits the log row on its own, independent of any open
     * transaction on the shared connection. Every SQLException is swallowed, so logging can never
     * stop the monitor loop.
     */
    private void dbLog(java.sql.Connection connection, String dbMessage, String severity)
    {
        try
        {
            String insLog = "DECLARE PRAGMA AUTONOMOUS_TRANSACTION; " + "BEGIN " + "INSERT INTO MESSAGE_LOG " + "(ID, "
                    + "   TIME," + "MSG,"
                    + "OWNER_CODE, " // owner code is always MCR
                    + "MSG_TYPE) " + "VALUES " + "   (message_log_seq.nextval" + ", sysdate" + ",  ?" + ",     'MCR'" + ",       ? );"
                    + " COMMIT;" + " END;";
            dbMessage = "Group " + tableNo + ':' + dbMessage;// Always log the group (table no)
            PreparedStatement dbStm = connection.prepareStatement(insLog);
            dbStm.setString(1, dbMessage);
            dbStm.setString(2, severity);
            dbStm.execute();
            dbStm.close();
        } catch (SQLException e)
        {
            // no other loging
        }
    }

    /**
     * Writes a standard log record through the mail crawler package.
     * @param connection general connection
     * @param errorCode
     * @param messageNo
     * @param errorDescription
     */
    public void dbStandardLog(
                              java.sql.Connection connection,
                              String errorCode,
                              String messageNo,
                              String errorDescription)
    {
        // Parameter 4 is always passed as "". On SQL failure, the message falls back to the
        // MESSAGE_LOG insert.
        try
        {
            PreparedStatement prep = connection.prepareStatement("BEGIN TS_MAIL_CRAWLER.mcLOG(?,?,?,?,?);END;");
            prep.setString(1, tableNo);
            prep.setString(2, errorCode);
            prep.setString(3, messageNo);
            prep.setString(4, "");
            prep.setString(5, errorDescription);
            prep.execute();
            prep.close();
        } catch (SQLException e)
        {
            dbLog(connection, "dbStandardLog:"+e.toString(), "ERROR");
        }
    }

    /***************************************************************************
     * Waits for notifications from the crawler. If the crawler doesn't report
     * progress before the designated timeout periods then it is assumed to be
     * in trouble and the process will be terminated.
     */
    public void run()
    {
        // Check for reversed times.
        if (timeOut2 < timeOut1)
        {
            // The check interval becomes the smaller of the two timeouts. For example, timeOut1=60
            // and timeOut2=20 gives a check every 20 s, or 20000 ms of sleep.
            timeOut1 = timeOut2;
        }
        // Wait for the crawler to report progress in it's fetching.
        long prevProgress = infoProgress(0);
        while (true)
        {
            try
            {
                // Use the small timeout per message so we don't have to wait
                // very long the last time.
                Thread.sleep(timeOut1 * 1000);
                // Compare our progress since we last checked with the
                // crawler's progress.
                long curProgress = infoProgress(0);
                // Identical counts one interval apart mean nothing was reported during that
                // interval. The group is logged with code "05" and the whole JVM ends with status
                // 15.
                if (prevProgress == curProgress)
                {
                    dbStandardLog(connection, "05", "Document:"+lastProcessedMessage(""), "Timeout Monitor will interrupt process!");
                    System.exit(ERROR_TIMEOUT1_EXPIRED);
                    return;
                }
                dbLog(connection,
                        "Mail Crawler for group: " + tableNo + " :Timeout Monitor has checked status! " +
                                "Previous progress=" + prevProgress + " blocks " +
                                "current progress=" + curProgress + " blocks.(One block is 2-8k.)",
                        "LOG");
                // Each interval is judged only against the count read at the previous check.
                prevProgress = curProgress;
            }
            // If interrupted we log it and keep monitoring.
            catch (InterruptedException exc)
            {
                // Interruption does not end monitoring. prevProgress is left unchanged, so the
                // next check still compares against the last count read.
                dbLog(connection,
                        "Mail Crawler for group: " + tableNo + ": Timeout Monitor has been interruppted!" +
                                exc.toString() + ":" + lastProcessedMessage(""),
                        "ERROR");
            }
        }
    }
}
