package oracle.ultrasearch.crawler;

/**
 * The class that holds the inclusion/exclusion rules of a host.
 */
class RobotsRule
{

  private final static String SLASH = "/";

  // types of rules
  //       values of status must be in { 0, 1, 2, 3, 4 }
  //       0: no rules, 1: exclude all, 2: inclusions only,
  //       3: exclusions only, 4: inclusions and exclusions
  int     status;

  // indicates whether robots.txt rules have been retrieved
  boolean rule_retrieved;

  // exclusion rules
  //       rule applies regardless status == 3 or status == 4
  String[]  robotsExclusion;

  // inclusion rules
  //       rule applies only when status == 2 or status == 4
  String[]  robotsInclusion;

  // exclusion rules that end with "/", with the trailing slash removed
  String[]  robotsEqualExc;

  // inclusion rules that end with "/", with the trailing slash removed
  String[]  robotsEqualInc;

  /**
   * Constructs an empty rule.
   */
  RobotsRule (
    boolean rule_retrieved   /* true if rule is retrieved by other means */
  )
  {
    // Status 0 means no rules, so every path is included.
    status = 0;
    this.rule_retrieved = rule_retrieved;
    robotsExclusion = null;
    robotsInclusion = null;
    robotsEqualExc = null;
    robotsEqualInc = null;
  }

  /**
   * Constructs a rule from a single inclusion and a single exclusion,
   * either of which may be null.
   */
  RobotsRule (
    String inclusion,       /* single inclusion list    */
    String exclusion,       /* single exclusion list    */
    boolean rule_retrieved   /* true if rule is retrieved by other means */
  )
  {
    status = 0;
    this.rule_retrieved = rule_retrieved;
    robotsEqualExc = null;
    robotsEqualInc = null;

    if (exclusion != null)
    {
      status = 3;
      robotsExclusion = new String[1];
      robotsExclusion[0] = exclusion;

      // A lone "/" excludes every path; status 1 is final and the inclusion is never stored.
      if (robotsExclusion[0].compareTo(SLASH) == 0)
      {
        status = 1;
        return;
      }
      else if (robotsExclusion[0].endsWith(SLASH))
      {
        robotsEqualExc = new String[1];
        // E.g. "/private/" is kept here as "/private", so the bare path "/private" matches exactly
        // while the prefix check covers "/private/x".
        robotsEqualExc[0] = robotsExclusion[0].substring(0, robotsExclusion[0].length()-1);
      }
    }

    // An inclusion is ignored once everything is excluded.
    if (inclusion != null && status != 1)
    {
      if (status == 0)
      {
        status = 2;
      }
      else
      {
        status = 4;
      }
      robotsInclusion = new String[1];
      robotsInclusion[0] = inclusion;
      if (robotsInclusion[0].endsWith(SLASH))
      {
        robotsEqualInc = new String[1];
        robotsEqualInc[0] = robotsInclusion[0].substring(0, robotsInclusion[0].length()-1);
      }
    }
  }

  /**
   * Constructs the rule from a list of exclusions.
   */
  RobotsRule (
    String[] exclusions,
    boolean  rule_retrieved
  )
  {
    int     index;
    int     size = 0;

    status = 0;
    this.rule_retrieved = rule_retrieved;
    // The caller's array is kept by reference, so later changes to it show through. Elements must
    // be non-null, since each one is tested with endsWith.
    robotsExclusion = exclusions;
    robotsInclusion = null;
    robotsEqualInc = null;
    robotsEqualExc = null;

    // status is 3 when robotsExclusion != null
    if (robotsExclusion != null)
    {
      status = 3;
      // A lone "/" anywhere makes the rule exclude all and ends the scan.
      for (index = 0; index < robotsExclusion.length; index++)
      {
        if (robotsExclusion[index].compareTo(SLASH) == 0)
        {
          status = 1;
          break;
        }
        else if (robotsExclusion[index].endsWith(SLASH))
        {
          size++;
        }
      }
    }
    else
    {
      status = 0;
    }

    // Counting first lets robotsEqualExc be allocated once with its final size.
    if (size > 0 && status != 1)
    {
      robotsEqualExc = new String[size];
      size = 0;
      for (index = 0; index < robotsExclusion.length; index++)
      {
        if (robotsExclusion[index].endsWith(SLASH))
        {
          robotsEqualExc[size++] =
              robotsExclusion[index].substring(0, robotsExclusion[index].length()-1);
        }
      }
    }
  }

  /**
   * Constructs the rule from lists of inclusions and exclusions.
   */
  RobotsRule (
    String[] inclusions,
    String[] exclusions,
    boolean  rule_retrieved
  )
  {
    int     index;
    int     size = 0;
    int     icsize = 0;

    status = 0;
    this.rule_retrieved = rule_retrieved;
    robotsExclusion = exclusions;
    robotsInclusion = inclusions;
    robotsEqualExc = null;
    robotsEqualInc = null;

    // With neither list there are no rules, and every path is included.
    if (robotsExclusion == null && robotsInclusion == null)
    {
      status = 0;
      return;
    }

    // Inclusions give 2, exclusions alone give 3, both give 4; a lone "/" exclusion then overrides
    // to 1.
    if (robotsInclusion == null)
    {
      status = 3;
    }
    else
    {
      status = 2;
    }

    if (robotsExclusion != null)
    {
      if (status == 2)
      {
        status = 4;
      }

      for (index = 0; index < robotsExclusion.length; index++)
      {
        if (robotsExclusion[index].compareTo(SLASH) == 0)
        {
          status = 1;
          break;
        }
        else if (robotsExclusion[index].endsWith(SLASH))
        {
          size++;
        }
      }
      if (size > 0 && status != 1)
      {
        robotsEqualExc = new String[size];
        size = 0;
        for (index = 0; index < robotsExclusion.length; index++)
        {
          if (robotsExclusion[index].endsWith(SLASH))
          {
            robotsEqualExc[size++] =
                robotsExclusion[index].substring(0, robotsExclusion[index].length()-1);
          }
        }
      }
    }

    if (robotsInclusion != null)
    {
      for (index = 0; index < robotsInclusion.length; index++)
      {
          if (robotsInclusion[index].endsWith(SLASH))
          {
            icsize++;
          }
      }
      if (icsize > 0)
      {
        robotsEqualInc = new String[icsize];
        icsize = 0;
        for (index = 0; index < robotsInclusion.length; index++)
        {
          if (robotsInclusion[index].endsWith(SLASH))
          {
            robotsEqualInc[icsize++] =
                robotsInclusion[index].substring(0, robotsInclusion[index].length()-1);
          }
        }
      }
    }
  }

  /**
   * Adds an exclusion rule to the rule.
   * @param val valid exclusion rule
   */
  public void addExclusion(String val)
  {
    String  temp_er[] = null;
    String  temp_ere[] = null;
    int     index;

    // Nothing can be added to an exclude-all rule.
    if (status == 1)
    {
      return;
    }

    if (robotsExclusion != null)
    {
      // The array grows by one copied element per call, so adding many entries this way costs
      // quadratic copying.
      temp_er = new String[robotsExclusion.length+1];
      for (index = 0; index < robotsExclusion.length; index++)
      {
        temp_er[index] = robotsExclusion[index];
      }
      temp_er[index] = val;
      robotsExclusion = temp_er;

      if (val.endsWith(SLASH))
      {
        if (robotsEqualExc == null)
        {
          robotsEqualExc = new String[1];
          robotsEqualExc[0] = val.substring(0, val.length()-1);
        }
        else
        {
          temp_ere = new String[robotsEqualExc.length+1];
          for (index = 0; index < robotsEqualExc.length; index++)
          {
            temp_ere[index] = robotsEqualExc[index];
          }
          temp_ere[index] = val.substring(0, val.length()-1);
          robotsEqualExc = temp_ere;
        }
      }
      return;
    }

    // The first exclusion turns "no rules" (0) into 3 and "inclusions only" (2) into 4.
    if (status == 0)
    {
      status = 3;
    }
    else
    {
      status = 4;
    }
    robotsExclusion = new String[1];
    robotsExclusion[0] = val;

    if (robotsExclusion[0].endsWith(SLASH))
    {
      robotsEqualExc = new String[1];
      robotsEqualExc[0] = robotsExclusion[0].substring(0, robotsExclusion[0].length()-1);
    }
  }

  /**
   * Adds an inclusion rule to the rule.
   * @param val valid inclusion rule
   */
  public void addInclusion(String val)
  {
    String  temp_er[] = null;
    String  temp_ere[] = null;
    int     index;

    if (status == 1)
    {
      return;
    }

    if (robotsInclusion != null)
    {
      temp_er = new String[robotsInclusion.length+1];
      for (index = 0; index < robotsInclusion.length; index++)
      {
        temp_er[index] = robotsInclusion[index];
      }
      temp_er[index] = val;
      robotsInclusion = temp_er;

      if (val.endsWith(SLASH))
      {
        if (robotsEqualInc == null)
        {
          robotsEqualInc = new String[1];
          robotsEqualInc[0] = val.substring(0, val.length()-1);
        }
        else
        {
          temp_ere = new String[robotsEqualInc.length+1];
          for (index = 0; index < robotsEqualInc.length; index++)
          {
            temp_ere[index] = robotsEqualInc[index];
          }
          temp_ere[index] = val.substring(0, val.length()-1);
          robotsEqualInc = temp_ere;
        }
      }
      return;
    }

    // The first inclusion turns 0 into 2 and "exclusions only" (3) into 4.
    if (status == 0)
    {
      status = 2;
    }
    else
    {
      status = 4;
    }
    robotsInclusion = new String[1];
    robotsInclusion[0] = val;

    if (robotsInclusion[0].endsWith(SLASH))
    {
      robotsEqualInc = new String[1];
      robotsEqualInc[0] = robotsInclusion[0].substring(0, robotsInclusion[0].length()-1);
    }
  }

}
