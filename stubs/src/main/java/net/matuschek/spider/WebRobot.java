/*
 * Stand-in for a class of an outside web-robot library that no registry serves. Written from
 * its callers in this project (de.galmerio.webcrawler.Crawler); holds only what they use: a small
 * breadth-first robot built on the project's de.galmerio.http.HttpTool.
 */
package net.matuschek.spider;

import de.galmerio.document.DBLogger;
import de.galmerio.document.DocManagerImpl;
import de.galmerio.http.HttpDocument;
import de.galmerio.http.HttpException;
import de.galmerio.http.HttpTool;
import de.galmerio.utils.RegExpURIRuleSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.matuschek.http.HttpToolCallback;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;

/**
 * Crawls breadth-first from the start URI down to the maximal depth (the start document has
 * depth 0). Links are taken from the href and src attributes of HTML documents. A link is
 * followed when it leads to the start host or other hosts are allowed, and when the rules for
 * URIs to crawl accept it; robots.txt of each host is honoured unless ignored. Each retrieved
 * document that the rules for URIs to process accept goes to the document manager. The crawl
 * ends when no link is left or DBLogger's documents limit is reached.
 */
public class WebRobot {

    /** Crawl status: the crawl ran to its end (or to the documents limit). */
    public static final int CRAWL_OK = 0;
    /** Crawl status: the start document could not be retrieved. */
    public static final int CRAWL_START_FAILED = 1;
    /** Crawl status: the document manager failed to store a document. */
    public static final int CRAWL_STORE_FAILED = 2;
    /** Crawl status: the crawl has not ended normally (not run, or ended by an error). */
    public static final int CRAWL_ABORTED = 3;

    private static Logger log = Logger.getLogger(WebRobot.class);

    private static final Pattern LINK = Pattern.compile(
        "\\b(?:href|src)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    private HttpTool httpTool = new HttpTool("WebRobot", "");
    private HttpToolCallback callback;
    private DocManagerImpl docManager;
    private URI startURI;
    private String startReferrer = "-";
    private boolean ignoreRobotsTxt = false;
    private int sleepTime = 0;
    private int maxDepth = 1;
    private boolean walkToOtherHosts = true;
    private RegExpURIRuleSet rulesForURIsToCrawl;
    private RegExpURIRuleSet rulesForURIsToProcess;
    private int crawlStatus = CRAWL_ABORTED;

    /** Disallowed path prefixes per scheme, host and port. */
    private Map robotsRules = new HashMap();

    public void setDocManager(DocManagerImpl docManager) {
        this.docManager = docManager;
    }

    public void setHttpToolCallback(HttpToolCallback callback) {
        this.callback = callback;
        httpTool.setCallback(callback);
    }

    public void setUserAgent(String userAgent) {
        httpTool.setUserAgent(userAgent);
    }

    public void setFromAddress(String fromAddress) {
        httpTool.setFromAddress(fromAddress);
    }

    public void setStartReferrer(String referrer) {
        startReferrer = referrer;
    }

    public void setStartURI(URI uri) {
        startURI = uri;
    }

    public void setIgnoreRobotsTxt(boolean ignore) {
        ignoreRobotsTxt = ignore;
    }

    /**
     * @param seconds the wait after each retrieved document
     */
    public void setSleepTime(int seconds) {
        sleepTime = seconds;
    }

    public void setMaxDepth(int depth) {
        maxDepth = depth;
    }

    public void setWalkToOtherHosts(boolean walk) {
        walkToOtherHosts = walk;
    }

    public void setProxy(String host, int port) {
        httpTool.setProxy(host, port);
    }

    public void setProxyCredentials(String host, int port, String realm, String userName, String password) {
        httpTool.setProxyCredentials(host, port, realm, userName, password);
    }

    public void setProxyRules(RegExpURIRuleSet noProxyRules) {
        httpTool.setProxyRules(noProxyRules);
    }

    /**
     * @param millis the connection timeout in milliseconds (HttpTool takes whole seconds)
     */
    public void setHttpConnectionTimeout(int millis) {
        httpTool.setConnectionTimeout(toSeconds(millis));
    }

    /**
     * @param millis the request timeout in milliseconds (HttpTool takes whole seconds)
     */
    public void setHttpRequestTimeout(int millis) {
        httpTool.setRequestTimeout(toSeconds(millis));
    }

    public void setHttpHostCredentials(String host, int port, String realm, String userName, String password) {
        httpTool.setCredentials(host, port, realm, userName, password);
    }

    public void setRulesForURIsToCrawl(RegExpURIRuleSet rules) {
        rulesForURIsToCrawl = rules;
    }

    public void setRulesForURIsToProcess(RegExpURIRuleSet rules) {
        rulesForURIsToProcess = rules;
    }

    /**
     * @return CRAWL_OK, CRAWL_START_FAILED, CRAWL_STORE_FAILED or CRAWL_ABORTED
     */
    public int getCrawlStatus() {
        return crawlStatus;
    }

    /**
     * Runs the crawl. The crawl status tells how it ended.
     */
    public void run() throws Exception {
        crawlStatus = CRAWL_ABORTED;
        LinkedList queue = new LinkedList();
        Set seen = new HashSet();
        seen.add(startURI.toString());
        queue.add(new Object[] {startURI, Integer.valueOf(0), startReferrer});
        int limit = DBLogger.getDocumentsLimit();
        int retrieved = 0;
        boolean startFailed = false;
        boolean storeFailed = false;
        try {
            while (!queue.isEmpty()) {
                if (limit > 0 && retrieved >= limit) {
                    log.info("Documents limit " + limit + " reached");
                    break;
                }
                Object[] task = (Object[]) queue.removeFirst();
                URI uri = (URI) task[0];
                int depth = ((Integer) task[1]).intValue();
                if (!ignoreRobotsTxt && !isAllowedByRobotsTxt(uri)) {
                    log.info("robots.txt disallows " + uri);
                    continue;
                }

                log.debug("Retrieving " + uri + " (depth " + depth + ")");
                HttpDocument doc = null;
                try {
                    doc = httpTool.retrieveDocument(uri, (String) task[2], true);
                } catch (HttpException e) {
                    doc = e.getHttpDocument();
                    log.warn("Could not retrieve " + uri + ": " + e.getMessage());
                }
                if (callback != null) {
                    callback.documentRetrieved(uri, depth, doc.getStatus(), doc.getContentLength());
                }
                if (doc.getStatus() != 200) {
                    startFailed |= (depth == 0);
                    continue;
                }
                retrieved++;
                seen.add(doc.getFinalURI().toString());

                if (rulesForURIsToProcess == null || rulesForURIsToProcess.checkURL(doc.getFinalURI())) {
                    try {
                        docManager.processDocument(doc);
                    } catch (Exception e) {
                        log.error("Could not store " + doc.getFinalURI(), e);
                        storeFailed = true;
                    }
                }

                if (depth < maxDepth && doc.isHTML() && doc.getContent() != null) {
                    List links = extractLinks(doc);
                    for (int i = 0; i < links.size(); i++) {
                        URI link = (URI) links.get(i);
                        if (!seen.add(link.toString())) {
                            continue;
                        }
                        if (!walkToOtherHosts && !sameHost(link, startURI)) {
                            log.debug("Other host, not crawled: " + link);
                            continue;
                        }
                        if (rulesForURIsToCrawl != null && !rulesForURIsToCrawl.checkURL(link)) {
                            log.debug("Crawl rules reject " + link);
                            continue;
                        }
                        queue.add(new Object[] {link, Integer.valueOf(depth + 1), doc.getFinalURI().toString()});
                    }
                }

                if (sleepTime > 0 && !queue.isEmpty()) {
                    Thread.sleep(sleepTime * 1000L);
                }
            }
        } finally {
            if (docManager != null) {
                docManager.close();
            }
        }
        log.info("Crawl ended: " + retrieved + " documents retrieved, "
            + DBLogger.getFoundDocuments() + " URLs checked against rules");
        crawlStatus = startFailed ? CRAWL_START_FAILED : (storeFailed ? CRAWL_STORE_FAILED : CRAWL_OK);
    }

    private static int toSeconds(int millis) {
        return (millis <= 0) ? 0 : (millis + 999) / 1000;
    }

    private static boolean sameHost(URI a, URI b) throws URIException {
        String hostA = a.getHost();
        return hostA != null && hostA.equalsIgnoreCase(b.getHost());
    }

    /**
     * @return the http and https links of the href and src attributes of an HTML document,
     *         absolute and without fragment
     */
    private List extractLinks(HttpDocument doc) {
        List links = new ArrayList();
        Matcher m = LINK.matcher(new String(doc.getContent(), java.nio.charset.StandardCharsets.ISO_8859_1));
        while (m.find()) {
            String raw = m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : m.group(3));
            raw = raw.trim().replace("&amp;", "&");
            int hash = raw.indexOf('#');
            if (hash >= 0) {
                raw = raw.substring(0, hash);
            }
            if (raw.length() == 0) {
                continue;
            }
            try {
                URI rel;
                try {
                    rel = new URI(raw, true);
                } catch (URIException e) {
                    rel = new URI(raw, false);
                }
                URI link = new URI(doc.getFinalURI(), rel);
                String scheme = link.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    links.add(link);
                }
            } catch (URIException e) {
                log.debug("Invalid link " + raw + " in " + doc.getFinalURI());
            }
        }
        return links;
    }

    /**
     * Reads robots.txt of the URI's host once and checks the URI's path against the Disallow
     * lines of the group for this user agent (a group naming a part of the user agent, else
     * the group '*'). A robots.txt that can't be read allows everything.
     */
    private boolean isAllowedByRobotsTxt(URI uri) throws URIException {
        String key = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        List disallowed = (List) robotsRules.get(key);
        if (disallowed == null) {
            disallowed = readRobotsTxt(new URI(key + "/robots.txt", true));
            robotsRules.put(key, disallowed);
        }
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        for (int i = 0; i < disallowed.size(); i++) {
            if (path.startsWith((String) disallowed.get(i))) {
                return false;
            }
        }
        return true;
    }

    private List readRobotsTxt(URI robotsURI) {
        String text;
        try {
            HttpDocument doc = httpTool.retrieveDocument(robotsURI, "-", true, false);
            if (doc.getStatus() != 200 || doc.getContent() == null) {
                return new ArrayList();
            }
            text = new String(doc.getContent(), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            log.info("No robots.txt at " + robotsURI + ": " + e.getMessage());
            return new ArrayList();
        }
        String agent = httpTool.getUserAgent().toLowerCase(Locale.ROOT);
        List forAll = null;
        List forAgent = null;
        List groupAgents = new ArrayList();
        List groupRules = new ArrayList();
        boolean inRules = false;
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i <= lines.length; i++) {
            String line = (i < lines.length) ? lines[i] : "user-agent:";
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String field = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (field.equals("user-agent")) {
                if (inRules) {
                    // a group ends: keep its rules for '*' or for this agent
                    for (int j = 0; j < groupAgents.size(); j++) {
                        String name = (String) groupAgents.get(j);
                        if (name.equals("*")) {
                            forAll = groupRules;
                        } else if (agent.indexOf(name) >= 0) {
                            forAgent = groupRules;
                        }
                    }
                    groupAgents = new ArrayList();
                    groupRules = new ArrayList();
                    inRules = false;
                }
                groupAgents.add(value.toLowerCase(Locale.ROOT));
            } else if (field.equals("disallow")) {
                inRules = true;
                if (value.length() > 0) {
                    groupRules.add(value);
                }
            }
        }
        if (forAgent != null) {
            return forAgent;
        }
        return (forAll != null) ? forAll : new ArrayList();
    }
}
