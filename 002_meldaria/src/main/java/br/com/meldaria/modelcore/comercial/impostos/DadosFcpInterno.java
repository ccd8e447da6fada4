/*
 * Calculates the internal FCP amounts for an invoice item, from the company and operation records
 * passed to the constructor. The caller fills the base, percentage, tax code, special calculation
 * type and substitution value through the setters. It then calls calcularFcpIcms and/or
 * calcularFcpSt, which write base, percentage and value into a DadosImpostoItemNota. calcularFcpSt
 * subtracts the ICMS FCP amount cached by the last calcularFcpIcms call, so the ICMS calculation
 * should run first. The static calcularFCPInternoProporcional instead scales values already stored
 * in a result set row to the item's current base.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

public class DadosFcpInterno {
	private DynamicVO tsiEmpVO;
	private DynamicVO topVO;

	private BigDecimal baseFcpIcms = BigDecimal.ZERO;
	private BigDecimal percFcpIcms = BigDecimal.ZERO;
	private BigDecimal vlrFcpIcms = BigDecimal.ZERO;

	private BigDecimal vlrFcpIcmsCalculado = BigDecimal.ZERO;

	private BigDecimal baseFcpSt = BigDecimal.ZERO;
	private BigDecimal percFcpSt = BigDecimal.ZERO;
	private BigDecimal vlrFcpSt = BigDecimal.ZERO;

	/**
	 * Starts at -1, which matches no case in either switch, so until setCodTrib is called only the
	 * company flag decides whether anything is calculated.
	 */
	private BigDecimal codTrib = BigDecimal.valueOf(-1);
	private static BigDecimal BIGD_100 = BigDecimal.valueOf(100);
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * When non-null, calcularFcpSt takes its base from vlrSubst instead of baseFcpSt and does not
	 * subtract the ICMS FCP amount.
	 */
	private BigDecimal tipCalcFcpStEspec;
	private BigDecimal vlrSubst;

	@Deprecated
	public DadosFcpInterno(DynamicVO tsiEmpVO, DynamicVO topVO, Boolean ehNFeOrNFCe) {
		this.tsiEmpVO = tsiEmpVO;
		this.topVO = topVO;
	}

	public DadosFcpInterno(DynamicVO tsiEmpVO, DynamicVO topVO) {
		this.tsiEmpVO = tsiEmpVO;
		this.topVO = topVO;
	}

	public boolean temCalculoFCPInterno() throws Exception {
		return temCalculoFCPInterno(tsiEmpVO, topVO);
	}

	@Deprecated
	public static boolean temCalculoFCPInterno(DynamicVO tsiEmpVO, DynamicVO topVO, Boolean ehNFeOrNFCe)
			throws Exception {
		return temCalculoFCPInterno(tsiEmpVO, topVO);
	}

	/**
	 * Returns false without looking at the operation when the company's NFe version field is 0.
	 * Otherwise it requires CALCFCPINT = "S" and a resolved version of at least 600.
	 */
	public static boolean temCalculoFCPInterno(DynamicVO tsiEmpVO, DynamicVO topVO) throws Exception {

		boolean calcular = false;

		if (tsiEmpVO.asInt("EmpresaFinanceiro.VERSAONFE") != 0) {
			int versaoNFe = ComercialUtils.getVersaoNFeEmpresa(topVO.asInt("CODMODDOC"),
					(int) tsiEmpVO.asInt("EmpresaFinanceiro.VERSAONFE"));
			calcular = ("S".equals(topVO.asString("CALCFCPINT")) && versaoNFe >= 600);
		}

		return calcular;

	}

	/**
	 * Both methods write to the same FCP fields of dadosImposto, so the one called last sets the
	 * values the item keeps.
	 */
	public void calcularFcpSt(DadosImpostoItemNota dadosImposto) {

		boolean calcula = false;

		try {
			// If the flag cannot be read, the error is printed and calcula stays false, leaving
			// the decision to the tax code.
			calcula = tsiEmpVO.asBoolean("EmpresaFinanceiro.DESRESTRFCPSTCST");
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (BigDecimalUtil.getValueOrZero(codTrib).intValue()) {
		case 10:
		case 30:
		case 60:
		case 70:
		case 90:
		case 201:
		case 202:
		case 203:
		case 900:
			calcula = true;
			break;
		default:
			break;
		}

		if (calcula) {
			if(tipCalcFcpStEspec == null) {
				// Example: with an ST base of 1200 and 2%, the result is 24; after subtracting an
				// ICMS FCP amount of 20 it becomes 4. Had the ICMS amount been 30, the result
				// would be -6, which the next line sets to zero.
				vlrFcpSt = baseFcpSt.multiply(percFcpSt.divide(BIGD_100, mathCtx)).subtract(vlrFcpIcmsCalculado);
				vlrFcpSt =  (vlrFcpSt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : vlrFcpSt);
			} else {
				vlrFcpSt = vlrSubst.multiply(percFcpSt.divide(BIGD_100, mathCtx));
				vlrFcpSt = (vlrFcpSt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : vlrFcpSt);
				// The base passed on to the item is replaced by the substitution value used in the
				// calculation.
				baseFcpSt = vlrSubst;
			}
			
		} else {
			vlrFcpSt = BigDecimal.ZERO;
			baseFcpSt = BigDecimal.ZERO;
			percFcpSt = BigDecimal.ZERO;
		}

		dadosImposto.setBaseFCPInterno(baseFcpSt);
		dadosImposto.setPercFCPInterno(percFcpSt);
		dadosImposto.setVlrFCPInterno(BigDecimalUtil.getRounded(vlrFcpSt, 2));
		dadosImposto.setTipCalcFcpEspec(tipCalcFcpStEspec);
	}

	public void calcularFcpIcms(DadosImpostoItemNota dadosImposto) {

		boolean calcula = false;

		try {
			calcula = tsiEmpVO.asBoolean("EmpresaFinanceiro.DESRESTRFCPCST");
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (BigDecimalUtil.getValueOrZero(codTrib).intValue()) {
		case 0:
		case 10:
		case 20:
		case 51:
		case 70:
		case 90:
			calcula = true;
			break;
		default:
			break;
		}

		// This runs before the check so that vlrFcpIcmsCalculado is refreshed even when the value
		// is zeroed. calcularFcpSt relies on that cached amount.
		calcularValorFcpIcms();

		if (calcula) {
			vlrFcpIcms = vlrFcpIcmsCalculado;
		} else {
			vlrFcpIcms = BigDecimal.ZERO;
			baseFcpIcms = BigDecimal.ZERO;
			percFcpIcms = BigDecimal.ZERO;
		}

		dadosImposto.setBaseFCPInterno(baseFcpIcms);
		dadosImposto.setPercFCPInterno(percFcpIcms);
		dadosImposto.setVlrFCPInterno(BigDecimalUtil.getRounded(vlrFcpIcms, 2));

	}

	private void calcularValorFcpIcms() {
		// Example: a base of 1000 at 2% gives 20.00, rounded to two decimals.
		vlrFcpIcmsCalculado = BigDecimalUtil.getRounded(baseFcpIcms.multiply(percFcpIcms.divide(BIGD_100, mathCtx)), 2);
	}

	/**
	 * Only applies to tax types 1 and 2 when the stored row has a positive FCP percentage;
	 * otherwise curDados is left unchanged.
	 */
	public static void calcularFCPInternoProporcional(DadosImpostoItemNota curDados, ResultSet queImpostosBaseRset) throws Exception {
		if ((curDados.tipoImposto == 1 || curDados.tipoImposto == 2) &&
			queImpostosBaseRset.getDouble("PERCFCPINT") > 0) {
			BigDecimal baseCalcFCPInterno = BigDecimal.ZERO;
			// A stored BASE of zero would make the ratio below a division by zero, so the item's
			// base is used unscaled.
			if (queImpostosBaseRset.getDouble("BASE") == 0) {
				baseCalcFCPInterno = curDados.getBase();
			} else {
				// Example: stored BASE 500 and BASEFCPINT 400 give a ratio of 0.8, so an item base
				// of 250 yields an FCP base of 200.
				baseCalcFCPInterno = BigDecimalUtil.getRounded(
						                     curDados.getBase().multiply(
								             queImpostosBaseRset.getBigDecimal("BASEFCPINT")
										     .divide(queImpostosBaseRset.getBigDecimal("BASE"), mathCtx)), 2);
			}
			curDados.setPercFCPInterno(BigDecimalUtil.getValueOrZero(queImpostosBaseRset.getBigDecimal("PERCFCPINT")));
			curDados.setTipCalcFcpEspec(queImpostosBaseRset.getBigDecimal("TIPCALCFCPSTESPEC"));
			curDados.setBaseFCPInterno(baseCalcFCPInterno);
			BigDecimal vlrFCPInterno = BigDecimal.ZERO;
			if (queImpostosBaseRset.getBigDecimal("VLRFCPINT").compareTo(BigDecimal.ZERO) != 0) {
				// For type 2 the stored value is prorated by the new base: 200 × 8 / 400 = 4. This
				// is skipped when the stored FCP base is zero, leaving the value at zero.
				if (curDados.tipoImposto == 2) {
					if (queImpostosBaseRset.getBigDecimal("BASEFCPINT").compareTo(BigDecimal.ZERO) != 0) {
						vlrFCPInterno = curDados.getBaseFCPInterno().multiply(queImpostosBaseRset.getBigDecimal("VLRFCPINT")).
								                     divide(queImpostosBaseRset.getBigDecimal("BASEFCPINT"), mathCtx);
						vlrFCPInterno = BigDecimalUtil.getRounded(vlrFCPInterno, 2);
					}
				} else {
					// For type 1 the value is recomputed from the percentage, for example 200 × 2%
					// = 4.00.
					vlrFCPInterno = BigDecimalUtil.getRounded(curDados.getBaseFCPInterno().multiply(
							                   curDados.getPercFCPInterno().divide(BigDecimalUtil.CEM_VALUE, mathCtx)), 2);

					if (curDados.tipoImposto == 1) {
						// Looks up the ICMS rate of the note's item in TGFITE and reads
						// CALCDIFICMSDENTRO from TGFICM for that rate.
						BigDecimal idAliquota = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("IDALIQICMS","TGFITE", "NUNOTA = ?", new Object[] { curDados.nuNota }));
						boolean calcDifIcmsDentro = "S".equals(NativeSql.getString("CALCDIFICMSDENTRO", "TGFICM", "IDALIQ = ?", idAliquota));
						if (calcDifIcmsDentro) {
							// When that flag is "S", the value is recomputed without the
							// two-decimal rounding applied above.
							vlrFCPInterno = curDados.getBaseFCPInterno().multiply(curDados.getPercFCPInterno().divide(BigDecimalUtil.CEM_VALUE, mathCtx));
						}
					}
				}
			}
			curDados.setVlrFCPInterno(vlrFCPInterno);
		}
	}

	/**
	 * 
	 * 
	 * @return the baseFcpIcms
	 */
	public BigDecimal getBaseFcpIcms() {
		return baseFcpIcms;
	}

	/**
	 * @param baseFcpIcms the baseFcpIcms to set
	 */
	public void setBaseFcpIcms(BigDecimal baseFcpIcms) {
		this.baseFcpIcms = baseFcpIcms;
	}

	/**
	 * 
	 * 
	 * @return the percFcpIcms
	 */
	public BigDecimal getPercFcpIcms() {
		return percFcpIcms;
	}

	/**
	 * @param percFcpIcms the percFcpIcms to set
	 */
	public void setPercFcpIcms(BigDecimal percFcpIcms) {
		this.percFcpIcms = percFcpIcms;
	}

	/**
	 * 
	 * 
	 * @return the vlrFcpIcms
	 */
	public BigDecimal getVlrFcpIcms() {
		return vlrFcpIcms;
	}

	/**
	 * @param vlrFcpIcms the vlrFcpIcms to set
	 */
	public void setVlrFcpIcms(BigDecimal vlrFcpIcms) {
		this.vlrFcpIcms = vlrFcpIcms;
	}

	/**
	 * 
	 * 
	 * @return the baseFcpST
	 */
	public BigDecimal getBaseFcpST() {
		return baseFcpSt;
	}

	/**
	 * @param baseFcpST the baseFcpST to set
	 */
	public void setBaseFcpST(BigDecimal baseFcpST) {
		this.baseFcpSt = baseFcpST;
	}

	/**
	 * 
	 * 
	 * @return the percFcpST
	 */
	public BigDecimal getPercFcpST() {
		return percFcpSt;
	}

	/**
	 * @param percFcpST the percFcpST to set
	 */
	public void setPercFcpST(BigDecimal percFcpST) {
		this.percFcpSt = percFcpST;
	}

	/**
	 * 
	 * 
	 * @return the vlrFcpST
	 */
	public BigDecimal getVlrFcpST() {
		return vlrFcpSt;
	}

	/**
	 * @param vlrFcpST the vlrFcpST to set
	 */
	public void setVlrFcpST(BigDecimal vlrFcpST) {
		this.vlrFcpSt = vlrFcpST;
	}

	/**
	 * 
	 * 
	 * @return the codTrib
	 */
	public BigDecimal getCodTrib() {
		return codTrib;
	}

	/**
	 * @param codTrib the codTrib to set
	 */
	public void setCodTrib(BigDecimal codTrib) {
		this.codTrib = codTrib;
	}

	/**
	 * @param tipCalcFcpStEspec the tipCalcFcpStEspec to set
	 */
	public void setTipCalcFcpStEspec(BigDecimal tipCalcFcpStEspec) {
		this.tipCalcFcpStEspec = tipCalcFcpStEspec;
	}

	public void setVlrSubst(BigDecimal vlrSubst) {
		this.vlrSubst = vlrSubst;
	}
	
}
