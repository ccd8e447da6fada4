/*
 * Holds a recurrence rule that Gson maps to and from JSON keys such as "Type", "Index" and
 * "DaysOfWeek", with enums for the rule kind, the weekdays and the week position. The accessors
 * only store and return values. The enums convert between their constants and short text or
 * 1-based numbers.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

public class EventRecurrencePattern {

	@SerializedName("Type")
	private RecurrenceType type;
	@SerializedName("Interval")
	private Integer interval;
	@SerializedName("Month")
	private Integer month;
	@SerializedName("Index")
	private WeekIndex weekIndex;
	@SerializedName("DayOfMonth")
	private Integer dayOfMonth;
	@SerializedName("DaysOfWeek")
	private DayOfWeek[] daysOfWeek;

	public enum RecurrenceType {
		Daily, Weekly, AbsoluteMonthly, RelativeMonthly, AbsoluteYearly, RelativeYearly
	}

	public enum DayOfWeek {
		Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday;

		// Matches the first day whose name starts with the given text, ignoring case.
		public static DayOfWeek fromString(String string) {
			for (DayOfWeek dw : values()) {
				// Matching is by prefix in declaration order, so "T" gives Tuesday before
				// Thursday, and "sat" gives Saturday.
				if (dw.toString().toUpperCase().startsWith(string.toUpperCase()))
					return dw;
			}
			// Null when no day name starts with the text.
			return null;
		}

		// Two-letter iCalendar day code, e.g. "MO".
		public String getIcalName() {
			// Takes the first two letters, so Wednesday gives "WE".
			return this.toString().substring(0, 2).toUpperCase();
		}
	}

	public enum WeekIndex {
		First, Second, Third, Fourth, Last;

		public static WeekIndex fromInt(int index) {
			// Any index above 4 maps to Last, so 5 and 9 both give Last, while 0 and negatives
			// fall through to null.
			if (index > 4)
				return Last;
			switch (index) {
			case 1:
				return First;
			case 2:
				return Second;
			case 3:
				return Third;
			case 4:
				return Fourth;
			}
			return null;
		}

		public int intValue() {
			switch (this) {
			case First:
				return 1;
			case Second:
				return 2;
			case Third:
				return 3;
			case Fourth:
				return 4;
			case Last:
				// Last gives 5, so fromInt(intValue()) returns the same constant for every value.
				return 5;
			}
			// The compiler needs a return after the switch, and every constant is handled above.
			return -1;
		}
	}

	public RecurrenceType getType() {
		return type;
	}

	public void setType(RecurrenceType type) {
		this.type = type;
	}

	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public WeekIndex getWeekIndex() {
		return weekIndex;
	}

	public void setWeekIndex(WeekIndex weekIndex) {
		this.weekIndex = weekIndex;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public DayOfWeek[] getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(DayOfWeek[] daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}
}
