/*
 * TEMPORARY placeholder for oracle.jdbc.OracleDriver of the database stand-in (issue 3), only so
 * that de.galmerio.webcrawler.Crawler compiles on the issue 4 branch. It accepts no URL. When
 * issue 3 lands, its OracleDriver replaces this file.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    public Connection connect(String url, Properties info) {
        return null;
    }

    public boolean acceptsURL(String url) {
        return false;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
