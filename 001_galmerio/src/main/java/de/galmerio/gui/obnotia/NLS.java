/*
 * Resolves localized texts for the editor classes by passing each key to NLSBasic with this
 * package's fixed bundle name and group keys.
 */
package de.galmerio.gui.obnotia;

import de.galmerio.nls.NLSBasic;

public class NLS extends NLSBasic
{

  private static final String BUNDLE_NAME = "de.galmerio.gui.obnotia.nls";
  private static final String[] GROUP_KEYS = { "SObnotiaEditorApplet", "SObnotiaEditor" };

  protected NLS()
  {}

  public static String getString(String key)
  {
    return NLSBasic.getString(BUNDLE_NAME, key, true, GROUP_KEYS);
  }

}
