package br.com.meldaria.modelcore.process.telemetry;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the event tree of the process telemetry, sent to the screen as JSON: the label and the
 * data (the event description), the icon, the level in the tree, the whole event path it belongs
 * to and its child events.
 */
public class Parent {

	private String label;
	private String data;
	private String icon;
	private Integer level;
	private String hierarchyTrace;
	private List<Parent> children = new ArrayList<Parent>();

	public Parent(String label, String data, String icon, Integer level, String hierarchyTrace) {
		this.label = label;
		this.data = data;
		this.icon = icon;
		this.level = level;
		this.hierarchyTrace = hierarchyTrace;
	}

	public String getData() {
		return data;
	}

	public Integer getLevel() {
		return level;
	}

	public List<Parent> getChildren() {
		return children;
	}
}
