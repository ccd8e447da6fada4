/*
 * Defines one footer column of a grid: label is the text shown, resolver is the GridFooterReducer
 * that turns rows into the footer value, and formatNumber tells reducers whether to format that
 * value as a number.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

public class GridFooterField {

	public String label;
	
	/**
	 * Marked transient so serializers that respect the modifier write only label.
	 */
	public transient GridFooterReducer resolver;
	public transient boolean formatNumber;
	
	
	public GridFooterField(String label, GridFooterReducer resolver, boolean formatNumber) {
		super();
		this.label = label;
		this.resolver = resolver;
		this.formatNumber = formatNumber;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public GridFooterReducer getResolver() {
		return resolver;
	}
	
	public void setResolver(GridFooterReducer resolver) {
		this.resolver = resolver;
	}

	public boolean isFormatNumber() {
		return formatNumber;
	}

	public void setFormatNumber(boolean formatNumber) {
		this.formatNumber = formatNumber;
	}

	
}
