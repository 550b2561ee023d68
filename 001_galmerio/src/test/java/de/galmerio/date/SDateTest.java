/*
 * Checks SDate formatting with its masks, strict and lenient parsing, month bounds and day
 * arithmetic, and the inclusive range check. Each case builds its dates with the local helper and
 * compares the strings SDate gives back.
 */
package de.galmerio.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SDateTest {

    /**
     * Takes a 1-based month and passes m - 1, because GregorianCalendar counts months from 0;
     * milliseconds are set separately because this constructor has no field for them.
     */
    private static SDate at(int y, int m, int d, int h, int min, int s, int ms) {
        GregorianCalendar c = new GregorianCalendar(y, m - 1, d, h, min, s);
        c.set(Calendar.MILLISECOND, ms);
        return new SDate(c.getTime());
    }

    @Test
    public void formatMasks() {
        SDate d = at(2020, 3, 5, 14, 7, 9, 42);
        assertEquals("05.03.2020", d.toString());
        d.setMainFormat(SDate.TIME_FORMAT);
        assertEquals("14:07", d.toString());
        d.setMainFormat(SDate.LONG_DATE_TIME_FORMAT);
        assertEquals("05.03.2020 14:07:09", d.toString());
        d.setMainFormat(SDate.LONG_DATE_TIME_MSEC_FORMAT);
        // The test expects the 42 ms to come out as 000000042 under this mask, while
        // toLongTimeString below shows them as .042.
        assertEquals("05.03.2020 14:07:09.000000042", d.toString());
        // A mask that is not supported is not taken: the test expects DATE_FORMAT as the main
        // format afterwards, not the mask set before.
        d.setMainFormat("yyyy");
        assertEquals(SDate.DATE_FORMAT, d.getMainFormat());
        // These two methods give their own layout whatever the main format is.
        assertEquals("05.03.2020 14:07", d.toDateTimeString());
        assertEquals("14:07:09.042", d.toLongTimeString());
        assertFalse(SDate.isFormatSupported(null));
    }

    @Test
    public void strictAndLenientParsing() {
        assertEquals("29.02.2020", SDate.stringToDate("29.02.2020").toDateString());
        // Strict parsing rejects a day the month does not have.
        assertNull(SDate.stringToDate("31.02.2020"));
        // Lenient parsing rolls over instead: 2020 is a leap year, so February has 29 days and
        // 31.02 is 29.02 plus 2 days, which gives 02.03.2020.
        assertEquals("02.03.2020", SDate.stringToDate("31.02.2020", SDate.DATE_FORMAT, true).toDateString());
        assertNull(SDate.stringToDate("no date"));
        assertNull(SDate.stringToDate(""));
        assertEquals("2020-03-05", SDate.dateToString(at(2020, 3, 5, 0, 0, 0, 0), "yyyy-MM-dd"));
    }

    @Test
    public void monthBoundsAndDays() throws Exception {
        SDate mid = at(2000, 2, 15, 10, 0, 0, 0);
        // A null format gives the dd.MM.yyyy layout of DATE_FORMAT.
        assertEquals("01.02.2000", SDate.dateToString(SDate.getMonthFirstDay(mid), null));
        assertEquals("29.02.2000", SDate.dateToString(SDate.getMonthLastDay(mid), null));
        // Months here are the 0-based Calendar constants; 2000 is divisible by 400 and is a leap
        // year, while 1900 is divisible by 100 but not by 400 and is not.
        assertEquals(29, SDate.getDaysInMonth(2000, Calendar.FEBRUARY));
        assertEquals(28, SDate.getDaysInMonth(1900, Calendar.FEBRUARY));
        assertEquals(30, SDate.getDaysInMonth(2021, Calendar.APRIL));
        assertEquals("29.02.2020", SDate.addDaysToDate("28.02.2020", 1));
        assertEquals("31.12.2019", SDate.addDaysToDate("01.01.2020", -1));
        // 28.02.2020 plus 2 days passes through 29 February and gives 2020/03/01, in the pattern
        // passed as the third argument.
        assertEquals("2020/03/01", SDate.addDaysToDate("2020/02/28", 2, "yyyy/MM/dd"));
    }

    @Test
    public void isBetweenIncludesBothBounds() {
        SDate a = at(2020, 1, 1, 0, 0, 0, 0);
        SDate b = at(2020, 1, 10, 0, 0, 0, 0);
        assertTrue(a.isBetween(a, b));
        assertTrue(b.isBetween(a, b));
        assertTrue(at(2020, 1, 5, 0, 0, 0, 0).isBetween(a, b));
        assertFalse(at(2020, 1, 11, 0, 0, 0, 0).isBetween(a, b));
        // With one null bound that side is open and only the other bound is checked; with both
        // bounds null the test expects false.
        assertTrue(a.isBetween(null, a));
        assertFalse(b.isBetween(null, a));
        assertFalse(a.isBetween(b, null));
        assertFalse(a.isBetween(null, null));
    }
}
