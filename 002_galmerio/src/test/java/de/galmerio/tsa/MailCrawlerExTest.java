/*
 * Crawls GreenMail mailboxes with MailCrawlerEx in a child JVM and checks what lands in the
 * database: one row per stored message part in TS_TBL_1, progress lines in MESSAGE_LOG and status
 * codes in TS_INDEXER_LOG. Each test fills the INBOX of a user of its own through box, crawls into
 * a database directory of its own through crawl, and reads the results with query, which
 * MailConnectorTest also uses. crawlJob serves both the POP3 and the IMAP case and runs three
 * crawls in order: the first stores the parts, the second must add nothing, and the third, after
 * one message is expunged, must mark that message's row as unavailable.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.galmerio.testutil.ChildJvm;

/** MailCrawlerEx against GreenMail on loopback ports, each crawl in a child JVM. */
public class MailCrawlerExTest
{
  /**
   * Both the child JVMs and query use this URL, and the oracle.standin.dir property decides which
   * directory's database it opens.
   */
  static final String URL = "jdbc:oracle:thin:@localhost:1521:TS";

  /** A plain text message, a multipart/alternative one and one with two attachments. */
  private static final String[] MESSAGES = {
    "From: Anna <anna@localhost>\nTo: mary@localhost\nCc: bob@localhost\nSubject: Plain hello\n"
    + "Date: Mon, 1 Jun 2020 10:00:00 +0200\nMessage-ID: <plain-1@localhost>\nMIME-Version: 1.0\n"
    + "Content-Type: text/plain; charset=us-ascii\n\nHello Mary, just text.\n",
    "From: Anna <anna@localhost>\nTo: mary@localhost\nSubject: Alternative\nDate: Tue, 2 Jun 2020 10:00:00 +0200\n"
    + "Message-ID: <alt-1@localhost>\nMIME-Version: 1.0\nContent-Type: multipart/alternative; boundary=\"b1\"\n\n"
    + "--b1\nContent-Type: text/plain; charset=us-ascii\n\nHello in text\n"
    + "--b1\nContent-Type: text/html; charset=utf-8\n\n<p>Hello in HTML</p>\n--b1--\n",
    "From: Anna <anna@localhost>\nTo: mary@localhost\nSubject: Two attachments\nDate: Wed, 3 Jun 2020 10:00:00 +0200\n"
    + "Message-ID: <att-1@localhost>\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b2\"\n\n"
    + "--b2\nContent-Type: text/plain; charset=us-ascii\n\nSee the files.\n"
    + "--b2\nContent-Type: text/plain; charset=us-ascii; name=\"old.tmp\"\n"
    + "Content-Disposition: attachment; filename=\"old.tmp\"\n\ntemporary\n"
    + "--b2\nContent-Type: text/plain; charset=utf-8; name=\"=?UTF-8?Q?caf=C3=A9.txt?=\"\n"
    + "Content-Disposition: attachment; filename=\"=?UTF-8?Q?caf=C3=A9.txt?=\"\n"
    + "Content-Transfer-Encoding: base64\n\nY2Fmw6kgYXUgbGFpdA==\n--b2--\n"};

  private static File dir;
  private static GreenMail mail;

  @BeforeClass
  public static void startServer()
  {
    dir = new File("target/test-mailcrawler").getAbsoluteFile();
    // The whole directory is cleared once per class, and each test then uses its own subdirectory
    // as its database.
    ZipCrawlerTest.deleteTree(dir);
    dir.mkdirs();
    mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(),
                                            new ServerSetup(0, "127.0.0.1", "imap").dynamicPort()});
    mail.start();
  }

  @AfterClass
  public static void stopServer()
  {
    mail.stop();
  }

  @Test
  public void pop3CrawlStoresPartsOnceAndMarksDeletedMessage() throws Exception
  {
    crawlJob("pop3", mail.getPop3().getPort());
  }

  @Test
  public void imapCrawlStoresPartsOnceAndMarksDeletedMessage() throws Exception
  {
    crawlJob("imap", mail.getImap().getPort());
  }

  /** First crawl, second crawl, crawl after a deletion; user, database and path are named by type. */
  private static void crawlJob(String type, int port) throws Exception
  {
    // Both the database directory and the mailbox user are named after the type, so the POP3 and
    // IMAP runs never share rows or messages.
    File db = new File(dir, type);
    box(type, MESSAGES);
    assertEquals(0, crawl(db, port, type, "secret").exitCode);

    // The subselect turns PARENT_ID into the parent's path. The CASE yields 'r' only when the
    // received date is not before the sent date, and the trailing CRLF is trimmed off each stored
    // body.
    String rows = String.join("\n", query(db, "SELECT (SELECT p.DOCUMENTPATH FROM TS_TBL_1 p WHERE p.ID = t.PARENT_ID),"
        + " DOCUMENTPATH, LOWER(DOCUMENTCONTENTTYPE), MAILFROM, MAILTO, MAILCC, MAILSUBJECT, ATTACHMENTNAME, MAILDATESENT,"
        + " CASE WHEN MAILDATERECEIVED >= MAILDATESENT THEN 'r' END, MAILCHARACTERSET, MAILMIME, ISLOADED,"
        + " REGEXP_REPLACE(UTF8TOSTRING(BMESSAGE), '\\r\\n$', '') FROM TS_TBL_1 t ORDER BY ID"));
    String head = "|Anna <anna@localhost>|mary@localhost|";
    assertEquals(("null|@<plain-1@localhost>|text/plain; charset=us-ascii" + head + "bob@localhost|Plain hello|null"
        + "|2020-06-01 08:00:00|r|us-ascii|part|B|Hello Mary, just text.\n"
        + "null|@<alt-1@localhost>:0|text/html; charset=utf-8" + head + "null|Alternative|null"
        + "|2020-06-02 08:00:00|r|utf-8|multipart|B|<p>Hello in HTML</p>\n"
        + "null|@<att-1@localhost>:0|text/plain; charset=us-ascii" + head + "null|Two attachments|null"
        + "|2020-06-03 08:00:00|r|us-ascii|multipart|B|See the files.\n"
        + "@<att-1@localhost>:0|@<att-1@localhost>:2|text/plain; charset=utf-8; name=\"=?utf-8?q?caf=c3=a9.txt?=\"" + head
        + "null|Two attachments|café.txt|2020-06-03 08:00:00|r|utf-8|multipart|B|café au lait").replace("@<",
        type + "://" + type + "@127.0.0.1:" + port + "/INBOX/<"), rows.replace("; name=\"=?utf-8?q?caf=c3=a9.txt?=\"; charset=utf-8",
        "; charset=utf-8; name=\"=?utf-8?q?caf=c3=a9.txt?=\""));
    // The first crawl leaves exactly two indexer-log rows for group 1, with codes 99 and then 98.
    assertEquals(List.of("MCR|1|99", "MCR|1|98"), query(db, "SELECT CRAWLER, GROUP_ID, ERROR_CODE FROM TS_INDEXER_LOG ORDER BY ID"));
    List<String> log = query(db, "SELECT MSG FROM MESSAGE_LOG WHERE OWNER_CODE = 'MCR' AND MSG_TYPE = 'LOG' ORDER BY ID");
    assertTrue(log.toString(), log.contains("Processing folder <INBOX> 3 items"));
    // At least one progress line for the folder must begin with 100 right after the folder name.
    assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("Processing folder <INBOX>: 100")));
    // The last log line names group 1 and path 5, the group and path arguments that crawl passes.
    assertEquals("MailCrawler completed. GroupID=1 pathId=5", log.get(log.size() - 1));

    // A second crawl over the same mailbox must keep the count at 4, so parts that are already
    // stored are not inserted again.
    assertEquals(0, crawl(db, port, type, "secret").exitCode);
    assertEquals(List.of("4"), query(db, "SELECT COUNT(*) FROM TS_TBL_1"));

    // The deletion goes through IMAP even in the POP3 case, because both protocols serve the same
    // GreenMail mailbox. close(true) expunges the message, so the next crawl no longer sees it.
    Store store = Session.getInstance(new Properties()).getStore("imap");
    store.connect("127.0.0.1", mail.getImap().getPort(), type, "secret");
    Folder inbox = store.getFolder("INBOX");
    inbox.open(Folder.READ_WRITE);
    inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
    inbox.close(true);
    store.close();
    assertEquals(0, crawl(db, port, type, "secret").exitCode);
    // Only the first row, the plain message that was deleted, turns to N, and the other three stay
    // Y.
    assertEquals(List.of("N", "Y", "Y", "Y"), query(db, "SELECT AVAILABLE FROM TS_TBL_1 ORDER BY ID"));
    // One line is logged per crawl, giving 0, 0 and then 1. The lookahead pulls out the number
    // that stands before " message".
    assertEquals(List.of("0", "0", "1"), query(db, "SELECT REGEXP_SUBSTR(MSG, '\\d+(?= message)') FROM MESSAGE_LOG"
        + " WHERE MSG LIKE 'TableID=1 pathID=5: % message(s) have been marked as not found.' ORDER BY ID"));
  }

  @Test
  public void timeoutMonitorChecksAppearInMessageLog() throws Exception
  {
    File db = new File(dir, "timeout");
    // Against a fresh directory the UPDATE returns no rows, and it sets the per-message timeout
    // that the first log line is expected to report as 2sec.
    query(db, "UPDATE TS_SETTINGS SET SETTING_VALUE = '2' WHERE NAME = 'DOWNLOAD_TIMEOUT'");
    // Eighty small messages make the crawl long enough for a second monitor line, the status
    // check, to be logged.
    String[] many = new String[80];
    for (int i = 0; i < many.length; i++)
      many[i] = "From: anna@localhost\nSubject: n" + i + "\nMessage-ID: <n" + i + "@localhost>\n"
                + "Date: Mon, 1 Jun 2020 10:00:00 +0200\n\nbody " + i + "\n";
    box("slow", many);
    assertEquals(0, crawl(db, mail.getPop3().getPort(), "slow", "secret").exitCode);
    List<String> log = query(db, "SELECT MSG FROM MESSAGE_LOG WHERE MSG LIKE 'Group 1:%' ORDER BY ID");
    assertEquals("Group 1:MailCrawler: Timeout Monitor for group:1 has been created with timeout per message 2sec.", log.get(0));
    assertTrue(log.toString(), log.get(1).startsWith("Group 1:Mail Crawler for group: 1 :Timeout Monitor has checked status!"
                                                     + " Previous progress=0 blocks current progress="));
    assertEquals(List.of("99", "98"), query(db, "SELECT ERROR_CODE FROM TS_INDEXER_LOG ORDER BY ID"));
  }

  @Test
  public void includedAndNotIndexableExtensionsChooseWhatIsStoredAndLoaded() throws Exception
  {
    File db = new File(dir, "settings");
    // Only the tmp and exe extensions are included, so the encoded café.txt attachment is left out
    // of this run.
    query(db, "UPDATE TS_SETTINGS SET SETTING_VALUE = 'tmp;exe' WHERE NAME = 'INCLUDED_EXTENSIONS'");
    // An extra tool.exe part is added by replacing the closing boundary with a new part followed
    // by the closing boundary again.
    box("picky", MESSAGES[2].replace("--b2--", "--b2\nContent-Type: application/octet-stream; name=\"tool.exe\"\n"
        + "Content-Disposition: attachment; filename=\"tool.exe\"\n\nMZ\n--b2--"));
    assertEquals(0, crawl(db, mail.getPop3().getPort(), "picky", "secret").exitCode);
    // The body row is expected to hold 14 bytes. old.tmp is stored and loaded with its 9 bytes and
    // points to row 1 as its parent. tool.exe gets a row but no content, with ISLOADED null and
    // length 0.
    assertEquals(List.of("null|null|B|14|See the files.", "old.tmp|1|B|9|temporary", "tool.exe|1|null|0|null"),
        query(db, "SELECT ATTACHMENTNAME, PARENT_ID, ISLOADED, LENGTH(BMESSAGE), UTF8TOSTRING(BMESSAGE) FROM TS_TBL_1 ORDER BY ID"));

    // no included and no excluded extensions: every attachment is stored
    db = new File(dir, "nolists");
    // The UPDATE runs on a fresh nolists directory, so only the excluded list is cleared, and all
    // three parts then appear.
    query(db, "UPDATE TS_SETTINGS SET SETTING_VALUE = NULL WHERE NAME = 'EXCLUDED_EXTENSIONS'");
    box("open", MESSAGES[2]);
    assertEquals(0, crawl(db, mail.getPop3().getPort(), "open", "secret").exitCode);
    assertEquals(List.of("null", "old.tmp", "café.txt"), query(db, "SELECT ATTACHMENTNAME FROM TS_TBL_1 ORDER BY ID"));
  }

  @Test
  public void wrongMailboxPasswordLeavesIndexerLog07() throws Exception
  {
    File db = new File(dir, "password");
    box("locked", MESSAGES);
    // A wrong mailbox password still ends with exit code 0. The failure shows only as the middle
    // row of three in TS_INDEXER_LOG, carrying code 07 and the exception class, and no part is
    // stored.
    assertEquals(0, crawl(db, mail.getImap().getPort(), "locked", "wrong").exitCode);
    List<String> rows = query(db, "SELECT ERROR_CODE, MESSAGE FROM TS_INDEXER_LOG ORDER BY ID");
    assertEquals(3, rows.size());
    assertTrue(rows.toString(), rows.get(1).startsWith("07|javax.mail.AuthenticationFailedException"));
    assertEquals(List.of("0"), query(db, "SELECT COUNT(*) FROM TS_TBL_1"));
  }

  @Test
  public void badArgumentsExit31AndAppendToMc2Log() throws Exception
  {
    File log = new File(dir, "mc2.log");
    Files.writeString(log.toPath(), "earlier\n");
    // The port argument x fails to parse, so the logged dump still shows serverPort=0 and
    // serverType=null. Fields after the port are therefore never filled.
    ChildJvm run = ChildJvm.run(dir, MailCrawlerEx.class.getName(), URL, "ts", "ts", "1", "127.0.0.1", "x", "pop3");
    assertEquals(31, run.exitCode);
    String text = Files.readString(log.toPath());
    assertTrue(text, text.startsWith("earlier\n MC::Error on parameters parsing: For input string: \"x\"\n"));
    assertTrue(text, text.contains("tableNo=1; serverHost=127.0.0.1; serverPort=0; serverType=null;"));
  }

  /** Delivers the raw messages (lines ending in \n) into the INBOX of user (password "secret"). */
  private static void box(String user, String... raw) throws Exception
  {
    // The login is the bare user name, and each call with a new user name starts from an empty
    // INBOX.
    GreenMailUser u = mail.setUser(user + "@localhost", user, "secret");
    for (String r : raw)
      u.deliver(new MimeMessage(Session.getInstance(new Properties()),
                                new ByteArrayInputStream(r.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8))));
  }

  /** Crawls the box of user into group 1, path 5, of the database in db. */
  private static ChildJvm crawl(File db, int port, String user, String password) throws Exception
  {
    // Any port other than the IMAP one is treated as POP3.
    String type = port == mail.getImap().getPort() ? "imap" : "pop3";
    // With the UTC time zone the stored sent dates do not depend on the machine. The group is 1,
    // and the trailing 5 is the path number seen in the log lines.
    return ChildJvm.run(dir, new String[] {"-Doracle.standin.dir=" + db, "-Duser.timezone=UTC"}, MailCrawlerEx.class.getName(),
                        URL, "ts", "ts", "1", "127.0.0.1", String.valueOf(port), type, user, password, "5", "2");
  }

  /** Runs sql through the database stand-in on the database in db; a query gives its rows, columns joined by '|'. */
  static List<String> query(File db, String sql) throws Exception
  {
    // The property is global to this JVM, so every later connection, including those in other test
    // classes, opens the database under db until it is set again.
    System.setProperty("oracle.standin.dir", db.getPath());
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(URL, "ts", "ts"))
    {
      // execute returns false for an update count, and the empty list is returned then. A query is
      // run a second time through executeQuery so that its rows can be read.
      if (!c.createStatement().execute(sql))
        return rows;
      ResultSet rs = c.createStatement().executeQuery(sql);
      while (rs.next())
      {
        // A NULL column becomes the text "null", both through String.valueOf and through append,
        // and the expected rows rely on this.
        StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
          row.append('|').append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }
}
