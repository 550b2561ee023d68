package de.galmerio.gui.obnotia;

import javax.swing.text.html.HTMLDocument;

/**
 * An editor holds at most one listener, which receives dialog preparation and activated links.
 */
public interface SObnotiaEditorListener
{
  /** 
   * Notification that the hyperlink dialog is about to be used
   */
  public void prepareBrowsableComponent(SObnotiaEditor editor, HTMLDocument doc, int caretPosition);

  /** 
   * Notification that a link was activated
   */
  public void linkSelected(SObnotiaEditor editor, boolean isLinkSelected, String linkText);

}
