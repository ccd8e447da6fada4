package br.com.meldaria.modelcore.filterbar;

/**
 * Saved state of one item of a filter bar, read back from the user's JSON configuration: the item
 * id, its value and whether it is fixed and visible. The order of the list is the saved order.
 */
public class FilterItemConfigState {

	private String id;
	private Object value;
	private Boolean fixed;
	private Boolean visible;

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	public Boolean getFixed() {
		return fixed;
	}

	public Boolean getVisible() {
		return visible;
	}
}
