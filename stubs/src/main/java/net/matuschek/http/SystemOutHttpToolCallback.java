/*
 * Stand-in for a class of an outside web-robot library that no registry serves. Written from
 * its callers in this project (de.galmerio.webcrawler.Crawler); holds only what they use.
 */
package net.matuschek.http;

import org.apache.commons.httpclient.URI;

/**
 * Prints what the robot reports to System.out, one line per document:
 * status, size, depth and URL.
 */
public class SystemOutHttpToolCallback implements HttpToolCallback {

    public void documentRetrieved(URI uri, int depth, int status, long size) {
        System.out.println(status + " " + size + " bytes depth " + depth + " " + uri);
    }
}
