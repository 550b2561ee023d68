package de.galmerio.document;

import de.galmerio.http.HttpDocument;
import de.galmerio.utils.RegExpURIRuleSet;

import org.apache.log4j.Logger;

/**
 * Base of the document managers: the web robot hands each fetched document to
 * processDocument, which applies the size limits and the content URL rules and then lets the
 * subclass store the document, with its content only where the rules allow.
 */
public abstract class DocManagerImpl {

    protected static Logger log = Logger.getLogger(DocManagerImpl.class);

    private int minDocSize = 0;

    /** Negative number: no upper limit. */
    private int maxDocSize = -1;

    /** Rules for the URLs whose content is stored; null: the content of every document. */
    private RegExpURIRuleSet docUrlRules;

    public void setMinDocSize(int size) {
        minDocSize = size;
    }

    public void setMaxDocSize(int size) {
        maxDocSize = size;
    }

    public void setDocUrlRules(RegExpURIRuleSet rules) {
        docUrlRules = rules;
    }

    /**
     * Stores a fetched document if its size lies within the limits.
     * @return true if the document was stored, false if the size limits left it out
     * @throws Exception if the document could not be stored
     */
    public boolean processDocument(HttpDocument doc) throws Exception {
        long size = doc.getContentLength();
        if (size < minDocSize || (maxDocSize >= 0 && size > maxDocSize)) {
            log.info("Document " + doc.getFinalURI() + " not stored, size " + size
                + " is outside " + minDocSize + ".." + (maxDocSize >= 0 ? String.valueOf(maxDocSize) : ""));
            return false;
        }
        boolean withContent = doc.getContent() != null
            && (docUrlRules == null || docUrlRules.checkURL(doc.getFinalURI()));
        storeDocument(doc, withContent);
        return true;
    }

    /**
     * Stores one document.
     * @param withContent false if only the document's data and not its content is to be stored
     */
    protected abstract void storeDocument(HttpDocument doc, boolean withContent) throws Exception;

    /**
     * Releases what the manager holds; the robot calls it at the end of the crawl.
     */
    public void close() throws Exception {
    }
}
