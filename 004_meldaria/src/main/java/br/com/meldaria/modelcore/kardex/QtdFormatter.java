/*
 * Formats a quantity as a plain decimal string at three decimals or, for some values below 1, at
 * eleven; null gives null.
 */
package br.com.meldaria.modelcore.kardex;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class QtdFormatter {
    private DecimalFormat qtdFormat;

    private static final int scaleMin = 3;
    private static final int scaleMax = 11;

    public String formataQtd(BigDecimal qtdSaldo){
        if(qtdSaldo == null)
            return null;

		BigDecimal qtdFormattedMin = new BigDecimal(BigDecimalUtil.formatCurrency(qtdSaldo, scaleMin).replace(".", "").replace(",", "."));
		BigDecimal qtdFormattedMax = new BigDecimal(BigDecimalUtil.formatCurrency(qtdSaldo, scaleMax).replace(".", "").replace(",", "."));

		// For example, if 0.0004 formats as 0,000 at scale 3, then 0.000 is less than 1 and less
		// than 0.00040000000, so the eleven-decimal string is returned.
		if(qtdFormattedMin.compareTo(new BigDecimal(1)) < 0 && qtdFormattedMin.compareTo(qtdFormattedMax) < 0){
			return qtdFormattedMax.toString();
		}

		return qtdFormattedMin.toString();
    }
}
