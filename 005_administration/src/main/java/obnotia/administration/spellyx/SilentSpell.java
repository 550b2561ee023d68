package obnotia.administration.spellyx;

/**
 * Holds the custom word list (";word;word;") that Spellcheck shares after a word is added to
 * the dictionary.
 */
public class SilentSpell
{
    public static String customDictionaryValues;
}
