package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Oracle JDBC thin driver. No Oracle server runs here: a URL
 * jdbc:oracle:thin:@HOST:PORT:SID (or @//HOST:PORT/SERVICE) opens the embedded H2 database file
 * named by the SID in lower case, in Oracle mode, in the folder given by the system property
 * oracle.standin.dir (default: the working directory). Host and port are not contacted; user and
 * password are ignored, so every tool reaches the same data. On each connect the project's schema
 * (de/galmerio/tsa/schema.sql) is run; it only creates what is missing. The connection hands plain
 * SQL on to H2 and runs PL/SQL blocks itself (see StandinConnection and PlsqlBlock).
 */
public class OracleDriver implements Driver
{
  /** System property naming the folder of the database files. */
  public static final String DIR_PROPERTY = "oracle.standin.dir";

  private static final String PREFIX = "jdbc:oracle:thin:";
  private static final String SCHEMA = "classpath:/de/galmerio/tsa/schema.sql";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String h2Url = h2Url(url);
    Connection h2 = open(h2Url);
    try (Statement st = h2.createStatement())
    {
      st.execute("RUNSCRIPT FROM '" + SCHEMA + "'");
    }
    catch (SQLException e)
    {
      h2.close();
      throw e;
    }
    return StandinConnection.wrap(h2, h2Url);
  }

  /** The H2 URL of the database file that an Oracle thin URL names. */
  static String h2Url(String url) throws SQLException
  {
    String target = url.substring(url.indexOf('@') + 1);
    String sid = target.substring(target.lastIndexOf(target.indexOf('/') >= 0 ? '/' : ':') + 1);
    if (url.indexOf('@') < 0 || !sid.matches("[\\w$#][\\w$#.-]*"))
      throw new SQLException("Invalid Oracle URL, no SID or service name: " + url);
    File file = new File(System.getProperty(DIR_PROPERTY, System.getProperty("user.dir")),
                         sid.toLowerCase());
    return "jdbc:h2:" + file.getAbsolutePath() + ";MODE=Oracle";
  }

  /** A plain H2 connection, always as the same user. */
  static Connection open(String h2Url) throws SQLException
  {
    Properties p = new Properties();
    p.setProperty("user", "sa");
    p.setProperty("password", "");
    return new org.h2.Driver().connect(h2Url, p);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
