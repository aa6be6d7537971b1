/*
 * Robolectric tests of DateTime. They cover building from fields with a one-based month and from
 * epoch seconds or milliseconds, month, day and year arithmetic, fixed and custom formats,
 * parsing, truncated differences and the Chinese relative text of toTimeAgo. Relative cases are
 * built from System.currentTimeMillis, so they hold whenever the test runs.
 */
package net.evrivio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private static String ago(long millis) {
        // The result is millis before now, and a negative millis gives a future time.
        return new DateTime().setTime(System.currentTimeMillis() - millis).toTimeAgo();
    }

    @Test
    public void buildsFromFieldsWithOneBasedMonthAndFromSecondsOrMillis() {
        DateTime d = new DateTime(2014, 5, 6, 7, 8, 9);
        assertEquals(5, d.getMonth());
        assertEquals("2014-05-06 07:08:09", d.toYyyyMMdd_HHmmss());
        // 1400000000 and 1400000000000 are expected to give the same instant: the first read as
        // seconds, the second as milliseconds.
        assertEquals(1400000000000L, new DateTime(1400000000L).getTime());
        assertEquals(1400000000000L, new DateTime(1400000000000L).getTime());
    }

    @Test
    public void addsAndFormats() {
        // 31 January 2012 plus one month is expected to clamp to 29 February. The later adds
        // change d itself, so the custom format sees 2013-03-01.
        DateTime d = new DateTime(2012, 1, 31, 23, 5).addMonth(1);
        assertEquals("2012-02-29", d.toYyyyMMdd());
        assertEquals("2013-03-01 23:05", d.addDay(1).addYear(1).toYyyyMMdd_HHmm());
        assertEquals("01/03/13", d.format("dd/MM/yy"));
    }

    @Test
    public void tellsTimeAgo() {
        assertEquals("刚刚", ago(30 * 1000));
        // Ninety seconds shows as 1 minute, so partial minutes are dropped. Thirty seconds counts
        // as just now.
        assertEquals("1分钟前", ago(90 * 1000));
        assertEquals("30分钟前", ago(30 * MINUTE + 30 * 1000));
        assertEquals("1小时前", ago(80 * MINUTE));
        // A time one hour in the future gives null.
        assertNull(ago(-HOUR));
        DateTime recent = new DateTime().setTime(System.currentTimeMillis() - 95 * MINUTE);
        // 95 minutes back can fall on yesterday just after midnight, so the expected prefix comes
        // from the actual day of month.
        String day = recent.getDay() == DateTime.now().getDay() ? "今天 " : "昨天 ";
        assertEquals(day + recent.format("HH:mm"), recent.toTimeAgo());
        assertEquals("前天 12:00", DateTime.today().addDay(-2).setHour(12).toTimeAgo());
        DateTime old = DateTime.today().addDay(-3).setHour(12);
        // Three days back drops the relative word and shows month-day with the time.
        assertEquals(old.format("MM-dd") + " 12:00", old.toTimeAgo());
    }

    @Test
    public void parsesWithTheFirstPatternThatReadsItAll() {
        assertEquals("2014-05-06", DateTime.valueOf("2014-05-06").toYyyyMMdd());
        assertEquals("2014-05-06 07:08", DateTime.valueOf("2014-05-06 07:08").toYyyyMMdd_HHmm());
        assertEquals("2014-08-01 12:34:56", DateTime.valueOf("2014-08-01 12:34:56").toYyyyMMdd_HHmmss());
        // Text that no pattern reads as a whole gives null.
        assertNull(DateTime.valueOf("May 6"));
    }

    @Test
    public void diffsTruncateTowardZero() {
        DateTime end = new DateTime(2014, 1, 1);
        // start is 36 hours after end. 1.5 days truncates to 1, and the reverse gives -1, not -2.
        DateTime start = new DateTime().setTime(end.getTime() + 36 * HOUR);
        assertEquals(36 * HOUR, DateTime.diffTime(start, end));
        assertEquals(1, DateTime.diffDay(start, end));
        assertEquals(-1, DateTime.diffDay(end, start));
        // 730 days counts as 2 years, while 36 hours counts as 0.
        assertEquals(2, DateTime.diffYear(new DateTime().setTime(end.getTime() + 730 * 24 * HOUR), end));
        assertEquals(0, DateTime.diffYear(start, end));
    }
}
