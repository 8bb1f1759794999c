/*
 * Tests three Utils helpers: the relative-time text of history rows, a radius in metres turned
 * into kilometres text, and the count of calendar days between two dates.
 */
package com.cyrarex.kaka.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void historyRowTimeCountsWholeMinutesHoursAndDays() {
		long now = System.currentTimeMillis();
		// Under a minute gives '刚刚', and so does any time in the future. Elapsed time is floored:
		// 5 min 30 s gives 5 minutes, 23 h 59 min gives 23 hours, and 2 days plus 1 s gives 2
		// days.
		assertEquals("刚刚", Utils.history_SinceNow(now - 59 * 1000L));
		assertEquals("刚刚", Utils.history_SinceNow(now + 60 * 60 * 1000L));
		assertEquals("5分钟前", Utils.history_SinceNow(now - 5 * 60 * 1000L - 30 * 1000L));
		assertEquals("23小时前", Utils.history_SinceNow(now - 24 * 60 * 60 * 1000L + 60 * 1000L));
		assertEquals("2天前", Utils.history_SinceNow(now - 2 * 24 * 60 * 60 * 1000L - 1000L));
	}

	@Test
	public void gameRadiusFromAThousandMetresIsKilometres() {
		// 1500 metres gives '1.5' and 2000 gives '2', with no trailing '.0'.
		assertEquals("1.5", Utils.converRadiis("1500"));
		assertEquals("2", Utils.converRadiis("2000"));
	}

	@Test
	public void daysBetweenCountCalendarDaysNotHours() {
		Date lateEvening = date(2013, Calendar.DECEMBER, 31, 23);
		Date earlyMorning = date(2014, Calendar.JANUARY, 1, 1);
		// The first argument is the later date. Two hours across midnight count as 1 day, swapping
		// the dates gives -1, and 01:00 and 23:00 on the same day give 0.
		assertEquals(1, Utils.betweenDays(earlyMorning, lateEvening));
		assertEquals(-1, Utils.betweenDays(lateEvening, earlyMorning));
		assertEquals(0, Utils.betweenDays(date(2014, Calendar.JANUARY, 1, 23), earlyMorning));
		assertEquals(7, Utils.betweenDays(date(2014, Calendar.JANUARY, 8, 0), earlyMorning));
	}

	private static Date date(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds that getInstance takes from the current time,
		// so each date sits exactly on the hour.
		c.clear();
		c.set(year, month, day, hour, 0);
		return c.getTime();
	}
}
