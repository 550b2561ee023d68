package de.galmerio.nls;

/**
 * The main function of this class is to return the requested text from the requested
 * locale bundle. See
 * {@linkplain #getString(String, String, boolean, String[])}
 *
 */
public class NLSBasic {
  /**
   * Only static methods exist; the protected constructor keeps other packages from creating
   * instances, but subclasses can still call it.
   */
  protected NLSBasic() {
    super();
  }

  /**
   * This method returns the localized text using the given parameters. Output for
   * keys that are not found in the given bundle is the same as the input key value
   * surounded by [].
   *
   * @param bundleName String - value of the bundle name path that will be used to
   * identify the bundle and will be used to identify the key in the bundle.
   * @param key String - the key used to identify the text for the requested localized text.
   * @param isLocalBundle boolean if true the bundle should be looked for on local
   * file system. If false look for the bundle in the database.
   * @param groupKeys String[] - a set of keys used to extract only parts of the resource
   * bundle from the database. If isLocalBundle==false and groupKeys is null or empty: then
   * the group keys are extracted from the local bundle. If isLocalBundle==false and groupKeys
   * has values: then only the keys from this array will be loaded from the given bundle
   */
  public static String getString(String bundleName, String key, boolean isLocalBundle, String[] groupKeys) {
    // The result is never null; missing keys and null arguments come back as bracketed markers
    // such as "[title]".
    return NLSController.getString(bundleName, key, isLocalBundle, groupKeys);
  }

  /**
   * Returns the current language from NLSController
   */
  public static String getLanguage() {
    // Always "en" or "de", because setLanguage maps any other value to "en".
    return NLSController.getLanguage();
  }
} // END NLSBasic
