package de.galmerio.tsa;

/**
 * Implements the MIMETypeChecker tool with which one can retrieve the mime type of specified web resources defined by urls.<br/>
 * The mime type is determined by the HTTP response of the web server for the given URL.<br/>
 * The binary version of the class retrieves the mime type of specified URL;
 * in response to the request, a specified exit code which indicates success or failure is returned.
 *
 *@see MIMETypeChecker#main
 */
public class MIMETypeChecker {
   /* Parameters */
   /** The URL of the resource whose mime type to retrieve. */
   public static final String PARAM_URL = "-url";
   /** The codes of the mime types to lookup. */
   public static final String PARAM_MIME_TYPES = "-mimetypes";
   /** The host name of the proxy server, optional */
   public static final String PARAM_PROXY_HOST = "-proxyHost";
   /** The port of the proxy server. */
   public static final String PARAM_PROXY_PORT = "-proxyPort";
   /** Domains to by pass the proxy. */
   public static final String PARAM_PROXY_BYPASS = "-proxyBypass";

   /* Codes */
   /** Failure code. */
   public static final int CODE_ERR = 15;
   /** Wrong parameters code. */
   public static final int CODE_WRONG_PARAMETERS = 16;
   /** General fault code. */
   public static final int CODE_GENERAL_FAULT = 17;
   /** Invalid HTTP response code. */
   public static final int CODE_INVALID_HTTP_RESP = 18;
   /** Fetching the resource timed out. */
   public static final int CODE_TIMEOUT = 19;
   /** Codes definining successful execution (returned mime type) are obtained
    * by adding this number to the id of the mime type retrieved.
    */
   public static final int CODE_OK_OFFSET = 100;

   /* Msgs */
   /** Usage message returned in case of wrong parameters passed. */
   public static final String MSG_USAGE = "MIMETypeChecker:Invalid parameters passed!\n"
      + "Usage: MIMETypeChecker -url <url> -proxyHost <host> -proxyPort <portNumber> -proxyBypass <domainsProxyToBypass> -mimeTypes <listOfMIMETypes>";

   /**
    * The main method of the binary version of MIMETypeChecker.<br/>
    * Implements the MIMETypeChecker, allowing to retrieve the MIME type of specified web resources identified by their URLs.
    * <p>
    * The following parameters are accepted:
    * <ul>
    * <li><b>-url</b> the URL of the resource to fetch
    * <li><b>-mimeTypes</b> the codes of the mime types to lookup into, for example "word1, word2".
    * <li><b>-proxyHost</b> the host of the proxy, optional
    * <li><b>-proxyPort</b> the port of the proxy; this is optional.
    * <li><b>-proxyBypass</b> the domains to by pass the proxy set; this is optional.
    * </ul>
    * <p>
    * At the end of the execution the following exit codes can be returned, depending
    * on the success or failure of the tool:
    * <ul>
    * <li><b>codes from {@link #CODE_OK_OFFSET}</b> the number of the mime type retrieved by the request when it was successful,
    * for example if the mime type id is 5 the code returned by the process is calculated by
    * adding this number to {@link #CODE_OK_OFFSET} (for example to 100);
    * <li><b>{@link #CODE_ERR}</b> unexpected error occurred;
    * <li><b>{@link #CODE_WRONG_PARAMETERS}</b> invalid or uncomplete parameters passed to the tool;
    * <li><b>{@link #CODE_GENERAL_FAULT}</b> general fault: at least an unspecified error occurred;
    * <li><b>{@link #CODE_INVALID_HTTP_RESP}</b> the HTTP response from the server was not valid;
    * <li><b>{@link #CODE_TIMEOUT}</b> fetching the resource timed out.
    * </ul>
    *
    * @param argv The argument line of the tool.
    */
   public static void main(String[] argv) {
      try {
         String url = null;
         String mimeTypes = null;
         String proxyHost = null;
         String proxyPort = null;
         String proxyBypass = null;

         if (argv == null || argv.length == 0) {
            System.out.println(MSG_USAGE);
            System.exit(CODE_WRONG_PARAMETERS);
         }

         try {
            String param = null;
            // The loop stops one before the end so argv[i+1] always exists. A flag given as the
            // last argument is ignored. Flags match in any case, and a repeated flag keeps its
            // last value.
            for (int i = 0;i < argv.length -1;i++) {
               param = argv[i];
               if (param.equalsIgnoreCase(PARAM_URL)) {
                  url = argv[i+1];
               }
               else if (param.equalsIgnoreCase(PARAM_MIME_TYPES)) {
                  // The mime type list is passed on lowercased, while the URL and proxy host keep
                  // their case.
                  mimeTypes = argv[i+1].toLowerCase();
               }
               else if (param.equalsIgnoreCase(PARAM_PROXY_BYPASS)) {
                  proxyBypass = argv[i+1].toLowerCase();
               }
               else if (param.equalsIgnoreCase(PARAM_PROXY_HOST)) {
                  proxyHost = argv[i+1];
               }
               else if (param.equalsIgnoreCase(PARAM_PROXY_PORT)) {
                  proxyPort = argv[i+1].toLowerCase();
               }
            }

            // Only the URL and the mime type list are required; the proxy settings may stay null.
            if (url == null || mimeTypes == null){
               System.out.println(MSG_USAGE);
               System.exit(CODE_WRONG_PARAMETERS);
            }

         }
         catch (Exception e){
            // A null entry in argv throws on equalsIgnoreCase and ends here with the
            // wrong-parameters code.
            System.exit(CODE_WRONG_PARAMETERS);
         }


         String mtId = null;
         try {
            if (url.startsWith("\"")) {
               url = url.substring(1, url.length()-1);
            }
            // Any exception from the lookup leaves mtId null, which the check below maps to
            // CODE_ERR.
            mtId = HTMLUtils.getMIMETypeId(url, mimeTypes, proxyHost, proxyPort, proxyBypass);
         }
         catch(Exception e){
            ;
         }
         if (mtId == null) {
            System.exit(CODE_ERR);
         }
         else if (mtId.startsWith(HTMLUtils.INVALID_HTTP_RESPONSE_MSG)) {
            System.exit(CODE_INVALID_HTTP_RESP);
         }
         else if (mtId.startsWith(HTMLUtils.MTID_PREFIX)) {
            // For example, "mtchk::mtId::5" yields id 5 and exit code 105.
            String idStr = mtId.substring(HTMLUtils.MTID_PREFIX.length());
            int id = -1;
            try {
               id = Integer.parseInt(idStr);
            }
            catch(NumberFormatException nfe) {
               ;
            }

            // -1 stands for "not parsed", so a literal id of -1 also exits with CODE_ERR.
            if (id == -1) {
               System.exit(CODE_ERR);
            }
            else {
               // On POSIX systems only the low 8 bits of the exit status reach the caller, so ids
               // above 155 do not come through unchanged.
               System.exit(CODE_OK_OFFSET + id);
            }
         }
         else {
            System.exit(CODE_ERR);
         }
      }
      catch(Exception e) {
         // Anything not handled above, for example a runtime exception, ends as a general fault.
         System.exit(CODE_GENERAL_FAULT);
      }
   }
}
