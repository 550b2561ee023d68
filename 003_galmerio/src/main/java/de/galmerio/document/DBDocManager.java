package de.galmerio.document;

import de.galmerio.http.HttpDocument;
import de.galmerio.http.HttpTool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Stores each document as one row of the document table TS_TBL_&lt;tableNo&gt;, with
 * ITEM_DETAIL_ID = the initial path id: URL (DOCUMENTPATH), content type, last modified date, size
 * and, unless left out, the content in BMESSAGE. A document already stored under the same URL and
 * initial path id is updated. The table gives the ID.
 */
public class DBDocManager extends DocManagerImpl {

    private Connection conn;
    private String tableName;
    private int initialPathId;
    private boolean storeContent;

    /**
     * Opens the database connection.
     * @param tableNo the number x of the document table TS_TBL_x
     * @param initialPathId the value of ITEM_DETAIL_ID of the stored rows
     * @param storeContent false if no content is to be stored at all
     * @throws SQLException if the connection can't be opened
     */
    public DBDocManager(String jdbcUrl, String user, String password, int tableNo,
                        int initialPathId, boolean storeContent) throws SQLException {
        this.conn = DriverManager.getConnection(jdbcUrl, user, password);
        this.tableName = "TS_TBL_" + tableNo;
        this.initialPathId = initialPathId;
        this.storeContent = storeContent;
    }

    /**
     * Writes the row of the document. The content is left out (BMESSAGE null) when the content
     * rules say so, when content storing is off, or when the document's extension or content
     * type is on DBLogger's no-content lists.
     */
    protected void storeDocument(HttpDocument doc, boolean withContent) throws Exception {
        String url = doc.getFinalURI().toString();
        String contentType = doc.getContentType();
        byte[] content = null;
        if (withContent && storeContent
                && !DBLogger.isNoContentExtension(HttpTool.getExtension(doc.getFinalURI()))
                && !DBLogger.isNoContentContentType(contentType)) {
            content = doc.getContent();
        }
        Timestamp lastModified = (doc.getLastModified() == null) ? null
            : new Timestamp(doc.getLastModified().getTime());

        PreparedStatement update = conn.prepareStatement("UPDATE " + tableName
            + " SET DOCUMENTCONTENTTYPE = ?, LASTMODIFIED = ?, DOCUMENTSIZE = ?, BMESSAGE = ?"
            + " WHERE ITEM_DETAIL_ID = ? AND DOCUMENTPATH = ?");
        int rows;
        try {
            update.setString(1, contentType);
            update.setTimestamp(2, lastModified);
            update.setLong(3, doc.getContentLength());
            setContent(update, 4, content);
            update.setInt(5, initialPathId);
            update.setString(6, url);
            rows = update.executeUpdate();
        } finally {
            update.close();
        }

        if (rows == 0) {
            PreparedStatement insert = conn.prepareStatement("INSERT INTO " + tableName
                + " (ITEM_DETAIL_ID, DOCUMENTPATH, DOCUMENTCONTENTTYPE, LASTMODIFIED, DOCUMENTSIZE, BMESSAGE)"
                + " VALUES (?, ?, ?, ?, ?, ?)");
            try {
                insert.setInt(1, initialPathId);
                insert.setString(2, url);
                insert.setString(3, contentType);
                insert.setTimestamp(4, lastModified);
                insert.setLong(5, doc.getContentLength());
                setContent(insert, 6, content);
                insert.executeUpdate();
            } finally {
                insert.close();
            }
        }
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        log.info("Stored " + url + " into " + tableName + (content == null ? " without content" : ""));
    }

    private static void setContent(PreparedStatement stmt, int index, byte[] content) throws SQLException {
        if (content == null) {
            stmt.setNull(index, Types.BLOB);
        } else {
            stmt.setBytes(index, content);
        }
    }

    /**
     * Closes the database connection.
     */
    public void close() throws SQLException {
        conn.close();
    }
}
