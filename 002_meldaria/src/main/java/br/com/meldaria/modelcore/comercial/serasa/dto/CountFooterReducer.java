/*
 * Footer reducer that counts calls to reduce, ignoring the field and the result set. Three calls
 * make getValue return "3".
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CountFooterReducer implements GridFooterReducer {

	BigDecimal sum = BigDecimal.ZERO;
	
	@Override
	public void reduce(String fieldName, GridFooterField field, ResultSet rset) {
		sum = sum.add(BigDecimal.ONE);
	}

	@Override
	public String getValue() {
		return sum.toString();
	}

}
