/*
 * A JEditorPane that keeps its own editable flag, prints and swallows layout failures, and never
 * reports a caret before the body element's start.
 */
package obnotia.administration.editors;

import javax.swing.JEditorPane;
import javax.swing.text.Element;

@SuppressWarnings("serial")
public class CustomEditorPane
    extends JEditorPane
{
    public void setText(String content)
    {
        try
        {
            boolean isRighToLeft = ObnotiaUtilities.isRightToLeft(this);
        }
        catch (Throwable thr) {}

        super.setText(content);
    }


    /**
     * Only this flag backs isEditable; setEditable skips the superclass, so JEditorPane's own
     * editable state is left unchanged.
     */
    boolean editable = true;

    public void setEditable(boolean b)
    {
        editable = b;
    }


    public boolean isEditable()
    {
        return editable;
    }

    public void layout()
    {
        try
        {
            // Any Throwable is printed instead of propagated, so a failed layout does not abort
            // the caller.
            super.layout();
        }
        catch (Throwable thr)
        {
            thr.printStackTrace();
        }
    }

    // Keeps the reported caret from pointing before the start of the body element.
    @Override
    public int getCaretPosition()
    {
        int caretPos = super.getCaretPosition();

        try
        {
            EditorHTMLDocument htdoc = (EditorHTMLDocument) getDocument();
    
            Element elem = htdoc.getBodyElement();

            if (elem == null)
                return caretPos;

            // With the body starting at 5, a caret at 2 returns 5, while a caret at 7 returns 7.
            if (caretPos >= elem.getStartOffset())
                return caretPos;

            return elem.getStartOffset();
        }
        catch (Throwable thr)
        {
            // Also reached when the document is not an EditorHTMLDocument.
            return caretPos;
        }
    }
}
