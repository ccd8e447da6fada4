package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.jdom.Element;

public class GeradorXmlNFe2 {
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

	private NativeSql queTGFIII;
	private NativeSql queTGFICM;
	private ResultSet rsetTGFCAB;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private TotaisItens totaisItens;
	private String modeloBaseIcms;
	private String modeloBaseSt;

	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

	private TotaisItem totaisItem;

	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;
	private int versaoNFe;

	/**
	 * Holds per-item tax sums. valorTotalTributos is increased by the ICMS, ST and IPI paths as
	 * each is written.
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

	private Element addIcmsComReducaoBaseCalculo(int cst, final ImpostoItem impostoIcms) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		// Unlike the deferred and "outros" paths, pRedBC is written here even when the reduction
		// is zero.
		XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));

		addIcms(icms, impostoIcms, cst);

		return icms;
	}

	private Element addIcmsDiferido(int cst, final ImpostoItem impostoIcms) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);
		// With neither value nor rate, only orig and CST are emitted, and nothing is added to the
		// totals.
		if ((impostoIcms.valor == 0.0D) && (impostoIcms.aliquota == 0.0D)) {
			return icms;
		}
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		double percBaseReduzida = impostoIcms.getPercentBaseReduzida();
		if (percBaseReduzida > 0.0D) {
			XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
		}

		// Operation ICMS is the reduced base times the rate, rounded to cents. Base 1000.00 at 18%
		// gives 180.00. If the item's ICMS is 120.00, then 60.00 is deferred and pDif is 33.3333.
		impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.baseReduzida *
				impostoIcms.aliquota / 100.0D, 2);
		// A zero or non-positive difference clears both deferral fields. addIcms then omits
		// vICMSOp, pDif and vICMSDif.
		if ((impostoIcms.valorICMSOperacao == 0.0D) || (BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2) <=
				BigDecimalUtil.getRoundedDouble(impostoIcms.valor, 2))) {
			impostoIcms.valorICMSDiferimento = 0.0D;
			impostoIcms.percDiferimento = 0.0D;
		} else {
			impostoIcms.valorICMSDiferimento = (impostoIcms.valorICMSOperacao - impostoIcms.valor);
			double percDiferimentoCalculado = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSDiferimento /
					impostoIcms.valorICMSOperacao * 100.0D, 4);
			// With an ICMS rate id, the OUTORGA column overrides the computed percentage. The
			// computed value is used only when no row matches.
			if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
				this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
				ResultSet rset = null;
				try {
					rset = this.queTGFICM.executeQuery();
					if (rset.next()) {
						impostoIcms.percDiferimento = rset.getDouble("OUTORGA");
					} else {
						impostoIcms.percDiferimento = percDiferimentoCalculado;
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			} else {
				impostoIcms.percDiferimento = percDiferimentoCalculado;
			}
		}

		addIcms(icms, impostoIcms, cst);

		return icms;
	}

	private Element addIcmsComReducaoBaseSt(int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));

		addIcms(icms, impostoIcms, cst);

		XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
		// IVA is held as a multiplier, so 1.40 is written as pMVAST 40.0000.
		if (impostoSt.IVA != 0.0D) XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format((impostoSt.IVA - 1.0D) * 100.0D));
		double percAux = impostoSt.getPercentBaseReduzida();
		if (percAux > 0.0D) XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));

		XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
		XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

		// The ST value is replaced before it is written, so the XML and the accumulated totals use
		// the same figure.
		impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
		XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
		addValoresStFcpInterno(icms, impostoSt);

		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;

		this.totaisItem.valorTotalTributos += impostoSt.valor;

		return icms;
	}

	private void addIcms(Element icms, final ImpostoItem impostoIcms, int cst) throws Exception {
		double baseRed = impostoIcms.baseReduzida;
		double valor = impostoIcms.valor;
		// A Suframa item reports zero base and value in both the XML and the totals, while the
		// rate is still emitted.
		if (this.infTmpXmlNFe.temSuframaNoItem) {
			baseRed = 0.0D;
			valor = 0.0D;
		}
		XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
		XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));

		// The deferral fields must already be set by addIcmsDiferido. They are written only when
		// something is deferred and ehVersaoNFe3 is set.
		if ((impostoIcms.valorICMSDiferimento > 0.0D) && (this.ehVersaoNFe3)) {
			XMLUtils.addContentElement(icms, "vICMSOp", dfValor2_en.format(impostoIcms.valorICMSOperacao));
			XMLUtils.addContentElement(icms, "pDif", dfValor4_en.format(impostoIcms.percDiferimento));
			XMLUtils.addContentElement(icms, "vICMSDif", dfValor2_en.format(impostoIcms.valorICMSDiferimento));
		}

		XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));
		addValoresIcmsFcpInterno(icms, impostoIcms, cst);

		this.totaisItens.acumBaseIcms += baseRed;
		this.totaisItens.acumVlrIcms += valor;

		this.totaisItem.valorTotalTributos += valor;
	}

	private Element addIcmsOutros(int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		double percBaseReduzida = impostoIcms.getPercentBaseReduzida();

		double baseRed = impostoIcms.baseReduzida;
		double valor = impostoIcms.valor;
		if (this.infTmpXmlNFe.temSuframaNoItem) {
			baseRed = 0.00;
			valor = 0.00;
		}

		this.totaisItens.acumBaseIcms += baseRed;
		this.totaisItens.acumVlrIcms += valor;

		this.totaisItem.valorTotalTributos += valor;

		XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
		if (percBaseReduzida > 0.0D)
			XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
		XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));
		XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));
		addValoresIcmsFcpInterno(icms, impostoIcms, cst);

		// On NFC-e the ST group is left out when there is no ST value. The totals below are still
		// accumulated either way.
		if (!this.ehNFCe || impostoSt.valor != 0.0D) {
			XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
			if (impostoSt.IVA != 0.0D) XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format((impostoSt.IVA - 1.0D) * 100.0D));
			double percAux = impostoSt.getPercentBaseReduzida();
			if (percAux > 0.0D) XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
			XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
			XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

			impostoSt.valor = getValorSTDoItemDaNota(impostoSt);

			XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
			addValoresStFcpInterno(icms, impostoSt);
		}

		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;

		this.totaisItem.valorTotalTributos += impostoSt.valor;

		return icms;
	}

	private Element addIcmsNaoTributadoComSt(int cst) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		// A missing ST entry yields an empty ImpostoItem, so the group is still emitted instead of
		// failing.
		ImpostoItem impostoSt = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoSt == null) impostoSt = new ImpostoItem();

		XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
		if (impostoSt.IVA != 0.0D) XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format((impostoSt.IVA - 1.0D) * 100.0D));
		double percentualReducao = impostoSt.getPercentBaseReduzida();
		if (percentualReducao > 0.0D) XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percentualReducao));
		XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
		XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

		impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
		XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
		addValoresStFcpInterno(icms, impostoSt);

		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;

		this.totaisItem.valorTotalTributos += impostoSt.valor;

		return icms;
	}

	private Element addIcmsCobrancaAnteriorPorSt(int cst, final ImpostoItem impostoSt) throws Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		// Previously withheld ST comes from the item row, not from impostoSt. No totals are
		// accumulated for it.
		double vbcst = this.iteAgrupada.getDouble("BASESUBSTITANT");
		double vicmsst = this.iteAgrupada.getDouble("VLRSUBSTANT");

		XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(vbcst));
		// From version 600 on, pST is the ST rate plus the previous internal FCP percentage.
		if (this.versaoNFe >= 600) {
			XMLUtils.addContentElement(icms, "pST", dfValor4_en.format(impostoSt.aliquota + this.iteAgrupada.getDouble("PERCSTFCPINTANT")));
		}
		XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst));
		addValoresStFcpInternoAnterior(icms);
		return icms;
	}

	private Element gerarIcmsOrigemCst(int cst) throws Exception {
		return gerarIcmsOrigemCst(cst, null);
	}

	private Element gerarIcmsOrigemCst(int cst, String cstTag) throws Exception {
		// The tag is "ICMS" plus the two-digit CST unless cstTag is given, so CST 0 gives ICMS00.
		// The CST child is always the two-digit code.
		Element icms = new Element("ICMS" + (cstTag == null ? StringUtils.stringZero(Integer.valueOf(cst), 2) : cstTag));
		String origemProduto = this.infTmpXmlNFe.origProd;

		XMLUtils.addContentElement(icms, "orig", origemProduto);

		XMLUtils.addContentElement(icms, "CST", StringUtils.stringZero(Integer.valueOf(cst), 2));

		return icms;
	}

	private void addIpiTo(Element imposto) throws Exception {
		int situacaoTributariaIpi = this.iteAgrupada.getInt("CSTIPI");

		// Service items taxed by ISS and a negative CSTIPI produce no IPI group at all.
		if (this.infTmpXmlNFe.ehServicoComISS) {
			return;
		}

		if (situacaoTributariaIpi < 0) {
			return;
		}
		Element ipi = new Element("IPI");
		int codEnq = this.iteAgrupada.getInt("CODENQIPI");
		// The code is left-padded to three digits, so 1 becomes "001". Zero or negative codes fall
		// back to "999".
		if (codEnq > 0)
			XMLUtils.addContentElement(ipi, "cEnq", StringUtils.padl(Integer.valueOf(codEnq), 3, '0'));
		else {
			XMLUtils.addContentElement(ipi, "cEnq", "999");
		}
		// CSTs 00, 49, 50 and 99 produce IPITrib. Every other CST produces IPINT with only the
		// code.
		switch (situacaoTributariaIpi) {
			case 50:
			case 49:
			case 99:
			case 0:
				Element ipiTrib = new Element("IPITrib");
				XMLUtils.addContentElement(ipiTrib, "CST", StringUtils.stringZero(Integer.valueOf(situacaoTributariaIpi), 2));
				ImpostoItem impostoIpi = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 3);
				if (impostoIpi != null) {
					// Without a pauta, IPI is ad valorem. With one, it is per unit: 10.00 over 3
					// units gives vUnid 3.3333.
					if (impostoIpi.pauta == 0.0D) {
						XMLUtils.addContentElement(ipiTrib, "vBC", dfValor2_en.format(impostoIpi.baseReduzida));
						XMLUtils.addContentElement(ipiTrib, "pIPI", dfValor2_en.format(impostoIpi.aliquota));
						XMLUtils.addContentElement(ipiTrib, "vIPI", dfValor2_en.format(impostoIpi.valor));
					} else {
						double valorUnitario = BigDecimalUtil.getRoundedDouble(impostoIpi.valor / this.infTmpXmlNFe.qtdNeg,
								4);
						XMLUtils.addContentElement(ipiTrib, "qUnid", dfValor4_en.format(this.infTmpXmlNFe.qtdNeg));
						XMLUtils.addContentElement(ipiTrib, "vUnid", dfValor4_en.format(valorUnitario));
						XMLUtils.addContentElement(ipiTrib, "vIPI", dfValor2_en.format(impostoIpi.valor));
					}
					this.totaisItem.valorTotalTributos += impostoIpi.valor;
					this.totaisItens.acumVlrIpi += impostoIpi.valor;
				} else {
					XMLUtils.addContentElement(ipiTrib, "vBC", dfValor2_en.format(0L));
					XMLUtils.addContentElement(ipiTrib, "pIPI", dfValor2_en.format(0L));
					XMLUtils.addContentElement(ipiTrib, "vIPI", dfValor2_en.format(0L));
				}
				ipi.addContent(ipiTrib);
				break;
			default:
				Element ipiIntEl = new Element("IPINT");
				XMLUtils.addContentElement(ipiIntEl, "CST", StringUtils.stringZero(Integer.valueOf(situacaoTributariaIpi), 2));
				ipi.addContent(ipiIntEl);
		}

		imposto.addContent(ipi);
	}

	private void addImpostoDeImportacaoTo(Element parentElem) throws Exception {
		// The import query runs only when the note has import tax rows. Each matching row becomes
		// its own II element.
		if (!this.totaisItens.temTGFIII) {
			return;
		}
		ResultSet rsTGFIII = null;
		try {
			this.queTGFIII.setNamedParameter("SEQUENCIA", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
			rsTGFIII = this.queTGFIII.executeQuery();
			while (rsTGFIII.next()) {
				Element impImportacaoEl = new Element("II");
				XMLUtils.addContentElement(impImportacaoEl, "vBC", dfValor2_en.format(rsTGFIII.getDouble("BASEIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vDespAdu", dfValor2_en.format(rsTGFIII.getDouble("VLRDESPADUA")));
				XMLUtils.addContentElement(impImportacaoEl, "vII", dfValor2_en.format(rsTGFIII.getDouble("VLRIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vIOF", dfValor2_en.format(rsTGFIII.getDouble("VLRIOF")));
				this.infTmpXmlNFe.totalImpImportacao += rsTGFIII.getDouble("VLRIMPOSTO");
				parentElem.addContent(impImportacaoEl);
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}
	}

	private void addPisTo(Element imposto) throws Exception {
		Element pis = gerarImpostoFederal("PIS");

		// An empty PIS group aborts generation and reports the note's NUNOTA.
		if (pis.getChildren().isEmpty()) {
			throw new Exception("Nota não possui informações sobre PIS, e esta informação é obrigatória para NFe. (Nro único =" + rsetTGFCAB.getInt("NUNOTA") + ")");
		}

		imposto.addContent(pis);
	}

	private void addCofinsTo(Element imposto) throws Exception {
		Element cofins = gerarImpostoFederal("COFINS");

		// An empty COFINS group aborts generation in the same way.
		if (cofins.getChildren().isEmpty()) {
			throw new Exception("Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFe. (Nro único =" + rsetTGFCAB.getInt("NUNOTA") + ")");
		}

		imposto.addContent(cofins);
	}
}
