/*
 * Package-private holder whose getter returns the stored list reference itself; nothing here
 * assigns it.
 */
package br.com.meldaria.modelcore.util;

import java.util.List;

class RowBox {
	
	private List<Row> rows;
	
	public List<Row> getRows() {
		return this.rows;
	}

}
