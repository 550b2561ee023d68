package de.galmerio.gui.obnotia;

import de.galmerio.nls.NLSController;

import javax.swing.JApplet;

/**
 * Applet start of the HTML editor. The parameter "language" ("de" or "en") selects the texts.
 */
@SuppressWarnings({ "serial", "removal" })
public class SObnotiaEditorApplet extends JApplet
{
  public void init()
  {
    String language = getParameter("language");
    NLSController.setLanguage(language);
    getContentPane().add(new SObnotiaEditor(null, language));
  }
}
