/*
 * Footer reducer that keeps only the column value of the latest row passed to reduce, not a total.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ValueFooterReducer implements GridFooterReducer {
	BigDecimal sum = BigDecimal.ZERO;
	boolean formatNumber = false;
	
	public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
		formatNumber = field.formatNumber;
		// Each call replaces the previous value, so rows 3 then 7 leave 7.
		sum = rset.getBigDecimal(fieldName);
	}
	
	public String getValue() {		
		if (formatNumber) return SerasaUtils.formatField(sum, 2, "N",2, true);
		else return sum.toString();
	}
}
