package de.galmerio.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.URI;

/**
 * Implements the URL filter. Rule set configuration is obtained from a reader.
 * Disjoint sets of rules are managed according to the URL scope to which they are to be applied.
 * 
 *
 */
public class RegExpURIRuleSet implements URIRuleSet {
	/**
	 * List of rules to be applied to the whole URL string.
	 * To be evaluated first.
	 */
	private List wholeURLRules;

	/**
	 * List of rules to be applied to the protocol part of the URL
	 */
	private List protocolRules;

	/**
	 * List of rules to be applied to the host part of the URL
	 */
	private List hostRules;

	/**
	 * List of rules to be applied to the port part of the URL
	 */
	private List portRules;

	/**
	 * List of rules to be applied to the path part of the URL
	 */
	private List pathRules;

	/**
	 * List of rules to be applied to the extension part of the URL
	 */
	private List extensionRules;

	/**
	 * List of rules to be applied to the query part of the URL
	 */
	private List queryRules;

	/**
	 * List of rules to be applied to the domain part of the URL
	 */
	private List domainRules;

	public Connection dbConn;

	public RegExpURIRuleSet() {
	}

	/**
	 * Reads the rules (they appear each one in the format: <allow/deny>
	 * <url/protocol/host/port/path/extension> <regular expression> (e.g.: allow
	 * url .*example.example.*) from a buffered reader.
	 * @param urlfilterReader reader supplying the rule lines
	 */
	public RegExpURIRuleSet(Reader urlfilterReader) throws Exception {
		this();
		BufferedReader in = new BufferedReader(urlfilterReader);
		String line = "";
		int linenum = 0;

		// Line starts as "" so the loop is entered. The null from readLine is skipped by the
		// continue and then ends the loop.
		while (line != null) {
			line = in.readLine();
			// Blank and comment lines are counted too, so error messages name the real line in the
			// input.
			linenum++;
			// Only a '#' in the very first column marks a comment.
			if (line == null || line.trim().equals("") || line.startsWith("#")) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line);
			// Fields are split on whitespace, so a regular expression cannot contain spaces.
			if (st.countTokens() != 3) {
				throw new IOException("RegExpURLCheck: input file's line " + linenum + " doesn't consist of 3 fields");
			}
			String allowStr = st.nextToken();
			String scopeStr = st.nextToken();
			String expression = st.nextToken();
			boolean allow = true;
			if (allowStr.equalsIgnoreCase("allow")) {
				allow = true;
			} else if (allowStr.equalsIgnoreCase("deny")) {
				allow = false;
			} else {
				throw new IOException("RegularExpression spec error: first token in line " + linenum + " has to be either 'allow', or 'deny'");
			}
			int scopeCode;
			if (scopeStr.equalsIgnoreCase("url")) {
				scopeCode = RegExpRule.URL_WHOLE;
			} else if (scopeStr.equalsIgnoreCase("protocol")) {
				scopeCode = RegExpRule.URL_PROTOCOL;
			} else if (scopeStr.equalsIgnoreCase("host")) {
				scopeCode = RegExpRule.URL_HOST;
			} else if (scopeStr.equalsIgnoreCase("port")) {
				scopeCode = RegExpRule.URL_PORT;
			} else if (scopeStr.equalsIgnoreCase("path")) {
				scopeCode = RegExpRule.URL_PATH;
			} else if (scopeStr.equalsIgnoreCase("extension")) {
				scopeCode = RegExpRule.URL_EXTENSION;
			} else if (scopeStr.equalsIgnoreCase("query")) {
				scopeCode = RegExpRule.URL_QUERY;
			} else if (scopeStr.equalsIgnoreCase("domain")) {
				scopeCode = RegExpRule.URL_DOMAIN;
			} else {
				throw new IOException("RegularExpression spec error: second token in line " + linenum + " has to be either 'url', or 'protocol', or 'host', or 'port', or 'path', or 'query'");
			}
			addRule(expression, allow, scopeCode);
		}
	}

	/**
	 * @return an rule list of designated type.
	 */
	private List getRulesList(int iType) throws Exception {
		// Lists are created on first use. A null list means no rule of that scope exists, and
		// checkURL then skips that scope entirely.
		switch (iType) {
			case RegExpRule.URL_WHOLE :
				if (this.wholeURLRules == null) {
					this.wholeURLRules = new ArrayList();
				}
				return this.wholeURLRules;

			case RegExpRule.URL_PROTOCOL :
				if (this.protocolRules == null) {
					this.protocolRules = new ArrayList();
				}
				return this.protocolRules;

			case RegExpRule.URL_HOST :
				if (this.hostRules == null) {
					this.hostRules = new ArrayList();
				}
				return this.hostRules;

			case RegExpRule.URL_PORT :
				if (this.portRules == null) {
					this.portRules = new ArrayList();
				}
				return this.portRules;

			case RegExpRule.URL_PATH :
				if (this.pathRules == null) {
					this.pathRules = new ArrayList();
				}
				return this.pathRules;

			case RegExpRule.URL_EXTENSION :
				if (this.extensionRules == null) {
					this.extensionRules = new ArrayList();
				}
				return this.extensionRules;

			case RegExpRule.URL_QUERY :
				if (this.queryRules == null) {
					this.queryRules = new ArrayList();
				}
				return this.queryRules;

			case RegExpRule.URL_DOMAIN :
				if (this.domainRules == null) {
					this.domainRules = new ArrayList();
				}
				return this.domainRules;

			default :
				throw new Exception("Unknown scope specified for rule.");
		}
	}

	/**
	 * Adds single rules to the rule list.
	 */
	public void addRule(String regExp, boolean allow, int scope) throws Exception {
		List ruleSet = getRulesList(scope);

		if (allow) {
			// Keeps each list homogeneous. Adding deny a, deny b, allow c leaves [c]; a later deny
			// d is dropped. The first element therefore tells the type of the whole list.
			if (ruleSet.size() > 0 && ((RegExpRule) ruleSet.get(0)).getAllow() == false) {
				// if first rule is a deny rule, then clear entire rules list
				ruleSet.clear();
			}
		} else {
			// allow rules already in the list take precedence: the deny rule is ignored
			if (ruleSet.size() > 0 && ((RegExpRule) ruleSet.get(0)).getAllow() == true) {
				return; 
			}
		}

		ruleSet.add(new RegExpRule(regExp, allow, scope));
	}

	/**
	 * Checks whether the URL u matches its set of rules.
	 * @return true if the URL u matches its set of rules.
	 */
	private boolean matchURI(URI u, List rules, String urlElement) throws org.apache.commons.httpclient.URIException {
		ListIterator iterator = rules.listIterator();
		RegExpRule rule;

		while (iterator.hasNext()) {
			rule = (RegExpRule) iterator.next();
			if (rule.matches(u, urlElement)) {
				// The first matching rule decides. No match yields false.
				return rule.getAllow();
			}
		}
		return false;
	}

	
	/**
	 * 
	 * Checks whether the URL 'u' must be rejected when tested against the rules set.
	 * @param u the URL tested
	 * @param listOfRules list of rules to be applied to the URL 'u'
	 * @param urlElementToTest the element of 'u' to be tested against 'listOfRules'. 
	 * If 'urlElementToTest' is null, this part of 'u' is extracted from 'u', and then tested.
	 * @return true if the ULR must be rejected (if it is rejected by the rules list 'listOfRules', false otherwise.
	 */
	private boolean uriMustBeRejected(URI u, List listOfRules, String urlElementToTest) throws org.apache.commons.httpclient.URIException 
    {
		boolean typeOfRulesInList = false;
		ListIterator iterator = listOfRules.listIterator();
		RegExpRule rule;

		while (iterator.hasNext()) {
			rule = (RegExpRule) iterator.next();
			// Relies on the list holding only allow or only deny rules, as addRule ensures.
			typeOfRulesInList = rule.getAllow();
			if (rule.matches(u, urlElementToTest)) {
				if (!typeOfRulesInList) { // deny rule
					return true;
				} else { // accept rule
					return false;
				}
			}
		}

		// in case none of the rules in the list applies to 'u', the response depends on the rule list's rules type
		// accept rules: rejected; deny rules: accepted
		return typeOfRulesInList;
	}

	/**
	 * Checks whether the URL 'u' must be crawled according to the rules.
	 * @param u the URL to be checked
	 * @return true if the URL must be crawled; false otherwise
	 */
	public boolean checkURL(URI u) throws org.apache.commons.httpclient.URIException {
		String url_Str = u.toString();
		try{
			// Every URL is counted before filtering. A failure to count is ignored so it cannot
			// stop the check.
			de.galmerio.document.DBLogger.incFoundDocuments();
		}catch(Exception e){
			
		}
		// Case-sensitive prefix check, made before any rule is applied.
		if(url_Str != null && url_Str.startsWith("javascript")){
			return false;			
		}else{
		// test the whole URL
		if (wholeURLRules != null && uriMustBeRejected(u, wholeURLRules, u.toString())) {
			// Scopes are tested in this fixed order; the first scope that rejects ends the check.
			return false;
		}

		// test the protocol part
		if (protocolRules != null && uriMustBeRejected(u, protocolRules, u.getScheme())) {
			return false;
		}

		// test the host part
		if (hostRules != null) {
			try {
				String host = u.getHost();
				if (host == null) {
					// When host rules exist, a URL without a host is rejected. So is one whose
					// host cannot be read.
					return false;
				}
				if (uriMustBeRejected(u, hostRules, host)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}

		// test the port part
		if (portRules != null && uriMustBeRejected(u, portRules, String.valueOf(u.getPort()))) {
			return false;
		}

		// test the path part
		if (pathRules != null && uriMustBeRejected(u, pathRules, u.getPath())) {
			return false;
		}

		// test the extension part
		if (extensionRules != null && uriMustBeRejected(u, extensionRules, de.galmerio.http.HttpTool.getExtension(u))) {
			return false;
		}

		// test the query part
		if (queryRules != null && uriMustBeRejected(u, queryRules, u.getQuery())) {
			// A null query is passed on as null and never matches. An allow list for queries
			// therefore rejects URLs that have no query.
			return false;
		}

		// test the domain part
		if (domainRules != null && uriMustBeRejected(u, domainRules, u.getHost())) {
			try {
				String host = u.getHost();
				if (host == null) {
					return false;
				}
				if (uriMustBeRejected(u, domainRules, host)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
		}
	}

	
}
