/*
 * Request body for creating a calendar, serialized as a single JSON field Name holding the name
 * given to the constructor.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

public class CreateCalendarParamJson extends JsonEntity {

    @SerializedName("Name")
    private String calendarName;

    public CreateCalendarParamJson(String calendarName) {
        this.calendarName = calendarName;
    }

    public String getCalendarName() {
        return calendarName;
    }
}
