package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {
	/**
	 * The group is always CST 90 with indSN 1; neither tax argument is read.
	 */
	private void addIcmsSimplesNacional(Element imposto, ImpostoItem icmsSimples, ImpostoItem icmsSimplesSt)
			throws Exception {
		Element icms;
		icms = new Element("ICMSSN");
		XMLUtils.addContentElement(icms, "CST", "90");
		XMLUtils.addContentElement(icms, "indSN", Integer.valueOf(1));
		imposto.addContent(icms);
	}

	private void addIcmsNormal(Element imposto, ImpostoItem impostoIcms, ImpostoItem impostoSt)
			throws SQLException, Exception {
		int codTributacao = iteAgrupada.getInt("CODTRIB");

		// Reduced-base amounts with and without discount plus the ST desoneration make up the
		// desonerated value.
		double vlrDesoneracao = impostoIcms.VLRREPRED + impostoIcms.VLRREPREDSEMDESC + impostoSt.valorDeson;

		Element icmsCst = null;
		switch (codTributacao) {
		case 0:
			icmsCst = addIcmsTributadoIntegral(codTributacao, impostoIcms);
			break;

		case 20:
			icmsCst = addIcmsComReducaoBaseCalculo(codTributacao, impostoIcms);

			// Desoneration is reported and added to the note total only when a motive code is set
			// and the amount is positive.
			if ((iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) && (vlrDesoneracao > 0.0D)) {
				totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
				XMLUtils.addContentElement(icmsCst, "cBenef", getCBenef());

				XMLUtils.addContentElement(icmsCst, "pFCP", dfValor4_en.format(impostoIcms.percFCPInterno));
				XMLUtils.addContentElement(icmsCst, "vFCP", dfValor2_en.format(impostoIcms.vlrFCPInterno));
			}

			break;
		// CSTs 40, 41 and 50 all emit an ICMS40 group with CST "40".
		case 40:
		case 41:
		case 50:
			icmsCst = new Element("ICMS40");
			XMLUtils.addContentElement(icmsCst, "CST", "40");

			if ((iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) && (vlrDesoneracao > 0.0D)) {
				totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
			}

			XMLUtils.addContentElement(icmsCst, "cBenef", getCBenef());
			break;

		case 51:
			// Zero-padding 51 to 2 digits gives "51", for both the tag name and the CST.
			icmsCst = new Element("ICMS" + StringUtils.stringZero(Integer.valueOf(51), 2));
			XMLUtils.addContentElement(icmsCst, "CST", StringUtils.stringZero(Integer.valueOf(51), 2));
			
			XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
			XMLUtils.addContentElement(icmsCst, "cBenef", getCBenef());
			break;

		case 90:

			icmsCst = new Element("ICMS90");
			XMLUtils.addContentElement(icmsCst, "CST", "90");

			double baseRed = impostoIcms.baseReduzida;
			double valor = impostoIcms.valor;

			// A Suframa item emits and totals zero base and zero ICMS, as in addIcms.
			if (infTmpXmlNFe.temSuframaNoItem) {
				baseRed = 0;
				valor = 0;
			}

			totaisItens.acumBaseIcms += baseRed;
			totaisItens.acumVlrIcms += valor;
			totaisItem.valorTotalTributos += valor;

			XMLUtils.addContentElement(icmsCst, "vBC", dfValor2_en.format(baseRed));
			XMLUtils.addContentElement(icmsCst, "pICMS", dfValor2_en.format(impostoIcms.aliquota));
			XMLUtils.addContentElement(icmsCst, "vICMS", dfValor2_en.format(valor));
			break;
		default:
			// Any tax code without a case stops generation instead of emitting an item without an
			// ICMS group.
			throw new IllegalStateException("Código de tributação desconhecido - " + codTributacao + "!");
		}

		// With a null parent the tag is built and the totals are still accumulated, but nothing is
		// attached.
		if (imposto != null) {
			imposto.addContent(icmsCst);
		}
	}

	/**
	 * The code is zero-padded to 10 characters, or to 8 when the company's state appears in
	 * paramUfPer8CTagCBene. An item without a code gives an empty string.
	 */
	private String getCBenef() {
		String uf = StringUtils.trim(empresaVO.asString("Cidade.UnidadeFederativa.UF"));

		int qtdCaracteresTagCBenef = 10;
		if (paramUfPer8CTagCBene.indexOf(uf) > -1) {
			qtdCaracteresTagCBenef = 8;
		}

		String codBenef = StringUtils.trim(iteAgrupada.getString("CODBENEFNAUF"));
		if (StringUtils.isNotEmpty(codBenef)) {
			boolean truncOverFlow = false;
			return StringUtils.stringZero(
					ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CODBENEFNAUF")),
					qtdCaracteresTagCBenef, truncOverFlow);
		}
		return "";
	}

	/**
	 * True only when the linked rate row has DESICMSSN "S" and TIPCALCSTESPEC 19. A zero
	 * IDALIQICMS skips the query and gives false, and only the first row returned is read.
	 */
	private boolean ehDesoneraICMSSN() throws Exception {
		boolean desICMSSN = false;
		int tipCalcstEspec = 0;

		if (iteAgrupada.getInt("IDALIQICMS") != 0) {
			queTGFICM.setNamedParameter("IDALIQ", iteAgrupada.getBigDecimal("IDALIQICMS"));

			ResultSet rset = null;
			try {
				rset = queTGFICM.executeQuery();
				if (rset.next()) {
					desICMSSN = "S".equals(rset.getString("DESICMSSN"));
					tipCalcstEspec = rset.getInt("TIPCALCSTESPEC");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		return (desICMSSN) && (tipCalcstEspec == 19);
	}

	private Element addIcmsTributadoIntegral(int cst, ImpostoItem impostoIcms) throws SQLException, Exception {
		String tributadoIntegral = "00"; // ICMS00
		Element icms = new Element("ICMS" + tributadoIntegral);
		
		ehCst02 = true;

		XMLUtils.addContentElement(icms, "CST", tributadoIntegral);

		addIcms(icms, impostoIcms, cst);
		return icms;
	}

	private Element addIcmsComReducaoBaseCalculo(int cst, ImpostoItem impostoIcms) throws SQLException, Exception {
		String cstIcmsComReducaoBaseCalculo = "20";

		Element icms = new Element("ICMS" + cstIcmsComReducaoBaseCalculo);
		XMLUtils.addContentElement(icms, "CST", cstIcmsComReducaoBaseCalculo);

		XMLUtils.addContentElement(icms, "pRedBC", dfValor2_en.format(impostoIcms.getPercentBaseReduzida()));

		addIcms(icms, impostoIcms, cst);
		return icms;
	}

	private void addIcms(Element icms, ImpostoItem impostoIcms, int cst) throws Exception {
		double baseRed = impostoIcms.baseReduzida;
		double valor = impostoIcms.valor;

		// A Suframa item emits and totals zero base and zero ICMS, while the rate is still
		// written.
		if (infTmpXmlNFe.temSuframaNoItem) {
			baseRed = 0;
			valor = 0;
		}

		XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
		XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));

		// The deferral tags appear only when some ICMS is deferred; they sit between pICMS and
		// vICMS in the output.
		if (impostoIcms.valorICMSDiferimento > 0) {
			XMLUtils.addContentElement(icms, "vICMSOp", dfValor2_en.format(impostoIcms.valorICMSOperacao));
			XMLUtils.addContentElement(icms, "pDif", dfValor4_en.format(impostoIcms.percDiferimento));
			XMLUtils.addContentElement(icms, "vICMSDif", dfValor2_en.format(impostoIcms.valorICMSDiferimento));
		}

		if (paramValidIcmsComDifIcmsDif) {
			// When this parameter is on, the stored item value becomes operation minus deferred
			// ICMS whenever their absolute difference does not match it.
			if ((Math.abs(impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento) != Math.abs(impostoIcms.valor))) {
				impostoIcms.valor = impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento;
			}
		}

		// Recomputes ICMS from the emitted base and rate, rounded to 2 places. Example: base
		// 100.00 at 18 gives 18.00; a stored 18.01 (difference 0.01) is replaced by 18.00, while
		// 18.05 (difference 0.05) is kept.
		double valorICMSAjustado = Double.parseDouble(
				dfValor2_en.format(BigDecimalUtil.getRounded(baseRed * impostoIcms.aliquota / 100.00, 2)));

		double diffValorICMSAjustado = valor - valorICMSAjustado;
		
		if (paramValidCalcIcmsNfe) {
			if ((diffValorICMSAjustado <= 0.02) && (diffValorICMSAjustado >= -0.02)) {
				valor = valorICMSAjustado;
			} 
		}

		XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));

		addValoresIcmsFcpInterno(icms, impostoIcms, cst);

		// Totals take the possibly adjusted and Suframa-zeroed values, so ICMSTot adds up exactly
		// what each item emitted.
		totaisItens.acumBaseIcms += baseRed;
		totaisItens.acumVlrIcms += valor;
		totaisItem.valorTotalTributos += valor;
	}

	private void addPisTo(Element imposto) throws Exception {
		Element pis = gerarImpostoFederal("PIS");
		// An empty tag means no PIS row was found for the item, and NFCom cannot be emitted
		// without one.
		if (pis.getChildren().isEmpty()) {
			throw new Exception(
					"Nota não possui informações sobre PIS, e esta informação é obrigatória para NFCom. (Nro único ="
							+ rsetTGFCAB.getInt("NUNOTA") + ")");
		}
		imposto.addContent(pis);
	}

	private void addCofinsTo(Element imposto) throws Exception {
		Element cofins = gerarImpostoFederal("COFINS");
		if (cofins.getChildren().isEmpty()) {
			throw new Exception(
					"Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFCom. (Nro único ="
							+ rsetTGFCAB.getInt("NUNOTA") + ")");
		}
		imposto.addContent(cofins);
	}

	/**
	 * Reads accumulators filled while the items were written, so it reflects only items processed
	 * before this call.
	 */
	private void addIcmsTotalTo(Element parent) throws Exception {
		Element icmsTot = new Element("ICMSTot");
		TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0);

		double totalProdutos = 0.0D;
		double totalDescontos;
		if (confirmouDescontoGrandesCargas) {
			totalProdutos = totaisItens.produtos + totaisItens.juros;

			totalDescontos = ((rsetTGFCAB.getDouble("VLRDESCTOT") + BigDecimalUtil
					.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()) + rsetTGFCAB.getDouble("VLRDESCSERV")
					+ totaisItens.descontos + totaisItens.juros);
		} else if (temValorLiquidoItemNfe) {
			totalProdutos = totaisItens.produtos - totaisItens.descontos
					- (BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()
							- totaisItens.totalRepRedDesoneracao)
					- rsetTGFCAB.getDouble("VLRDESCSERV")
					- (((paramVLRPRODSEMPIS) && (parceiroTemSuframa))
							? totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS
							: 0.0D) - totaisItens.totalINSSRetido;

			// In this branch the service ISS total itself is reduced by service discounts, and the
			// change persists in totaisItens.
			totaisItens.servIssQn = (totaisItens.servIssQn - totaisItens.descontosServ);

			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + totaisItens.totalRepRedDesoneracaoDesc;
		} else {
			totalProdutos = totaisItens.produtos;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT")
					+ BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()
					- totaisItens.totalRepRedDesoneracaoDesc + rsetTGFCAB.getDouble("VLRDESCSERV")
					+ totaisItens.descontos + totaisItens.totalDescontoNegativoComRepasse;
		}

		totalDescontos += resumoTGFDIN.totalVlrDesonPisCofins.doubleValue();
		totalProdutos -= totaisItens.servIssQn;

		double valorFrete = 0.0D;
		if (!"N".equals(rsetTGFCAB.getString("TIPFRETE"))) {
			valorFrete = rsetTGFCAB.getDouble("VLRFRETE");
		}

		XMLUtils.addContentElement(icmsTot, "vBC", dfValor2_en.format(totaisItens.acumBaseIcms));
		XMLUtils.addContentElement(icmsTot, "vICMS", dfValor2_en.format(totaisItens.acumVlrIcms));
		XMLUtils.addContentElement(icmsTot, "vICMSDeson", dfValor2_en.format(totaisItens.acumVlrDesoneracao));

		totalDescontos += totaisItens.totalVlrDesonICMSSN;

		// Must still run here, because the import adjustment of outrasDespesas below depends on
		// it.
		BigDecimal impostosItem = calculaImpostosItem();

		double outrasDespesas = rsetTGFCAB.getDouble("VLRDESTAQUE") + rsetTGFCAB.getDouble("VLRJURO")
				+ (("I".equals(rsetTGFCAB.getString("TIPIPIEMB"))) ? rsetTGFCAB.getDouble("VLREMB") : 0.0D);

		if (("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA"))) && (outrasDespesas > impostosItem.doubleValue())) {
			outrasDespesas -= impostosItem.doubleValue();
		}

		if (("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA"))) && (paramVlrOutroNotaSemICMS)
				&& outrasDespesas >= totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno) {
			outrasDespesas -= totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno;
		}

		if (("S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEST")))
				|| ("S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI")))) {
			outrasDespesas += BigDecimalUtil.getValueOrZero(totalVStIpi).doubleValue();
		}

		XMLUtils.addContentElement(icmsTot, "vFCP", dfValor2_en.format(totaisItens.totalIcmsFcpInterno));
		
		parent.addContent(icmsTot);
	}

	/**
	 * Matches on item sequence, incidence and tax code together. The operation keeps the row it is
	 * given and returns false.
	 */
	private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto, final int incidencia) {
		return (ImpostoItem) this.tgfDinMemDS.select(new GeradorXmlNFeAbstract.InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == incidencia)
						&& (row.codigoImposto == tipoImposto);
			}
		}, new GeradorXmlNFeAbstract.InMemoryDataSet.Operation<ImpostoItem>() {
			ImpostoItem selected;

			public boolean doOperation(ImpostoItem row) {
				this.selected = row;
				return false;
			}

			public Object getResult() {
				return this.selected;
			}
		});
	}

	/**
	 * Sums VLRREPRED over the item's rows with incidence -1 and returns 0 when there are none.
	 */
	private double getTotalRedRepasseItem(final int seqItem) {
		return ((Double) this.tgfDinMemDS.select(new GeradorXmlNFeAbstract.InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == -1);
			}
		}, new GeradorXmlNFeAbstract.InMemoryDataSet.Operation<ImpostoItem>() {
			double total = 0.0D;

			public boolean doOperation(ImpostoItem row) {
				this.total += row.VLRREPRED;
				return true;
			}

			public Object getResult() {
				return Double.valueOf(this.total);
			}
		})).doubleValue();
	}

	/**
	 * The query is built once and reused. Sequence 0 is sent when retentions are not looked up per
	 * item.
	 */
	private void buildImpostosRetidoNota(boolean isImpPorSequencia) throws Exception {
		if (queTGFIMN == null) {
			queTGFIMN = new NativeSql(jdbc);
			queTGFIMN.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIMN.sql");
			queTGFIMN.setReuseStatements(true);
		}
		queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
		if (isImpPorSequencia) {
			queTGFIMN.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));
		} else {
			queTGFIMN.setNamedParameter("SEQUENCIA", 0);
		}
		// Per-item values are cleared before the query, so an item with no row does not inherit
		// the previous item's retentions.
		impostosRetidos.clearImpostosPorItem();
		ResultSet rsTGFIMN = null;
		try {
			rsTGFIMN = queTGFIMN.executeQuery();
			// Only the first row is read, and each setter also adds its value to the note totals.
			if (rsTGFIMN.next()) {
				impostosRetidos.setvIssItemAndAddTot(rsTGFIMN.getDouble("TOTISS"));
				impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
				impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
				impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
				impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));
				impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
				impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
				impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));
				impostosRetidos.setvGilratItemAndAddTot(rsTGFIMN.getDouble("TOTGILRAT"));
				impostosRetidos.setvBaseGilratItemAndAddTot(rsTGFIMN.getDouble("TOTBASEGILRAT"));
				impostosRetidos.setvSenarItemAndAddTot(rsTGFIMN.getDouble("TOTSENAR"));
				impostosRetidos.setvBaseSenarItemAndAddTot(rsTGFIMN.getDouble("TOTBASESENAR"));
			}

		} finally {
			if (rsTGFIMN != null)
				rsTGFIMN.close();
		}
	}

	/**
	 * Codes 6 and 7 select the PIS and COFINS rows. When no row exists the tag comes back without
	 * children, which the callers treat as fatal.
	 */
	private Element gerarImpostoFederal(String nomeImposto) throws Exception {
		Element tagImposto = new Element(nomeImposto);

		ImpostoItem imposto = null;
		if ("PIS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 6);
		} else if ("COFINS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 7);
		}

		if (imposto == null) {
			return tagImposto;
		}
		if ((imposto.codigoImposto == 6) || (imposto.codigoImposto == 7)) {
			totaisItem.valorTotalTributos += imposto.valor;
		}

		// The CST is zero-padded to 2 digits, for example 1 becomes "01".
		XMLUtils.addContentElement(tagImposto, "CST",
				StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

		XMLUtils.addContentElement(tagImposto, "vBC", dfValor2_en.format(imposto.baseReduzida));
		XMLUtils.addContentElement(tagImposto, "p" + nomeImposto, dfValor4_en.format(imposto.aliquota));
		XMLUtils.addContentElement(tagImposto, "v" + nomeImposto, dfValor2_en.format(imposto.valor));

		return tagImposto;
	}

	/**
	 * Returns null when there is neither item complement text nor package text.
	 */
	private Element gerarInformacoesAdicionaisProduto() throws Exception {
		StringBuilder infoAdicional = new StringBuilder();

		StringBuilder complementoItemBuilder = new StringBuilder();
		if (paramImprimeInfoAdProdAgrup) {
			// iteAgrupada is swapped for each grouped sequence so that prepararComplementoDoItem
			// reads that item, then restored in the finally block even on failure.
			ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupadoOld = iteAgrupada;

			try {
				NativeSql nativeSql = null;
				ResultSet rs = null;

				BigDecimal nunota = iteAgrupada.getBigDecimal("NUNOTA");

				for (Integer sequencia : iteAgrupada.getSequenciasAgrupamento()) {
					try {
						nativeSql = new NativeSql(jdbc);

						nativeSql.appendSql("SELECT * FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");

						nativeSql.setNamedParameter("NUNOTA", nunota);
						nativeSql.setNamedParameter("SEQUENCIA", BigDecimalUtil.valueOf(sequencia.intValue()));

						rs = nativeSql.executeQuery();

						// If the sequence is not found, the previous item stays current and its
						// complement is appended again.
						if (rs.next()) {
							iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rs);
						}

						complementoItemBuilder.append(prepararComplementoDoItem());
					} finally {
						NativeSql.releaseResources(nativeSql);
						JdbcUtils.closeResultSet(rs);
					}

					// Stops reading grouped items once 500 characters are collected, since the
					// output is cut to 500 anyway.
					if (complementoItemBuilder.length() >= 500) {
						break;
					}
				}
			} finally {
				complementoItemBuilder
						.substring(0, BigDecimalUtil.min(256, complementoItemBuilder.length()));

				iteAgrupada = iteAgrupadoOld;
			}
		} else {
			complementoItemBuilder.append(prepararComplementoDoItem());
		}

		String complementoItem = complementoItemBuilder.toString();
		if (!StringUtils.isEmpty(complementoItem)) {
			infoAdicional.append(complementoItem);
		}

		String unidadesPacotes = prepararPacotes();
		if (!StringUtils.isEmpty(unidadesPacotes)) {
			// The separator is added only when both parts are present.
			if (infoAdicional.length() > 0) {
				infoAdicional.append(this.paramSEPINFORMDANFE);
			}
			infoAdicional.append(unidadesPacotes);
		}

		if (infoAdicional.length() < 1) {
			return null;
		}

		Element infoAdProd = new Element("infAdProd");
		// Special characters become spaces before the final cut to 500 characters.
		infoAdProd.addContent(StringUtils.secureSubstring(
				ComercialNFEUtils.trocaCaracterPorEspaco(infoAdicional.toString()), 0, 500));

		return infoAdProd;
	}
}
