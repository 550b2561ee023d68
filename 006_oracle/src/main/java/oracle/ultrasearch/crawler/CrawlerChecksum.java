package oracle.ultrasearch.crawler;

import java.util.zip.Adler32;

/**
 * A 64 bit wide checksum class. This is based on <code>Adler32</code> class.
 * To generate 64 bit wide checksum correctly, must call in the following order:
 *   1. <code>reset()</code>
 *   2. <code>update()</code>
 *   3. <code>getValue()</code>
 */
public class CrawlerChecksum extends Adler32
{
  // private members to hold the result
  private int		val;
  private int		length;

  /**
   * Gets the checksum value as hexadecimal.
   * @return String
   */
  public String getHexValue()
  {
    return Long.toHexString(getValue());
  }

  /**
   * Gets the length of data involved in the computation of the checksum.
   * @return int
   */
  public int getLength()
  {
    return length;
  }

  /**
   * Gets the current checksum value.
   * @return long
   */
  public long getValue()
  {
    // The extra mixing value fills the high 32 bits and Adler-32 the low 32 bits; Adler's value is
    // below 2^32, so the add never carries into val. E.g. val 1 and Adler 0x5 give 0x100000005.
    return ((long) val << 32) + super.getValue();
  }

  /**
   * Resets checksum to initial value.
   */
  public void reset()
  {
    super.reset();
    val = 0;
    length = 0;
  }

  /**
   * Updates the checksum with the byte b.
   * @param b int.
   */
  public void update(int b)
  {
    super.update(b);
    // The shift depends on the running value, so byte order changes the result; Java uses only the
    // low five bits of the shift count.
    val ^= (b << (val % 23));
    length++;
  }

  /**
   * Updates the checksum with the String s.
   * @param s The String to add to the checksum.
   */
  public void update(String s)
  {
    int len = s.length();

    for (int i = 0 ; i < len ; i++)
    {
      int c = s.charAt(i);

      // Each char feeds its high byte then its low byte, so length grows by two per char. E.g. 'A'
      // feeds 0x00 then 0x41.
      update((c & 0xFF00) >> 8);
      update((c & 0x00FF));
    }
  }

  /**
   * Updates the checksum with the bytes taken from the array.
   * @param buf buffer an array of bytes.
   * @param offset the start offset of the data.
   * @param len the number of bytes to use.
   */
  public void update(final byte[] buf, int offset, int len)
  {
    int end = offset + len;

    // Adler-32 takes the whole range at once; val is then mixed byte by byte with the same formula
    // as update(int), so array and single-byte updates agree.
    super.update(buf, offset, len);
    for ( ; offset < end ; offset++)
    {
      int c = 0xFF & buf[offset];
      val ^= (c << (val % 23));
    }
    length += len;
  }

  /**
   * Updates the checksum with the chars taken from the array.
   * @param buf an array of chars.
   * @param end end of the array.
   */
  public void update(final char[] buf, int end)
  {
    // end is a count of chars read from index 0, not a byte count.
    for (int j = 0 ; j < end ; j++)
    {
      int c = buf[j];

      update((c & 0xFF00) >> 8);
      update((c & 0x00FF));
    }
  }

}
