/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.ModifingFields.
 * The fields an update changes: field name -> {old value, new value}.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.LinkedHashMap;

public class ModifingFields extends LinkedHashMap<String, Object[]> {
	private static final long serialVersionUID = 1L;

	private boolean reavaliate;
	/** A value object with no old state whose every property counts as changed (null -> value), or null. */
	private final transient DynamicVO source;

	public ModifingFields() {
		this.source = null;
	}

	/** The fields of a new value object: each property it holds (now or later) changes from null to its value. */
	public ModifingFields(DynamicVO vo) {
		this.source = vo;
	}

	public void addField(String name, Object oldValue, Object newValue) {
		put(name, new Object[] { oldValue, newValue });
	}

	public boolean isModifing(String name) {
		return containsKey(name) || (name != null && containsKey(name.toUpperCase()))
				|| (source != null && name != null && source.containsProperty(name));
	}

	/** True when any of the comma-separated fields changes. */
	public boolean isModifingAny(String names) {
		for (String n : names.split(",")) {
			if (isModifing(n.trim())) {
				return true;
			}
		}
		return false;
	}

	private Object[] pair(String name) {
		Object[] p = get(name);
		if (p == null && name != null) {
			p = get(name.toUpperCase());
		}
		return p;
	}

	public Object getOldValue(String name) {
		Object[] p = pair(name);
		return p == null ? null : p[0];
	}

	public Object getNewValue(String name) {
		Object[] p = pair(name);
		if (p == null && source != null && name != null && source.containsProperty(name)) {
			return source.getProperty(name);
		}
		return p == null ? null : p[1];
	}

	/** Asks the layer to compute the changed fields again after the listener altered the value object. */
	public void setReavaliate(boolean reavaliate) {
		this.reavaliate = reavaliate;
	}

	public boolean isReavaliate() {
		return reavaliate;
	}
}
