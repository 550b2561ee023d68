/*
 * Carries a fetch failure together with the HttpDocument describing it; printing to a PrintWriter
 * shows only the wrapped cause's trace.
 */
package de.galmerio.http;

import java.io.PrintWriter;

/**
 * An exception thrown by HttpTool.retrieveDocument.
 */
public class HttpException extends Exception {

	private Throwable cause;
	private HttpDocument httpDoc;

	public HttpException(String msg) {
		super(msg);
	}

	public HttpException(Throwable cause, HttpDocument doc) {
		// The cause must not be null, since its class name and message are read here to build this
		// exception's message.
		super(cause.getClass().getName() + ": " + cause.getMessage(), cause);
		this.cause = cause;
		this.httpDoc = doc;
	}

	public HttpDocument getHttpDocument() {
		return httpDoc;
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintWriter out) {
		if (cause != null) {
			cause.printStackTrace(out);
		}
	}
}
