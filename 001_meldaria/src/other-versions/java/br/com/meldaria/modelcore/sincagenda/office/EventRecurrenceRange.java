/*
 * Holds a recurrence range, keeping start and end dates as "yyyy-MM-dd" text for JSON and exposing
 * them as Timestamps. The start getter parses with the XML Schema date parser. The end getter uses
 * SimpleDateFormat and turns a parse failure into a registered error.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;

public class EventRecurrenceRange extends JsonEntity {

	@SerializedName("Type")
	private RangeType type;
	@SerializedName("StartDate")
	private String startDate;
	@SerializedName("EndDate")
	private String endDate;
	/**
	 * A primitive int, so it reads 0 when the JSON has no such key.
	 */
	@SerializedName("NumberOfOccurrences")
	private int numberOfOcurrences;

	public enum RangeType {
		EndDate, NoEnd, Numbered
	}

	public RangeType getType() {
		return type;
	}

	public void setType(RangeType type) {
		this.type = type;
	}

	public Timestamp getStartDate() {
		// Parses the text as an XML Schema date, a form that includes the yyyy-MM-dd text
		// setStartDate writes.
		Calendar calendar = DatatypeConverter.parseDate(startDate);
		return new Timestamp(calendar.getTimeInMillis());
	}

	public void setStartDate(Timestamp startDate) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(startDate.getTime());
		// Formatting in the default time zone keeps only the date, so the time of day is lost.
		this.startDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	public Timestamp getEndDate() {
		// A missing end date gives null rather than an error.
		if (endDate == null)
			return null;

		try {
			// SimpleDateFormat is lenient by default, so an out-of-range month rolls into the next
			// year instead of failing.
			return new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(endDate).getTime());
		} catch (Exception e) {
			// Any parse failure goes to SKError.registry with level ERROR and code CORE_E04455,
			// and the result is thrown.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04455",
					new IllegalArgumentException("A data final do evento está num formato inválido!"));
		}
	}

	public void setEndDate(Timestamp endDate) {
		// DateFormat formats a Number as epoch milliseconds, so the long from getTime() yields the
		// date only.
		this.endDate = new SimpleDateFormat("yyyy-MM-dd").format(endDate.getTime());
	}

	public int getNumberOfOcurrences() {
		return numberOfOcurrences;
	}

	public void setNumberOfOcurrences(int numberOfOcurrences) {
		this.numberOfOcurrences = numberOfOcurrences;
	}
}
