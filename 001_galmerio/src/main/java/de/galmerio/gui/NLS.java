/*
 * Resolves user-interface strings for this package from the "de.galmerio.gui.nls" bundle through
 * NLSBasic.getString, passing along the group keys listed below.
 */
package de.galmerio.gui;

import de.galmerio.nls.NLSBasic;

public class NLS extends NLSBasic {
	private static final String BUNDLE_NAME = "de.galmerio.gui.nls";
	
	private static final String[] GROUP_KEYS = {
        "SMSharedRenderer",
        "FindTextDlg",
        "SearchResultsTree",
        "SHyperlinkDialog",
        "DirectoryChooser",
        "FindTextPanel",
        "SearchResultsPane"};

	protected NLS() {}

	public static String getString(String key) {
		return getString(BUNDLE_NAME, key, false, GROUP_KEYS);
	}
}
