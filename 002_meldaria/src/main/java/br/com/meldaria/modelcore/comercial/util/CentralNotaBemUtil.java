/*
 * Builds multiplier indices from a note header record (total, freight, ICMS, freight-ICMS share)
 * and uses them to scale the per-unit values of a note item. calculaIndices runs each calcularInd*
 * method and packs the results into an Indices object. calcularValoresProduto takes an item plus
 * the Indices already computed for the same note, and returns rounded unit values, unit ICMS and
 * two derived indices in a ValoresProduto. Some paths read Parceiro, ItemNota or Produto through
 * the entity facade. One path sums rows of TGFDIN with native SQL. Rounding precision and several
 * switches come from MGECoreParameter.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Centraliza o cálculo dos índices de nota (total, frete, ICMS) e dos valores
 * de produto derivados deles.
 */
public class CentralNotaBemUtil {
	private static Map<String, String> tipsMov;

	private JdbcWrapper jdbcWrapper = null;

	/**
	 * The total index is computed twice: once without the freight base (somaBaseFrete false) and
	 * once with it. calcularValoresProduto later divides the second by the first.
	 */
	public static Indices calculaIndices(DynamicVO cabVO, boolean somaST, EntityFacade dwfEntityFacade) throws Exception {
		Indices indices = new Indices();

		indices.total = calcularIndTotal(cabVO, somaST, false, dwfEntityFacade);
		indices.totalComFreteExtraNota = calcularIndTotal(cabVO, somaST, true, dwfEntityFacade);
		indices.frete = calcularIndFrete(cabVO, dwfEntityFacade);
		indices.icmsFreteExtraNota = calcularIndIcmsFreteExtraNota(cabVO, dwfEntityFacade);
		indices.icms = calcularIndICMS(cabVO);

		return indices;
	}

	/**
	 * When extraNotaSeperado is true, totalComFreteExtraNota comes from
	 * calcularIndTotalFreteExtraNota, which reads the note's item 1 instead of the header totals.
	 */
	public static Indices calculaIndices(DynamicVO cabVO, boolean somaST, EntityFacade dwfEntityFacade, boolean extraNotaSeperado) throws Exception {
		Indices indices = new Indices();

		indices.total = calcularIndTotal(cabVO, somaST, false, dwfEntityFacade);
		if (extraNotaSeperado) {
			indices.totalComFreteExtraNota = calcularIndTotalFreteExtraNota(cabVO, somaST, dwfEntityFacade);
		} else {
			indices.totalComFreteExtraNota = calcularIndTotal(cabVO, somaST, true, dwfEntityFacade);
		}
		indices.frete = calcularIndFrete(cabVO, dwfEntityFacade);
		indices.icmsFreteExtraNota = calcularIndIcmsFreteExtraNota(cabVO, dwfEntityFacade);
		indices.icms = calcularIndICMS(cabVO);

		return indices;
	}

	/**
	 * Ratio of header ICMS plus insurance and packaging ICMS to header VLRICMS. A zero VLRICMS
	 * returns the neutral 1 and avoids the division. Example: VLRICMS 100, VLRICMSSEG 5 with the
	 * parameter false, VLRICMSEMB 3 with TIPIPIEMB not "I" gives (100+5+3)/100 = 1.08.
	 */
	public static double calcularIndICMS(DynamicVO cabVO) throws Exception {
		if (cabVO.asDouble("VLRICMS") == 0) {
			return 1;
		}

		double totalICMS = cabVO.asDouble("VLRICMS");

		// The parameter is cast and unboxed directly, so it must be defined as a Boolean; a null
		// value throws NullPointerException.
		boolean seguroICMS = (Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms");

		if (!seguroICMS) {
			totalICMS += cabVO.asDouble("VLRICMSSEG");
		}

		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			totalICMS += cabVO.asDouble("VLRICMSEMB");
		}

		return totalICMS / cabVO.asDouble("VLRICMS");
	}

	/**
	 * Only TIPFRETE "S" yields a nonzero index: freight over the note value net of freight, IPI
	 * and VLRSUBST. Example: VLRNOTA 1100, VLRFRETE 100, no IPI or ST gives 100/1000 = 0.1.
	 */
	public static double calcularIndFrete(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			return 0;
		}

		double vlrIPI = 0;

		if (cabVO.asDouble("VLRIPI") > 0) {
			// The partner is loaded only when the note has IPI; its IPI is discounted only if the
			// partner's IPIINCICMS flag is false.
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARC") });

			if (!parcVO.asBoolean("IPIINCICMS")) {
				vlrIPI = cabVO.asDouble("VLRIPI");
			}
		}

		double indFrete = 0;
		try {
			if ("S".equals(cabVO.asString("TIPFRETE"))) {
				indFrete = cabVO.asDouble("VLRFRETE")
						/ (cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRFRETE") - vlrIPI - cabVO.asDouble("VLRSUBST"));
			} else {
				indFrete = 0D;
			}
			// In double arithmetic a 0/0 division yields NaN rather than throwing, so NaN is
			// mapped to 0 here.
			indFrete = Double.isNaN(indFrete) ? 0D : indFrete;
		} catch (ArithmeticException e) {
			indFrete = 0D;
		}

		return indFrete;
	}

	/**
	 * Only TIPFRETE "N" applies: the share of freight ICMS in note ICMS plus freight ICMS.
	 * Example: ICMSFRETE 20, VLRICMS 80 gives 20/100 = 0.2. The result is 0 unless both values are
	 * positive.
	 */
	private static double calcularIndIcmsFreteExtraNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) {
		if (!"N".equals(cabVO.asString("TIPFRETE"))) {
			return 0;
		}

		double indFrete = 0;
		try {
			if (cabVO.asDouble("ICMSFRETE") > 0 && cabVO.asDouble(("VLRICMS")) > 0) {
				indFrete = cabVO.asDouble("ICMSFRETE") / (cabVO.asDouble("VLRICMS") + cabVO.asDouble("ICMSFRETE"));
			}
			indFrete = Double.isNaN(indFrete) ? 0D : indFrete;
		} catch (ArithmeticException e) {
			indFrete = 0D;
		}

		return indFrete;
	}

	// Índice do vlrFrete no total quando o frete é extra nota.

	private static double calcularIndFreteExtraNotaNoTotal(DynamicVO cabVO) {
		double indice = 0;

		if (!"N".equals(cabVO.asString("TIPFRETE"))) {
			return indice;
		}

		double vlrNota = cabVO.asDouble("VLRNOTA");
		double vlrFrete = cabVO.asDouble("VLRFRETE");

		// The zero checks skip the division. Example: VLRFRETE 100 and VLRNOTA 900 give
		// 100/(900+100) = 0.1.
		if ((vlrFrete == 0) || (vlrNota == 0)) {
			return indice;
		}

		indice = vlrFrete / (vlrNota + vlrFrete);

		return indice;
	}
	
	/**
	 * Loads the item with key (NUNOTA, 1) and returns 1 plus freight over that item's total plus
	 * freight. Example: VLRTOT 900, VLRFRETE 100 gives 1.1. The lookup result is dereferenced
	 * directly, so that item must exist.
	 */
	public static double calcularIndTotalFreteExtraNota(DynamicVO cabVO, boolean somaST, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), BigDecimal.ONE });

		double total = 1D + (cabVO.asDouble("VLRFRETE") / (itemVO.asDouble("VLRTOT") + cabVO.asDouble("VLRFRETE")));
		 
		return total;
	}

	/**
	 * Overload that always adds the freight base (somaBaseFrete true).
	 */
	public static double calcularIndTotal(DynamicVO cabVO, boolean somaST, EntityFacade dwfEntityFacade) throws Exception {
		return calcularIndTotal(cabVO, somaST, true, dwfEntityFacade);
	}

	/**
	 * Ratio of the adjusted note value to the items total rebuilt by calcularTotalItens. Returns 1
	 * when the items total is zero. Example: adjusted total 1000 over items 800 gives 1.25.
	 */
	public static double calcularIndTotal(DynamicVO cabVO, boolean somaST, boolean somaBaseFrete, EntityFacade dwfEntityFacade) throws Exception {
		double total = cabVO.asDouble("VLRNOTA");

		// ISS is subtracted when the parameter is on or ISS is not retained. calcularTotalItens
		// applies the complementary rule.
		if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota") || (!cabVO.asBoolean("ISSRETIDO"))) {
			total -= cabVO.asDouble("VLRISS");
		}

		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			total += cabVO.asDouble("IPIEMB") + cabVO.asDouble("VLREMB");
		}

		// Freight outside the note (TIPFRETE other than "S") is added using BASEICMSFRETE when it
		// is positive, otherwise VLRFRETE.
		if (somaBaseFrete && (!"S".equals(cabVO.asString("TIPFRETE")))) {
			total += cabVO.asDouble("BASEICMSFRETE") > 0 ? cabVO.asDouble("BASEICMSFRETE") : cabVO.asDouble("VLRFRETE");
		}

		double totalItens = calcularTotalItens(cabVO, dwfEntityFacade, somaST);

		// Adding VLRSUBST to both sides pulls the ratio toward 1. Example: 1000/800 = 1.25 becomes
		// 1100/900 ≈ 1.22.
		if (!somaST) {
			total += cabVO.asDouble("VLRSUBST");
			totalItens += cabVO.asDouble("VLRSUBST");
		}

		if (totalItens == 0) {
			return 1;
		} else {
			return total / totalItens;
		}
	}

	/**
	 * Rebuilds the items total from header fields. It subtracts insurance, VLRDESTAQUE and
	 * interest from the note value and adds back the total and service discounts.
	 */
	private static double calcularTotalItens(DynamicVO cabVO, EntityFacade dwfEntityFacade, boolean somaST) throws Exception {
		double total = (cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRSEG") - cabVO.asDouble("VLRDESTAQUE") - cabVO.asDouble("VLRJURO")
				+ cabVO.asDouble("VLRDESCTOT") + cabVO.asDouble("VLRDESCSERV"));

		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			total -= (cabVO.asDouble("IPIEMB") - cabVO.asDouble("VLREMB"));
		}

		// Retained ISS counted in the note under the parameter is added back here, mirroring the
		// subtraction rule in calcularIndTotal.
		if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota") && cabVO.asBoolean("ISSRETIDO")) {
			total += cabVO.asDouble("VLRISS");
		}

		// Freight of type "S" is part of VLRNOTA, so it is removed. When somaST is true, the ICMS
		// ST on freight read from TGFDIN is removed as well.
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			total -= cabVO.asDouble("VLRFRETE");

			if (somaST) {
				total -= getVlrIcmsStFrete(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade.getJdbcWrapper()).doubleValue();
			}
		}

		return total;
	}

	/**
	 * Unit value = VLRUNIT, plus VLRIPI/QTDNEG unless CODCFO is one of the four listed, plus
	 * VLRSUBST/QTDNEG, minus VLRDESC/QTDNEG, rounded to com.decimais.custo places. Example:
	 * VLRUNIT 10, VLRIPI 5, VLRSUBST 3, VLRDESC 2, QTDNEG 5 gives 10+1+0.6-0.4 = 11.2. Zero
	 * quantity returns VLRUNIT unrounded, avoiding the divisions.
	 */
	public static double calcularValorProduto(DynamicVO itemNota, EntityFacade dwfEntityFacade) throws Exception {
		double valor = 0;
		if (itemNota.asDouble("QTDNEG") == 0D)
			return itemNota.asDouble("VLRUNIT");

		if ((itemNota.asInt("CODCFO") == 111) || (itemNota.asInt("CODCFO") == 211)
				|| (itemNota.asInt("CODCFO") == 1101) || (itemNota.asInt("CODCFO") == 2101))
			valor = itemNota.asDouble("VLRUNIT");
		else {
			valor = itemNota.asDouble("VLRUNIT") + (itemNota.asDouble("VLRIPI") / itemNota.asDouble("QTDNEG"));
		}
		valor = BigDecimalUtil.getRoundedDouble(
				valor + (itemNota.asDouble("VLRSUBST") / itemNota.asDouble("QTDNEG"))
						- (itemNota.asDouble("VLRDESC") / itemNota.asDouble("QTDNEG")),
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
		return valor;
	}

	/**
	 * Same as calcularValorProduto but without the ST term. The same example gives 10+1-0.4 =
	 * 10.6.
	 */
	public static double calcularValorProdutoSemST(DynamicVO itemNota, EntityFacade dwfEntityFacade) throws Exception {
		double valor = 0;
		if (itemNota.asDouble("QTDNEG") == 0D)
			return itemNota.asDouble("VLRUNIT");

		if ((itemNota.asInt("CODCFO") == 111) || (itemNota.asInt("CODCFO") == 211)
				|| (itemNota.asInt("CODCFO") == 1101) || (itemNota.asInt("CODCFO") == 2101))
			valor = itemNota.asDouble("VLRUNIT");
		else {
			valor = itemNota.asDouble("VLRUNIT") + (itemNota.asDouble("VLRIPI") / itemNota.asDouble("QTDNEG"));
		}
		valor = BigDecimalUtil.getRoundedDouble(
				valor - (itemNota.asDouble("VLRDESC") / itemNota.asDouble("QTDNEG")),
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
		return valor;
	}

	/**
	 * Calculo do valor de produto levando em consideração os indices.
	 */
	public static ValoresProduto calcularValoresProduto(DynamicVO itemNotaVO, Indices indices, EntityFacade dwfEntityFacade) throws Exception {
		// The product is loaded only to read TIPSUBST and is dereferenced directly, so it must
		// exist.
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemNotaVO.asBigDecimal("CODPROD") });

		ValoresProduto valoresProduto = new ValoresProduto();

		valoresProduto.vlrProduto = calcularValorProduto(itemNotaVO, dwfEntityFacade);
		valoresProduto.vlrProdutoSemST = calcularValorProdutoSemST(itemNotaVO, dwfEntityFacade);

		// Unit ICMS is zero for products with TIPSUBST "C" or a zero quantity; otherwise it is
		// item ICMS divided by quantity.
		if (("C".equals(produtoVO.asString("TIPSUBST"))) || (itemNotaVO.asDouble("QTDNEG") == 0D))
			valoresProduto.vlrICM = 0;
		else {
			valoresProduto.vlrICM = itemNotaVO.asDouble("VLRICMS") / itemNotaVO.asDouble("QTDNEG");
		}

		// Unit values are rounded once when computed and again after scaling by the total index.
		valoresProduto.vlrProduto = BigDecimalUtil.getRoundedDouble(valoresProduto.vlrProduto * indices.total,
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
		valoresProduto.vlrProdutoSemST = BigDecimalUtil.getRoundedDouble(
				valoresProduto.vlrProdutoSemST * indices.total,
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
		// ICMS is scaled by the ICMS and freight indices together. Example: 2 × 1.08 + 2 × 0.1 =
		// 2.36.
		valoresProduto.vlrICM = BigDecimalUtil
				.getRoundedDouble(
						valoresProduto.vlrICM * indices.icms + valoresProduto.vlrICM * indices.frete,
						((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());

		valoresProduto.indiceIcmsFreteExtraNota = indices.getIcmsFreteExtraNota();
		// Relative index of the total with freight against the total without it. Example: 1.1 /
		// 1.0 gives 1.1.
		valoresProduto.indiceTotalComFreteExtraNota = indices.getTotalComFreteExtraNota() / indices.getTotal();

		return valoresProduto;
	}

	/**
	 * calculaIndices fills these fields directly through the outer class's private access. The
	 * setters serve other callers.
	 */
	public static class Indices {
		private double frete;
		private double icms;
		private double total;
		private double totalComFreteExtraNota;
		private double icmsFreteExtraNota;

		public double getFrete() {
			return frete;
		}

		public void setFrete(double frete) {
			this.frete = frete;
		}

		public double getIcms() {
			return icms;
		}

		public void setIcms(double icms) {
			this.icms = icms;
		}

		public double getTotal() {
			return total;
		}

		public void setTotal(double total) {
			this.total = total;
		}

		public double getTotalComFreteExtraNota() {
			return totalComFreteExtraNota;
		}

		public void setTotalComFreteExtraNota(double total) {
			this.totalComFreteExtraNota = total;
		}

		public double getIcmsFreteExtraNota() {
			return icmsFreteExtraNota;
		}

		public void setIcmsFreteExtraNota(double icmsFreteExtraNota) {
			this.icmsFreteExtraNota = icmsFreteExtraNota;
		}
	}

	/**
	 * The unit values held here are already rounded to com.decimais.custo places. The two indices
	 * are copied from or derived from Indices.
	 */
	public static class ValoresProduto {

		private double vlrICM;
		private double vlrProduto;
		private double vlrProdutoSemST;
		private double indiceIcmsFreteExtraNota;
		private double indiceTotalComFreteExtraNota;

		public double getVlrICM() {
			return vlrICM;
		}

		public void setVlrICM(double vlrICM) {
			this.vlrICM = vlrICM;
		}

		public double getVlrProduto() {
			return vlrProduto;
		}

		public void setVlrProduto(double vlrProduto) {
			this.vlrProduto = vlrProduto;
		}

		public double getVlrProdutoSemST() {
			return vlrProdutoSemST;
		}

		public void setVlrProdutoSemST(double vlrProdutoSemST) {
			this.vlrProdutoSemST = vlrProdutoSemST;
		}

		public double getIndiceIcmsFreteExtraNota() {
			return indiceIcmsFreteExtraNota;
		}

		public void setIndiceIcmsFreteExtraNota(double icmsFreteExtraNota) {
			this.indiceIcmsFreteExtraNota = icmsFreteExtraNota;
		}

		public double getIndiceTotalComFreteExtraNota() {
			return indiceTotalComFreteExtraNota;
		}

		public void setIndiceTotalComFreteExtraNota(double indiceTotalComFreteExtraNota) {
			this.indiceTotalComFreteExtraNota = indiceTotalComFreteExtraNota;
		}
	}

	/**
	 * Sums VALOR over the note's TGFDIN rows with CODIMP 2 and CODINC 3. A null sum becomes zero
	 * through getValueOrZero. Any failure is rethrown as a new exception carrying only the
	 * original message, registered under CORE_E01484. The result set is closed in every case.
	 */
	private static BigDecimal getVlrIcmsStFrete(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal retorno = null;

		ResultSet rs = null;
		try {
			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.appendSql(" SELECT ");
			sql.appendSql("		SUM(DIN.VALOR) AS VLRICMSST");
			sql.appendSql(" FROM TGFDIN DIN");
			sql.appendSql("	WHERE DIN.NUNOTA = :NUNOTA");
			sql.appendSql(" AND DIN.CODIMP = 2");
			sql.appendSql(" AND DIN.CODINC = 3");

			sql.setNamedParameter("NUNOTA", nuNota);
			rs = sql.executeQuery();

			if (rs.next()) {
				retorno = rs.getBigDecimal("VLRICMSST");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01484", new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return BigDecimalUtil.getValueOrZero(retorno);
	}
}
