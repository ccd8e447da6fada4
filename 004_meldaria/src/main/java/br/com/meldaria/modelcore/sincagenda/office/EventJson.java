/*
 * Maps a calendar event between the JSON form read and written through Gson's SerializedName names
 * and the Timestamp values the rest of the code uses, and turns the recurrence rule into iCalendar
 * text and back through ical4j. Start and end are kept as DateTimeZone strings whose format
 * depends on the all-day flag, so diaTodo must be set before the start and end setters are called.
 * buildIcalExp builds a VEVENT from buildIcalPropertyList and fills its RRULE from the
 * EventRecurrence. setIcalExp parses such text and rebuilds the EventRecurrence. The timezone
 * field is not serialized and only becomes the TZID of timed events.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern.DayOfWeek;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern.RecurrenceType;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern.WeekIndex;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrenceRange.RangeType;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.annotations.SerializedName;
import com.meldaria.util.TimeUtils;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Version;

public class EventJson extends JsonEntity {
	
	@SerializedName("Id")
	private String id;
    
    @SerializedName("ChangeKey")
	private String changeKey;
    
    @SerializedName("Start")
    private DateTimeZone dhInicio;
    
    @SerializedName("CreatedDateTime")
    private String dhLancamento;
    
    @SerializedName("End")
    private DateTimeZone dhFinal;
    
    @SerializedName("Subject")
    private String descrAbrev;
    
    @SerializedName("Body")
    private BodyEventJson descrLonga;
    
    @SerializedName("Recurrence")
	private EventRecurrence recurrence;
    
    @SerializedName("LastModifiedDateTime")
    private String ultimaAlteracao;

    @SerializedName("IsAllDay")
    private boolean diaTodo;
    
    @SerializedName("IsCancelled")
    private boolean cancelado;
    
    @SerializedName("ResponseRequested")
    private boolean confirmado;
    
    @SerializedName("Location")
    private EventLocation localEvento;
    
    @SerializedName("SeriesMasterId")
	private String masterId;

    @SerializedName("Type")
	private EventType type;
    
    /**
     * Not serialized; read from a core parameter in the constructor or given through setTimeZone,
     * and used only as the TZID of timed DTSTART and DTEND.
     */
    private transient String timezone;
    
	public EventJson() {
		
		try {
			// Any failure while reading the parameter is swallowed, leaving timezone null until
			// setTimeZone is called.
			this.timezone = (String) MGECoreParameter.getParameter("mge.msagenda.timezone");
		} catch (Exception e) {
		}
		
	}
		
	public void setTimeZone(String timezone) {
		this.timezone = timezone;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChangeKey() {
		return changeKey;
	}

	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}

    public void setDhInicio(Timestamp dhInicio) {
    	
    	String dateTime = null;
    	
    	// The format is picked from diaTodo as it is at call time, so setDiaTodo has to come
    	// first; an all-day start keeps only the date and writes midnight.
    	if(diaTodo) {
    	  dateTime = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000").format(dhInicio);
    	}else {
      	  dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000").format(dhInicio);
    	}

		this.dhInicio = new DateTimeZone(dateTime);
	}

    public void setDhFinal(Timestamp dhFinal) {
    	
    	Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dhFinal.getTime());
		
		String dateTime = null;
		
		// An all-day event ending on day D is stored as midnight of day D+1, so the stored end is
		// the day after the last day.
		if(diaTodo) {
			calendar.add(Calendar.DATE, 1);
			dateTime = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000").format(calendar.getTime());
		} else {
			dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000").format(dhFinal);
		}
		
		this.dhFinal = new DateTimeZone(dateTime);
	}

	public Timestamp getDhInicio() {
    	
		Calendar calendar = null;
    	// An all-day start is parsed with the date-only parser; a timed start is parsed as a full
    	// dateTime.
    	if(diaTodo) {
    		calendar = DatatypeConverter.parseDate(this.dhInicio.getDateTime());
    	} else {
    		calendar = DatatypeConverter.parseDateTime(this.dhInicio.getDateTime());
    	}
 
    	
		return new Timestamp(calendar.getTimeInMillis());
	}

	public Timestamp getDhFinal() {
		
		Calendar calFinal = null;
		
    	// For all-day events the stored end (midnight of the following day) is ignored and the
    	// start is returned, so start and end come out equal.
    	if(diaTodo) {
    		return getDhInicio();
    	} else {
    		calFinal = DatatypeConverter.parseDateTime(this.dhFinal.getDateTime());
    	}
		
		return new Timestamp(calFinal.getTimeInMillis());
	}

	public String getDescrAbrev() {
		return descrAbrev;
	}

	public void setDescrAbrev(String descrAbrev) {
		this.descrAbrev = descrAbrev;
	}

	/**
	 * Returns null when no body was set; otherwise it returns the body converted to plain text,
	 * and the conversion may throw.
	 */
	public String getDescrLonga() throws Exception {
		
		if(descrLonga == null) {
			return null;
		}
		
		return descrLonga.asTextPlain();
	}

	public void setDescrLonga(String descrLonga) {
		this.descrLonga = new BodyEventJson(descrLonga);
	}
    
    public boolean isDiaTodo() {
		return diaTodo;
	}

	public boolean isCancelado() {
		return cancelado;
	}

	public void setCancelado(boolean cancelado) {
		this.cancelado = cancelado;
	}

	public boolean isConfirmado() {
		return confirmado;
	}

	public void setConfirmado(boolean confirmado) {
		this.confirmado = confirmado;
	}
	
    public void setLocalEvento(EventLocation localEvento) {
		this.localEvento = localEvento;
	}

	public void setDiaTodo(boolean diaTodo) {
		this.diaTodo = diaTodo;
	}

	public EventLocation getLocalEvento() {
		return localEvento;
	}

	/**
	 * Wraps a plain display name in a new EventLocation, replacing any location set before.
	 */
	public void setLocalEvento(String localEvento) {
		EventLocation location = new EventLocation();
		location.displayName = localEvento;
		
		this.localEvento = location;
	}

    public EventRecurrence getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(EventRecurrence recurrence) {
		this.recurrence = recurrence;
	}

	public void setDescrLonga(BodyEventJson descrLonga) {
		this.descrLonga = descrLonga;
	}

	public Timestamp getDhLancamento() {
		// Parses the ISO dateTime string received in CreatedDateTime.
		return new Timestamp(DatatypeConverter.parseDateTime(this.dhLancamento).getTimeInMillis());
	}

	public void setDhLancamentop(Timestamp dhLancamento) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dhLancamento.getTime());
		// Prints the timestamp as an ISO dateTime in the JVM's default time zone.
		this.dhLancamento = DatatypeConverter.printDateTime(calendar);
	}

	public Timestamp getUltimaAlteracao() {
		
		return new Timestamp(DatatypeConverter.parseDateTime(this.ultimaAlteracao).getTimeInMillis());
	}

	public void setUltimAlteracao(Timestamp ultimaAlteracao) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(ultimaAlteracao.getTime());
		this.ultimaAlteracao = DatatypeConverter.printDateTime(calendar);
	}	
	
	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	 /**
	  * Builds the VEVENT properties: DTSTAMP from the last-modified time, an empty RRULE that
	  * buildIcalExp fills afterwards, and DTSTART/DTEND as date-only values for all-day events or
	  * as date-times tagged with the timezone otherwise.
	  */
	 private PropertyList buildIcalPropertyList() {
		 	
	    	PropertyList propertyList = new PropertyList();
	    	
	    	// getUltimaAlteracao parses the stored string, so the last-modified value must be set
	    	// before an iCalendar text can be built.
	    	DtStamp dtStamp = new DtStamp(new DateTime(this.getUltimaAlteracao().getTime()));
	    	propertyList.add(dtStamp);
	    	
	    	RRule rrule = new RRule();
	    	propertyList.add(rrule);
	    	
	    	DtStart dtStart = new DtStart();
	    	DtEnd dtEnd = new DtEnd();
	    		
	    	// Both ends are cut to midnight; since getDhFinal returns the start for all-day
	    	// events, start and end are usually the same day here and the end then moves one day
	    	// forward.
	    	if(diaTodo) {	    		
	    		Date start = new Date(TimeUtils.clearTime(this.getDhInicio().getTime()));
	    		Date end = new Date(TimeUtils.clearTime(this.getDhFinal().getTime()));
	    		
	    		//Quando início e fim caem no mesmo dia, a data final avança um dia.
	    		if(start.compareTo(end) == 0 ) {
	    			GregorianCalendar c = new GregorianCalendar();
	    			c.setTimeInMillis(end.getTime());
	    			c.add(Calendar.DATE, 1);
	    			end = c.getTime();
	    		}
	    		
	    		dtStart.setDate(new net.fortuna.ical4j.model.Date(start.getTime()));
		    	dtEnd.setDate(new net.fortuna.ical4j.model.Date(end.getTime()));
	    		
	    	} else {	
	    		dtStart.setDate(new DateTime(this.getDhInicio().getTime()));
	 	    	dtEnd.setDate(new DateTime(this.getDhFinal().getTime()));
	    		
		    	// One TzId instance is added to both properties, so start and end always carry the
		    	// same zone id.
		    	TzId tzParam = new TzId(this.timezone);	
			    dtStart.getParameters().add(tzParam);
			    dtEnd.getParameters().add(tzParam);
	    	}
	    	
	    	propertyList.add(dtStart);
	    	propertyList.add(dtEnd);
	    	
	    	return propertyList;
	    }
	
	/**
	 * Returns null when there is no recurrence; otherwise it returns a full VCALENDAR holding a
	 * single VEVENT with an RRULE built from the pattern and range.
	 */
	public String buildIcalExp() {
		
		if(this.recurrence != null) {
			
			net.fortuna.ical4j.model.Calendar cal = new net.fortuna.ical4j.model.Calendar();
			// Fixed product identifier written into every generated calendar.
			cal.getProperties().add(new ProdId("-//Ben Fortuna//iCal4j 1.0//EN"));
			cal.getProperties().add(Version.VERSION_2_0);
			cal.getProperties().add(CalScale.GREGORIAN);

			PropertyList propVevent = buildIcalPropertyList();

			VEvent venvent = new VEvent(propVevent);
			cal.getComponents().add(venvent);
			
			// The RRULE taken back out of the list is the same object that is already inside the
			// VEVENT, so every change made to recur below shows up in cal.toString().
			RRule rrule = (RRule) propVevent.getProperty(RRule.RRULE);
			Recur recur = rrule.getRecur();
			
			Integer interval = this.recurrence.getPattern().getInterval();
			
			// An interval of null, 0 or 1 is not written, so the RRULE has no INTERVAL part in
			// those cases.
			if(interval != null && interval > 1) {
				recur.setInterval(interval);
			}
			
			switch(this.recurrence.getPattern().getType()) {
				case Daily:
					recur.setFrequency(Recur.DAILY);
					break;
				case Weekly:
					recur.setFrequency(Recur.WEEKLY);
					break;
					
				case AbsoluteMonthly:
					recur.setFrequency(Recur.MONTHLY);
					break;
			    case RelativeMonthly:
			    	recur.setFrequency(Recur.MONTHLY);
					break;
				// A relative yearly pattern is written as a monthly rule with interval 12, which
				// replaces any interval set above; setIcalExp reads it back by dividing by 12, so
				// 12 gives 1.
				case RelativeYearly:
					recur.setFrequency(Recur.MONTHLY);
					recur.setInterval(12);
					break;
				case AbsoluteYearly:
					recur.setFrequency(Recur.YEARLY);
				default:
					break;
			}		
			
			// The count from the range is written whatever the range type is.
			recur.setCount(this.recurrence.getRange().getNumberOfOcurrences());
			
			if(this.recurrence.getRange().getType() == EventRecurrenceRange.RangeType.EndDate) {
				
				long endDate = -1;
				
				// The UNTIL limit is midnight of the end date for all-day events, and the end of
				// that day for timed events, so an occurrence on the last day still falls before
				// the limit.
				if(diaTodo) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(this.recurrence.getRange().getEndDate().getTime());
					endDate = TimeUtils.clearTime(calendar.getTimeInMillis());
				} else {
					endDate = TimeUtils.getDayEnd(this.recurrence.getRange().getEndDate().getTime());
				}
				
				recur.setUntil(new net.fortuna.ical4j.model.Date(endDate));
			}
			
			// weekIndex becomes the offset of the weekday, e.g. index 2 with Tuesday gives the
			// BYDAY entry 2TU.
			int weekIndex = this.recurrence.getPattern().getWeekIndex().intValue();
			DayOfWeek[] days = this.recurrence.getPattern().getDaysOfWeek();
			
			
			// A day of month takes priority over days of week; for absolute yearly patterns it is
			// not written into BYMONTHDAY, and an interval of 1 is turned into -1 instead.
			if(this.recurrence.getPattern().getDayOfMonth() != null && this.recurrence.getPattern().getDayOfMonth() > 0 ) {
					if(RecurrenceType.AbsoluteYearly == this.recurrence.getPattern().getType()) {
						if(recur.getInterval() == 1) {
							recur.setInterval(-1);
						}
					}else {
						recur.getMonthDayList().add(this.recurrence.getPattern().getDayOfMonth());
					}
			}else if(days != null) {
				
				if(days.length > 0 && weekIndex > 0 && this.recurrence.getPattern().getType() != RecurrenceType.Weekly) {
					//Only days[0] really matters for RecurrenceType.RelativeMonthly
					//RecurrenceType.RelativeYearly is a RecurrenceType.RelativeMonthly really
					
					WeekDay weekDay = new WeekDay(days[0].getIcalName());
					recur.getDayList().add(new WeekDay(weekDay, weekIndex));				
				} else {
					// Weekly patterns, or a week index of 0 or less, write every listed day with
					// no offset.
					for(DayOfWeek day : days) {
						recur.getDayList().add(new WeekDay(day.getIcalName()));
					}
				}
			}
			
			return cal.toString();
		}
		
		return null;
	}

	/**
	 * Does nothing for null input; otherwise it parses the text, takes the first VEVENT and its
	 * RRULE, and replaces recurrence with a new EventRecurrence built from them.
	 */
	public void setIcalExp(String icalExp) throws Exception {	
		if(icalExp != null) {
			
			EventRecurrence recurrence = new EventRecurrence();
			
			CalendarBuilder builder = new CalendarBuilder();
			
			net.fortuna.ical4j.model.Calendar ical = builder.build(new StringReader(icalExp));

			VEvent event = (VEvent) ical.getComponent(Component.VEVENT);

			RRule rrule = (RRule) event.getProperty(Property.RRULE);
			Recur recur = rrule.getRecur();
			
			EventRecurrenceRange range = new EventRecurrenceRange();
			
			String startValue = event.getStartDate().getValue();
			
			Timestamp dtStart = null;
			
			// An all-day start written as eight digits is parsed as a date-only value in the JVM
			// default time zone; any other value uses the date that ical4j parsed.
			if(diaTodo && startValue.matches("\\d{8}")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				dtStart = new Timestamp(sdf.parse(startValue).getTime());
			} else {
				dtStart = new Timestamp(event.getStartDate().getDate().getTime());
			}
			
			range.setStartDate(dtStart);
			
			// A positive COUNT wins over UNTIL; with neither one present the range has no end.
			if(recur.getCount() > 0) {
				range.setType(RangeType.Numbered);			
				range.setNumberOfOcurrences(recur.getCount());
			}else if(recur.getUntil() != null) {
				// For all-day events one day is added to UNTIL, the reverse of the midnight limit
				// written by buildIcalExp.
				if(diaTodo) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(recur.getUntil().getTime());
					
					calendar.add(Calendar.DATE, 1);
					
					range.setEndDate(new Timestamp(calendar.getTimeInMillis()));
				} else {
					range.setEndDate(new Timestamp(recur.getUntil().getTime()));
				}
				
				range.setType(RangeType.EndDate);
			}else {
				range.setType(RangeType.NoEnd);
			}
			
			EventRecurrencePattern pattern = new EventRecurrencePattern();
				
			int interval = recur.getInterval();
			
			if(Recur.DAILY.equals(recur.getFrequency())) {
				pattern.setType(RecurrenceType.Daily);
			} else if(Recur.WEEKLY.equals(recur.getFrequency())) {
				pattern.setType(RecurrenceType.Weekly);
			} else if(Recur.MONTHLY.equals(recur.getFrequency())) {
				// Any monthly rule that has a day list is read as RelativeYearly and its interval
				// is divided by 12, so an interval of 12 gives 1.
				if(recur.getDayList().isEmpty()) {
					pattern.setType(RecurrenceType.AbsoluteMonthly);
				} else {
					pattern.setType(RecurrenceType.RelativeYearly);
					interval = recur.getInterval() / 12; 
				}
			} else if(Recur.YEARLY.equals(recur.getFrequency())){
				// For yearly rules the month comes from the start date, unless a BYMONTH value
				// below replaces it.
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(event.getStartDate().getDate().getTime());
				pattern.setMonth(calendar.get(Calendar.MONTH)+1);
				
				if(recur.getDayList().isEmpty()) {
					pattern.setType(RecurrenceType.AbsoluteYearly);
				} else {
					pattern.setType(RecurrenceType.RelativeYearly);
				}
			} else {
				// Any frequency other than daily, weekly, monthly or yearly is rejected with an
				// error.
				throw SKError.registry(TSLevel.ERROR, "CORE_E04353", new IllegalStateException("Tipo de recorrência não suportado: " + recur.getFrequency()));
			}
			
			// -1, which buildIcalExp writes for an absolute yearly rule with interval 1, is read
			// back as 1.
			if(interval == -1) {
				interval = 1;
			}
			
			pattern.setInterval(interval);
			
			// Only one day of month can be kept, so two or more BYMONTHDAY values raise an error.
			if(recur.getMonthDayList().size() > 1) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04354", new UnsupportedOperationException("Agenda do Office 365 não suporta lista de dias do mês!"));
			} else if(recur.getMonthDayList().size() == 1) {
				pattern.setDayOfMonth((Integer)recur.getMonthDayList().get(0));
			}
			
			if(recur.getMonthList().size() > 0 ) {
				pattern.setMonth((Integer)recur.getMonthList().get(0));
			}
				
			// Daily rules and rules with any BY list copy the weekday list; the week index is set
			// once per weekday, so the last day's offset is the one kept.
			if(pattern.getType() == RecurrenceType.Daily || 
				!(recur.getMonthDayList().isEmpty() && recur.getDayList().isEmpty() && recur.getYearDayList().isEmpty())) {
				ArrayList<DayOfWeek> daysOfWeek = new ArrayList<>();
					
				Iterator<?> weekDaysIte = recur.getDayList().iterator();
					
				while (weekDaysIte.hasNext()) {
					WeekDay wd = (WeekDay) weekDaysIte.next();
						
					pattern.setWeekIndex(WeekIndex.fromInt(wd.getOffset()));
						
					daysOfWeek.add(DayOfWeek.fromString(wd.getDay()));
				}
					
				pattern.setDaysOfWeek(daysOfWeek.toArray(new DayOfWeek[0]));
			} else {
				// With no BY lists, day of month and month are taken from the start date.
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(event.getStartDate().getDate());
				pattern.setDayOfMonth(calendar.get(Calendar.DATE));
				pattern.setMonth(calendar.get(Calendar.MONTH) + 1);
			}
			//TODO: Case missed values above: DayOfYear (offset) and SetPosition (Day/week?)
					
			recurrence.setRange(range);
			recurrence.setPattern(pattern);
			
			this.recurrence = recurrence;
		}
	}

	/**
	 * Kinds of event carried in the Type field, from a single event to an occurrence, an exception
	 * or the master of a series.
	 */
	public static enum EventType {
		SingleInstance,
		Occurrence,
		Exception,
		SeriesMaster;
	}
	
	/**
	 * Location object holding only the display name sent as DisplayName.
	 */
	public static class EventLocation extends JsonEntity
	{
		@SerializedName("DisplayName")
		private String displayName;

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
	}
}
