package de.galmerio.utils;

import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Rule matching a pattern against an element of a URL.<br/>
 */
public class RegExpRule {

	/**
	 * A constant that stands for <i>"whole URL"</i>. Used as a scope for matching.
	 */
	public static final int URL_WHOLE = 0;
	/**
	 * A constant that stands for <i>"protocol"</i>. Used as a scope for matching.
	 */
	public static final int URL_PROTOCOL = 1;
	/**
	 * A constant that stands for <i>"host"</i>. Used as a scope for matching.
	 */
	public static final int URL_HOST = 2;
	/**
	 * A constant that stands for <i>"port"</i>. Used as a scope for matching.
	 */
	public static final int URL_PORT = 3;
	/**
	 * A constant that stands for <i>"path"</i>. Used as a scope for matching.
	 */
	public static final int URL_PATH = 4;
	/**
	 * A constant that stands for <i>"extension of the URL resource"</i>. Used as a scope for matching.
	 */
	public static final int URL_EXTENSION = 5;
	/**
	 * A constant that stands for <i>"query"</i>. Used as a scope for matching.
	 */
	public static final int URL_QUERY = 6;
	/**
	 * A constant that stands for <i>"domain name"</i>. Used as a scope for matching.
	 */
	public static final int URL_DOMAIN = 7;
	
	//property 'allow'
	private boolean allow = true;
	//property 'scope'
	private int scope = URL_WHOLE;
	/*
	  Is the result of the matching with the regular expression used? or it just skipped.
	*/
	private boolean processingAllowed = true;
	
	//property 'pattern'
	String pattern;
	
	/** 
	 * Constuctor
	 * 
	 * @param pattern - the pattern (not regexp) to be checked for
	 * @param allow - matching pattern is allowed/forbidden
	 * @param scope - matching pattern scope (see URL_XXX constants)
	 */
	public RegExpRule(String pattern, boolean allow, int scope) throws IOException {
		setPattern(pattern);
		setAllow(allow);
		setScope(scope);
	}	
	
	/*
	 * returns true if matched pattern is allowed, falso otherwise
	 */
	public boolean getAllow() {
		return allow;
	}
	
	/*
	 * sets matched pattern allowance
	 */
	public void setAllow(boolean allow) {
		this.allow = allow;
	}	
	
	/**
	 * @return the scope of matching pattern (i.e. if it is against path, host, etc.)
	 */
	public int getScope() {
		return scope;
	}
	
	/**
	 * Sets scope of matching pattern
	 *  
	 * @param scope - one of the URL_XXX constants
	 */
	public void setScope(int scope) throws IOException {
		switch(scope) {
			case URL_WHOLE:
			case URL_PROTOCOL:
			case URL_HOST:
			case URL_PORT:
			case URL_PATH:
			case URL_EXTENSION:	
			case URL_QUERY:
			case URL_DOMAIN:
				this.scope = scope;
				break;
			default:
				// Only the eight URL_XXX values 0..7 are accepted; the constructor passes this
				// exception on.
				throw new IOException("The value of the regular expression's scope is illegal: " + scope);
		}
	}
	
	/**
	 * @return is the result of the matching with the regular expression used?
	 */
	public boolean getProcessingAllowed() {
		// A forbidding rule never reports processing as allowed, whatever the flag says.
		return this.processingAllowed && allow;
	}	
	
	/**
	 * Iformation about that is the result of the matching with the regular expression used or it just is skipped
	 *     
	 * @param processingAllowed
	 */
	public void setProcessingAllowed(boolean processingAllowed) {
		this.processingAllowed = processingAllowed;
	}

	/*
	 * @return matched pattern
	 */
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * Sets matched pattern
	 * 
	 * @param	pattern
	 */
	public void setPattern(String pattern) {
     	this.pattern = pattern;			
	}
	
	/**
	 * @param	url
	 * @return	extension of URL's resource (if any).
	 * 			returns null if the given URL contains a query ('?') or the word 'cgi';
	 * 			performs getting a word after last '.' of the path otherwise. 
	 */
	protected String getExtension(URL url) {
			
		String urlString = url.toString();
		
		boolean exitFlag = false;
		
		// '?' or "cgi" anywhere in the whole URL string, host included, means no extension.
		exitFlag = exitFlag || (urlString.indexOf('?') >= 0);
		exitFlag = exitFlag || (urlString.indexOf("cgi") >= 0);
			
		if (exitFlag) return null;
			
		String path = url.getPath();
		String extension = null;
	
		int pos = path.lastIndexOf('.');
		// A path without a dot has no extension.
		if (pos < 0) return null; 
			
		extension = path.substring(pos + 1);
		// The last dot was in a directory name, e.g. "/a.b/c" gives "b/c". A trailing dot yields
		// "".
		if (extension.indexOf('/') >= 0) return null;
			
		return extension;
	}	
	
	/**
	 * Converts the matching scope to URL's element
	 * 
	 * @param	url
	 * @return	rule's scope
	 */
	private String getURLElement(URL url){
		switch(scope){
			case URL_WHOLE:
				return url.toString();
			case URL_PROTOCOL:
				return url.getProtocol();
			case URL_HOST:
			case URL_DOMAIN:
				return url.getHost();
			case URL_PORT:
				// An URL without an explicit port reports -1 here.
				return String.valueOf(url.getPort());
			case URL_PATH:
				return url.getPath();
			case URL_EXTENSION:
				return getExtension(url);
			case URL_QUERY:
				return url.getQuery();
		}								
		return null;
	}
	
	/**
	 * Checks if the pattern matches parts of rule's scope
	 * 
	 * @param	url
	 * @return	true or false
	 */
	public boolean matchesPartially(URL url) {
		// For domains, partial matching is the same suffix match as matches().
		if(scope==URL_DOMAIN)
			return matches(url);
		String ruleElement = getURLElement(url);
		if(ruleElement == null) return false; 
		// partial matching is not implemented for other scopes
		return false;
	}

	/**
	 * Checks if the pattern matches matches the rule's scope
	 * 
	 * @param	url
	 * @return	true or false
	 */
	public boolean matches(URL url) {
		if(scope==URL_DOMAIN) {
			String host = url.getHost();
			int hostLength = host.length();
			String pattern = this.pattern;
			int patternLength = pattern.length();
			// A host shorter than the pattern cannot end with it.
			if(hostLength < patternLength) return false;
			// Equal lengths are compared directly, because the suffix check would compute pos -1.
			if(host.length() == pattern.length()) return host.equalsIgnoreCase(pattern);
			int pos = hostLength - patternLength - 1;
			return (host.charAt(pos) == '.') && host.substring(pos + 1).equalsIgnoreCase(pattern);
		}
		// getExtension may return null, and equalsIgnoreCase(null) is false, so a URL without an
		// extension never matches.
		if(scope==URL_EXTENSION) return pattern==null ? false : pattern.equalsIgnoreCase(getExtension(url));
		String ruleElement = getURLElement(url);
		if(ruleElement == null) return false; 
		// matching is not implemented for other scopes
		return false;
	}

	/**
	 * A function determining whether a url is in a list of domains. 
	 * The domains may be separated by ";" or ",".
	 * 
	 * @param urlString - the url to match
	 * @param domains - the domains
	 * @throws Exception 
	 */
	public static boolean isInDomain(String urlString, String domains) throws Exception {
		boolean ok = false;
		// A null URL or domain list gives false without parsing anything.
		if(domains != null && urlString != null) {
			// Either separator may be used; empty entries such as ",," are skipped.
			StringTokenizer st = new StringTokenizer(domains, ";,");
			String token = null;
			// A malformed urlString throws here.
			URL url = new URL(urlString);
			RegExpRule rule = null;
			// One rule is reused; its null pattern is replaced before every match.
			rule = new RegExpRule(token, true, RegExpRule.URL_DOMAIN);
			while(st.hasMoreTokens()) {
				token = st.nextToken();
				rule.setPattern(token);
				// Stops at the first matching domain, leaving ok true.
				if(ok = rule.matches(url)) break;
			}
		}
		return ok;
	}

	/**
	 * A function determining whether a url is in a list of domains. 
	 * The domains may be separated by ";" or ",".
	 * Returns 1 if true and 0 if false
	 * 
	 * @param urlString - the url to match
	 * @param domains - the domains
	 * @throws Exception 
	 */
	public static int isInDomainN(String urlString, String domains) throws Exception {
		return isInDomain(urlString, domains) ? 1 : 0;
	}

	
	/**
	 * Tests this RegExp.
	 * @param args no arguments
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Prints true, since the host ends with ".sample-site.example".
		System.out.println(isInDomain("http://www.sample-site.example", "sample-site.example,other-site.example"));
	}

}
