/*
 * Groups one thread's name, optional id, trace text and insert date with an ordered list of
 * ThreadTimeLine entries. Callers append entries with addTimeLine, can move the newest entry's
 * date with updateLastTimeLine, and drain all entries with getAndCleanAllTimeLines.
 */
package br.com.meldaria.modelcore.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThreadStatistic {

	private String id;
	private String tName;
	private String tTrace;
	private Date dhinsert;
	private List<ThreadTimeLine> timeLines = new ArrayList<ThreadTimeLine>();

	public ThreadStatistic(String tName, String tTrace) {
		this.tName = tName;
		this.tTrace = tTrace;
	}

	public ThreadStatistic(String tName) {
		this.tName = tName;
	}

	public ThreadStatistic(String id, String tName, Date dhinsert) {
		this.id = id;
		this.tName = tName;
		this.dhinsert = dhinsert;
	}

	/**
	 * Returns this object so that several additions can be chained.
	 */
	public ThreadStatistic addTimeLine(ThreadTimeLine timeLine) {
		this.timeLines.add(timeLine);
		return this;
	}

	/**
	 * Does nothing when there are no entries; otherwise it changes only the date of the most
	 * recently added entry.
	 */
	public void updateLastTimeLine(Date lastDate) {
		if (timeLines.size() > 0) {
			timeLines.get(timeLines.size() - 1).setDhinsert(lastDate);
		}
	}

	public String gettName() {
		return tName;
	}

	public void settName(String tName) {
		this.tName = tName;
	}

	public String gettTrace() {
		return tTrace;
	}

	public void settTrace(String tTrace) {
		this.tTrace = tTrace;
	}

	public List<ThreadTimeLine> getTimeLines() {
		return timeLines;
	}

	/**
	 * The given list replaces the internal one, so later add and clear calls act directly on the
	 * caller's list.
	 */
	public void setTimeLines(List<ThreadTimeLine> timeLines) {
		this.timeLines = timeLines;
	}

	public ThreadTimeLine getLastTimeLine() {
		// Returns null when the list is empty.
		return (timeLines.size() > 0 ? timeLines.get(timeLines.size() - 1) : null);
	}

	/**
	 * Copies the entries to an array before clearing, so each entry is returned by exactly one
	 * drain.
	 */
	public ThreadTimeLine[] getAndCleanAllTimeLines() {
		ThreadTimeLine[] timeLineArr = this.timeLines.toArray(new ThreadTimeLine[0]);
		this.timeLines.clear();
		return timeLineArr;
	}

}
