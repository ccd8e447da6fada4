// Replacement for com.meldaria.util.TimeUtils: date and time helpers written from the callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

public class TimeUtils {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final String[] MESES = { "janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho", "agosto", "setembro",
			"outubro", "novembro", "dezembro" };

	/** Kinds of period, stored in the database by ordinal (keep the order). */
	public enum TipoPeriodo {
		DIA, SEMANA, DEZENA, QUINZENA, MES, BIMESTRE, TRIMESTRE, QUADRIMESTRE, SEMESTRE, ANO, PERIODO_UNICO
	}

	/** A timestamp that holds a date only (time cleared). */
	public static class OnlyDate extends Timestamp {
		private static final long serialVersionUID = 1L;

		public OnlyDate(long time) {
			super(clearTime(time));
		}

		public java.sql.Date asSqlDate() {
			return new java.sql.Date(getTime());
		}
	}

	/**
	 * A recurring schedule: type 0 daily, 1 weekly (days of week as Calendar constants), 2 monthly (days of month);
	 * at the given hours (or hour+minute) and, when months are given, only in those months (1-12).
	 */
	public static class Schedule {
		private int type;
		private int horas;
		private int minutos;
		private final TreeSet<Integer> daysOfWeek = new TreeSet<Integer>();
		private final TreeSet<Integer> daysOfMonth = new TreeSet<Integer>();
		private final TreeSet<Integer> months = new TreeSet<Integer>();
		private final TreeSet<Integer> hoursOfDay = new TreeSet<Integer>();

		public void setType(int type) {
			this.type = type;
		}

		public void setHoras(int horas) {
			this.horas = horas;
		}

		public void setMinutos(int minutos) {
			this.minutos = minutos;
		}

		public void addDayOfWeek(int day) {
			daysOfWeek.add(Integer.valueOf(day));
		}

		public void addDayOfMonth(int day) {
			daysOfMonth.add(Integer.valueOf(day));
		}

		public void addMonth(int month) {
			months.add(Integer.valueOf(month));
		}

		/** An hour (0-23) or an hour and minute written as HHmm. */
		public void addHourOfDay(int hour) {
			hoursOfDay.add(Integer.valueOf(hour < 100 ? hour * 100 : hour));
		}

		private boolean matchesDay(Calendar c) {
			if (!months.isEmpty() && !months.contains(Integer.valueOf(c.get(Calendar.MONTH) + 1))) {
				return false;
			}
			if (type == 1) {
				return daysOfWeek.isEmpty() || daysOfWeek.contains(Integer.valueOf(c.get(Calendar.DAY_OF_WEEK)));
			}
			if (type == 2) {
				if (daysOfMonth.isEmpty()) {
					return true;
				}
				int day = c.get(Calendar.DAY_OF_MONTH);
				int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				for (Integer d : daysOfMonth) {
					if (d.intValue() == day || (d.intValue() > last && day == last)) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		/** First time after the base that the schedule fires. */
		public Timestamp getNextTimeout(Timestamp base) {
			TreeSet<Integer> times = new TreeSet<Integer>(hoursOfDay);
			if (times.isEmpty()) {
				times.add(Integer.valueOf(horas * 100 + minutos));
			}
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(clearTime(base.getTime()));
			for (int i = 0; i < 366 * 5; i++) {
				if (matchesDay(day)) {
					for (Integer hhmm : times) {
						Calendar c = (Calendar) day.clone();
						c.set(Calendar.HOUR_OF_DAY, hhmm.intValue() / 100);
						c.set(Calendar.MINUTE, hhmm.intValue() % 100);
						if (c.getTimeInMillis() > base.getTime()) {
							return new Timestamp(c.getTimeInMillis());
						}
					}
				}
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
			return null;
		}
	}

	// ---------------------------------------------------------------- now

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Today at 00:00, in milliseconds. */
	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	public static Timestamp getValueOrNow(Timestamp value) {
		return value == null ? getNow() : value;
	}

	/** 1899-12-30, the zero date of the database. */
	public static long getZeroDate() {
		return buildData(30, Calendar.DECEMBER, 1899).getTime();
	}

	public static Timestamp getTimeOrZero(Timestamp value) {
		return value == null ? new Timestamp(getZeroDate()) : value;
	}

	// ---------------------------------------------------------------- building

	/** Day, zero-based month (as Calendar) and year, at 00:00. */
	public static Timestamp buildData(int day, int month, int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return new Timestamp(c.getTimeInMillis());
	}

	/** Reads dd/MM/yyyy[ HH:mm[:ss]] (or yyyy-MM-dd[ HH:mm:ss]). */
	public static Timestamp buildTimestamp(String s) {
		return toTimestamp(s);
	}

	public static Timestamp toTimestamp(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		String v = s.trim();
		String[] patterns = v.indexOf('-') == 4 ? new String[] { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd HH:mm", "yyyy-MM-dd" } : new String[] { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "dd/MM/yy" };
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = f.parse(v, pos);
			if (d != null && pos.getIndex() == v.length()) {
				return new Timestamp(d.getTime());
			}
		}
		throw new IllegalArgumentException("Data inválida: " + s);
	}

	/** Reads the text in the SimpleDateFormat pattern; null for blank text. */
	public static Timestamp toTimestamp(String s, String pattern) throws ParseException {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		return new Timestamp(new SimpleDateFormat(pattern).parse(s.trim()).getTime());
	}

	public static Timestamp toDateTimestamp(String s, String pattern) throws ParseException {
		return toTimestamp(s, pattern);
	}

	/** Milliseconds of a date written dd/MM/yyyy[ HH:mm:ss]. */
	public static long toDate(String s) {
		return toTimestamp(s).getTime();
	}

	public static long toDate(String s, String pattern) throws ParseException {
		return toTimestamp(s, pattern).getTime();
	}

	/** Reads dates with time zone or not: ISO-8601 (with offset or Z) or dd/MM/yyyy. */
	public static Timestamp buildTimeawareDate(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		String v = s.trim();
		try {
			return Timestamp.from(java.time.OffsetDateTime.parse(v).toInstant());
		} catch (java.time.format.DateTimeParseException e) {
			return toTimestamp(v);
		}
	}

	public static Timestamp buildTimestampRFC3339(String s) {
		return buildTimeawareDate(s);
	}

	public static String formataRFC3339(Object value) {
		if (value == null) {
			return null;
		}
		Date d = value instanceof Date ? (Date) value : toTimestamp(value.toString());
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(d);
	}

	/** The date of the first value with the time of day of the second. */
	public static Timestamp concatDateAndTime(Timestamp date, Timestamp time) {
		Calendar d = Calendar.getInstance();
		d.setTime(date);
		Calendar t = Calendar.getInstance();
		t.setTime(time);
		d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		d.set(Calendar.SECOND, t.get(Calendar.SECOND));
		d.set(Calendar.MILLISECOND, 0);
		return new Timestamp(d.getTimeInMillis());
	}

	public static OnlyDate convertToOnlyDate(Date date) {
		return date == null ? null : new OnlyDate(date.getTime());
	}

	// ---------------------------------------------------------------- calendar arithmetic

	/** Adds the amount to the Calendar field. */
	public static long add(long time, int amount, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(field, amount);
		return c.getTimeInMillis();
	}

	public static long set(long time, int value, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(field, value);
		return c.getTimeInMillis();
	}

	public static Timestamp dataAddDay(Timestamp ts, int days) {
		return ts == null ? null : new Timestamp(add(ts.getTime(), days, Calendar.DAY_OF_MONTH));
	}

	public static Timestamp dataAddDay(Timestamp ts, Integer days) {
		return dataAddDay(ts, days == null ? 0 : days.intValue());
	}

	public static Timestamp addMilissegundos(Timestamp ts, long millis) {
		return new Timestamp(ts.getTime() + millis);
	}

	/** Clears the field and every smaller one (a day field goes to the first day). */
	public static long clear(long time, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		switch (field) {
		case Calendar.YEAR:
			c.set(Calendar.MONTH, Calendar.JANUARY);
			// fall through
		case Calendar.MONTH:
			c.set(Calendar.DAY_OF_MONTH, 1);
			// fall through
		case Calendar.DAY_OF_MONTH:
			if (field == Calendar.DAY_OF_MONTH) {
				c.set(Calendar.DAY_OF_MONTH, 1);
			}
			// fall through
		case Calendar.HOUR_OF_DAY:
		case Calendar.HOUR:
			c.set(Calendar.HOUR_OF_DAY, 0);
			// fall through
		case Calendar.MINUTE:
			c.set(Calendar.MINUTE, 0);
			// fall through
		case Calendar.SECOND:
			c.set(Calendar.SECOND, 0);
			// fall through
		default:
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTimeInMillis();
	}

	public static Timestamp clearFields(Timestamp ts, int[] fields) {
		if (ts == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(ts);
		for (int f : fields) {
			c.set(f, f == Calendar.DAY_OF_MONTH ? 1 : 0);
		}
		return new Timestamp(c.getTimeInMillis());
	}

	public static long clearTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		clearTime(c);
		return c.getTimeInMillis();
	}

	public static Timestamp clearTime(Timestamp ts) {
		return ts == null ? null : new Timestamp(clearTime(ts.getTime()));
	}

	public static Timestamp clearTime(Date date) {
		return date == null ? null : new Timestamp(clearTime(date.getTime()));
	}

	public static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static long getDayStart(long time) {
		return clearTime(time);
	}

	public static long getDayEnd(long time) {
		return clearTime(time) + DAY - 1;
	}

	public static long getDayEndNotMillisecond(long time) {
		return clearTime(time) + DAY - 1000;
	}

	public static long getMonthStart(long time) {
		return clear(time, Calendar.DAY_OF_MONTH);
	}

	public static Timestamp getMonthStart(Timestamp ts) {
		return ts == null ? null : new Timestamp(getMonthStart(ts.getTime()));
	}

	/** Last day of the month, 00:00. */
	public static long getMonthEnd(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(clearTime(time));
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTimeInMillis();
	}

	public static Timestamp getMonthEnd(Timestamp ts) {
		return ts == null ? null : new Timestamp(getMonthEnd(ts.getTime()));
	}

	/** Last millisecond of the month. */
	public static long getMonthEndMax(long time) {
		return getDayEnd(getMonthEnd(time));
	}

	public static Timestamp getMonthEndMax(Timestamp ts) {
		return ts == null ? null : new Timestamp(getMonthEndMax(ts.getTime()));
	}

	private static int monthsOf(TipoPeriodo tipo) {
		switch (tipo) {
		case MES:
			return 1;
		case BIMESTRE:
			return 2;
		case TRIMESTRE:
			return 3;
		case QUADRIMESTRE:
			return 4;
		case SEMESTRE:
			return 6;
		case ANO:
			return 12;
		default:
			return 0;
		}
	}

	/** Start of the period (TipoPeriodo ordinal) that holds the date. */
	public static Timestamp getInicioPeriodo(Timestamp ts, int tipo) {
		return getInicioPeriodo(ts, TipoPeriodo.values()[tipo]);
	}

	/** Start of the period that holds the date (weeks start on the locale's first day; tens and fortnights on days 1, 11, 21 and 1, 16). */
	public static Timestamp getInicioPeriodo(Timestamp ts, TipoPeriodo tipo) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(clearTime(ts.getTime()));
		int day = c.get(Calendar.DAY_OF_MONTH);
		switch (tipo) {
		case DIA:
		case PERIODO_UNICO:
			break;
		case SEMANA:
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			if (c.getTimeInMillis() > ts.getTime()) {
				c.add(Calendar.DAY_OF_MONTH, -7);
			}
			break;
		case DEZENA:
			c.set(Calendar.DAY_OF_MONTH, Math.min((day - 1) / 10, 2) * 10 + 1);
			break;
		case QUINZENA:
			c.set(Calendar.DAY_OF_MONTH, day <= 15 ? 1 : 16);
			break;
		default:
			int months = monthsOf(tipo);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, (c.get(Calendar.MONTH) / months) * months);
		}
		return new Timestamp(c.getTimeInMillis());
	}

	/** Last day (00:00) of the period (TipoPeriodo ordinal) that holds the date. */
	public static Timestamp getFinalPeriodo(Timestamp ts, int tipo) {
		return getFinalPeriodo(ts, TipoPeriodo.values()[tipo]);
	}

	public static Timestamp getFinalPeriodo(Timestamp ts, TipoPeriodo tipo) {
		Calendar c = Calendar.getInstance();
		c.setTime(getInicioPeriodo(ts, tipo));
		switch (tipo) {
		case DIA:
		case PERIODO_UNICO:
			break;
		case SEMANA:
			c.add(Calendar.DAY_OF_MONTH, 6);
			break;
		case DEZENA:
			if (c.get(Calendar.DAY_OF_MONTH) < 21) {
				c.add(Calendar.DAY_OF_MONTH, 9);
			} else {
				c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			break;
		case QUINZENA:
			if (c.get(Calendar.DAY_OF_MONTH) == 1) {
				c.set(Calendar.DAY_OF_MONTH, 15);
			} else {
				c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			break;
		default:
			c.add(Calendar.MONTH, monthsOf(tipo));
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		return new Timestamp(c.getTimeInMillis());
	}

	/** As getFinalPeriodo; on Oracle the end is the last second of the day. */
	public static Timestamp getFinalPeriodo(Timestamp ts, int tipo, boolean isOracle) {
		Timestamp end = getFinalPeriodo(ts, tipo);
		return isOracle ? new Timestamp(getDayEndNotMillisecond(end.getTime())) : end;
	}

	// ---------------------------------------------------------------- fields

	private static Calendar cal(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	/** The calendar field as Calendar holds it (the month from 0: the callers add one). */
	public static int getValueFieldTimestamp(Timestamp ts, int field) {
		return cal(ts).get(field);
	}

	public static int getYear(Timestamp ts) {
		return cal(ts).get(Calendar.YEAR);
	}

	/** Month 1-12. */
	public static int getMonth(Timestamp ts) {
		return cal(ts).get(Calendar.MONTH) + 1;
	}

	public static int getDay(Timestamp ts) {
		return cal(ts).get(Calendar.DAY_OF_MONTH);
	}

	/** The date of the day of the zero-based month (as Calendar) of the year. */
	public static Timestamp getDay(int year, int month, int day) {
		return buildData(day, month, year);
	}

	public static int getDayOfMonth(Timestamp ts) {
		return getDay(ts);
	}

	/** yyyyMM */
	public static BigDecimal getYearMonth(Timestamp ts) {
		Calendar c = cal(ts);
		return BigDecimal.valueOf(c.get(Calendar.YEAR) * 100L + c.get(Calendar.MONTH) + 1);
	}

	public static int getMaximum(Timestamp ts, int field) {
		return cal(ts).getActualMaximum(field);
	}

	/** Days of the month (1-12) of the year. */
	public static int diasPorMes(int year, int month) {
		return YearMonthDays(year, month);
	}

	/** Days of the zero-based month (as Calendar) of the year. */
	public static int getDaysOfMonth(int month, int year) {
		return YearMonthDays(year, month + 1);
	}

	private static int YearMonthDays(int year, int month) {
		return java.time.YearMonth.of(year, month).lengthOfMonth();
	}

	/** Calendar weeks touched by the zero-based month (as Calendar). */
	public static int getWeeksOfMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.WEEK_OF_MONTH);
	}

	/** First day, within the zero-based month, of its week number (1 = the week of the 1st). */
	public static Timestamp buildDataWeek(int month, int year, int week) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		if (week > 1) {
			c.add(Calendar.WEEK_OF_MONTH, week - 1);
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		}
		return new Timestamp(c.getTimeInMillis());
	}

	/** Moves a Saturday or Sunday forward to the next Monday. */
	public static long weekendFoward(long time) {
		long t = time;
		while (isWeekend(t)) {
			t = add(t, 1, Calendar.DAY_OF_MONTH);
		}
		return t;
	}

	public static Timestamp dataAdd(Timestamp ts, int amount, int field) {
		return ts == null ? null : new Timestamp(add(ts.getTime(), amount, field));
	}

	/** Day of week as the Calendar constants (1 Sunday .. 7 Saturday). */
	public static Integer dayOfWeek(Timestamp ts) {
		return Integer.valueOf(cal(ts).get(Calendar.DAY_OF_WEEK));
	}

	public static boolean isWeekend(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int d = c.get(Calendar.DAY_OF_WEEK);
		return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
	}

	// ---------------------------------------------------------------- comparing

	public static int compareOnlyDates(Date a, Date b) {
		long x = clearTime(a.getTime());
		long y = clearTime(b.getTime());
		return x < y ? -1 : (x == y ? 0 : 1);
	}

	/** The earlier of the two (the other when one is null). */
	public static Timestamp getSmallest(Timestamp a, Timestamp b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return a.before(b) ? a : b;
	}

	public static int compareDates(Calendar a, Calendar b) {
		return compareOnlyDates(a.getTime(), b.getTime());
	}

	/** Days between the dates (absolute). */
	public static int getDifference(Timestamp a, Timestamp b) {
		return getDifference(a, b, true);
	}

	/** Days from the second date to the first (a - b), absolute when asked. */
	public static int getDifference(Timestamp a, Timestamp b, boolean absolute) {
		long days = java.time.temporal.ChronoUnit.DAYS.between(b.toLocalDateTime().toLocalDate(), a.toLocalDateTime().toLocalDate());
		return (int) (absolute ? Math.abs(days) : days);
	}

	public static long getDifferenceInMinutes(Timestamp a, Timestamp b) {
		return getDifferenceInMinutes(a, b, true);
	}

	/** Minutes from the second time to the first (a - b), absolute when asked. */
	public static long getDifferenceInMinutes(Timestamp a, Timestamp b, boolean absolute) {
		long m = (a.getTime() - b.getTime()) / 60000L;
		return absolute ? Math.abs(m) : m;
	}

	public static long getDifferenceInHour(Timestamp a, Timestamp b) {
		return Math.abs(a.getTime() - b.getTime()) / 3600000L;
	}

	/** Whole months between the dates. */
	public static long getDifferenceInMonths(Timestamp a, Timestamp b) {
		return Math.abs(java.time.temporal.ChronoUnit.MONTHS.between(a.toLocalDateTime(), b.toLocalDateTime()));
	}

	// ---------------------------------------------------------------- time of day as numbers

	/** HHmm written as a number to minutes. */
	public static BigDecimal time2Minutes(BigDecimal hhmm) {
		if (hhmm == null) {
			return null;
		}
		int v = hhmm.intValue();
		return BigDecimal.valueOf((v / 100) * 60L + v % 100);
	}

	/** Minutes to HHmm written as a number. */
	public static BigDecimal minutes2Time(BigDecimal minutes) {
		if (minutes == null) {
			return null;
		}
		long m = minutes.longValue();
		return BigDecimal.valueOf((m / 60) * 100 + m % 60);
	}

	public static BigDecimal minutes2Time(int minutes) {
		return minutes2Time(BigDecimal.valueOf(minutes));
	}

	/** HHmm written as a number to "HH:mm". */
	public static String getDisplayableTime(BigDecimal hhmm) {
		if (hhmm == null) {
			return "";
		}
		long v = hhmm.longValue();
		return StringUtils.stringZero(v / 100, 2) + ":" + StringUtils.stringZero(Math.abs(v % 100), 2);
	}

	/** Minutes since the epoch. */
	public static long timestamp2Minutes(long time) {
		return time / 60000L;
	}

	public static long timestamp2Minutes(Timestamp ts) {
		return timestamp2Minutes(ts.getTime());
	}

	/** The time of day as HHmmss written as a number. */
	public static BigDecimal timestamp2BigDecimal(Timestamp ts) {
		Calendar c = cal(ts);
		return BigDecimal.valueOf(c.get(Calendar.HOUR_OF_DAY) * 10000L + c.get(Calendar.MINUTE) * 100L + c.get(Calendar.SECOND));
	}

	/** HHmmss written as a number to that time of 1970-01-01. */
	public static Timestamp bigDecimal2Timestamp(BigDecimal hhmmss) {
		long v = hhmmss == null ? 0 : hhmmss.longValue();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1970, Calendar.JANUARY, 1, (int) (v / 10000), (int) (v / 100 % 100), (int) (v % 100));
		return new Timestamp(c.getTimeInMillis());
	}

	/** The time of day as HHmm written as a number. */
	public static BigDecimal getHoraDecimal(Timestamp ts) {
		Calendar c = cal(ts);
		return BigDecimal.valueOf(c.get(Calendar.HOUR_OF_DAY) * 100L + c.get(Calendar.MINUTE));
	}

	public static String milisegundos2HHmmss(long millis) {
		long s = millis / 1000;
		return StringUtils.stringZero(s / 3600, 2, false) + ":" + StringUtils.stringZero(s / 60 % 60, 2) + ":" + StringUtils.stringZero(s % 60, 2);
	}

	public static String milisegundos2mmss(long millis) {
		long s = millis / 1000;
		return StringUtils.stringZero(s / 60, 2, false) + ":" + StringUtils.stringZero(s % 60, 2);
	}

	/** "1,234s" */
	public static String formatMillis2SecondsElapsed(long millis) {
		return new java.text.DecimalFormat("0.000").format(millis / 1000.0) + "s";
	}

	// ---------------------------------------------------------------- formatting

	private static String format(Object value, String pattern) {
		if (value == null) {
			return "";
		}
		Object v = value instanceof Number ? new Date(((Number) value).longValue()) : value;
		if (v instanceof String) {
			v = toTimestamp((String) v);
			if (v == null) {
				return "";
			}
		}
		return new SimpleDateFormat(pattern).format(v);
	}

	/** A timestamp whose text (toString) is written in the pattern. */
	public static Timestamp buildPrintableTimestamp(long time, final String pattern) {
		return new Timestamp(time) {
			private static final long serialVersionUID = 1L;

			@Override
			public String toString() {
				return new SimpleDateFormat(pattern).format(this);
			}
		};
	}

	public static Timestamp buildPrintableTimestamp(Long time, String pattern) {
		return time == null ? null : buildPrintableTimestamp(time.longValue(), pattern);
	}

	public static String formataDDMMYYYY(Object value) {
		return format(value, "dd/MM/yyyy");
	}

	public static String formataDDMMYYYY(long time) {
		return format(Long.valueOf(time), "dd/MM/yyyy");
	}

	public static String formataDDMMYY(Object value) {
		return format(value, "dd/MM/yy");
	}

	public static String formataYYYYMMDD(Object value) {
		return format(value, "yyyyMMdd");
	}

	public static String formataDDMMYYYYHHMMSS(Object value) {
		return format(value, "dd/MM/yyyy HH:mm:ss");
	}

	public static String formataHHMMSS(Object value) {
		return format(value, "HH:mm:ss");
	}

	public static String mesext(Timestamp ts) {
		return MESES[cal(ts).get(Calendar.MONTH)];
	}

	/** "15 de março de 2024" */
	public static String dataPorExtenso(Timestamp ts) {
		if (ts == null) {
			return "";
		}
		Calendar c = cal(ts);
		return c.get(Calendar.DAY_OF_MONTH) + " de " + MESES[c.get(Calendar.MONTH)] + " de " + c.get(Calendar.YEAR);
	}
}
