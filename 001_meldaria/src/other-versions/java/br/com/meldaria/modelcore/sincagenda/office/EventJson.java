/*
 * Maps a calendar event to and from JSON through Gson field names, converting string date fields
 * to Timestamps and the JSON recurrence to an iCalendar text built with ical4j. The date setters
 * format Timestamps into DateTimeZone strings whose shape depends on the all-day flag, so
 * setDiaTodo must come before setDhInicio and setDhFinal. buildIcalExp assembles DTSTAMP, DTSTART,
 * DTEND and an RRULE from the dates and the EventRecurrence. setIcalExp parses such a text back
 * into a new range and pattern. The zone id from the mge.msagenda.timezone parameter tags timed
 * DTSTART and DTEND.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern.DayOfWeek;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern.RecurrenceType;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern.WeekIndex;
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
import java.util.List;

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

	public enum EventType {
		SingleInstance,
		Occurrence,
		Exception,
		SeriesMaster
	}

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
	 * transient keeps the zone out of the JSON. It is only used as the TZID of timed iCalendar
	 * dates, and it stays null if the constructor's parameter lookup throws.
	 */
	private transient String timezone;

	public EventJson() {
		try {
			timezone = (String) MGECoreParameter.getParameter("mge.msagenda.timezone");
		} catch (Exception ignore) {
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

	/**
	 * Reads isDiaTodo at call time. All-day starts drop the clock time, e.g. 2015-03-10 14:30
	 * becomes 2015-03-10T00:00:00.0000000. SimpleDateFormat formats in the JVM default zone, not
	 * in timezone.
	 */
	public void setDhInicio(Timestamp dhInicio) {
		SimpleDateFormat fmt;
		String dateTime = null;

		if (isDiaTodo()) {
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000");
			dateTime = fmt.format(dhInicio);
		} else {
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000");
			dateTime = fmt.format(dhInicio);
		}
		this.dhInicio = new DateTimeZone(dateTime);
	}

	/**
	 * All-day ends are stored as midnight of the following day, e.g. an end of 2015-03-10 becomes
	 * 2015-03-11T00:00:00.0000000, while timed ends keep their clock time.
	 */
	public void setDhFinal(Timestamp dhFinal) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dhFinal.getTime());

		SimpleDateFormat fmt;
		String dateTime = null;

		if (isDiaTodo()) {
			calendar.add(Calendar.DATE, 1);
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000");
			dateTime = fmt.format(calendar.getTime());
		} else {
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000");
			dateTime = fmt.format(dhFinal);
		}
		this.dhFinal = new DateTimeZone(dateTime);
	}

	/**
	 * All-day values go through DatatypeConverter.parseDate and timed ones through parseDateTime.
	 */
	public Timestamp getDhInicio() {
		Calendar calendar = null;

		if (isDiaTodo()) {
			calendar = DatatypeConverter.parseDate(dhInicio.getDateTime());
		} else {
			calendar = DatatypeConverter.parseDateTime(dhInicio.getDateTime());
		}
		return new Timestamp(calendar.getTimeInMillis());
	}

	public Timestamp getDhFinal() {
		Calendar calFinal = null;

		// For all-day events the end reported is the start, and the stored dhFinal is ignored.
		// buildIcalPropertyList depends on this when it widens an equal start and end to one day.
		if (isDiaTodo()) {
			return getDhInicio();
		} else {
			calFinal = DatatypeConverter.parseDateTime(dhFinal.getDateTime());
		}
		return new Timestamp(calFinal.getTimeInMillis());
	}

	public String getDescrAbrev() {
		return descrAbrev;
	}

	public void setDescrAbrev(String descrAbrev) {
		this.descrAbrev = descrAbrev;
	}

	public String getDescrLonga() throws Exception {
		if (descrLonga == null) {
			return null;
		}
		// HTML bodies are reduced to plain text, which can be null when neither XPath matches.
		return descrLonga.asTextPlain();
	}

	/**
	 * A string always becomes a Text body.
	 */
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
	 * Replaces any existing location with a new one that has only the display name set.
	 */
	public void setLocalEvento(String localEvento) {
		EventLocation location = new EventLocation();
		location.setDisplayName(localEvento);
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

	/**
	 * The stored string is parsed again on every call.
	 */
	public Timestamp getDhLancamento() {
		return new Timestamp(DatatypeConverter.parseDateTime(dhLancamento).getTimeInMillis());
	}

	/**
	 * Stores an xsd:dateTime string in the JVM default zone, built through printDateTime.
	 */
	public void setDhLancamentop(Timestamp dhLancamento) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dhLancamento.getTime());
		this.dhLancamento = DatatypeConverter.printDateTime(calendar);
	}

	public Timestamp getUltimaAlteracao() {
		return new Timestamp(DatatypeConverter.parseDateTime(ultimaAlteracao).getTimeInMillis());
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
	 * Constrói as propriedades da expressão ical com um RRule ainda vazio.
	 *
	 * @return Lista de propriedades para compor o evento.
	 */
	private PropertyList buildIcalPropertyList() {
		PropertyList propertyList = new PropertyList();

		// DTSTAMP comes from the last-modified value, so ultimaAlteracao must be set before
		// buildIcalExp runs.
		DtStamp dtStamp = new DtStamp(new DateTime(getUltimaAlteracao().getTime()));
		propertyList.add(dtStamp);

		// buildIcalExp looks this RRULE up by name and fills its Recur in place, so it must be in
		// the list.
		RRule rrule = new RRule();
		propertyList.add(rrule);

		DtStart dtStart = new DtStart();
		DtEnd dtEnd = new DtEnd();
		if (isDiaTodo()) {
			Date start = new Date(TimeUtils.clearTime(getDhInicio().getTime()));
			Date end = new Date(TimeUtils.clearTime(getDhFinal().getTime()));
			// Because getDhFinal returns the start for all-day events, start and end compare
			// equal, and the end moves one day ahead, e.g. a start of 2015-03-10 gives a DTEND of
			// 2015-03-11.
			if (start.compareTo(end) == 0) {
				GregorianCalendar c = new GregorianCalendar();
				c.setTimeInMillis(end.getTime());
				c.add(Calendar.DATE, 1);
				end = c.getTime();
			}
			// All-day dates use the date-only ical4j Date, and timed dates use DateTime with a
			// TZID.
			dtStart.setDate(new net.fortuna.ical4j.model.Date(start.getTime()));
			dtEnd.setDate(new net.fortuna.ical4j.model.Date(end.getTime()));
		} else {
			dtStart.setDate(new DateTime(getDhInicio().getTime()));
			dtEnd.setDate(new DateTime(getDhFinal().getTime()));
			// DTSTART and DTEND share one TzId instance built from the configured zone id.
			TzId tzParam = new TzId(timezone);
			dtStart.getParameters().add(tzParam);
			dtEnd.getParameters().add(tzParam);
		}
		propertyList.add(dtStart);
		propertyList.add(dtEnd);

		return propertyList;
	}

	/**
	 * Constrói uma expressão recorrente ical a partir dos dados do evento.
	 *
	 * @return A expressão para ser usada no ical.
	 */
	public String buildIcalExp() {
		// Events without a recurrence return null.
		if (recurrence != null) {
			net.fortuna.ical4j.model.Calendar cal = new net.fortuna.ical4j.model.Calendar();
			cal.getProperties().add(new ProdId("-//Ben Fortuna//iCal4j 1.0//EN"));
			cal.getProperties().add(Version.VERSION_2_0);
			cal.getProperties().add(CalScale.GREGORIAN);

			PropertyList propVevent = buildIcalPropertyList();

			VEvent venvent = new VEvent(propVevent);
			cal.getComponents().add(venvent);

			// Fetches the RRULE that buildIcalPropertyList added and fills in its Recur below.
			RRule rrule = (RRule) propVevent.getProperty("RRULE");
			Recur recur = rrule.getRecur();

			Integer interval = recurrence.getPattern().getInterval();
			// A null interval or an interval of 1 leaves the Recur interval unset.
			if (interval != null && interval > 1) {
				recur.setInterval(interval.intValue());
			}

			switch (recurrence.getPattern().getType()) {
				case Daily:
					recur.setFrequency("DAILY");
					break;
				case Weekly:
					recur.setFrequency("WEEKLY");
					break;
				case AbsoluteMonthly:
					recur.setFrequency("MONTHLY");
					break;
				case RelativeMonthly:
					recur.setFrequency("MONTHLY");
					break;
				case AbsoluteYearly:
					recur.setFrequency("YEARLY");
					break;
				case RelativeYearly:
					// RelativeYearly is written as MONTHLY every 12 months, which overrides any
					// interval set above, e.g. 2 becomes 12. setIcalExp divides by 12 to read it
					// back.
					recur.setFrequency("MONTHLY");
					recur.setInterval(12);
					break;
			}

			// COUNT is copied from the range before the range type is checked.
			recur.setCount(recurrence.getRange().getNumberOfOcurrences());
			if (recurrence.getRange().getType() == EventRecurrenceRange.RangeType.EndDate) {
				long endDate = -1;
				// An all-day UNTIL is the end date with its time cleared, and a timed UNTIL uses
				// TimeUtils.getDayEnd of that date.
				if (isDiaTodo()) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(recurrence.getRange().getEndDate().getTime());
					endDate = TimeUtils.clearTime(calendar.getTimeInMillis());
				} else {
					endDate = TimeUtils.getDayEnd(recurrence.getRange().getEndDate().getTime());
				}
				recur.setUntil(new net.fortuna.ical4j.model.Date(endDate));
			}

			// getWeekIndex() must not be null here, since intValue is called on it without a
			// check.
			int weekIndex = recurrence.getPattern().getWeekIndex().intValue();
			DayOfWeek[] days = recurrence.getPattern().getDaysOfWeek();

			// A positive day of month takes precedence over the days of the week. For
			// AbsoluteYearly no BYMONTHDAY is added, and an interval of exactly 1 becomes -1,
			// which setIcalExp maps back to 1.
			if (recurrence.getPattern().getDayOfMonth() != null && recurrence.getPattern().getDayOfMonth() > 0) {
				if (RecurrenceType.AbsoluteYearly == recurrence.getPattern().getType()) {
					if (recur.getInterval() == 1) {
						recur.setInterval(-1);
					}
				} else {
					recur.getMonthDayList().add(recurrence.getPattern().getDayOfMonth());
				}
			} else if (days != null) {
				// With a week index and a non-weekly type only the first day is added, with that
				// offset, e.g. index 2 and days {Tuesday, Friday} give one Tuesday entry with
				// offset 2. Otherwise every listed day is added without an offset.
				if (days.length > 0 && weekIndex > 0
					&& recurrence.getPattern().getType() != RecurrenceType.Weekly) {
					WeekDay weekDay = new WeekDay(days[0].getIcalName());
					recur.getDayList().add(new WeekDay(weekDay, weekIndex));
				} else {
					for (DayOfWeek day : days) {
						recur.getDayList().add(new WeekDay(day.getIcalName()));
					}
				}
			}

			return cal.toString();
		}

		return null;
	}

	/**
	 * Null input leaves the current recurrence untouched. Otherwise the text must hold a VEVENT
	 * with an RRULE, and the new EventRecurrence replaces the old one only after every step
	 * succeeds.
	 */
	public void setIcalExp(String icalExp) throws Exception {
		if (icalExp != null) {
			EventRecurrence recurrence = new EventRecurrence();

			net.fortuna.ical4j.model.Calendar ical = new CalendarBuilder().build(new StringReader(icalExp));
			VEvent event = (VEvent) ical.getComponent(Component.VEVENT);
			RRule rrule = (RRule) event.getProperty(Property.RRULE);
			Recur recur = rrule.getRecur();

			EventRecurrenceRange range = new EventRecurrenceRange();

			DtStart dtStart = event.getStartDate();
			String startValue = dtStart.getValue();
			Timestamp dtStartTimestamp = null;
			// For all-day events an eight-digit start such as 20150310 is parsed in the JVM
			// default zone, so isDiaTodo must already be set. Any other start uses the DTSTART
			// date as it is.
			if (isDiaTodo() && startValue.matches("\\d{8}")) {
				String pattern = "yyyyMMdd";
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				dtStartTimestamp = new Timestamp(sdf.parse(startValue).getTime());
			} else {
				dtStartTimestamp = new Timestamp(event.getStartDate().getDate().getTime());
			}
			range.setStartDate(dtStartTimestamp);

			// COUNT takes precedence over UNTIL, and with neither the range has no end.
			if (recur.getCount() > 0) {
				range.setType(EventRecurrenceRange.RangeType.Numbered);
				range.setNumberOfOcurrences(recur.getCount());
			} else if (recur.getUntil() != null) {
				// An all-day UNTIL is moved one day later when read back.
				if (isDiaTodo()) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(recur.getUntil().getTime());
					calendar.add(Calendar.DATE, 1);
					range.setEndDate(new Timestamp(calendar.getTimeInMillis()));
				} else {
					range.setEndDate(new Timestamp(recur.getUntil().getTime()));
				}
				range.setType(EventRecurrenceRange.RangeType.EndDate);
			} else {
				range.setType(EventRecurrenceRange.RangeType.NoEnd);
			}

			EventRecurrencePattern pattern = new EventRecurrencePattern();

			int interval = recur.getInterval();
			if ("DAILY".equals(recur.getFrequency())) {
				pattern.setType(RecurrenceType.Daily);
			} else if ("WEEKLY".equals(recur.getFrequency())) {
				pattern.setType(RecurrenceType.Weekly);
			} else if ("MONTHLY".equals(recur.getFrequency())) {
				// MONTHLY without BYDAY becomes AbsoluteMonthly. With BYDAY it is read as
				// RelativeYearly, the form buildIcalExp writes for that type, and the interval is
				// divided by 12, e.g. 12 becomes 1.
				if (recur.getDayList().isEmpty()) {
					pattern.setType(RecurrenceType.AbsoluteMonthly);
				} else {
					pattern.setType(RecurrenceType.RelativeYearly);
					interval = recur.getInterval() / 12;
				}
			} else if ("YEARLY".equals(recur.getFrequency())) {
				// The month comes from DTSTART, 1-based, e.g. March gives 3. A BYMONTH value or
				// the fallback below can override it.
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(event.getStartDate().getDate().getTime());
				pattern.setMonth(calendar.get(Calendar.MONTH) + 1);
				if (recur.getDayList().isEmpty()) {
					pattern.setType(RecurrenceType.AbsoluteYearly);
				} else {
					pattern.setType(RecurrenceType.RelativeYearly);
				}
			} else {
				// Any frequency other than the four handled above is registered as error
				// CORE_E04353 and thrown.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04353",
					new IllegalStateException("Tipo de recorrência não suportado: " + recur.getFrequency()));
			}

			// Maps the -1 that buildIcalExp writes for an AbsoluteYearly interval of 1 back to 1.
			if (interval == -1) {
				interval = 1;
			}
			pattern.setInterval(interval);

			// Only one BYMONTHDAY is supported, and more than one is registered as CORE_E04354 and
			// thrown.
			if (recur.getMonthDayList().size() > 1) {
				throw (UnsupportedOperationException) SKError.registry(TSLevel.ERROR, "CORE_E04354",
					new UnsupportedOperationException("Agenda do Office 365 não suporta lista de dias do mês!"));
			} else if (recur.getMonthDayList().size() == 1) {
				pattern.setDayOfMonth((Integer) recur.getMonthDayList().get(0));
			}

			if (recur.getMonthList().size() > 0) {
				pattern.setMonth(((Integer) recur.getMonthList().get(0)).intValue());
			}

			// Non-daily rules with no day lists take the day of month and month from DTSTART, e.g.
			// a start on 10 March gives day 10 and month 3. This overwrites any month set above.
			if (pattern.getType() != RecurrenceType.Daily
				&& recur.getMonthDayList().isEmpty()
				&& recur.getDayList().isEmpty()
				&& recur.getYearDayList().isEmpty()) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(event.getStartDate().getDate());
				pattern.setDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
				pattern.setMonth(calendar.get(Calendar.MONTH) + 1);
			} else {
				// Each BYDAY entry sets the week index, so with several entries the last offset
				// wins. Daily rules without lists also land here and get an empty day array.
				List<DayOfWeek> daysOfWeek = new ArrayList<DayOfWeek>();
				for (Iterator<?> weekDaysIte = recur.getDayList().iterator(); weekDaysIte.hasNext();) {
					WeekDay wd = (WeekDay) weekDaysIte.next();
					pattern.setWeekIndex(WeekIndex.fromInt(wd.getOffset()));

					DayOfWeek dayOfWeek = DayOfWeek.fromString(wd.getDay());
					daysOfWeek.add(dayOfWeek);
				}
				pattern.setDaysOfWeek(daysOfWeek.toArray(new DayOfWeek[0]));
			}

			recurrence.setRange(range);
			recurrence.setPattern(pattern);
			this.recurrence = recurrence;
		}
	}

	/**
	 * Wraps a location's display name as the JSON object under Location.
	 */
	public static class EventLocation extends JsonEntity {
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
