/*
 * Collects log lines for one sub-identifier in arrival order and joins them into one text on
 * request.
 */
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.Collection;

public class ProcessLogger {

	private String subID;
	private Collection<String> logs;

	public ProcessLogger(String subID) {
		this.logs = new ArrayList<String>();
		this.subID = subID;
	}

	public void log(String log) {
		logs.add(log);
	}

	/**
	 * Each entry ends in a newline, the last one included, and no entries give an empty string.
	 */
	public String getLog() {
		StringBuffer logBuff = new StringBuffer();
		for (String log : logs) {
			logBuff.append(log);
			logBuff.append("\n");
		}

		return logBuff.toString();
	}

	public String getSubID() {
		return subID;
	}

}
