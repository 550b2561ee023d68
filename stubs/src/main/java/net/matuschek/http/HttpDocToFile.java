/*
 * Stand-in for a class of an outside web-robot library that no registry serves. Written from
 * its callers in this project (de.galmerio.webcrawler.Crawler); holds only what they use.
 */
package net.matuschek.http;

import de.galmerio.document.DocManagerImpl;
import de.galmerio.http.HttpDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.URI;

/**
 * Document manager that writes each document into a file under the storage folder:
 * &lt;storage folder&gt;/&lt;host&gt;/&lt;path&gt;, a path ending in '/' as its index.html.
 * A document whose content is not to be stored gives an empty file.
 */
public class HttpDocToFile extends DocManagerImpl {

    private File storageDir;

    public HttpDocToFile(String storageDirectory) {
        storageDir = new File(storageDirectory);
    }

    protected void storeDocument(HttpDocument doc, boolean withContent) throws Exception {
        URI uri = doc.getFinalURI();
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        if (path.endsWith("/")) {
            path += "index.html";
        }
        File file = new File(new File(storageDir, uri.getHost()), path);
        File root = storageDir.getCanonicalFile();
        if (!file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Document " + uri + " would be stored outside " + root);
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (withContent) {
                out.write(doc.getContent());
            }
        } finally {
            out.close();
        }
        log.info("Stored " + uri + " as " + file);
    }
}
