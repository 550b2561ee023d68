package de.galmerio.nls;

import de.galmerio.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;

import java.util.Base64;

/**
 * NLSController supports a remote loading of resource bundles. It extends the functionality of the java resource bundles.<br>
 * Usage: the sequence in that the controller should be used is the following<br>
 * 1.) call setLanguage method in case no particular language is setup during startup<br>
 * 2.) call the setRemoteSupplier method with all the parameters needed to access the
 * remote resource bundle payload supplier.<br>
 * 3.) use getString to access the NLS keys<br>
 * All loaded bundles will be stored in the memory until the language changes or the cache is cleared.<br><br>
 * The call to setRemoteSupplier is static, so the configured supplier is shared by all callers.
 * Calling it again replaces the supplier used by subsequent calls to getConnection.
 */
public class NLSController {

  /** Language identifier for English language */
  public static final String LANG_ENGLISH = "en";
  /** Language identifier for German language */
  public static final String LANG_GERMAN = "de";
  /** Uppercase Ü */
  public static final String UML_U_BIG = "\u00DC";
  /** Lowercase ü */
  public static final String UML_U_SMALL = "\u00FC";
  /** Uppercase Ä */
  public static final String UML_A_BIG = "\u00C4";
  /** Lowercase ä */
  public static final String UML_A_SMALL = "\u00E4";
  /** Uppercase Ö */
  public static final String UML_O_BIG = "\u00D6";
  /** Lowercase ö */
  public static final String UML_O_SMALL = "\u00F6";
  /** Lowercase ß */
  public static final String UML_S = "\u00DF";
  // Needed to filter comment lines in the file containing the NLS values
  /** Indicates the start of a comment line in the file containing the NLS bundles */
  public static final String COMMENT_LINE_START = "#";
  /** Used to identify the position of the key and value in the line contining a key value pair */
  public static final String PAIR_LINE_DELIMITER = "=";
  /** Table containing already loaded bundles */
  private static Hashtable BUNDLES_CACHE = new Hashtable(30);
  /** Table containing all loaded keys for all loaded bundles */
  private static Hashtable KEYS = new Hashtable(2000);
  /** Variable is used to create the complet URL for accessing the remote payload supplier.<br>
   * It consists from protocol, serverDomain, serverPort, cartridgeName
   */
  private static String cartridgeBase = null;
  /** Authentication key. Used to login in the remote payload supplier.
   */
  private static String userpass = null;
  /** Remote resource supplier path appended to cartridgeBase
   */
  private static String resourceSupplier = null;
  /** Remote service port in case it is different from the default */
  private static int serverPort = 80; // the default for HTTP accesses
  /** Encoding used for accessing the remote resource bundle database */
  private static String encoding = System.getProperty("file.encoding");
  /** Represents the current language of the bundles ("de" or "en")*/
  private static String language = LANG_ENGLISH;

  //All these constants are used to create the whole URL string that will be send to the DB server
  private static String PARAM_LANG = "plang=";
  /**
   * Each requested group key is sent as a further pgkey parameter after plang.
   */
  private static String PARAM_KEY = "&pgkey=";
  private static String EMPTY_STR = "";

  /**
   * Changes the language
   *
   * @param lang String - language
   */
  public static void setLanguage(String lang) {
    // Null and unsupported codes both end up as English, so language only ever holds "en" or "de".
    String newLang = lang == null ? "" : lang;
    if (!LANG_ENGLISH.equals(newLang) && !LANG_GERMAN.equals(newLang)) {
      newLang = LANG_ENGLISH;
    }
    // The cache is cleared only on a real change and before the new value is stored, so cached
    // keys always belong to the current language.
    if (!newLang.equals(language)) {
      clearCache();
    }
    language = newLang;
    System.out.println("NLSController language changed to " + newLang);
  }

  /**
   * @return String - the current language of the bundles ("de" or "en")
   */
  public static String getLanguage() {
    return language;
  }

  /**
   *
   * @param serverBase String - the server domain environment that will be used for accesing the bundles
   * database environment. Must point to an address that will be able to handle a url connection
   * request.
   * @param cartridgeName The cartrigigde URL part that will used for the complete URL call
   * @param resourceSpplr The resource bundle provider
   * @param userpass String - the authentication string in case security is needed
   * @param port int - the port number in case the default is not in use
   * @throws Exception MalformedURLException the remote server is not in correct format
   */
  public static void setRemoteSupplier(String serverBase, String cartridgeName, String resourceSpplr,
                                       String userpass, int port) throws Exception {
    URL url = new URL(serverBase);
    url = new URL(url.getProtocol(), url.getHost(), port, cartridgeName);
    cartridgeBase = url.toExternalForm();
    NLSController.userpass = userpass;
    serverPort = port;
    resourceSupplier = resourceSpplr;
    // The encoding is read again here, so URL-encoding of group keys follows the file.encoding
    // value at configuration time.
    encoding = System.getProperty("file.encoding");
  }

  /**
   * Opens a URL connection to the configured remote supplier
   * @throws Exception Invalid server string in the remote supplier URL String
   * @return URLConnection
   */
  public static URLConnection getConnection() throws Exception {
    // The supplier path is appended without a separator. Before setRemoteSupplier both parts are
    // null, so "nullnull" fails with MalformedURLException.
    URL url = new URL(cartridgeBase + resourceSupplier);
    URLConnection conn = url.openConnection();
    conn.setAllowUserInteraction(true);
    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
    conn.setUseCaches(false);
    if (userpass != null) {
      // The value is sent unchanged and must already include its scheme, e.g. the result of
      // getHTTPAuthorizationString.
      conn.setRequestProperty("Authorization", userpass);
    }
    return conn;
  }

  /**
   * This method converts a String value representing a several lines of text.<br>
   * Delimiters are marked with \n to be able to store it in database. This method
   * formats it substituting all occurances of the escaped \n with a newline character
   * @param val String - the text get from the database which has to be formatted
   * @return String - the formatted text
   */
  public static String unescape(String val) {
    if (val == null) {
      return val;
    }
    // Replaces the two characters backslash and n, so "a\nb" as stored in the database becomes two
    // lines.
    return StringUtils.replaceString(val, "\\n", "\n");
  }

  /**
   * Determine if the given bundleName is loaded and therefore is cached in memory. The search for a bundle
   * is only by name.
   *
   * @param bundleName String
   * @return boolean true if already in cache, false otherwise
   */
  private synchronized static boolean isBundleLoaded(String bundleName) {
    // Only the name is checked; a bundle counts as loaded whatever language or source it came
    // from.
    return bundleName == null ? false : BUNDLES_CACHE.containsKey(bundleName);
  }

  /**
   * Loads a local bundle having the name as the passed parameter. This method is used to either load a customized
   * local version of the resource bundle or to extract local bundle group keys.
   *
   * Local resource bundle are supposed to be named by the following pattern <filename>_<language_code>. If
   * <language_code> is reached then the bundle whose name is equal to <filename>_<language_code> will be loaded
   * otherwise the file having name <filename> will be loaded.<br>
   * If load is true:<br>
   * This method puts all the values in the KEYS hash table
   * as key=<bundleName : propertyNameKey> value=<value>. The key value pair Strings in the bundle
   * itself should be specified like key=Value. Blank lines and lines starting
   * with # will be ignored without causing the procedure to stop.<br>
   * key should start as a string with no spaces.<br>
   * In case there is invalid specification of the key/value pair in the file an error message is printed
   * and the processing will continue with the next line.<br><br>
   * If load is false:<br>
   *  This method extracts all the unique key group names from the local bundle. Unique group key is the part from
   *  the key string from beginning to and not including the last '.'
   *
   * @param bundleName String - the name of the local bundle resources
   * @param load boolean - specifies if it only looking for group keys (false) or it will just load the payloads in memory (true)
   * @return HashSet of group keys
   */
  private synchronized static HashSet loadLocalBundle(String bundleName, boolean load) {
    HashSet keysHS = null;
    if(!load) {
      keysHS = new HashSet(300);
    }
    // This changes the default locale of the whole JVM, not just of this class.
    Locale.setDefault(new Locale(language));
    System.out.println("Loading local resource bundle " + bundleName + " for locale \"" +
                       Locale.getDefault().toString() + "\" ...");
    int cnt = 0;
    // "de.galmerio.sm.nls" with language "de" is looked up as "/de/galmerio/sm/nls_de.properties"
    // on the classpath, otherwise as "/de/galmerio/sm/nls.properties".
    String bundlePath = StringUtils.replaceString(bundleName, ".", "/");
    String bundlePathLang = bundlePath + "_" + language + ".properties";

    BufferedReader br = null;
    try{
      bundlePathLang = bundlePath + "_" + language + ".properties";
      // A missing resource yields a null stream, and the reader constructor then throws, which is
      // what sends control to the fallback file. If that one is missing too, the exception leaves
      // this method.
      br = new BufferedReader(new InputStreamReader(NLSController.class.getResourceAsStream("/" + bundlePathLang)));
    }catch(Exception ex){
      bundlePathLang = bundlePath + ".properties";
      br = new BufferedReader(new InputStreamReader(NLSController.class.getResourceAsStream("/" + bundlePathLang)));
    }
    if (br != null) {
      String line = null;
      int delimPos = -1;
      String key = null;
      try {
        while( (line = br.readLine()) != null){
          // Ignore all lines starting with # and all empty lines
          if (line.startsWith(COMMENT_LINE_START) || line.trim().length() == 0) {
            continue;
          }

          delimPos = line.indexOf(PAIR_LINE_DELIMITER);
          if ( delimPos == -1 ) {
            System.out.println("   Invalid bundle entry. Bundle=<" + bundlePathLang +
                                ">" + " entry=<" + line + ">");
            continue;
          }
          // Assumes the property name (key) will not contain spaces
          key = line.substring(0, delimPos);
          if(load){
            // All bundles share one table, so the bundle name is prefixed to keep equal keys of
            // different bundles apart. The value is taken untrimmed after the first '='.
            KEYS.put(bundleName + ":" + key, unescape(line.substring(delimPos + 1)));
            cnt++;
          }else{ //extract only unique key group names
            if(key != null && key.trim().length() > 0 && key.lastIndexOf(".") > -1){
              // The group is everything before the last dot, e.g. "SMClient.title" gives
              // "SMClient" and "a.b.c" gives "a.b". A key without a dot has no group.
              key = key.substring(0, key.lastIndexOf("."));
              if(!keysHS.contains(key)){
                cnt++;
                keysHS.add(key);
              }
            }
          }
        }
      } catch (IOException ex2) {
        ex2.printStackTrace();
        // A count of zero after a read error keeps the bundle from being marked as loaded.
        cnt = 0;
      } finally {
        try {
          br.close();
        } catch (IOException ex1) {
        }
      }
      if(load){
        System.out.println("Resource bundle " + bundleName + " for locale \"" +
                         Locale.getDefault().toString() + "\": " + cnt + " keys loaded.");
      }else{
        System.out.println("Resource bundle " + bundleName + " for locale \"" +
                           Locale.getDefault().toString() + "\": " + cnt + " group keys extracted.");
      }
      // A bundle with no keys is never cached, so it is read again on every getString call.
      if (cnt > 0 && load) {
        BUNDLES_CACHE.put(bundleName, "");
      }

    }
    // Null when load is true; only the group-key mode fills the set.
    return keysHS;
  }

  /**
   * Loads the resource bundle from the database. If the groupKeys array passed is not null or empty
   * then only those keys will be loaded.<br>
   * If the groupKeys is null or empty then the group keys will be extracted
   * from the local bundle and then the method will log on to the database and load only keys with those group keys.<br>
   * Errors are printed on the standard system stream.
   *
   * @param bundleName String - the name of the bundle resources
   * @param groupKeys String[] - the group keys to load
   */
  private synchronized static void loadDBBundle(String bundleName, String[] groupKeys) {
    System.out.println("Loading remote resource bundle " + bundleName + " for locale \"" + language +
                       "\" ...");
    URLConnection conn;
    BufferedReader in = null;
    PrintWriter out = null;
    try {
      HashSet bundleGroupKeys = null;
      if(groupKeys != null && groupKeys.length > 0){
        bundleGroupKeys = new HashSet(groupKeys.length);
        for(int i = 0; i < groupKeys.length; i++){
          bundleGroupKeys.add(groupKeys[i]);
        }
      }else{
        // Without caller group keys the local bundle decides which groups are requested from the
        // database.
        bundleGroupKeys = loadLocalBundle(bundleName, false);
      }

      conn = getConnection();
      conn.setDoOutput(true);

      out = new PrintWriter(conn.getOutputStream());
      out.print(PARAM_LANG + language + PARAM_KEY + PARAM_KEY);

      String line = null;
      Iterator itr = bundleGroupKeys.iterator();
      while(itr.hasNext()){
        line = PARAM_KEY + URLEncoder.encode(itr.next().toString(), encoding);
        out.print(line);
      }

      out.flush();
      // The request body must be complete and closed before getInputStream, which sends the
      // request and waits for the reply.
      out.close();

      // The set is always built here or in loadLocalBundle, so clearing it never touches the
      // caller's array.
      bundleGroupKeys.clear();
      bundleGroupKeys = null;

      in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      line = in.readLine();
      // A first line of "1" marks success; any other reply is logged and nothing is cached.
      if (line != null && line.equals("1")) {
        String keyVal = null;
        int cnt = 0;
        // Key and value lines alternate until an empty line or the end of the response
        while ((line = in.readLine()) != null && !EMPTY_STR.equals(line)) {
          keyVal = in.readLine();
          KEYS.put(bundleName + ":" + line, unescape(keyVal));
          cnt++;
        } // while
        System.out.println("Resource bundle " + bundleName + " for locale \"" + language +
                           "\": " + cnt + " keys loaded.");

        // Remember that the bundle has loaded
        BUNDLES_CACHE.put(bundleName, "");
      } else {
        StringBuffer sb = new StringBuffer();
        sb.append(line);
        while( (line = in.readLine()) != null) {
          sb.append(line + "\n");
        }
        System.out.println("Unexpected servcer response:\n" + sb);
      } // if
    } catch (Exception ex) {
      System.out.println("Loading resource bundle " + bundleName + " failed");
      ex.printStackTrace();
      // Removing the name lets the next getString retry; keys already stored before the failure
      // stay in KEYS.
      BUNDLES_CACHE.remove(bundleName);
    } finally {
      try {
        // in or out can still be null if the failure came earlier; the catch also swallows that
        // case.
        in.close();
      } catch (Exception exc) {
      }
      try {
        out.close();
      } catch (Exception exc) {
      }
    }
  } // end of loadDBBundle

  /** Clears the NLSController loaded bundles cache*/
  public synchronized static void clearCache() {
    // Both tables are cleared together so no key outlives the record of its bundle; the next
    // getString reloads.
    BUNDLES_CACHE.clear();
    KEYS.clear();
  }

  /**
   * Returns the value corresponding to the specified key within the specified bundle name. The bundle name
   * could be also a file resource name that points to a local bundle property file. If the isLocalBundle property
   * is true, then this means that the resource bundle is a local bundle and then no attempt will be made to access the database.
   * If isLocalBundle is set to false then this means that the bundle should be loaded from the database. Loading
   * from the database depends on the groupKeys parameter that is passed to this method.<br>
   * If it has values they will be used to load the keys from the database. If it is null or empty then the
   * group keys are extracted from the local bundle and those keys are loaded from the database.
   *
   * @param bundleName String - the name of the bundle that should contain the requested key
   * @param key String - the key for which the corresponding value should be returned
   * @param isLocalBundle boolean whether the given bundle name is a local bundle name or not
   * @param groupKeys String[]
   * @return String - the value for the requested locale of the key out of the specified bundle.
   * If the key is not found then the same key + [] will be returned.
   */
  public static String getString(String bundleName, String key, boolean isLocalBundle, String[] groupKeys) {
    if (bundleName == null) {
      return "[nullBundle]";
    }
    if (key == null) {
      return "[nullKey]";
    }
    try {
      // The check and the load are separate locked calls, so two threads can both load the same
      // bundle; the loads then run one after the other and store the same keys.
      if (!isBundleLoaded(bundleName)) {
        if(isLocalBundle){
          loadLocalBundle(bundleName, true);
        }else{
          loadDBBundle(bundleName, groupKeys);
        }
      }
      Object val = KEYS.get(bundleName + ":" + key);
      // A missing key is returned as "[" + key + "]", e.g. "[title]".
      return (val == null) ? "[" + key + "]" : val.toString();
    } catch (MissingResourceException e) {
      return '[' + key + ']';
    } catch (Exception ex) {
      ex.printStackTrace();
      return '[' + key + ']';
    }
  }

  /**
   * This method should be used to create HTTP authorization string in case the
   * target domain requires HTTP authentication.
   *
   * @param usr String - login name
   * @param pwd String - login password
   * @return String - HTTP authorization string
   */
  public static String getHTTPAuthorizationString(String usr, String pwd) {
    Base64.Encoder encoder = Base64.getEncoder();
    String stringToEncode = usr + ":" + pwd;
    // The bytes use the platform default charset; e.g. "u" and "p" give "Basic dTpw".
    return "Basic " + encoder.encodeToString(stringToEncode.getBytes());
  }


  /**
   * Loads two group keys for English from the configured supplier; any exception is ignored.
   */
  public static void main(String[] args) {
    try{
      NLSController.setLanguage(LANG_ENGLISH);
      NLSController.setRemoteSupplier("http://nls.example/office/plsql/",
                                      "/office/plsql/", "sm_je_mls.get_mls",
                                      "Basic <AUTH_PLACEHOLDER>", 80);
      String[] gk = new String[]{"SMClient", "DeliverableDisplayPaneWrapper"};
      NLSController.loadDBBundle("de.galmerio.sm.nls", gk);
    }catch(Exception ex){

    }
  }
} // END NLSController
