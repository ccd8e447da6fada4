package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;

public class GeradorXmlNFe {
	/**
	 * SimpleDateFormat keeps mutable state, so an instance of this class must not be shared
	 * between threads while it generates XML.
	 */
	private DateFormat yyyymmddTracoFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Values written into numeric XML tags go through the _en formats; dfValor2_pt is used only
	 * for the free-text TOTALPAC note.
	 */
	private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
	private DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	private EntityFacade dwfEntityFacade;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private boolean paramENVOBSNFE;
	private boolean paramENVOBSPADNFE;
	private int paramCODPAISBRASIL;
	private int paramCODTABPMC;
	private double baseStANTPrimeiroItem;
	private Set<Integer> obsPadraoItensNota;
	private DynamicVO parceiroVO;
	private TGFDINNota tgfdinNota;
	private TotaisItens totalItens = new TotaisItens();
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	private NativeSql queTGFIII;

	/**
	 * One tax row of an item, read from tgfdinNota. Fields keep the column names they hold.
	 */
	private static class TgfDinRow {
		double ALIQUOTA;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double BASE;
		double BASERED;
		double VLRREPRED;
		double PAUTA;
		double VALOR;

		BigDecimal SEQUENCIA;
		BigDecimal CODIMP;
		String usoProd;
	}

	/**
	 * Children are appended in a fixed order (ICMS, IPI, II, PIS, COFINS, ISSQN). Reordering these
	 * calls changes the element order in the output.
	 */
	private Element gerarImposto(ResultSet rsTGFCAB, DynamicVO empVO, ResultSet rsTGFITE, DynamicVO produtoVO)
			throws Exception {

		Element impostoEl = new Element("imposto");

		Element icmsDoProdutoEl = gerarIcmsDoProduto(rsTGFITE, produtoVO);
		if (icmsDoProdutoEl != null) {
			impostoEl.addContent(icmsDoProdutoEl);
		}
		Element ipiDoProdutoEl = gerarIpiDoProduto(rsTGFITE, produtoVO);
		if (ipiDoProdutoEl != null) {
			impostoEl.addContent(ipiDoProdutoEl);
		}

		gerarImpostodeImportacao(rsTGFITE, impostoEl);

		Element pisEl = gerarPIS(rsTGFITE);
		// PIS and COFINS are required for every item. An empty group aborts the whole note, and
		// the message carries NUNOTA.
		if (!(pisEl.getChildren().isEmpty())) {
			impostoEl.addContent(pisEl);
		}
		else {
			throw new Exception("Nota não possui informações sobre PIS, e esta informação é obrigatória para NFe. (Nro único =" + rsTGFCAB.getInt("NUNOTA") + ")");
		}

		Element cofinsEl = gerarCOFINS(rsTGFITE);
		if (!(cofinsEl.getChildren().isEmpty())) {
			impostoEl.addContent(cofinsEl);
		}
		else {
			throw new Exception("Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFe. (Nro único =" + rsTGFCAB.getInt("NUNOTA") + ")");
		}

		Element issqnDoProdutoEl = gerarIssqnDoProduto(rsTGFCAB, empVO, rsTGFITE, produtoVO);
		if (issqnDoProdutoEl != null) {
			impostoEl.addContent(issqnDoProdutoEl);
		}

		return impostoEl;
	}

	// -- Imposto de Importacao
	private void gerarImpostodeImportacao(ResultSet rsTGFITE, Element parentElem) throws Exception {
		ResultSet rsTGFIII = null;

		// Skips the query entirely when no item of the note has import-tax rows.
		if (!totalItens.temTGFIII) return;

		try {
			queTGFIII.setNamedParameter("SEQUENCIA", rsTGFITE.getString("SEQUENCIA"));
			rsTGFIII = queTGFIII.executeQuery();

			while (rsTGFIII.next()) {
				Element impImportacaoEl = new Element("II"); // grupo "II"
				XMLUtils.addContentElement(impImportacaoEl, "vBC", dfValor2_en.format(rsTGFIII.getDouble("BASEIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vDespAdu", dfValor2_en.format(rsTGFIII.getDouble("VLRDESPADUA")));
				XMLUtils.addContentElement(impImportacaoEl, "vII", dfValor2_en.format(rsTGFIII.getDouble("VLRIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vIOF", dfValor2_en.format(rsTGFIII.getDouble("VLRIOF")));

				// Accumulates across all items and all rows, so this must run exactly once per
				// item for the note total to match.
				infTmpXmlNFe.totalImpImportacao += rsTGFIII.getDouble("VLRIMPOSTO");

				parentElem.addContent(impImportacaoEl);
			}
		} finally {
			this.closeResultSet(rsTGFIII);
		}
	}

	private Element gerarInfAdicDoProduto(ResultSet rsTGFITE, DynamicVO produtoVO, ResultSet rsTGFCAB) throws Exception {
		String unidadesPct = prepararUnidadesDePacotes(rsTGFITE);
		String complementoItem = prepararComplementoDoItem(rsTGFITE, produtoVO, rsTGFCAB);
		Element infoAdProdEl = null;

		// Package units are concatenated directly after the item complement, with no separator.
		if (!"".equals(unidadesPct)) {
			complementoItem += unidadesPct;
		}

		// No infAdProd element is emitted when both parts are empty.
		if (!"".equals(complementoItem)) {
			infoAdProdEl = new Element("infAdProd");
			infoAdProdEl.addContent(ComercialNFEUtils.trocaCaracterPorEspaco(complementoItem));
		}

		return infoAdProdEl;
	}

	private Element gerarInformacoesAdicionais(ResultSet rsTGFCAB) throws Exception {
		Element infAdicEl = new Element("infAdic");

		{ /* obter observacao do area fiscal */
			String obsPadrao = getObservacaoPadrao(rsTGFCAB.getInt("CODOBSPADRAO"));
			if (StringUtils.getEmptyAsNull(obsPadrao) != null) {
				obsPadrao = ComercialNFEUtils.trocaCaracterPorEspaco(obsPadrao);
				Element infAdFisco = new Element("infAdFisco");
				infAdFisco.setText(obsPadrao);
				infAdicEl.addContent(infAdFisco);
			}
		}
		StringBuffer infAdicional = new StringBuffer();
		// Header observation is sent only when ENVOBSNFE is enabled, and is trimmed.
		infAdicional.append(paramENVOBSNFE && rsTGFCAB.getString("OBSERVACAO") != null ? rsTGFCAB.getString("OBSERVACAO").trim() : "");

		appendInfoAdicional(infAdicional, StringUtils.getEmptyAsNull(prepararModeloDadosAdicionais(rsTGFCAB)));

		if (infAdicional.length() > 0) {
			Element infCplEl = new Element("infCpl");
			infCplEl.setText(ComercialNFEUtils
					.trocaCaracterPorEspaco(infAdicional.toString()));
			infAdicEl.addContent(infCplEl);
		}

		// -- adiciomar qualquer campo adicional
		if (infTmpXmlNFe.acumQtdVolAlt > 0) {
			String qtdVolAlt = dfValor2_pt.format(infTmpXmlNFe.acumQtdVolAlt);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "TOTALPAC");
			XMLUtils.addContentElement(obsContEl, "xTexto", new StringBuilder("(Totalizando ").append(qtdVolAlt).append(" Pacotes)").toString());
			infAdicEl.addContent(obsContEl);
		}

		if (baseStANTPrimeiroItem > 0) {
			String baseStAnt = dfValor2_en.format(baseStANTPrimeiroItem);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "BASESTANT");
			XMLUtils.addContentElement(obsContEl, "xTexto", baseStAnt);
			infAdicEl.addContent(obsContEl);
		}

		// Returns null rather than an empty infAdic group.
		return infAdicEl.getChildren().isEmpty() ? null : infAdicEl;
	}

	/**
	 * retorna observacao do cabecalho e itens da nota do produto
	 */
	public String getObservacaoPadrao(int codObsPadrao) throws Exception {
		DynamicVO observacaoNFVO;
		StringBuffer result = new StringBuffer();
		Iterator<?> ite;
		BigDecimal codObs;

		// With ENVOBSPADNFE off this always returns an empty string. Otherwise the header
		// observation comes first, then each item observation line by line. Code 0 is skipped.
		if (paramENVOBSPADNFE) {
			if (codObsPadrao != 0) {
				observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
				ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				while (ite.hasNext()) {
					appendInfoAdicional(result, (String) ite.next());
				}
			}

			// Being a Set, an observation shared by several items is looked up and appended once.
			Iterator<Integer> iterator = obsPadraoItensNota.iterator();
			while (iterator.hasNext()) {
				codObs = new BigDecimal(iterator.next());
				if (codObs.intValue() != 0) {
					observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObs });
					ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
					while (ite.hasNext()) {
						appendInfoAdicional(result, (String) ite.next());
					}
				}
			}
		}

		return result.toString();
	}

	private Element gerarInformacoesCombustivel(ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
		double baseICMS = 0;
		double vlrICMS = 0;
		double baseICMSST = 0;
		TgfDinRow tgfdin;
		double vlrICMSST = 0;
		Element combEl = null;

		// The comb group is produced only for products with a non-zero CODANP; otherwise null is
		// returned.
		if (produtoVO.asInt("CODANP") != 0) {
			// The row looked up with 1 supplies vBCICMS/vICMS, the row with 2 the ST values. A
			// missing row leaves the value at zero.
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(1));
			if (tgfdin != null) {
				baseICMS = tgfdin.BASE;
				vlrICMS = tgfdin.VALOR;
			}

			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2));
			if (tgfdin != null) {
				// The reduced base is used only when it is positive and below the full base. For
				// example, BASE 1000 with BASERED 800 gives 800, while BASERED 0 or 1200 gives
				// 1000.
				if ((tgfdin.BASE > 0) && (tgfdin.BASERED > 0) && (tgfdin.BASERED < tgfdin.BASE)) {
					baseICMSST = tgfdin.BASERED;
				}
				else {
					baseICMSST = tgfdin.BASE;
				}
				vlrICMSST = tgfdin.VALOR;
			}

			combEl = new Element("comb"); // grupo "comb"
			Element ICMSCombEl = new Element("ICMSComb"); // grupo "ICMSComb"
			Element ICMSInterEl = new Element("ICMSInter");
			XMLUtils.addContentElement(combEl, "cProdANP", produtoVO.asInt("CODANP"));
			if (StringUtils.getEmptyAsNull(produtoVO.asString("CODAUTCODIF")) != null) {
				XMLUtils.addContentElement(combEl, "CODIF", produtoVO.asString("CODAUTCODIF"));
			}
			if (rsTGFITE.getInt("QTDFAT") != 0) {
				XMLUtils.addContentElement(combEl, "qTemp", dfValor4_en.format(produtoVO.asDouble("QTDFAT")));
			}

			XMLUtils.addContentElement(ICMSCombEl, "vBCICMS", dfValor2_en.format(baseICMS));
			XMLUtils.addContentElement(ICMSCombEl, "vICMS", dfValor2_en.format(vlrICMS));

			XMLUtils.addContentElement(ICMSCombEl, "vBCICMSST", dfValor2_en.format(baseICMSST));
			XMLUtils.addContentElement(ICMSCombEl, "vICMSST", dfValor2_en.format(vlrICMSST));

			XMLUtils.addContentElement(ICMSInterEl, "vBCICMSSTDest", dfValor2_en.format(rsTGFITE.getDouble("BASESTUFDEST"))); // Valor BC ICMS ST da UF destino
			XMLUtils.addContentElement(ICMSInterEl, "vICMSSTDest", dfValor2_en.format(rsTGFITE.getDouble("BASESTUFDEST"))); // Valor ICMS ST da UF destino

			combEl.addContent(ICMSCombEl);
			combEl.addContent(ICMSInterEl);
		}

		return combEl;
	}

	private Element gerarInformacoesExportacao(ResultSet rsTGFCAB) throws Exception {
		Element exportaEl = null;

		// Export data is built only when the Brazil country code is configured (non-zero) and the
		// partner's country differs from it.
		if ((paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != paramCODPAISBRASIL)) {
			exportaEl = new Element("exporta");
			String adUfEmb;
			String adLoEmb;

			if ((rsTGFCAB.findColumn("AD_UFEMBARQ") > 0) && (rsTGFCAB.getObject("AD_UFEMBARQ") != null)) {
				adUfEmb = rsTGFCAB.getString("AD_UFEMBARQ");
				if ((!("".equals(adUfEmb)))) {
					XMLUtils.addContentElement(exportaEl, "UFEmbarq", ComercialNFEUtils.trocaCaracterPorEspaco(adUfEmb));
				}
			}

			if ((rsTGFCAB.findColumn("AD_LOEMBARQ") > 0) && (rsTGFCAB.getObject("AD_LOEMBARQ") != null)) {
				adLoEmb = rsTGFCAB.getString("AD_LOEMBARQ");
				if ((!("".equals(adLoEmb)))) {
					XMLUtils.addContentElement(exportaEl, "xLocEmbarq", ComercialNFEUtils.trocaCaracterPorEspaco(adLoEmb));
				}
			}

			// An exporta group with no embarkation fields is dropped and null is returned.
			if (exportaEl.getChildren().isEmpty()) {
				return null;
			}
		}

		return exportaEl;
	}

	private void gerarInformacoesImportacao(ResultSet rsTGFITE, Element prodElem) throws Exception {
		Element adiEl, diEl = null;
		ResultSet rsTGFIAD, rsTGFIDI = null;

		try {
			// Returns early when no item of the note has DI rows. The finally block still runs
			// with rsTGFIDI null.
			if (!totalItens.temTGFIDI) return;

			queTGFIDI.setNamedParameter("SEQUENCIA", rsTGFITE.getInt("SEQUENCIA"));
			rsTGFIDI = queTGFIDI.executeQuery();

			while (rsTGFIDI.next()) {
				diEl = new Element("DI"); // grupo "DI"
				XMLUtils.addContentElement(diEl, "nDI", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsTGFIDI.getString("NRODOCUMENTO"))));
				XMLUtils.addContentElement(diEl, "dDi", yyyymmddTracoFormat.format(rsTGFIDI.getTimestamp("DTREGISTRO")));
				XMLUtils.addContentElement(diEl, "xLocDesemb", rsTGFIDI.getString("LOCDESEMBARACO"));
				XMLUtils.addContentElement(diEl, "UFDesemb", rsTGFIDI.getString("UF"));
				XMLUtils.addContentElement(diEl, "dDesemb", yyyymmddTracoFormat.format(rsTGFIDI.getTimestamp("DTDESEMBARACO")));
				XMLUtils.addContentElement(diEl, "cExportador", rsTGFIDI.getString("CODEXPORTADOR"));

				// -- adicionados
				queTGFIAD.setNamedParameter("SEQUENCIA", rsTGFITE.getInt("SEQUENCIA"));
				queTGFIAD.setNamedParameter("SEQDI", rsTGFITE.getInt("SEQDI"));
				// Reset on every DI so the finally block never closes the previous iteration's
				// result set if executeQuery throws.
				rsTGFIAD = null;
				try {
					rsTGFIAD = queTGFIAD.executeQuery();
					while (rsTGFIAD.next()) {
						adiEl = new Element("adi"); // grupo "DI.adi"
						XMLUtils.addContentElement(adiEl, "nAdicao", rsTGFIAD.getInt("NROADICAO"));
						XMLUtils.addContentElement(adiEl, "nSeqAdic", rsTGFIAD.getInt("SEQAD"));
						XMLUtils.addContentElement(adiEl, "cFabricante", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsTGFIAD.getString("CODFABRICANTE")).equals("") ? "" : rsTGFIAD.getString("CODFABRICANTE")));
						if (rsTGFIAD.getDouble("VLRDESC") != 0) {
							XMLUtils.addContentElement(adiEl, "vDescDI", rsTGFIAD.getDouble("VLRDESC"));
						}

						diEl.addContent(adiEl);
					}
				} finally {
					this.closeResultSet(rsTGFIAD);
				}

				// Each DI is attached to the product only after all its adi children have been
				// added.
				prodElem.addContent(diEl);
			}

		} finally {
			this.closeResultSet(rsTGFIDI);
		}
	}

	private Element gerarInformacoesMedicamento(ResultSet rsTGFCAB, ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
		Timestamp datFab = null;
		Timestamp datVal = null;
		double curPreco = 0.0;
		double dobQtde = 0.0;
		Element medEl = null;

		// A TAG produto MED segue o grupo K.
		if ((paramCODTABPMC != 0) && (produtoVO.asInt("CODGENERO") == 30)) {
			datFab = getDataFabricacao(rsTGFITE.getBigDecimal("CODPROD"), rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"), rsTGFITE.getString("CONTROLE"));
			datVal = getDataValidade(rsTGFITE.getBigDecimal("CODPROD"), rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"), rsTGFITE.getString("CONTROLE"));

			ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
					BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, rsTGFITE.getBigDecimal("CODPROD"),
					rsTGFITE.getBigDecimal("CODLOCALORIG"), rsTGFCAB.getTimestamp("DTNEG"), rsTGFITE.getString("CONTROLE"), "", "");
			curPreco = precoTabela.getValorVenda().doubleValue();

			medEl = new Element("med"); // grupo "K"
			XMLUtils.addContentElement(medEl, "nLote", ComercialNFEUtils.trocaCaracterPorEspaco(rsTGFITE.getString("CONTROLE")));
			XMLUtils.addContentElement(medEl, "qLote", dfValor2_en.format(dobQtde));
			// A missing date is formatted from the number 0, which DateFormat reads as epoch
			// milliseconds. The printed day therefore depends on the default time zone.
			XMLUtils.addContentElement(medEl, "dFab", yyyymmddTracoFormat.format((datFab == null) ? (Object) Integer.valueOf(0) : (Object) datFab));
			XMLUtils.addContentElement(medEl, "dVal", yyyymmddTracoFormat.format((datVal == null) ? (Object) Integer.valueOf(0) : (Object) datVal));
			XMLUtils.addContentElement(medEl, "vPMC", dfValor2_en.format(curPreco));
		}

		return medEl;
	}

}
