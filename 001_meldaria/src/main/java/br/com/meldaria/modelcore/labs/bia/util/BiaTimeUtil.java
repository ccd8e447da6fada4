package br.com.meldaria.modelcore.labs.bia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of the assistant's periods: formatting and parsing in Portuguese (Brazil), and the first
 * and last days of a week, month or year. First days start at 00:00:00.000, last days end at
 * 23:59:59.999, so a period holds whole days. Weeks start on Sunday, as in Brazil.
 */
public class BiaTimeUtil {

	private static final Locale PT_BR = new Locale("pt", "BR");

	private static final Pattern ANO = Pattern.compile("\\d{4}");

	private BiaTimeUtil() {
	}

	/** The date written with the pattern, in Portuguese; null for a null date. */
	public static String getDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, PT_BR).format(date);
	}

	/** The text read with the pattern; null for empty text; text the pattern cannot read is refused. */
	public static Date getDate(String text, String pattern) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, PT_BR).parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Data inválida para o formato " + pattern + ": " + text, e);
		}
	}

	/** The date moved by the amount (value) of the Calendar field (key). */
	public static Date add(Date date, SimpleEntry<Integer, Integer> campoQuantidade) {
		Calendar c = calendar(date);
		c.add(campoQuantidade.getKey().intValue(), campoQuantidade.getValue().intValue());
		return c.getTime();
	}

	/** The date with its day of month set to the given day (the month's last day at most). */
	public static Date setDayOnDate(Date date, String dia) {
		Calendar c = calendar(date);
		int d = Integer.parseInt(dia.trim());
		c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(d, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
		return c.getTime();
	}

	public static Date getFirstDayOfWeek(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		return inicioDoDia(c);
	}

	public static Date getLastDayOfWeek(Date date) {
		Calendar c = calendar(getFirstDayOfWeek(date));
		c.add(Calendar.DATE, 6);
		return fimDoDia(c);
	}

	public static Date getFirstDayOfMonth(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return inicioDoDia(c);
	}

	/** First day of the month of the date, in the year written in the text when it names one. */
	public static Date getFirstDayOfMonth(Date date, String texto) {
		return getFirstDayOfMonth(comAnoDoTexto(date, texto));
	}

	public static Date getLastDayOfMonth(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return fimDoDia(c);
	}

	/** Last day of the month of the date, in the year written in the text when it names one. */
	public static Date getLastDayOfMonth(Date date, String texto) {
		return getLastDayOfMonth(comAnoDoTexto(date, texto));
	}

	public static Date getFirstDayOfYear(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.DAY_OF_YEAR, 1);
		return inicioDoDia(c);
	}

	public static Date getLastDayOfYear(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 31);
		return fimDoDia(c);
	}

	private static Date comAnoDoTexto(Date date, String texto) {
		if (texto == null) {
			return date;
		}
		Matcher m = ANO.matcher(texto);
		if (!m.find()) {
			return date;
		}
		Calendar c = calendar(date);
		int diaMes = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, Integer.parseInt(m.group()));
		c.set(Calendar.DAY_OF_MONTH, Math.min(diaMes, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTime();
	}

	private static Calendar calendar(Date date) {
		Calendar c = new GregorianCalendar(PT_BR);
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setTime(date == null ? new Date() : date);
		return c;
	}

	private static Date inicioDoDia(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Date fimDoDia(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}
}
