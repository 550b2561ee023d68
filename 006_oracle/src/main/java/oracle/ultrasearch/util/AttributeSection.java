/*
 * Turns the attribute values stored for one URL into tagged text for a text index, and builds
 * query fragments that match that text. encodeAttributes reads the rows through one prepared
 * statement and writes a data source tag. It then writes one section per value: the mime type and
 * other strings become escaped text with length and signature tokens, and numbers and dates become
 * a series of bit-prefix tokens. The static compile methods build the same tokens from query
 * values. An equality test matches one token, and a range test matches a chain of prefix tokens.
 * Both halves share floatToBfloat, dateToBdate and getStringSignature, so those must stay in step.
 */
package oracle.ultrasearch.util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AttributeSection
{
  private Connection m_conn;
  /**
   * Prepared once in the constructor and reused by every encodeAttributes call, which is why that
   * method is synchronized; close releases it.
   */
  private PreparedStatement m_sel;
  
  /**
   * Shared by all instances; new GregorianCalendar() uses the default time zone, so the day of
   * year computed from a date depends on it.
   */
  private static Calendar m_calendar = new GregorianCalendar();
  
  private static final String STRING_SEC_NAME_PREFIX = "S";
  
  private static final String DS_SEC_NAME   = "D";
  private static final String BIN_SEC_NAME  = "B";
  private static final String MIMETYPE_SEC_NAME  = "M";
  
  /**
   * Attribute id whose string value goes to the mime type section instead of a numbered string
   * section, both when encoding and in compileContains.
   */
  private static final int MIMETYPE_ATT_ID  = 6;
  
  /**
   * Selects the attribute rows of one URL, skipping attribute ids of 1 and below; each row is read
   * as string, number or date depending on which column is filled.
   */
  private static String m_seltxt =
    "select /*+ INDEX(wk$attr_val WK$ATTR_VAL_IDX1) */ " +
    "av_search_attr_id, av_val_s, av_val_n, av_val_d " +
    "from wk$attr_val where av_url_id = ? and av_search_attr_id > 1";
  
  public AttributeSection(Connection i_conn) throws SQLException
  {
    m_conn = i_conn;
    m_sel = m_conn.prepareStatement(m_seltxt);
  }
  
  public void close() throws SQLException
  {
    if (m_sel != null)
    {
      m_sel.close();
      m_sel = null;
    }
  }
  
  /**
   * Returns the tagged text for one URL: the data source tag first, then one section per row in
   * the order the query returns them. A row is tested as string, then number, then date, and the
   * first non-null column wins; a row with all three null adds nothing. Numbers are read as float,
   * so stored values beyond float precision are rounded.
   */
  public synchronized String encodeAttributes(
                 int i_urlid, 
                 int i_datasourceid) throws SQLException
  {
    ResultSet s = null;
    try
    {
      StringBuffer s_attrbuf = new StringBuffer();
      
      // query data
      m_sel.setInt(1, i_urlid);
      s = m_sel.executeQuery();
      
      encodeDataSourceId(s_attrbuf, i_datasourceid);
      
      while (s.next())
      {
        int v_attrid = s.getInt(1);
        
        String v_attrval_string = s.getString(2);
        if (!s.wasNull())
        {
          if (v_attrid == MIMETYPE_ATT_ID)
          {
            encodeMimetypeSec(s_attrbuf, v_attrval_string);
          }
          else
          {
            encodeStringAttribute(s_attrbuf, v_attrid, v_attrval_string);
          }
        }
        else
        {
          float v_attrval_number = s.getFloat(3);
          if (!s.wasNull())
          {
            encodeNumberAttribute(s_attrbuf, v_attrid, v_attrval_number);
          }
          else
          {
            Date  v_attrval_date = s.getDate(4);
            if (!s.wasNull())
            {
              encodeDateAttribute(s_attrbuf, v_attrid, v_attrval_date);
            }
          }
        }
      }
      
      return s_attrbuf.toString();
    }
    finally
    {
      // A failure while closing is swallowed so it cannot replace the returned text or the query's
      // own exception.
      try
      {
        if (s != null)
          s.close();
      }
      catch (SQLException e) { }
    }
  }
  
  private void encodeDataSourceId(
                 StringBuffer i_attrbuf, 
                 int i_datasourceid)
  {
    // Example: data source 26 gives <WKDATASOURCE>ID1a</WKDATASOURCE>.
    i_attrbuf.append("<WKDATASOURCE>")
             .append("ID")
             .append(Integer.toHexString(i_datasourceid))
             .append("</WKDATASOURCE>\n");
  }
  
  private void encodeDateAttribute(
                 StringBuffer i_attrbuf, 
                 int i_attrid, 
                 Date i_value)
  {
    // Dates use only 22 bits, so encodeNumber emits 22 prefix tokens instead of 32.
    int v_ndays = dateToBdate(i_value);
    encodeNumber(i_attrbuf, i_attrid, v_ndays, 22);
  }
  
  private void encodeMimetypeSec( StringBuffer i_attrbuf, 
                                  String i_value)
  {
    i_attrbuf.append("<WKMIMETYPE>")
             .append(i_value).append("</WKMIMETYPE>\n");
  }
  
  /**
   * Emits one token per bit count: the i-th token is the value shifted right by i, labelled 32
   * minus i, so each token names the top bits of the value. Example for attribute 10 and value 5:
   * " aL20X5 aL1fX2 aL1eX1 aL1dX0" and so on. compileRangeSub builds the same labels and shifted
   * values, so a change here must be matched there.
   */
  private void encodeNumber(StringBuffer i_attrbuf, 
                            int i_attrid, 
                            int i_encodedval, 
                            int i_nbits)
  {
    // print number attribute ('bin')
    StringBuffer v_buf = new StringBuffer();
    // The leading space separates tokens within the section.
    v_buf.append(" ").append(Integer.toHexString(i_attrid)).append("L");
    String v_prefix = v_buf.toString();
    
    i_attrbuf.append("<WKABIN>");
    
    for (int i = 0; i < i_nbits; i++)
    {
      // The unsigned shift matters because every positive float encodes to a negative int, and
      // sign extension would give different tokens.
      int v_shiftedencodedval = i_encodedval >>> i;
      i_attrbuf.append(v_prefix)
               .append(Integer.toHexString(32 - i))
               .append('X').append(Integer.toHexString(v_shiftedencodedval));
    }
    i_attrbuf.append("</WKABIN>\n");
  }
  
  private void encodeNumberAttribute(StringBuffer i_attrbuf, 
                                     int i_attrid, float i_value)
  {
    // NaN is left out of the index, as the compile methods also return without output for NaN.
    if (!Float.isNaN(i_value))
    {
      int v_attrval_encoded = floatToBfloat(i_value);
      encodeNumber(i_attrbuf, i_attrid, v_attrval_encoded, 32);
    }
  }
  
  /**
   * Writes the numbered section tag, a presence token WKA<id>X used by approximate contains
   * queries, an equality token WKA<id>L<len>X<signature> matched by compileEqual(String), then the
   * escaped value. Example: attribute 103 with value "ab" goes into <WKASTR3> with WKA67X and
   * WKA67L2X followed by the signature.
   */
  private void encodeStringAttribute(StringBuffer i_attrbuf, 
                                     int i_attrid, 
                                     String i_value)
  {
    // Attribute ids with the same last two decimal digits share a section number, e.g. 3 and 103.
    int v_secnum = i_attrid % 100;
    int v_len = i_value.length();
    
    i_attrbuf.append("<WKASTR").append(v_secnum).append('>')
      .append("WKA").append(Integer.toHexString(i_attrid)).append('X')
      .append(" WKA").append(Integer.toHexString(i_attrid))
      .append('L').append(Integer.toHexString(v_len))
      .append('X').append(getStringSignature(i_value, v_len))
      .append(' ');
    
    htmlEncode(i_attrbuf, i_value);
    
    i_attrbuf.append("</WKASTR").append(v_secnum).append(">\n");
  }
  
  /**
   * Folds each character into a 64-bit value with a shift that depends on the running value, then
   * folds the high half into the low half and returns the low 32 bits in hex. The same string
   * always gives the same signature, so encoding and compileEqual agree; different strings can
   * still collide.
   */
  private static String getStringSignature(String i_value, int i_len)
  {
    long v_sig = 0;
    for (int i=0; i<i_len; i++)
    {
      char v_chr32 = i_value.charAt(i);
      v_sig = v_sig ^ (((long)v_chr32) << (int)(v_sig % 31));
    }
    v_sig = v_sig ^ (v_sig >> 32);
    v_sig &= 0xffffffff;
    return Integer.toHexString((int)v_sig);
  }
  
  private void htmlEncode(StringBuffer i_buf, String i_attrval)
  {
    int v_len = i_attrval.length();
    
    for (int i = 0; i < v_len; i++)
    {
      // Each character is escaped on its own, so an existing entity such as &amp; is escaped again
      // rather than kept.
      char next = i_attrval.charAt(i);
      if (next == '&')
      {
        i_buf.append("&amp;");
      }
      else if (next == '<')
      {
        i_buf.append("&lt;");
      }
      else if (next == '>')
      {
        i_buf.append("&gt;");
      }
      else if (next == '\"')
      {
        i_buf.append("&quot;");
      }
      else
      {
        i_buf.append(next);
      }
    }
  }
  
  // FLOAT to BFLOAT, with IEEE 32-bit (23 significant, 8 exponent bits)  
  static int floatToBfloat(float i_val)
  {
    // Both 0.0f and -0.0f compare equal to 0 here, so they share one encoding.
    if (i_val == 0)
    {
      // put 0x80000000, between encoded negative and positive values
      return Integer.MIN_VALUE;
    }
    int v_val32 = Float.floatToIntBits(i_val);
    // Positive floats get their sign bit set and negative floats have all bits flipped, so
    // unsigned order of the results follows numeric order. Example: 1.0f (0x3f800000) becomes
    // 0xbf800000, -1.0f (0xbf800000) becomes 0x407fffff, and zero sits between them.
    return (v_val32 ^ ((v_val32 & Integer.MIN_VALUE) == 0 ? Integer.MIN_VALUE : -1));
  }
  
  private static synchronized int dateToBdate(java.sql.Date i_date)
  {
    // m_calendar is static and shared by every caller, so the class lock keeps setTime and the
    // reads of its fields together.
    m_calendar.setTime(i_date);
    
    int v_year = m_calendar.get(Calendar.YEAR);
    // All years below 1 map to 0, the lowest value.
    if (v_year < 1)
      return 0;
    if (v_year > 4000)
      // this is maximum value that can be encoded in 22 bits
      return 0x3fffff;
    // Example: day 45 of 2005 gives 2005045; the largest result, 4000366, fits in 22 bits, and
    // ordering by this value follows date order.
    return v_year * 1000 + m_calendar.get(Calendar.DAY_OF_YEAR);
  }
  
  
  
  
  
  // QUERY BUILDERS
  
  // bit value matched by compileRangeSub for a lower bound
  private static int GREATER_THAN = 0;
  // bit value matched by compileRangeSub for an upper bound
  private static int LESS_THAN = 1;
  private static int MASK = 0xffffffff;
  
  
  /**
   * Matches encodings strictly greater than that of i_value; the value itself is not matched.
   */
  public static void compileGreaterThan(
                      StringBuffer i_into, 
                      int i_attrid, 
                      float i_value)
  {
    // validate number attribute
    if (Float.isNaN(i_value))
      return;

    compileRange(i_into, GREATER_THAN, i_attrid, floatToBfloat(i_value), 32);
  }
  
  
  public static void compileLessThan(
                      StringBuffer i_into, 
                      int i_attrid, 
                      float i_value)
  {
    // validate number attribute
    if (Float.isNaN(i_value))
      return;

    compileRange(i_into, LESS_THAN, i_attrid, floatToBfloat(i_value), 32);
  }
  
  
  public static void compileGreaterThan(StringBuffer i_into, 
                                        int i_attrid, 
                                        java.sql.Date i_date)
  {
    // Dates compare over 22 bits, so only tokens for the 22 lowest shift counts are produced.
    compileRange(i_into, GREATER_THAN, i_attrid, dateToBdate(i_date), 22);
  }
  
  public static void compileLessThan(StringBuffer i_into, 
                                     int i_attrid, 
                                     java.sql.Date i_date)
  {
    compileRange(i_into, LESS_THAN, i_attrid, dateToBdate(i_date), 22);
  }
  
  /**
   * Produces a bare token with no WITHIN clause; it matches only when both length and signature
   * equal those written by encodeStringAttribute.
   */
  public static void compileEqual(StringBuffer i_into, 
                                  int i_attrid, 
                                  String i_value)
  {
    int v_len = i_value.length();
    i_into.append("WKA")
          .append(Integer.toHexString(i_attrid));
    i_into.append('L').append(Integer.toHexString(v_len))
          .append('X').append(getStringSignature(i_value, v_len));
  }
  
  public static void compileEqual(StringBuffer i_into, 
                                  int i_attrid, 
                                  float i_value)
  {
    // validate number attribute
    if (Float.isNaN(i_value))
      return;
      
    // L20 is hex 32, the label encodeNumber gives the unshifted value, so this matches the exact
    // encoded number.
    i_into.append('(')
          .append(Integer.toHexString(i_attrid))
          .append("L20X");
    i_into.append(Integer.toHexString(floatToBfloat(i_value)));
    i_into.append(" WITHIN ").append(BIN_SEC_NAME).append(')');
  }
  
  public static void compileEqual(StringBuffer i_into, 
                                  int i_attrid, 
                                  java.sql.Date i_date)
  {
    i_into.append('(')
          .append(Integer.toHexString(i_attrid))
          .append("L20X");
    // Same full-width token as the float case; dates on the same day share one value, and every
    // year past 4000 shares 0x3fffff.
    i_into.append(Integer.toHexString(dateToBdate(i_date)));
    i_into.append(" WITHIN ").append(BIN_SEC_NAME).append(')');
  }
  
  /**
   * Builds a range that excludes both ends. Bits above the highest differing bit are equal in both
   * encodings, so only the lower bits need range tokens, and each token still carries the shared
   * upper bits in its shifted value. If the two encodings are equal nothing is appended.
   */
  public static void compileBetween(StringBuffer i_to,
                                    int i_attrid, float i_fval1, float i_fval2)
  {
    if (Float.isNaN(i_fval1) || Float.isNaN(i_fval2))
      return;
      
    int v_val1 = floatToBfloat(i_fval1);
    int v_val2 = floatToBfloat(i_fval2);
    
    int v_diff = v_val1 ^ v_val2;
    
    // number of low bits up to and including the highest differing bit
    int v_common_prefix = 0;
    // Example: encodings 4 (100) and 9 (1001) differ in 1101, giving 4; the lower bound then emits
    // L20X5, L1fX3 and L1dX1 and the upper bound L20X8 and L1dX0.
    while (v_common_prefix < 32 && (v_diff >>> v_common_prefix) != 0)
      v_common_prefix++;
    if (v_common_prefix > 0)
    {
      // execute both gt and lt subqueries
      i_to.append("((");
      compileRangeSub(i_to, GREATER_THAN, i_attrid, v_val1, v_common_prefix);
      i_to.append('&');
      compileRangeSub(i_to, LESS_THAN, i_attrid, v_val2, v_common_prefix);
      i_to.append( " )WITHIN ").append(BIN_SEC_NAME).append(')');
    }
  }
  
  public static void compileBetween(StringBuffer i_to,
                                    int i_attrid, java.sql.Date i_val1, java.sql.Date i_val2)
  {
    // Same construction as the float version, applied to the 22-bit day values.
    int v_val1 = dateToBdate(i_val1);
    int v_val2 = dateToBdate(i_val2);
    
    int v_diff = v_val1 ^ v_val2;
    
    // number of low bits up to and including the highest differing bit
    int v_common_prefix = 0;
    while (v_common_prefix < 32 && (v_diff >>> v_common_prefix) != 0)
      v_common_prefix++;
    if (v_common_prefix > 0)
    {
      // execute both gt and lt subqueries
      i_to.append("((");
      compileRangeSub(i_to, GREATER_THAN, i_attrid, v_val1, v_common_prefix);
      i_to.append('&');
      compileRangeSub(i_to, LESS_THAN, i_attrid, v_val2, v_common_prefix);
      i_to.append( " )WITHIN ").append(BIN_SEC_NAME).append(')');
    }
  }
  
  /**
   * In approximate mode the query is ANDed with the presence token WKA<id>X written by
   * encodeStringAttribute, which ties the match to this attribute id even when other ids share the
   * section number; i_querystring is inserted unchanged.
   */
  public static void compileContains(StringBuffer i_to,
                                     int i_attrid, String i_querystring, boolean i_approximate)
  {
    if (i_attrid == MIMETYPE_ATT_ID)
    {
      // mime type is searched within its own section
      i_to.append("((")
          .append(i_querystring).append(")WITHIN ").append(MIMETYPE_SEC_NAME).append(')');
    }
    else
    {
      // Same id % 100 as the section number used when encoding.
      int v_secid = i_attrid % 100;
      if (i_approximate)
      {
        // need to neutralize query keywords
        i_to.append("((WKA")
            .append(Integer.toHexString(i_attrid)).append("X")
            .append(" &(")
            .append(i_querystring)
            .append("))WITHIN ").append(STRING_SEC_NAME_PREFIX).append(v_secid).append(')');
      }
      else
      {
        // example for Toy Story:
        // ((toy story)WITHIN S3)
        i_to.append("((")
            .append(i_querystring)
            .append(")WITHIN ").append(STRING_SEC_NAME_PREFIX).append(v_secid).append(')');
      }
    }
  }
  
  // wraps a single range subquery within the binary section
  private static void compileRange(StringBuffer i_to, 
                                   int i_sign, int i_attrid, final int i_encodedval, int i_nbits)
  {
    i_to.append("(");
    
    // sub query
    compileRangeSub(i_to, i_sign, i_attrid, i_encodedval, i_nbits);
    
    i_to.append(" WITHIN ").append(BIN_SEC_NAME).append(')');
  }
  
  
  /**
   * For each bit i where the value's bit equals i_sign (0 for a lower bound, 1 for an upper),
   * emits the token for the top 32-i bits with that bit flipped. These are exactly the values that
   * agree above bit i and are larger, or smaller, at bit i. Example: lower bound 5 (101) over 3
   * bits yields only L1fX3, which matches 6 and 7.
   */
  private static void compileRangeSub(StringBuffer i_to, 
                                      int i_sign, int i_attrid, final int i_encodedval, int i_nbits)
  {
    StringBuffer v_buf = new StringBuffer();
    // No leading space here, unlike encodeNumber, because the tokens are joined by operators.
    v_buf.append(Integer.toHexString(i_attrid)).append("L");
    String v_prefix = v_buf.toString();
    
    boolean v_merge = false;

    // checking range, from least significant end
    for (int i = 0; i < i_nbits; i++)
    {
      int v_shiftedencodedval = i_encodedval >>> i;
      if ((v_shiftedencodedval & 1) == i_sign)
      {
        // match values sharing the upper bits but with this bit inverted
        if (v_merge)
        {
          // more than one bit to check; connecting with the equivalence operator
          i_to.append('=');
        }
        else
        {
          v_merge = true;
        }
        
        int v_shiftedencodedval_inverted = v_shiftedencodedval ^ 1;

        i_to.append(v_prefix)
            .append(Integer.toHexString(32 - i))
            .append('X').append(Integer.toHexString(v_shiftedencodedval_inverted));
      }
    }
  }
  
}
