package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import org.brazilutils.br.uf.UF;
import org.jdom.Element;

public class GeradorXmlCFe {

	private static final String SQL_TGFIMN = "sql/GeradorXmlCFe_queTGFIMN.sql";

	private static final String ISSRETIDO_SIM = "S";

	/**
	 * The fixed pattern with point symbols writes no grouping separator and always two decimals,
	 * for example 1234.5 becomes "1234.50".
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", GeradorXmlCFe.DS_POINT);

	private String paramSEPINFORMDANFE;
	private boolean paramImprimeInfoAdProdAgrup;

	private NativeSql queTGFSEM;
	private NativeSql queTGFIMN;

	private ResultSet rsetTGFCAB;

	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private TotaisItens totaisItens;

	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

	private TotaisItem totaisItem;

	private GeradorXmlCFe.ImpostosRetidos impostosRetidos;

	private GeradorXmlCFe.ImpostosNaoRetidos impostosNaoRetidos;

	private boolean ehVersaoNFe3 = false;

	private Element addIcmsStCombustivel() throws Exception {
		Element icms = new Element("ICMSST");

		String origemProduto = infTmpXmlNFe.origProd;

		XMLUtils.addContentElement(icms, "orig", origemProduto);
		XMLUtils.addContentElement(icms, "CST", Integer.valueOf(60));

		// The ST base and value come from the previous-ST columns when the destination indicator
		// is "2", and from the destination-UF columns otherwise.
		if ("2".equals(getIndicadorDestinoOperacao(this.iteAgrupada.getInt("CODCFO")))) {
			XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("BASESUBSTITANT")));
		} else {
			XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("BASESTUFDEST")));
		}

		// Null amounts count as zero so the pST calculation always gets numbers.
		final BigDecimal vbcst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASESUBSTITANT"));
		final BigDecimal vicmsst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRSUBSTANT"));

		XMLUtils.addContentElement(icms, "pST", calculaPercentualpSTAnt(vicmsst, vbcst, false));

		final BigDecimal vlrIcmsSubstituto = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));

		XMLUtils.addContentElement(icms, "vICMSSubstituto", dfValor2_en.format(vlrIcmsSubstituto));

		// 60 - ICMS ST Retido
		if ("2".equals(getIndicadorDestinoOperacao(this.iteAgrupada.getInt("CODCFO")))) {
			XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("VLRSUBSTANT")));
		} else {
			XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("VLRICMSUFDEST")));
		}

		addValoresStFcpInternoAnterior(icms);

		XMLUtils.addContentElement(icms, "vBCSTDest", dfValor2_en.format(this.iteAgrupada.getDouble("BASESTUFDEST")));
		XMLUtils.addContentElement(icms, "vICMSSTDest", dfValor2_en.format(this.iteAgrupada.getDouble("VLRICMSUFDEST")));

		addValoresIcmsEfetivo(icms);

		return icms;
	}

	private void addPisTo(Element imposto) throws Exception {
		Element pis = gerarImpostoFederal("PIS");

		if (pis.getChildren().isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01568",
					new Exception(
							"Nota não possui informações sobre PIS, e esta informação é obrigatória para NFe. (Nro único ="
									+ this.rsetTGFCAB.getInt("NUNOTA") + ")"));

		}
		imposto.addContent(pis);
	}

	private void addCofinsTo(Element imposto) throws Exception {
		Element cofins = gerarImpostoFederal("COFINS");

		if (cofins.getChildren().isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01569",
					new Exception(
							"Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFe. (Nro único ="
									+ this.rsetTGFCAB.getInt("NUNOTA") + ")"));

		}
		imposto.addContent(cofins);
	}

	private void addIssqnProdutoTo(Element imposto, DynamicVO produtoVO) throws Exception {
		ImpostoItem tgfdin = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 4);

		boolean ehServico = "S".equals(produtoVO.asString("USOPROD"));

		// Only products with USOPROD "S" get an ISSQN group; for any other product nothing is
		// added.
		if (ehServico) {
			if (!UF.DF.getSigla().equals(empresaVO.asString("Cidade.UnidadeFederativa.UF"))) {
				JapeSession.putProperty("xml.enviado.com.produto.uf.diferente.de.df",
						produtoVO.asBigDecimalOrZero("CODPROD"));
			}

			this.totaisItens.temServico = true;
			// Cleared first so that vISSQN is 0 when there is no code 4 tax row, or when ISS is
			// retained in version 3.
			this.impostosNaoRetidos.clearImpostosPorItem();

			// In version 3, ISS retained on the note is kept out of the non-retained totals.
			if (tgfdin != null
					&& (!ehVersaoNFe3 || ((ehVersaoNFe3) && !ISSRETIDO_SIM.equals(this.rsetTGFCAB.getString("ISSRETIDO"))))) {
				this.impostosNaoRetidos.setvIssItemAndAddTot(tgfdin.valor);
			}

			Element issqn = new Element("ISSQN");

			XMLUtils.addContentElement(issqn, "vBC", dfValor2_en.format((tgfdin == null ? 0.0 : tgfdin.baseReduzida)));
			XMLUtils.addContentElement(issqn, "vAliq", dfValor2_en.format((tgfdin == null ? 0.0 : tgfdin.aliquota)));
			XMLUtils.addContentElement(issqn, "vISSQN", dfValor2_en.format(this.impostosNaoRetidos.vIssSeq));

			// Retained ISS is read from impostosRetidos as it stands, so
			// buildImpostosRetidoNota(true) must already have run for this item, or the previous
			// item's value is added.
			this.totaisItem.valorTotalTributos += this.impostosNaoRetidos.vIssSeq + this.impostosRetidos.vIssSeq;

			BigDecimal codMunFis = BigDecimal.ZERO;

			int codCid = NFeUtils.getCidadeServico(this.rsetTGFCAB.getInt("CODCID"), this.empresaVO.asInt("CODCID"),
					this.parceiroVO.asInt("CODCID"), this.tipoOperacaoVO.asString("ATUALLIVISS"),
					this.rsetTGFCAB.getString("ISSRETIDO"));

			// A city code of 0 or less leaves cMunFG as 0.
			if (codCid > 0) {
				DynamicVO cidadeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
						new Object[] { Integer.valueOf(codCid) });
				codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
			}

			// The list-of-services code comes first from the item's tax row, then from TGFSEM for
			// product and company, then from the product. A zero from TGFSEM counts as absent.
			BigDecimal codLST = null;
			if (tgfdin != null && tgfdin.codLST != null) {
				codLST = tgfdin.codLST;
			} else {
				codLST = getCodLstTGFSEM(produtoVO.asBigDecimal("CODPROD"), this.empresaVO.asBigDecimal("CODEMP"));
				if (BigDecimalUtil.getValueOrZero(codLST).intValue() == 0) {
					codLST = produtoVO.asBigDecimal("CODLST");
				}
				
			}

			XMLUtils.addContentElement(issqn, "cMunFG", codMunFis);

			// A service item without any list-of-services code aborts generation with CORE_E01570.
			if (codLST != null) {
				if (ehVersaoNFe3) {
					XMLUtils.addContentElement(issqn, "cListServ", formatListaServico(codLST));

					if (this.impostosRetidos.vIssSeq > 0) {
						XMLUtils.addContentElement(issqn, "vISSRet", dfValor2_en.format(this.impostosRetidos.vIssSeq));
					}

					String indISS = this.tipoOperacaoVO.asString("CODNATOPERISS");

					// Values 1 to 3 pass through and 4, 5, 6 become 5, 6, 7. Anything else, null
					// included, becomes 2 when no ISS was computed for the item and 1 otherwise.
					if (!"1".equals(indISS) && !"2".equals(indISS) && !"3".equals(indISS)) {
						if ("4".equals(indISS)) {
							indISS = "5";
						} else if ("5".equals(indISS)) {
							indISS = "6";
						} else if ("6".equals(indISS)) {
							indISS = "7";
						} else {
							if ((this.impostosNaoRetidos.vIssSeq == 0) && (this.impostosRetidos.vIssSeq == 0)) {
								indISS = "2";
							} else {
								indISS = "1";
							}
						}
					}

					XMLUtils.addContentElement(issqn, "indISS", indISS);

					if (ehVersaoNFe3) {
						// The service city code is reused when it matches the note's city or
						// either one is 0. Otherwise the note's city is looked up, and cMun is
						// omitted if that city has no CODMUNFIS.
						if ((codCid == this.rsetTGFCAB.getInt("CODCID")) || (codCid == 0)
								|| (this.rsetTGFCAB.getInt("CODCID") == 0)) {
							XMLUtils.addContentElement(issqn, "cMun", codMunFis);
						} else {
							DynamicVO cidadeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
									new Object[] { this.rsetTGFCAB.getBigDecimal("CODCID") });

							if (cidadeVO.asBigDecimalOrZero("CODMUNFIS").compareTo(BigDecimal.ZERO) != 0) {
								XMLUtils.addContentElement(issqn, "cMun", cidadeVO.asBigDecimal("CODMUNFIS"));
							}
						}
					}

					int indIncentivo = ("S"
							.equals(this.empresaVO.asString("EmpresaFinanceiro.INCENTFISCALISSQN")) ? 1 : 2);

					XMLUtils.addContentElement(issqn, "indIncentivo", Integer.valueOf(indIncentivo));
				} else {
					XMLUtils.addContentElement(issqn, "cListServ", codLST);
				}

				int codTribIss = this.iteAgrupada.getInt("CODTRIBISS");

				// cSitTrib is written only outside version 3: CODTRIBISS 6 or 7 gives "I", 1 gives
				// "R", anything else "N".
				if (!ehVersaoNFe3) {
					String cSitTrib = "N";

					if ((codTribIss == 6) || (codTribIss == 7)) {
						cSitTrib = "I";
					} else if (codTribIss == 1) {
						cSitTrib = "R";
					}

					XMLUtils.addContentElement(issqn, "cSitTrib", cSitTrib);
				}

				imposto.addContent(issqn);
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01570", new Exception(
						"O valor do 'Tipo de Serviço' não pode ser nulo. É necessário informá-lo no cadastro de serviço."));
			}
		}
	}

	private BigDecimal getCodLstTGFSEM(BigDecimal codProd, BigDecimal codEmp) throws Exception {
		this.queTGFSEM.setNamedParameter("CODPROD", codProd);
		this.queTGFSEM.setNamedParameter("CODEMP", codEmp);

		ResultSet rset = null;

		try {
			rset = this.queTGFSEM.executeQuery();

			// With no matching row the result is null; only the first row is used.
			if (!rset.next()) {
				return null;
			}

			return rset.getBigDecimal("CODLST");
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * @param isImpPorSequencia se true, somente o ISS retido do item é obtido; caso seja falso, são obtidos os
	 *                          demais impostos retidos da nota.
	 * @throws Exception
	 */
	private void buildImpostosRetidoNota(final boolean isImpPorSequencia) throws Exception {
		// When this returns false, nothing is cleared, and impostosRetidos keeps the values from
		// the previous call.
		if (somaImpRetVlrNota()) {
			// Created once and then reused with reused statements; each call overwrites the named
			// parameters.
			if (this.queTGFIMN == null) {
				this.queTGFIMN = new NativeSql(this.jdbc);
				this.queTGFIMN.loadSql(getClass(), SQL_TGFIMN);
				this.queTGFIMN.setReuseStatements(true);
			}

			this.queTGFIMN.setNamedParameter("NUNOTA", this.rsetTGFCAB.getInt("NUNOTA"));
			if (isImpPorSequencia) {
				this.queTGFIMN.setNamedParameter("SEQUENCIA", this.iteAgrupada.getInt("SEQUENCIA"));
			} else {
				// Sequence 0 is passed when the note-level retained totals are wanted rather than
				// one item's ISS.
				this.queTGFIMN.setNamedParameter("SEQUENCIA", 0);
			}

			// Cleared before the query, so a note with no TGFIMN row yields zeros instead of the
			// prior item's values.
			this.impostosRetidos.clearImpostosPorItem();
			ResultSet rsTGFIMN = null;

			try {
				rsTGFIMN = this.queTGFIMN.executeQuery();

				// Only the first row is read.
				if (rsTGFIMN.next()) {
					if (isImpPorSequencia) {
						this.impostosRetidos.setvIssItemAndAddTot(rsTGFIMN.getDouble("TOTISS"));
					} else {
						this.impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
						this.impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
						this.impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
						this.impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));
						this.impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
						this.impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
						this.impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));
						this.impostosRetidos.setvGilratItemAndAddTot(rsTGFIMN.getDouble("TOTGILRAT"));
						this.impostosRetidos.setvBaseGilratItemAndAddTot(rsTGFIMN.getDouble("TOTBASEGILRAT"));
						this.impostosRetidos.setvSenarItemAndAddTot(rsTGFIMN.getDouble("TOTSENAR"));
						this.impostosRetidos.setvBaseSenarItemAndAddTot(rsTGFIMN.getDouble("TOTBASESENAR"));
					}
				}
			} finally {
				if (rsTGFIMN != null) {
                    rsTGFIMN.close();
                }
			}
		}
	}

	private Element gerarImpostoFederal(String nomeImposto) throws Exception {
		Element tagImposto = new Element(nomeImposto);

		ImpostoItem imposto = null;
		if ("PIS".equals(nomeImposto)) {
			imposto = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 6);
		} else if ("COFINS".equals(nomeImposto)) {
			imposto = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 7);
		} else if ("CSSL".equals(nomeImposto)) {
			imposto = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 9);
		}

		// With no tax row, the element is returned empty, and addPisTo and addCofinsTo treat that
		// as a missing mandatory tax.
		if (imposto == null) {
			return tagImposto;
		}

		// Only the code 6 and code 7 rows add to the item's tax total, so CSSL never does. The sum
		// happens before the CST check, so it stays even when an invalid CST throws below.
		if ((imposto.codigoImposto == 6) || (imposto.codigoImposto == 7)) {
			this.totaisItem.valorTotalTributos += imposto.valor;
		}

		// CST 1 and 2 map to Aliq, 3 to Qtde, and 4 to 9 to NT. The Outr group is 49 to 56, 60 to
		// 67, 70 to 75 and 98 to 99. Any other value throws CORE_E01571.
		switch (imposto.CST) {
		case 1:
		case 2:
			Element nomeImpAliq = new Element(nomeImposto + "Aliq");

			// The rate is stored as a percentage and written as a fraction with four decimals, for
			// example 1.65 becomes "0.0165" and 7.6 becomes "0.0760".
			BigDecimal pPisValue = new BigDecimal(imposto.aliquota);

			String pPisDividido = dfValor4_en
					.format(pPisValue.divide(BigDecimal.valueOf(100L), BigDecimalUtil.MATH_CTX));

			XMLUtils.addContentElement(nomeImpAliq, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpAliq, "vBC", dfValor2_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpAliq, "p" + nomeImposto, pPisDividido);

			tagImposto.addContent(nomeImpAliq);
			break;
		case 3:
			Element nomeImpQtde = new Element(nomeImposto + "Qtde");

			XMLUtils.addContentElement(nomeImpQtde, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpQtde, "qBCProd", dfValor4_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpQtde, "vAliqProd", dfValor4_en.format(imposto.aliquota));
			XMLUtils.addContentElement(nomeImpQtde, "v" + nomeImposto, dfValor2_en.format(imposto.valor));

			tagImposto.addContent(nomeImpQtde);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			Element nomeImpNT = new Element(nomeImposto + "NT");

			XMLUtils.addContentElement(nomeImpNT, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

			tagImposto.addContent(nomeImpNT);
			break;
		default:
			if (((imposto.CST >= 49) && (imposto.CST <= 56)) || ((imposto.CST >= 60) && (imposto.CST <= 67))
					|| ((imposto.CST >= 70) && (imposto.CST <= 75)) || ((imposto.CST >= 98) && (imposto.CST <= 99))) {
				Element nomeImpOutr = new Element(nomeImposto + "Outr");

				XMLUtils.addContentElement(nomeImpOutr, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

				// "V" selects the quantity-based form (qBCProd and vAliqProd); any other value
				// uses base times percentage.
				if ("V".equals(imposto.PERCVLR)) {
					XMLUtils.addContentElement(nomeImpOutr, "qBCProd", dfValor4_en.format(imposto.baseReduzida));
					XMLUtils.addContentElement(nomeImpOutr, "vAliqProd", dfValor4_en.format(imposto.aliquota));
				} else {
					BigDecimal pPisValueOutr = new BigDecimal(imposto.aliquota);

					String pPisDivididoOutr = dfValor4_en
							.format(pPisValueOutr.divide(BigDecimal.valueOf(100L), BigDecimalUtil.MATH_CTX));

					XMLUtils.addContentElement(nomeImpOutr, "vBC", dfValor2_en.format(imposto.baseReduzida));
					XMLUtils.addContentElement(nomeImpOutr, "p" + nomeImposto, pPisDivididoOutr);
				}

				tagImposto.addContent(nomeImpOutr);
				break;
			}

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01571", new Exception(String.format(
					"Código de situação tributaria(CST) para %s está incorreto no cadastro da aliquota de %s: CST = %d",
					nomeImposto, nomeImposto, Integer.valueOf(imposto.CST))));
		}

		return tagImposto;
	}

	private Element gerarInformacoesAdicionaisProduto() throws Exception {
		final StringBuilder infoAdicional = new StringBuilder();
		final StringBuilder complementoItemBuilder = new StringBuilder();

		if (this.paramImprimeInfoAdProdAgrup) {
			ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupadoOld = this.iteAgrupada;
			try {
				NativeSql nativeSql = null;
				ResultSet rs = null;
				BigDecimal nunota = this.iteAgrupada.getBigDecimal("NUNOTA");
				for (Integer sequencia : iteAgrupada.getSequenciasAgrupamento()) {
					try {
						nativeSql = new NativeSql(this.jdbc);
						nativeSql.appendSql("SELECT * FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
						nativeSql.setNamedParameter("NUNOTA", nunota);
						nativeSql.setNamedParameter("SEQUENCIA", BigDecimalUtil.valueOf(sequencia.intValue()));

						rs = nativeSql.executeQuery();

						if (rs.next()) {
							// When no row comes back, the previously loaded item stays current,
							// and its complement is appended again for this sequence.
							this.iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rs);
						}
						complementoItemBuilder.append(prepararComplementoDoItem());
						// Collection stops once 500 characters are gathered, because the infAdProd
						// text is cut to 500 anyway.
						if (complementoItemBuilder.length() >= 500) {
							break;
						}
					} finally {
						NativeSql.releaseResources(nativeSql);
						JdbcUtils.closeResultSet(rs);
					}
				}
			} finally {
				complementoItemBuilder.substring(0, BigDecimalUtil.min(256, complementoItemBuilder.length()));
				// The loop overwrites the iteAgrupada field so that prepararComplementoDoItem
				// reads each grouped row, and the finally block puts the caller's item back even
				// when a query fails.
				this.iteAgrupada = iteAgrupadoOld;
			}
		} else {
			complementoItemBuilder.append(prepararComplementoDoItem());
		}

		String complementoItem = complementoItemBuilder.toString();

		if (!StringUtils.isEmpty(complementoItem)) {
			infoAdicional.append(complementoItem);
		}

		final String unidadesPacotes = prepararPacotes();

		if (!StringUtils.isEmpty(unidadesPacotes)) {
			// The separator is written only when both the complement and the package text are
			// present.
			if (infoAdicional.length() > 0) {
				infoAdicional.append(this.paramSEPINFORMDANFE);
			}

			infoAdicional.append(unidadesPacotes);
		}

		// With neither a complement nor package text, null is returned and no infAdProd is
		// written.
		if (infoAdicional.length() < 1) {
			return null;
		}

		Element infoAdProd = new Element("infAdProd");
		// Characters are replaced with spaces before the text is cut to 500, so the cut applies to
		// the final text.
		infoAdProd.addContent(
				StringUtils.secureSubstring(ComercialNFEUtils.trocaCaracterPorEspaco(infoAdicional.toString()), 0, 500));

		return infoAdProd;
	}

	/**
	 * Per-item totals; valorTotalTributos collects item PIS, COFINS and ISS, both retained and
	 * not.
	 */
	private static class TotaisItem {
		private double valorTotalTributos;
		private double valorTotalNacTrib;
		private double valorTotalFedNacionalTrib;
		private double valorTotalFedImportadoTrib;
		private double valorTotalEstTrib;
		private double valorTotalMunTrib;
		private double valorTotalImpTrib;
		private double percValorNacTrib;
		private double percValorFedNacionalTrib;
		private double percValorFedImportadoTrib;
		private double percValorEstTrib;
		private double percValorMunTrib;
		private double percValorImpTrib;
	}
}
