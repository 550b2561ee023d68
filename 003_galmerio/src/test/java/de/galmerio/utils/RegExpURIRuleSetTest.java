/*
 * Builds RegExpURIRuleSet from rule text made of lines "allow|deny scope regex", where '#'
 * comments and blank lines are skipped. It covers the scopes host, extension, path, protocol and
 * domain. Malformed lines must raise IOException, and the file also checks RegExpRule's
 * domain-list helpers.
 */
package de.galmerio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.httpclient.URI;
import org.junit.Test;

public class RegExpURIRuleSetTest {

    private static boolean check(RegExpURIRuleSet rules, String url) throws Exception {
        return rules.checkURL(new URI(url, true));
    }

    @Test
    public void rulesFromTextAllowAndDenyPerScope() throws Exception {
        RegExpURIRuleSet rules = new RegExpURIRuleSet(new StringReader(
            "# crawl rules\n"
            + "\n"
            + "allow host 127\\.0\\.0\\.1\n"
            + "deny extension PDF\n"
            + "deny path ^/private/\n"
            + "allow protocol ^http$\n"
            + "deny domain example.org\n"));
        assertTrue(check(rules, "http://127.0.0.1:8080/a.html"));
        assertFalse(check(rules, "http://localhost:8080/a.html"));      // not in the host allow list
        assertFalse(check(rules, "http://127.0.0.1/doc.pdf"));          // extension, any case
        assertFalse(check(rules, "http://127.0.0.1/private/s.html"));   // path
        // The path rule is anchored with ^, so /private/ further down the path passes.
        assertTrue(check(rules, "http://127.0.0.1/public/private/s.html"));
        assertFalse(check(rules, "https://127.0.0.1/a.html"));          // protocol
        assertFalse(check(rules, "javascript:void(0)"));

        RegExpURIRuleSet domains = new RegExpURIRuleSet(new StringReader("deny domain example.org\n"));
        // A domain rule matches the domain itself and its subdomains in any case. It does not
        // match a host that only ends in the same letters.
        assertFalse(check(domains, "http://www.example.org/"));
        assertFalse(check(domains, "http://EXAMPLE.org/"));
        assertTrue(check(domains, "http://badexample.org/"));
    }

    @Test
    public void allowRuleReplacesDenyRulesOfItsScope() throws Exception {
        RegExpURIRuleSet rules = new RegExpURIRuleSet(new StringReader(
            "deny host ^localhost$\nallow host ^127\\.\ndeny host ^127\\.0\\.0\\.2$\n"));
        assertTrue(check(rules, "http://127.0.0.2/"));   // the later deny rule is dropped
        assertFalse(check(rules, "http://localhost/"));  // rejected by the allow list only
    }

    @Test
    public void badRuleLinesAreIOExceptions() throws Exception {
        // Lines with no regex, with an unknown verb, with an unknown scope and with one token too
        // many.
        String[] bad = {"allow url", "permit url .*", "allow colour red", "allow url a b"};
        for (String line : bad) {
            try {
                new RegExpURIRuleSet(new StringReader("# rules\n" + line + "\n"));
                fail("IOException expected for: " + line);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
            }
        }
    }

    @Test
    public void isInDomain() throws Exception {
        // Domain lists take ';' or ',' separators with spaces around entries. A null list matches
        // nothing.
        assertTrue(RegExpRule.isInDomain("http://www.example.org/a.html", "example.net;example.org"));
        assertTrue(RegExpRule.isInDomain("http://example.org/", "example.org"));
        assertTrue(RegExpRule.isInDomain("http://www.example.org/", "example.net, example.org"));
        assertFalse(RegExpRule.isInDomain("http://badexample.org/", "example.org"));
        assertFalse(RegExpRule.isInDomain("http://www.example.org/", null));
        // Gives 1 when the host lies in the second listed domain and 0 when it lies in none.
        assertEquals(1, RegExpRule.isInDomainN("http://a.b.example.org/", "x.com,example.org"));
        assertEquals(0, RegExpRule.isInDomainN("http://example.com/", "example.org"));
    }
}
