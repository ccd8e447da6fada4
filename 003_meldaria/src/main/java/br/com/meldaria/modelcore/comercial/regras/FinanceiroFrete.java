/*
 * Runs validarFinanceiroFrete before inserts and updates. Also holds exigeFinanceiroFrete, a test
 * over a record's VLROUTROS, STATUSNOTA, TIPFRETE, VLRFRETE and CODPARCTRANSP.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

import java.math.BigDecimal;

public class FinanceiroFrete extends RegraAdapter {
	
	@Override
	public void beforeInsert(final ContextoRegra ctx) throws Exception {
		validarFinanceiroFrete(ctx);
	}

	@Override
	public void beforeUpdate(final ContextoRegra ctx) throws Exception {
		validarFinanceiroFrete(ctx);
	}

	private void validarFinanceiroFrete(final ContextoRegra ctx) throws Exception {
	}

	private Boolean exigeFinanceiroFrete(final DynamicVO cabVO) throws Exception {
		final BigDecimal vlrOutros = cabVO.asBigDecimalOrZero("VLROUTROS");
		final BigDecimal vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
		final BigDecimal codParcTransp = cabVO.asBigDecimalOrZero("CODPARCTRANSP");
		final String statusNota = cabVO.asString("STATUSNOTA");
		final String tipFrete = cabVO.asString("TIPFRETE");

		// True when other charges are non-zero and STATUSNOTA is not L. Also true when TIPFRETE is
		// N, freight is positive and the carrier is non-zero: for example, VLROUTROS 0, TIPFRETE
		// N, VLRFRETE 50 and CODPARCTRANSP 7 give true. Missing numbers count as zero.
		if ((vlrOutros.compareTo(BigDecimal.ZERO) != 0 && !"L".equals(statusNota)) || ("N".equals(tipFrete) && vlrFrete.compareTo(BigDecimal.ZERO) > 0 && codParcTransp.intValue() != 0)) {
			return true;
		}

		return false;
	}
}
