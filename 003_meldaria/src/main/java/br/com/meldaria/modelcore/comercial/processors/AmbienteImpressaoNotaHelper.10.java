package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;

	private String _mQTD;
	private String _mVEN;

	private boolean retornouItens = false;
	private boolean agrupaProduto;

	private BigDecimal gruQtdNeg;
	private BigDecimal gruQtdEnt;
	private BigDecimal gruVlrTot;
	private BigDecimal gruVlrTotMenosDesc;
	private BigDecimal gruVlrLiq;
	private BigDecimal gruVlrIPI;
	private BigDecimal gruQtdItensAgrup;
	private Map<String, Object> infoCabecalhoGrupo;


	/**
	 * Running ICMS base and value for one rate and substitution flag, filled across the items of a
	 * note.
	 */
	private static class Aliquota {
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst = false;
	}


	/**
	 * Note-wide totals and flags built up item by item and read after the loop.
	 */
	private class TotalItem {
		BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
		BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
		boolean temIse = false;
		boolean temRed = false;
	}

	private static final Set<String> variaveisVendedor;

	/**
	 * Sixty-four digits with HALF_UP let divisions such as 1/3 finish instead of throwing on a
	 * non-terminating quotient; division by zero still throws.
	 */
	private static final MathContext mathCtx = new MathContext(64,RoundingMode.HALF_UP);

	private static final String VAZIO_10 = StringUtils.padr("", 10);

	private static final String VAZIO_36 = StringUtils.padr("", 36);

	private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;

	/**
	 * Turns each item row into a map of print variables, adds up note and group totals, and
	 * publishes the list of rows under the macro name.
	 */
	private void variaveisItem(ResultSet rsItem, String MACRO, TotalItem totItem, Aliquota[] aliquotaItem) throws Exception {
		int qtdIte = 0;
		Object valorCampoQuebraAnterior = null;

		// The group accumulators are reset once per call, and only when the ITENS macro groups by
		// a header break.
		if (MACRO.equals("ITENS") && pTextPlain.getTemMacroAgrupCab()) {
			gruQtdNeg = BigDecimal.ZERO;
			gruQtdEnt = BigDecimal.ZERO;
			gruVlrTot = BigDecimal.ZERO;
			gruVlrTotMenosDesc = BigDecimal.ZERO;
			gruVlrLiq = BigDecimal.ZERO;
			gruVlrIPI = BigDecimal.ZERO;
			gruQtdItensAgrup = BigDecimal.ZERO;
		}

		List<Map<String, Object>> linhasItens = new ArrayList<>();
		while (rsItem.next()) {
			Map<String, Object> linhaItem = new HashMap<>();
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

			linhaItem.put("nunota", String.valueOf(rsItem.getBigDecimal("NUNOTA")));
			linhaItem.put("sequencia", StringUtils.padl(rsItem.getBigDecimal("SEQUENCIA"), 6));

			variaveisExecutanteItens(linhaItem, rsItem);

			// getDouble returns 0 for SQL NULL, so a missing base counts as no substitution.
			boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);
			if (temSubst) {
				linhaItem.put("obssub", "* Produtos com SUBSTITUIÇÃO TRIBUTÁRIA");
			} else {
				linhaItem.put("obssub", "");
			}

			// Any single item with one of these CODTRIB values sets the flag for the whole note.
			// Nothing here clears it.
			if (rsItem.getInt("CODTRIB") == 20 || rsItem.getInt("CODTRIB") == 70
					|| rsItem.getInt("CODTRIB") == 2 || rsItem.getInt("CODTRIB") == 7) {
				totItem.temRed = true;
			}
			// Same as above: one item with TIPSUBST "C" marks the whole note.
			if (getImpostoEmpresa(rsItem, "TIPSUBST").equals("C")) {
				totItem.temIse = true;
			}

			BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
			if (rsItem.getDouble("ALIQICMS") != 0) {
				aliquota = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS"));
			} else if (rsItem.getDouble("BASEICMS") != 0) {
				aliquota = BigDecimalUtil.getRounded(
						BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS")).divide(
								BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS")),mathCtx), 2);
			}

			linhaItem.put("vicm01", StringUtils.formatNumeric("#0", aliquota) + "%");
			linhaItem.put("vicm11", StringUtils.formatNumeric("#0.0", aliquota) + "%");
			linhaItem.put("vicm21", StringUtils.formatNumeric("#0.00", aliquota) + "%");

			boolean achou = false;
			if (!"A".equals(cabVO.asString("TipoOperacao.CALCICMS"))) {
				// Per-rate ICMS totals are skipped when the operation's CALCICMS is "A". Each
				// bucket is keyed by rate plus substitution flag, and rates are compared as
				// doubles, so 18 and 18.00 land in the same bucket although BigDecimal.equals
				// would tell them apart.
				for (int i = 0; i < aliquotaItem.length; i++) {
					if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue())
							&& (temSubst == aliquotaItem[i].temSubst)) {
						achou = true;
						aliquotaItem[i].baseICMS = aliquotaItem[i].baseICMS
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("BASEICMS")));
						aliquotaItem[i].vlrICMS = aliquotaItem[i].vlrICMS
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRICMS")));
						break;
					}
				}

				if (!achou) {
					for (int i = 0; i < aliquotaItem.length; i++) {
						if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue())
								&& (temSubst == aliquotaItem[i].temSubst)) {
							achou = true;
							aliquotaItem[i].aliquota = aliquota;
							aliquotaItem[i].temSubst = temSubst;
							aliquotaItem[i].baseICMS = BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("BASEICMS"));
							aliquotaItem[i].vlrICMS = BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRICMS"));
							break;
						}
					}
				}
			}

			// Share of the note: (VLRTOT + VLRIPI + VLRSUBST - VLRDESC) / (VLRNOTA + VLRDESCTOT).
			// For example (100 + 10 + 0 - 10) / (400 + 0) = 0.25. A zero denominator throws and
			// prints the blank placeholder.
			try {
				BigDecimal vpno01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
						.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRIPI")))
						.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRSUBST")))
						.subtract(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRDESC")))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRNOTA"))
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRDESCTOT"))),mathCtx);
				linhaItem.put("vpno01", StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(vpno01, 2)));
			} catch (Exception igException) {
				linhaItem.put("vpno01", "      %");
			}

			// variaveis de desconto geral
			variveisDescontoGeral(linhaItem, rsItem);

			// variaveis produto
			variaveisProduto(linhaItem, rsItem);

			// variaveis estoque
			variaveisEstoque(linhaItem, rsItem);

			linhaItem.put("vcod01", StringUtils.formatNumeric("####-#",BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));
			linhaItem.put("vcpr01", StringUtils.formatNumeric("#####",BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));
			linhaItem.put("vcd001", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
			linhaItem.put("vcd501", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
			linhaItem.put("vcd601", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 6));
			linhaItem.put("vcd701", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 7));
			linhaItem.put("vcon01", StringUtils.padr(rsItem.getString("CONTROLE"), 11));
			linhaItem.put("varc01", StringUtils.padr(rsItem.getBigDecimal("CODLOCALORIG"), 3));
			linhaItem.put("codProd", rsItem.getBigDecimal("CODPROD"));

			// getInt reads NULL as 0, so both a null and a zero location print 36 blanks without a
			// lookup.
			if(rsItem.getInt("CODLOCALORIG")==0){
				linhaItem.put("vard01", VAZIO_36);
			} else {
				DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"))});
				linhaItem.put("vard01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
			}

			// variaveis locais
			variaveisLocais(linhaItem, rsItem);

			// variaveis volume alternativo
			variaveisVolAlternativo(linhaItem, rsItem, totItem);

			linhaItem.put("vvlr01", StringUtils.formatNumeric(_mVEN, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"))));

			// The guard keeps zero and negative quantities out of the per-unit division and prints
			// blanks for them.
			if (rsItem.getDouble("QTDNEG") > 0) {
				linhaItem.put("vvld01", StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
						.subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx)));

				linhaItem.put("vvl301", StringUtils.formatNumeric("###,###,##0.000", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
						.subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx)));

			} else {
				linhaItem.put("vvld01", "");
				linhaItem.put("vvl301", "");
			}

			linhaItem.put("vtot01", StringUtils.formatNumeric(_mVEN, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 16));
			linhaItem.put("vtod01", StringUtils.formatNumeric("#####,###,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));
			linhaItem.put("vvde01", StringUtils.formatNumeric("#####,###,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))));

			// variaveis IPI
			variaveisIPI(linhaItem, rsItem);

			// Product origin joined to the two-digit CODTRIB, one version with a dot and one
			// without.
			linhaItem.put("vcti01", new StringBuilder(String.valueOf(produtoVO.asString("ORIGPROD"))).append(".").append(StringUtils.stringZero(rsItem.getInt("CODTRIB"), 2)).toString());
			linhaItem.put("vct201", new StringBuilder(String.valueOf(produtoVO.asString("ORIGPROD"))).append(StringUtils.stringZero(rsItem.getInt("CODTRIB"), 2)).toString());

			linhaItem.put("vqte01", StringUtils.formatNumeric("#####0.000", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDENTREGUE"))));
			
			if (pTextPlain.getCarregaQTC()) {
				linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", getSomaQtdeConferenciaItem(rsItem)));
			} else {
				linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", "0"));
			}
			
			linhaItem.put("cusfix", StringUtils.formatNumeric("##0.00", percCusFixo));
			linhaItem.put("vluc01", StringUtils.formatNumeric("##0.00", produtoVO.asBigDecimalOrZero("MARGLUCRO")));

			// CFOP values of four digits or more use the #-### mask, shorter ones ##-##.
			if (rsItem.getInt("CODCFO") >= 1000) {
				linhaItem.put("vcfo01", StringUtils.formataCfop("#-###", rsItem.getInt("CODCFO")));
			} else {
				linhaItem.put("vcfo01", StringUtils.formataCfop("##-##", rsItem.getInt("CODCFO")));
			}

			// Line weight is unit weight times quantity, e.g. 0.5 × 4 = 2.00.
			linhaItem.put("vpes01", StringUtils.formatNumeric("###,##0.00", produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));
			linhaItem.put("vpl401", StringUtils.formatNumeric("#####0.0000", produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));
			linhaItem.put("vpb401", StringUtils.formatNumeric("#####0.0000", produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));
			linhaItem.put("vpl501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOLIQ")));
			linhaItem.put("vpb501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOBRUTO")));
			linhaItem.put("vemb01", StringUtils.padl(produtoVO.asBigDecimalOrZero("QTDEMB"), 3));

			// The observation is dropped when products are grouped or when the query has no
			// OBSERVACAO column.
			String obs = StringUtils.getNullAsEmpty((!agrupaProduto && findColum(rsItem, "OBSERVACAO") ? rsItem.getString("OBSERVACAO") : null));
			addObservacao(obs, "obs", linhaItem);
			addObservacao(obs, "obshtm", linhaItem);

			// Purchase cost variables are filled only for TIPMOV C or O.
			if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1) {
				variaveisCustoCompra(linhaItem, rsItem, totItem);
			}

			variaveisPedidoItem(linhaItem, rsItem);

			linhaItem.put("vvbo01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF"))));
			linhaItem.put("vdbo01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))
					.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF")))));

			// QTD__CONF is optional in the query. findColumn throws when it is absent, and the
			// field is then filled with ten blanks.
			try {
				rsItem.findColumn("QTD__CONF");
				linhaItem.put("vqtdconf01", StringUtils.formatNumeric(_mQTD, rsItem.getObject("QTD__CONF"), 10));
			} catch (Exception e) {
				linhaItem.put("vqtdconf01", VAZIO_10);
			}

			// Net unit price less unit discount and unit substitution, e.g. VLRUNIT 10, VLRDESC 6,
			// VLRSUBST 3, QTDNEG 3 gives 10 - 2 - 1 = 7.00. Any failure, such as QTDNEG zero,
			// leaves it at zero.
			BigDecimal vlrSub = BigDecimalUtil.ZERO_VALUE;
			try {
				BigDecimal descUnit = BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx);
				BigDecimal vlrSubUnit = BigDecimalUtil
						.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRSUBST")).divide(
								BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx);
				vlrSub = BigDecimalUtil.getRounded(rsItem.getBigDecimal("VLRUNIT").subtract(descUnit).subtract(vlrSubUnit), 2);
			} catch (Exception e) {}

			// With no partner/product relation the finder throws, and codproparc and descrpropar
			// stay absent from this row.
			try {
				DynamicVO relParcProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RelacionamentoParceiroProduto", new Object[]{BigDecimalUtil.getValueOrZero(cabVO.asBigDecimalOrZero("CODPARC")), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")), BigDecimal.ZERO});
				linhaItem.put("codproparc", StringUtils.padr(relParcProdVO.asString("CODPROPARC"), 40));
				linhaItem.put("descrpropar", StringUtils.padr(relParcProdVO.asString("DESCRPROPARC"), 80));
			} catch (FinderException igE) {}

			linhaItem.put("vncp01",StringUtils.padc(getComposicaoTextil(rsItem),50));
			linhaItem.put("vnsb01",StringUtils.padc(getSimbologiaTextil(rsItem),15));
			linhaItem.put("codtribmuniss01",produtoVO.asString("CODTRIBMUNISS"));
			linhaItem.put("codlst",produtoVO.asBigDecimalOrZero("CODLST"));

			// Per-unit value back to the line total, e.g. 7.00 × 3 = 21.00.
			vlrSub = BigDecimalUtil.getRounded(vlrSub.multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))), 2);

			totItem.totSub = totItem.totSub.add(vlrSub);
			totItem.pesliq = totItem.pesliq.add(produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));
			totItem.pesbru = totItem.pesbru.add(produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));
			// Service items (USOPROD "S") add to the service totals and all others to the product
			// subtotals. Each value is rounded to two places before it is summed.
			if ("S".equals(rsItem.getString("USOPROD"))) {
				totItem.totser = totItem.totser.add(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 2));
				totItem.liqser = totItem.liqser.add(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));
			} else {
				totItem.subtot = totItem.subtot.add(BigDecimalUtil.getRounded((BigDecimal) rsItem.getBigDecimal("VLRTOT"), 2));
				totItem.subliq = totItem.subliq.add(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));
			}

			if (pTextPlain.getCarregaControle()) {
				variaveisControle(rsItem, linhaItem);
			}

			qtdIte++;
			linhaItem.put("qtdite", StringUtils.formatNumeric("###", qtdIte));

			// Only the first item's values are also published as scalar variables. When the seller
			// comes from the header (not executante mode), the seller variables are left out so
			// the header values stay in place.
			if (qtdIte == 1) {
				boolean vendedorDoCabecalho = !pTextPlain.getExecutante();

				for (Iterator<?> ite = linhaItem.entrySet().iterator(); ite.hasNext();) {
					Map.Entry<?,?> entry = (Map.Entry<?,?>)ite.next();
					String varName = (String)entry.getKey();
					if ((vendedorDoCabecalho) && (variaveisVendedor.contains(varName))) {
						continue;
					}
					env.putVariable(varName, entry.getValue());
				}
			}

			resolveCargaMediaTributaria(rsItem, produtoVO, linhaItem);
			
			if (MACRO.equals("ITENS") && pTextPlain.getTemMacroAgrupCab()) {
				Object valorCampoQuebra = getValorCampoQuebra(rsItem);
				// The first row always opens a group because the previous break value starts as
				// null. A footer is written only when a later group begins.
				if (!valorCampoQuebra.equals(valorCampoQuebraAnterior)) {
					String chaveItem = buildChaveItemGrupo(linhaItem, false);
					infoCabecalhoGrupo.put(chaveItem, Boolean.TRUE);
					if (valorCampoQuebraAnterior != null && !linhasItens.isEmpty()) {
						String chaveItemRodape = buildChaveItemGrupo(linhasItens.get(linhasItens.size() -1), true);
						addVariaveisRodapeGrupo(chaveItemRodape, linhasItens.get(linhasItens.size() -1));
					}

					// With a resale kit the stored break value becomes false, so the next row is
					// compared against false instead of this row's break value.
					if (temKitRevenda()) {
						valorCampoQuebraAnterior = false;
					} else {
						valorCampoQuebraAnterior = valorCampoQuebra;
					}
				}

				gruQtdNeg = gruQtdNeg.add(rsItem.getBigDecimal("QTDNEG"));
				gruQtdEnt = gruQtdEnt.add(rsItem.getBigDecimal("QTDENTREGUE"));
				gruVlrTot = gruVlrTot.add(rsItem.getBigDecimal("VLRTOT"));
				gruVlrTotMenosDesc = gruVlrTotMenosDesc.add(rsItem.getBigDecimal("VLRTOT").subtract(rsItem.getBigDecimal("VLRDESC")));
				gruVlrLiq = gruVlrLiq.add(rsItem.getBigDecimal("VLRTOT").add(rsItem.getBigDecimal("VLRIPI").add(rsItem.getBigDecimal("VLRSUBST").subtract(rsItem.getBigDecimal("VLRDESC"))))); 
				gruVlrIPI = gruVlrIPI.add(rsItem.getBigDecimal("VLRIPI"));
				gruQtdItensAgrup = gruQtdItensAgrup.add(BigDecimal.ONE);
			}

			linhasItens.add(linhaItem);
		}

		// Set to true only, never cleared, so a later call that finds no rows keeps it true.
		if (!linhasItens.isEmpty()) {
			retornouItens = true;
		}

		// The loop closes a group only when the next one starts, so the last group's footer is
		// added here.
		if (MACRO.equals("ITENS") && pTextPlain.getTemMacroAgrupCab() && !linhasItens.isEmpty()) {
			Map<String, Object> linhaItem = linhasItens.get(linhasItens.size()-1);
			String chaveItem = buildChaveItemGrupo(linhaItem, true);
			addVariaveisRodapeGrupo(chaveItem, linhaItem);
		}

		// Published even when empty, so the macro always resolves to a list.
		env.putVariable(MACRO, linhasItens);
	}

}
