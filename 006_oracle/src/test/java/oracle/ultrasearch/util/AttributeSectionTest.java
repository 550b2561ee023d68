/*
 * Builds a wk$attr_val table in an in-memory H2 database in Oracle mode and checks the lines
 * AttributeSection writes for one URL. It then checks the query fragments its static compile
 * methods append, which must reuse the tokens written for the same values.
 */
package oracle.ultrasearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class AttributeSectionTest {

    @Test
    public void encodesEveryKindOfAttributeRow() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:attr;MODE=Oracle")) {
            Statement st = c.createStatement();
            st.execute("create table wk$attr_val (av_url_id number, av_search_attr_id number,"
                    + " av_val_s varchar2(200), av_val_n number, av_val_d date)");
            st.execute("insert into wk$attr_val values (1, 1, 'skipped', null, null)");
            st.execute("insert into wk$attr_val values (1, 2, 'a<b', null, null)");
            st.execute("insert into wk$attr_val values (1, 3, null, 1, null)");
            st.execute("insert into wk$attr_val values (1, 4, null, null, date '2000-02-29')");
            st.execute("insert into wk$attr_val values (1, 6, 'text/html', null, null)");
            st.execute("insert into wk$attr_val values (1, 7, null, null, null)");
            st.execute("insert into wk$attr_val values (2, 2, 'other url', null, null)");

            AttributeSection sec = new AttributeSection(c);
            String enc = sec.encodeAttributes(1, 26);
            sec.close();

            String[] lines = enc.split("\n");
            // Six rows of URL 1 give five lines: the data source, then attributes 2, 3, 4 and 6;
            // attribute 1, the all-null row and URL 2 give none.
            assertEquals(5, lines.length);
            assertEquals("<WKDATASOURCE>ID1a</WKDATASOURCE>", lines[0]);
            StringBuffer eq = new StringBuffer();
            AttributeSection.compileEqual(eq, 2, "a<b");
            // The value is escaped (< as &lt;) and follows the tokens compileEqual builds for it,
            // so an equality query finds it.
            assertEquals("<WKASTR2>WKA2X " + eq + " a&lt;b</WKASTR2>", lines[1]);
            // After the id, L gives a bit count in hex and X that many top bits of a 32-bit key:
            // 5fc00000 is bf800000 shifted right once, so counts from 32 down to 1 give 32 tokens.
            assertTrue(lines[2].startsWith("<WKABIN> 3L20Xbf800000 3L1fX5fc00000 "));
            assertTrue(lines[2].endsWith(" 3L1X1</WKABIN>"));
            assertEquals(32, lines[2].split(" 3L").length - 1);
            // Dates stop at 11 bits (b): f425e is 1e84bc shifted right once, and counts from 32
            // down to 11 give 22 tokens.
            assertTrue(lines[3].startsWith("<WKABIN> 4L20X1e84bc 4L1fXf425e "));
            assertTrue(lines[3].endsWith(" 4LbX0</WKABIN>"));
            assertEquals(22, lines[3].split(" 4L").length - 1);
            assertEquals("<WKMIMETYPE>text/html</WKMIMETYPE>", lines[4]);
        }
    }

    @Test(timeout = 10000)
    public void compilesQueries() {
        StringBuffer sb = new StringBuffer();
        AttributeSection.compileEqual(sb, 4, Date.valueOf("2000-02-29"));
        // An equal query uses only the full 32-bit token, the first one stored for that date.
        assertEquals("(4L20X1e84bc WITHIN B)", sb.toString());

        sb = new StringBuffer();
        AttributeSection.compileBetween(sb, 3, 1.0f, 2.0f);
        // As in compileGreaterThan, the lower part starts one above the key of 1.0 (bf800001);
        // equal bounds append nothing.
        assertTrue(sb.toString().startsWith("((3L20Xbf800001=3L1fX5fc00001="));
        assertTrue(sb.toString().endsWith("&3L2X2 )WITHIN B)"));
        sb = new StringBuffer();
        AttributeSection.compileBetween(sb, 3, 1.0f, 1.0f);
        assertEquals("", sb.toString());
        // bounds on both sides of zero differ in the highest bit: all 32 positions are checked
        sb = new StringBuffer();
        AttributeSection.compileBetween(sb, 3, -3.0f, 1.0f);
        // above -3 ends with all positive values (3L1X1), below 1 with all negative ones (3L1X0)
        assertEquals("((3LaXff=3L2X1=3L1X1&3L9X17e=3L8Xbe=3L7X5e=3L6X2e=3L5X16=3L4Xa=3L3X4=3L1X0 )WITHIN B)",
            sb.toString());

        sb = new StringBuffer();
        AttributeSection.compileGreaterThan(sb, 3, 1.0f);
        assertTrue(sb.toString().startsWith("(3L20Xbf800001="));
        assertTrue(sb.toString().endsWith("=3LaX2ff=3L2X3 WITHIN B)"));
        assertEquals(24, sb.toString().split("3L").length - 1);

        sb = new StringBuffer();
        AttributeSection.compileContains(sb, 2, "toy story", false);
        AttributeSection.compileContains(sb, 102, "toy", true);
        AttributeSection.compileContains(sb, 6, "html", false);
        // With true, the WKA prefix carries the id in hex (102 as 66) but the section is S2, as
        // for attribute 2; attribute 6 is searched within M.
        assertEquals("((toy story)WITHIN S2)((WKA66X &(toy))WITHIN S2)((html)WITHIN M)", sb.toString());
    }
}
