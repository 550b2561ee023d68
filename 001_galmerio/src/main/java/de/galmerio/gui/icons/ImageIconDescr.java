/*
 * Pairs an icon with the file name it was registered under and gives each instance its own
 * negative id, which hashCode returns.
 */
package de.galmerio.gui.icons;

import javax.swing.ImageIcon;

class ImageIconDescr
{
  private static volatile int idSequence = 0;
  private int id = 0;
  private ImageIcon icon = null;
  private String name = null;

  public ImageIconDescr(String name, ImageIcon icon)
  {
    this.icon = icon;
    this.name = name;
    this.id = getNextId();
  }

  public String getName()
  {
    return this.name;
  }

  public ImageIcon getIcon()
  {
    return this.icon;
  }

  /**
   * Decrements before returning, so ids run -1, -2, -3 in construction order.
   */
  protected synchronized static int getNextId()
  {
    ImageIconDescr.idSequence--;
    return ImageIconDescr.idSequence;
  }

  public int hashCode()
  {
    return this.id;
  }

  public String toString()
  {
    return getName();
  }

}
