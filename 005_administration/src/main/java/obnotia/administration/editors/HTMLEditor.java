/*
 * Builds a Swing HTML editing panel whose menus and toolbar come from string tables. A click
 * dispatches through a map from command name to listener; the map holds the HTMLEditorKit's own
 * actions plus lambdas for file, undo, view, link, insertion and colour commands. The content is
 * an EditorHTMLDocument made by the kit. setContent swaps in a fresh document and reattaches the
 * UndoManager, and showView copies text between the editing pane, the source area and the
 * read-only preview when the card changes. Links are stored as an A attribute on character runs,
 * and they are edited and removed by rewriting those attributes.
 */
package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.UndoManager;

import obnotia.administration.editors.extensions.BrowsableComponent;

/**
 * HTML editor panel: menu bar, editing toolbar and the editable pane, with source and preview
 * views. Every menu item and toolbar button sends its action command to actionPerformed.
 * Labels are keyed by component name; loadInterfaceLanguageFile replaces them.
 */
@SuppressWarnings("serial")
public class HTMLEditor
    extends JPanel
    implements ActionListener, HyperlinkListener
{
    /**
     * Shared by the menu table, the button table and the handler map, so all three name the same
     * command.
     */
    private static final String HYPERLINK = "hyperlink-properties";

    // "menuName=Label" starts a menu, "itemName=Label=command" adds an item to it
    private static final String[] MENUS = {
        "menuFile=File", "openFileMenuItem=Open...=file-open", "saveFileMenuItem=Save...=file-save",
        "closeFileMenuItem=Close=file-close", "exitFileMenuItem=Exit=file-exit",
        "menuEdit=Edit", "undoEditMenuItem=Undo=undo", "redoEditMenuItem=Redo=redo",
        "cutEditMenuItem=Cut=cut-to-clipboard", "copyEditMenuItem=Copy=copy-to-clipboard",
        "pasteEditMenuItem=Paste=paste-from-clipboard", "selectAllEditMenuItem=Select all=select-all",
        "menuView=View", "editorViewMenuItem=Editor=view-editor", "sourceViewMenuItem=HTML source=view-source",
        "previewViewMenuItem=Preview=view-preview",
        "menuInsert=Insert", "insertHyperlinkMenuItem=Hyperlink...=" + HYPERLINK,
        "insertImageMenuItem=Image...=insert-image", "insertTableMenuItem=Table=InsertTable",
        "insertTableRowMenuItem=Table row=InsertTableRow", "insertTableCellMenuItem=Table cell=InsertTableDataCell",
        "insertRuleMenuItem=Horizontal rule=insert-rule", "insertBulletListMenuItem=Bulleted list=InsertUnorderedList",
        "insertNumberedListMenuItem=Numbered list=InsertOrderedList", "insertBreakMenuItem=Line break=insert-line-break",
        "insertDateMenuItem=Date=insert-date", "insertTimeMenuItem=Time=insert-time",
        "menuFormat=Format", "boldFormatMenuItem=Bold=font-bold", "italicFormatMenuItem=Italic=font-italic",
        "underlineFormatMenuItem=Underline=font-underline", "leftFormatMenuItem=Align left=left-justify",
        "centerFormatMenuItem=Center=center-justify", "rightFormatMenuItem=Align right=right-justify",
        "justifyFormatMenuItem=Justify=justify", "colorFormatMenuItem=Text color...=font-color",
        "removeLinkFormatMenuItem=Remove hyperlink=remove-link",
        "menuWindow=Window", "toolbarWindowMenuItem=Show or hide toolbar=toggle-toolbar",
        "menuHelp=Help", "aboutHelpMenuItem=About...=about"
    };

    // "buttonName=text=command=tooltip"
    private static final String[] BUTTONS = {
        "openButton=Open=file-open=Open file", "saveButton=Save=file-save=Save file",
        "cutButton=Cut=cut-to-clipboard=Cut", "copyButton=Copy=copy-to-clipboard=Copy",
        "pasteButton=Paste=paste-from-clipboard=Paste", "undoButton=Undo=undo=Undo", "redoButton=Redo=redo=Redo",
        "boldButton=B=font-bold=Bold", "italicButton=I=font-italic=Italic", "underlineButton=U=font-underline=Underline",
        "leftButton=|<=left-justify=Align left", "centerButton=><=center-justify=Center",
        "rightButton=>|=right-justify=Align right", "justifyButton=<>=justify=Justify",
        "colorButton=A=font-color=Text color", "linkButton=Link=" + HYPERLINK + "=Hyperlink",
        "removeLinkButton=Unlink=remove-link=Remove hyperlink", "imageButton=Img=insert-image=Insert image",
        "tableButton=Table=InsertTable=Insert table", "ruleButton=HR=insert-rule=Insert horizontal rule",
        "bulletListButton=*=InsertUnorderedList=Bulleted list",
        "numberedListButton=1.=InsertOrderedList=Numbered list"
    };

    /**
     * Labels with no component behind them; the dialogs read them when they open, so a loaded
     * language file changes them too.
     */
    private static final String[] TEXTS = {
        "hyperlinkPrompt=Link URL (empty removes the link):", "imagePrompt=Image URL:",
        "aboutMessage=HTML editor"
    };

    /**
     * Starts with the defaults from the three tables; a loaded file overrides only the keys it
     * contains.
     */
    private final Properties labels = new Properties();
    /**
     * Every menu, menu item and toolbar button, in creation order; relabel and setViewVisible walk
     * this list.
     */
    private final List<AbstractButton> labelled = new ArrayList<AbstractButton>();
    /**
     * Command to listener. The kit's actions go in first under their Action.NAME, and later puts
     * with the same name replace them. A command missing here is ignored by actionPerformed.
     */
    private final Map<String, ActionListener> handlers = new HashMap<String, ActionListener>();
    private final HTMLEditorKit kit = new HTMLEditorKit()
    {
        // The pane calls this from setEditorKit and setContent calls it directly, so every
        // document is an EditorHTMLDocument, which the casts below rely on.
        public Document createDefaultDocument()
        {
            // A per-document style sheet layered over the kit's shared one keeps style changes
            // local to this document.
            StyleSheet styles = new StyleSheet();
            styles.addStyleSheet(getStyleSheet());
            EditorHTMLDocument doc = new EditorHTMLDocument(styles);
            // Gives the document the kit's parser, which HTMLDocument's own HTML insertion methods
            // read.
            doc.setParser(getParser());
            return doc;
        }
    };

    private final JMenuBar menuBar = new JMenuBar();
    private final JToolBar toolBar = new JToolBar();
    private final CustomEditorPane editorPane = new CustomEditorPane();
    private final JTextArea sourceArea = new JTextArea();
    private final JEditorPane previewPane = new JEditorPane();
    /**
     * Card names "editor", "source" and "preview" are the same strings kept in view.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel views = new JPanel(cards);
    private final UndoManager undoManager = new UndoManager();
    /**
     * When set, editHyperlink asks this component for the URL instead of showing an input dialog.
     */
    private BrowsableComponent browsableComponent = null;
    /**
     * The card shown now; showView reads the old value to decide whether the source text must be
     * parsed back.
     */
    private String view = "editor";
    /**
     * Null until an open or save succeeds; after that, saving writes here without a dialog.
     */
    private File file = null;

    public HTMLEditor()
    {
        super(new BorderLayout());
        // Set first, so that the pane gets a kit document and getActions below refers to the
        // installed kit.
        editorPane.setEditorKit(kit);
        for (Action a : kit.getActions())
            handlers.put((String) a.getValue(Action.NAME), a);
        // The kit offers no justify action, so a StyledEditorKit alignment action is added under
        // that name.
        handlers.put("justify", new StyledEditorKit.AlignmentAction("justify", StyleConstants.ALIGN_JUSTIFIED));
        handlers.put("file-open", e -> openFile());
        handlers.put("file-save", e -> saveFile());
        handlers.put("file-close", e -> { file = null; setContent(""); });
        handlers.put("file-exit", e -> {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null)
                w.dispose();
        });
        // UndoManager throws when nothing can be undone or redone, hence the guards.
        handlers.put("undo", e -> { if (undoManager.canUndo()) undoManager.undo(); });
        handlers.put("redo", e -> { if (undoManager.canRedo()) undoManager.redo(); });
        handlers.put("view-editor", e -> showView("editor"));
        handlers.put("view-source", e -> showView("source"));
        handlers.put("view-preview", e -> showView("preview"));
        handlers.put(HYPERLINK, e -> editHyperlink());
        handlers.put("remove-link", e -> removeLink(editorPane.getSelectionStart(), editorPane.getSelectionEnd()));
        // A cancelled dialog returns null, and blank input inserts nothing.
        handlers.put("insert-image", e -> {
            String url = JOptionPane.showInputDialog(this, labels.getProperty("imagePrompt"));
            if (url != null && url.trim().length() > 0)
                insertHTML("<img src=\"" + url.trim().replace("\"", "&quot;") + "\">", 0, HTML.Tag.IMG);
        });
        handlers.put("insert-line-break", e -> insertHTML("<br>", 0, HTML.Tag.BR));
        // the rule closes the paragraph at the caret and the rest of it follows the rule
        handlers.put("insert-rule", e -> insertHTML("<hr>", 1, HTML.Tag.HR));
        // Formatted in the default locale and inserted as plain text at the caret.
        handlers.put("insert-date", e -> insertContent(DateFormat.getDateInstance().format(new java.util.Date())));
        handlers.put("insert-time", e -> insertContent(DateFormat.getTimeInstance().format(new java.util.Date())));
        handlers.put("font-color", e -> {
            // The colour menu item's label serves as the dialog title; null means cancelled.
            Color c = JColorChooser.showDialog(this, labels.getProperty("colorFormatMenuItem"), Color.BLACK);
            if (c != null)
                new StyledEditorKit.ForegroundAction("font-color", c).actionPerformed(e);
        });
        // Enter in an implied paragraph (the empty content, list items, table cells) inserts a
        // line break, so that the line survives getText and setText
        Action insertBreak = editorPane.getActionMap().get(DefaultEditorKit.insertBreakAction);
        // The stock break action is captured above before the map entry is replaced, so ordinary
        // paragraphs keep their usual Enter behaviour.
        editorPane.getActionMap().put(DefaultEditorKit.insertBreakAction, new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                Element par = ((EditorHTMLDocument) editorPane.getDocument()).getParagraphElement(editorPane.getCaretPosition());
                if (par.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.IMPLIED)
                    insertBreak.actionPerformed(e);
                else if (editorPane.isEditable())
                {
                    // Deletes any selected text first, as a normal Enter would.
                    editorPane.replaceSelection("");
                    insertHTML("<br>", 0, HTML.Tag.BR);
                }
            }
        });
        // revalidate makes the panel lay out again without the hidden toolbar, or with it back.
        handlers.put("toggle-toolbar", e -> { toolBar.setVisible(!toolBar.isVisible()); revalidate(); });
        handlers.put("about", e -> JOptionPane.showMessageDialog(this, labels.getProperty("aboutMessage")));

        // Holds the last menu created; item entries must follow a menu entry in MENUS.
        JMenu menu = null;
        for (String spec : MENUS)
        {
            // Two parts mean a menu and three mean an item; the second part is the label in both
            // cases.
            String[] p = spec.split("=");
            labels.setProperty(p[0], p[1]);
            if (p.length == 2)
                menuBar.add(menu = new JMenu());
            else
                menu.add(new JMenuItem());
            // A new item is the last one in the current menu.
            AbstractButton b = p.length == 2 ? menu : menu.getItem(menu.getItemCount() - 1);
            // Menus get no command, so they only open and dispatch nothing.
            register(b, p[0], p.length == 2 ? null : p[2]);
        }
        for (String spec : BUTTONS)
        {
            String[] p = spec.split("=");
            // The fourth part becomes the label, which relabel applies as the tooltip; the short
            // second part stays as the button text.
            labels.setProperty(p[0], p[3]);
            JButton b = new JButton(p[1]);
            b.setMargin(new Insets(2, 3, 2, 3));
            // Clicking a button leaves keyboard focus in the editing pane.
            b.setFocusable(false);
            toolBar.add(b);
            register(b, p[0], p[2]);
        }
        for (String spec : TEXTS)
        {
            String[] p = spec.split("=");
            labels.setProperty(p[0], p[1]);
        }
        // Applies the default labels before anything is shown.
        relabel();

        JPanel north = new JPanel(new BorderLayout());
        north.add(menuBar, BorderLayout.NORTH);
        north.add(toolBar, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        previewPane.setEditable(false);
        previewPane.setContentType("text/html");
        views.add(new JScrollPane(editorPane), "editor");
        views.add(new JScrollPane(sourceArea), "source");
        views.add(new JScrollPane(previewPane), "preview");
        add(views, BorderLayout.CENTER);

        editorPane.addHyperlinkListener(this);
        // the pane fires no link events while editable: a click on a link is passed on here
        editorPane.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent me)
            {
                // Turns the click point into a document offset.
                Element link = linkElement(editorPane.viewToModel2D(me.getPoint()));
                if (link == null)
                    return;
                URL url = null;
                try
                {
                    // Relative or otherwise malformed hrefs leave url null; the event still
                    // carries the raw href as its description.
                    url = new URL(href(link));
                }
                catch (MalformedURLException ex) {}
                // Reaches hyperlinkUpdate and any other registered listener.
                editorPane.fireHyperlinkUpdate(new HyperlinkEvent(editorPane, HyperlinkEvent.EventType.ACTIVATED, url, href(link), link));
            }
        });
        // The starting document, which also attaches the undo manager.
        setContent("<html><body></body></html>");
    }

    private void register(AbstractButton b, String name, String command)
    {
        // The name doubles as the label key.
        b.setName(name);
        labelled.add(b);
        if (command != null)
        {
            b.setActionCommand(command);
            b.addActionListener(this);
        }
    }

    /**
     * Menu items and menus take their label as text, toolbar buttons as tooltip.
     */
    private void relabel()
    {
        for (AbstractButton b : labelled)
        {
            // Components without a label key keep their current text.
            String text = labels.getProperty(b.getName());
            if (text == null)
                continue;
            if (b instanceof JMenuItem)
                b.setText(text);
            else
                b.setToolTipText(text);
        }
    }

    /**
     * Runs the editor action named by the event's action command on the editing pane.
     */
    public void actionPerformed(ActionEvent ae)
    {
        ActionListener handler = handlers.get(ae.getActionCommand());
        if (handler == null)
            return;
        // Text actions find their editor through the event source; from a menu item they could act
        // on another focused component, such as the source area.
        handler.actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, ae.getActionCommand()));
        // Returns focus to the editing pane after a menu or button click.
        editorPane.requestFocusInWindow();
    }

    /**
     * An activated link is selected, so that the hyperlink action edits it.
     */
    public void hyperlinkUpdate(HyperlinkEvent he)
    {
        Element link = he.getSourceElement();
        if (HyperlinkEvent.EventType.ACTIVATED.equals(he.getEventType()) && link != null)
            editorPane.select(link.getStartOffset(), link.getEndOffset());
    }

    public JMenuBar getJMenuBar()
    {
        return menuBar;
    }

    public JToolBar getEditingToolBar()
    {
        return toolBar;
    }

    public CustomEditorPane getInternalJEditorPane()
    {
        return editorPane;
    }

    public void setHyperlinkCustomBrowsableComponent(BrowsableComponent component)
    {
        this.browsableComponent = component;
    }

    /**
     * @param names comma separated component names of menus to remove from the menu bar
     */
    public void setRemovedMenus(String names)
    {
        // Names are trimmed. The loop runs backwards so a removal does not shift menus not yet
        // visited, and every menu with that name is removed.
        for (String name : names.split(","))
            for (int i = menuBar.getMenuCount() - 1; i >= 0; i--)
                if (name.trim().equals(menuBar.getMenu(i).getName()))
                    menuBar.remove(i);
    }

    /**
     * @param names comma separated component names of menu items to remove from their menus
     */
    public void setRemovedMenuItems(String names)
    {
        for (String name : names.split(","))
            for (int m = 0; m < menuBar.getMenuCount(); m++)
                for (int i = menuBar.getMenu(m).getItemCount() - 1; i >= 0; i--)
                {
                    // getItem returns null for separators, hence the null check.
                    JMenuItem item = menuBar.getMenu(m).getItem(i);
                    if (item != null && name.trim().equals(item.getName()))
                        menuBar.getMenu(m).remove(i);
                }
    }

    public void setPreviewVisible(boolean visible)
    {
        setViewVisible("preview", "previewViewMenuItem", visible);
    }

    public void setSourceEditorVisible(boolean visible)
    {
        setViewVisible("source", "sourceViewMenuItem", visible);
    }

    private void setViewVisible(String viewName, String itemName, boolean visible)
    {
        // Only the View menu item is hidden; if that card is showing, the editor card is shown
        // instead.
        for (AbstractButton b : labelled)
            if (itemName.equals(b.getName()))
                b.setVisible(visible);
        if (!visible && viewName.equals(view))
            showView("editor");
    }

    private void showView(String name)
    {
        // Leaving the source card parses its text into a new document, which also clears the undo
        // history.
        if ("source".equals(view) && !"source".equals(name))
            setContent(sourceArea.getText());
        // Going from editor to preview, or from source to preview, shows the parsed document's
        // text.
        if ("source".equals(name))
            sourceArea.setText(getContent());
        if ("preview".equals(name))
            previewPane.setText(getContent());
        view = name;
        cards.show(views, name);
    }

    /**
     * Reads the HTML text into a new document of the editing pane.
     */
    public void setContent(String html)
    {
        // A fresh document leaves old edits and listeners behind.
        Document doc = kit.createDefaultDocument();
        editorPane.setDocument(doc);
        editorPane.setText(html);
        undoManager.discardAllEdits();
        // Attached after setText, so loading the text is not an undoable edit.
        doc.addUndoableEditListener(undoManager);
    }

    public String getContent()
    {
        return editorPane.getText();
    }

    /**
     * Inserts the text at the caret (kept inside the body), in place of the selection.
     */
    public void insertContent(String text)
    {
        if (editorPane.getSelectionStart() == editorPane.getSelectionEnd())
            editorPane.setCaretPosition(editorPane.getCaretPosition());
        // Selected text is replaced; with none, the text is inserted at the caret.
        editorPane.replaceSelection(text);
    }

    private void insertHTML(String html, int popDepth, HTML.Tag tag)
    {
        try
        {
            // popDepth closing tags end at the caret before the html is added, and pushDepth 0
            // opens none; failures are printed only.
            kit.insertHTML((EditorHTMLDocument) editorPane.getDocument(), editorPane.getCaretPosition(), html, popDepth, 0, tag);
        }
        catch (BadLocationException | IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Relabels menus, items and tooltips from a properties file keyed by component name.
     */
    public void loadInterfaceLanguageFile(String url) throws IOException
    {
        // Must be a URL string, so a plain file path needs the file: form; a MalformedURLException
        // propagates as an IOException.
        try (InputStream in = new URL(url).openStream())
        {
            labels.load(in);
        }
        relabel();
    }

    private Element linkElement(int pos)
    {
        // A link run carries the A tag as an attribute whose value is the anchor's attribute set.
        // The run at pos is the one starting there, so a caret just after a link is not inside it.
        Element elem = ((EditorHTMLDocument) editorPane.getDocument()).getCharacterElement(pos);
        return elem.getAttributes().getAttribute(HTML.Tag.A) instanceof AttributeSet ? elem : null;
    }

    private static String href(Element link)
    {
        Object href = ((AttributeSet) link.getAttributes().getAttribute(HTML.Tag.A)).getAttribute(HTML.Attribute.HREF);
        // An anchor without an href yields an empty string.
        return href == null ? "" : href.toString();
    }

    /**
     * Links the selection (or the link at the caret) with the URL from the custom browsable
     * component or from the prompt; without a selection the URL is inserted as link text.
     */
    private void editHyperlink()
    {
        EditorHTMLDocument doc = (EditorHTMLDocument) editorPane.getDocument();
        int start = editorPane.getSelectionStart();
        int end = editorPane.getSelectionEnd();
        Element link = linkElement(start);
        // With no selection, the whole link run at the caret is used; a selection is kept as it
        // is, even when it starts inside a link.
        if (start == end && link != null)
        {
            start = link.getStartOffset();
            end = link.getEndOffset();
        }
        // The current href prefills the dialog or the browsable component.
        String old = link == null ? "" : href(link);
        String url = browsableComponent != null ? browsableComponent.browse(this, old)
                                                : JOptionPane.showInputDialog(this, labels.getProperty("hyperlinkPrompt"), old);
        // Null means cancelled and changes nothing.
        if (url == null)
            return;
        if (url.trim().length() == 0)
        {
            removeLink(start, end);
            return;
        }
        SimpleAttributeSet href = new SimpleAttributeSet();
        href.addAttribute(HTML.Attribute.HREF, url.trim());
        // CONTENT with an A attribute holding the href is the shape that getText writes back as an
        // a element.
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        attrs.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
        attrs.addAttribute(HTML.Tag.A, href);
        if (start < end)
            doc.setCharacterAttributes(start, end - start, attrs, false);
        else
        {
            try
            {
                // Reached only when nothing is selected and there is no link at the caret: the URL
                // is inserted as its own linked text.
                doc.insertString(start, url.trim(), attrs);
            }
            catch (BadLocationException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes the link from the range, or from the whole link at the caret when nothing is
     * selected.
     */
    private void removeLink(int start, int end)
    {
        EditorHTMLDocument doc = (EditorHTMLDocument) editorPane.getDocument();
        Element link = linkElement(start);
        if (start == end && link != null)
        {
            start = link.getStartOffset();
            end = link.getEndOffset();
        }
        // Walks the range run by run. For the range 5..12 with runs 3..8 and 8..15, the steps are
        // 5..8, then 8..12.
        for (int pos = start; pos < end;)
        {
            Element elem = doc.getCharacterElement(pos);
            int to = Math.min(elem.getEndOffset(), end);
            // A copy of the run's attributes without A, set with replace true, keeps the other
            // styling.
            SimpleAttributeSet attrs = new SimpleAttributeSet(elem.getAttributes());
            attrs.removeAttribute(HTML.Tag.A);
            doc.setCharacterAttributes(pos, to - pos, attrs, true);
            pos = to;
        }
    }

    private void openFile()
    {
        // A null file starts the chooser in its default directory.
        JFileChooser chooser = new JFileChooser(file);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try
        {
            // Read as UTF-8; file changes only after a successful read, so a failed open keeps the
            // previous file.
            setContent(new String(Files.readAllBytes(chooser.getSelectedFile().toPath()), "UTF-8"));
            file = chooser.getSelectedFile();
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, ex.toString());
        }
    }

    private void saveFile()
    {
        JFileChooser chooser = new JFileChooser(file);
        // The dialog appears only when no file is known; a known file is overwritten without
        // asking.
        if (file == null && chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try
        {
            File target = file != null ? file : chooser.getSelectedFile();
            // Writes the editing pane's text; source-area edits reach it only when showView leaves
            // the source card.
            Files.write(target.toPath(), getContent().getBytes("UTF-8"));
            file = target;
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, ex.toString());
        }
    }
}
