/*
 * Stand-in for a class of an outside web-robot library that no registry serves. Written from
 * its callers in this project (de.galmerio.webcrawler.Crawler, de.galmerio.http.HttpTool and the
 * stand-in WebRobot); holds only what they use.
 */
package net.matuschek.http;

import org.apache.commons.httpclient.URI;

/**
 * Receives what the web robot reports about each document it tries to retrieve.
 */
public interface HttpToolCallback {

    /**
     * Reports one retrieval.
     * @param uri the requested document
     * @param depth the link depth of the document (0: the start document)
     * @param status the HTTP status, or a negative value when no response came
     *        (HttpDocument.STATUS_UNKNOWN_HOST for an unknown host)
     * @param size the document's size in bytes (0 if not known)
     */
    void documentRetrieved(URI uri, int depth, int status, long size);
}
