/*
 * Reads two array columns from a one-row DUAL query and checks that RuntimeUtils.convertARRAY
 * flattens the given ARRAY objects, in order, into one String array.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.sql.ARRAY;

import org.junit.Test;

public class RuntimeUtilsTest
{
  @Test
  public void convertsArrayOfStrings() throws Exception
  {
    System.setProperty("oracle.standin.dir", new File("target/test-runtimeutils").getAbsolutePath());
    // This URL uses the service-name form //host:port/TS, while the other tests use the
    // host:port:TS form.
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/TS", "ts", "ts");
         ResultSet rs = c.createStatement().executeQuery("SELECT ARRAY['pdf', 'doc'], ARRAY['x'] FROM DUAL"))
    {
      rs.next();
      ARRAY[] arrays = {(ARRAY) rs.getArray(1), (ARRAY) rs.getArray(2)};
      assertArrayEquals(new String[] {"pdf", "doc"}, RuntimeUtils.convertARRAY(arrays));
    }
  }
}
