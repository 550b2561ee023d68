package de.galmerio.gui.obnotia;

import static org.junit.Assert.assertEquals;

import de.galmerio.nls.NLSController;
import org.junit.Before;
import org.junit.Test;

/** Texts of the obnotia editor from the local bundles nls.properties and nls_de.properties. */
public class NLSTest {

  @Before
  public void english() {
    NLSController.setLanguage(NLSController.LANG_ENGLISH);
    NLSController.clearCache();
  }

  @Test
  public void englishGermanAndMissingKey() {
    assertEquals("Insert signature", NLS.getString("SObnotiaEditor.miInsertSignature"));
    // the value is taken untrimmed after '='
    assertEquals("Unknown user, ", NLS.getString("SObnotiaEditor.labelUnknownuser"));
    assertEquals("[SObnotiaEditor.noSuchKey]", NLS.getString("SObnotiaEditor.noSuchKey"));
    NLSController.setLanguage("de");
    assertEquals("Signatur einfuegen", NLS.getString("SObnotiaEditor.miInsertSignature"));
  }

  @Test
  public void unsupportedLanguageFallsBackToEnglish() {
    NLSController.setLanguage("de");
    assertEquals("Signatur und Datum einfuegen", NLS.getString("SObnotiaEditor.ttipInsertSignature"));
    // the change clears the German texts loaded above
    NLSController.setLanguage("fr");
    assertEquals("en", NLS.getLanguage());
    assertEquals("Insert signature and date", NLS.getString("SObnotiaEditor.ttipInsertSignature"));
  }
}
