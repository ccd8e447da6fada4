/*
 * Computes FCP amounts for one note item and writes base, percentage and the value rounded to 2
 * places into a DadosImpostoItemNota. An instance keeps the company and TOP VOs, which decide
 * whether the calculation applies, plus base, rate and value fields for the ICMS and ST variants;
 * codTrib selects which tax situations produce a value. calcularFcpIcms stores the ICMS amount in
 * vlrFcpIcmsCalculado, which calcularFcpSt then subtracts, so the ICMS call must come first. Both
 * calls write to the same three setters on the target. The static proportional method instead
 * rescales FCP data read from a ResultSet to an item's base.
 */
package br.com.meldaria.modelcore.comercial.impostos;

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
	private BigDecimal percFcpIcms = BigDecimal.ZERO;;
	private BigDecimal vlrFcpIcms = BigDecimal.ZERO;;
	private BigDecimal vlrFcpIcmsCalculado = BigDecimal.ZERO;;
	private BigDecimal baseFcpSt = BigDecimal.ZERO;;
	private BigDecimal percFcpSt = BigDecimal.ZERO;;
	private BigDecimal vlrFcpSt = BigDecimal.ZERO;;
	/**
	 * -1 matches no case in either switch, so until setCodTrib is called both calculations zero
	 * their fields.
	 */
	private BigDecimal codTrib = BigDecimal.valueOf(-1);

	private static BigDecimal BIGD_100 = BigDecimal.valueOf(100);
	/**
	 * Divisions use this 64-digit HALF_UP context, so a non-terminating quotient such as 1/3 is
	 * rounded instead of throwing ArithmeticException.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Construtor depreciado; o parâmetro ehNFeOrNFCe é ignorado. Não o use.
	 * 
	 * @deprecated
	 */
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
	public static boolean temCalculoFCPInterno(DynamicVO tsiEmpVO, DynamicVO topVO, Boolean ehNFeOrNFCe) throws Exception {
		return temCalculoFCPInterno(tsiEmpVO, topVO);
	}

	/**
	 * True only when the company's VERSAONFE is nonzero, the TOP's CALCFCPINT is "S", and the
	 * version ComercialUtils returns for the TOP's CODMODDOC is at least 600.
	 */
	public static boolean temCalculoFCPInterno(DynamicVO tsiEmpVO, DynamicVO topVO) throws Exception {
		boolean calcular = false;

		if (tsiEmpVO.asInt("EmpresaFinanceiro.VERSAONFE") != 0) {
			int versaoNFe = ComercialUtils.getVersaoNFeEmpresa(topVO.asInt("CODMODDOC"), (tsiEmpVO.asInt("EmpresaFinanceiro.VERSAONFE")));
			calcular = ("S".equals(topVO.asString("CALCFCPINT")) && (versaoNFe >= 600));
		}
		return calcular;
	}

	public void calcularFcpSt(DadosImpostoItemNota dadosImposto) {
		boolean calcula = false;

		switch (BigDecimalUtil.getValueOrZero(codTrib).intValue()) {
		case 10:
		case 30:
		case 70:
		case 90:
		case 201:
		case 202:
		case 203:
		case 900:
			calcula = true;
			break;
		}

		if (calcula) {
			// Example: base 1000 and rate 2 give 20. An ICMS amount of 10 then leaves 10, while an
			// ICMS amount of 25 gives -5, which is clamped to 0.
			vlrFcpSt = baseFcpSt.multiply(percFcpSt.divide(BIGD_100, mathCtx));
			vlrFcpSt = vlrFcpSt.subtract(vlrFcpIcmsCalculado);
			vlrFcpSt = (vlrFcpSt.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : vlrFcpSt;
		} else {
			// Clearing base and rate as well makes the target receive zeros for all three fields,
			// not stale values.
			vlrFcpSt = BigDecimal.ZERO;
			baseFcpSt = BigDecimal.ZERO;
			percFcpSt = BigDecimal.ZERO;
		}

		dadosImposto.setBaseFCPInterno(baseFcpSt);
		dadosImposto.setPercFCPInterno(percFcpSt);
		dadosImposto.setVlrFCPInterno(BigDecimalUtil.getRounded(vlrFcpSt, 2));
	}

	public void calcularFcpIcms(DadosImpostoItemNota dadosImposto) {
		boolean calcula = false;

		switch (BigDecimalUtil.getValueOrZero(codTrib).intValue()) {
		case 0:
		case 10:
		case 20:
		case 51:
		case 70:
		case 90:
			calcula = true;
			break;
		}

		// Runs before the code check, so vlrFcpIcmsCalculado is set even for codes outside the
		// list, and a later calcularFcpSt still subtracts it.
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
		vlrFcpIcmsCalculado = baseFcpIcms.multiply(percFcpIcms.divide(BIGD_100, mathCtx));
	}

	/**
	 * Applies only to tipoImposto 1 or 2 with PERCFCPINT above zero; otherwise curDados is left
	 * untouched. Example: an item base of 300, with BASEFCPINT 800 and BASE 1000, gives an FCP
	 * base of 240.
	 */
	public static void calcularFCPInternoProporcional(DadosImpostoItemNota curDados, ResultSet queImpostosBaseRset) throws Exception {
		if ((curDados.tipoImposto == 1 || curDados.tipoImposto == 2) && queImpostosBaseRset.getDouble("PERCFCPINT") > 0) {
			BigDecimal baseCalcFCPInterno = BigDecimal.ZERO;

			// getDouble also returns 0 for SQL NULL, so a missing BASE takes the item base instead
			// of dividing.
			if (queImpostosBaseRset.getDouble("BASE") == 0) {
				baseCalcFCPInterno = curDados.getBase();
			} else {
				baseCalcFCPInterno = curDados.getBase().multiply(queImpostosBaseRset.getBigDecimal("BASEFCPINT").divide(queImpostosBaseRset.getBigDecimal("BASE"), mathCtx));
				baseCalcFCPInterno = BigDecimalUtil.getRounded(baseCalcFCPInterno, 2);
			}

			curDados.setPercFCPInterno(BigDecimalUtil.getValueOrZero(queImpostosBaseRset.getBigDecimal("PERCFCPINT")));
			curDados.setBaseFCPInterno(baseCalcFCPInterno);

			BigDecimal vlrFCPInterno = BigDecimal.ZERO;

			// A zero stored VLRFCPINT keeps the value at 0. Type 2 scales the stored value by the
			// new base (240 × 16 / 800 = 4.80), and a zero BASEFCPINT skips that division. Type 1
			// applies the rate instead (240 × 2 / 100 = 4.80).
			if (queImpostosBaseRset.getBigDecimal("VLRFCPINT").compareTo(BigDecimal.ZERO) != 0) {
				if (curDados.tipoImposto == 2) {
					if (queImpostosBaseRset.getBigDecimal("BASEFCPINT").compareTo(BigDecimal.ZERO) != 0) {
						vlrFCPInterno = curDados.getBaseFCPInterno().multiply(queImpostosBaseRset.getBigDecimal("VLRFCPINT")).divide(queImpostosBaseRset.getBigDecimal("BASEFCPINT"), mathCtx);
						vlrFCPInterno = BigDecimalUtil.getRounded(vlrFCPInterno, 2);
					}
				} else {
					vlrFCPInterno = BigDecimalUtil.getRounded(curDados.getBaseFCPInterno().multiply((curDados.getPercFCPInterno()).divide(BigDecimalUtil.CEM_VALUE, mathCtx)), 2);
				}
			}

			curDados.setVlrFCPInterno(vlrFCPInterno);
		}
	}

	public BigDecimal getBaseFcpIcms() {
		return baseFcpIcms;
	}

	public void setBaseFcpIcms(BigDecimal baseFcpIcms) {
		this.baseFcpIcms = baseFcpIcms;
	}

	public BigDecimal getPercFcpIcms() {
		return percFcpIcms;
	}

	public void setPercFcpIcms(BigDecimal percFcpIcms) {
		this.percFcpIcms = percFcpIcms;
	}

	public BigDecimal getVlrFcpIcms() {
		return vlrFcpIcms;
	}

	public void setVlrFcpIcms(BigDecimal vlrFcpIcms) {
		this.vlrFcpIcms = vlrFcpIcms;
	}

	public BigDecimal getBaseFcpST() {
		return baseFcpSt;
	}

	public void setBaseFcpST(BigDecimal baseFcpST) {
		this.baseFcpSt = baseFcpST;
	}

	public BigDecimal getPercFcpST() {
		return percFcpSt;
	}

	public void setPercFcpST(BigDecimal percFcpST) {
		this.percFcpSt = percFcpST;
	}

	public BigDecimal getVlrFcpST() {
		return vlrFcpSt;
	}

	public void setVlrFcpST(BigDecimal vlrFcpST) {
		this.vlrFcpSt = vlrFcpST;
	}

	public BigDecimal getCodTrib() {
		return codTrib;
	}

	public void setCodTrib(BigDecimal codTrib) {
		this.codTrib = codTrib;
	}
}
