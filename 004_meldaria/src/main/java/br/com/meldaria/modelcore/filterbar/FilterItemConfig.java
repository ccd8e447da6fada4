/*
 * Describes one filter-bar item: its id, display text, type, free-form JSON props, and its current
 * value and flags. Lombok generates the accessors, equals/hashCode and both constructors. merge
 * lays a partial item over this one, and setProp stores props as JSON elements.
 */
package br.com.meldaria.modelcore.filterbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FilterItemConfig {
	
	private String id;
	private String label;
	private String detailTitle;
	private FilterItemType type;
	/**
	 * Starts empty for no-args construction; the all-args constructor stores whatever map is
	 * passed in its place.
	 */
	private Map<String, JsonElement> props = new HashMap<>();
	
	private Object value;
	private Boolean hardFixed;
	private Boolean fixed;
	private Boolean visible;
	
	/**
	 * Only fields that carry information overwrite this item: label and detailTitle when
	 * non-empty, the rest when non-null; id is never changed. Props are added key by key, so keys
	 * missing from the other item survive and shared keys take the other item's element.
	 */
	public void merge(FilterItemConfig filterItemConfig) {
		String label = filterItemConfig.getLabel();
		String detailTitle = filterItemConfig.getDetailTitle();
		FilterItemType type = filterItemConfig.getType();
		Map<String, JsonElement> props = filterItemConfig.getProps();
		Object value = filterItemConfig.getValue();
		Boolean hardFixed = filterItemConfig.getHardFixed();
		Boolean fixed = filterItemConfig.getFixed();
		Boolean visible =  filterItemConfig.getVisible();
		
		if (StringUtils.getEmptyAsNull(label) != null) {
			this.label = label;
		}
		
		if (StringUtils.getEmptyAsNull(detailTitle) != null) {
			this.detailTitle = detailTitle;
		}
		
		if (type != null) {
			this.type = type;
		}
		
		if (props != null) {
			this.props.putAll(props);
		}
		
		if (value != null) {
			this.value = value;
		}
		
		if (hardFixed != null) {
			this.hardFixed = hardFixed;
		}
		
		if (fixed != null) {
			this.fixed = fixed;
		}
		
		if (visible != null) {
			this.visible = visible;
		}
	}
	
	/**
	 * Strings and Booleans are wrapped as JSON primitives; any other value is cast to JsonElement,
	 * so a Number throws ClassCastException and null is stored as a null entry.
	 */
	public void setProp(String key, Object value) {
		if (value instanceof String) {
			props.put(key, new JsonPrimitive((String) value));
		} else if (value instanceof Boolean) {
			props.put(key, new JsonPrimitive((Boolean) value));
		} else {
			props.put(key, (JsonElement) value);
		}
	}
	
	/**
	 * Returns the stored JsonElement, not the String or Boolean that was passed to setProp.
	 */
	public Object getProp(String key) {
		return props.get(key);
	}
}
