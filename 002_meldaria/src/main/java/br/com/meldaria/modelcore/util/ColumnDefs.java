/*
 * Holds one grid column definition: header text, optional tooltip, an uppercased field key, and
 * nested child columns. Type defaults to "typeNumber", editable to false and hide to true.
 */
package br.com.meldaria.modelcore.util;

import java.util.List;

class ColumnDefs{
	
	String headerName;
	String headerTooltip;
	String field;
	String type = "typeNumber";
	boolean editable = false;
	boolean hide = true;
	List<ColumnDefs> children;
	
	public ColumnDefs(String headerName, String field){
		this.headerName = headerName;
		// The field key is always uppercased, and a null field throws NullPointerException.
		this.field = field.toUpperCase();
	}
	
	public ColumnDefs(String headerName, String field, boolean editable, boolean hide){
		this.headerName = headerName;
		this.field = field.toUpperCase();
		this.editable = editable;
		this.hide = hide;
	}
	
	public void setChildren(List<ColumnDefs> children) {
		this.children = children;
	}
	
	public void setHeaderTooltip(String headerTooltip) {
		this.headerTooltip = headerTooltip;
	}
}
