package de.galmerio.gui.obnotia;

import de.galmerio.date.SDate;
import de.galmerio.gui.icons.SISIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import obnotia.administration.editors.HTMLEditor;

public class SObnotiaEditor extends HTMLEditor
{
  /**
   * Fallback content used by setText when the editor rejects the given text.
   */
  public static final String EMPTY_HTML = "<html><body bgColor=#FFFFFF scroll=no></body></html>";

  private static final String ACTION_HYPERLINK = "hyperlink-properties";

  private static final long serialVersionUID = -1887138082450586856L;

  private SObnotiaEditorListener listener = null;

  private JMenuItem insSigMenuItem = null;
  private JButton insSigButton = null;

  private SObnotiaEditorBrowsableComponent urlDialog = null;

  private String signatureInfo = null;
  private long serverTimeOffset = 0;

  private String language = null;

  /**
   * HtmlEditor constructor
   *
   * @param hyperlinkDlg dialog for hyperlink url editing
   * @param language two letters long language name (e.g. "de" or "en")
   */
  public SObnotiaEditor(SObnotiaEditorBrowsableComponent hyperlinkDlg, String language)
  {
    super();
    this.urlDialog = hyperlinkDlg;
    this.language = language;

    try
    {
      // A setup failure is only logged, leaving a partly configured editor instead of failing
      // construction.
      jbInit();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    // remove unused stuff
    setRemovedMenus("menuHelp,menuWindow");
    setRemovedMenuItems("closeFileMenuItem,exitFileMenuItem,insertDateMenuItem");


    // replace item 9 of the insert menu with the signature item
    JMenuBar mainMenu = this.getJMenuBar();
    // Index 3 is taken as the insert menu. Both this index and item index 9 are positions in the
    // editor's own menu layout after the removals above.
    JMenu insMenu = mainMenu.getMenu(3);
    insMenu.remove(9);
    insSigMenuItem = new JMenuItem(NLS.getString("SObnotiaEditor.miInsertSignature"));
    insSigMenuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insSignatureActionPerformed(e);
      }
    });
    insMenu.add(insSigMenuItem, 9);

    insSigButton = new JButton(SISIcons.iconPen);
    insSigButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insSignatureActionPerformed(e);
      }
    });
    insSigButton.setToolTipText(NLS.getString("SObnotiaEditor.ttipInsertSignature"));
    JToolBar toolBar = this.getEditingToolBar();
    // Position 18 is likewise a fixed position in the editor's toolbar.
    toolBar.add(insSigButton, 18);

    // hide preview
    setPreviewVisible(false);

    // hide source editor
    setSourceEditorVisible(false);

    // set own url dialog
    if(this.urlDialog != null)
    {
      this.setHyperlinkCustomBrowsableComponent(this.urlDialog);
    }

    // empty HTML code
    this.setText(EMPTY_HTML);

    // select resource bundle for a given language
    setLanguage(this.language);
  }

  /**
   * Only "de" loads a language file. Any other value, including null, loads nothing and keeps
   * whatever texts are current. Load failures are only logged.
   */
  public void setLanguage(String lang)
  {
    this.language = lang;
    if("de".equals(this.language))
    {
      try
      {
        // loading the language properties file
        String codeLocation = SObnotiaEditorApplet.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();

        String langFilePath = "jar:" + codeLocation + "!/de/galmerio/gui/obnotia/nls_de.properties";
        URL langFileURL = null;

        // check if classes are loaded from jar or from file system
        if(codeLocation.toLowerCase().indexOf("file:/") > -1 && codeLocation.endsWith("/"))
        {
          langFilePath = codeLocation + "de/galmerio/gui/obnotia/nls_de.properties";
        }

        langFileURL = new URL(langFilePath);

        System.out.println("Loading language resource " + langFileURL.toExternalForm());
        this.loadInterfaceLanguageFile(langFileURL.toExternalForm());
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }

  }

  public void setSignatureInfo(String signature, long serverTimeOffset)
  {
    this.signatureInfo = signature;
    this.serverTimeOffset = serverTimeOffset;
  }

  protected void insSignatureActionPerformed(ActionEvent e)
  {
    SDate d = new SDate();
    // Subtracts the offset from the local clock. For example, an offset of 5000 ms stamps the
    // signature 5 seconds earlier than local time.
    d.setTime(d.getTime() - this.serverTimeOffset);

    if(this.signatureInfo != null)
    {
      this.insertContent(this.signatureInfo + ", " + d.toLongDateTimeString());
    }
    else
    {
      // The date is appended directly to the label text, with no separator added.
      this.insertContent(NLS.getString("SObnotiaEditor.labelUnknownuser") + d.toLongDateTimeString());
    }
  }

  /**
   * If setContent throws, the error is logged and EMPTY_HTML is set instead. An exception from
   * that second call propagates.
   */
  public void setText(String text)
  {
    try
    {
      this.setContent(text);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      this.setContent(SObnotiaEditor.EMPTY_HTML);
    }
  }

  /**
   * Returns only the body content, rewrapped in a bare html/body pair, so head content and body
   * attributes are dropped. The substring starts right after the body start tag, which may
   * carry attributes (bgcolor of EMPTY_HTML).
   */
  public String getText()
  {
    String text = this.getContent();
    int idx = text.indexOf(">", text.indexOf("<body")) + 1;
    int endIdx = text.lastIndexOf("</body>");
    String strDescription = text.substring(idx, endIdx);
    return "<html><body>" + strDescription + "</body></html>";
  }

  /**
   * Keeps a single listener; adding one replaces the previous one.
   */
  public void addListener(SObnotiaEditorListener l)
  {
    this.listener = l;
  }

  /**
   * Clears the listener whatever argument is passed.
   */
  public void removeListener(SObnotiaEditorListener l)
  {
    this.listener = null;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // let the listener prepare the own hyperlink dialog
    if(this.urlDialog != null && this.listener != null && ae.getActionCommand().equals(ACTION_HYPERLINK))
    {
      // Runs before the editor handles the action, so the listener prepares the custom dialog
      // before it is used. This happens only when a custom dialog was set.
      this.listener.prepareBrowsableComponent(this, (HTMLDocument)this.getInternalJEditorPane().getDocument(), this.getInternalJEditorPane().getCaretPosition());
    }
    super.actionPerformed(ae);
  }

  /**
   * Only activated links go to the listener. Entered and exited events, and activations without a
   * listener, use the editor's default handling.
   */
  public void hyperlinkUpdate(HyperlinkEvent he)
  {
    // testing if Activation
    if(!HyperlinkEvent.EventType.ACTIVATED.equals(he.getEventType()))
    {
      super.hyperlinkUpdate(he);
      return;
    }
    // if listener not plugged in
    else if(this.listener == null)
    {
      super.hyperlinkUpdate(he);
    }
    else
    {
      // True when the event carries a URL. The description is passed either way.
      this.listener.linkSelected(this, he.getURL() != null ? true : false, he.getDescription());
    }
  }

  protected void processMouseEvent(MouseEvent me)
  {
    try
    {
      // Only Exception is caught; Errors still propagate.
      super.processMouseEvent(me);
    }
    catch(Exception ex)
    {
      // exceptions thrown by the editor are ignored
    }
  }

}
