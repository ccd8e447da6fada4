/*
 * Contract for footer aggregators: reduce is called once per result-set row, then getValue returns
 * the footer text.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface GridFooterReducer {
	void reduce(String fieldName, GridFooterField gridFooterField, ResultSet rset) throws SQLException;
	String getValue();
		
}
