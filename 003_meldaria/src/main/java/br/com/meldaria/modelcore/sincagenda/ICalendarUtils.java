/*
 * Converts Google Calendar recurrence lines into a full iCalendar text and expands such texts into
 * occurrence periods with ical4j. googleRecurrenceToCalendarText merges the EXDATE lines, adds
 * DTSTART and DTEND from the event's start and end when they are absent, fills the
 * ical-template.txt resource and strips GMT-hh:mm TZIDs. calculateRecurrence parses such a text
 * and returns each VEVENT occurrence inside a date range as a CalculatedPeriod. getVEvent and
 * getVEventContent apply the same TZID stripping, then return the first VEVENT or the body between
 * its BEGIN and END lines.
 */
package br.com.meldaria.modelcore.sincagenda;

import com.google.api.services.calendar.model.EventDateTime;

import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;

/**
 * Faz algumas conversões para o formato de recorrência iCal.
 * 
 */
public class ICalendarUtils {
	public static final String BEGIN_VTIMEZONE = "BEGIN:VTIMEZONE";
	
	public static final String BEGIN_VEVENT = "BEGIN:VEVENT";
	public static final String END_VEVENT = "END:VEVENT";
	
	public static final String DTSTART = "DTSTART;";
	public static final String DTEND = "DTEND;";
	/**
	 * Matches only negative GMT offsets written as two digits, a colon and two digits; for example
	 * "DTSTART;TZID=GMT-03:00:..." becomes "DTSTART:...".
	 */
	public static final String REG_EXP_UTC = ";TZID=GMT-\\d{2}:\\d{2}";

	/**
	 * Used only for all-day periods; parse reads just the leading yyyyMMdd of the text and ignores
	 * any time part, giving midnight of that day in the default time zone.
	 */
	private static final DateFormat dateFormatUTCZ = new SimpleDateFormat("yyyyMMdd");
	
	/** Recupera o conteudo do VEvent */
	public static String getVEventContent(String iCalExp) throws Exception
	{
		VEvent event = getVEvent(iCalExp);
		String strEvent = event.toString().trim();
		// The slicing assumes the trimmed text starts with BEGIN:VEVENT and ends with END:VEVENT;
		// only the lengths of those markers are cut.
		int startIndex = BEGIN_VEVENT.length();
		int endIndex = strEvent.length() - END_VEVENT.length();		
		String recurExpr = strEvent.substring(startIndex, endIndex);
		return recurExpr.trim();
	}
	
	/** Remove o timezone no formato GMT-hh:mm da expressão */
	public static String removerTimeZone(String iCalExp)
	{
		if(iCalExp == null)
			return null;
		
		iCalExp = iCalExp.replaceAll(REG_EXP_UTC,"");
		return iCalExp;
	}
	
	/** Recupera o {@link VEvent} da expressão, sem o timezone */
	public static VEvent getVEvent(String iCalExp) throws Exception
	{
		CalendarBuilder builder = new CalendarBuilder();
		// Stripping happens before parsing, so the builder sees those properties with no TZID
		// parameter.
		Calendar cal = builder.build(new StringReader(ICalendarUtils.removerTimeZone(iCalExp)));
		return (VEvent) cal.getComponent("VEVENT");
	}
	
	/**
	 * Converte as expressões de recorrencia do google, tratando EXDATE, DTSTART e DTEND, gerando um iCal 
	 * onde possa ser processado.
	 */
	public static String googleRecurrenceToCalendarText(Collection<String> recorrencias, EventDateTime start, EventDateTime end) throws Exception
	{
		StringBuilder recurExpr = new StringBuilder();
		
		boolean temDtStart = false;
		boolean temDtEnd = false;
		
		String exDateTmz = null;
		String exDates = null;

		StringBuilder recurrence = new StringBuilder();
		for (String strGoogleRecur :recorrencias)
		{
			// Timezone blocks from Google are dropped; the template and the TZID built below
			// supply the zone.
			if(strGoogleRecur.indexOf(BEGIN_VTIMEZONE) >= 0){
				continue;
			}
			
			if(!temDtStart)
			{
				// Only a line containing "DTSTART;" (with parameters) counts, so a bare "DTSTART:"
				// line does not stop a second DTSTART from being added below.
				temDtStart = strGoogleRecur.indexOf(DTSTART)>=0;
			}
			
			if(!temDtEnd)
			{
				temDtEnd = strGoogleRecur.indexOf(DTEND)>=0;
			}
			
			if(strGoogleRecur.indexOf("EXDATE") >= 0)
			{
				// The text before the first ':' is the grouping key. "EXDATE;TZID=A:d1" and
				// "EXDATE;TZID=A:d2" merge into "EXDATE;TZID=A:d1,d2"; a line with another key is
				// printed and its dates are dropped.
				int pos = strGoogleRecur.indexOf(':');
				String exDtETmz = strGoogleRecur.substring(0, pos);
				String datas = strGoogleRecur.substring(pos+1);
				
				if(exDateTmz == null)
				{
					exDateTmz = exDtETmz;
					exDates = datas;
				}
				else if(exDateTmz.equals(exDtETmz))
					exDates += ","+datas;
				else
					System.out.println("Não foi possível parsear as excessões de data pois os timeZone são diferente:" + exDateTmz + "<>" + exDtETmz);
			}	
			else
			{
				recurrence.append(strGoogleRecur).append("\r\n");
			}
		}
		
		if(exDateTmz != null)
		{
			// The merged EXDATE line is written before all the other recurrence lines.
			recurExpr.append(exDateTmz).append(':').append(exDates).append("\r\n");
		}
		

		recurExpr.append(recurrence);
		
		// The default JVM zone ID tags both synthesized dates; if it has the GMT-hh:mm form, the
		// final removerTimeZone strips it again.
		TzId tzParam = new TzId(TimeZone.getDefault().getID());
		if(!temDtStart)
		{
			DtStart dtStart = new DtStart();
			// An all-day event carries only a date, so its date value is used; otherwise the timed
			// value is used.
			if(start.getDateTime() == null)
				dtStart.setDate(new DateTime(start.getDate().getValue())); 
			else
				dtStart.setDate(new DateTime(start.getDateTime().getValue()));
			
			dtStart.getParameters().add(tzParam);
			
			recurExpr.append("DTSTART;").append(tzParam).append(':').append(dtStart.getValue());
			recurExpr.append("\r\n");
		}
		
		if(!temDtEnd)
		{
			DtEnd dtEnd = new DtEnd();
			if(end.getDateTime() == null)
				dtEnd.setDate(new DateTime(end.getDate().getValue()));
			else
				dtEnd.setDate(new DateTime(end.getDateTime().getValue()));
				
			dtEnd.getParameters().add(tzParam);
			// Unlike DTSTART, no CRLF follows this line, so the template must supply the line
			// break after the placeholder.
			recurExpr.append("DTEND;").append(tzParam).append(':').append(dtEnd.getValue());
		}
		
		// The combined text replaces the ${recurrence.exp} placeholder, and timezone stripping
		// runs once more over the whole result.
		return removerTimeZone(loadCalendarTemplate().replace("${recurrence.exp}", recurExpr));
	}
	
	private static String loadCalendarTemplate() throws Exception
	{
		// The resource is looked up relative to this class's package.
		InputStream inStream = ICalendarUtils.class.getResourceAsStream("ical-template.txt");
		if(inStream == null)
		{
			throw new IllegalArgumentException("Arquivo de template \"ical-template.txt\" do ICal não encontrado.");
		}
		
		StringBuffer iCalTemplate = new StringBuffer();
		
		byte[] buf = new byte[1024];
		int readen;
		
		// Each chunk of up to 1024 bytes is decoded as ISO-8859-1; as a single-byte charset, a
		// chunk boundary cannot split a character.
		while((readen = inStream.read(buf)) > 0)
		{
			iCalTemplate.append(new String(buf, 0, readen, "ISO-8859-1"));
		}
		return iCalTemplate.toString();
	}
	
	/**
	 * Fields have no setters; only calculateRecurrence fills them. allDay stays false for timed
	 * occurrences.
	 */
	public static class CalculatedPeriod {
		private Date dtStart;
		private Date dtEnd;
		private boolean allDay;
		public Date getDtStart() {
			return dtStart;
		}
		public Date getDtEnd() {
			return dtEnd;
		}
		public boolean isAllDay() {
			return allDay;
		}
	}
	
	/**
	 * Calcula o conjunto de datas baseado nas recurrencia informada
	 * @param expression recurrencia do evento
	 * @param start data inicio utilizada para o caluclo
	 * @param end  data final utilizada para o caluclo
	 * @return conjunto de datas calculadas
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public static Collection<CalculatedPeriod> calculateRecurrence(String expression, Date start, Date end) throws Exception
	{
		CalendarBuilder builder = new CalendarBuilder();
		Calendar cal = builder.build(new StringReader(expression));

		// Both bounds are marked UTC so the expansion range does not depend on the default zone.
		DateTime dtStart = new DateTime(start); 
		dtStart.setUtc(true);
		DateTime dtEnd = new DateTime(end);
		dtEnd.setUtc(true);
		
		// Create the period
		Period range = new Period(dtStart, dtEnd);
		range.setUtc(true);

		
		ArrayList<CalculatedPeriod> dates = new ArrayList<CalculatedPeriod>();

		String dateOnly = "DATE";		
		for(Iterator itComponents = cal.getComponents("VEVENT").iterator(); itComponents.hasNext();)
		{
			Component c = (Component) itComponents.next();
			
			Parameter dtStartParam = null;
			if(c.getProperty("DTSTART") != null)
			{
				dtStartParam = c.getProperty("DTSTART").getParameter("VALUE");
			}

			Parameter dtEndParam = null;
			if(c.getProperty("DTEND") != null)
			{
				dtEndParam = c.getProperty("DTEND").getParameter("VALUE");
			}
			
			String dtStartValue = dtStartParam!=null?dtStartParam.getValue():null;
			String dtEndValue = dtEndParam!=null?dtEndParam.getValue():null;
			// All-day only when both DTSTART and DTEND carry VALUE=DATE; if either property or
			// parameter is missing, the occurrence is treated as timed.
			boolean diaTodo = dateOnly.equalsIgnoreCase(dtStartValue) && dateOnly.equalsIgnoreCase(dtEndValue);
			
			// Expands the component's recurrence rules into every period that falls within the
			// range.
			PeriodList list = c.calculateRecurrenceSet(range);
		
			for (Iterator itDates = list.iterator(); itDates.hasNext();)
			{
				Period period = (Period) itDates.next();
				
				CalculatedPeriod calcPeriod = new CalculatedPeriod();
				
				if(!diaTodo)
				{
					calcPeriod.dtStart = period.getStart();
					calcPeriod.dtEnd = period.getEnd();
				}
				else
				{
					calcPeriod.dtStart = dateFormatUTCZ.parse(period.getStart().toString());
					// A duration of one day or less gives an end equal to the start; for a
					// three-day event the end is parsed from the period's end date.
					if(period.getDuration().getDays() > 1)
						calcPeriod.dtEnd = dateFormatUTCZ.parse(period.getEnd().toString());
					else
						calcPeriod.dtEnd = calcPeriod.dtStart;
					
					calcPeriod.allDay = true;
				}				
				dates.add(calcPeriod);
			}
		}
		return dates;
	}
}
