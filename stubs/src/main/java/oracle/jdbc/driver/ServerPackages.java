package oracle.jdbc.driver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the Oracle database stand-in (see OracleDriver): the server-side PL/SQL packages and
 * object types of the text-search database that the tools call, written in Java on the tables
 * of de/galmerio/tsa/schema.sql. PlsqlBlock calls them by their lower-case names. The log
 * routines write in a transaction of their own (like PRAGMA AUTONOMOUS_TRANSACTION), so their
 * rows stay whatever the caller commits or rolls back.
 */
final class ServerPackages
{
  interface Routine
  {
    Object call(StandinConnection c, List<Object> args, Map<String, Object> named) throws SQLException;
  }

  static final Map<String, Routine> ROUTINES = new HashMap<>();

  /** Attributes of the document types that are columns of TS_TBL_<groupID>. */
  private static final String[] DOCUMENT_COLUMNS = {
    "documentType", "documentPath", "lastModified", "documentSize", "documentContentType", "fileType",
    "lastUpdated", "error_code", "externalErrorCode", "externalErrorMessage", "mailFrom", "mailTo",
    "mailCc", "mailBCC", "mailReplyTo", "mailSubject", "attachmentName", "mailDateReceived",
    "mailDateSent", "mailCharacterSet", "mailMime"};

  static
  {
    // object types: documents are their named attributes, addresses a list
    ROUTINES.put("archivedocument", (c, a, n) -> n);
    ROUTINES.put("maildocument", (c, a, n) -> n);
    ROUTINES.put("tmailaddress", (c, a, n) -> a);
    ROUTINES.put("ts_mergedocument.mergedidocument", ServerPackages::mergeDocument);
    ROUTINES.put("ts_mergedocument.markunavailabledocuments", ServerPackages::markUnavailableDocuments);
    ROUTINES.put("ts_mail_crawler.mclog", (c, a, n) -> indexerLog(c, "MCR", a));
    ROUTINES.put("ts_zip_crawler.zclog", (c, a, n) -> indexerLog(c, "ZCR", a));
    ROUTINES.put("ts_mail_crawler.getnotindexableextensions", (c, a, n) -> setting(c, "NOT_INDEXABLE_EXTENSIONS"));
    ROUTINES.put("ts_mail_crawler.getincludedextensions", (c, a, n) -> setting(c, "INCLUDED_EXTENSIONS"));
    ROUTINES.put("ts_mail_crawler.getexcludedextensions", (c, a, n) -> setting(c, "EXCLUDED_EXTENSIONS"));
    ROUTINES.put("ts_mail_crawler.getplaintextextensions", (c, a, n) -> setting(c, "PLAIN_TEXT_EXTENSIONS"));
    ROUTINES.put("ts_mail_crawler.getdownloadtimeout", (c, a, n) -> {
      String v = setting(c, "DOWNLOAD_TIMEOUT");
      return v == null ? null : Integer.valueOf(v.trim());
    });
    ROUTINES.put("mlog.err", (c, a, n) -> messageLog(c, a.get(0), a.get(1), "ERROR"));
    ROUTINES.put("debug_log.log", (c, a, n) -> messageLog(c, a.get(0), a.get(1), a.get(2)));
    ROUTINES.put("sis_crawler.insert_to_specified_columns", ServerPackages::insertToSpecifiedColumns);
  }

  private ServerPackages()
  {
  }

  /**
   * mergeDIDocument(document, groupID, pathID, parentID): stores the document as the row of
   * TS_TBL_<groupID> with its path under pathID and returns the row's ID; returns 0 when that row
   * is already stored with the same last modified time and size. Either way the row counts as met
   * by the current crawl and available.
   */
  @SuppressWarnings("unchecked")
  private static Object mergeDocument(StandinConnection c, List<Object> a, Map<String, Object> n)
    throws SQLException
  {
    Map<String, Object> doc = (Map<String, Object>) a.get(0);
    String table = documentTable(a.get(1));
    Object pathId = a.get(2);
    Long id = null;
    try (PreparedStatement ps = c.h2.prepareStatement(
           "SELECT ID, LASTMODIFIED, DOCUMENTSIZE FROM " + table + " WHERE ITEM_DETAIL_ID = ? AND DOCUMENTPATH = ?"))
    {
      ps.setObject(1, pathId);
      ps.setObject(2, doc.get("documentpath"));
      ResultSet rs = ps.executeQuery();
      if (rs.next())
      {
        id = rs.getLong(1);
        if (Objects.equals(rs.getTimestamp(2), doc.get("lastmodified"))
            && Objects.equals(asLong(rs.getObject(3)), asLong(doc.get("documentsize"))))
        {
          update(c.h2, "UPDATE " + table + " SET AVAILABLE = 'Y', MET = 'Y' WHERE ID = ?", id);
          return 0;
        }
      }
    }
    List<String> columns = new ArrayList<>(List.of("ITEM_DETAIL_ID", "PARENT_ID"));
    List<Object> values = new ArrayList<>();
    values.add(pathId);
    values.add(a.get(3));
    for (String column : DOCUMENT_COLUMNS)
    {
      columns.add(column);
      Object v = doc.get(column.toLowerCase());
      values.add(v instanceof List ? join((List<Object>) v) : v);
    }
    if (id != null)
    {
      values.add(id);
      update(c.h2, "UPDATE " + table + " SET " + String.join(" = ?, ", columns)
             + " = ?, ISLOADED = NULL, AVAILABLE = 'Y', MET = 'Y' WHERE ID = ?", values.toArray());
      return id;
    }
    try (PreparedStatement ps = c.h2.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", columns)
           + ") VALUES (" + "?, ".repeat(values.size() - 1) + "?)", new String[] {"ID"}))
    {
      bind(ps, values.toArray());
      ps.executeUpdate();
      ResultSet keys = ps.getGeneratedKeys();
      keys.next();
      return keys.getLong(1);
    }
  }

  /**
   * markUnavailableDocuments(groupID, pathID): marks the available documents of the path that
   * the current crawl did not meet as unavailable and returns their count; the next crawl starts.
   */
  private static Object markUnavailableDocuments(StandinConnection c, List<Object> a, Map<String, Object> n)
    throws SQLException
  {
    String table = documentTable(a.get(0));
    int count = update(c.h2, "UPDATE " + table + " SET AVAILABLE = 'N'"
                       + " WHERE ITEM_DETAIL_ID = ? AND MET = 'N' AND AVAILABLE = 'Y'", a.get(1));
    update(c.h2, "UPDATE " + table + " SET MET = 'N' WHERE ITEM_DETAIL_ID = ?", a.get(1));
    return count;
  }

  /** mcLOG / zcLOG(groupID, errorCode, message, info, description): a row of the indexer log. */
  private static Object indexerLog(StandinConnection c, String crawler, List<Object> a) throws SQLException
  {
    try (Connection own = c.autonomous())
    {
      update(own, "INSERT INTO TS_INDEXER_LOG (LOG_TIME, CRAWLER, GROUP_ID, ERROR_CODE, MESSAGE, INFO, DESCRIPTION)"
             + " VALUES (SYSDATE, ?, ?, ?, ?, ?, ?)", crawler, a.get(0), a.get(1), a.get(2), a.get(3), a.get(4));
    }
    return null;
  }

  /** mlog.err(message, owner) and debug_log.Log(message, owner, type): a row of MESSAGE_LOG. */
  private static Object messageLog(StandinConnection c, Object msg, Object owner, Object type) throws SQLException
  {
    try (Connection own = c.autonomous())
    {
      update(own, "INSERT INTO MESSAGE_LOG (ID, TIME, MSG, OWNER_CODE, MSG_TYPE)"
             + " VALUES (MESSAGE_LOG_SEQ.NEXTVAL, SYSDATE, ?, ?, ?)", msg, owner, type);
    }
    return null;
  }

  private static String setting(StandinConnection c, String name) throws SQLException
  {
    try (PreparedStatement ps = c.h2.prepareStatement("SELECT SETTING_VALUE FROM TS_SETTINGS WHERE NAME = ?"))
    {
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** insert_to_specified_columns(id, url, contentType, lastModified, table): one result row. */
  private static Object insertToSpecifiedColumns(StandinConnection c, List<Object> a, Map<String, Object> n)
    throws SQLException
  {
    String table = String.valueOf(a.get(4));
    if (!table.matches("[A-Za-z][\\w$#]*"))
      throw new SQLException("ORA-00903: invalid table name: " + table);
    update(c.h2, "INSERT INTO " + table + " (ID, URL_PATH, CONTENT_TYPE, LAST_MODIFIED) VALUES (?, ?, ?, ?)",
           a.get(0), a.get(1), a.get(2), a.get(3));
    return "OK";
  }

  private static String documentTable(Object groupId) throws SQLException
  {
    try
    {
      return "TS_TBL_" + Integer.parseInt(String.valueOf(groupId).trim());
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("ORA-01722: invalid group number: " + groupId);
    }
  }

  private static int update(Connection conn, String sql, Object... values) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      bind(ps, values);
      return ps.executeUpdate();
    }
  }

  private static void bind(PreparedStatement ps, Object[] values) throws SQLException
  {
    for (int i = 0; i < values.length; i++)
      ps.setObject(i + 1, values[i]);
  }

  private static Long asLong(Object v)
  {
    return v == null ? null : Long.valueOf(new BigDecimal(v.toString()).longValue());
  }

  private static String join(List<Object> addresses)
  {
    StringBuilder s = new StringBuilder();
    for (Object address : addresses)
      s.append(s.length() == 0 ? "" : ", ").append(address);
    return s.length() == 0 ? null : s.toString();
  }
}
