package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

/**
 * A calendar of the account, as the calendar API lists and creates it: id and name.
 */
public class CalendarJson extends JsonEntity {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
