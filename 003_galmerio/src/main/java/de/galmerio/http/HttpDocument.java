package de.galmerio.http;

import java.util.Date;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;

/**
 * The result of a HTTP document fetch.
 * Needed as return value for HttpTool.retrieveDocument()
 */
public class HttpDocument {

	/**
	 * Negative statuses mark failures where no HTTP status was received. The constructor derives
	 * no error text for them.
	 */
	public static final int STATUS_UNKNOWN_HOST = -10;	
	/**
	 * 20*1024*1024 = 20,971,520 bytes. HttpTool stores no more than this many body bytes.
	 */
	public static final int MAX_DOCUMENT_SIZE = 20*1024*1024;

	private URI finalURI;
	private URI originalURI;
	private int status;
	private Date lastModified;
	private String contentType;
	private long contentLength;
	private byte content[];
	private String errorMsg;

	/**
	 * Create an HttpDocument object.
	 */
	public HttpDocument(URI uri, URI originalURI, int status, Date lastModified, String contentType, long contentLength, byte content[]) {
		this.finalURI = uri;
		this.originalURI = originalURI;
		this.status = status;
		this.lastModified = lastModified;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.content = content;
		// Negative statuses such as -1 or STATUS_UNKNOWN_HOST leave errorMsg null until
		// setErrorMsg is called.
		if (status >= 0) {
			this.errorMsg = HttpStatus.getStatusText(status);
		}
	}

	public URI getOriginalURI() {
		return originalURI;
	}

	/**
	 * The url of the fetched document. If a http redirection was involved,
	 * this function returns the final redirected URL.
	 */
	public URI getFinalURI() {
		return finalURI;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getStatusString() {
		return String.valueOf(status);
	}

	public void setLastModified(Date date) {
		this.lastModified = date;
	}
	
	public Date getLastModified() {
		return lastModified;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}
	
	public void setContentLength(long length) {
		contentLength = length;
	}

  	/** 
   	 * Returns the length of the content.
   	 * If an invalid length was returned by the server, the length is simply derived from the content.
   	 */
	public long getContentLength() {   	   	  	
	   	// A length of zero or less, for example when the header was missing or unparsable, is
	   	// replaced by the content size and kept. With 0 and 512 content bytes this returns 512.
	   	// With null or empty content the stored value, possibly 0, is returned.
	   	if (contentLength <= 0 && content != null && content.length > 0) {
	   		contentLength = content.length;
	   	}
	   	return contentLength;
	}

	public void setContent(byte [] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	
	public void setErrorMsg(String msg) {
		this.errorMsg = msg;
	}

	// is this an HTML document (judging by the mime type)
	public boolean isHTML() {
		// This is a prefix match, so "text/html; charset=UTF-8" still counts as HTML.
		return (contentType == null) ? false : contentType.toLowerCase().startsWith("text/html");
	}

	public boolean isJavaScript() {
	   // Only an exact match counts. A type carrying a charset parameter returns false.
	   return (contentType == null) ? false : contentType.toLowerCase().equalsIgnoreCase("text/x-javascript");
	}
}
