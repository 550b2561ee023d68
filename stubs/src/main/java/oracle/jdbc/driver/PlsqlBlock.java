package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the Oracle database stand-in (see OracleDriver): a PL/SQL anonymous block
 * ("BEGIN ... END;" or "DECLARE ... BEGIN ... END;"), prepared as a statement and run statement by
 * statement. What comes before BEGIN (DECLARE, PRAGMA) is passed over; COMMIT and ROLLBACK act on
 * the connection; "? := expr" assigns an out parameter; a call of a server-side routine
 * (ServerPackages), with or without parentheses and with named arguments ("name => value"), runs
 * in Java; any other statement goes to H2 as SQL, any other expression as "SELECT expr FROM DUAL".
 * The '?' of the block are numbered in the order they appear, so each statement gets its own.
 */
final class PlsqlBlock implements InvocationHandler
{
  private static final Pattern BLOCK = Pattern.compile("(?is)\\s*(BEGIN|DECLARE)\\b.*");
  private static final Pattern BODY = Pattern.compile("(?is).*?\\bBEGIN\\b(.*)\\bEND\\b\\s*;?\\s*");
  private static final Pattern ASSIGN = Pattern.compile("(?s)\\?\\s*:=\\s*(.*)");
  private static final Pattern TOKEN =
    Pattern.compile("\\s*('(?:[^']|'')*'|=>|[?(),]|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w$#.]*)");

  private final StandinConnection conn;
  private final String text;
  /** Values by parameter position: those bound by the caller and the out values. */
  private final Map<Integer, Object> values = new HashMap<>();
  private boolean closed;
  private boolean wasNull;

  /** Position of the next '?' of the block, and the tokens of the expression being evaluated. */
  private int next;
  private List<String> tokens;
  private int pos;

  private PlsqlBlock(StandinConnection conn, String text)
  {
    this.conn = conn;
    this.text = text;
  }

  static boolean isBlock(String sql)
  {
    return BLOCK.matcher(sql).matches();
  }

  static CallableStatement statement(StandinConnection conn, String sql)
  {
    return StandinConnection.proxy(CallableStatement.class, new PlsqlBlock(conn, sql));
  }

  public Object invoke(Object p, Method m, Object[] args) throws Throwable
  {
    String n = m.getName();
    switch (n)
    {
      case "execute":
        run();
        return false;
      case "executeUpdate":
        run();
        return 0;
      case "registerOutParameter":
        return null;
      case "clearParameters":
        values.clear();
        return null;
      case "getString":
      case "getObject":
        Object v = read(args[0]);
        return v == null || n.equals("getObject") ? v : v.toString();
      case "getInt":
      case "getLong":
        Object num = read(args[0]);
        long l = num == null ? 0 : num instanceof Number ? ((Number) num).longValue() : Long.parseLong(num.toString().trim());
        return n.equals("getInt") ? (Object) (int) l : (Object) l;
      case "wasNull":
        return wasNull;
      case "close":
        closed = true;
        return null;
      case "isClosed":
        return closed;
      case "getConnection":
        return conn.proxy;
      case "toString":
        return text;
      case "hashCode":
        return System.identityHashCode(p);
      case "equals":
        return p == args[0];
      default:
        if (n.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
        {
          values.put((Integer) args[0], n.equals("setNull") ? null : args[1]);
          return null;
        }
        throw new SQLFeatureNotSupportedException(n + " on a PL/SQL block");
    }
  }

  private Object read(Object position)
  {
    Object v = values.get((Integer) position);
    wasNull = v == null;
    return v;
  }

  private void run() throws SQLException
  {
    Matcher body = BODY.matcher(text);
    if (!body.matches())
      throw new SQLException("PLS-00103: no BEGIN ... END in " + text);
    next = 1;
    for (String st : split(body.group(1)))
    {
      String word = st.toUpperCase();
      if (word.isEmpty() || word.startsWith("PRAGMA") || word.equals("NULL"))
        continue;
      if (word.equals("COMMIT") || word.equals("ROLLBACK"))
      {
        if (!conn.h2.getAutoCommit())
        {
          if (word.equals("COMMIT"))
            conn.h2.commit();
          else
            conn.h2.rollback();
        }
        continue;
      }
      Matcher assign = ASSIGN.matcher(st);
      if (assign.matches())
      {
        int out = next++;
        values.put(out, evaluate(assign.group(1), true));
      }
      else
        evaluate(st, false);
    }
  }

  /** Runs a routine call, or else hands the statement or expression on to H2. */
  private Object evaluate(String expr, boolean isExpression) throws SQLException
  {
    tokens = tokenize(expr);
    if (tokens != null && !tokens.isEmpty() && ServerPackages.ROUTINES.containsKey(tokens.get(0).toLowerCase()))
    {
      pos = 0;
      Object v = expression();
      if (pos < tokens.size())
        throw new SQLException("PLS-00103: unexpected '" + tokens.get(pos) + "' in " + expr);
      return v;
    }
    String sql = isExpression ? "SELECT " + expr + " FROM DUAL" : expr;
    try (PreparedStatement ps = conn.h2.prepareStatement(sql))
    {
      for (int i = 1, marks = countMarks(expr); i <= marks; i++)
        ps.setObject(i, values.get(next++));
      if (!ps.execute())
        return null;
      try (ResultSet rs = ps.getResultSet())
      {
        return rs.next() ? rs.getObject(1) : null;
      }
    }
  }

  /** expr: ? | 'text' | number | NULL | routine [ ( [name =>] expr , ... ) ] */
  private Object expression() throws SQLException
  {
    String t = token();
    if (t.equals("?"))
      return values.get(next++);
    if (t.startsWith("'"))
      return t.substring(1, t.length() - 1).replace("''", "'");
    if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')
      return new BigDecimal(t);
    if (t.equalsIgnoreCase("NULL"))
      return null;
    ServerPackages.Routine routine = ServerPackages.ROUTINES.get(t.toLowerCase());
    if (routine == null)
      throw new SQLException("PLS-00201: identifier '" + t + "' must be declared");
    List<Object> args = new ArrayList<>();
    Map<String, Object> named = new LinkedHashMap<>();
    if (accept("(") && !accept(")"))
    {
      do
      {
        if (pos + 1 < tokens.size() && tokens.get(pos + 1).equals("=>"))
        {
          String name = token().toLowerCase();
          pos++;
          named.put(name, expression());
        }
        else
          args.add(expression());
      }
      while (accept(","));
      if (!accept(")"))
        throw new SQLException("PLS-00103: ')' expected in " + text);
    }
    return routine.call(conn, args, named);
  }

  private String token() throws SQLException
  {
    if (pos >= tokens.size())
      throw new SQLException("PLS-00103: unexpected end of " + text);
    return tokens.get(pos++);
  }

  private boolean accept(String t)
  {
    if (pos < tokens.size() && tokens.get(pos).equals(t))
    {
      pos++;
      return true;
    }
    return false;
  }

  /** The tokens of a routine call; null when the text holds anything else. */
  private static List<String> tokenize(String s)
  {
    List<String> list = new ArrayList<>();
    Matcher m = TOKEN.matcher(s);
    for (int at = 0; at < s.length(); at = m.end())
    {
      m.region(at, s.length());
      if (!m.lookingAt())
        return s.substring(at).isBlank() ? list : null;
      list.add(m.group(1));
    }
    return list;
  }

  /** Splits the body at each ';' outside quotes and parentheses. */
  private static List<String> split(String body)
  {
    List<String> parts = new ArrayList<>();
    int depth = 0;
    int start = 0;
    boolean quoted = false;
    for (int i = 0; i < body.length(); i++)
    {
      char c = body.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && c == '(')
        depth++;
      else if (!quoted && c == ')')
        depth--;
      else if (!quoted && depth == 0 && c == ';')
      {
        parts.add(body.substring(start, i).trim());
        start = i + 1;
      }
    }
    parts.add(body.substring(start).trim());
    return parts;
  }

  private static int countMarks(String sql)
  {
    int marks = 0;
    boolean quoted = false;
    for (char c : sql.toCharArray())
    {
      if (c == '\'')
        quoted = !quoted;
      else if (c == '?' && !quoted)
        marks++;
    }
    return marks;
  }
}
