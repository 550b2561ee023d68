package de.galmerio.tsa;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logger. Each message is appended to fileName, opening and closing the file on every call.
 */
public class Log { 
  /*
   * log level that disables logging to the file
   */
  public static int LEVEL_NO_LOGGING = 0; 

  /*
   * log level that indicates to log errors
   */
  public static int LEVEL_ERROR = 1; 

  /*
   * log level that indicate to log info or error messages
   */
  public static int LEVEL_INFO = 2;  

  /*
   * log level that indicate to log info or error messages
   *  or debug messages
   */
  public static int LEVEL_DEBUG = 3;  

  /*
   * current log level
   */
  public static int logLevel = LEVEL_NO_LOGGING;      	
  
  /*
   * log file name
   */
  public static String fileName = "c:/temp/Crawler.log";                 	
  
  /**
   * Written to the file at any level except LEVEL_NO_LOGGING, and always printed to standard
   * output.
   */
  public static void error(String message) {
    if (logLevel != LEVEL_NO_LOGGING) 
      log(message, "error");
    System.out.println(message);
  }  

  public static void error(Exception e) {
    if (logLevel != LEVEL_NO_LOGGING) 
      log(e.getMessage(), "error");
    System.out.println(e.getMessage());
  }  
  
  /**
   * Written to the file only at LEVEL_DEBUG, though always printed.
   */
  public static void debug(String message) {
    if (logLevel == LEVEL_DEBUG) 
      log(message, "debug");
    System.out.println(message);
  }
  
  /**
   * Written to the file whatever logLevel is.
   */
  public static void info(String message) {
    log(message, "info");
    System.out.println(message);
  } 
  
  /**
   * Line format is "[d MMM yyyy HH:mm:ss] [level]message", with no space before the message. Open
   * and write failures are swallowed.
   */
  public static void log(String message, String level) {
    try {
      Date d = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
      StringBuffer buffer = new StringBuffer();
      buffer.append('[').append(sdf.format(d).toString()).append("] ");
      buffer.append("["+level+"]");
      if (message != null) 
        buffer.append(message);
      buffer.append('\n');

      DataOutputStream out =
         new DataOutputStream(new BufferedOutputStream(
         new FileOutputStream(fileName, true)));
      out.write(buffer.toString().getBytes());
      out.flush();
      out.close();

    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
  }
}
