/*
 * Maps one page of calendar events from a JSON response: the events come from value and the next
 * page's link from @odata.nextLink.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

public class CalendarEventList extends JsonEntity {

    @SerializedName("value")
    private EventJson[] events;

    @SerializedName("@odata.nextLink")
    private String nextLink;

    public EventJson[] getEvents() {
        return events;
    }

    public String getNextLink() {
        return nextLink;
    }
}
