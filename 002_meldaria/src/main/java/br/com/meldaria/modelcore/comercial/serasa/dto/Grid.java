/*
 * Layout of type GRID holding column headers as a list of Column lists, body rows as lists of cell
 * strings, and an optional footer.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.ArrayList;

public class Grid extends Layout {

	public ArrayList<ArrayList<Column>> columns;
	public ArrayList<ArrayList<String>> rows;
	/**
	 * The footer stays null until setFooter is called.
	 */
	public GridFooter footer;

	public Grid() {
		this.type = "GRID";
		this.columns = new ArrayList<>();
		this.rows = new ArrayList<>();
	}

	public ArrayList<ArrayList<Column>> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<ArrayList<Column>> columns) {
		this.columns = columns;
	}

	public ArrayList<ArrayList<String>> getRows() {
		return rows;
	}

	public void setRows(ArrayList<ArrayList<String>> rows) {
		this.rows = rows;
	}

	public GridFooter getFooter() {
		return footer;
	}

	public void setFooter(GridFooter footer) {
		this.footer = footer;
	}

}
