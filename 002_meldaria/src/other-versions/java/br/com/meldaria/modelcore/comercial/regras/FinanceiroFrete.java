package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

import java.math.BigDecimal;

public class FinanceiroFrete extends RegraAdapter {
	@Override public void beforeInsert(ContextoRegra ctx) throws Exception { this.validarFinanceiroFrete(ctx); }
	@Override public void beforeUpdate(ContextoRegra ctx) throws Exception { this.validarFinanceiroFrete(ctx); }

	private void validarFinanceiroFrete(ContextoRegra ctx) throws Exception {
	}

	/**
	 * Metodo que identifica se o movimento utiliza o parceiro de frete e valor de outros
	 * @return Retorna true quando existir o frete nestes dois parametros
	 * @param cabVO VO de nota
	 * @throws Exception Excecao
	 */
	private Boolean exigeFinanceiroFrete(DynamicVO cabVO) throws Exception {
		BigDecimal vlrOutros = cabVO.asBigDecimalOrZero("VLROUTROS");
		BigDecimal vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
		BigDecimal codParcTransp = cabVO.asBigDecimalOrZero("CODPARCTRANSP");
		String statusNota = cabVO.asString("STATUSNOTA");
		String tipFrete = cabVO.asString("TIPFRETE");

		// True when VLROUTROS is non-zero on a note not in STATUSNOTA L, or when TIPFRETE is N
		// with a positive VLRFRETE and a transport partner set. Null values count as zero.
		return (vlrOutros.compareTo(BigDecimal.ZERO) != 0 && !"L".equals(statusNota)) || ("N".equals(tipFrete) && vlrFrete.compareTo(BigDecimal.ZERO) > 0 && codParcTransp.intValue() != 0);
	}
}
