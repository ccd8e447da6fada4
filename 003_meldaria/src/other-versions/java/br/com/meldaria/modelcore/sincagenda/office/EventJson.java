/*
 * Maps a calendar event to and from its JSON form and converts its recurrence to and from
 * iCalendar text. Date setters format Timestamps into the Start and End strings and getters parse
 * them back. Both branch on the all-day flag, so setDiaTodo must be called before setDhInicio or
 * setDhFinal. buildIcalExp wraps the event's dates in a VEVENT via buildIcalPropertyList and fills
 * that VEVENT's RRULE from the recurrence pattern and range. setIcalExp does the reverse, parsing
 * iCalendar text into a new EventRecurrence. The time zone read at construction stays out of the
 * JSON and is used only as the TZID of timed iCalendar dates.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.annotations.SerializedName;
import com.meldaria.util.TimeUtils;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.DateTime;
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

    /**
     * Transient, so Gson neither writes nor reads it. Its only use is the TZID parameter in
     * buildIcalPropertyList.
     */
    private transient String timezone;

    public EventJson() {
        super();

        // A failure reading the mge.msagenda.timezone parameter is swallowed, leaving timezone
        // null until setTimeZone is called.
        try {
            this.timezone = (String)MGECoreParameter.getParameter("mge.msagenda.timezone");
        } catch (Exception e) {

        }
    }

    /**
     * Serialized as the Location object, whose DisplayName holds the place text.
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

    public enum EventType {
        SingleInstance, Occurrence, Exception, SeriesMaster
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

    /**
     * Read by the date setters and getters and by both iCalendar methods, so it must be set before
     * any of them is called.
     */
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

    public void setTimeZone(String timezoneId) {
        this.timezone = timezoneId;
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
     * For all-day events the time part is written as midnight, whatever the Timestamp holds.
     * Otherwise hours, minutes and seconds are kept and the seven fraction digits are always zero,
     * so 14:30:15.250 becomes T14:30:15.0000000.
     */
    public void setDhInicio(Timestamp dhInicio) {
        String dateTime = null;

        if (diaTodo) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000");

            dateTime = sdf.format(dhInicio);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000");

            dateTime = sdf.format(dhInicio);
        }

        this.dhInicio = new DateTimeZone(dateTime);
    }

    /**
     * All-day ends are moved one day later and set to midnight, so an event on day 10 gets End of
     * day 11 at T00:00:00. Timed ends are formatted as in setDhInicio.
     */
    public void setDhFinal(Timestamp dhFinal) {
        Calendar finalCalendar = new GregorianCalendar();
        finalCalendar.setTimeInMillis(dhFinal.getTime());

        String dateTime = null;
        if (diaTodo) {
            finalCalendar.add(Calendar.DAY_OF_MONTH, 1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000");

            dateTime = sdf.format(finalCalendar.getTime());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000");

            dateTime = sdf.format(dhFinal);
        }

        this.dhFinal = new DateTimeZone(dateTime);
    }

    public Timestamp getDhInicio() {
        Calendar cal = null;
        // All-day starts are parsed with parseDate and timed ones with parseDateTime. Either way
        // the Start string must already be set.
        if (diaTodo) {
            cal = DatatypeConverter.parseDate(dhInicio.getDateTime());
        } else {
            cal = DatatypeConverter.parseDateTime(dhInicio.getDateTime());
        }

        return new Timestamp(cal.getTimeInMillis());
    }

    public Timestamp getDhFinal() {
        Calendar cal = null;
        // For all-day events the end is reported as the start, so the extra day written by
        // setDhFinal is never read back.
        if (diaTodo) {
            return getDhInicio();
        } else {
            cal = DatatypeConverter.parseDateTime(dhFinal.getDateTime());
        }

        return new Timestamp(cal.getTimeInMillis());
    }

    public String getDescrAbrev() {
        return descrAbrev;
    }

    public void setDescrAbrev(String descrAbrev) {
        this.descrAbrev = descrAbrev;
    }

    public String getDescrLonga() throws Exception {
        // Returns null when there is no body. Otherwise an HTML body comes back as plain text, and
        // the result can still be null when asTextPlain finds no matching node.
        if (descrLonga == null) {
            return null;
        }

        return descrLonga.asTextPlain();
    }

    public void setDescrLonga(String descrLonga) {
        // The text is stored as a plain-text body.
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
     * Wraps a bare place name in a new EventLocation.
     */
    public void setLocalEvento(String localEvento) {
        EventLocation local = new EventLocation();
        local.displayName = localEvento;

        this.localEvento = local;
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
     * Parses the CreatedDateTime string as an xsd:dateTime with no null check, so the field must
     * be set.
     */
    public Timestamp getDhLancamento() {
        return new Timestamp(DatatypeConverter.parseDateTime(dhLancamento).getTimeInMillis());
    }

    /**
     * Prints the Timestamp as an xsd:dateTime through a calendar in the JVM's default time zone.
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
     * Builds the VEVENT properties: DTSTAMP from the last-modified time, an empty RRULE that
     * buildIcalExp fills in afterwards, and DTSTART/DTEND. getUltimaAlteracao parses with no null
     * check, so LastModifiedDateTime must be set.
     */
    private PropertyList buildIcalPropertyList() {
        PropertyList propertyList = new PropertyList();

        DtStamp dtStamp = new DtStamp(new DateTime(getUltimaAlteracao().getTime()));
        propertyList.add(dtStamp);
        RRule rrule = new RRule();
        propertyList.add(rrule);
        DtStart dtStart = new DtStart();
        DtEnd dtEnd = new DtEnd();

        // All-day events use DATE values built from the start and end after TimeUtils.clearTime.
        // Because getDhFinal returns the start for such events, both dates are equal and the end
        // is moved one day on, so start and end on day 10 give DTEND on day 11.
        if (diaTodo) {

            java.util.Date start = new java.util.Date(TimeUtils.clearTime(this.getDhInicio().getTime()));
            java.util.Date end = new java.util.Date(TimeUtils.clearTime(this.getDhFinal().getTime()));

            if (start.compareTo(end) == 0) {
                GregorianCalendar c = new GregorianCalendar();
                c.setTimeInMillis(end.getTime());
                c.add(Calendar.DAY_OF_MONTH, 1);

                end = c.getTime();
            }

            dtStart.setDate(new net.fortuna.ical4j.model.Date(start.getTime()));
            dtEnd.setDate(new net.fortuna.ical4j.model.Date(end.getTime()));
        } else {
            // Timed events use DATE-TIME values, and both carry the same TZID parameter taken from
            // the timezone field.
            dtStart.setDate(new DateTime(this.getDhInicio().getTime()));
            dtEnd.setDate(new DateTime(this.getDhFinal().getTime()));

            TzId tzParam = new TzId(this.timezone);

            dtStart.getParameters().add(tzParam);
            dtEnd.getParameters().add(tzParam);
        }

        propertyList.add(dtStart);
        propertyList.add(dtEnd);

        return propertyList;
    }

    /**
     * Returns null when there is no recurrence. Otherwise it builds a one-event calendar with
     * PRODID, VERSION 2.0 and Gregorian scale, derives the RRULE from the pattern and range, and
     * returns the calendar's text form.
     */
    public String buildIcalExp() {
        if (recurrence != null) {
            net.fortuna.ical4j.model.Calendar cal = new net.fortuna.ical4j.model.Calendar();
            cal.getProperties().add(new ProdId("-//Ben Fortuna//iCal4j 1.0//EN"));
            cal.getProperties().add(Version.VERSION_2_0);
            cal.getProperties().add(CalScale.GREGORIAN);

            PropertyList propVevent = buildIcalPropertyList();

            VEvent venvent = new VEvent(propVevent);

            cal.getComponents().add(venvent);

            // Looks up the RRULE added by buildIcalPropertyList and edits its Recur in place, so
            // the changes below reach the calendar text.
            RRule rrule = (RRule)propVevent.getProperty("RRULE");
            Recur recur = rrule.getRecur();

            Integer interval = recurrence.getPattern().getInterval();
            // An interval of 1, or none at all, is not set on the Recur.
            if (interval != null && interval > 1) {
                recur.setInterval(interval);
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
                // RelativeYearly is written as every 12 months, replacing any interval set above.
                case RelativeYearly:
                    recur.setFrequency("MONTHLY");
                    recur.setInterval(12);
                    break;
                default:
                    break;
            }

            // The occurrence count is copied whatever the range type is.
            recur.setCount(recurrence.getRange().getNumberOfOcurrences());

            // An end-date range adds UNTIL as a DATE built from the range end. The end goes
            // through TimeUtils.clearTime for all-day events and TimeUtils.getDayEnd for timed
            // ones.
            if (recurrence.getRange().getType() == EventRecurrenceRange.RangeType.EndDate) {

                long endDate = -1;

                if (this.diaTodo) {
                    Calendar c = new GregorianCalendar();
                    c.setTimeInMillis(this.recurrence.getRange().getEndDate().getTime());

                    endDate = TimeUtils.clearTime(c.getTimeInMillis());
                } else {
                    endDate = TimeUtils.getDayEnd(this.recurrence.getRange().getEndDate().getTime());
                }

                recur.setUntil(new net.fortuna.ical4j.model.Date(endDate));
            }

            // Unboxed with no null check, so the pattern must carry a week index.
            int weekIndex = recurrence.getPattern().getWeekIndex().intValue();
            EventRecurrencePattern.DayOfWeek[] days = recurrence.getPattern().getDaysOfWeek();

            // A positive day of month takes priority over days of week. For AbsoluteYearly it adds
            // no BYMONTHDAY and turns an interval of 1 into -1, which setIcalExp reads back as 1.
            // Other types get a BYMONTHDAY entry.
            if (recurrence.getPattern().getDayOfMonth() != null && recurrence.getPattern().getDayOfMonth() > 0) {
                if (EventRecurrencePattern.RecurrenceType.AbsoluteYearly == this.recurrence.getPattern().getType()) {
                    if (recur.getInterval() == 1) {
                        recur.setInterval(-1);
                    }
                } else {
                    recur.getMonthDayList().add(recurrence.getPattern().getDayOfMonth());
                }

            } else if (days != null) {
                // Non-weekly patterns with a positive week index use only the first day, tagged
                // with that index, so index 2 means the second such weekday of the period.
                // Otherwise every listed day is added without an offset.
                if (days.length > 0 && weekIndex > 0 && recurrence.getPattern().getType() != EventRecurrencePattern.RecurrenceType.Weekly) {
                    WeekDay weekDay = new WeekDay(days[0].getIcalName());
                    recur.getDayList().add(new WeekDay(weekDay, weekIndex));
                } else {
                    for (EventRecurrencePattern.DayOfWeek day : days) {
                        recur.getDayList().add(new WeekDay(day.getIcalName()));
                    }
                }
            }

            return cal.toString();
        } else {
            return null;
        }

    }

    /**
     * Parses iCalendar text and replaces the recurrence with one built from the VEVENT's RRULE. A
     * null text leaves the current recurrence as it is. diaTodo must be set first, since it
     * changes how the start and UNTIL are read. The new recurrence is stored only at the end, so a
     * thrown exception leaves the old one in place.
     */
    public void setIcalExp(String icalExp) throws Exception {
        if (icalExp != null) {
            EventRecurrence eventRecurrence = new EventRecurrence();

            CalendarBuilder builder = new CalendarBuilder();
            net.fortuna.ical4j.model.Calendar ical = builder.build(new StringReader(icalExp));

            VEvent event = (VEvent)ical.getComponent("VEVENT");

            RRule rrule = (RRule)event.getProperty("RRULE");
            Recur recur = rrule.getRecur();

            EventRecurrenceRange range = new EventRecurrenceRange();

            Timestamp dtStart = null;

            String startValue = event.getStartDate().getValue();

            // An all-day start given as eight digits is parsed with yyyyMMdd in the default time
            // zone, which gives local midnight of that day. Any other start takes the instant of
            // the DTSTART date.
            if (diaTodo && startValue.matches("\\d{8}")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                dtStart = new Timestamp(sdf.parse(startValue).getTime());
            } else {
                dtStart = new Timestamp(event.getStartDate().getDate().getTime());
            }

            range.setStartDate(dtStart);

            // A positive COUNT gives a Numbered range; otherwise an UNTIL gives EndDate, and with
            // neither the range is NoEnd.
            if (recur.getCount() > 0) {
                range.setType(EventRecurrenceRange.RangeType.Numbered);
                range.setNumberOfOcurrences(recur.getCount());
            } else if (recur.getUntil() != null) {
                // All-day UNTIL dates are moved one day later, so UNTIL on day 20 becomes an end
                // date on day 21.
                if (this.diaTodo) {
                    Calendar endDate = new GregorianCalendar();
                    endDate.setTimeInMillis(recur.getUntil().getTime());
                    endDate.add(Calendar.DAY_OF_MONTH, 1);

                    range.setEndDate(new Timestamp(endDate.getTimeInMillis()));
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
                pattern.setType(EventRecurrencePattern.RecurrenceType.Daily);
            } else if ("WEEKLY".equals(recur.getFrequency())) {
                pattern.setType(EventRecurrencePattern.RecurrenceType.Weekly);
            } else if ("MONTHLY".equals(recur.getFrequency())) {
                // A MONTHLY rule without BYDAY becomes AbsoluteMonthly. With BYDAY it becomes
                // RelativeYearly and the interval is divided by 12, matching the every-12-months
                // form buildIcalExp writes for RelativeYearly, so INTERVAL=12 gives 1.
                if (recur.getDayList().isEmpty()) {
                    pattern.setType(EventRecurrencePattern.RecurrenceType.AbsoluteMonthly);
                } else {
                    pattern.setType(EventRecurrencePattern.RecurrenceType.RelativeYearly);
                    interval = recur.getInterval() / 12;
                }

            } else if ("YEARLY".equals(recur.getFrequency())) {
                // Yearly rules take the month from DTSTART, turning Calendar's zero-based month
                // into 1 to 12, so MONTH 0 becomes 1.
                GregorianCalendar startCal = new GregorianCalendar();
                startCal.setTimeInMillis(event.getStartDate().getDate().getTime());
                pattern.setMonth(startCal.get(Calendar.MONTH) + 1);

                if (recur.getDayList().isEmpty()) {
                    pattern.setType(EventRecurrencePattern.RecurrenceType.AbsoluteYearly);
                } else {
                    pattern.setType(EventRecurrencePattern.RecurrenceType.RelativeYearly);
                }
            } else {
                // Any other frequency is rejected.
                throw new IllegalStateException("Tipo de recorrência não suportado: " + recur.getFrequency());
            }

            // A -1, as written by buildIcalExp for a yearly interval of 1, is stored as 1.
            if (interval == -1) {
                interval = 1;
            }

            pattern.setInterval(interval);

            // At most one BYMONTHDAY is accepted: more than one throws, and a single one becomes
            // the day of month.
            if (recur.getMonthDayList().size() > 1) {
                throw new UnsupportedOperationException("Agenda do Office 365 não suporta lista de dias do mês!");
            } else if (recur.getMonthDayList().size() == 1) {
                pattern.setDayOfMonth((Integer)recur.getMonthDayList().get(0));
            }

            // A BYMONTH list overrides the month with its first entry.
            if (recur.getMonthList().size() > 0) {
                pattern.setMonth((Integer)recur.getMonthList().get(0));
            }

            // Non-daily rules with no BYMONTHDAY, BYDAY or BYYEARDAY take the day and month from
            // DTSTART, which overwrites any month set above. For example, a start on the 15th of
            // the fourth month gives day 15 and month 4.
            if (pattern.getType() != EventRecurrencePattern.RecurrenceType.Daily && recur.getMonthDayList().isEmpty() && recur.getDayList().isEmpty() && recur.getYearDayList().isEmpty()) {
                Calendar calendaStart = new GregorianCalendar();
                calendaStart.setTime(event.getStartDate().getDate());
                pattern.setDayOfMonth(calendaStart.get(Calendar.DAY_OF_MONTH));
                pattern.setMonth(calendaStart.get(Calendar.MONTH) + 1);
            } else {
                // Otherwise each BYDAY entry becomes a day of week. The week index is set from
                // each entry's offset in turn, so the last entry's offset is the one kept.
                List<EventRecurrencePattern.DayOfWeek> daysOfWeek = new ArrayList<EventRecurrencePattern.DayOfWeek>();

                for (@SuppressWarnings("unchecked") Iterator<WeekDay> weekDaysIte = recur.getDayList().iterator(); weekDaysIte.hasNext();) {
                    WeekDay wd = weekDaysIte.next();
                    pattern.setWeekIndex(EventRecurrencePattern.WeekIndex.fromInt(wd.getOffset()));

                    EventRecurrencePattern.DayOfWeek dw = EventRecurrencePattern.DayOfWeek.fromString(wd.getDay());

                    daysOfWeek.add(dw);
                }
                pattern.setDaysOfWeek(daysOfWeek.toArray(new EventRecurrencePattern.DayOfWeek[0]));
            }

            eventRecurrence.setRange(range);
            eventRecurrence.setPattern(pattern);

            this.recurrence = eventRecurrence;
        }
    }
}
