package de.galmerio.document;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Process-wide crawl bookkeeping shared by the rule sets, the robot and the document managers:
 * the counter of found documents (each URL checked against a rule set), the documents limit that
 * ends a crawl, and the lists of extensions and content types whose content is not stored.
 */
public class DBLogger {

    private static int foundDocuments = 0;

    /** 0 or a negative number: no limit. */
    private static int documentsLimit = 0;

    private static String[] noContentExtensions = new String[0];

    private static String[] noContentContentTypes = new String[0];

    /**
     * Counts one more found document. RegExpURIRuleSet.checkURL calls this for every URL it checks.
     */
    public static synchronized void incFoundDocuments() {
        foundDocuments++;
    }

    public static synchronized int getFoundDocuments() {
        return foundDocuments;
    }

    /**
     * Sets the number of documents after which the crawl ends (0 or less: no limit).
     */
    public static void setDocumentsLimit(int limit) {
        documentsLimit = limit;
    }

    public static int getDocumentsLimit() {
        return documentsLimit;
    }

    /**
     * Sets the extensions whose content is not stored.
     * @param extensions list of extensions delimited by ';', e.g. "pdf;doc"
     */
    public static void setNoContentExtension(String extensions) {
        noContentExtensions = split(extensions);
    }

    /**
     * Sets the content types whose content is not stored.
     * @param contentTypes list of content types delimited by ';' or ',', e.g. "application/pdf;image/gif"
     */
    public static void setNoContentContentTypes(String contentTypes) {
        noContentContentTypes = split(contentTypes);
    }

    /**
     * @return true if the extension (without the dot, any case) is one of the no-content extensions
     */
    public static boolean isNoContentExtension(String extension) {
        return extension != null && contains(noContentExtensions, extension.toLowerCase(Locale.ROOT));
    }

    /**
     * @return true if the media type of the content type (parameters such as the charset left
     *         out) is one of the not-indexable content types
     */
    public static boolean isNoContentContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return contains(noContentContentTypes, mediaType.trim().toLowerCase(Locale.ROOT));
    }

    private static String[] split(String list) {
        if (list == null) {
            return new String[0];
        }
        StringTokenizer st = new StringTokenizer(list, ";,");
        String[] values = new String[st.countTokens()];
        for (int i = 0; i < values.length; i++) {
            values[i] = st.nextToken().trim().toLowerCase(Locale.ROOT);
        }
        return values;
    }

    private static boolean contains(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }
}
