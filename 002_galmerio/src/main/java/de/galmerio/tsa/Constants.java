/*
 * Holds shared application values: the application name, the HTTP success code, HTML file
 * extensions, an HTTP scheme prefix and header name, numeric process exit codes and three mode
 * labels. Every field is static, and the exit codes and mode labels are not final.
 */
package de.galmerio.tsa;

public class Constants {

	public final static String APPLICATION_NAME = "Text Search";
    public final static int OK_CODE = 200;
  
	
    
	// special file extensions
	public final static String HTML_FILE_EXTENSION = "html";
	public final static String HTM_FILE_EXTENSION  = "htm";
   	
	public final static String HTTP = "http://";
    public final static String CONTENT_LENGTH   = "Content-Length";
	  
	
	/**
	 * The private constructor blocks instantiation, so every value is read through the class name.
	 */
	private Constants() {
	}
	
	  // exit codes
	  public static int EXIT_OK = 0;
	  /**
	   * Each exit code below differs from the others, so the code alone tells a caller which
	   * failure ended the process.
	   */
	  public static int EXIT_SQL_ERROR = 11;
	  public static int EXIT_CRAWLING_ERROR = 1;
	  public static int IO_ERROR = 40;  
	  public static int ZIP_NOT_FOUND    = 41;
	  public static int FILE_NOT_FOUND   = 42;
	  public static int FILE_IS_DIRECTORY= 43;
	  public static int OUTPUT_DIR_NOT_FOUND= 44;
	  public static int AUTHENTICATION_FAILED = 51; 
	  public static int NO_SUCH_PROVIDER = 52;
	  public static int MESSAGING_ERROR   = 53;
	  public static int GENERAL_ERROR     = 17;
	  public static int CODE_WRONG_PARAMETERS  = 31;
	  public static int EXIT_TIMEOUT2_EXPIRED  = 16;
	  
	  public static String ERROR_MODE = "ERROR";
	  public static String TRACE_MODE = "TRACE";
	  public static String LOG_MODE = "LOG";
}
