/*
 * Event carrying an ID, a source object and an optional name-keyed data map; lookups give null
 * when no map was set.
 */
package br.com.meldaria.modelcore.eventbroadcaster;

import java.io.Serializable;
import java.util.Map;

public class BroadcastEvent implements Serializable {

	private String eventID;
	private Object source;
	private Map<String, Object> eventData;
	
	public BroadcastEvent(String eventID, Object source) {
		this.eventID = eventID;
		this.source = source;
	}

	public void setEventData(Map<String, Object> data) {
		this.eventData = data;
	}
	
	public String getEventID() {
		return eventID;
	}

	public Object getSource() {
		return source;
	}

	public Object getEventData(String name) {
		return eventData != null? eventData.get(name) : null;
	}
	
	/**
	 * Casts the looked-up value, so a non-String value throws ClassCastException, while a missing
	 * key or map gives null.
	 */
	public String eventDataAsString(String name) {
		return (String) getEventData(name);
	}
}
