/*
 * Tests that NLS of this package fetches its texts from an HTTP supplier serving a German
 * properties file, and that each failure gives the key in brackets. Two suppliers run on free
 * ports, one of them asking for credentials. Before each test the language, the text cache and the
 * supplier are reset, since all three are static state of NLSController.
 */
package de.galmerio.gui;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import de.galmerio.nls.NLSController;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.nls.NLSSupplierServer;

/** Texts of bundle de.galmerio.gui.nls from the NLS supplier stand-in on 127.0.0.1. */
public class NLSTest {

  private static File folder;
  private static HttpServer open;
  private static HttpServer guarded;

  @BeforeClass
  public static void startSuppliers() throws Exception {
    folder = Files.createTempDirectory("nls").toFile();
    // only German is served; English gets the supplier's error text
    Files.writeString(new File(folder, "de.properties").toPath(),
        "FindTextDlg.title=Text suchen\n"
        + "FindTextPanel.hint=Zeile eins\\nZeile zwei\n"
        + "OtherDlg.title=Nicht angefordert\n"
        + "SObnotiaEditor.title=Editor\n");
    // Port 0 lets the system pick a free port; null user and password leave this supplier open.
    open = NLSSupplierServer.start(0, folder, null, null);
    guarded = NLSSupplierServer.start(0, folder, "u", "p");
  }

  @AfterClass
  public static void stopSuppliers() {
    open.stop(0);
    guarded.stop(0);
    new File(folder, "de.properties").delete();
    folder.delete();
  }

  @Before
  public void german() throws Exception {
    NLSController.setLanguage("de");
    // Without clearing, texts cached by an earlier test, in another language or from another
    // supplier, would answer instead of the supplier.
    NLSController.clearCache();
    supplier(open, null);
  }

  private static void supplier(HttpServer server, String auth) throws Exception {
    // The base address carries no port, so the port of the chosen server is passed on its own.
    NLSController.setRemoteSupplier("http://127.0.0.1/", "/nls/", "get_mls", auth,
                                    server.getAddress().getPort());
  }

  @Test
  public void germanTextsOfRequestedGroups() {
    assertEquals("Text suchen", NLS.getString("FindTextDlg.title"));
    // The escaped \n of the properties file becomes a real line break.
    assertEquals("Zeile eins\nZeile zwei", NLS.getString("FindTextPanel.hint"));
    // The key is in the served file, yet the test expects the bracketed key, because its group is
    // not one that this bundle requests.
    assertEquals("[OtherDlg.title]", NLS.getString("OtherDlg.title"));
  }

  @Test
  public void groupsFromTheLocalBundleWithKeysWithoutDot() {
    // de/galmerio/gui/obnotia/nls_de.properties also holds keys such as menuFile
    assertEquals("Editor", NLSController.getString("de.galmerio.gui.obnotia.nls", "SObnotiaEditor.title", false, null));
  }

  @Test
  public void supplierErrorLeavesKey() {
    NLSController.setLanguage("en");
    // Only German is served, so for English the supplier answers with an error and the key comes
    // back in brackets.
    assertEquals("[FindTextDlg.title]", NLS.getString("FindTextDlg.title"));
  }

  @Test
  public void authorization() throws Exception {
    // With a header of wrong credentials the text is not delivered; the header built by
    // getHTTPAuthorizationString for the right user and password then gets it.
    supplier(guarded, "Basic d3Jvbmc6cA==");
    assertEquals("[FindTextDlg.title]", NLS.getString("FindTextDlg.title"));
    assertEquals("Basic dTpw", NLSController.getHTTPAuthorizationString("u", "p"));
    supplier(guarded, NLSController.getHTTPAuthorizationString("u", "p"));
    assertEquals("Text suchen", NLS.getString("FindTextDlg.title"));
  }
}
