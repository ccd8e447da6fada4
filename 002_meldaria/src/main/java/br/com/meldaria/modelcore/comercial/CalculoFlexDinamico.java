package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic flex (the seller's flex account): the base price of an item and the value the sale adds
 * to or takes from the flex account, computed by procedures the client configures instead of the
 * flex tables. The rules are the client's; the program only calls them.
 *
 * The procedures are named in the system parameters PARAM_PROCEDIMENTO_FLEX and
 * PARAM_PROCEDIMENTO_PRECO_BASE (names chosen here, since the code shows no keys for them); with
 * none configured the dynamic flex is off and the callers use the flex tables.
 * <ul>
 * <li>flex: PROC(NUNOTA, CODEMP, CODPARC, SEQUENCIA, CODPROD, USOPROD, QTDNEG, VLRLIQ,
 * VLRACRESCDESCANT, PRECOBASE, VALIDAR "S"/"N", OUT VLRACRESCDESC)</li>
 * <li>base price: PROC(NUNOTA, CODEMP, CODPARC, CODPROD, QTDNEG, QTDDINAMICA, VLRUNIT, VLRTOT,
 * VLRUNITMOE, VLRTOTMOE, OUT PRECOBASE)</li>
 * </ul>
 */
public class CalculoFlexDinamico {

	public static final String PARAM_PROCEDIMENTO_FLEX = "com.proc.calculo.flex.dinamico";

	public static final String PARAM_PROCEDIMENTO_PRECO_BASE = "com.proc.calculo.preco.base.flex.dinamico";

	public static boolean isCalcularFlexDinamico() throws Exception {
		return ProcedimentoCalculoDinamico.nomeConfigurado(PARAM_PROCEDIMENTO_FLEX).length() > 0;
	}

	public static boolean isCalcularPrecoBaseFlex() throws Exception {
		return ProcedimentoCalculoDinamico.nomeConfigurado(PARAM_PROCEDIMENTO_PRECO_BASE).length() > 0;
	}

	/**
	 * Whether the company uses the dynamic flex. No setting per company is visible, so every
	 * company follows the configured procedures.
	 */
	public static boolean isEmpresaUsaCalculoFlexDinamico(BigDecimal codEmp) throws Exception {
		return codEmp != null && (isCalcularFlexDinamico() || isCalcularPrecoBaseFlex());
	}

	/** Value of the item for the flex account (VLRACRESCDESC: positive adds, negative takes). */
	public CalculoFlexDinamicoResult calcularFlex(CalculoFlexDinamicoParam param) throws Exception {
		DynamicVO cabVO = param.cabVO;
		DynamicVO iteVO = param.iteVO;
		BigDecimal valor = ProcedimentoCalculoDinamico.executar(PARAM_PROCEDIMENTO_FLEX,
				cabVO == null ? null : cabVO.asBigDecimal("NUNOTA"),
				cabVO == null ? null : cabVO.asBigDecimal("CODEMP"),
				cabVO == null ? null : cabVO.asBigDecimal("CODPARC"),
				iteVO == null ? null : iteVO.asBigDecimal("SEQUENCIA"),
				iteVO == null ? null : iteVO.asBigDecimal("CODPROD"),
				param.usoProd,
				iteVO == null ? null : iteVO.asBigDecimal("QTDNEG"),
				param.vlrLiq, param.vlrAcrDesAnt, param.vlrPreBas,
				Boolean.TRUE.equals(param.validar) ? "S" : "N");
		CalculoFlexDinamicoResult result = new CalculoFlexDinamicoResult();
		result.precoDinamico = valor;
		result.camposPorValor.put("VLRACRESCDESC", valor);
		return result;
	}

	/** Base price of the item for the flex account (PRECOBASE). */
	public CalculoFlexDinamicoResult calcularPrecoBase(CalculoPrecoBaseFlexDinamicoParam param) throws Exception {
		DynamicVO cabVO = param.cabVO;
		BigDecimal preco = ProcedimentoCalculoDinamico.executar(PARAM_PROCEDIMENTO_PRECO_BASE,
				cabVO == null ? null : cabVO.asBigDecimal("NUNOTA"),
				cabVO == null ? null : cabVO.asBigDecimal("CODEMP"),
				cabVO == null ? null : cabVO.asBigDecimal("CODPARC"),
				param.codProd, param.qtdNeg, param.qtdDinamica, param.vlrUnit, param.vlrTot, param.vlrUnitMoe, param.vlrTotMoe);
		CalculoFlexDinamicoResult result = new CalculoFlexDinamicoResult();
		result.precoDinamico = preco;
		result.camposPorValor.put("PRECOBASE", preco);
		return result;
	}

	/** What the flex value of an item depends on. */
	public static class CalculoFlexDinamicoParam {
		private DynamicVO cabVO;
		private DynamicVO iteVO;
		private String usoProd;
		private BigDecimal vlrLiq = BigDecimal.ZERO;
		private BigDecimal vlrAcrDesAnt = BigDecimal.ZERO;
		private BigDecimal vlrPreBas = BigDecimal.ZERO;
		private Boolean validar;

		public void setCabVO(DynamicVO cabVO) {
			this.cabVO = cabVO;
		}

		public void setIteVO(DynamicVO iteVO) {
			this.iteVO = iteVO;
		}

		public void setUsoProd(String usoProd) {
			this.usoProd = usoProd;
		}

		public void setVlrLiq(BigDecimal vlrLiq) {
			this.vlrLiq = BigDecimalUtil.getValueOrZero(vlrLiq);
		}

		public void setVlrAcrDesAnt(BigDecimal vlrAcrDesAnt) {
			this.vlrAcrDesAnt = BigDecimalUtil.getValueOrZero(vlrAcrDesAnt);
		}

		public void setVlrPreBas(BigDecimal vlrPreBas) {
			this.vlrPreBas = BigDecimalUtil.getValueOrZero(vlrPreBas);
		}

		public void setValidar(Boolean validar) {
			this.validar = validar;
		}
	}

	/** What the flex base price of an item depends on. */
	public static class CalculoPrecoBaseFlexDinamicoParam {
		private DynamicVO cabVO;
		private BigDecimal codProd;
		private BigDecimal qtdNeg;
		private BigDecimal qtdDinamica;
		private BigDecimal vlrTot;
		private BigDecimal vlrUnit;
		private BigDecimal vlrUnitMoe;
		private BigDecimal vlrTotMoe;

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
	}

	/** The value computed and the item fields it fills. */
	public static class CalculoFlexDinamicoResult {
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
