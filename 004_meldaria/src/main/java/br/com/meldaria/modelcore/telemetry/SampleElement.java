/*
 * Holds one named sample, with its time, percentage and parent id kept as strings, under a freshly
 * generated id.
 */
package br.com.meldaria.modelcore.telemetry;

import com.meldaria.util.UIDGenerator;

public class SampleElement {
	
	private String id;
	private String parentId;
	private String name;
	private String time;
	private String perc;
	
	public SampleElement(String name, String time, String perc, String parentId) {
		// The id is generated on every construction and is never passed in. It is the only field
		// that has a getter.
		this.id = UIDGenerator.getNextID();
		this.parentId = parentId; 
		this.name = name;
		this.time = time;
		this.perc = perc;
	}

	public String getId() {
		return id;
	}


}
