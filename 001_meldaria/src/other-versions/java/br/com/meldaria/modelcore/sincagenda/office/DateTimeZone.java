/*
 * Pairs a date-time string with a time-zone id, which Gson serializes as DateTime and TimeZone.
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
		this.dateTime = dateTime;
		// If the parameter lookup throws, the zone id stays null and the object is still built.
		try {
			timezoneId = (String) MGECoreParameter.getParameter("mge.msagenda.timezone");
		} catch (Exception ignore) {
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
