package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

public class GeradorXmlCFe {

	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * These patterns keep at least one integer digit and a fixed number of decimals with no
	 * grouping, e.g. 1234.5 gives "1234.50" and "1234.5000".
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

	private String paramUFsOmitemV160b;

	private boolean utilizaNovaConfigNTV121 = false;

	private NativeSql queTGFUNP;
	private ResultSet rsetTGFCAB; // CAB da nota
	private DynamicVO tipoOperacaoVO; // TOP da nota
	private DynamicVO empresaVO; // emp da nota
	private DynamicVO produtoVO; // produto do item que está sendo gravado
	private Map<String, String> cacheVolumesPorParceiro;
	private boolean geracaoApenasXmlConferencia;
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private InformacoesTmpXmlNFe infTmpXmlNFe;

	// Totais usados na tag <Total>
	private TotaisItens totaisItens;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private int numeroItem;
	private boolean ehNFCe = false;

	private int versaoNFe;

	private String paramUFsEnvTBand;

	private String montaTextoContatoEntrega() throws Exception {
		// The contact is found by partner plus delivery contact and used without a null check.
		final DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[] { rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA") });
		final StringBuffer stb = new StringBuffer();

		stb.append("DADOS ENTREGA - ");

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NOMECONTATO"))) {
			stb.append(" ");
			stb.append("Nome: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NOMECONTATO")));
		}

		final String campoCNPJ = contatoEntregaVO.asString("CNPJ");
		final String campoCPF = contatoEntregaVO.asString("CPF");

		if (StringUtils.isNotEmpty(campoCNPJ)) {
			stb.append(" ");

			// A document longer than 11 characters is labelled CNPJ, anything else CPF, whichever
			// field it came from. The CNPJ field wins when both are filled.
			if (campoCNPJ.length() > 11) {
				stb.append("CNPJ: ");
			} else {
				stb.append("CPF: ");
			}

			stb.append(campoCNPJ);
		} else if (StringUtils.isNotEmpty(campoCPF)) {
			stb.append(" ");

			if (campoCPF.length() > 11) {
				stb.append("CNPJ: ");
			} else {
				stb.append("CPF: ");
			}

			stb.append(campoCPF);
		}

		stb.append(" Endereço:");

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Endereco.NOMEEND"))) {
			stb.append(" ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Endereco.TIPO")));
			stb.append(" ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Endereco.NOMEEND")));
		}

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NUMEND"))) {
			stb.append(", ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NUMEND")));
		}

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("COMPLEMENTO"))) {
			stb.append(" Complemento: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("COMPLEMENTO")));
		}

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Bairro.NOMEBAI"))) {
			stb.append(" Bairro: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Bairro.NOMEBAI")));
		}

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Cidade.NOMECID"))) {
			stb.append(" Cidade: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Cidade.NOMECID")));

			if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Cidade.UnidadeFederativa.UF"))) {
				stb.append("-");
				stb.append(contatoEntregaVO.asString("Cidade.UnidadeFederativa.UF"));
			}
		}

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("CEP"))) {
			stb.append(" CEP: ");
			stb.append(contatoEntregaVO.asString("CEP"));
		}

		return stb.toString();
	}

	private void updateSeqFiscalItem(ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupado, boolean agruparProdutosNfe) throws Exception {
		// The sequence is not persisted for conference-only XML, for a non-positive item number,
		// or when products are grouped. In the grouped case the item spans several sequences, but
		// only its own SEQUENCIA would be looked up.
		if (geracaoApenasXmlConferencia || numeroItem <= 0 || agruparProdutosNfe) {
			return;
		}
		final PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { iteAgrupado.getBigDecimal("NUNOTA"), iteAgrupado.getBigDecimal("SEQUENCIA") });
		final DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		itemVO.setProperty("SEQUENCIAFISCAL", BigDecimal.valueOf(numeroItem));
		itemEntity.setValueObject((EntityVO) itemVO);
	}

	private static class DadosAdquirenteNFCe {
		private String nome;
		private String tagCgc;
		private String cpfCnpj;
	}

	/**
	 * Each setter overwrites the per-item value and adds it to the note total. Totals therefore
	 * depend on every item being set exactly once.
	 */
	private class ImpostosRetidos {

		// Totais
		private double totIss, totPis, totCofins, totIrf, totCsll, totBaseIrf, totInss, totBaseInss, totGilrat, totBaseGilrat, totSenar, totBaseSenar;
		// Por item
		private double vIssSeq, vPisSeq, vCofinsSeq, vIrfSeq, vCsllSeq, vBaseIrfSeq, vInssSeq, vBaseInssSeq, vBaseGilratSeq, vGilratSeq, vBaseSenarSeq, vSenarSeq;

		public void setvIssItemAndAddTot(double iss) {
			vIssSeq = iss;
			totIss += iss;
		}

		public void setvPisItemAndAddTot(double pis) {
			vPisSeq = pis;
			totPis += pis;
		}

		public void setvCofinsItemAndAddTot(double cofins) {
			vCofinsSeq = cofins;
			totCofins += cofins;
		}

		public void setvIrfItemAndAddTot(double irf) {
			vIrfSeq = irf;
			totIrf += irf;
		}

		public void setvCsllItemAndAddTot(double csll) {
			vCsllSeq = csll;
			totCsll += csll;
		}

		public void setvBaseIrfItemAndAddTot(double baseIrf) {
			vBaseIrfSeq = baseIrf;
			totBaseIrf += baseIrf;
		}

		public void setvInssItemAndAddTot(double inss) {
			vInssSeq = inss;
			totInss += inss;
		}

		public void setvBaseInssItemAndAddTot(double baseInss) {
			vBaseInssSeq = baseInss;
			totBaseInss += baseInss;
		}

		public void setvGilratItemAndAddTot(double gilrat) {
			vGilratSeq = gilrat;
			totGilrat += gilrat;
		}

		public void setvBaseGilratItemAndAddTot(double baseGilrat) {
			vBaseGilratSeq = baseGilrat;
			totBaseGilrat += baseGilrat;
		}

		public void setvSenarItemAndAddTot(double senar) {
			vSenarSeq = senar;
			totSenar += senar;
		}

		public void setvBaseSenarItemAndAddTot(double baseSenar) {
			vBaseSenarSeq = baseSenar;
			totBaseSenar += baseSenar;
		}

		/**
		 * Only tax values are summed here; the bases are excluded.
		 */
		public double getTotalImpostos() {
			return ((totPis + totCofins + totIrf + totCsll + totIss + totInss + totGilrat + totSenar));
		}

		public boolean isImposto() {
			return (getTotalImpostos() > 0);
		}

		/**
		 * This clears only the per-item values; totals persist across items.
		 */
		public void clearImpostosPorItem() {
			vIssSeq = 0;
			vPisSeq = 0;
			vCofinsSeq = 0;
			vIrfSeq = 0;
			vCsllSeq = 0;
			vBaseIrfSeq = 0;

			vInssSeq = 0;
			vBaseInssSeq = 0;
			vGilratSeq = 0;
			vBaseGilratSeq = 0;
			vSenarSeq = 0;
			vBaseSenarSeq = 0;
		}

	}

	/**
	 * contemAlgumImposto turns true on any call, even with zero, and clearing the item does not
	 * reset it.
	 */
	private class ImpostosNaoRetidos {
		// Totais
		private double totIss;
		// Por item
		private double vIssSeq;
		private boolean contemAlgumImposto = false;

		public void setvIssItemAndAddTot(double iss) {
			vIssSeq = iss;
			totIss += iss;
			contemAlgumImposto = true;
		}

		public void clearImpostosPorItem() {
			vIssSeq = 0;
		}

	}

	private void addInformacoesControleST(Element prod) throws Exception {
		if (!BigDecimalUtil.isEmpty(iteAgrupada.getBigDecimal("CODESPECST"))) {
			// CEST is left-padded with zeros to 7 digits.
			XMLUtils.addContentElement(prod, "CEST", StringUtils.stringZero(iteAgrupada.getBigDecimal("CODESPECST").toString(), 7));

			// indEscala is sent only for "N" or "S". CNPJFab is always sent for "N", even if empty
			// after padding to 14, but only when filled for "S".
			if (Arrays.asList("N", "S").contains(iteAgrupada.getString("INDESCALA"))) {
				XMLUtils.addContentElement(prod, "indEscala", iteAgrupada.getString("INDESCALA"));

				if ("N".equals(iteAgrupada.getString("INDESCALA")) || StringUtils.isNotEmpty(iteAgrupada.getString("CNPJFABRICANTE"))) {
					XMLUtils.addContentElement(prod, "CNPJFab", StringUtils.stringZero(iteAgrupada.getString("CNPJFABRICANTE"), 14));
				}
			}
		}
	}

	/**
	 * This returns null for NFC-e or for untracked products, so callers must check before adding
	 * the element.
	 */
	private Element gerarInformacoesRastreamento(String controle, BigDecimal qtdNeg) throws Exception {
		if (!ehNFCe && ComercialUtils.isRastreamento(produtoVO, empresaVO.asBigDecimal("CODEMP"))) {
			Element rastroEl = new Element("rastro");

			addInformacoesLoteDtFabDtVal(rastroEl, controle, qtdNeg.doubleValue());

			if (StringUtils.isNotEmpty(iteAgrupada.getString("CODAGREGACAO"))) {
				XMLUtils.addContentElement(rastroEl, "cAgreg", ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CODAGREGACAO")));
			}

			return rastroEl;
		} else {
			return null;
		}
	}

	private Map<String, BigDecimal> getControlesAgrupados(ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada) throws Exception {
		Map<String, BigDecimal> controles = new HashMap<String, BigDecimal>();
		ResultSet rset = null;

		try {
			NativeSql sql = new NativeSql(jdbc);
			// ${SEQUENCIAS} is a text placeholder, not a bind parameter. It must be replaced with
			// the IN clause over every grouped sequence before executeQuery.
			sql.appendSql("SELECT CONTROLE, SUM(QTDNEG) QTDNEG\r\n" + "\t   FROM TGFITE\r\n" + "\t   WHERE NUNOTA = :NUNOTA \r\n" + "\t     AND ${SEQUENCIAS}\r\n" + "\t   GROUP BY CONTROLE\r\n");

			sql.setNamedParameter("NUNOTA", iteAgrupada.getBigDecimal("NUNOTA"));

			String replacementStr = "${SEQUENCIAS}";
			String replaceTo = SQLUtils.buildINClauseByValues("SEQUENCIA", iteAgrupada.getSequenciasAgrupamentoAsBigDecimal());

			StringUtils.replaceString(replacementStr, replaceTo, sql.getSqlBuf(), false);

			rset = sql.executeQuery();

			// GROUP BY yields one row per CONTROLE, so each key is put once. The summed QTDNEG is
			// converted to the alternative volume, and a null result is stored as zero.
			while (rset.next()) {
				ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"), iteAgrupada.getString("CODVOL"), rset.getString("CONTROLE"), rset.getBigDecimal("QTDNEG"), iteAgrupada.getBigDecimal("VLRUNIT"));

				controles.put(rset.getString("CONTROLE"), BigDecimalUtil.getValueOrZero(montantesVolAlt.getQtdVolAlternativo()));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return controles;
	}

	/**
	 * This overload takes the lot from the item's CONTROLE and the quantity from infTmpXmlNFe.
	 */
	private void addInformacoesLoteDtFabDtVal(Element grupoMedEl) throws Exception {
		addInformacoesLoteDtFabDtVal(grupoMedEl, iteAgrupada.getString("CONTROLE"), infTmpXmlNFe.qtdNeg);
	}

	private void addInformacoesLoteDtFabDtVal(Element grupoMedEl, String controle, double qtdNeg) throws Exception {
		XMLUtils.addContentElement(grupoMedEl, "nLote", ComercialNFEUtils.trocaCaracterPorEspaco(controle));
		// qLote is rounded to 3 decimal places.
		XMLUtils.addContentElement(grupoMedEl, "qLote", BigDecimalUtil.getRounded(qtdNeg, 3));

		Timestamp datFab = getDataFabricacao();
		// Both dates pass validaData before being formatted.
		this.validaData(datFab, "data de fabricação");
		XMLUtils.addContentElement(grupoMedEl, "dFab", yyyyMMddHifenFormat.format(datFab));

		Timestamp datVal = getDataValidade();
		this.validaData(datVal, "data de validade");
		XMLUtils.addContentElement(grupoMedEl, "dVal", yyyyMMddHifenFormat.format(datVal));
	}

	private void addInformacoesPagamento(Element grupoPagamentoEl, DadosPagamentoNFCe dadosPagamentoNFCe) throws Exception {
		// indPag is written only from version 600 on.
		if (versaoNFe >= 600) {
			XMLUtils.addContentElement(grupoPagamentoEl, "indPag", dadosPagamentoNFCe.indicadorPagTipoDeTitulo);
		}

		XMLUtils.addContentElement(grupoPagamentoEl, "tPag", dadosPagamentoNFCe.tipoPagto);

		if (StringUtils.isNotEmpty(dadosPagamentoNFCe.descricaoTipoPagto)) {
			XMLUtils.addContentElement(grupoPagamentoEl, "xPag", dadosPagamentoNFCe.descricaoTipoPagto);
		}

		// vPag carries the real amount (installment plus change) when a difference is being
		// generated, when the version is below 600, when tPag is anything but "90", or when the
		// company's UF occurs in paramUFsOmitemV160b. Otherwise it is written as 0.00. The UF test
		// is a substring search, and paramUFsOmitemV160b must be non-null here.
		if (dadosPagamentoNFCe.gerandoDiferencaVPag || versaoNFe < 600 || !"90".equals(dadosPagamentoNFCe.tipoPagto) || paramUFsOmitemV160b.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) != -1) {
			XMLUtils.addContentElement(grupoPagamentoEl, "vPag", dfValor2_en.format(dadosPagamentoNFCe.vlrDesdob + dadosPagamentoNFCe.vlrTroco));
		} else {
			XMLUtils.addContentElement(grupoPagamentoEl, "vPag", dfValor2_en.format(0d));
		}

		if (dadosPagamentoNFCe.ehPagamentoCartao) {
			Element card = new Element("card");

			XMLUtils.addContentElement(card, "tpIntegra", dadosPagamentoNFCe.tipoIntegracao);

			// With tpIntegra "1", CNPJ, tBand and cAut are always written. Otherwise the card
			// details go out only for UFs listed in paramUFsEnvTBand, and there CNPJ is optional
			// too.
			if ("1".equals(dadosPagamentoNFCe.tipoIntegracao)) {
				XMLUtils.addContentElement(card, "CNPJ", dadosPagamentoNFCe.cnpj);
				XMLUtils.addContentElement(card, "tBand", dadosPagamentoNFCe.indiceBandeiraCartao);
				XMLUtils.addContentElement(card, "cAut", dadosPagamentoNFCe.numeroAutorizacaoCartao);
			} else if (paramUFsEnvTBand.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) != -1) {
				if (StringUtils.isNotEmpty(dadosPagamentoNFCe.cnpj)) {
					XMLUtils.addContentElement(card, "CNPJ", dadosPagamentoNFCe.cnpj);
				}

				XMLUtils.addContentElement(card, "tBand", dadosPagamentoNFCe.indiceBandeiraCartao);

				// O cAut só é informado quando estiver preenchido.
				if (StringUtils.isNotEmpty(dadosPagamentoNFCe.numeroAutorizacaoCartao)) {
					XMLUtils.addContentElement(card, "cAut", dadosPagamentoNFCe.numeroAutorizacaoCartao);
				}
			}

			grupoPagamentoEl.addContent(card);
		}
	}

	private void addValoresIcmsFcpInterno(Element icms, ImpostoItem impostoItem, int codigoSituacaoTributaria) throws Exception {
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0) {
			// CST 00: não criamos a Tag "vBCFCP"
			if (codigoSituacaoTributaria != 0) {
				XMLUtils.addContentElement(icms, "vBCFCP", dfValor2_en.format(impostoItem.baseFCPInterno));
			}

			XMLUtils.addContentElement(icms, "pFCP", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCP", dfValor2_en.format(impostoItem.vlrFCPInterno));

			// Example: vlrFCPInterno 10.00 with percDiferimento 40 gives vFCPDif 4.00 and vFCPEfet
			// 6.00. The total below still adds the full 10.00.
			if (codigoSituacaoTributaria == 51 && utilizaNovaConfigNTV121) {
				// Percentual do diferimento do FCP
				XMLUtils.addContentElement(icms, "pFCPDif", dfValor4_en.format(impostoItem.percDiferimento));
				// Valor do FCP diferido
				XMLUtils.addContentElement(icms, "vFCPDif", dfValor2_en.format(impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100)));
				// Valor efetivo do FCP, descontado o diferimento
				XMLUtils.addContentElement(icms, "vFCPEfet", dfValor2_en.format(impostoItem.vlrFCPInterno - (impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100))));
			}

			totaisItens.totalIcmsFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

	private void addValoresStFcpInterno(Element icms, ImpostoItem impostoItem) throws Exception {
		// tipCalcFcpEspec must be non-null. BigDecimal.equals also compares scale, so -1.0 does
		// not match -1 here.
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0 && impostoItem.tipCalcFcpEspec.equals(new BigDecimal("-1")) && !"S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
			XMLUtils.addContentElement(icms, "vBCFCPST", dfValor2_en.format(impostoItem.baseFCPInterno));
			XMLUtils.addContentElement(icms, "pFCPST", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCPST", dfValor2_en.format(impostoItem.vlrFCPInterno));

			totaisItens.totalStFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

	private void addValoresStFcpInternoAnterior(Element icms) throws Exception {
		if (versaoNFe >= 600 && iteAgrupada.getDouble("PERCSTFCPINTANT") > 0) {
			XMLUtils.addContentElement(icms, "vBCFCPSTRet", dfValor2_en.format(iteAgrupada.getDouble("BASESTFCPINTANT")));
			XMLUtils.addContentElement(icms, "pFCPSTRet", dfValor4_en.format(iteAgrupada.getDouble("PERCSTFCPINTANT")));

			double vFCPSTRet = BigDecimalUtil.getRoundedDouble(iteAgrupada.getDouble("VLRSTFCPINTANT"), 2);

			XMLUtils.addContentElement(icms, "vFCPSTRet", dfValor2_en.format(vFCPSTRet));

			// The running total is rounded at each step, so it stays equal to the sum of the
			// vFCPSTRet values as printed.
			totaisItens.totalStFcpInternoAnterior = BigDecimalUtil.getRoundedDouble(totaisItens.totalStFcpInternoAnterior + vFCPSTRet, 2);
		}
	}

	private class DadosPagamentoNFCe {
		String tipoPagto;
		String descricaoTipoPagto;
		String tipoIntegracao;
		String indiceBandeiraCartao;
		String numeroAutorizacaoCartao;
		String cnpj;
		double vlrDesdob;
		boolean ehPagamentoCartao;
		boolean gerandoDiferencaVPag;
		String indicadorPagTipoDeTitulo;
		double vlrTroco;
	}

	private String getCodigoVolumePorParceiro(String codigoVolume) throws Exception {
		String result = codigoVolume;

		ResultSet rsetCodigoVolume = null;

		// The cache key joins partner and volume, e.g. partner 123 and volume "UN" give "123-UN".
		// Only partner-specific codes are cached, so a volume with no mapping runs the query again
		// on every call.
		String key = rsetTGFCAB.getBigDecimal("CODPARC") + "-" + codigoVolume;

		if (cacheVolumesPorParceiro.containsKey(key)) {
			result = cacheVolumesPorParceiro.get(key);
		} else {
			try {
				queTGFUNP.setNamedParameter("CODPARC", rsetTGFCAB.getBigDecimal("CODPARC"));
				queTGFUNP.setNamedParameter("CODVOL", codigoVolume);

				rsetCodigoVolume = queTGFUNP.executeQuery();

				if (rsetCodigoVolume.next() && StringUtils.isNotEmpty(rsetCodigoVolume.getString("CODVOLPARC"))) {
					result = rsetCodigoVolume.getString("CODVOLPARC");

					cacheVolumesPorParceiro.put(key, result);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetCodigoVolume);
			}
		}

		return result;
	}

}
