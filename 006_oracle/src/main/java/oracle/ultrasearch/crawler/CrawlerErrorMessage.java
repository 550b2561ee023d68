package oracle.ultrasearch.crawler;

import java.text.MessageFormat;

/**
 * The texts of the crawler's error messages, by code. The arguments fill the places {0}, {1}
 * of the text; a place without an argument stays as it is, so a caller can format it later.
 */
public class CrawlerErrorMessage
{

  /**
   * Gets the text of an error message.
   * @param code the message code
   * @param args the values for the places of the text
   * @return String the code and the text with the arguments filled in
   */
  public String getMsg(int code, Object... args)
  {
    String text;

    switch (code)
    {
      case 30034:
        text = "Unknown host {0}";
        break;
      case 30094:
        text = "Invalid rule {0}: a rule starts with a host name";
        break;
      case 30100:
        text = "System error: {0} in {1}";
        break;
      default:
        text = "";
        break;
    }
    return "Crawler error " + code + ": " + MessageFormat.format(text, args);
  }

}
