package obnotia.administration.editors;

import java.awt.Component;

public class ObnotiaUtilities
{
    /**
     * True when the component is laid out from right to left.
     */
    public static boolean isRightToLeft(Component component)
    {
        return !component.getComponentOrientation().isLeftToRight();
    }
}
