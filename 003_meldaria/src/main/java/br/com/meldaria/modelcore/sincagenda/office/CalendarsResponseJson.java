/*
 * Maps a JSON response whose value array holds the calendars, returned by getCalendars.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

public class CalendarsResponseJson extends JsonEntity {

    @SerializedName("value")
    private CalendarJson[] calendars;

    public CalendarJson[] getCalendars() {
        return this.calendars;
    }
}
