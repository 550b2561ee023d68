/*
 * Exercises static Utils helpers for URLs, domain lists, number formatting and string cutting, and
 * runs isValidURL against a live TestSite and again after the site is closed. The expected values
 * pin down the rules. Domains lose the scheme, letter case and subdomains. getURLHost needs a
 * protocol. An empty include list admits every domain, and a null exclude list excludes none.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galmerio.http.TestSite;
import java.net.MalformedURLException;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class UtilsURLTest {

    @Test
    public void splitsAndRewritesUrls() throws Exception {
        // Leading space, upper case, www and the sub label are all dropped, leaving the last two
        // labels.
        assertEquals("example.org", Utils.getDomainFromURL(" HTTP://WWW.Sub.Example.ORG/a/b.html"));
        assertEquals("example.org", Utils.getDomainFromURL("www.example.org"));
        assertEquals("localhost", Utils.getDomainFromURL("localhost/x"));
        assertEquals("http://h/a/", Utils.getUpperDir("http://h/a/b/"));
        assertEquals("http://h/", Utils.getUpperDir("http://h/"));
        // The file name is cut off to leave its directory with a trailing slash, and a URL without
        // a path stays as it is.
        assertEquals("http://h.org/a/", Utils.prepareLinkForAddSubLink("http://h.org/a/b.html"));
        assertEquals("http://h.org", Utils.prepareLinkForAddSubLink("http://h.org"));
        assertTrue(Utils.isExternalURL("www.x.org"));
        assertFalse(Utils.isExternalURL("/a.html"));
        // Each space in both path segments becomes %20.
        assertEquals("http://h/a%20b/c%20d.html", Utils.encodedUrl("http://h/a b/c d.html"));
        assertEquals("h.example.org", Utils.getURLHost("http://h.example.org:8080/x"));
        try {
            Utils.getURLHost("h.example.org/x");
            // This AssertionError is not a MalformedURLException, so it escapes the catch and
            // fails the test.
            throw new AssertionError("no protocol accepted");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void matchesDomainLists() {
        List<String> list = List.of("b.net", "http://www.a.example.org/x");
        // Entries may be full URLs, and they are matched by their domain without regard to case.
        assertTrue(Utils.isDomainIncluded("Example.org", list));
        assertFalse(Utils.isDomainIncluded("c.com", list));
        assertTrue(Utils.isDomainIncluded("c.com", Collections.emptyList()));
        assertTrue(Utils.isDomainExcluded("b.net", list));
        assertFalse(Utils.isDomainExcluded("c.com", null));
    }

    @Test
    public void formatsNumbersAndCutsStrings() {
        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // The separator comes from the default locale, and the output has no grouping and exactly
        // two decimals: 1234.5 gives 1234 and 50, and 0.125 gives 0 and 12, not 13.
        assertEquals("1234" + sep + "50", Utils.formatNumber(1234.5));
        assertEquals("0" + sep + "12", Utils.formatNumber(0.125));
        assertEquals("NaN", Utils.formatNumber(Double.NaN));
        // At most n chars are kept, and shorter strings come back unchanged.
        assertEquals("abc", Utils.subString("abcdef", 3));
        assertEquals("ab", Utils.subString("ab", 5));
    }

    @Test
    public void checksUrlsByResponseCode() throws Exception {
        TestSite closed;
        try (TestSite site = new TestSite()) {
            assertTrue(Utils.isValidURL(site.url("/index.html"), true));
            assertFalse(Utils.isValidURL(site.url("/missing.html"), false));
            // The reference outlives the try block, so the URL built from it points at a port that
            // is no longer served.
            closed = site;
        }
        // connection refused
        assertFalse(Utils.isValidURL(closed.url("/index.html"), false));
        // A host under .invalid never resolves, so the check fails without any connection.
        assertFalse(Utils.isValidURL("http://no-such-host.invalid/", false));
    }
}
