// Replacement for com.meldaria.util.SWTextReportUtils: printer functions offered to the text reports.
package com.meldaria.util;

public class SWTextReportUtils {

	/** ESC/POS paper cut (ESC m) understood by Elgin receipt printers. */
	public String guilhotinaElgin() {
		return "\u001Bm";
	}
}
