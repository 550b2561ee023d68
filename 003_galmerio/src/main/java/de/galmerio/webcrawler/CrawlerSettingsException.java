/*
 * Checked exception carrying the message for an invalid crawler setting.
 */
package de.galmerio.webcrawler;

public class CrawlerSettingsException extends Exception {

    CrawlerSettingsException(String msg)   // Package local
    {
        super(msg);
    }
     
}
