package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;

/**
 * Part of the Oracle database stand-in (see OracleDriver): a connection to the H2 database that
 * behaves as an Oracle connection where the code relies on it. Its statements, result sets and
 * itself are proxies that hand every call on to H2, except: PL/SQL blocks run in PlsqlBlock;
 * getBlob gives an oracle.sql.BLOB whose output stream writes into the row selected FOR UPDATE;
 * getArray gives an oracle.sql.ARRAY; close commits open work, as the Oracle driver does.
 */
final class StandinConnection implements InvocationHandler
{
  /** SELECT ... FROM <table> WHERE <condition> FOR UPDATE: the row a BLOB locator writes into. */
  private static final Pattern FOR_UPDATE =
    Pattern.compile("(?is)\\s*SELECT\\s.*?\\sFROM\\s+(.*?)\\s+WHERE\\s+(.*?)\\s+FOR\\s+UPDATE\\b.*");

  final Connection h2;
  final Connection proxy;
  private final String h2Url;

  private StandinConnection(Connection h2, String h2Url)
  {
    this.h2 = h2;
    this.h2Url = h2Url;
    this.proxy = proxy(Connection.class, this);
  }

  static Connection wrap(Connection h2, String h2Url)
  {
    return new StandinConnection(h2, h2Url).proxy;
  }

  /** A connection of its own, for routines that run as an autonomous transaction. */
  Connection autonomous() throws SQLException
  {
    return OracleDriver.open(h2Url);
  }

  public Object invoke(Object p, Method m, Object[] args) throws Throwable
  {
    switch (m.getName())
    {
      case "prepareStatement":
      case "prepareCall":
        if (PlsqlBlock.isBlock((String) args[0]))
        {
          if (h2.isClosed())   // as the Oracle driver: a closed connection runs no block either
            throw new SQLException("ORA-17008: Closed Connection");
          return PlsqlBlock.statement(this, (String) args[0]);
        }
        return proxy(m.getReturnType(), new StatementHandler((Statement) call(h2, m, args), (String) args[0]));
      case "createStatement":
        return proxy(Statement.class, new StatementHandler((Statement) call(h2, m, args), null));
      case "close":
        if (!h2.isClosed())
        {
          if (!h2.getAutoCommit())
            h2.commit();
          h2.close();
        }
        return null;
      default:
        return call(h2, m, args);
    }
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, InvocationHandler handler)
  {
    return (T) Proxy.newProxyInstance(StandinConnection.class.getClassLoader(), new Class<?>[] {type}, handler);
  }

  static Object call(Object target, Method m, Object[] args) throws Throwable
  {
    try
    {
      return m.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  /** A statement that remembers its SQL and bound parameters for the BLOBs of its results. */
  private final class StatementHandler implements InvocationHandler
  {
    private final Statement st;
    private final Map<Integer, Object> params = new TreeMap<>();
    private String sql;

    StatementHandler(Statement st, String sql)
    {
      this.st = st;
      this.sql = sql;
    }

    public Object invoke(Object p, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
        params.put((Integer) args[0], n.equals("setNull") ? null : args[1]);
      else if (n.equals("clearParameters"))
        params.clear();
      else if (n.startsWith("execute") && args != null && args[0] instanceof String)
        sql = (String) args[0];
      else if (n.equals("getConnection"))
        return proxy;
      Object r = call(st, m, args);
      if (r instanceof ResultSet)
        return proxy(ResultSet.class, new ResultSetHandler((ResultSet) r, sql, new TreeMap<>(params)));
      return r;
    }
  }

  private final class ResultSetHandler implements InvocationHandler
  {
    private final ResultSet rs;
    private final String sql;
    private final Map<Integer, Object> params;

    ResultSetHandler(ResultSet rs, String sql, Map<Integer, Object> params)
    {
      this.rs = rs;
      this.sql = sql;
      this.params = params;
    }

    public Object invoke(Object p, Method m, Object[] args) throws Throwable
    {
      if (m.getName().equals("getArray") && args != null)
      {
        Array a = (Array) call(rs, m, args);
        return a == null ? null : new ARRAY(a);
      }
      if (!m.getName().equals("getBlob"))
        return call(rs, m, args);
      byte[] bytes = args[0] instanceof Integer ? rs.getBytes((Integer) args[0]) : rs.getBytes((String) args[0]);
      if (bytes == null)
        return null;
      Matcher f = FOR_UPDATE.matcher(sql == null ? "" : sql);
      if (!f.matches())
        return new BLOB(bytes, null);
      String column = args[0] instanceof Integer ? rs.getMetaData().getColumnName((Integer) args[0]) : (String) args[0];
      String update = "UPDATE " + f.group(1) + " SET " + column + " = ? WHERE " + f.group(2);
      return new BLOB(bytes, data -> store(update, data, params));
    }
  }

  /** Writes a BLOB's bytes into the row it was selected from, with the same bound parameters. */
  private void store(String update, byte[] data, Map<Integer, Object> params) throws SQLException
  {
    try (PreparedStatement ps = h2.prepareStatement(update))
    {
      ps.setBytes(1, data);
      for (Map.Entry<Integer, Object> e : params.entrySet())
        ps.setObject(e.getKey() + 1, e.getValue());
      ps.executeUpdate();
    }
  }
}
