/*
 * Wraps a mutable Calendar as a chainable date and time value: setters and add methods change this
 * instance and return it. Months are exposed as 1 to 12, while Calendar uses 0 to 11. Values come
 * in as millisecond or second counts, Dates, field values, or strings matched against a fixed list
 * of patterns, and go out as milliseconds, seconds, Dates or formatted text. toTimeAgo renders a
 * past moment as a relative Chinese phrase, measured against the current clock and against
 * midnight at the start of tomorrow.
 */
package net.evrivio.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTime
{
	private final static int SECOND = 1000;
	private final static int MINUTE = 1000 * 60;
	private final static int HOUR = 1000 * 60 * 60;
	/**
	 * The product is 86,400,000, which fits in an int; the diff methods divide long values by it.
	 */
	private final static int DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Starts at the current time in the default time zone and locale, and each instance owns its
	 * own Calendar.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * valueOf tries these in order and keeps the first one that reads the whole string.
	 */
	private final static SimpleDateFormat[] ACCEPTED_TIMESTAMP_FORMATS = new SimpleDateFormat[] {
		new SimpleDateFormat("yyyy-MM-dd"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd HH:mmZ"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z")
	};
	
	public DateTime() {}
	
	public DateTime(long timeInMilliseconds)
	{
		// Values below 10^12 are taken as seconds: 1500000000 becomes 1500000000000 ms, while
		// 1500000000000 is kept as it is.
		calendar.setTimeInMillis(timeInMilliseconds >= 1000000000000L? timeInMilliseconds: timeInMilliseconds * SECOND);
	}
	public DateTime(Date date)
	{
		calendar.setTime(date);
	}
	public DateTime(int year, int month, int day)
	{
		this(year, month, day, 0, 0, 0);
	}
	public DateTime(int year, int month, int day, int hour, int minute)
	{
		this(year, month, day, hour, minute, 0);
	}
	/**
	 * month is 1-based, so month 3 is stored as Calendar's 2. The milliseconds field is not set
	 * here and keeps its value from the moment of construction.
	 */
	public DateTime(int year, int month, int day, int hour, int minute, int second)
	{
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
	}
	
	public DateTime addDay(int value)
	{
		// Calendar.add carries into larger fields, so adding 1 day to the 31st of a month rolls
		// into the next month.
		calendar.add(Calendar.DATE, value);
		return this;
	}
	public DateTime addMonth(int value)
	{
		// Calendar clamps the day, so adding 1 month to January 31 gives the last day of February.
		calendar.add(Calendar.MONTH, value);
		return this;
	}
	public DateTime addYear(int value)
	{
		calendar.add(Calendar.YEAR, value);
		return this;
	}
	
	public int getYear()
	{
		return calendar.get(Calendar.YEAR);
	}
	public DateTime setYear(int year)
	{
		calendar.set(Calendar.YEAR, year);
		return this;
	}
	
	public int getMonth()
	{
		// Converts Calendar's 0-based month to the range 1 to 12.
		return calendar.get(Calendar.MONTH) + 1;
	}
	public DateTime setMonth(int month)
	{
		// Takes 1 to 12. Calendar is lenient by default, so setMonth(13) rolls into January of the
		// next year when fields are next read.
		calendar.set(Calendar.MONTH, month - 1);
		return this;
	}
	
	public int getDay()
	{
		return calendar.get(Calendar.DATE);
	}
	public DateTime setDay(int day)
	{
		calendar.set(Calendar.DATE, day);
		return this;
	}
	
	public int getHour()
	{
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	public DateTime setHour(int hour)
	{
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		return this;
	}
	
	public int getMinute()
	{
		return calendar.get(Calendar.MINUTE);
	}
	public DateTime setMinute(int minute)
	{
		calendar.set(Calendar.MINUTE, minute);
		return this;
	}
	
	public int getSecond()
	{
		return calendar.get(Calendar.SECOND);
	}
	public DateTime setSecond(int second)
	{
		calendar.set(Calendar.SECOND, second);
		return this;
	}
	
	public int getDayOfWeek()
	{
		// Returns Calendar's constant, in which Sunday is 1 and Saturday is 7.
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	public int getWeekOfYear()
	{
		// The result depends on the default locale's first day of the week and its minimum number
		// of days in the first week.
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	public TimeZone getTimeZone()
	{
		return calendar.getTimeZone();
	}
	public DateTime setTimeZone(TimeZone timeZone)
	{
		// Changes how fields are read and set, not the stored instant.
		calendar.setTimeZone(timeZone);
		return this;
	}
	
	public long getTime()
	{
		return calendar.getTimeInMillis();
	}
	public DateTime setTime(long milliseconds)
	{
		calendar.setTimeInMillis(milliseconds);
		return this;
	}
	
	public long getUnixTime()
	{
		// Integer division drops the milliseconds: 1500000000999 ms gives 1500000000.
		return calendar.getTimeInMillis() / SECOND;
	}
	public DateTime setUnixTime(long value)
	{
		// Unlike the long constructor, this always treats the value as seconds.
		calendar.setTimeInMillis(SECOND * value);
		return this;
	}
	
	public Date toDate()
	{
		return new Date(getTime());
	}
	
	public String toYyyyMMdd()
	{
		// SimpleDateFormat formats in the JVM default time zone, not in the zone set with
		// setTimeZone; the same holds for the other format methods.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(this.toDate());
	}
	public String toYyyyMMdd_HHmm()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.format(this.toDate());
	}
	public String toYyyyMMdd_HHmmss()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(this.toDate());
	}
	
	public String format(String format)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(this.toDate());
	}
	
	public static DateTime now()
	{
		return new DateTime();
	}
	public static DateTime today()
	{
		DateTime now = new DateTime();
		// Milliseconds are not cleared, so the result keeps the current millisecond within the
		// second.
		return now.setHour(0).setMinute(0).setSecond(0);
	}
	
	public String toTimeAgo()
	{
		long time = getTime();
		if(time < 1000000000000L) time *= SECOND; // accept unix time stamp
		long now = now().getTime();
		// Midnight at the start of tomorrow; the day labels below count whole days back from it.
		long tommorow = today().addDay(1).getTime();

		String timestring = null;
		// Times in the future and times at or below zero give null.
		if(time <= now && time > 0)
		{
			long ago = now - time;
			if(ago < MINUTE)
			{
				timestring = "刚刚";
			}
			else if(ago < 2 * MINUTE)
			{
				timestring = "1分钟前";
			}
			else if(ago < 50 * MINUTE)
			{
				// Whole minutes, truncated: 125 seconds ago passes the 2-minute check and gives
				// 125000 / 60000 = 2, shown as 2 minutes ago.
				timestring = (ago / MINUTE) + "分钟前";
			}
			else if(ago < 90 * MINUTE)
			{
				// Anything from 50 up to 90 minutes ago reads as one hour ago.
				timestring = "1小时前";
			}
			else if(tommorow - time < DAY)
			{
				// Less than a day before tomorrow's midnight means after today's midnight; for
				// example, 09:00 today is 15 hours before tomorrow's midnight, so it shows as
				// today with its clock time.
				timestring = "今天 " + format("HH:mm");
			}
			else if(tommorow - time < 2 * DAY)
			{
				timestring = "昨天 " + format("HH:mm");
			}
			else if(tommorow - time < 3 * DAY)
			{
				timestring = "前天 " + format("HH:mm");
			}
			else
			{
				// Three or more days before tomorrow's midnight shows the month, day and time
				// without the year.
				timestring = format("MM-dd HH:mm");
			}
		}
		
		return timestring;
	}
	
	/**
	 * Patterns are tried in list order and the first full match wins: a plain date matches the
	 * first pattern, while a date with hours and minutes fails the length check there and is read
	 * by the second.
	 */
	public static DateTime valueOf(String timeStr)
	{
		DateTime date = null;
		
		for(SimpleDateFormat dateFormat : ACCEPTED_TIMESTAMP_FORMATS)
		{
			// A pattern that fails, or leaves part of the string unread, moves on to the next
			// pattern. If no pattern reads the whole string, null is returned.
			ParsePosition position = new ParsePosition(0);
			Date parsed = dateFormat.parse(timeStr, position);
			if(parsed != null && position.getIndex() == timeStr.length())
			{
				// Patterns without an unquoted Z read the text as local time in the default time
				// zone.
				date = new DateTime(parsed);
			}
			
			if(date != null)
			{
				break;
			}
		}
		
		return date;
	}
	
	public static DateTime valueOf(long timeMilliseconds)
	{
		// Applies the same seconds-versus-milliseconds rule as the long constructor.
		return new DateTime(timeMilliseconds);
	}

	public static long diffTime(DateTime start, DateTime end)
	{
		// Returns start minus end, so the result is positive when start is later than end.
		return start.getTime() - end.getTime();
	}
	public static long diffYear(DateTime start, DateTime end)
	{
		// Whole days divided by 365, truncated toward zero: 800 days gives 2. Leap days are not
		// taken into account.
		return (start.getTime() - end.getTime()) / DAY / 365;
	}
	public static long diffDay(DateTime start, DateTime end)
	{
		// Counts whole 24-hour blocks, truncated toward zero: 36 hours gives 1, and -36 hours
		// gives -1.
		return (start.getTime() - end.getTime()) / DAY;
	}
}
