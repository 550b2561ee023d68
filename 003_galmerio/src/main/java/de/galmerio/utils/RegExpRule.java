package de.galmerio.utils;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.URI;
import org.apache.regexp.RE;

/**
 * This class contains a Regular Expression and an allow/deny flag.
 * The Regular Expression is applied to one of the parts from which a URL consists.: 
 * URL_whole, URL_protocol, URL_host, URL_port, URL_Path
 * When 'URL_whole' is chosen as 'scope' of the regular expression, the whole URL is parsed by the expression.
 * When 'URL_protocol' is chosen as 'scope', only the protocol part of the URL (e.g.: http, ftp) is parsed.
 * When 'URL_host' is chosen as 'scope', only the host part of the URL is parsed.
 * When 'URL_port' is chosen as 'scope', only the port part of the URL is parsed.
 * When 'URL_path' is chosen as 'scope', only the path part of the URL is parsed.
 * 
 */
public class RegExpRule 
{
    /**
     * Values 0 to 7 are the only scopes setScope accepts. The reader in RegExpURIRuleSet maps its
     * scope keywords onto them.
     */
    public static final int URL_WHOLE = 0;
    public static final int URL_PROTOCOL = 1;
    public static final int URL_HOST = 2;
    public static final int URL_PORT = 3;
    public static final int URL_PATH = 4;
    public static final int URL_EXTENSION = 5;
    public static final int URL_QUERY = 6;
    public static final int URL_DOMAIN = 7;

    /** if true, allow URL; if false, refuse URL */
    private boolean allow = true; 

    /** scope of URL string to check against regexp */
    private int scope = URL_WHOLE;  

    /**
     * Processing flag; processing is only allowed if this flag and the allow flag are both set.
     */
    private boolean processingAllowed = true;

    /** string representation of pattern */
    private String pattern; 

    /** compiled pattern */
    private RE expression; 

        

    /**
     * The pattern is compiled for every scope, including domain and extension where only the plain
     * string is compared, so those values must also be valid regex syntax.
     */
    public RegExpRule(String regExp, boolean isAllowed, int scope) throws IOException {
        setPattern(regExp);
        setAllow(isAllowed);
        setScope(scope);
    }

    /**
     * @return whether the URL specified by this regular expression will be crawled.
     */
    public boolean getAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    /**
     * @return Returns the Scope.
     */
    public int getScope() {
        return this.scope;
    }

    /**
     * Sets the scope value for this rule
     * @param newScope one of the URL_* scope constants
     * @throws IOException if the scope value is illegal
     *  
     */
    public void setScope(int newScope) throws IOException {
        if (newScope == URL_WHOLE || newScope == URL_PROTOCOL || newScope == URL_PATH || newScope == URL_HOST || newScope == URL_PORT || newScope == URL_EXTENSION || newScope == URL_QUERY || newScope == URL_DOMAIN) {
            this.scope = newScope;
        } else {
            throw new IOException("The value of the regular expression's scope is illegal: " + newScope);
        }
    }

    /**
     * @return Returns the processingAllowed.
     */
    public boolean getProcessingAllowed() {
        // A deny rule never reports processing as allowed, whatever processingAllowed holds.
        if (!processingAllowed || !allow) {
            return false;
        }

        return true;
    }

    /**
     * @param processingAllowed The processingAllowed to set.
     */
    public void setProcessingAllowed(boolean processingAllowed) {
        this.processingAllowed = processingAllowed;
    }

    /**
     * @return Returns the pattern.
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * 
     * Set the pattern of this rule.
     * @param regExp the regular expression to compile
     */
    public void setPattern(String regExp) throws org.apache.regexp.RESyntaxException {
        // Compiling before assigning means a syntax error leaves the previous pattern and
        // expression in place and still in agreement.
        this.expression = new RE(regExp);
        this.pattern = regExp;
    }

    /**
     * @param u the URL from which the element belonging to this rule's scope is extracted
     */
    private String getURLElement(URI u) throws org.apache.commons.httpclient.URIException {
        // Domain scope extracts the host just like host scope. Only matches() treats it
        // differently.
        switch(this.scope) {
            case URL_WHOLE :
                return u.toString();
            case URL_PROTOCOL :
                return u.getScheme();
            case URL_HOST :
                return u.getHost();
            case URL_PORT :
                return String.valueOf(u.getPort());
            case URL_PATH :
                return u.getPath();
            case URL_EXTENSION :
                return de.galmerio.http.HttpTool.getExtension(u);
            case URL_QUERY :
                return u.getQuery();
            case URL_DOMAIN :
                return u.getHost();
            default :
                return null;
        }
    }

    /**
     * 
     * @return true if the URL 'u' is partially or totally matched by the receiver reg-ex rule.
     */
    public boolean matchesPartially(URI u) throws org.apache.commons.httpclient.URIException {
        // URL_DOMAIN pertains to the string matching group.
        // Therefore, partial matching has the same outcome as total matching.
        if (this.scope == URL_DOMAIN) {
            return matches(u);
        }

        // RE.match finds the pattern anywhere in the element unless it is anchored, so partial
        // matches succeed here.
        String test = getURLElement(u);
        if (test == null) {
            return false;
        }

        return expression.match(test);
    }

    /**
     * Returns true if the URL 'u' is totally matched by the receiver reg-ex rule.
     */
    public boolean matches(URI u) throws org.apache.commons.httpclient.URIException {
        return this.matches(u, null);
    }

    /**
     * Returns true if the URL 'u' is totally matched by the receiver reg-ex rule.
     */
    public boolean matches(URI u, String s) throws org.apache.commons.httpclient.URIException {
        // A non-null s replaces the element that would otherwise be taken from u.
        if (this.scope == URL_DOMAIN) {
            String test = null;
            try {
                // host to be tested against URL matching rules
                test = (s != null) ? s : u.getHost();
                // A URL without a host never matches a domain rule.
                if (test == null) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            // test and regex have to be treated as host
            final int inLength = test.length();
            final String searchIn = test;
            final String searchPattern = this.pattern;
            final int searchLength = searchPattern.length();
            // test url has to be at least as long as search host
            if (inLength < searchLength) {
                // A pattern longer than the host cannot be a suffix of it.
                return false;
            }
            // if the test host and regex host have the same length,
            // they have to be equal
            if (test.length() == searchPattern.length()) {
                // With equal lengths the whole host must equal the pattern, ignoring case.
                return test.equalsIgnoreCase(searchPattern);
            }

            // if test host is longer, it can be used if it is a suffix
            // go past the prefix of the tested string
            final int max = inLength - searchLength - 1;
            final char preSuffixChar = searchIn.charAt(max);
            // if there isn't a '.' between the prefix/suffix boundary,
            // nothing can be gained from further evaluation
            if (preSuffixChar == '.' && searchIn.substring(max + 1).equalsIgnoreCase(this.pattern)) {
                return true;
            } else {
                return false;
            }
        } else if (this.scope == URL_EXTENSION) {
            // Extension rules use case-insensitive string equality, not the regex, so "HTML"
            // matches "html". A null extension never matches.
            return (this.pattern == null ? false : pattern.equalsIgnoreCase(s != null ? s : de.galmerio.http.HttpTool.getExtension(u)));
        } else {
            // in case String parameter not passed
            String test = (s != null) ? s : getURLElement(u);
            // A URL with no such element, such as no query, never matches.
            if (test == null) {
                return false;
            }

            return expression.match(test);
        }
    }

    /**
     * Checks whether the URL passed as parameter belong to the domains specified.
     * @param urlString String containing the URL
     * @param domains String containing a list of domain name(s). Domain names are separated by "," or ";"
     * @return true if <i>url</i> belongs to one of the <i>domains</i> listed.
     * @exception Exception
     */
    public static boolean isInDomain(String urlString, String domains) throws Exception {
        // param check
        if (domains == null || urlString == null) {
            // Empty input or no tokens yields false.
            return false;
        }

        // determine domains list
        StringTokenizer st = new StringTokenizer(domains, ";,");
        String domain = null;

        // create a URI for the <i>urlString</i>
        URI uri = new URI(urlString, true);

        // check whether <i>uri</i> is in one of the domains in the list;
        // the rule is created with the first domain since a null pattern can't be compiled
        RegExpRule rule = null;
        boolean matches = false;
        while (st.hasMoreTokens()) {
            // Tokens are trimmed, so "a.org, b.org" yields "b.org".
            domain = st.nextToken().trim();
            if (rule == null) {
                // One rule is reused; each later domain recompiles its pattern.
                rule = new RegExpRule(domain, true, URL_DOMAIN);
            } else {
                rule.setPattern(domain);
            }
            matches = rule.matches(uri);
            // The first matching domain decides; later domains are not tried.
            if (matches) {
                break;
            }
        }

        // return result
        return matches;
    }

    /**
     * Same as isInDomain, but returns 1 if true and 0 if false.
     * @param urlString String containing the URL
     * @param domains String containing a list of domain name(s). Domain names are separated by "," or ";"
     * @exception Exception
     */
    public static int isInDomainN(String urlString, String domains) throws Exception {
        return isInDomain(urlString, domains) ? 1 : 0;
    }
}
