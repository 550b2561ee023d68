/*
 * Starts one GreenMail server with POP3 and IMAP on free loopback ports and a single mailbox user,
 * then runs MailConnector in a child JVM for each case and checks its exit code: 0 for a good
 * login, 51 for a wrong password, 53 when nothing listens on the port, and 31 for too few
 * arguments. Every child gets the same positional arguments through run. Failures are then looked
 * for in MESSAGE_LOG of the database under dir/db, or in mc3.log in dir.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.galmerio.testutil.ChildJvm;

/** MailConnector against GreenMail on loopback ports, each run in a child JVM. */
public class MailConnectorTest
{
  private static File dir;
  private static GreenMail mail;

  @BeforeClass
  public static void startServer()
  {
    dir = new File("target/test-mailconnector").getAbsoluteFile();
    // The directory is cleared first so that rows from earlier runs stay out of dir/db, where
    // exactly one authentication-failure row is expected.
    ZipCrawlerTest.deleteTree(dir);
    dir.mkdirs();
    // Port 0 with dynamicPort lets GreenMail pick free ports, and the tests read them back through
    // getPop3() and getImap().
    mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(),
                                            new ServerSetup(0, "127.0.0.1", "imap").dynamicPort()});
    mail.start();
    mail.setUser("mary@localhost", "mary", "secret");
  }

  @AfterClass
  public static void stopServer()
  {
    mail.stop();
  }

  @Test
  public void rightLoginExitsZeroForPop3AndImap() throws Exception
  {
    assertEquals(0, run(mail.getPop3().getPort(), "pop3", "secret").exitCode);
    // The protocol type is given in upper case here, and the connector is still expected to accept
    // it.
    assertEquals(0, run(mail.getImap().getPort(), "IMAP", "secret").exitCode);
  }

  @Test
  public void wrongPasswordExits51AndLogsMCN() throws Exception
  {
    assertEquals(51, run(mail.getImap().getPort(), "imap", "wrong").exitCode);
    List<String> rows = MailCrawlerExTest.query(new File(dir, "db"),
        "SELECT OWNER_CODE, MSG_TYPE, MSG FROM MESSAGE_LOG WHERE MSG LIKE '%[authentication failed]%'");
    assertEquals(1, rows.size());
    assertTrue(rows.get(0), rows.get(0).startsWith("MCN|ERROR|MailConnector error [authentication failed]"
        + " [serverHost=127.0.0.1; serverPort=" + mail.getImap().getPort() + "; serverType=imap; mailUser=mary]"));
  }

  @Test
  public void noServerExits53() throws Exception
  {
    int port;
    // Binding port 0 and closing the socket right away yields a local port with no listener, so
    // the connect fails and the child exits 53.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    assertEquals(53, run(port, "pop3", "secret").exitCode);
  }

  @Test
  public void tooFewArgumentsExit31AndAppendToMc3Log() throws Exception
  {
    File log = new File(dir, "mc3.log");
    Files.writeString(log.toPath(), "earlier\n");
    // Only the URL, database user, database password and host are passed. The port is missing, so
    // parsing fails, and the logged parameter dump shows serverPort=0.
    assertEquals(31, ChildJvm.run(dir, MailConnector.class.getName(), MailCrawlerExTest.URL, "ts", "ts", "127.0.0.1").exitCode);
    String text = Files.readString(log.toPath());
    assertTrue(text, text.startsWith("earlier\n MailConnector::Error on parameters parsing: "));
    assertTrue(text, text.contains("dbURL=" + MailCrawlerExTest.URL + "; dbUserName=ts; serverHost=127.0.0.1; serverPort=0"));
  }

  private static ChildJvm run(int port, String type, String password) throws Exception
  {
    // The argument order is: database URL, database user and database password, then mail host,
    // port, type, mailbox user and password.
    return ChildJvm.run(dir, new String[] {"-Doracle.standin.dir=" + new File(dir, "db")}, MailConnector.class.getName(),
                        MailCrawlerExTest.URL, "ts", "ts", "127.0.0.1", String.valueOf(port), type, "mary", password);
  }
}
