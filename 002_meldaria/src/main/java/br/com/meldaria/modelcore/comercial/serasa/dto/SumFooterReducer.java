/*
 * Footer reducer that adds a column over all rows, counting null cells as zero, and renders the
 * total formatted or plain.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SumFooterReducer implements GridFooterReducer {
	BigDecimal sum = BigDecimal.ZERO;
	boolean formatNumber = false;
	
	public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
		formatNumber = field.formatNumber;
		// For example, rows 10.5, null and 4 give 14.5; formatNumber is refreshed from the field
		// on every row.
		sum = sum.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(fieldName)), BigDecimalUtil.MATH_CTX);
	}
	
	public String getValue() {		
		if (formatNumber) return SerasaUtils.formatField(sum, 2, "N",2, true);
		else return sum.toString();
	}
}
