/*
 * Drives SObnotiaEditor through the applet host, its menus and toolbar, the signature stamp, the
 * HTML round trip of setText and getText, the Enter key and the link dialog with its listener
 * callbacks. Editor work runs on the event dispatch thread through invokeAndWait, as Swing
 * components must be used there; each test ends by disposing every frame so none is left for the
 * next one.
 */
package de.galmerio.gui.obnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.galmerio.date.SDate;
import de.galmerio.gui.icons.SISIcons;
import de.galmerio.nls.NLSController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SObnotiaEditorTest
{
  private JFrame frame;

  @Before
  public void setUp()
  {
    // other tests of this JVM may have left another language
    NLSController.setLanguage("en");
  }

  @After
  public void tearDown() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      for(Frame f : Frame.getFrames())
        f.dispose();
    });
  }

  @Test
  public void appletExampleOpensTheEditor() throws Exception
  {
    SObnotiaEditor editor = startApplet("language=en");
    JMenuBar bar = editor.getJMenuBar();
    // The applet variant has five menus, and none of them is named menuHelp or menuWindow.
    assertEquals(5, bar.getMenuCount());
    for(int i = 0; i < bar.getMenuCount(); i++)
    {
      assertFalse(bar.getMenu(i).getName().matches("menuHelp|menuWindow"));
    }
    assertEquals("Insert", bar.getMenu(3).getText());
    // Menu item 9 and toolbar component 18 are positions; adding or moving any menu item or
    // toolbar component before them breaks these lookups.
    assertEquals("Insert signature", bar.getMenu(3).getItem(9).getText());
    JButton pen = (JButton)editor.getEditingToolBar().getComponent(18);
    assertSame(SISIcons.iconPen, pen.getIcon());
    assertEquals("Insert signature and date", pen.getToolTipText());

    // A second start with the German parameter must show German texts for menus and tooltips.
    editor = startApplet("language=de");
    bar = editor.getJMenuBar();
    assertEquals("Datei", bar.getMenu(0).getText());
    assertEquals("Einfuegen", bar.getMenu(3).getText());
    assertEquals("Signatur einfuegen", bar.getMenu(3).getItem(9).getText());
    assertEquals("Fett", button(editor, "boldButton").getToolTipText());
  }

  @Test
  public void signatureStampsNameOrUnknownUserWithServerTime() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      SObnotiaEditor editor = new SObnotiaEditor(null, "en");
      JMenuItem signature = editor.getJMenuBar().getMenu(3).getItem(9);
      // Without signature info the stamp uses the unknown-user label and today's date.
      signature.doClick();
      assertTrue(editor.getText(), editor.getText().contains("Unknown user, " + new SDate().toDateString()));

      // 400 days are 400 * 86,400,000 = 34,560,000,000 ms, beyond the int range, hence the long
      // literal 400L.
      long days400 = 400L * 24 * 3600 * 1000;
      // The test expects the stamped date to be the local time minus this value.
      editor.setSignatureInfo("John Doe", days400);
      // Clearing the text keeps the first stamp from satisfying the second check.
      editor.setText(SObnotiaEditor.EMPTY_HTML);
      ((JButton)editor.getEditingToolBar().getComponent(18)).doClick();
      SDate past = new SDate();
      past.setTime(past.getTime() - days400);
      assertTrue(editor.getText(), editor.getText().contains("John Doe, " + past.toDateString()));
    });
  }

  @Test
  public void setTextAndGetTextKeepTheBody() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      SObnotiaEditor editor = new SObnotiaEditor(null, "en");
      // "<html><body>" is 12 characters long; the head section is not written out.
      assertEquals("<html><body>", editor.getText().substring(0, 12));
      assertFalse(editor.getText().contains("head"));
      editor.setText("<html><head><title>t</title></head><body><p>Hello <b>world</b></p></body></html>");
      String text = editor.getText();
      assertTrue(text, text.startsWith("<html><body>") && text.endsWith("</body></html>"));
      assertTrue(text, text.contains("Hello <b>world</b>"));
      // The head and its title are dropped on setText, and feeding the result back in gives the
      // same text again.
      assertFalse(text, text.contains("title"));
      editor.setText(text);
      assertEquals(text, editor.getText());
    });
  }

  @Test
  public void enterKeepsTheLinesOfTypedText() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      SObnotiaEditor editor = new SObnotiaEditor(null, "en");
      JEditorPane pane = editor.getInternalJEditorPane();
      // what the keys do: text typed, and the action bound to Enter
      Object enter = pane.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      for(String line : new String[] { "one", "two", "three" })
      {
        if(!line.equals("one"))
        {
          pane.getActionMap().get(enter).actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "\n"));
        }
        pane.replaceSelection(line);
      }
      String text = editor.getText();
      // Whitespace is removed because the HTML writer may break and indent lines; Enter must give
      // line breaks inside the paragraph, not new paragraphs.
      assertTrue(text, text.replaceAll("\\s", "").contains("one<br>two<br>three"));
      editor.setText(text);
      assertEquals(text, editor.getText());
    });
  }

  @Test
  public void listenerPreparesCustomLinkDialogAndGetsClickedLinks() throws Exception
  {
    List<String> calls = new ArrayList<String>();
    // The dialog records each call in order and always returns the same address.
    SObnotiaEditorBrowsableComponent dialog = new SObnotiaEditorBrowsableComponent()
    {
      public void prepareToShow(HTMLDocument doc, int caretPosition)
      {
        calls.add("prepareToShow " + caretPosition);
      }

      public String browse(Component owner, String currentURL)
      {
        calls.add("browse");
        return "http://127.0.0.1/doc";
      }
    };
    SwingUtilities.invokeAndWait(() -> {
      SObnotiaEditor editor = new SObnotiaEditor(dialog, "en");
      editor.addListener(new SObnotiaEditorListener()
      {
        // The listener checks that it gets the editor's own document and hands the caret position
        // on to the dialog.
        public void prepareBrowsableComponent(SObnotiaEditor ed, HTMLDocument doc, int caretPosition)
        {
          assertSame(ed.getInternalJEditorPane().getDocument(), doc);
          dialog.prepareToShow(doc, caretPosition);
        }

        public void linkSelected(SObnotiaEditor ed, boolean isLinkSelected, String linkText)
        {
          calls.add("linkSelected " + isLinkSelected + " " + linkText);
        }
      });
      // The editor must be shown so that modelToView2D gives real positions for the click below.
      show(editor);
      editor.setText("<html><body><p>see here now</p></body></html>");
      // The test expects offsets 5 to 9 to cover the word "here", so the caret ends at 9.
      editor.getInternalJEditorPane().select(5, 9);
      button(editor, "linkButton").doClick();
      assertTrue(editor.getText(), editor.getText().contains("see <a href=\"http://127.0.0.1/doc\">here</a> now"));

      editor.validate();
      try
      {
        // Offset 7 lies inside the new link; the click goes to the vertical middle of that
        // character.
        Rectangle r = editor.getInternalJEditorPane().modelToView2D(7).getBounds();
        editor.getInternalJEditorPane().dispatchEvent(new MouseEvent(editor.getInternalJEditorPane(), MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
      }
      catch(Exception ex)
      {
        throw new AssertionError(ex);
      }
    });
    // Expected order: prepareToShow with the caret at the end of the selection, then browse, then
    // linkSelected with the link address once the link is clicked.
    assertEquals("[prepareToShow 9, browse, linkSelected true http://127.0.0.1/doc]", calls.toString());
  }

  /**
   * Runs the applet host with one parameter, takes the last showing JFrame that getFrames lists,
   * and reads the applet and its editor out of the content panes. The frame is disposed at once,
   * but the editor object is returned for inspection.
   */
  private SObnotiaEditor startApplet(String param) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        AppletHost.main(new String[] { param });
      }
      catch(Exception ex)
      {
        throw new AssertionError(ex);
      }
    });
    for(Frame f : Frame.getFrames())
    {
      if(f.isShowing() && f instanceof JFrame)
      {
        frame = (JFrame)f;
      }
    }
    SObnotiaEditorApplet applet = (SObnotiaEditorApplet)frame.getContentPane().getComponent(0);
    SObnotiaEditor editor = (SObnotiaEditor)applet.getContentPane().getComponent(0);
    assertTrue(editor.isShowing());
    SwingUtilities.invokeAndWait(frame::dispose);
    return editor;
  }

  private void show(SObnotiaEditor editor)
  {
    JFrame f = new JFrame();
    f.add(editor);
    f.setSize(800, 400);
    f.setVisible(true);
  }

  /**
   * Finds a toolbar component by its component name and fails the test if none has that name.
   */
  private static AbstractButton button(Container parent, String name)
  {
    for(Component c : ((SObnotiaEditor)parent).getEditingToolBar().getComponents())
    {
      if(name.equals(c.getName()))
      {
        return (AbstractButton)c;
      }
    }
    throw new AssertionError("no button " + name);
  }
}
