/*
 * Loads the application's GIF images once, when the class is first used, and exposes each one as a
 * constant for menus, toolbars, trees and status display. Every successful load also registers the
 * icon under its file name in a shared table. That table lets getIcon look an icon up by file name
 * and lets getIconName map an icon back to its name. Files are resolved next to this class, and a
 * file that fails to load leaves its constant null instead of failing class initialization. Static
 * fields are initialized in declaration order, and both the table and the status arrays depend on
 * that order.
 */
package de.galmerio.gui.icons;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class SISIcons
{
  /**
   * Must stay declared before every icon field, because static initializers run top to bottom. If
   * the table were still null when loadImageIcon runs, put would throw, the exception would be
   * caught, and every icon declared above it would come out null. Keys are file names and values
   * are ImageIconDescr.
   */
  private static Hashtable allIcons = new Hashtable();

  // menu icons
  public static final ImageIcon iconCut = loadImageIcon("cut.gif");
  public static final ImageIcon iconCopy = loadImageIcon("copy.gif");
  public static final ImageIcon iconPaste = loadImageIcon("paste.gif");
  public static final ImageIcon iconBold = loadImageIcon("bold.gif");
  public static final ImageIcon iconItalic = loadImageIcon("italic.gif");
  public static final ImageIcon iconUnderline = loadImageIcon("underline.gif");
  public static final ImageIcon iconLeft = loadImageIcon("left.gif");
  public static final ImageIcon iconCenter = loadImageIcon("center.gif");
  public static final ImageIcon iconRight = loadImageIcon("right.gif");
  public static final ImageIcon iconJustified = loadImageIcon("justifed.gif");
  public static final ImageIcon iconLink = loadImageIcon("link.gif");
  public static final ImageIcon iconRemoveLink = loadImageIcon("rm_link1.gif");

  public static final ImageIcon iconSortAscending = loadImageIcon("sortAscending.gif");
  public static final ImageIcon iconSortDescending = loadImageIcon("sortDescending.gif");
  public static final ImageIcon iconFind = loadImageIcon("find.gif");
  public static final ImageIcon iconFindById = loadImageIcon("goto_id.gif");
  public static final ImageIcon iconFindByAbbr = loadImageIcon("goto_abbr.gif");
  public static final ImageIcon iconProperties = loadImageIcon("properties.gif");

  public static final ImageIcon iconCollapse = loadImageIcon("collapse.gif");
  public static final ImageIcon iconSave = loadImageIcon("save.gif");
  public static final ImageIcon iconReset = loadImageIcon("reset.gif");
  public static final ImageIcon iconGoToParent = loadImageIcon("up.gif");

  public static final ImageIcon iconDelete = loadImageIcon("delete_sm.gif");
  public static final ImageIcon iconUndelete = loadImageIcon("undelete.gif");

  public static final ImageIcon iconFullTrash = loadImageIcon("fullTrash.gif");
  public static final ImageIcon iconReload = loadImageIcon("reload.gif");

  public static final ImageIcon iconNewSibling = loadImageIcon("new_sub.gif");
  public static final ImageIcon iconNewChild = loadImageIcon("new_child.gif");

  public static final ImageIcon iconLowPriority = loadImageIcon("low_prior.gif");
  public static final ImageIcon iconHighPriority = loadImageIcon("high_prior.gif");

  // tree icons
  public static final ImageIcon iconHiddenGalmerioProject = loadImageIcon("galmerioProject16x16zn.gif", "Project for Acme with hidden childs");
  public static final ImageIcon iconHiddenProject = loadImageIcon("project16x16zn.gif", "External project with hidden childs");
  public static final ImageIcon iconGalmerioProject = loadImageIcon("galmerioProject16x16.gif", "Project for Acme");
  public static final ImageIcon iconProject = loadImageIcon("project16x16.gif", "External project");

  /**
   * Icons loaded without a description keep the description the ImageIcon constructor gave them;
   * only the two-argument calls replace it.
   */
  public static final ImageIcon iconHiddenTask = loadImageIcon("task16x16zn.gif");
  public static final ImageIcon iconHiddenService = loadImageIcon("service16x16zn.gif");
  public static final ImageIcon iconTask = loadImageIcon("task16x16.gif");
  public static final ImageIcon iconService = loadImageIcon("service16x16.gif");

  public static final ImageIcon iconDomain = loadImageIcon("domain16x16.gif", "Activity Domain");
  public static final ImageIcon iconDomainGray = loadImageIcon("domain16x16gray.gif");

  public static final ImageIcon iconHiddenGalmerioProjectGray = loadImageIcon("galmerioProject16x16znIz.gif", "Project for Acme with hidden childs");
  public static final ImageIcon iconHiddenProjectGray = loadImageIcon("project16x16znIz.gif", "External project with hidden childs");
  public static final ImageIcon iconGalmerioProjectGray = loadImageIcon("galmerioProject16x16Iz.gif", "Project for Acme");
  public static final ImageIcon iconProjectGray = loadImageIcon("project16x16Iz.gif", "External project");

  public static final ImageIcon iconHiddenTaskGray = loadImageIcon("task16x16znIz.gif");
  public static final ImageIcon iconHiddenServiceGray = loadImageIcon("service16x16znIz.gif");
  public static final ImageIcon iconTaskGray = loadImageIcon("task16x16Iz.gif");
  public static final ImageIcon iconServiceGray = loadImageIcon("service16x16Iz.gif");

  public static final ImageIcon iconPartners = loadImageIcon("partners16x16.gif");

  public static final ImageIcon iconDownArrow = loadImageIcon("calendar.gif");

  // logo
  public static final ImageIcon logo = loadImageIcon("logo.gif");
  public static final ImageIcon iGalmerioLogo34x130 = loadImageIcon("galmerioLogo34x130.gif");
  public static final ImageIcon iDirectInfoLogo34x130 = loadImageIcon("DirectInfoLogo34x130.gif");

  // slide icons
  public static final ImageIcon iconBaseServiceSlide1 = loadImageIcon("general.gif");
  public static final ImageIcon iconCustomerSlide = loadImageIcon("customer.gif");
  public static final ImageIcon iconSupplierSlide = loadImageIcon("supplier.gif");
  public static final ImageIcon iconProjectSlide1 = loadImageIcon("partners.gif");
  public static final ImageIcon iconProjectSlide2 = loadImageIcon("times.gif");
  public static final ImageIcon iconAddSignature = loadImageIcon("addSignature.gif");

  // status icons
  public static final ImageIcon iconStatusActive = loadImageIcon("active.gif", "Active service");
  public static final ImageIcon iconStatusCancelled = loadImageIcon("cancelled.gif", "Cancelled service");
  public static final ImageIcon iconStatusCompleted = loadImageIcon("completed.gif", "Completed service");
  public static final ImageIcon iconStatusDone = loadImageIcon("done.gif", "Done service");
  public static final ImageIcon iconStatusPaused = loadImageIcon("paused.gif", "Paused service");
  public static final ImageIcon iconStatusPlanned = loadImageIcon("planned.gif", "Planned service");

  public static final ImageIcon iconStatusActiveHidden = loadImageIcon("active_blurred.gif", "Active service with hidden childs");
  public static final ImageIcon iconStatusCancelledHidden = loadImageIcon("cancelled_blurred.gif", "Canclled service with hidden childs");
  public static final ImageIcon iconStatusCompletedHidden = loadImageIcon("completed_blurred.gif", "Completed service with hidden childs");
  public static final ImageIcon iconStatusDoneHidden = loadImageIcon("done_blurred.gif", "Done service with hidden childs");
  public static final ImageIcon iconStatusPausedHidden = loadImageIcon("paused_blurred.gif", "Paused service with hidden childs");
  public static final ImageIcon iconStatusPlannedHidden = loadImageIcon("planned_blurred.gif", "Planned service with hidden childs");

  public static final ImageIcon iconPrevArrow = loadImageIcon("previousArrow.gif");
  public static final ImageIcon iconNextArrow = loadImageIcon("nextArrow.gif");
  public static final ImageIcon iconTOC = loadImageIcon("TOCIcon.gif");
  public static final ImageIcon iconDownArrow8x19 = loadImageIcon("downArrow8x19.gif");

  public static final ImageIcon iconPen = loadImageIcon("pen.gif");

  // flags
  public static final ImageIcon iconFlagDE = loadImageIcon("flag_de.gif");
  public static final ImageIcon iconFlagEN = loadImageIcon("flag_en.gif");
  public static final ImageIcon iconFlagDESmall = loadImageIcon("flag_de_small.gif");
  public static final ImageIcon iconFlagENSmall = loadImageIcon("flag_en_small.gif");


  // other
  public static final ImageIcon[] statusIcons =
  {
    null, iconStatusActive, iconStatusPaused, iconStatusCompleted, iconStatusCancelled, iconStatusPlanned, iconStatusDone
  };

  /**
   * Parallel to statusIcons: the same index picks the same status in both arrays, so index 2 is
   * paused in each and index 0 is null in each. Both arrays must follow the icon fields they list,
   * or declaration-order initialization would store nulls in them.
   */
  public static final ImageIcon[] statusIconsHidden =
  {
    null, iconStatusActiveHidden, iconStatusPausedHidden, iconStatusCompletedHidden, iconStatusCancelledHidden, iconStatusPlannedHidden, iconStatusDoneHidden
  };


  public static final ImageIcon leftArrow = loadImageIcon("left_arrow.gif");
  public static final ImageIcon rightArrow = loadImageIcon("right_arrow.gif");



  /**
   * Same as the two-argument form with a null description, so the icon keeps its default
   * description.
   */
  static public ImageIcon loadImageIcon(String imageFileName)
  {
    return loadImageIcon(imageFileName, null);
  }

  /**
   * Resolves the name through getResource relative to this class's package and builds the icon
   * from that URL. Any exception during loading, describing or registering is caught and reported
   * on the console, and null is returned. The file name is then absent from the table, so getIcon
   * for that name also yields null.
   */
  static public ImageIcon loadImageIcon(String imageFileName, String descr)
  {
    ImageIcon imageIcon = null;
    try
    {
      imageIcon = new ImageIcon(SISIcons.class.getResource(imageFileName));
      // A null, empty or blank description such as "  " is ignored, leaving the constructor's
      // description in place.
      if( descr != null && descr.trim().length() != 0 )
        imageIcon.setDescription(descr);
      // Loading the same file name again replaces the earlier table entry. getIcon then returns
      // the newest icon, while constants loaded earlier still hold their own instance.
      allIcons.put(imageFileName, new ImageIconDescr(imageFileName, imageIcon));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Reset because the constructor may already have succeeded when setDescription or put
      // throws; callers then get null instead of an icon that is missing from the table.
      imageIcon = null;
      System.out.println("SISIcons: Image " + imageFileName + " not loaded ...");
    }
    return imageIcon;
  }

  /**
   * Scans every registered entry in the table's enumeration order and returns the file name of the
   * first entry whose icon is this very instance or equal to it. An icon built outside
   * loadImageIcon, or null, finds no match and yields null.
   */
  static public String getIconName(ImageIcon icon)
  {
    try
    {
      ImageIconDescr iid = null;
      String name = null;
      for(Enumeration enm = allIcons.elements(); enm.hasMoreElements();)
      {
        iid = (ImageIconDescr)enm.nextElement();
        if(iid != null && (iid.getIcon() == icon || iid.getIcon().equals(icon)))
        {
          name = iid.getName();
          break;
        }
      }
      return name;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Looks the name up in the table and unwraps the icon. An unknown name makes get return null, so
   * the following call throws, and a null name makes Hashtable.get throw. Both cases are caught,
   * printed and turned into a null result; for example, getIcon("missing.gif") returns null.
   */
  static public ImageIcon getIcon(String name)
  {
    try
    {
      return ((ImageIconDescr)allIcons.get(name)).getIcon();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }


}
