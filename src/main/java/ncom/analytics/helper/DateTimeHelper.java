/*
 * Static date and time helpers built on Calendar and SimpleDateFormat, using the device's default
 * time zone and locale. They turn month numbers into resource labels and build lists of
 * whole-month ranges. They find month boundaries and next or past day-of-month points relative to
 * now, convert "yyyy-MM-dd HH:mm:ss" strings to and from epoch milliseconds, and render elapsed
 * time as text. getMonthRange and the dateTimeDiff and timeDiffHuman methods all go through
 * dateTimeToUnix, so a string it cannot parse becomes 0 and is measured from the epoch. No state
 * is shared; every method builds its own Calendar or formatter.
 */
package ncom.analytics.helper;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ncom.analytics.R;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.datetime.Month;

public class DateTimeHelper {
	
	/**
	 * month is 1-based: 1 reads element 0 of R.array.months, so the array must be in calendar
	 * order and hold twelve entries.
	 */
	public static String getMonth(Context context, int month) {
		String months[] = context.getResources().getStringArray(R.array.months);
		return months[month - 1];
	}
	
	/**
	 * Same 1-based lookup as getMonth, but against R.array.monthsAbbr.
	 */
	public static String getMonthAbbr(Context context, int month) {
		String months[] = context.getResources().getStringArray(R.array.monthsAbbr);
		return months[month - 1];
	}
	
	/**
	 * Builds monthCount consecutive whole months ending with the month in todayDate and returns
	 * them oldest first. For month 2 of year Y and monthCount 3, the loop builds month 2 and month
	 * 1 of Y, then month 12 of Y-1, and the reverse yields 12, 1, 2.
	 */
	public static List<Month> getMonthRange(String todayDate, int monthCount) {
		Calendar calendar = Calendar.getInstance();
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String newDate = "";
		int month = 0, year = 0;
		List<Month> dates = new ArrayList<Month>();
		
		// Only the first two dash-separated parts are read, so todayDate must start with
		// "yyyy-MM"; the day and anything after it are ignored.
		String dateTime[] = todayDate.split("-");
		year = Integer.parseInt(dateTime[0]);
		month = Integer.parseInt(dateTime[1]);
		String day = "01";
		
		for (int i = 0; i < monthCount; i++) {
			newDate = year + "-" + 
					(month > 9 ? month : "0" + month) + "-" + 
					day;
			try {
			     // Parsing the 1st of the month moves the calendar into that month, so
			     // getActualMaximum below gives its length, for example 29 for month 2 of a leap
			     // year.
			     Date date = formatter.parse(newDate);
			     calendar.setTime(date);
			     
			     Month item = new Month();
			     item.id = month;
			     item.year = year;
			     item.dateTimeFrom = year + "-" + 
					 (month > 9 ? month : "0" + month) + "-" + 
					 day +
					 " 00:00:00";
			     // The last day is never below 28, so unlike the month it needs no zero padding.
			     item.dateTimeTill = year + "-" + 
					 (month > 9 ? month : "0" + month) + "-" + 
					 calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 
					 " 23:59:59";
			     // Both fields hold the epoch milliseconds returned by dateTimeToUnix, read in the
			     // default time zone.
			     item.millisFrom = dateTimeToUnix(item.dateTimeFrom);
			     item.millisTill = dateTimeToUnix(item.dateTimeTill);
			     
			     dates.add(item);
			} catch (final ParseException e) {
			     e.getStackTrace();
			}
			
			// Stepping back from month 1 wraps to month 12 of the previous year. This runs even
			// when parsing failed, so a failed month is left out rather than retried.
			if (month == 1) {
				year--;
				month = 12;
			} else {
				month--;
			}
		}
		
		// The loop runs backwards from the newest month, so reversing puts the oldest month at
		// index 0.
		Collections.reverse(dates);
		
		return dates;
	}
	
	public static String formatTime(long time) {
		// With no pattern, the output uses SimpleDateFormat's default pattern for the default
		// locale; time is in epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(new Date(time));
	}
	
	public static String formatTime(long time, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(time));
	}
	
	public static long getNowTime() {
		return (new Date()).getTime();
	}
	
	/**
	 * Returns the next occurrence of the given day of the month strictly after today and keeps the
	 * current time of day. On the 20th with day 5 it gives the 5th of next month. On the 3rd it
	 * gives the 5th of this month, and on the 5th itself it gives next month. December wraps to
	 * January of the following year.
	 */
	public static Calendar getNextTimeByDay(int day) {
		Calendar cal = Calendar.getInstance();
		
		if (cal.get(Calendar.DATE) >= day) {
			if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
			}
			else 
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
		}
		
		cal.set(Calendar.DATE, day);
		
		return cal;
	}
	
	/**
	 * Mirror of getNextTimeByDay: the latest occurrence strictly before today. On or before the
	 * given day it moves to the previous month, with January wrapping to December of the year
	 * before. On the 3rd with day 5 it gives the 5th of last month.
	 */
	public static Calendar getPastTimeByDay(int day) {
		Calendar cal = Calendar.getInstance();
		
		if (cal.get(Calendar.DATE) <= day) {
			if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
				cal.set(Calendar.MONTH, Calendar.DECEMBER);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
			}
			else 
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
		}
		
		cal.set(Calendar.DATE, day);
		
		return cal;
	}
	
	public static Calendar getTodayStart() {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	/**
	 * Midnight at the start of the 1st of the current month.
	 */
	public static Calendar getThisMonthStart() {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.DATE, 1);
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	/**
	 * The last day of the current month at 23:59:59. Milliseconds are not reset, so they carry
	 * over from the current time.
	 */
	public static Calendar getThisMonthEnd() {
		Long dateTillTimestamp = getNowTime();
		Calendar till = Calendar.getInstance();
		till.setTimeInMillis(dateTillTimestamp);
		
		till.set(Calendar.DATE, till.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		till.set(Calendar.HOUR_OF_DAY, 23);
		till.set(Calendar.MINUTE, 59);
		till.set(Calendar.SECOND, 59);
		
		return till;
	}
	
	public static Calendar getPastMonthStart() {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.DATE, 1);
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// The date was set to 1 before stepping back a month, so moving back from a 31st never
		// lands on a day the earlier month lacks.
		if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
		} else {
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
		}
		
		return cal;
	}
	
	/**
	 * The last day of the previous month at 23:59:59, with milliseconds carried over from now.
	 */
	public static Calendar getPastMonthEnd() {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.DATE, 1);
		
		if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
		} else {
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
		}
		
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		
		return cal;
	}
	
	/**
	 * unixtime is read as milliseconds by setTimeInMillis. The text comes from
	 * Date.toLocaleString, so its layout follows the default locale.
	 */
	public static String unixToDateTime(Long unixtime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(unixtime);
		Date date = calendar.getTime();
		
		return date.toLocaleString();
	}
	
	/**
	 * Parses in the default time zone and returns epoch milliseconds, not seconds; every diff
	 * method relies on that unit.
	 */
	public static long dateTimeToUnix(String datetime) {
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long millis = 0;
		
		try {
			date = sdf.parse(datetime);
			millis = date.getTime();
		} catch (ParseException e) {
			// unparseable input yields 0
		}
		
		return millis;
	}
	
	/**
	 * Formats whole seconds as "HH:MM", dropping the fraction and leftover seconds, and hours are
	 * not capped. For example, 3725.9 becomes 3725, then h=1, remainder=125 and minutes=2, giving
	 * "01:02"; 360000 gives "100:00".
	 */
	public static String secondsToHours(double seconds) {
		long wholeSeconds = (long)seconds;
		
		int h = (int)wholeSeconds / 3600;
		int remainder = (int)wholeSeconds - h * 3600;
		int minutes = remainder / 60;
		int secondsLeft = remainder - minutes * 60;
		
		return (h < 10 ? "0" : "") + h + 
				":" + (minutes < 10 ? "0" : "") + minutes ;
	}
	
	public static String dateTimeDiff(String datetime) {
		return dateTimeDiff(dateTimeToUnix(datetime));
	}
	
	/**
	 * Splits the time since unixtime milliseconds into 30-day months, weeks, days, hours, minutes
	 * and seconds, using repeated division and remainder. For 1 day, 2 hours, 3 minutes and 4
	 * seconds it returns "1 day, 2 hours, 3 minutes". Differences under one second, including
	 * times in the future, give "0 second".
	 */
	public static String dateTimeDiff(Long unixtime) {
		Long milisDiff = getNowTime() - unixtime;
		
		String formattedTime = "";
		
		if (milisDiff < 1000)
			formattedTime = "0 second";
		else {
			long secondInMillis = 1000;
			long minuteInMillis = secondInMillis * 60;
			long hourInMillis = minuteInMillis * 60;
			long dayInMillis = hourInMillis * 24;
			long weekInMillis = dayInMillis * 7;
			long monthInMillis = dayInMillis * 30;
			
			int timeElapsed[] = new int[6];
			String timeElapsedText[] = new String[6];
			timeElapsedText[0] = "second";
			timeElapsedText[1] = "minute";
			timeElapsedText[2] = "hour";
			timeElapsedText[3] = "day";
			timeElapsedText[4] = "week";
			timeElapsedText[5] = "month";
			
			// Each remainder feeds the next smaller unit, so the divisions must run from the
			// largest unit to the smallest.
			timeElapsed[5] = (int)(milisDiff / monthInMillis);
			milisDiff = milisDiff % monthInMillis;
			timeElapsed[4] = (int)(milisDiff / weekInMillis);
			milisDiff = milisDiff % weekInMillis;
			timeElapsed[3] = (int)(milisDiff / dayInMillis);
			milisDiff = milisDiff % dayInMillis;
			timeElapsed[2] = (int)(milisDiff / hourInMillis);
			milisDiff = milisDiff % hourInMillis;
			timeElapsed[1] = (int)(milisDiff / minuteInMillis);
			milisDiff = milisDiff % minuteInMillis;
			timeElapsed[0] = (int)(milisDiff / secondInMillis);
			
			// at most three non-zero units, largest first
			int shown = 0;
			for (int i = timeElapsed.length - 1; i >= 0; i--) {
				if (timeElapsed[i] > 0) {
					formattedTime += (shown > 0 ? ", " : "") + timeElapsed[i] + " " + timeElapsedText[i] + 
							(timeElapsed[i] > 1 ? "s" : "");
					if (++shown >= 3) {
						// Forcing i to -1 ends the loop as soon as the third unit has been added.
						i = -1;
					}
				}
			}
		}
		
		return formattedTime;
	}
	
	public static String dateTimeDiffHuman(String datetime) {
		return timeDiffHuman(dateTimeToUnix(datetime));
	}
	
	public static String timeDiffHuman(String datetime) {
		return timeDiffHuman(dateTimeToUnix(datetime));
	}
	
	/**
	 * Same breakdown as dateTimeDiff, but it returns only the largest non-zero unit, with labels
	 * from the app's resources, through timeDiffHuman(Context, Long). Under one second it returns
	 * time_now. For 9 days, weeks=1 and days=2, so only "1 " plus the week label is returned; the
	 * time_unit_morethanone suffix is added only for counts above 1.
	 */
	public static String timeDiffHuman(Long unixtime) {
		return timeDiffHuman(StatsMiner.getAppContext(), unixtime);
	}
	
	public static String dateTimeDiffHuman(Context context, String datetime) {
		return timeDiffHuman(context, dateTimeToUnix(datetime));
	}
	
	public static String timeDiffHuman(Context context, String datetime) {
		return timeDiffHuman(context, dateTimeToUnix(datetime));
	}
	
	/**
	 * Labels and the plural suffix are read through context.getString.
	 */
	public static String timeDiffHuman(Context context, Long unixtime) {
		Long milisDiff = getNowTime() - unixtime;
		
		String formattedTime = "";
		
		if (milisDiff < 1000)
			formattedTime = context.getString(R.string.time_now);
		else {
			long secondInMillis = 1000;
			long minuteInMillis = secondInMillis * 60;
			long hourInMillis = minuteInMillis * 60;
			long dayInMillis = hourInMillis * 24;
			long weekInMillis = dayInMillis * 7;
			long monthInMillis = dayInMillis * 30;
			
			int timeElapsed[] = new int[6];
			String timeElapsedText[] = new String[6];
			timeElapsedText[0] = context.getString(R.string.time_second);
			timeElapsedText[1] = context.getString(R.string.time_minute);
			timeElapsedText[2] = context.getString(R.string.time_hour);
			timeElapsedText[3] = context.getString(R.string.time_day);
			timeElapsedText[4] = context.getString(R.string.time_week);
			timeElapsedText[5] = context.getString(R.string.time_month);
			
			timeElapsed[5] = (int)(milisDiff / monthInMillis);
			milisDiff = milisDiff % monthInMillis;
			timeElapsed[4] = (int)(milisDiff / weekInMillis);
			milisDiff = milisDiff % weekInMillis;
			timeElapsed[3] = (int)(milisDiff / dayInMillis);
			milisDiff = milisDiff % dayInMillis;
			timeElapsed[2] = (int)(milisDiff / hourInMillis);
			milisDiff = milisDiff % hourInMillis;
			timeElapsed[1] = (int)(milisDiff / minuteInMillis);
			milisDiff = milisDiff % minuteInMillis;
			timeElapsed[0] = (int)(milisDiff / secondInMillis);
			
			int shown = 0;
			for (int i = timeElapsed.length - 1; i >= 0 && shown < 3; i--) {
				if (timeElapsed[i] > 0) {
					formattedTime += (shown > 0 ? ", " : "") + timeElapsed[i] + " " + timeElapsedText[i] + 
							(timeElapsed[i] > 1 ? context.getString(R.string.time_unit_morethanone) : "");
					// only the largest non-zero unit is shown
					return formattedTime;
				}
			}
		}
		
		return formattedTime;
	}
	
	/**
	 * Takes the absolute difference and floors it to whole 24-hour periods, so argument order
	 * doesn't matter: 36 hours apart gives 1. A day shortened by a clock change counts as 0.
	 */
	public static int getDaysBetweenTwoDates(Calendar dateStart, Calendar dateTill) {
		int diffDays = 0;
		
		if (dateStart.getTimeInMillis() == dateTill.getTimeInMillis()) {
			diffDays = 0;
		} else {
			long startMillis = dateStart.getTimeInMillis();
			long tillMillis = dateTill.getTimeInMillis();

			final long diff = Math.abs(tillMillis - startMillis);

		    // Find the difference in days
		    diffDays = (int) (diff / (24 * 60 * 60 * 1000L));
		}
		
		return diffDays;
	}
	
	/**
	 * Counts weekdays after startCal up to the first day at or past endCal, so the end day is
	 * included and the start day is not. Friday to the following Monday at the same time visits
	 * Saturday, Sunday and Monday and returns 1. startCal is advanced in place, so callers that
	 * still need it must pass a copy. The do-while runs at least once, so a start after the end
	 * still counts the next day if it is a weekday.
	 */
	public static int getWorkingDaysBetweenTwoDates(Calendar startCal, Calendar endCal) {
		int workDays = 0;
		
		if (startCal.getTimeInMillis() == endCal.getTimeInMillis()) {
			return 0;
		}
		
		do {
			startCal.add(Calendar.DAY_OF_MONTH, 1);
			if (startCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && startCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				//excluding start date
				++workDays;
			}
		} while (startCal.getTimeInMillis() < endCal.getTimeInMillis());
		
		return workDays;
	}
	
}
