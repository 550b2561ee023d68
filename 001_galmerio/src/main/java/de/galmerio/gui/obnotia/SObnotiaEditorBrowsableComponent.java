package de.galmerio.gui.obnotia;

import javax.swing.text.html.HTMLDocument;

import obnotia.administration.editors.extensions.BrowsableComponent;

/**
 * Hyperlink dialog that the editor installs as its custom browsable component when it is non-null.
 */
public interface SObnotiaEditorBrowsableComponent extends BrowsableComponent
{
  /**
   * prepares the dialog before it is shown
   *
   * @param doc edited document
   * @param caretPosition caret position in the document
   */
  public void prepareToShow(HTMLDocument doc, int caretPosition);
  
}
