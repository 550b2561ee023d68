package oracle.jdbc;

/**
 * Stand-in for the Oracle JDBC driver class of this name: the same database stand-in as
 * {@link oracle.jdbc.driver.OracleDriver} (an embedded H2 database in Oracle mode, no server).
 */
public class OracleDriver extends oracle.jdbc.driver.OracleDriver
{
}
