package obnotia.administration.editors.extensions;

import java.awt.Component;

/**
 * A dialog that the HTML editor shows to choose the target of a hyperlink instead of its own
 * prompt.
 */
public interface BrowsableComponent
{
    /**
     * Shows the dialog and returns the chosen URL, an empty string to remove the link, or null
     * when cancelled.
     *
     * @param owner the editor
     * @param currentURL the URL of the link being edited, empty for a new link
     */
    public String browse(Component owner, String currentURL);
}
