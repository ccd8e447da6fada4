/*
 * Maps element names found in gadget XML, such as "pivot-table", to component kinds; fromValue
 * does a case-sensitive linear match and returns null for unknown names.
 */
package br.com.meldaria.modelcore.bia.v4.dto;

public enum GadgetComponentType {
	CHART("chart"), GRID("grid"), PIVOT_TABLE("pivot-table"), SIMPLE_VALUE("simple-value"),
	GEOMAP("geomap"), GEOCHART("geochart"), TREE_MAP("tree-map"), HTML5_COMPONENT("html5component"),
	IREPORT_COMPONENT("ireportcomponent");
	
	private String value;
	
	GadgetComponentType(String value) {
		this.value = value;
	}
	
	public static GadgetComponentType fromValue(String value) {
		for (GadgetComponentType type : values())
			if (type.value.equals(value))
				return type;
		return null;
	}
}
