package de.galmerio.tsa;

/**
 * Error of ZipCrawler that ends the program with its own exit code (see Constants).
 */
public class ZipIOException extends Exception
{
  private int code;

  public ZipIOException(int code, String msg)
  {
    super(msg);
    this.code = code;
  }

  /** The exit code of this error. */
  public int getCode()
  {
    return code;
  }
}
