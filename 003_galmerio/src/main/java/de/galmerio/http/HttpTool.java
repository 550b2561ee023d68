package de.galmerio.http;

import de.galmerio.utils.RegExpURIRuleSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.matuschek.http.HttpToolCallback;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A collection of HTTP tools. An instance of this class can be used
 * to retrieve documents from a webserver via HTTP. It wraps the functionality
 * from the jakarta commons httpclient library.
 */
public class HttpTool {

	private static Logger log = Logger.getLogger(HttpTool.class);

	/**
	 * One client is shared by every instance, so proxy, credential and timeout settings made
	 * through any instance apply to all of them.
	 */
	private static HttpClient httpClient = null; // shared HttpClient

	private String userAgent; // user agent string
	private String fromAddress;  // from address
	private String proxyHost;	// proxy host
	private int proxyPort;		// proxy port
	private RegExpURIRuleSet proxyRules; // rules for whether proxy has to be used or not
	private HttpToolCallback callback;

	static SimpleDateFormat df;

	static {
		// HTTP dates must be parsed as GMT time, so the date formatter
		// is created while GMT is the default time zone.
		TimeZone defaultTZ = TimeZone.getDefault();
		TimeZone gmtTZ = TimeZone.getTimeZone("GMT");

		// This is just a temporary assignment,
		// formatters used by this class must be set to some
		// time zone.
		TimeZone.setDefault(gmtTZ);

		// SimpleDateFormat takes the default time zone when it is built, which is why GMT is set
		// first. Locale.US lets English day and month names parse, as in "Sun, 06 Nov 1994
		// 08:49:37 GMT", whatever the platform locale.
		df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

		// restore the local time zone
		TimeZone.setDefault(defaultTZ);
	}

	/** Create a new HttpTool instance.
     * The HttpClient is shared by all instances.
     *
     * @param p_userAgent a user agent string to send with each request
	 * @param p_fromAddress a from email-address to send with each request
	 */
	public HttpTool(String p_userAgent, String p_fromAddress)  {

	    // create the shared HttpClient object
	    if (httpClient == null) {
	        // Only the first instance creates the client. Later instances reuse it and keep its
	        // settings.
	        httpClient = new HttpClient();
	        // Turn off logging of the HttpClient
	        Logger.getLogger(HttpClient.class).setLevel(Level.OFF);
        }

		setUserAgent(p_userAgent);
		setFromAddress(p_fromAddress);
	}

	/** set an HTTP proxy
	 * @param host Host name of proxy
	 * @param port Port of proxy
	 */
	public void setProxy(String host, int port) {
		// This is only stored. It takes effect per request in retrieveDocument.
		proxyHost = host;
		proxyPort = port;
	}

	/** specify proxy credentials to be used for authentication
	 *  with the proxy
	 */
	public void setProxyCredentials(String proxyHost, int proxyPort,String proxyRealm, String proxyUserName, String proxyPassword) {
		// keep the proxy credentials separate from the web server credentials
		httpClient.getState().setProxyCredentials(
				new AuthScope(proxyHost, proxyPort, proxyRealm),
				new UsernamePasswordCredentials(proxyUserName,proxyPassword));
	}
	
	/** specifiy rules where not to use a proxy server, even
	 * if one is defined as the global http proxy */
	public void setProxyRules(RegExpURIRuleSet noProxyRules) {
		proxyRules = noProxyRules;
	}

	/** Static method to detect redirections.
	 * @param httpCode the http status code
	 * @return true if the status code represents a redirection
	 */
	public static boolean isRedirection(int httpCode) {
		// The range is 300 to 399 inclusive; 304, for example, counts as a redirection.
		if (httpCode < 300) return false; // this is not a redirection
		if (httpCode > 399) return false; // this is also not a redirection
		return true;
	}

	/** Set the user agent string for this tool.
	 * @param userAgent The user agent string to be used to identify this webcrawler
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/** Return the user agent string used for this http tool.
     */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Set from address. Should be a valid email address, where webmasters
	 * may contact the person responsible for the webcrawl in case of a complaint.
	 * @param fromAddress the email address to send with each request in
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

  	/**
  	 * Set a timeout value for http requests.
  	 * @param seconds the timeout in seconds
  	 */
  	public void setRequestTimeout(int seconds) {
  		// Seconds become milliseconds here, so 30 gives 30000. The setting is made on the shared
  		// connection manager.
  		httpClient.getHttpConnectionManager().getParams().setSoTimeout(seconds*1000);
  	}

	/**
     * Set the TimeOut value.  This value is used
     * when trying to connect to a webserver.
     * @param seconds  The seconds
     */
    public void setConnectionTimeout(int seconds) {
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(seconds*1000);
    }

    /**
     * Set the authentication credentials to use when connecting to the given
     * realm at the given host and port.
     * @param host The host to which the given credentials apply
     * @param port The port to which the given credentials apply
     * @param realm The authentication realm to which the given credentials apply
     * @param username the user name to use to authenticate with the given realm
     * @param password the password to use to authenticate with the given realm
     */
    public void setCredentials(String host, int port, String realm, String username, String password) {
    	// don't use preemptive authentication
    	httpClient.getParams().setAuthenticationPreemptive(false);
        httpClient.getState().setCredentials(new AuthScope(host,port,realm),
        	new UsernamePasswordCredentials(username,password));
    }

	/**
	 *  Set the callback class of the HTTP retriever.
	 */
	public void setCallback(HttpToolCallback callback) {
		this.callback = callback;
	}

	/**
	 * Fetch a document from a web server via HTTP and return the results.
	 * Status 404 is logged as error.
	 * @see #retrieveDocument(URI, String, boolean, boolean)
	 */
	public HttpDocument retrieveDocument(URI uri, String referrer, boolean readDocContent) throws Exception{
		// Passes true, so a 404 is logged at error level.
		return retrieveDocument(uri, referrer, readDocContent, true);
	}

	/** Fetch a document from a web server via HTTP and return the results.
	 * @param uri the document to fetch
	 * @param readDocContent true if the content of the document should be fetched,
	 *        false if only the head should be fetched
	 * @param logStatus404AsError indicates whether missing documents (HTTP status 404) should be logged as error
	 * @return an HttpDocument object with all relevant informations about the document
	 *         (content can be null if a Head request was made)
	 * @throws Exception when there is any http error
	 */
	public HttpDocument retrieveDocument(URI uri, String referrer, boolean readDocContent, boolean logStatus404AsError) throws Exception {
		String uriStr = uri.toString();
		HttpMethodBase method = null;

		if (readDocContent) {
			method = new GetMethod();
		} else {
			// A HEAD request returns no body, so the document's content stays null.
			method = new HeadMethod();
		}

		// set http method parameters, has to be done before reading document
		method.setURI(uri);

		// The proxy lives on the shared host configuration, so the value set here persists for
		// later requests. Without a proxy host, any earlier setting is left unchanged.
		if (proxyHost != null) {
			// if proxy is disabled for the given URL
			// remove the proxy host
			if (proxyRules == null || proxyRules.checkURL(uri)) {
				httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
			} else {
				httpClient.getHostConfiguration().setProxyHost(null);
			}
		}
		// follow redirects
		method.setFollowRedirects(true);

		// Up to 3 retries. The true flag allows retrying even when the request was already sent.
		DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(3, true);  // try 3 times
		method.getParams().setParameter("http.method.retry-handler", retryHandler);

		method.setDoAuthentication(true);

		// set the referrer URI
		method.setRequestHeader("Referer", referrer);
		// set the User-Agent string
		method.setRequestHeader("User-Agent", userAgent);
		// set the From string
		method.setRequestHeader("From", fromAddress);

		// Executing the get method
		int status = -1;
		// Stays null until the document is built. The catch block relies on this.
		HttpDocument httpDoc = null;
		try {
			// If this throws, status remains -1.
			status = httpClient.executeMethod(method);
			String contentType = null;
			Date lastModified = null;
			long contentLength = 0L;
			byte[] responseBody = null;

			// log unsuccessful requests
			if (status != 200) {
				if (status == 404 && !logStatus404AsError) {
					log.info("GET Method (URL: " + uriStr + ") failed: " + method.getStatusLine());
				} else {
					log.error("GET Method (URL: " + uriStr + ") failed: " + method.getStatusLine());
				}				
			}

			// get the content type header
			Header header = method.getResponseHeader("Content-Type");
			if (header != null) {
				contentType = header.getValue();
			}
			// read the last modified date
			header = method.getResponseHeader("Last-Modified");
			if (header != null) {
				try {
					// An unparsable date leaves lastModified null and the request continues.
					lastModified = df.parse(header.getValue());
				} catch (ParseException e) {
					log.error("The HTTP request to URL " + uriStr + " returned an invalid Last-Modifed header field: " + header.getValue());
				}
			}
			// get content length
			header = method.getResponseHeader("Content-Length");
			if (header != null) {
				try {
					// A missing or invalid header leaves 0, which HttpDocument later replaces with
					// the content size.
					contentLength = Long.parseLong(header.getValue());
				} catch (java.lang.NumberFormatException e) {
					log.error("The HTTP request to URL " + uriStr + " returned an invalid Content-Length header field: " + header.getValue());
				}
			}

			if (readDocContent) {
				// read the body byte per byte until the end of the stream
				// is reached, documents larger than MAX_DOCUMENT_SIZE are truncated
				InputStream body = method.getResponseBodyAsStream();
				if (body != null) {
					InputStream in = new BufferedInputStream(body);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					OutputStream out = new BufferedOutputStream(bout);
					// read the result
					int b;
					int count = 0;
					boolean truncated = false;
					try {
						while ((b = in.read()) != -1) {
							// The check runs before writing, so at most MAX_DOCUMENT_SIZE bytes
							// are kept. A body of exactly that size ends with -1 first and is not
							// flagged as truncated.
							if (count >= HttpDocument.MAX_DOCUMENT_SIZE) {
								truncated = true;
								break;
							}
							out.write(b);
							count++;
						}
						out.flush();
						responseBody = bout.toByteArray();
						if (truncated) {
							log.warn("The HTTP request to URL " + uriStr + " returned a document larger than "
								+ HttpDocument.MAX_DOCUMENT_SIZE + " bytes, content truncated");
						}
					} finally {
						if (truncated) {
							// abort drops the connection instead of consuming the unread remainder
							// of an oversized body. A complete body is closed normally.
							method.abort();
						} else {
							in.close();
						}
						out.close();
					}
				}
			}

			// create the result documet, be careful to use the correct URI
			URI finalURI = new URI(method.getURI().getEscapedURI(), true);
			httpDoc = new HttpDocument(finalURI, uri, status, lastModified, contentType,
				contentLength, responseBody);

		} catch (Exception e) {
			if (httpDoc == null) {
			    int docStatus = -1;
			    
			    // An unresolvable host is reported as STATUS_UNKNOWN_HOST. Otherwise the HTTP
			    // status is used, which is -1 if no response arrived.
			    if (e instanceof UnknownHostException) {
			        docStatus = HttpDocument.STATUS_UNKNOWN_HOST;
			    } else {
			        docStatus = status;
			    }
				httpDoc =  new HttpDocument(method.getURI(), uri, docStatus, null, null, 0, null);
			}
			// With no response there is no status text, so the exception text becomes the error
			// message.
			if (status < 0) {
				httpDoc.setErrorMsg(e.getClass().getName() + ": " + e.getMessage());
			}
			// Callers reach the partial document through getHttpDocument().
			throw new HttpException(e, httpDoc);
		} finally {
			// be sure to release connection
			method.releaseConnection();
		}
		return httpDoc;
	}  // retrieveDocument


	public void finish() {
	}

	/**
	 * Retrieves the file extension	of an URI.
	 * @param uri The URI
	 * @return null or the extension when the path name contains no slashes aftre the last dot
	 */
	public static String getExtension(URI uri) throws URIException {
		String urlStr = uri.toString();
		// Any query, or "cgi" anywhere in the URI including the host, gives null.
		if (urlStr.indexOf('?')>=0 || urlStr.indexOf("cgi") >= 0) {
			return null;
		}
		String path = uri.getPath();
		if (path == null) {
			return null;
		}

		// search the last dot in path
		String ext = null;
		int lastDotPos = path.lastIndexOf('.');
		if (lastDotPos < 0) {
			return null;
		}
		// "/a/b.html" gives "html", "/file." gives "", and "/dir.v2/file" gives null below.
		ext = path.substring(lastDotPos+1);
		if (ext.indexOf('/') >= 0) {
			return null; // no valid file extension, mostly this is a malformed URI
		}
		return ext;
	}

	/**
	 * Prints the URI forms of an escaped path, both directly and after passing through
	 * GetMethod.setURI.
	 */
	public static void main(String args[]) throws Exception {
		URI u = new URI("http://some.host.com/%41.html", true);
		HttpClient client = new HttpClient();
		GetMethod m = new GetMethod();
		m.setURI(u);
		
		URI u2 = m.getURI();
		System.out.println("1. " + u);
		System.out.println("2. " + new String(u.getRawURI()));
		System.out.println("3. " + u.getURI());
		System.out.println("4. " + u2);
		System.out.println("5. " + new String(u2.getRawURI()));
		System.out.println("6. " + u2.getURI());
	}
}
