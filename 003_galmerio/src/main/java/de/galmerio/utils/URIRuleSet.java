package de.galmerio.utils;

/**
 * Interface for Bot filter to test against given URL
 * See: RegExpURIRuleSet
 *
 */
public interface URIRuleSet {

    /**
     * Checks the URL against specified rule set.
     * @param uri URL to be crawled
     * @return <code>boolean</code> true if the URL must be crawled; false otherwise
     * @throws org.apache.commons.httpclient.URIException if an element of the URL can't be obtained
     */
    public boolean checkURL(org.apache.commons.httpclient.URI uri) throws org.apache.commons.httpclient.URIException;

    
}
