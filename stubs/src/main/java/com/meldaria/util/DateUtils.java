// Replacement for com.meldaria.util.DateUtils: date comparisons written from the callers.
package com.meldaria.util;

import java.util.Date;

public class DateUtils {

	/** Tells whether the date lies between start and end (both included). */
	public static boolean checkIfDateIsBetweenTwoDates(Date date, Date start, Date end) {
		return !date.before(start) && !date.after(end);
	}

	/** Whole minutes from the second date to the first (a - b). */
	public static Long diffDatesMinutes(Date a, Date b) {
		return Long.valueOf((a.getTime() - b.getTime()) / 60000L);
	}

	/** Calendar days from the first date to the second (b - a). */
	public static long diffDatesDays(Date a, Date b) {
		return java.time.temporal.ChronoUnit.DAYS.between(new java.sql.Timestamp(a.getTime()).toLocalDateTime().toLocalDate(),
				new java.sql.Timestamp(b.getTime()).toLocalDateTime().toLocalDate());
	}
}
