package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic price of an item of a sale: a price the client computes with its own database procedure
 * instead of the price table. The rule itself is the client's; the program only calls it.
 *
 * The procedure is named in the system parameter PARAM_PROCEDIMENTO (a name chosen here, since the
 * code shows no key for it); with no procedure configured the dynamic price is off and the callers
 * take the table price. It is called as PROC(NUNOTA, CODEMP, CODPARC, CODPROD, CODVOL, CONTROLE,
 * CODLOCALORIG, SEQUENCIA, QTDNEG, QTDDINAMICA, VLRUNIT, VLRTOT, VLRUNITMOE, VLRTOTMOE, OUT PRECO).
 */
public class CalculoPrecoDinamico {

	public static final String PARAM_PROCEDIMENTO = "com.proc.calculo.preco.dinamico";

	/** Whether a dynamic price procedure is configured. */
	public static boolean isCalcularPrecoDinamico() throws Exception {
		return ProcedimentoCalculoDinamico.nomeConfigurado(PARAM_PROCEDIMENTO).length() > 0;
	}

	/**
	 * Whether the company prices dynamically. No setting per company is visible, so every company
	 * follows the configured procedure.
	 */
	public static boolean isEmpresaUsaCalculoDinamico(BigDecimal codEmp) throws Exception {
		return codEmp != null && isCalcularPrecoDinamico();
	}

	/** Dynamic prices apply to sales of a company that uses them. */
	public static boolean isCalcularPrecoDinamico(DynamicVO cabVO) throws Exception {
		return cabVO != null && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && isEmpresaUsaCalculoDinamico(cabVO.asBigDecimal("CODEMP"));
	}

	/** Runs the procedure for the item described by the parameters. */
	public CalculoPrecoDinamicoResult calcularPreco(CalculoPrecoDinamicoParam param) throws Exception {
		DynamicVO cabVO = param.cabVO;
		BigDecimal preco = ProcedimentoCalculoDinamico.executar(PARAM_PROCEDIMENTO,
				cabVO == null ? null : cabVO.asBigDecimal("NUNOTA"),
				cabVO == null ? null : cabVO.asBigDecimal("CODEMP"),
				cabVO == null ? null : cabVO.asBigDecimal("CODPARC"),
				param.codProd, param.codVol, param.controle, param.codLocalOrig, param.sequencia,
				param.qtdNeg, param.qtdDinamica, param.vlrUnit, param.vlrTot, param.vlrUnitMoe, param.vlrTotMoe);

		CalculoPrecoDinamicoResult result = new CalculoPrecoDinamicoResult();
		result.precoDinamico = preco;
		// The fields of the item the price fills: the unit price and the total of the quantity
		// priced.
		result.camposPorValor.put("VLRUNIT", preco);
		result.camposPorValor.put("VLRTOT", preco.multiply(BigDecimalUtil.getValueOrZero(param.qtdNeg)));
		return result;
	}

	/** What the dynamic price of an item depends on. */
	public static class CalculoPrecoDinamicoParam {
		private DynamicVO cabVO;
		private BigDecimal codProd;
		private BigDecimal qtdNeg;
		private BigDecimal qtdDinamica;
		private BigDecimal vlrTot;
		private BigDecimal vlrUnit;
		private BigDecimal vlrUnitMoe;
		private BigDecimal vlrTotMoe;
		private BigDecimal sequencia;
		private String controle;
		private String codVol;
		private BigDecimal codLocalOrig;

		public void setCabVO(DynamicVO cabVO) {
			this.cabVO = cabVO;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setQtdDinamica(BigDecimal qtdDinamica) {
			this.qtdDinamica = qtdDinamica;
		}

		public void setVlrTot(BigDecimal vlrTot) {
			this.vlrTot = vlrTot;
		}

		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		public void setVlrUnitMoe(BigDecimal vlrUnitMoe) {
			this.vlrUnitMoe = vlrUnitMoe;
		}

		public void setVlrTotMoe(BigDecimal vlrTotMoe) {
			this.vlrTotMoe = vlrTotMoe;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setCodLocalOrig(BigDecimal codLocalOrig) {
			this.codLocalOrig = codLocalOrig;
		}
	}

	/** The dynamic price and the item fields it fills. */
	public static class CalculoPrecoDinamicoResult {
		private BigDecimal precoDinamico = BigDecimal.ZERO;
		private final Map<String, Object> camposPorValor = new HashMap<String, Object>();

		public BigDecimal getPrecoDinamico() {
			return precoDinamico;
		}

		public Map<String, Object> getCamposPorValor() {
			return camposPorValor;
		}
	}
}
