/*
 * Pairs a date-time string with a time zone id, serialized as DateTime and TimeZone.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.annotations.SerializedName;

public class DateTimeZone extends JsonEntity {

    @SerializedName("DateTime")
    private String dateTime;

    @SerializedName("TimeZone")
    private String timezoneId;

    public DateTimeZone(String dateTime) {
        super();
        this.dateTime = dateTime;

        // The zone id comes from the mge.msagenda.timezone parameter. Any exception while reading
        // it is swallowed, leaving timezoneId null until setTimezoneId replaces it.
        try {
            this.timezoneId = (String)MGECoreParameter.getParameter("mge.msagenda.timezone");
        } catch (Exception e) {

        }
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

}
