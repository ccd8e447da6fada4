package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;

public class GeradorXmlNFe2 {
	/**
	 * Point decimals (dfValor2_en, dfValor4_en) are used for XML values, e.g. 12.5 becomes
	 * "12.50". Comma decimals (dfValor2_pt) are used only in the package text shown to readers,
	 * giving "12,50".
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlNFe2.DS_POINT);

	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", GeradorXmlNFe2.DS_COMMA);

	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", GeradorXmlNFe2.DS_POINT);

	private String paramSEPINFORMDANFE;
	private boolean paramENVOBSNFE; // Envia a observações da nota
	private boolean paramENVOBSPADNFE;

	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private InformacoesTmpXmlNFe infTmpXmlNFe;

	private double baseStANTPrimeiroItem;
	private Set<Integer> obsPadraoItensNota;

	private TotaisItens totaisItens;

	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

	private TotaisItem totaisItem;

	private boolean incluirInfAdVlrTotalTributosComplementoItem;

	private boolean isIncluirElemvTotTribCalculado = false;
	private boolean ehVersaoNFe3 = false;

	private int versaoNFe;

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

	// PIS//COFINS//CSSL
	private Element gerarImpostoFederal(String nomeImposto) throws Exception {
		Element tagImposto = new Element(nomeImposto);

		ImpostoItem imposto = null;
		if ("PIS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 6);
		} else if ("COFINS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 7);
		} else if ("CSSL".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 9);
		}

		// When the item has no row for this tax, the empty tag is returned with no group inside.
		if (imposto == null) {
			return tagImposto;
		}

		// Only PIS (6) and COFINS (7) add to the item's tax total; CSSL (9) builds its tag but is
		// never counted in valorTotalTributos.
		if ((imposto.codigoImposto == 6) || (imposto.codigoImposto == 7)) {
			TotaisItem totaisItem = this.totaisItem;
			totaisItem.valorTotalTributos += imposto.valor;
		}

		// The CST picks the group: 1-2 give <nomeImposto>Aliq (base times rate), 3 gives
		// <nomeImposto>Qtde (quantity times unit value), and 4 and 6-9 give <nomeImposto>NT with
		// only the CST. Any other code falls through to <nomeImposto>Outr.
		switch (imposto.CST) {
		case 1:
		case 2:
			Element nomeImpAliq = new Element(nomeImposto + "Aliq");
			// The CST is zero-padded to two digits, e.g. 1 becomes "01".
			XMLUtils.addContentElement(nomeImpAliq, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpAliq, "vBC", GeradorXmlNFe2.dfValor2_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpAliq, "p" + nomeImposto,
					GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			XMLUtils.addContentElement(nomeImpAliq, "v" + nomeImposto,
					GeradorXmlNFe2.dfValor2_en.format(imposto.valor));
			tagImposto.addContent(nomeImpAliq);
			break;
		case 3:
			Element nomeImpQtde = new Element(nomeImposto + "Qtde");
			XMLUtils.addContentElement(nomeImpQtde, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpQtde, "qBCProd", GeradorXmlNFe2.dfValor4_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpQtde, "vAliqProd", GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			XMLUtils.addContentElement(nomeImpQtde, "v" + nomeImposto,
					GeradorXmlNFe2.dfValor2_en.format(imposto.valor));
			tagImposto.addContent(nomeImpQtde);
			break;
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
			Element nomeImpNT = new Element(nomeImposto + "NT");
			XMLUtils.addContentElement(nomeImpNT, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			tagImposto.addContent(nomeImpNT);
			break;
		default:
			// Outr accepts only CST 49-56, 60-67, 70-75 and 98-99. Any other code, such as 5 or 50
			// outside those ranges, stops generation with an exception.
			if (((imposto.CST < 49) || (imposto.CST > 56)) && ((imposto.CST < 60) || (imposto.CST > 67))
					&& ((imposto.CST < 70) || (imposto.CST > 75)) && ((imposto.CST < 98) || (imposto.CST > 99))) {
				throw new Exception(
						String.format(
								"Código de situação tributaria(CST) para %s está incorreto no cadastro da aliquota de %s: CST = %d",
								new Object[] { nomeImposto, nomeImposto, Integer.valueOf(imposto.CST) }));
			}
			Element nomeImpOutr = new Element(nomeImposto + "Outr");
			XMLUtils.addContentElement(nomeImpOutr, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

			// With PERCVLR "V" the rate is a value per unit, so quantity fields are written.
			// Otherwise base and percentage are written.
			if ("V".equals(imposto.PERCVLR)) {
				XMLUtils.addContentElement(nomeImpOutr, "qBCProd",
						GeradorXmlNFe2.dfValor4_en.format(imposto.baseReduzida));
				XMLUtils.addContentElement(nomeImpOutr, "vAliqProd",
						GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			} else {
				XMLUtils.addContentElement(nomeImpOutr, "vBC", GeradorXmlNFe2.dfValor2_en.format(imposto.baseReduzida));
				XMLUtils.addContentElement(nomeImpOutr, "p" + nomeImposto,
						GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			}

			XMLUtils.addContentElement(nomeImpOutr, "v" + nomeImposto,
					GeradorXmlNFe2.dfValor2_en.format(imposto.valor));
			tagImposto.addContent(nomeImpOutr);
		}

		return tagImposto;
	}

	private Element gerarInformacoesAdicionaisProduto() throws Exception {
		StringBuilder infoAdicional = new StringBuilder();

		String complementoItem = prepararComplementoDoItem();
		if (!StringUtils.isEmpty(complementoItem)) {
			infoAdicional.append(complementoItem);
		}

		String unidadesPacotes = prepararPacotes();
		if (!StringUtils.isEmpty(unidadesPacotes)) {
			// The separator goes in only when both the complement and the package text are
			// present.
			if (infoAdicional.length() > 0) {
				infoAdicional.append(this.paramSEPINFORMDANFE);
			}

			infoAdicional.append(unidadesPacotes);
		}

		// Returns null when both parts are empty, so the caller must skip infAdProd.
		if (infoAdicional.length() < 1) {
			return null;
		}

		Element infoAdProd = new Element("infAdProd");

		infoAdProd.addContent(ComercialNFEUtils.trocaCaracterPorEspaco(infoAdicional.toString()));

		return infoAdProd;
	}

	/**
	 * Builds infAdic. infAdFisco gets the fiscal notes. infCpl gets, in order: the note
	 * observation, the tax total, DIFAL, delivery contact and the additional-data template. These
	 * are followed by the obsCont entries.
	 */
	private void addInformacoesAdicionaisTo(Element infNfe) throws Exception {
		Element infAdic = new Element("infAdic");

		String obsPadrao = getObservacaoPadrao(this.rsetTGFCAB.getInt("CODOBSPADRAO"));
		String observacao = this.rsetTGFCAB.getString("OBSERVACAO");
		if (observacao != null) {
			observacao = ComercialNFEUtils.trocaCaracterPorEspaco(observacao);
		}

		/*
		 * Se a TOP estiver no parâmetro TOPSOBSFISCO, somente a observação da nota vai
		 * para infAdFisco; caso contrário vão a observação de estorno e a obs padrão.
		 */
		boolean isNfeEstorno = "S".equals(this.tipoOperacaoVO.asString("NFEESTORNO"));
		StringBuffer infAdFisco = new StringBuffer();

		boolean topNoParametro = false;
		JapeWrapper ParametroDAO = JapeFactory.dao("ParametroSistema");
		DynamicVO parametro = ParametroDAO.findByPK(new Object[] { "TOPSOBSFISCO", 0 });
		if (parametro != null) {
			// Any non-digit splits TEXTO, so "5, 12;30" yields "5", "", "12", "30". The empty
			// tokens never match the operation type code.
			String[] listaTops = parametro.asString("TEXTO").split("[^0-9]");
			if ((listaTops.length > 0)
					&& (Arrays.asList(listaTops).contains(this.rsetTGFCAB.getBigDecimal("CODTIPOPER").toString()))) {
				topNoParametro = true;
			}
		}

		// For a TOP listed in TOPSOBSFISCO, the note observation goes to infAdFisco whether or not
		// it is a reversal, and the standard observation is left out.
		if (topNoParametro) {
			appendInfoAdicional(infAdFisco, observacao);
		} else {
			if (isNfeEstorno) {
				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(observacao));
			}

			if (!StringUtils.isEmpty(obsPadrao)) {
				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(obsPadrao));
			}
		}

		if (infAdFisco.length() > 0) {
			XMLUtils.addContentElement(infAdic, "infAdFisco", infAdFisco.toString());
		}

		StringBuffer infAdicional = new StringBuffer();
		// Reversal notes already carry their observation in infAdFisco, so infCpl takes it only
		// for non-reversals with paramENVOBSNFE set.
		if ((!isNfeEstorno) && (this.paramENVOBSNFE) && (!StringUtils.isEmpty(observacao))) {
			infAdicional.append(observacao.trim());
		}

		String dadosAdicionaisModeloTXT = prepararModeloDadosAdicionais();

		String variavelTotalTributosNfe = "&tottributosnfe";
		// Lowercasing lets the variable be found in any letter case.
		boolean imprimirTotTributosNfeModeloAdicional = (StringUtils.isNotEmpty(dadosAdicionaisModeloTXT))
				&& (dadosAdicionaisModeloTXT.toLowerCase().contains(variavelTotalTributosNfe));

		// The tax total is written when the template contains &tottributosnfe, or when there is no
		// template and the summed total is positive. A template without the variable suppresses
		// the total text.
		if ((imprimirTotTributosNfeModeloAdicional)
				|| ((StringUtils.isEmpty(dadosAdicionaisModeloTXT)) && (this.totaisItens.somaValorTotalTributos > 0.0D))) {
			/*
			 * Se o modelo de dados adicionais contiver &tottributosnfe, a variável é
			 * substituída pelo texto da carga tributária total da nota.
			 */
			if (imprimirTotTributosNfeModeloAdicional) {
				StringBuffer buf = new StringBuffer(dadosAdicionaisModeloTXT);
				StringUtils.replaceString(variavelTotalTributosNfe, montaTextoCargaMediaTotalNota(), buf, true);
				dadosAdicionaisModeloTXT = buf.toString();
			} else if (this.isIncluirElemvTotTribCalculado) {
				appendInfoAdicional(infAdicional, montaTextoCargaMediaTotalNota());
			} else if (this.incluirInfAdVlrTotalTributosComplementoItem) {
				appendInfoAdicional(infAdicional,
						"Total aproximado de tributos da nota: R$" + dfValor2_en.format(this.totaisItens.somaValorTotalTributos));
			}
		}

		if (this.totaisItens.temDifal) {
			appendInfoAdicional(infAdicional, montaTextoInfAdicionaisDifal());
		}

		boolean temContatoEntrega = this.rsetTGFCAB.getInt("CODCONTATOENTREGA") != 0;
		if (temContatoEntrega) {
			appendInfoAdicional(infAdicional, montaTextoContatoEntrega());
		}

		// The template goes last, after the DIFAL and delivery contact texts.
		appendInfoAdicional(infAdicional, dadosAdicionaisModeloTXT);

		if (infAdicional.length() > 0) {
			String informacoesAdicionais = ComercialNFEUtils.trocaCaracterPorEspaco(infAdicional.toString());

			informacoesAdicionais = NFeUtils.removeCaracteresEspeciais(informacoesAdicionais);

			XMLUtils.addContentElement(infAdic, "infCpl", informacoesAdicionais);
		}

		// TOTALPAC uses comma decimals, e.g. 3 packages gives "(Totalizando 3,00 Pacotes)".
		if (this.infTmpXmlNFe.acumQtdVolAlt > 0.0D) {
			String qtdVolAlt = GeradorXmlNFe2.dfValor2_pt.format(this.infTmpXmlNFe.acumQtdVolAlt);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "TOTALPAC");

			XMLUtils.addContentElement(obsContEl, "xTexto", "(Totalizando " + qtdVolAlt + " Pacotes)");
			infAdic.addContent(obsContEl);
		}

		// BASESTANT uses point decimals, unlike TOTALPAC.
		if (this.baseStANTPrimeiroItem > 0.0D) {
			String baseStAnt = GeradorXmlNFe2.dfValor2_en.format(this.baseStANTPrimeiroItem);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "BASESTANT");

			XMLUtils.addContentElement(obsContEl, "xTexto", baseStAnt);
			infAdic.addContent(obsContEl);
		}

		// The configured query receives :NUNOTA and must return XCAMPO and XTEXTO columns. Each
		// row becomes one obsCont.
		String queInfoAdicional = StringUtils
				.getEmptyAsNull((String) MGECoreParameter.getParameter("com.nfe.query.infoadicional.xmlnota"));
		if (queInfoAdicional != null) {
			NativeSql infoAdicionalQuery = new NativeSql(this.jdbc);
			infoAdicionalQuery.appendSql(queInfoAdicional);
			infoAdicionalQuery.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

			ResultSet rs = infoAdicionalQuery.executeQuery();
			while (rs.next()) {
				Element obsContEl = new Element("obsCont");
				obsContEl.setAttribute("xCampo", rs.getString("XCAMPO"));

				XMLUtils.addContentElement(obsContEl, "xTexto", rs.getString("XTEXTO"));
				infAdic.addContent(obsContEl);
			}
			rs.close();
		}

		// infAdic is added only when at least one child was written.
		if (!infAdic.getChildren().isEmpty()) {
			infNfe.addContent(infAdic);
		}
	}

	/**
	 * Returns an empty string when paramENVOBSPADNFE is off. Otherwise the header's standard
	 * observation comes first, then each item code, each appended line by line. Code 0 means none
	 * and is skipped.
	 */
	private String getObservacaoPadrao(int codObsPadrao) throws Exception {
		StringBuffer result = new StringBuffer();
		if (this.paramENVOBSPADNFE) {
			if (codObsPadrao != 0) {
				DynamicVO observacaoNFVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
						new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });

				Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				while (ite.hasNext()) {
					appendInfoAdicional(result, ite.next());
				}
			}

			Iterator<Integer> iterator = this.obsPadraoItensNota.iterator();
			while (iterator.hasNext()) {
				int codObsPadraoItem = iterator.next().intValue();
				BigDecimal codObs = new BigDecimal(codObsPadraoItem);

				if (codObs.intValue() == 0) {
					continue;
				}

				DynamicVO observacaoNFVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
						new Object[] { codObs });

				Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				while (ite.hasNext()) {
					appendInfoAdicional(result, ite.next());
				}
			}
		}

		return result.toString();
	}

	// <comb>
	private Element gerarInformacoesCombustivel() throws Exception {
		// CODANP 0 means the product is not a fuel, so no <comb> is produced.
		if (this.produtoVO.asInt("CODANP") == 0) {
			return null;
		}
		Element comb = new Element("comb");

		// The code is zero-padded to nine digits, e.g. 12345 becomes "000012345".
		XMLUtils.addContentElement(comb, "cProdANP",
				StringUtils.stringZero(Integer.valueOf(this.produtoVO.asInt("CODANP")), 9));

		// descANP and the mixture fields are written only when versaoNFe is 600 or more. Each
		// mixture field is written only when positive.
		if (this.versaoNFe >= 600) {
			XMLUtils.addContentElement(comb, "descANP", this.produtoVO.asString("DESCRANP"));

			if (this.produtoVO.asDouble("PERCMISTGLP") > 0.0D) {
				XMLUtils.addContentElement(comb, "pGLP",
						GeradorXmlNFe2.dfValor4_en.format(this.produtoVO.asDouble("PERCMISTGLP")));
			}

			if (this.produtoVO.asDouble("PERCMISTGNN") > 0.0D) {
				XMLUtils.addContentElement(comb, "pGNn",
						GeradorXmlNFe2.dfValor4_en.format(this.produtoVO.asDouble("PERCMISTGNN")));
			}

			if (this.produtoVO.asDouble("PERCMISTGNI") > 0.0D) {
				XMLUtils.addContentElement(comb, "pGNi",
						GeradorXmlNFe2.dfValor4_en.format(this.produtoVO.asDouble("PERCMISTGNI")));
			}

			if (this.produtoVO.asDouble("VLRPARTIDAGLP") > 0.0D) {
				XMLUtils.addContentElement(comb, "vPart",
						GeradorXmlNFe2.dfValor2_en.format(this.produtoVO.asDouble("VLRPARTIDAGLP")));
			}
		}

		String autorizacaoCodif = this.produtoVO.asString("CODAUTCODIF");
		if (!StringUtils.isEmpty(autorizacaoCodif)) {
			XMLUtils.addContentElement(comb, "CODIF", autorizacaoCodif);
		}

		double quantidadeFaturada = this.iteAgrupada.getDouble("QTDFAT");

		// qTemp is omitted when the billed quantity is zero or negative.
		if (quantidadeFaturada > 0.0D) {
			XMLUtils.addContentElement(comb, "qTemp", GeradorXmlNFe2.dfValor4_en.format(quantidadeFaturada));
		}

		XMLUtils.addContentElement(comb, "UFCons", this.parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		return comb;
	}

	// <exporta>
	private void addInformacoesExportacaoTo(Element infNfe) throws Exception {
		// Only non-Brazilian partners get <exporta>.
		if (ehParceiroBrasileiro(this.parceiroVO)) {
			return;
		}
		Element exporta = new Element("exporta");

		String ufEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("UFEMBARQ"));
		// The AD_ column is read only when the result set has it, so a query without it does not
		// fail.
		if ((ufEmb == null) && (findColumnInResultSet(this.rsetTGFCAB, "AD_UFEMBARQ"))) {
			ufEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("AD_UFEMBARQ"));
		}

		if (ufEmb != null) {
			// The element names depend on ehVersaoNFe3.
			if (this.ehVersaoNFe3) {
				XMLUtils.addContentElement(exporta, "UFSaidaPais", ComercialNFEUtils.trocaCaracterPorEspaco(ufEmb));
			} else {
				XMLUtils.addContentElement(exporta, "UFEmbarq", ComercialNFEUtils.trocaCaracterPorEspaco(ufEmb));
			}
		}

		String loEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("LOCEMBARQ"));
		if ((loEmb == null) && (findColumnInResultSet(this.rsetTGFCAB, "AD_LOEMBARQ"))) {
			loEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("AD_LOEMBARQ"));
		}

		if (loEmb != null) {
			loEmb = NFeUtils.removeCaracteresEspeciais(loEmb);
			if (this.ehVersaoNFe3) {
				XMLUtils.addContentElement(exporta, "xLocExporta", loEmb);
			} else {
				XMLUtils.addContentElement(exporta, "xLocEmbarq", loEmb);
			}
		}

		// With neither state nor place known, <exporta> is omitted.
		if (exporta.getChildren().isEmpty()) {
			return;
		}

		infNfe.addContent(exporta);
	}

	// <compra>
	private void addInformacoesCompraTo(Element infNfe) throws Exception {
		String notaEmpenho = this.rsetTGFCAB.getString("NOTAEMPENHO");
		String numPedido2 = this.rsetTGFCAB.getString("NUMPEDIDO2");

		// <compra> appears only when a commitment note or a second order number is present.
		if ((StringUtils.getEmptyAsNull(notaEmpenho) != null) || (StringUtils.getEmptyAsNull(numPedido2) != null)) {
			Element compra = new Element("compra");

			if (StringUtils.getEmptyAsNull(notaEmpenho) != null) {
				XMLUtils.addContentElement(compra, "xNEmp", NFeUtils.removeCaracteresEspeciais(notaEmpenho));
			}

			if (StringUtils.getEmptyAsNull(numPedido2) != null) {
				XMLUtils.addContentElement(compra, "xPed", numPedido2);
			}

			infNfe.addContent(compra);
		}
	}

	// Preenche IM e CNAE do emitente quando há serviços; caso contrário remove as tags.
	private void updateInsMunicipal(Element infNfe) throws Exception {
		// Notes with services require a municipal registration and a positive CNAE. The IM and
		// CNAE elements must already exist in infNfe, because their text is set directly.
		if (this.totaisItens.temServico) {
			String inscMun = StringUtils.getEmptyAsNull(this.empresaVO.asString("INSCMUN"));
			if (inscMun == null) {
				throw new Exception(
						"Para emitir NF-e com valor de serviços o emissor deve ter a inscrição municipal informada no cadastro de empresas.");
			}

			if (this.empresaVO.asInt("ATIVECON") <= 0) {
				throw new Exception(
						"Para emitir NF-e com valor de serviços o emissor deve ter a atividade (CNAE) informada no cadastro de empresas.");
			}

			Element imElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//IM");
			imElem.setText(StringUtils.secureSubstring(inscMun, 0, 15));

			Element cnaeElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//CNAE");
			// The CNAE is cut to seven characters and left-padded with zeros, e.g. 123456 becomes
			// "0123456".
			String cnae = StringUtils.stringZero(
					StringUtils.secureSubstring(String.valueOf(this.empresaVO.asInt("ATIVECON")), 0, 7), 7);
			cnaeElem.setText(cnae);
		} else {
			// Without services, IM and CNAE are removed from <emit>.
			Element emitElen = XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//emit");
			XMLUtils.removeChildIgnoringNameSpace(emitElen, "IM");
			XMLUtils.removeChildIgnoringNameSpace(emitElen, "CNAE");
		}
	}

}
