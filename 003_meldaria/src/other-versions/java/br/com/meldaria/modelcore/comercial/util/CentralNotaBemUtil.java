/*
 * Derives per-invoice proportional indices from an invoice header value object and applies them to
 * each item to get rounded unit product values and unit ICMS. calculaIndices builds one Indices
 * holder from header fields such as freight type, tax totals and note total, plus a partner lookup
 * and a TGFDIN sum query. calcularValoresProduto looks up the product, computes per-unit values
 * and scales them by the total, ICMS and freight indices. Rounding uses the decimal count from
 * parameter "com.decimais.custo". Indices is meant to be computed once per header and passed to
 * every item call.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class CentralNotaBemUtil {
	private static Map<String, String> tipsMov;
	private JdbcWrapper jdbcWrapper = null;

	public CentralNotaBemUtil() {
	}
	
	/**
	 * Each index is read from the same header and none depends on another, so their order does not
	 * matter. The total index may run the TGFDIN query and the freight index may load the Parceiro
	 * entity.
	 */
	public static Indices calculaIndices(DynamicVO cabVO, boolean somaST, EntityFacade dwfEntityFacade) throws Exception {
		Indices indices = new Indices();
		indices.total = calcularIndTotal(cabVO, somaST, dwfEntityFacade);
		indices.frete = calcularIndFrete(cabVO, dwfEntityFacade);
		indices.icmsFreteExtraNota = calcularIndIcmsFreteExtraNota(cabVO, dwfEntityFacade);
		indices.icms = calcularIndICMS(cabVO);
		indices.freteExtraNotaNoTotal = calcularIndFreteExtraNotaNoTotal(cabVO);
		return indices;
	}

	/**
	 * Gives the ratio of all ICMS to VLRICMS. Example: VLRICMS 100, freight type "N" with
	 * ICMSFRETE 10, insurance parameter false with VLRICMSSEG 5, and VLRICMSEMB 5 when TIPIPIEMB
	 * is not "I" gives 120/100 = 1.2.
	 */
	public static double calcularIndICMS(DynamicVO cabVO) throws Exception {
		// A zero VLRICMS would be the divisor below, so the neutral factor 1.0 is returned
		// instead.
		if (cabVO.asDouble("VLRICMS") == 0.0) {
			return 1.0;
		}

		double totalICMS = cabVO.asDouble("VLRICMS");
		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			totalICMS += cabVO.asDouble("ICMSFRETE");
		}
		// The parameter is cast to Boolean. When it is true, insurance ICMS is left out of the
		// sum.
		boolean seguroICMS = ((Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms")).booleanValue();
		if (!seguroICMS) {
			totalICMS += cabVO.asDouble("VLRICMSSEG");
		}
		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			totalICMS += cabVO.asDouble("VLRICMSEMB");
		}

		return totalICMS / cabVO.asDouble("VLRICMS");
	}

	/**
	 * Only freight type "S" yields a nonzero index. Example: VLRFRETE 50, VLRNOTA 1050, no IPI and
	 * no VLRSUBST gives 50/(1050-50) = 0.05.
	 */
	public static double calcularIndFrete(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			return 0.0;
		}
		double vlrIPI = 0.0;
		if (cabVO.asDouble("VLRIPI") > 0.0) {
			// The partner is loaded only when the header has IPI. If the partner's IPIINCICMS flag
			// is set, vlrIPI stays zero and IPI is not taken out of the divisor.
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { cabVO.asBigDecimal("CODPARC") });
			if (!parcVO.asBoolean("IPIINCICMS")) {
				vlrIPI = cabVO.asDouble("VLRIPI");
			}
		}
		double indFrete = 0.0;
		try {
			if ("S".equals(cabVO.asString("TIPFRETE")))
				indFrete = cabVO.asDouble("VLRFRETE") / (cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRFRETE") - vlrIPI
						- cabVO.asDouble("VLRSUBST"));
			else {
				indFrete = cabVO.asDouble("VLRFRETE") / cabVO.asDouble("VLRNOTA");
			}
			// A 0/0 division yields NaN, which is turned into zero.
			indFrete = Double.isNaN(indFrete) ? 0.0 : indFrete;
		} catch (ArithmeticException e) {
			indFrete = 0.0;
		}
		return indFrete;
	}

	/**
	 * Applies only to freight type "N" and gives the freight share of combined ICMS. Example:
	 * ICMSFRETE 20 and VLRICMS 80 give 20/100 = 0.2. The result is zero unless both values are
	 * positive.
	 */
	private static double calcularIndIcmsFreteExtraNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) {
		if (!"N".equals(cabVO.asString("TIPFRETE"))) {
			return 0.0;
		}
		double indFrete = 0.0;
		try {
			if ((cabVO.asDouble("ICMSFRETE") > 0.0) && (cabVO.asDouble("VLRICMS") > 0.0)) {
				indFrete = cabVO.asDouble("ICMSFRETE")
						/ (cabVO.asDouble("VLRICMS") + cabVO.asDouble("ICMSFRETE"));
			}
			indFrete = Double.isNaN(indFrete) ? 0.0 : indFrete;
		} catch (ArithmeticException e) {
			indFrete = 0.0;
		}
		return indFrete;
	}

	/**
	 * For freight type "N", gives the freight share of note plus freight. Example: VLRNOTA 900 and
	 * VLRFRETE 100 give 0.1. Either value being zero yields 0.
	 */
	private static double calcularIndFreteExtraNotaNoTotal(DynamicVO cabVO) {
		double indice = 0.0;
		if ("N".equals(cabVO.asString("TIPFRETE"))) {
			double vlrNota = cabVO.asDouble("VLRNOTA");
			double vlrFrete = cabVO.asDouble("VLRFRETE");
			if ((vlrFrete != 0.0) && (vlrNota != 0.0))
				indice = vlrFrete / (vlrNota + vlrFrete);
		}
		return indice;
	}

	/**
	 * Ratio of the adjusted note total to the goods total from calcularTotalItens. Item values are
	 * multiplied by it to spread the extra charges across items.
	 */
	public static double calcularIndTotal(DynamicVO cabVO, boolean somaST, EntityFacade dwfEntityFacade)
			throws Exception {
		double total = cabVO.asDouble("VLRNOTA");

		// ISS is subtracted when the parameter is on or ISS is not retained. calcularTotalItens
		// adds ISS only when the parameter is on and ISS is retained.
		if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")
				|| !cabVO.asBoolean("ISSRETIDO")) {
			total -= cabVO.asDouble("VLRISS");
		}

		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			total += cabVO.asDouble("IPIEMB") + cabVO.asDouble("VLREMB");
		}
		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			total += cabVO.asDouble("VLRFRETE");
		}
		double totalItens = calcularTotalItens(cabVO, dwfEntityFacade, somaST);
		// Without somaST, VLRSUBST is added to both sides of the ratio, so ST is treated as part
		// of the goods.
		if (!somaST) {
			total += cabVO.asDouble("VLRSUBST");
			totalItens += cabVO.asDouble("VLRSUBST");
		}
		// Returns the neutral factor when there is no goods total, so nothing divides by zero.
		// Example: VLRNOTA 1000 with freight "S" of 50 and nothing else gives 1000/950 ≈ 1.0526.
		if (totalItens == 0.0)
			return 1.0;
		return total / totalItens;
	}

	private static double calcularTotalItens(DynamicVO cabVO, EntityFacade dwfEntityFacade, boolean somaST)
			throws Exception {
		// Rebuilds the goods value from the note total by removing insurance, highlighted value
		// and interest, and adding back the header and service discounts.
		double total = cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRSEG") - cabVO.asDouble("VLRDESTAQUE")
				- cabVO.asDouble("VLRJURO") + cabVO.asDouble("VLRDESCTOT") + cabVO.asDouble("VLRDESCSERV");
		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			total -= cabVO.asDouble("IPIEMB") - cabVO.asDouble("VLREMB");
		}

		if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")
				&& cabVO.asBoolean("ISSRETIDO")) {
			total += cabVO.asDouble("VLRISS");
		}
		// Freight inside the note is removed. With somaST, the ICMS-ST charged on that freight is
		// also removed.
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			total -= cabVO.asDouble("VLRFRETE");
			if (somaST) {
				total -= getVlrIcmsStFrete(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade.getJdbcWrapper())
						.doubleValue();
			}
		}
		return total;
	}

	/**
	 * Unit value is VLRUNIT plus IPI per unit, plus ST per unit, minus discount per unit, rounded.
	 * IPI is not added for CODCFO 111, 211, 1101 and 2101. Example: VLRUNIT 10, VLRIPI 20, QTDNEG
	 * 10, VLRSUBST 10, VLRDESC 5 gives 10+2+1-0.5 = 12.5.
	 */
	public static double calcularValorProduto(DynamicVO itemNota, EntityFacade dwfEntityFacade) throws Exception {
		double valor = 0.0;
		// A zero quantity would be a divisor below, so the raw unit price is returned without
		// rounding.
		if (itemNota.asDouble("QTDNEG") == 0.0) {
			return itemNota.asDouble("VLRUNIT");
		}
		if ((itemNota.asInt("CODCFO") == 111) || (itemNota.asInt("CODCFO") == 211) || (itemNota.asInt("CODCFO") == 1101)
				|| (itemNota.asInt("CODCFO") == 2101))
			valor = itemNota.asDouble("VLRUNIT");
		else {
			valor = itemNota.asDouble("VLRUNIT") + itemNota.asDouble("VLRIPI") / itemNota.asDouble("QTDNEG");
		}
		valor = BigDecimalUtil.getRoundedDouble(
				valor + itemNota.asDouble("VLRSUBST") / itemNota.asDouble("QTDNEG")
						- itemNota.asDouble("VLRDESC") / itemNota.asDouble("QTDNEG"),
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());

		return valor;
	}

	/**
	 * Same as calcularValorProduto, but ST is not added.
	 */
	public static double calcularValorProdutoSemST(DynamicVO itemNota, EntityFacade dwfEntityFacade) throws Exception {
		double valor = 0.0;
		if (itemNota.asDouble("QTDNEG") == 0.0) {
			return itemNota.asDouble("VLRUNIT");
		}
		if ((itemNota.asInt("CODCFO") == 111) || (itemNota.asInt("CODCFO") == 211)
				|| (itemNota.asInt("CODCFO") == 1101) || (itemNota.asInt("CODCFO") == 2101))
			valor = itemNota.asDouble("VLRUNIT");
		else {
			valor = itemNota.asDouble("VLRUNIT") + itemNota.asDouble("VLRIPI") / itemNota.asDouble("QTDNEG");
		}
		valor = BigDecimalUtil.getRoundedDouble(
				valor - itemNota.asDouble("VLRDESC") / itemNota.asDouble("QTDNEG"),
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());

		return valor;
	}

	public static ValoresProduto calcularValoresProduto(DynamicVO itemNotaVO, Indices indices,
			EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { itemNotaVO.asBigDecimal("CODPROD") });
		ValoresProduto valoresProduto = new ValoresProduto();
		valoresProduto.vlrProduto = calcularValorProduto(itemNotaVO, dwfEntityFacade);
		valoresProduto.vlrProdutoSemST = calcularValorProdutoSemST(itemNotaVO, dwfEntityFacade);
		// Unit ICMS is taken only when the product's TIPSUBST is not "C" and the quantity is
		// nonzero.
		if ((!"C".equals(produtoVO.asString("TIPSUBST"))) && (itemNotaVO.asDouble("QTDNEG") != 0.0)) {
			valoresProduto.vlrICM = (itemNotaVO.asDouble("VLRICMS") / itemNotaVO.asDouble("QTDNEG"));
		} else {
			valoresProduto.vlrICM = 0.0;
		}
		// The values were already rounded inside the unit-value methods and are rounded again
		// after scaling.
		valoresProduto.vlrProduto = BigDecimalUtil.getRoundedDouble(valoresProduto.vlrProduto * indices.total,
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
		valoresProduto.vlrProdutoSemST = BigDecimalUtil.getRoundedDouble(valoresProduto.vlrProdutoSemST * indices.total,
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
		// Equals vlrICM × (icms + frete). Example: 5 × (1.2 + 0.05) = 6.25.
		valoresProduto.vlrICM = BigDecimalUtil.getRoundedDouble(
				valoresProduto.vlrICM * indices.icms + valoresProduto.vlrICM * indices.frete,
				((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());

		// Copied unchanged from the header indices so callers get it with the item values.
		valoresProduto.indiceIcmsFreteExtraNota = indices.getIcmsFreteExtraNota();
		return valoresProduto;
	}

	/**
	 * Per-unit results for one item. The outer class fills the fields directly.
	 */
	public static class ValoresProduto {
		private double vlrICM;
		private double vlrProduto;
		private double vlrProdutoSemST;
		private double indiceIcmsFreteExtraNota;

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
	}

	/**
	 * Header-wide factors made by calculaIndices and shared by every item of the same invoice.
	 */
	public static class Indices {
		private double frete;
		private double icms;
		private double total;
		private double icmsFreteExtraNota;
		private double freteExtraNotaNoTotal;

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

		public double getIcmsFreteExtraNota() {
			return icmsFreteExtraNota;
		}

		public void setIcmsFreteExtraNota(double icmsFreteExtraNota) {
			this.icmsFreteExtraNota = icmsFreteExtraNota;
		}

		public double getFreteExtraNotaNoTotal() {
			return freteExtraNotaNoTotal;
		}

		public void setFreteExtraNotaNoTotal(double freteExtraNotaNoTotal) {
			this.freteExtraNotaNoTotal = freteExtraNotaNoTotal;
		}

	}

	// Soma do ICMS-ST do frete lançado na TGFDIN para a nota (zero se não houver).
	private static BigDecimal getVlrIcmsStFrete(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		// Stays null when no row comes back or when SUM finds no matching rows.
		BigDecimal retorno = null;
		ResultSet rs = null;
		try {
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT ");
			sql.appendSql("\t\tSUM(DIN.VALOR) AS VLRICMSST");
			sql.appendSql(" FROM TGFDIN DIN");
			sql.appendSql("\tWHERE DIN.NUNOTA = :NUNOTA");
			sql.appendSql(" AND DIN.CODIMP = 2");
			sql.appendSql(" AND DIN.CODINC = 3");
			sql.setNamedParameter("NUNOTA", nuNota);
			rs = sql.executeQuery();

			if (rs.next()) {
				retorno = rs.getBigDecimal("VLRICMSST");
			}
		} catch (Exception e) {
			// Only the message is kept. The original exception type and cause are not passed on.
			throw new Exception(e.getMessage());
		} finally {
			// Runs on both the success and the failure path, so the result set is always closed.
			JdbcUtils.closeResultSet(rs);
		}

		return BigDecimalUtil.getValueOrZero(retorno);
	}
}
