/*
 * Turns a free-text Portuguese question into a date range. The constructor lowercases the text and
 * tests for references in this order: week phrases, numeric or written dates with optional "até"
 * ranges, month names, year words, "ontem" and "hoje". Each branch computes start and end dates,
 * then stores them in the fields together with a readable phrase and a past flag. Private static
 * helpers do the regex matching, the pt-BR month-name lookup and the calendar comparisons.
 * BiaTimeUtil does the date arithmetic and formatting, and callers read the results through the
 * getters.
 */
package br.com.meldaria.modelcore.labs.bia;

import br.com.meldaria.modelcore.labs.bia.util.BiaTimeUtil;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Period {

	/**
	 * Set true for last week, for yesterday, for an end date before now, or for an end month or
	 * year that is not the current one; otherwise it stays false.
	 */
	private boolean past;
	/**
	 * Start of the period; null means no reference was found, which is what isSet reports.
	 */
	private Date perInicial;
	private Date perFinal;
	/**
	 * Portuguese phrase describing the period for display; it starts as "hoje" and keeps that
	 * value when nothing matches.
	 */
	private String complement;

	/**
	 * 
	 * @param question could have period references.
	 * @param notNull if the period must not be null, falling back to the current date.
	 */
	public Period(String question, boolean notNull) {
		// Runs the full parse first and then checks the field, so a question with no recognised
		// reference becomes a one-day period at the current moment.
		this(question);
		if(notNull) {
			if(perInicial == null) {
				perInicial = new Date();
				perFinal = perInicial;
			}
		}
	}
	
	/**
	 * 
	 * @param question could have period references.
	 */
	public Period(String question) {
		question = question.toLowerCase();
		// These locals shadow the fields of the same name. The fields change only through
		// setPerini/setPerfin or getPerFix, so every path that returns early must set the fields
		// itself, and the no-reference return leaves them null.
		Date perInicial = new Date();
		Date perFinal = new Date();
		setComplement("hoje");
		if(question.contains("semana")) {
			// Moving the start back 7 days before taking the week bounds selects the previous
			// calendar week.
			if(question.contains("semana passada")) {
				perInicial = BiaTimeUtil.add(perInicial, new AbstractMap.SimpleEntry<Integer,Integer>(Calendar.DATE, -7));
				setComplement("na semana passada");
				setPast(true);
			} else {
				setComplement("nessa semana");
				if (question.contains("até hoje"))
					setComplement(" até hoje");
			}
			// The end is derived from the already-adjusted start, so both bounds fall in the same
			// week as BiaTimeUtil defines it.
			perInicial = BiaTimeUtil.getFirstDayOfWeek(perInicial);
			perFinal = BiaTimeUtil.getLastDayOfWeek(perInicial);
		} else if (question.contains("na data") || question.contains("no dia") || question.contains(" do")
				|| question.contains("dia") || (question.contains("de") && question.contains("até"))) {
			String format = "dd/MM/yyyy";
			// Matches dd/mm/yyyy or dd-mm-yyyy, with separators that may be mixed, ahead of the
			// short dd/mm form; the alternation order makes a full date win at the same position.
			String regex = "((\\d{1,2}-|\\d{1,2}/)(\\d{1,2}-|\\d{1,2}/)\\d{4}|\\d{1,2}/\\d{1,2})";
			Matcher m = createMatcher(regex, question);
			int perComp = 0;
			String data = null;
			String value;
			// Splits the text before and after the first "até", which tells a range's start from
			// its end.
			String[] split = question.split("até");
			// The first find only tests for a match; after the reset the loop counts every match
			// and keeps the last one, so perComp separates a single date from a range.
			if (m.find()) {
				m.reset();
				while (m.find()) {
					data = m.group();
					perComp++;
				}
				if (data != null) {
					if (perComp == 1) {
						// Gives "/yyyy" from the first four-digit number in the question, or an
						// empty string, in which case the short form below uses the current year.
						value = searchForYear(question, true);
						if ((m = createMatcher("(\\d{1,2}-|\\d{1,2}/)(\\d{1,2}-|\\d{1,2}/)\\d{4}", data)).find()) {
							// With "até hoje" the end moves to now; the same-month check passes
							// trivially because start and end are equal here.
							perFinal = perInicial = BiaTimeUtil.getDate(data, format);
							perFinal = searchUntilToday(question, perInicial, perFinal);
						} else if ((m = createMatcher("\\d{1,2}/\\d{2}", data)).find()) {
							perFinal = perInicial = BiaTimeUtil.getDate(
									data + (value.isEmpty() ? "/" + BiaTimeUtil.getDate(new Date(), "yyyy") : value),
									format);
							perFinal = searchUntilToday(question, perInicial, perFinal);

						}
						// Equal dates give "na data dd/MM/yyyy"; an earlier start within one
						// month, or any range across months, gives "de ... até ...".
						setComplement(areSameMonth(perInicial, perFinal)
								? isLessThanCurrentDate(perInicial, perFinal)
										? "de " + BiaTimeUtil.getDate(perInicial, format) + " até "
												+ BiaTimeUtil.getDate(perFinal, format)
										: "na data " + BiaTimeUtil.getDate(perFinal, format)
								: "de " + BiaTimeUtil.getDate(perInicial, format) + " até "
										+ BiaTimeUtil.getDate(perFinal, format));
						setPast(isLessThanCurrentDate(perFinal, new Date()));
					} else {
						value = searchForYear(question, true);
						// Range case: a full date before "até" is the start. If another full date
						// follows, getPerFix writes both fields from the first two matches in the
						// whole question.
						if ((m = createMatcher("(\\d{1,2}-|\\d{1,2}/)(\\d{1,2}-|\\d{1,2}/)\\d{4}", split[0])).find()) {
							data = m.group();
							if ((m = createMatcher("(\\d{1,2}-|\\d{1,2}/)(\\d{1,2}-|\\d{1,2}/)\\d{4}", split[1]))
									.find()) {
								getPerFix(this, question, regex, format);
							} else {
								perFinal = perInicial = BiaTimeUtil.getDate(data, format);
								// A short end date borrows the year found in the question, or the
								// current year.
								if ((m = createMatcher("\\d{1,2}/\\d{1,2}", split[1])).find()) {
									data = m.group();
									perFinal = BiaTimeUtil.getDate(data
											+ (value.isEmpty() ? "/" + BiaTimeUtil.getDate(new Date(), "yyyy") : value),
											format);
								}
								perFinal = searchUntilToday(question, perInicial, perFinal);
								setPerini(perInicial);
								setPerfin(perFinal);
							}
						} else if ((m = createMatcher("\\d{1,2}/\\d{1,2}", split[0])).find()) {
							data = m.group();
							value = searchForYear(question, true);
							perInicial = BiaTimeUtil.getDate(data
									+ (value.isEmpty() ? "/" + BiaTimeUtil.getDate(new Date(), "yyyy") : value),
									format);
							// A slash full date after "até" also matches this short pattern, so it
							// takes its year from the first four-digit number in the question.
							if ((m = createMatcher("\\d{1,2}/\\d{1,2}", split[1])).find()) {
								data = m.group();
								perFinal = BiaTimeUtil.getDate(
										data + (value.isEmpty() ? "/" + BiaTimeUtil.getDate(new Date(), "yyyy") : value),
										format);
								setPerini(perInicial);
								setPerfin(perFinal);
							} else {
								if ((m = createMatcher("(\\d{1,2}-|\\d{1,2}/)(\\d{1,2}-|\\d{1,2}/)\\d{4}", split[1]))
										.find()) {
									data = m.group();
									perFinal = BiaTimeUtil.getDate(data, format);
								}
								perFinal = searchUntilToday(question, perInicial, perFinal);
								setPerini(perInicial);
								setPerfin(perFinal);
							}
						}
						// the period fields may have been set directly by getPerFix
						setComplement("de " + BiaTimeUtil.getDate(this.perInicial, format) + " até "
								+ BiaTimeUtil.getDate(this.perFinal, format));
						setPast(isLessThanCurrentDate(this.perFinal, new Date()));
						return;
					}
				} else {
					perInicial = null;
					perFinal = null;
				}
			} else {
				// With no numeric date, looks for written dates such as "15 de março de <year>".
				// The day is one or two digits, a digit with º, or a word ending in "iro"; it is
				// followed by a month word and a four-digit year, joined by two-letter words.
				regex = "((\\w{5}iro|\\d{1,2}|\\d{1}º)\\s+\\w{2}\\s+(\\w{4,9}|\\w{3}ço)\\s+\\w{2}\\s+\\d{4})";
				m = createMatcher(regex, question);
				perComp = 0;
				while (m.find()) {
					data = m.group();
					perComp++;
				}
				if (data != null) {
					if (perComp == 1) {
						perFinal = perInicial = getDateFormater(data);
						if(question.contains("até hoje") && areSameMonth(perInicial, perFinal)) {
							perFinal = new Date();
							// Setting perComp to 2 marks the end as resolved, so the "até" month
							// lookup below is skipped.
							perComp = 2;
						}
						// A single written start followed by "até" and a word: the end comes from
						// getPer over the text after "até" plus the year, then takes any day
						// number found there.
						if (split.length > 1 && split[0] != null && split[1] != null && createMatcher("\\w{4,9}|\\w{3}ço", split[1]).find() && perComp == 1) {
							perFinal = getPer(split[1] + searchForYear(question), perInicial);
							perFinal = searchForDayInPeriod(split[1], perFinal);
							// When the written date sits after "até", the text before it is parsed
							// for its own month and day to give the start.
							if(split[0] != null && !createMatcher(regex, split[0]).find()) {
								perInicial = getPer(split[0] + searchForYear(question), null);
								perInicial = searchForDayInPeriod(split[0], perInicial);
							}
						}
						setComplement(
								areSameMonth(perInicial, perFinal)
										? isLessThanCurrentDate(perInicial, perFinal)
												? formaterComplement(perInicial, perFinal)
												: "na data " + BiaTimeUtil.getDate(perFinal, format)
										: formaterComplement(perInicial, perFinal));
						setPast(isLessThanCurrentDate(perFinal, new Date()));
					} else {
						// With two or more written dates, each side of "até" is parsed as a full
						// written date.
						perInicial = getDateFormater(split[0]);
						perFinal = getDateFormater(split[1]);
						setComplement("de " + BiaTimeUtil.getDate(perInicial, format) + " até "
								+ BiaTimeUtil.getDate(perFinal, format));
						setPast(isLessThanCurrentDate(perFinal, new Date()));

					}
				} else if ((createMatcher("\\w{4,9}|\\w{3}ço", question)).find()) {
					// This branch is reached for any run of four or more word characters, not only
					// a month name; getPer then decides whether a month is actually present.
					if (split[0] != null) {
						if ((createMatcher("\\d{4}", split[0])).find()) {
							perInicial = getPer(split[0], null);
							perFinal = getPer(question, perInicial);
						} else {
							// Without a year before "até", the start month borrows the first year
							// found after it, in the " de yyyy" form.
							perInicial = getPer(split[0] + (split.length > 1 ? searchForYear(split[1]) : ""), null);								
							perFinal = getPer(question, perInicial);
						}
						perFinal = searchUntilToday(question, perInicial, perFinal);
						// Day numbers surrounded by spaces override the month bounds; a day word
						// with no digits sets day 01.
						perInicial = searchForDayInPeriod(question, perInicial);
						perFinal = ((split.length > 1) && (split[1] != null)) ? searchForDayInPeriod(split[1], perFinal)
								: searchForDayInPeriod(question, perFinal);
						// The phrase and past flag are set only when both bounds resolved;
						// otherwise the default "hoje" remains.
						if ((perFinal != null) && (perInicial != null)) {
							setPast(isLessThanCurrentDate(perFinal, new Date()));
							// A start on day 01 with both bounds in one month reads "no mês de
							// <month>". Otherwise the start is spelled out, and the end is spelled
							// out too unless it is not before now, in which case it reads "hoje".
							setComplement((areSameMonth(perInicial, perFinal)
									&& BiaTimeUtil.getDate(perInicial, "dd").contains("01")
											? "no mês de " + BiaTimeUtil.getDate(perFinal, "MMMM")
											: "de " + BiaTimeUtil.getDate(perInicial, "dd") + " de "
													+ BiaTimeUtil.getDate(perInicial, "MMMM") + " de "
													+ BiaTimeUtil.getDate(perInicial, "yyyy"))
									+ ((areSameMonth(perInicial, perFinal)
											&& BiaTimeUtil.getDate(perInicial, "dd").contains("01"))
													? ""
													: (" até "
															+ (isLessThanCurrentDate(perFinal,
																	new Date())
																			? (BiaTimeUtil.getDate(
																					perFinal,
																					"dd") + " de "
																					+ BiaTimeUtil.getDate(perFinal,
																							"MMMM")
																					+ " de "
																					+ BiaTimeUtil.getDate(perFinal,
																							"yyyy"))
																			: "hoje"))));
						}
					}
				} else {
					perInicial = null;
					perFinal = null;
				}
			}
		} else {
			// No date keywords: a named month gives its first day as the start, and "mês" alone
			// falls back to the first day of the current month.
			perInicial = getPer(question, null);
			if (perInicial != null || question.contains("mês")) {
				if (perInicial == null)
					perInicial = BiaTimeUtil.getFirstDayOfMonth(new Date());
				// Passing the start makes getPer look for an end month after the start's month
				// name, defaulting to the last day of the current month.
				perFinal = getPer(question, perInicial);
				boolean untilnow = false;
				// Only an end in the current month can be cut to now by "até hoje"; any other end
				// month marks the period as past.
				if (areSameMonth(perFinal, new Date())) {
					if (question.contains("até hoje")) {
						perFinal = new Date();
						untilnow = true;
					}
				} else {
					setPast(true);
				}
				setComplement(areSameMonth(perInicial, perFinal)
						? "no mês de " + BiaTimeUtil.getDate(perInicial, "MMMM")
								+ (areSameYear(perFinal, new Date()) ? "" : " de " + BiaTimeUtil.getDate(perFinal, "yyyy"))
						: "de " + BiaTimeUtil.getDate(perInicial, "MMMM")
								+ (!areSameYear(perInicial, perFinal) ? " de " + BiaTimeUtil.getDate(perInicial, "yyyy")
										: "")
								+ " até "
								+ (untilnow ? "hoje"
										: BiaTimeUtil.getDate(perFinal, "MMMM") + " de "
												+ BiaTimeUtil.getDate(perFinal, "yyyy")));
			} else if (question.contains("ano") || question.contains("acumulad") || question.contains("até hoje")) {

				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				// The first four-digit number selects the year; without one, the current year is
				// used.
				Matcher m = createMatcher("\\d{4}", question);
				String output = null;
				if (m.find())
					output = m.group(0);
				if (output != null)
					c.set(Calendar.YEAR, Integer.parseInt(output));
				perInicial = BiaTimeUtil.getFirstDayOfYear(c.getTime());
				boolean untilnow = false;
				// For the current year, "até hoje" or "acumulad" ends at now (year to date);
				// otherwise the end is the last day of the year.
				if (areSameYear(perInicial, new Date())) {
					if (question.contains("até hoje") || question.contains("acumulad")) {
						untilnow = true;
						perFinal = new Date();
					} else
						perFinal = BiaTimeUtil.getLastDayOfYear(perInicial);
				} else {
					setPast(true);
				}
				setComplement("no ano" + (untilnow ? " até hoje" : (output != null ? " de " + output : "")));
			} else if (question.contains("ontem")) {
				// The end starts from the current moment, so yesterday keeps the current time of
				// day.
				perFinal = BiaTimeUtil.add(perFinal, new AbstractMap.SimpleEntry<Integer, Integer>(Calendar.DATE, -1));
				perInicial = perFinal;
				setComplement("ontem");
				setPast(true);
			} else if (question.contains("hoje")) {
				// perFinal already holds the current moment from its initialisation.
				perInicial = new Date();
			} else {
				// no period reference found: the period stays unset
				return;
			}
		}
		// Copies the locals into the fields; the multi-date numeric branch and the no-reference
		// branch return before this point.
		setPerini(perInicial);
		setPerfin(perFinal);
	}
		
	/**
	 * Builds a dd/MM/yyyy date from written text. The day is the first one- or two-digit number
	 * between spaces, where the prepended space lets a leading number match, or 01 otherwise. The
	 * month is the pt-BR month name found in the text and the year is the first four-digit number;
	 * returns null when any part is missing.
	 */
	private Date getDateFormater(String data) {
		String dia = null;
		String mes = null;
		String ano = null;
		Matcher m = createMatcher("\\w{5}iro|\\d{1,2}|\\d{1}º", data);
		if (m.find()) {
			dia = converterDay("\\s+\\d{1,2}\\s+", " " + data);
			m = createMatcher("\\w{4,8}|\\w{3}ço", data);
			if (m.find()) {
				// Each month index is formatted in the pt-BR locale and searched for in the text;
				// the method returns as soon as day, month and year are all known.
				int[] months = {0,1,2,3,4,5,6,7,8,9,10,11};
				for (int month : months) {
					Calendar c = new GregorianCalendar();
		            c.set(Calendar.MONTH, month);
		            String month_name = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).format(c.getTime());
		            if(data.contains(month_name.toLowerCase())) {
		            	c.set(Calendar.MONTH, month);
		            	mes = new SimpleDateFormat("MM", new Locale("pt", "BR")).format(c.getTime());
		            }
					m = createMatcher("\\d{4}", data);
					if (m.find())
						ano = m.group();
					if (dia != null && mes != null && ano != null) {
						String date = new StringBuffer(dia).append("/").append(mes).append("/").append(ano).toString();
						return BiaTimeUtil.getDate(date, "dd/MM/yyyy");
					}
				}
			}
		}
		return null;
	}

	private static Matcher createMatcher(String regex, String data) {
		return Pattern.compile(regex).matcher(data);
	}

	/**
	 * Replaces the end with now only when the text says "até hoje" and both dates share the same
	 * month and year.
	 */
	private static Date searchUntilToday(String question, Date perIn, Date perFin) {
		return (question.contains("até hoje") && areSameMonth(perIn, perFin)) ? new Date() : perFin;
	}

	/**
	 * For example, " até 20 de maio" finds " 20 " and moves the date to day 20; a match on a day
	 * word or º alone sets day 01.
	 */
	private static Date searchForDayInPeriod(String question, Date period) {
		Matcher m = createMatcher("\\w{5}iro|\\s+\\d{1,2}\\s+|\\d{1}º", question);
		if (m.find()) {
			String data = converterDay("\\s+\\d{1,2}\\s+", question);
			if (data != null)
				return BiaTimeUtil.setDayOnDate(period, data.trim());
		}
		return period;
	}

	private static String searchForYear(String question) {
		Matcher m = createMatcher("\\d{4}", question);
		return m.find() ? " de " + m.group() : "";
	}

	/**
	 * The "/yyyy" form completes short dd/MM dates; passing false delegates to the " de yyyy"
	 * form, which getPer reads after a month name.
	 */
	private static String searchForYear(String question, boolean slashPrefix) {
		if (slashPrefix) {
			Matcher m = createMatcher("\\d{4}", question);
			return m.find() ? "/" + m.group() : "";
		}
		return searchForYear(question);
	}

	/**
	 * Falls back to "01" when no day is found, so callers never receive null.
	 */
	private static String converterDay(String regex, String question) {
		Matcher m = createMatcher(regex, question);
		return m.find() ? m.group().trim() : new String("01");
	}

	public boolean isPast() {
		return past;
	}

	private void setPast(boolean past) {
		this.past = past;
	}

	public Date getPerini() {
		return perInicial;
	}

	public String getPeriniMonth() {
		return BiaTimeUtil.getDate(perInicial, "MMMM");
	}

	private void setPerini(Date perini) {
		this.perInicial = perini;
	}

	public Date getPerfin() {
		return perFinal;
	}

	public String getPerfinMonth() {
		return BiaTimeUtil.getDate(perFinal, "MMMM");
	}

	private void setPerfin(Date perfin) {
		this.perFinal = perfin;
	}

	public String getComplement() {
		return complement;
	}

	private void setComplement(String complement) {
		this.complement = complement;
	}

	/**
	 * False when no reference was found, unless the notNull constructor filled in the current
	 * date.
	 */
	public boolean isSet() {
		return perInicial != null;
	}

	/**
	 * Takes the first and second numeric-date matches in the question as start and end and writes
	 * them to the fields; a missing second match leaves the end unchanged.
	 */
	private static void getPerFix(Period per, String question, String regex, String format) {
		String dateIni = null;
		String dateFin = null;
		Matcher m = createMatcher(regex, question);
		if (m.find()) {
			dateIni = m.group();
			if (dateIni != null && question.contains(dateIni)) {
				per.setPerini(BiaTimeUtil.getDate(dateIni, format));
			}
		}
		if (m.find()) {
			dateFin = m.group();
			if (dateFin != null && question.contains(dateFin)) {
				per.setPerfin(BiaTimeUtil.getDate(dateFin, format));
			}
		}
	}
	
	/**
	 * With a null start, returns the first day of the month named in the text, or null. With a
	 * start, it searches for an end month and returns its last day, falling back to the last day
	 * of the current month.
	 */
	private static Date getPer(String question, Date perInicial){
		String toSplit = null;
		if(perInicial != null)
			toSplit = BiaTimeUtil.getDate(perInicial, "MMMM").toLowerCase();
		question = question.toLowerCase();
		int[] months = {0,1,2,3,4,5,6,7,8,9,10,11};
		String[] split =  new String[0];
		// Splits once at the start's month name; a different month named after it gives that
		// month's last day, and the remaining text is passed on to BiaTimeUtil.
		if(toSplit != null && (split = question.split(toSplit, 2)).length > 1) {
			for (int month : months) {
				Calendar c = new GregorianCalendar();
				c.set(Calendar.MONTH, month);
				String month_name = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).format(c.getTime());
				if(split[1].contains(month_name.toLowerCase()))
					return BiaTimeUtil.getLastDayOfMonth(new Date(c.getTimeInMillis()), split[1]);
			}
		}
		Date toReturn = null;
		Matcher m = createMatcher("\\d{4}", question);
		String output = null;
		String[] containsYear = {null};
		if (m.find()) {
			// With a year present, the month order is reversed to 11..0. Because the year branch
			// below does not break, when looking for a start the lowest-numbered month named
			// before the year is the one kept.
			int i = months.length - 1;
        	for (int j = 0; i >= 0; j++) {
        		months[i] = j;
        		i --;
			}
			output = m.group(0);
			// Element 0 is the text before the first four-digit number; when a year exists, month
			// names are looked for only there.
			containsYear = question.split("\\d{4}");
		}
		for (int month : months) {
			Calendar c = new GregorianCalendar();
            c.set(Calendar.MONTH, month);
            String month_name = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).format(c.getTime());
            if (containsYear[0] != null && containsYear[0].contains(month_name.toLowerCase()))
            	if(toSplit == null)
            		toReturn = BiaTimeUtil.getFirstDayOfMonth(new Date(c.getTimeInMillis()), output);
            	else
            		toReturn = BiaTimeUtil.getLastDayOfMonth(new Date(c.getTimeInMillis()), output);
		    else if((toSplit == null && containsYear[0] == null && question.contains(month_name.toLowerCase()))){
		    	// Without a year and without a start, the first month in calendar order found in
		    	// the text wins.
		    	toReturn = BiaTimeUtil.getFirstDayOfMonth(new Date(c.getTimeInMillis()), question);
		    	break;
		    } else if((toSplit != null && question.contains(month_name.toLowerCase())))
		    	toReturn = (question.split(toSplit).length > 1) ? BiaTimeUtil.getLastDayOfMonth(new Date(c.getTimeInMillis()), question.split(toSplit)[1])
		    			: BiaTimeUtil.getLastDayOfMonth(new Date(c.getTimeInMillis()));
		}
		if(toReturn != null)
			return toReturn;
		// A failed start lookup returns null so the caller can test whether a month reference
		// exists.
		if(toSplit == null)
			return null;
		else 
			return (question.split(toSplit).length > 1) ? BiaTimeUtil.getLastDayOfMonth(new Date(), question.split(toSplit)[1]) 
					: BiaTimeUtil.getLastDayOfMonth(new Date());
	}

	private static boolean areSameMonth(Date first, Date second) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(first);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(second);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	private static boolean areSameYear(Date first, Date second) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(first);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(second);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
	}

	/**
	 * Returns true only when the first date is strictly before the second; the second date is not
	 * always the current one.
	 */
	private static boolean isLessThanCurrentDate(Date first, Date second) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(first);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(second);
		return c1.before(c2);
	}

	/**
	 * Spells the start and the end out with day, month name and year, for ranges read from written
	 * dates.
	 */
	private static String formaterComplement(Date perInicial, Date perFinal) {

		return new StringBuilder().append("de ").append(BiaTimeUtil.getDate(perInicial, "dd")).append(" de ")
				.append(BiaTimeUtil.getDate(perInicial, "MMMM")).append(" de ")
				.append(BiaTimeUtil.getDate(perInicial, "yyyy")).append(" até ").append("de ")
				.append(BiaTimeUtil.getDate(perFinal, "dd")).append(" de ")
				.append(BiaTimeUtil.getDate(perFinal, "MMMM")).append(" de ")
				.append(BiaTimeUtil.getDate(perFinal, "yyyy")).toString();
	}
}
