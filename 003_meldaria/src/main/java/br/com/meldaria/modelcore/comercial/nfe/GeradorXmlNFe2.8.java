package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Builds the prod group of one NF-e/NFC-e item from the grouped item, its product, and the partner
 * loaded on this instance. Running totals are added to totaisItens.
 */
public class GeradorXmlNFe2 {
	/**
	 * Quantities use up to 4 decimals, vProd exactly 2, unit values up to 10, with no grouping.
	 */
	private static final DecimalFormat dfValor0_en = new DecimalFormat("###########.####", DS_POINT);
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########", DS_POINT);
	private boolean paramVLRPRODSEMPIS;
	private boolean paramVLRPRODSEMINSS;
	private int paramComprimentoDescrProd;
	private boolean paramUsaDescricaoNFE;
	private boolean paramDivideVlrTotQtdNeg;
	private boolean paramUsaCodVolParc;
	private NativeSql queTGFCAB;
	private NativeSql queINSSRetido;
	private ResultSet rsetTGFCAB;
	private DynamicVO parceiroVO;
	private DynamicVO produtoVO;
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
	private Set cacheKit_PA;
	private boolean temValorLiquidoItemNfe;
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private TotaisItens totaisItens;
	private boolean homologacao;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private int numeroItem;
	private int tipoImpItensNota;
	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;
	private int versaoNFe;

	private Element gerarDadosDoProduto() throws Exception {
		Element prod = new Element("prod");

		String cProd = this.iteAgrupada.getString("PRODUTONFE");
		// Falls back to the internal product code when no NF-e code is set.
		if (StringUtils.isEmpty(cProd)) {
			cProd = String.valueOf(this.produtoVO.asBigDecimalOrZero("CODPROD"));
		}

		XMLUtils.addContentElement(prod, "cProd", cProd);

		String cEAN = StringUtils.getNullAsEmpty(this.iteAgrupada.getString("GTINNFE"));
		if (StringUtils.isEmpty(cEAN)) {
			cEAN = "";
		}
		XMLUtils.addContentElement(prod, "cEAN", cEAN);

		String descrProd = this.produtoVO.asString("DESCRPROD");
		if (this.paramUsaDescricaoNFE) {
			String descrProdNFE = StringUtils.getEmptyAsNull(this.produtoVO.asString("DESCRPRODNFE"));

			if (descrProdNFE != null) {
				descrProd = descrProdNFE;
			}
		}
		// Truncation runs before special characters are removed, so the result can be shorter than
		// the limit.
		if (this.paramComprimentoDescrProd > 0) {
			descrProd = StringUtils.secureSubstring(descrProd, 0, this.paramComprimentoDescrProd);
		}
		descrProd = NFeUtils.removeCaracteresEspeciais(descrProd);
		// Replaces only the first item's description, after truncation and character removal, so
		// the fixed text is never cut.
		if ((this.ehNFCe) && (this.homologacao) && (this.numeroItem == 1)) {
			descrProd = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		}
		XMLUtils.addContentElement(prod, "xProd", descrProd);

		DynamicVO ipiVO = null;
		if (this.produtoVO.asBigDecimal("CODIPI") != null) {
			ipiVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
					this.produtoVO.asBigDecimal("CODIPI"));
		}
		addNcmTo(prod, ipiVO);
		// From version 600, ST control data and cBenef (zero-padded to 10) are written; earlier
		// versions write only CEST.
		if (this.versaoNFe >= 600) {
			addInformacoesControleST(prod);
			if (StringUtils.isNotEmpty(this.iteAgrupada.getString("CODBENEFNAUF"))) {
				XMLUtils.addContentElement(prod, "cBenef",
						StringUtils.stringZero(ComercialNFEUtils.trocaCaracterPorEspaco(this.iteAgrupada.getString("CODBENEFNAUF")), 10));
			}
		} else {
			addCestTo(prod);
		}
		addExtIpiTo(prod, ipiVO);
		XMLUtils.addContentElement(prod, "CFOP",
				StringUtils.stringZero(Integer.valueOf(this.iteAgrupada.getInt("CODCFO")), 4));

		XMLUtils.addContentElement(prod, "uCom",
				StringUtils.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(this.infTmpXmlNFe.codigoVolume)).trim());

		BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");

		DynamicVO unidAltTributVO = this.cacheUnidadesAlternativasTributacao.get(codigoProduto);

		String ceanTrib = StringUtils.getNullAsEmpty(this.iteAgrupada.getString("GTINTRIBNFE"));
		if (StringUtils.isEmpty(ceanTrib)) {
			// GTINTRIBNFE wins. Otherwise the product's REFERENCIA is used for TIPGTINNFE 2
			// without an alternative unit, and the unit's CODBARRA for TIPGTINNFE 3 with one. In
			// all other cases the value is empty.
			if (unidAltTributVO == null) {
				if (this.produtoVO.asInt("TIPGTINNFE") == 2) {
					ceanTrib = this.produtoVO.asString("REFERENCIA");
				}
			} else if (unidAltTributVO.asInt("TIPGTINNFE") == 3) {
				ceanTrib = unidAltTributVO.asString("CODBARRA");
			}
		}

		double vDesc = 0.0D;

		String codigoVolume = StringUtils.getNullAsEmpty(this.infTmpXmlNFe.codigoVolume).trim();
		double qtdNeg = this.infTmpXmlNFe.qtdNeg;
		double valorUnitario = this.infTmpXmlNFe.valorUnitario;
		// vProd is taken here from the commercial values, before any alternative unit replaces
		// qtdNeg and valorUnitario, so it stays the reference for the rounding check below.
		double vProd = qtdNeg * valorUnitario;
		double vUnTrib = this.infTmpXmlNFe.valorUnitario;
		if (unidAltTributVO != null) {
			codigoVolume = StringUtils.getNullAsEmpty(unidAltTributVO.asString("CODVOL")).trim();
			double qtdadeUnidAlternativa = unidAltTributVO.asDouble("QUANTIDADE");
			if (!this.infTmpXmlNFe.codigoVolume.equals(unidAltTributVO.asString("CODVOL"))) {
				qtdNeg = this.iteAgrupada.getDouble("QTDNEG");
				valorUnitario = this.iteAgrupada.getDouble("VLRUNIT");
				// "D" multiplies the quantity and divides the unit value by QUANTIDADE; any other
				// value does the reverse, so the item total is kept.
				if ("D".equals(unidAltTributVO.asString("DIVIDEMULTIPLICA"))) {
					qtdNeg *= qtdadeUnidAlternativa;
					valorUnitario /= qtdadeUnidAlternativa;
				} else {
					qtdNeg /= qtdadeUnidAlternativa;
					valorUnitario *= qtdadeUnidAlternativa;
				}
				qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 4);
				valorUnitario = BigDecimalUtil.getRoundedDouble(valorUnitario, 4);
				vUnTrib = valorUnitario;

				// recalcula o valor unitario tributavel quando o arredondamento gera diferenca no total
				double vlrTotTrib = BigDecimalUtil.getRoundedDouble(qtdNeg * valorUnitario, 4);
				double vlrDiffArrendonamento = BigDecimalUtil.getRoundedDouble(vlrTotTrib - vProd, 4);
				if (Math.abs(vlrDiffArrendonamento) > 0.01D) {
					vUnTrib = BigDecimalUtil.getRoundedDouble(vProd / qtdNeg, 10);
				}
			}
		}
		String codigoSuframa = StringUtils.getEmptyAsNull(this.parceiroVO.asString("ComplementoParc.CODSUFRAMA"));

		GeradorXmlNFe2.ImpostoItem impostoICMS = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
		boolean temDesoneracao = (impostoICMS != null) && (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0)
				&& (impostoICMS.VLRREPRED > 0.0D);
		if (this.temValorLiquidoItemNfe) {
			if (temDesoneracao) {
				// With desoneration, vProd is net of the discount only. The relieved value goes to
				// vDesc, except on version 3, and always to totalRepRedDesoneracao.
				vProd = this.iteAgrupada.getDouble("VLRTOT") - this.iteAgrupada.getDouble("VLRDESC");
				if (this.ehVersaoNFe3) {
					vDesc = 0.0D;
				} else {
					vDesc = this.infTmpXmlNFe.vlrRepRed;
				}
				this.totaisItens.totalRepRedDesoneracaoDesc += vDesc;
				this.totaisItens.totalRepRedDesoneracao += this.infTmpXmlNFe.vlrRepRed;
			} else {
				// Without desoneration, the discount and vlrRepRed are taken out of vProd. A
				// negative sum is an addition, counted in totaisItens.produtos, and vDesc is
				// always reported as zero.
				vProd = this.iteAgrupada.getDouble("VLRTOT") - this.iteAgrupada.getDouble("VLRDESC")
						- this.infTmpXmlNFe.vlrRepRed;
				vDesc = this.iteAgrupada.getDouble("VLRDESC") + this.infTmpXmlNFe.vlrRepRed;
				if (vDesc < 0.0D) {
					double vlrAcrescimo = Math.abs(vDesc);
					this.totaisItens.produtos += vlrAcrescimo;
				}
				vDesc = 0.0D;
			}
			if ((this.paramVLRPRODSEMPIS) && (codigoSuframa != null)) {
				GeradorXmlNFe2.TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(this.iteAgrupada.getInt("SEQUENCIA"));

				vProd -= totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS;

				// This write-back also changes vUnCom, which is read from infTmpXmlNFe after this
				// block.
				this.infTmpXmlNFe.valorUnitario = (valorUnitario = vProd / qtdNeg);
			}
			if ((this.ehVersaoNFe3) && (this.paramVLRPRODSEMINSS) && this.parceiroVO.asBoolean("CALCINSS")
					&& ("P".equals(this.parceiroVO.asString("CLASSIFICMS")))) {
				double vlrINSSRetido = buscaINSSRetidoItem(this.iteAgrupada.getInt("NUNOTA"),
						this.iteAgrupada.getInt("SEQUENCIA"));
				if (vlrINSSRetido > 0.0D) {
					this.totaisItens.totalINSSRetido += vlrINSSRetido;

					vProd -= vlrINSSRetido;

					this.infTmpXmlNFe.valorUnitario = (valorUnitario = vProd / qtdNeg);

					vUnTrib = this.infTmpXmlNFe.valorUnitario;
				}
			}
		} else {
			vProd = this.iteAgrupada.getDouble("VLRTOT");
			// In gross mode, vProd stays VLRTOT and vlrRepRed joins the discount unless it is a
			// desoneration. A negative discount is moved into vProd as an addition.
			vDesc = this.iteAgrupada.getDouble("VLRDESC") + (temDesoneracao ? 0.0D : this.infTmpXmlNFe.vlrRepRed);
			if (temDesoneracao) {
				this.totaisItens.totalRepRedDesoneracaoDesc = BigDecimalUtil
						.addDouble(this.totaisItens.totalRepRedDesoneracaoDesc, this.infTmpXmlNFe.vlrRepRed);
			}
			if (vDesc < 0.0D) {
				double vlrAcrescimo = Math.abs(vDesc);
				vProd += vlrAcrescimo;
				vDesc = 0.0D;
				this.totaisItens.produtos += vlrAcrescimo;
			}
		}
		double vUnCom = this.infTmpXmlNFe.valorUnitario;

		// Both quantities must be positive, because vProd is divided by each of them below.
		if ((this.paramDivideVlrTotQtdNeg) && (this.infTmpXmlNFe.qtdNeg > 0.0D) && (qtdNeg > 0.0D)) {
			boolean calculou = false;

			String strVlrUnit = dfValor10_en.format(vUnCom);
			double vUnComAux = vUnCom;
			// Counts the decimals of the formatted unit value, e.g. "12.5" gives 1. With no point,
			// indexOf returns -1, so pos is 0 and decimais is 0.
			int pos = strVlrUnit.indexOf(".") + 1;
			int decimais = pos == 0 ? 0 : strVlrUnit.length() - pos;

			double diferenca = Math.abs(
					BigDecimalUtil.truncate(
							BigDecimalUtil.getRoundedDouble(vUnComAux * this.infTmpXmlNFe.qtdNeg, 2) - vProd,
							2).doubleValue());
			// At the 10-decimal limit with a remaining difference, step back to 9 so the loop
			// still runs once and the values are recalculated.
			if ((decimais >= 10) && (diferenca >= 0.01D)) {
				decimais = 9;
			}
			// aumenta as casas decimais do valor unitario ate o limite de 10
			while ((decimais >= 0) && (decimais < 10) && (diferenca >= 0.01D)) {
				calculou = true;

				decimais++;

				vUnComAux = BigDecimalUtil.truncate(vProd / this.infTmpXmlNFe.qtdNeg, decimais).doubleValue();
			}
			if (calculou) {
				// vUnCom and vUnTrib share the decimal count found above.
				vUnCom = BigDecimalUtil.getRoundedDouble(vProd / this.infTmpXmlNFe.qtdNeg, decimais);
				vUnTrib = BigDecimalUtil.getRoundedDouble(vProd / qtdNeg, decimais);
			}
		}
		if ((this.paramUsaCodVolParc) && (!StringUtils.isEmpty(this.iteAgrupada.getString("CODVOLPARC")))) {
			// If the tributable unit is still the item's own unit, the partner's code CODVOLPARC
			// replaces it; otherwise it is mapped by partner.
			if (codigoVolume.equals(this.iteAgrupada.getString("CODVOL"))) {
				codigoVolume = this.iteAgrupada.getString("CODVOLPARC");
			} else {
				codigoVolume = getCodigoVolumePorParceiro(codigoVolume);
			}
		}
		codigoVolume = NFeUtils.removeCaracteresEspeciais(codigoVolume);

		// itens de kit sao informados com quantidades e valores zerados
		if ((this.tipoImpItensNota == 2) && (ehKit(this.iteAgrupada.getInt("SEQUENCIA")))) {
			XMLUtils.addContentElement(prod, "qCom", "0");

			XMLUtils.addContentElement(prod, "vUnCom", "0");

			XMLUtils.addContentElement(prod, "vProd", "0");

			XMLUtils.addContentElement(prod, "cEANTrib", ceanTrib);

			XMLUtils.addContentElement(prod, "uTrib", codigoVolume);

			XMLUtils.addContentElement(prod, "qTrib", "0");

			XMLUtils.addContentElement(prod, "vUnTrib", "0");
		} else {
			XMLUtils.addContentElement(prod, "qCom", dfValor0_en.format(this.infTmpXmlNFe.qtdNeg));

			XMLUtils.addContentElement(prod, "vUnCom", dfValor10_en.format(vUnCom));

			XMLUtils.addContentElement(prod, "vProd", dfValor2_en.format(vProd));

			XMLUtils.addContentElement(prod, "cEANTrib", ceanTrib);

			XMLUtils.addContentElement(prod, "uTrib", codigoVolume);

			XMLUtils.addContentElement(prod, "qTrib", dfValor0_en.format(qtdNeg));

			XMLUtils.addContentElement(prod, "vUnTrib", dfValor10_en.format(vUnTrib));
		}
		adicionaImpostosProporcionais(prod, vDesc);

		boolean ehServico = "S".equals(this.produtoVO.asString("USOPROD"));

		String indTot = "1";
		// Service items with CODTRIB 41 are left out of the product total on NF-e but not on
		// NFC-e; the service total is moved to servIssQn in both cases.
		if ((ehServico) && (this.totaisItens.servicos > 0.0D) && (this.iteAgrupada.getInt("CODTRIB") == 41)) {
			if (!this.ehNFCe) {
				indTot = "0";
			}
			this.totaisItens.servIssQn = this.totaisItens.servicos;
		}
		if ((this.tipoImpItensNota == 2) && (ehKit(this.iteAgrupada.getInt("SEQUENCIA")))) {
			indTot = "0";
		}
		XMLUtils.addContentElement(prod, "indTot", indTot);

		adicionarTagExportacao(prod);

		adicionarInformacoesImportacao(prod);

		adicionaInformacoesPedido(prod);

		addInfosFichaConteudoImportacoes(prod);

		if (this.versaoNFe >= 600) {
			Element informacoesRastreamento = gerarInformacoesRastreamento();
			if (informacoesRastreamento != null) {
				prod.addContent(informacoesRastreamento);
			}
		}
		Element informacoesVeiculosNovos = gerarInformacoesVeiculosNovos();
		if (informacoesVeiculosNovos != null) {
			prod.addContent(informacoesVeiculosNovos);
		}
		Element informacoesMedicamento = gerarInformacoesMedicamento();
		if (informacoesMedicamento != null) {
			prod.addContent(informacoesMedicamento);
		}

		Element informacoesCombustivel = gerarInformacoesCombustivel();
		if (informacoesCombustivel != null) {
			prod.addContent(informacoesCombustivel);
		}

		return prod;
	}

	private void adicionarTagExportacao(Element prod) throws Exception {
		String codCfop = StringUtils.stringZero(Integer.valueOf(this.iteAgrupada.getInt("CODCFO")), 4);

		boolean paramAddTagExport = MGECoreParameter.getParameterAsBoolean("mgecom.insert.tag.detexport.xml.nfe");
		if (paramAddTagExport) {
			// The CFOP is zero-padded to four digits, so this substring test matches only 3503 and
			// 7501; the same holds for 7127 and 7211 below.
			if ("3503-7501".indexOf(codCfop) > -1) {
				ResultSet rsVar = null;
				try {
					NativeSql queVar = new NativeSql(this.jdbc);
					queVar.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFVAR.sql");
					queVar.appendSql(findAppendTypeMovTagExport(this.rsetTGFCAB, this.queTGFCAB));
					queVar.appendSql("ORDER BY CABO.NUMNOTA ");

					queVar.setNamedParameter("NUNOTA", this.iteAgrupada.getBigDecimal("NUNOTA"));
					queVar.setNamedParameter("SEQUENCIA", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
					rsVar = queVar.executeQuery();
					while (rsVar.next()) {
						Element detExport = new Element("detExport");

						String nDraw = rsVar.getString("NROATOCONCDRAW");
						boolean nDrawNotEmpty = !StringUtils.isEmpty(nDraw);
						if (nDrawNotEmpty) {
							XMLUtils.addContentElement(detExport, "nDraw", nDraw);
						}
						Element exportInd = new Element("exportInd");

						String nRE = rsVar.getString("NROREGEXPORT");
						boolean nRENotEmpty = !StringUtils.isEmpty(nRE);

						String qExport = rsVar.getString("QTDATENDIDA");
						boolean qExportNotEmpty = !StringUtils.isEmpty(qExport);

						boolean hasExportInd = false;
						// exportInd is written only when nRE, qExport and chNFe are all present.
						// detExport is added only if it holds nDraw or exportInd.
						if ((nRENotEmpty) && (qExportNotEmpty)) {
							String chNFe = rsVar.getString("CHAVENFE");

							hasExportInd = !StringUtils.isEmpty(chNFe);
							if (hasExportInd) {
								XMLUtils.addContentElement(exportInd, "nRE", nRE);

								XMLUtils.addContentElement(exportInd, "chNFe", chNFe);

								XMLUtils.addContentElement(exportInd, "qExport", qExport);

								detExport.addContent(exportInd);
							}
						}
						if ((nDrawNotEmpty) || (hasExportInd)) {
							prod.addContent(detExport);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsVar);
				}
			} else if ("7127-7211".indexOf(codCfop) > -1) {
				ResultSet rsDrawBack = null;
				try {
					NativeSql queDrawBack = new NativeSql(this.jdbc);
					queDrawBack.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFDRAW.sql");
					queDrawBack.setNamedParameter("NUNOTA", this.iteAgrupada.getBigDecimal("NUNOTA"));
					queDrawBack.setNamedParameter("SEQUENCIA", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
					rsDrawBack = queDrawBack.executeQuery();

					while (rsDrawBack.next()) {
						String nDraw = rsDrawBack.getString("NROATOCONCDRAW");

						if (StringUtils.isNotEmpty(nDraw)) {
							Element detExport = new Element("detExport");

							XMLUtils.addContentElement(detExport, "nDraw", nDraw);

							prod.addContent(detExport);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsDrawBack);
				}
			}
		}
	}

	private String findAppendTypeMovTagExport(ResultSet rsetTGFCAB, NativeSql queTGFCAB) throws Exception {
		ResultSet rsCab = null;

		String tipMov = null;
		// Reads TIPMOV from the current row of the open header result set; only without one is the
		// header query run.
		if (rsetTGFCAB != null) {
			tipMov = rsetTGFCAB.getString("TIPMOV");
		} else {
			queTGFCAB.setNamedParameter("NUNOTA", this.iteAgrupada.getBigDecimal("NUNOTA"));
			rsCab = queTGFCAB.executeQuery();
			if (rsCab.next()) {
				tipMov = rsCab.getString("TIPMOV");
			}
		}
		StringBuilder sbAppend = new StringBuilder();
		// With no TIPMOV the filter is empty, so every linked row is read. Sales only read origins
		// C or N, and returns only origin V.
		if (tipMov != null) {
			if ("V".equals(tipMov)) {
				sbAppend.append(" AND CABO.TIPMOV IN ('C', 'N')");
			} else if ("D".equals(tipMov)) {
				sbAppend.append(" AND CABO.TIPMOV = 'V'");
			}
			sbAppend.append(" AND (VAR.NROATOCONCDRAW IS NOT NULL");
			sbAppend.append(" OR VAR.NROREGEXPORT IS NOT NULL)");
		}

		return sbAppend.toString();
	}

	private double buscaINSSRetidoItem(int nunota, int sequencia) throws Exception {
		this.queINSSRetido.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota));
		this.queINSSRetido.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(sequencia));

		ResultSet rset = this.queINSSRetido.executeQuery();

		double valorInss = 0.0D;
		// Only the first row is used; with no row the retained INSS is zero.
		if (rset.next()) {
			valorInss = rset.getDouble("VALOR");
		}
		rset.close();

		return valorInss;
	}

	private void addInfosFichaConteudoImportacoes(Element prod) throws Exception {
		String codfci = this.produtoVO.asString("CODFCI");

		String origProd = this.iteAgrupada.getString("ORIGPROD");
		// nFCI is written only for origins 3, 5 and 8 with a filled code other than "PENDENTE".
		if ((StringUtils.getEmptyAsNull(codfci) != null) && (!"PENDENTE".equals(codfci))
				&& (StringUtils.getEmptyAsNull(origProd) != null)
				&& (Arrays.asList(new String[] { "3", "5", "8" }).contains(origProd))) {
			XMLUtils.addContentElement(prod, "nFCI", codfci.toUpperCase());
		}
	}

	private boolean ehKit(int sequencia) {
		// The int is boxed to Integer, so the set must hold Integer sequences to match.
		return this.cacheKit_PA.contains(sequencia);
	}

	private static class TotalPIS_COFINS {
		double PIS;
		double COFINS;
	}
}
