/*
 * Groups a recurrence pattern and its range, serialized as the JSON fields Pattern and Range.
 * EventJson builds one when reading an iCalendar rule and reads both parts when writing one.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

public class EventRecurrence extends JsonEntity {

    @SerializedName("Pattern")
    private EventRecurrencePattern pattern;

    @SerializedName("Range")
    private EventRecurrenceRange range;

    public EventRecurrencePattern getPattern() {
        return pattern;
    }

    public EventRecurrenceRange getRange() {
        return range;
    }

    public EventRecurrence() throws Exception {
        super();
    }

    public void setPattern(EventRecurrencePattern pattern) {
        this.pattern = pattern;
    }

    public void setRange(EventRecurrenceRange range) {
        this.range = range;
    }

}
