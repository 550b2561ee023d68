/*
 * Extends java.util.Date with a chosen display format and gathers static helpers for formatting,
 * parsing, comparing and walking dates by whole days. An instance's toString dispatches on
 * mainFormat to one of the shared static formatters. Only the five supported patterns are kept by
 * setMainFormat; anything else falls back to DATE_FORMAT. The month helpers step one day at a time
 * with a default Calendar and detect a month change by comparing the formatted month digits.
 */
package de.galmerio.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SDate extends Date {

  private static final long serialVersionUID = -7530051943587420354L;
  
  public final static String DATE_FORMAT = "dd.MM.yyyy";
  public final static String TIME_FORMAT = "HH:mm";
  public final static String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";
  public final static String LONG_DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
  /**
   * The quoted zeros are literal text written before the three-digit milliseconds, so 123 ms
   * appears as ".000000123", nine fractional digits.
   */
  public final static String LONG_DATE_TIME_MSEC_FORMAT = "dd.MM.yyyy HH:mm:ss.\'000000\'SSS";
  public final static String LONG_TIME_FORMAT = "HH:mm:ss.SSS";
  
  /**
   * These shared formatters back the toXxxString methods. The two time-only ones use Locale.US;
   * the others use the default locale.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT,Locale.US);
  public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
  public static final SimpleDateFormat longTimeFormat = new SimpleDateFormat(LONG_TIME_FORMAT,Locale.US);
  public static final SimpleDateFormat longDateTimeFormat = new SimpleDateFormat(LONG_DATE_TIME_FORMAT);
  public static final SimpleDateFormat longDateTimeMsecFormat = new SimpleDateFormat(LONG_DATE_TIME_MSEC_FORMAT);

  /**
   * New instances start as DATE_FORMAT, which is the format toString uses unless setMainFormat
   * picks another.
   */
  protected String mainFormat = DATE_FORMAT;    
    
  
  /**
   * Indexed by the zero-based Calendar month constants. February's 28 is overridden for leap years
   * in getDaysInMonth.
   */
  public final static int[] DaysInMonth = {
    31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
  };     
  
  public SDate() {
    super();
  }
  
  public SDate(Date d)
  {
    // Only the millisecond value is copied, so mainFormat keeps its DATE_FORMAT default.
    super(d.getTime());   

  }
  
  public SDate(Date d,String mainFmt)
  {
    super(d.getTime());   
    this.setMainFormat(mainFmt);
  }
  
  public void setDate(Date d)
  {
    this.setTime(d.getTime());
  }

  /**
   * LONG_TIME_FORMAT is not in the accepted list, so it becomes DATE_FORMAT here; its string form
   * is reached only through toLongTimeString.
   */
  public void setMainFormat(String mainFormat) {
    if( !(mainFormat.equals(DATE_FORMAT) || mainFormat.equals(TIME_FORMAT) || 
          mainFormat.equals(DATE_TIME_FORMAT) || mainFormat.equals(LONG_DATE_TIME_FORMAT) ||
          mainFormat.equals(LONG_DATE_TIME_MSEC_FORMAT)) )
    {
      this.mainFormat = DATE_FORMAT;
    }  
    else this.mainFormat = mainFormat;
  }  
  
  public static boolean isFormatSupported(String fmt)
  {
    if(fmt==null) return false;
    if( !(fmt.equals(DATE_FORMAT) || fmt.equals(TIME_FORMAT) ||
          fmt.equals(DATE_TIME_FORMAT) || fmt.equals(LONG_DATE_TIME_FORMAT) ||
          fmt.equals(LONG_DATE_TIME_MSEC_FORMAT) ) )
    {
      return false;
    } 
    else return true;
  }
  
  public String getMainFormat()
  {
    return this.mainFormat;
  }
  
  public String toString()
  {
    if(mainFormat == null || mainFormat.equals("") )  return toDateString();
    try
    {
      if(mainFormat.compareTo(DATE_FORMAT)==0) return toDateString();
      else if(mainFormat.compareTo(TIME_FORMAT)==0) return toTimeString();      
      else if(mainFormat.compareTo(DATE_TIME_FORMAT)==0) return toDateTimeString();
      else if(mainFormat.compareTo(LONG_DATE_TIME_FORMAT)==0) return toLongDateTimeString();
      else if(mainFormat.compareTo(LONG_DATE_TIME_MSEC_FORMAT)==0) return toLongDateTimeMsecString();
      else return toDateString();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return toDateString();
    }  
  }  
  
  
  public String toDateString()
  {
    return dateFormat.format(this); 
  }
  
  public String toTimeString()
  {
    return timeFormat.format(this);
  }

  public String toLongTimeString()
  {
    return longTimeFormat.format(this);
  }

  public String toDateTimeString()
  {
    return dateTimeFormat.format(this);
  }
  
  public String toLongDateTimeString()
  {
    return longDateTimeFormat.format(this);
  }

  public String toLongDateTimeMsecString()
  {
    return longDateTimeMsecFormat.format(this);
  }
  
  /**
   * Both bounds are inclusive. When both bounds are null, the result is false; with one null bound
   * only a date equal to the other bound is between.
   */
  public boolean isBetween(SDate d1,SDate d2)
  {
    if(d1==null && d2==null) return false;
    if(d1==null && d2!=null)
    {
      return this.equals(d2);
    }
    if(d1!=null && d2==null)
    {
      return this.equals(d1);
    }
    if(this.compareTo(d1)>=0 && this.compareTo(d2)<=0) return true;
    return false;
  }
  
  public static int compareDates(Date d1, Date d2)
  {
    if(d1==null && d2==null) return 0;
    if(d1==null && d2!=null) return 1;
    if(d1!=null && d2==null) return -1;
    // The sign is negated, so a later date compares as smaller. As a comparator this sorts newest
    // first, and the null checks above place nulls after any date.
    return -d1.compareTo(d2);
  }     
  
  public static String dateToString(Date date, String formatMask)
  {
    if(date==null) return null;
    // A null or empty mask formats as DATE_FORMAT. An invalid pattern makes the constructor throw,
    // and the catch below falls back to the same pattern.
    if(formatMask==null || formatMask.equals("")) formatMask = DATE_FORMAT;
    SimpleDateFormat df = null;
    try
    {
      df = new SimpleDateFormat(formatMask);
    }
    catch(Exception e) 
    {
      df = new SimpleDateFormat(DATE_FORMAT);
    }
    return  df.format(date); 
  }
  
  public static SDate stringToDate(String dateString, String formatMask,boolean lenient)
  {
    if(dateString==null || dateString.equals("") ) return null;
    if(formatMask==null || formatMask.equals("")) formatMask = DATE_FORMAT;
    SimpleDateFormat df = null;
    try
    {
      df = new SimpleDateFormat(formatMask);
    }
    catch(Exception e) 
    {
      df = new SimpleDateFormat(DATE_FORMAT);
    }
    // When non-lenient, out-of-range fields such as month 13 make parse throw, so the method
    // returns null instead of rolling the value over.
    if(df!=null) df.setLenient(lenient);
    Date d = null;
    try
    {
      // Parsing starts at the beginning of the string and can stop before its end, so trailing
      // text does not cause a failure.
      d = df.parse(dateString);
      return new SDate(d); 
    }
    catch(Exception e)
    {
      return null;
    }
  }  
  
  public static SDate stringToDate(String dateString, String formatMask)
  {
    return stringToDate(dateString,formatMask,false);
  }  

  public static SDate stringToDate(String dateString)
  {
    return stringToDate(dateString,DATE_FORMAT,false);
  }
  
  public static Calendar createCalendar()
  {
    // The calendar comes from a new format object, so it uses the default locale and time zone and
    // is not shared between calls.
    SimpleDateFormat df = new SimpleDateFormat();
    Calendar c = df.getCalendar();
    c.setTime(new Date());
    return c;
  }        
  
  
  
  public static boolean monthIsSame(Date d1,Date d2)
  {
    if(d1==null || d2 ==null) return false;
    String sd1 = dateToString(d1,DATE_FORMAT);
    String sd2 = dateToString(d2,DATE_FORMAT);
    if(sd1==null || sd1 == null || sd1.equals("") || sd2.equals("") ) return false;
    // In "dd.MM.yyyy", characters 3 to 5 are the month digits. Only the month is compared, so the
    // same month in different years counts as equal.
    sd1 = sd1.substring(3,5);
    sd2 = sd2.substring(3,5);
    if(sd1.equals(sd2)) return true;
    else return false;  
  }
  
  public static Date getMonthFirstDay(Date d)
  {
    if(d==null) return null;
    Date prevDate = d;
    Date curDate = d;
    while(monthIsSame(curDate,prevDate)) prevDate = prevDate(prevDate);
    prevDate = nextDate(prevDate);
    return prevDate;
  }
  
  public static Date getMonthLastDay(Date d)
  {
    if(d==null) return null;
    Date nextDate = d;
    Date curDate = d;
    while(monthIsSame(curDate,nextDate)) nextDate = nextDate(nextDate);
    nextDate = prevDate(nextDate);
    return nextDate;
  }
  
  public static Date nextDate(Date d)
  {
    if(d==null) return null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    cal.add(Calendar.DATE,1);
    return cal.getTime();
  }      

  public static Date prevDate(Date d)
  {
    if(d==null) return null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    cal.add(Calendar.DATE,-1);
    return cal.getTime();
  }      
  
  public static int getMonthWeeksCount(int weekFirstDay,Date d)
  {
    // Only Calendar.MONDAY or Calendar.SUNDAY is accepted as the week start; anything else, or a
    // null date, gives 0.
    if(d==null || (weekFirstDay!=Calendar.MONDAY && weekFirstDay!=Calendar.SUNDAY) ) return 0;
    Date lastDate = getMonthLastDay(d);
    
    GregorianCalendar c2 = new GregorianCalendar();
    c2.setFirstDayOfWeek(weekFirstDay);
    c2.setTime(lastDate);

    fixCalendar(c2);
    // The week-of-month of the month's last day equals the number of calendar rows the month spans
    // for the given week start.
    return c2.get(Calendar.WEEK_OF_MONTH);
    
  }    
  

  public static void fixCalendar(Calendar cal) 
  {
     // getTime computes the millisecond value from any fields set earlier, and setTime then
     // recomputes every field from it. Fields read after this reflect those set() calls.
     cal.setTime(cal.getTime());
  }
  
  /**
   * month is a zero-based Calendar constant and must be 0 to 11, because DaysInMonth is indexed by
   * it.
   */
  public static int getDaysInMonth(int year,int month)
  {
    GregorianCalendar c = new GregorianCalendar();
    c.set(year, month, 1);
    
    fixCalendar(c);
    
    if(month==Calendar.FEBRUARY)
    {
        return (c.isLeapYear(year) ? 29 : 28);
    }
    else return DaysInMonth[month];
  }
  
  public static int getDayOfWeek(int year,int month,int day)
  {
    GregorianCalendar c = new GregorianCalendar();
    c.set(year, month, day);
    fixCalendar(c);
    // Returns Calendar.SUNDAY (1) through Calendar.SATURDAY (7). The default calendar is lenient,
    // so a day past the month's end rolls into the next month.
    return c.get(Calendar.DAY_OF_WEEK);
  }    

  public static String addDaysToDate(String strDate, int iDays, String datePattern) throws Exception {

     Calendar calendar = java.util.Calendar.getInstance();

     // A parse failure propagates as an exception. The same pattern is used again to format the
     // result.
     calendar.setTime( (new SimpleDateFormat(datePattern)).parse(strDate));

     // A negative iDays moves backward. Adding crosses month and year ends, so adding 1 to a
     // month's last day gives the 1st of the next month.
     calendar.add(Calendar.DATE, iDays);

     return (new SimpleDateFormat(datePattern)).format(calendar.getTime());

    }


  public static String addDaysToDate(String strDate, int iDays) throws Exception {

   return addDaysToDate(strDate, iDays, DATE_FORMAT);
  }
  
  
}
