package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * The document of the HTML editor's pane.
 */
@SuppressWarnings("serial")
public class EditorHTMLDocument
    extends HTMLDocument
{
    public EditorHTMLDocument(StyleSheet styles)
    {
        super(styles);
    }

    /**
     * The body element under the html root, or null when the document has none.
     */
    public Element getBodyElement()
    {
        Element root = getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++)
        {
            Element elem = root.getElement(i);
            if (elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY)
                return elem;
        }
        return null;
    }
}
