/*
 * Checks that SISIcons constants are found by file name, the same instance and not a copy, and
 * named back, with their size and description; an unknown file name gives null.
 */
package de.galmerio.gui.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SISIconsTest
{
  @Test
  public void iconsAreFoundByFileNameAndNamedBack()
  {
    assertSame(SISIcons.iconPen, SISIcons.getIcon("pen.gif"));
    assertEquals(16, SISIcons.iconPen.getIconWidth());
    assertEquals("pen.gif", SISIcons.getIconName(SISIcons.iconPen));
    assertEquals("Active service", SISIcons.iconStatusActive.getDescription());
    assertNull(SISIcons.getIcon("missing.gif"));
  }
}
