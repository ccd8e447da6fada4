/*
 * Pairs a thread state with the date it was stored, plus an optional Integer id. ThreadStatistic
 * keeps these entries in insertion order and may move the newest entry's date.
 */
package br.com.meldaria.modelcore.monitor;

import br.com.meldaria.modelcore.telemetry.DomainStateThread;

import java.util.Date;

public class ThreadTimeLine {

	private Integer id;
	private DomainStateThread state;
	private Date dhinsert;

	public ThreadTimeLine(DomainStateThread state, Date dhinsert) {
		this.state = state;
		this.dhinsert = dhinsert;
	}

	public ThreadTimeLine(Integer id, DomainStateThread state, Date dhinsert) {
		this.id = id;
		this.state = state;
		this.dhinsert = dhinsert;
	}

	public DomainStateThread getState() {
		return state;
	}

	public void setState(DomainStateThread state) {
		this.state = state;
	}

	public Date getDhinsert() {
		return dhinsert;
	}

	public void setDhinsert(Date dhinsert) {
		this.dhinsert = dhinsert;
	}

	/**
	 * Returns false for a null argument; otherwise it uses equals on this entry's state, which
	 * must therefore be non-null.
	 */
	public boolean compareToState(DomainStateThread rState) {
		return (rState != null ? this.state.equals(rState) : false);
	}

}
