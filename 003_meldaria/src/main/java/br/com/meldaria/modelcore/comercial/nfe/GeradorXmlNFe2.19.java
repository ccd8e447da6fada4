package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

import org.jdom.Element;

public class GeradorXmlNFe2 {

	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");

	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

	private NativeSql queTotIte;
	private NativeSql queTGFUNP;
	private ResultSet rsetTGFCAB;
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	private boolean geracaoApenasXmlConferencia;
	private EntityFacade dwfFacade;
	private TotaisItens totaisItens;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private int numeroItem;
	private String incluirElemVlrTotalTributosFonte;
	private boolean ehNFCe = false;
	private int versaoNFe;

	private String montaTextoCargaMediaTotalNota() throws Exception {
		ResultSet rset = null;
		BigDecimal vlrProdutos = BigDecimal.ZERO;
		try {
			queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rset = queTotIte.executeQuery();
			if (rset.next()) {
				//para obter o percentual sobre o total dos produtos obtemos o total de produtos considerando o vlrtotal - vlrdesconto
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE")).subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		// When the items query returns no row, or items minus discounts is exactly zero, the note
		// total VLRNOTA becomes the base for every percentage below. For example, TOTALITE 1000.00
		// and TOTALDESC 100.00 give a base of 900.00.
		double total = vlrProdutos.compareTo(BigDecimal.ZERO) == 0 ? rsetTGFCAB.getDouble("VLRNOTA") : vlrProdutos.doubleValue();
		StringBuffer buf = new StringBuffer();
		double percValorTrib;

		if (totaisItens.somaValorTotalNacTrib > 0) {
			// Each tax bucket is shown as its share of the base. With a base of 900.00 and 180.00
			// of national tax, this prints "R$180.00 (20.00% Nac) ".
			percValorTrib = (totaisItens.somaValorTotalNacTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Nac) ");
		}

		if (totaisItens.somaValorTotalFedNacionalTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalFedNacionalTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedNacionalTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Nac) ");
		}

		if (totaisItens.somaValorTotalFedImportadoTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalFedImportadoTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedImportadoTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Imp) ");
		}

		if (totaisItens.somaValorTotalEstTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalEstTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalEstTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Est) ");
		}

		if (totaisItens.somaValorTotalMunTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalMunTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalMunTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Mun) ");
		}

		if (totaisItens.somaValorTotalImpTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalImpTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Imp) ");
		}

		// Buckets that are zero or negative are left out. If none is positive, the result is an
		// empty string with no heading and no source text.
		if (buf.length() > 0) {
			return "Total aproximado de tributos da nota: " + buf.toString() + "Fonte tributária: " + this.incluirElemVlrTotalTributosFonte;
		} else {
			return "";
		}
	}

	private String montaTextoInfAdicionaisDifal() throws Exception {
		StringBuffer stb = new StringBuffer();
		stb.append("Valores totais do ICMS Interestadual: DIFAL da UF Destino R$");
		// These amounts use dfValor2_pt, not the dfValor2_en pattern used for the XML value
		// fields. Both patterns keep two decimals.
		stb.append(dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSDIFALDEST")));
		stb.append(" + FCP R$");
		stb.append(dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSFCP")));
		stb.append("; DIFAL da UF Origem R$");
		stb.append(dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSDIFALREM")));
		stb.append(".");
		return stb.toString();
	}

	private String montaTextoContatoEntrega() throws Exception {
		DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[]{rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA")});
		StringBuffer stb = new StringBuffer();
		stb.append("DADOS ENTREGA - ");
		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NOMECONTATO"))) {
			stb.append(" ");
			stb.append("Nome: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NOMECONTATO")));
		}
		String campoCNPJ = contatoEntregaVO.asString("CNPJ");
		String campoCPF = contatoEntregaVO.asString("CPF");
		if (StringUtils.isNotEmpty(campoCNPJ)) {
			stb.append(" ");
			// The label depends only on length: more than 11 characters prints "CNPJ", otherwise
			// "CPF". The CNPJ field wins whenever both fields are filled.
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
		// This label is always written, even when every address part after it is empty.
		stb.append(" Endereço:");
		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Endereco.NOMEEND"))) {
			stb.append(" ");
			// The street type is written only together with a non-empty street name.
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
			// The state is appended only after a non-empty city name.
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
		// SEQUENCIAFISCAL is written only for a real generation, once numbering has started, and
		// never when products are grouped. The row is found by the NUNOTA and SEQUENCIA of the
		// item passed in.
		if (!geracaoApenasXmlConferencia && numeroItem > 0 && !agruparProdutosNfe) {
			PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{iteAgrupado.getBigDecimal("NUNOTA"), iteAgrupado.getBigDecimal("SEQUENCIA")});
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("SEQUENCIAFISCAL", BigDecimal.valueOf(numeroItem));
			// The changed value object is set back on the entity so the new sequence is applied to
			// it.
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	private static class DadosAdquirenteNFCe {
		private String nome;
		private String tagCgc;
		private String cpfCnpj;
	}

	/**
	 * Each setter keeps the current item's value and adds it to the running total.
	 * clearImpostosPorItem resets only the per-item values, so totals keep growing across items.
	 */
	private class ImpostosRetidos {
		private double totIss;
		private double totPis;
		private double totCofins;
		private double totIrf;
		private double totCsll;
		private double totBaseIrf;
		private double totInss;
		private double totBaseInss;

		private double vIssSeq;
		private double vPisSeq;
		private double vCofinsSeq;
		private double vIrfSeq;
		private double vCsllSeq;
		private double vBaseIrfSeq;
		private double vInssSeq;
		private double vBaseInssSeq;

		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
		}

		public void setvPisItemAndAddTot(double vPisSeq) {
			this.vPisSeq = vPisSeq;
			this.totPis += vPisSeq;
		}

		public void setvCofinsItemAndAddTot(double vCofinsSeq) {
			this.vCofinsSeq = vCofinsSeq;
			this.totCofins += vCofinsSeq;
		}

		public void setvIrfItemAndAddTot(double vIrfSeq) {
			this.vIrfSeq = vIrfSeq;
			this.totIrf += vIrfSeq;
		}

		public void setvCsllItemAndAddTot(double vCsllSeq) {
			this.vCsllSeq = vCsllSeq;
			this.totCsll += vCsllSeq;
		}

		public void setvBaseIrfItemAndAddTot(double vBaseIrfSeq) {
			this.vBaseIrfSeq = vBaseIrfSeq;
			this.totBaseIrf += vBaseIrfSeq;
		}

		public void setvInssItemAndAddTot(double vInssSeq) {
			this.vInssSeq = vInssSeq;
			this.totInss += vInssSeq;
		}

		public void setvBaseInssItemAndAddTot(double vBaseInssSeq) {
			this.vBaseInssSeq = vBaseInssSeq;
			this.totBaseInss += vBaseInssSeq;
		}

		public double getTotalImpostos() {
			// The IRF and INSS base fields are not part of this sum.
			return this.totPis + this.totCofins + this.totIrf + this.totCsll + this.totIss + this.totInss;
		}

		public boolean isImposto() {
			// This is true only when the summed retained taxes are positive. Values that cancel
			// each other out count as no tax.
			if (this.getTotalImpostos() > 0) {
				return true;
			}

			return false;
		}

		public void clearImpostosPorItem() {
			this.vIssSeq = 0;
			this.vPisSeq = 0;
			this.vCofinsSeq = 0;
			this.vIrfSeq = 0;
			this.vCsllSeq = 0;
			this.vBaseIrfSeq = 0;
			this.vInssSeq = 0;
			this.vBaseInssSeq = 0;
		}
	}

	private class ImpostosNaoRetidos {
		private double totIss;
		private double vIssSeq;
		private boolean contemAlgumImposto = false;

		/**
		 * Any call marks a tax as present, even with a zero value.
		 */
		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
			this.contemAlgumImposto = true;
		}

		public void clearImpostosPorItem() {
			this.vIssSeq = 0;
		}
	}

	private void addInformacoesControleST(Element prod) throws Exception {
		if (!BigDecimalUtil.isEmpty(iteAgrupada.getBigDecimal("CODESPECST"))) {
			// CEST is zero-padded to 7 characters.
			XMLUtils.addContentElement(prod, "CEST", StringUtils.stringZero(iteAgrupada.getBigDecimal("CODESPECST").toString(), 7));
			// indEscala is written only for "N" or "S". Any other value leaves out both indEscala
			// and CNPJFab.
			if (Arrays.asList("N", "S").contains(iteAgrupada.getString("INDESCALA"))) {
				XMLUtils.addContentElement(prod, "indEscala", iteAgrupada.getString("INDESCALA"));
				// With "N" the manufacturer CNPJ is always written, padded to 14. With "S" it is
				// written only when one is filled in.
				if ("N".equals(iteAgrupada.getString("INDESCALA")) || StringUtils.isNotEmpty(iteAgrupada.getString("CNPJFABRICANTE"))) {
					XMLUtils.addContentElement(prod, "CNPJFab", StringUtils.stringZero(iteAgrupada.getString("CNPJFABRICANTE"), 14));
				}
			}
		}
	}

	private Element gerarInformacoesRastreamento() throws Exception {
		// This returns null for NFC-e or when the product has no tracking for the company. Callers
		// must skip a null element.
		if (!ehNFCe && ComercialUtils.isRastreamento(produtoVO, empresaVO.asBigDecimal("CODEMP"))) {
			Element rastroEl = new Element("rastro");
			addInformacoesLoteDtFabDtVal(rastroEl);
			if (StringUtils.isNotEmpty(iteAgrupada.getString("CODAGREGACAO"))) {
				XMLUtils.addContentElement(rastroEl, "cAgreg", ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CODAGREGACAO")));
			}

			return rastroEl;
		}

		return null;
	}

	private void addInformacoesLoteDtFabDtVal(Element grupoMedEl)  throws Exception {
		XMLUtils.addContentElement(grupoMedEl, "nLote", ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CONTROLE")));
		// The lot quantity is the item's negotiated quantity, rounded to 3 decimals.
		XMLUtils.addContentElement(grupoMedEl, "qLote", BigDecimalUtil.getRounded(iteAgrupada.getBigDecimal("QTDNEG"), 3));
		Timestamp datFab = getDataFabricacao();
		// Each date is validated before it is formatted, so formatting only sees dates that passed
		// validaData.
		validaData(datFab, "data de fabricação");
		XMLUtils.addContentElement(grupoMedEl, "dFab", yyyyMMddHifenFormat.format(datFab));
		Timestamp datVal = getDataValidade();
		validaData(datVal, "data de validade");
		XMLUtils.addContentElement(grupoMedEl, "dVal", yyyyMMddHifenFormat.format(datVal));
	}

	private class DadosPagamentoNFCe {
		String tipoPagto;
		String tipoIntegracao;
		String indiceBandeiraCartao;
		String numeroAutorizacaoCartao;
		String cnpj;
		double vlrDesdob;
		boolean ehPagamentoCartao;
	}

	private void addInformacoesPagamento(Element grupoPagamentoEl, DadosPagamentoNFCe dadosPagamentoNFCe) throws Exception {
		XMLUtils.addContentElement(grupoPagamentoEl, "tPag", dadosPagamentoNFCe.tipoPagto);
		XMLUtils.addContentElement(grupoPagamentoEl, "vPag", dfValor2_en.format(dadosPagamentoNFCe.vlrDesdob));
		if (dadosPagamentoNFCe.ehPagamentoCartao) {
			Element card = new Element("card");
			XMLUtils.addContentElement(card, "tpIntegra", dadosPagamentoNFCe.tipoIntegracao);
			// The acquirer CNPJ, card brand and authorization code go inside card only when
			// tpIntegra is "1".
			if ("1".equals(dadosPagamentoNFCe.tipoIntegracao)) {
				XMLUtils.addContentElement(card, "CNPJ", dadosPagamentoNFCe.cnpj);
				XMLUtils.addContentElement(card, "tBand", dadosPagamentoNFCe.indiceBandeiraCartao);
				XMLUtils.addContentElement(card, "cAut", dadosPagamentoNFCe.numeroAutorizacaoCartao);
			}

			grupoPagamentoEl.addContent(card);
		}
	}

	private void addValoresIcmsFcpInterno( Element icms, ImpostoItem impostoItem, int cst) throws Exception {
		// FCP fields appear only from version 600 with a positive percentage. The running total
		// grows on each call, so this must run once per item.
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0) {
			// O campo "vBCFCP" não é enviado quando cst = 0
			if (cst != 0) {
				XMLUtils.addContentElement(icms, "vBCFCP", dfValor2_en.format(impostoItem.baseFCPInterno));
			}

			XMLUtils.addContentElement(icms, "pFCP", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCP", dfValor2_en.format(impostoItem.vlrFCPInterno));
			totaisItens.totalIcmsFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

	private void addValoresStFcpInterno(Element icms, ImpostoItem impostoItem) throws Exception {
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0) {
			// Unlike the ICMS variant, the ST base is written for every CST.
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
			XMLUtils.addContentElement(icms, "vFCPSTRet", dfValor2_en.format(iteAgrupada.getDouble("VLRSTFCPINTANT")));

			// This total is built from the item's stored values, not from ImpostoItem.
			totaisItens.totalStFcpInternoAnterior += iteAgrupada.getDouble("VLRSTFCPINTANT");
		}
	}

	private Map<String, String> cacheVolumesPorParceiro;

	private String getCodigoVolumePorParceiro(String codigoVolume) throws Exception {
		String result = codigoVolume;

		ResultSet rsetCodigoVolume = null;

		// The key joins partner and volume code, for example partner 123 with "UN" gives "123-UN".
		String key = rsetTGFCAB.getBigDecimal("CODPARC") + "-" + codigoVolume;

		if (cacheVolumesPorParceiro.containsKey(key)) {
			result = cacheVolumesPorParceiro.get(key);
		} else {
			try {
				queTGFUNP.setNamedParameter("CODPARC", rsetTGFCAB.getBigDecimal("CODPARC"));
				queTGFUNP.setNamedParameter("CODVOL", codigoVolume);
				rsetCodigoVolume = queTGFUNP.executeQuery();
				// Only a non-empty partner code is cached. When none is found, the original code
				// is returned and the query runs again on the next lookup of the same key.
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

	private double getValorSTDoItemDaNota(ImpostoItem impostoSt) throws Exception {
		double valorSTDoItemDaNota = impostoSt.valor;

		//A partir da versão 6.00, quando há FCP interno, esse valor de FCP
		//não deve constar no valor do ICMS ST do item
		if (impostoSt.percFCPInterno > 0 && impostoSt.vlrFCPInterno > 0 && versaoNFe >= 600) {
			// For example, an ST value of 100.00 with 2.00 of internal FCP is reported as 98.00.
			valorSTDoItemDaNota = impostoSt.valor - impostoSt.vlrFCPInterno;
		}

		return valorSTDoItemDaNota;
	}
}
