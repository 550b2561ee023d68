package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/**
 * Stand-in for the Oracle data source: holds URL, user and password and opens a connection of
 * the database stand-in ({@link OracleDriver}).
 */
public class OracleDataSource
{
  private String url;
  private String user;
  private String password;

  public void setURL(String url)
  {
    this.url = url;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public Connection getConnection() throws SQLException
  {
    Properties info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    Connection conn = new OracleDriver().connect(url, info);
    if (conn == null)
      throw new SQLException("Not an Oracle thin URL: " + url);
    return conn;
  }
}
