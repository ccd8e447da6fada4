package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import org.jdom.Element;

public class GeradorXmlCFe {
	/**
	 * Fixed decimals with a point separator and a leading zero, e.g. 0.5 becomes "0.50" and
	 * 3.14159 becomes "3.1416" in the four-place format.
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	private boolean paramUsaAlqEfeTsnXml;
	private boolean utilizaNovaConfigNTV110V130 = false;
	private NativeSql queTGFICM;
	private ResultSet rsetTGFCAB;
	private DynamicVO empresaVO;
	private GeradorXmlCFe.InformacoesTmpXmlNFe infTmpXmlNFe;
	private GeradorXmlCFe.TotaisItens totaisItens;
	private String modeloBaseIcms;
	private String modeloBaseSt;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private GeradorXmlCFe.TotaisItem totaisItem;
	private boolean ehVersaoNFe3 = false;
	private int versaoNFe;

	/**
	 * Per-item tax accumulators. valorTotalTributos receives the ICMS and ST values as each group
	 * is written.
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

	/**
	 * With paramUsaAlqEfeTsnXml set, the credit uses the effective rate read from the header row
	 * instead of the item's own rate and value. E.g. base 200.00 at 1.25 gives vCredICMSSN 2.50.
	 */
	private void addSimplesComPermissaoCredito(Element icms, int codOperacaoSimples,
			GeradorXmlCFe.ImpostoItem icmsSimples) throws Exception {
		Element simplesComPermissaoCredito = new Element("ICMSSN101");
		XMLUtils.addContentElement(simplesComPermissaoCredito, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesComPermissaoCredito, "CSOSN", Integer.valueOf(codOperacaoSimples));
		if (this.paramUsaAlqEfeTsnXml) {
			double aliqIcmsAliEfe = this.getBuscaAliqIcmsAliEfe(this.rsetTGFCAB);
			// Only pCredSN uses the rate rounded to 2 places. vCredICMSSN multiplies the unrounded
			// rate.
			XMLUtils.addContentElement(simplesComPermissaoCredito, "pCredSN",
					dfValor2_en.format(BigDecimalUtil.getRoundedDouble(aliqIcmsAliEfe, 2)));
			XMLUtils.addContentElement(simplesComPermissaoCredito, "vCredICMSSN",
					dfValor2_en.format(icmsSimples.base * (aliqIcmsAliEfe / 100.0D)));
		} else {
			XMLUtils.addContentElement(simplesComPermissaoCredito, "pCredSN",
					dfValor2_en.format(icmsSimples.aliquota));
			XMLUtils.addContentElement(simplesComPermissaoCredito, "vCredICMSSN",
					dfValor2_en.format(icmsSimples.valor));
		}

		icms.addContent(simplesComPermissaoCredito);
	}

	/**
	 * CSOSN 102 holds only origin and CSOSN. No values are written or accumulated.
	 */
	private void addSimplesSemPermissaoCredito(Element icms, int codOperacaoSimples) throws Exception {
		Element simplesSemPermissaoCredito = new Element("ICMSSN102");
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "Orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "CSOSN", Integer.valueOf(codOperacaoSimples));
		icms.addContent(simplesSemPermissaoCredito);
	}

	private void addSimplesComPermissaoSt(Element icms, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimples,
			GeradorXmlCFe.ImpostoItem simplesSt) throws Exception {
		Element simplesComPermissaoSt = new Element("ICMSSN201");
		// The ST fields are appended before pCredSN and vCredICMSSN, so they come first in the
		// output.
		this.addStInfo(simplesComPermissaoSt, codOperacaoSimples, simplesSt);
		if (this.paramUsaAlqEfeTsnXml) {
			double aliqIcmsAliEfe = this.getBuscaAliqIcmsAliEfe(this.rsetTGFCAB);
			XMLUtils.addContentElement(simplesComPermissaoSt, "pCredSN",
					dfValor2_en.format(BigDecimalUtil.getRoundedDouble(aliqIcmsAliEfe, 2)));
			XMLUtils.addContentElement(simplesComPermissaoSt, "vCredICMSSN",
					dfValor2_en.format(icmsSimples.base * (aliqIcmsAliEfe / 100.0D)));
		} else {
			XMLUtils.addContentElement(simplesComPermissaoSt, "pCredSN", dfValor2_en.format(icmsSimples.aliquota));
			XMLUtils.addContentElement(simplesComPermissaoSt, "vCredICMSSN", dfValor2_en.format(icmsSimples.valor));
		}

		icms.addContent(simplesComPermissaoSt);
	}

	private void addSimplesSemPermissaoSt(Element icms, int codOperacaoSimples,
			GeradorXmlCFe.ImpostoItem icmsSimplesSt) throws Exception {
		Element simplesComPermissaoSt = new Element("ICMSSN202");
		this.addStInfo(simplesComPermissaoSt, codOperacaoSimples, icmsSimplesSt);
		icms.addContent(simplesComPermissaoSt);
	}

	/**
	 * Shared by CSOSN 201 and 202. This writes the ST fields in call order and adds the item's ST
	 * base and value to the note and item totals. Calling it twice for one item counts the item
	 * twice.
	 */
	private void addStInfo(Element simplesSt, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimplesSt)
			throws Exception {
		XMLUtils.addContentElement(simplesSt, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesSt, "CSOSN", Integer.valueOf(codOperacaoSimples));
		XMLUtils.addContentElement(simplesSt, "modBCST", this.modeloBaseSt);
		this.addPMVAST(this.modeloBaseSt, icmsSimplesSt, simplesSt);
		double percentualReducao = icmsSimplesSt.getPercentBaseReduzida();
		// pRedBCST appears only for a positive reduction. Zero or negative leaves the tag out.
		if (percentualReducao > 0.0D) {
			XMLUtils.addContentElement(simplesSt, "pRedBCST", dfValor4_en.format(percentualReducao));
		}

		XMLUtils.addContentElement(simplesSt, "vBCST", dfValor2_en.format(icmsSimplesSt.baseReduzida));
		XMLUtils.addContentElement(simplesSt, "pICMSST", dfValor2_en.format(icmsSimplesSt.aliquota));
		// The ST value is replaced with the value looked up for the note item. vICMSST and every
		// total below use that value, not the one the caller passed in.
		icmsSimplesSt.valor = this.getValorSTDoItemDaNota(icmsSimplesSt);
		XMLUtils.addContentElement(simplesSt, "vICMSST", dfValor2_en.format(icmsSimplesSt.valor));
		this.addValoresStFcpInterno(simplesSt, icmsSimplesSt);
		this.totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
		this.totaisItens.acumVlrST += icmsSimplesSt.valor;
		GeradorXmlCFe.TotaisItem totaisItem = this.totaisItem;
		totaisItem.valorTotalTributos += icmsSimplesSt.valor;
	}

	/**
	 * CSOSN 500 reports ST already retained, reading it from the item's columns, with null read as
	 * zero. Nothing from this group is added to the note or item totals.
	 */
	private void addSimplesAntecipado(Element icms, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimplesSt)
			throws Exception {
		Element simplesSemPermissaoCredito = new Element("ICMSSN500");
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "CSOSN", Integer.valueOf(codOperacaoSimples));
		BigDecimal vbcst;
		BigDecimal vicmsst;
		vbcst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASESUBSTITANT"));
		vicmsst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRSUBSTANT"));
		boolean usaVlrSTZeradoParaConsFinal = false;
		// A final consumer (indicator "1") at a company whose NFESTANTCONSFINAL is "N" gets
		// retained base, retained ST and substitute ICMS all written as 0.00. The same flag goes
		// to the pST calculation.
		if ("1".equals(this.getIndConsumidorFinal())) {
			if ("N".equals(this.empresaVO.asString("EmpresaFinanceiro.NFESTANTCONSFINAL"))) {
				usaVlrSTZeradoParaConsFinal = true;
				vbcst = BigDecimal.ZERO;
				vicmsst = BigDecimal.ZERO;
			}
		}

		XMLUtils.addContentElement(simplesSemPermissaoCredito, "vBCSTRet", dfValor2_en.format(vbcst));
		// pST is written only for versaoNFe 600 and above.
		if (this.versaoNFe >= 600) {
			XMLUtils.addContentElement(simplesSemPermissaoCredito, "pST",
					this.calculaPercentualpSTAnt(vicmsst, vbcst, usaVlrSTZeradoParaConsFinal));
		}

		BigDecimal vlrIcmsSubstituto = usaVlrSTZeradoParaConsFinal ? BigDecimal.ZERO
				: BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "vICMSSubstituto",
				dfValor2_en.format(vlrIcmsSubstituto));
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "vICMSSTRet", dfValor2_en.format(vicmsst));
		this.addValoresStFcpInternoAnterior(simplesSemPermissaoCredito);
		this.addValoresIcmsEfetivo(simplesSemPermissaoCredito);
		icms.addContent(simplesSemPermissaoCredito);
	}

	/**
	 * CSOSN 900. With a zero ICMS value only orig and CSOSN are written. ST fields are written
	 * only when both ICMS and ST values are nonzero, so ST with zero ICMS is left out. Each path
	 * attaches the element exactly once.
	 */
	private void addSimplesOutros(Element icms, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimples,
			GeradorXmlCFe.ImpostoItem icmsSimplesSt) throws Exception {
		Element simplesOutros = new Element("ICMSSN900");
		XMLUtils.addContentElement(simplesOutros, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesOutros, "CSOSN", Integer.valueOf(codOperacaoSimples));
		if (icmsSimples.valor == 0.0D) {
			icms.addContent(simplesOutros);
		} else {
			XMLUtils.addContentElement(simplesOutros, "modBC", this.modeloBaseIcms);
			XMLUtils.addContentElement(simplesOutros, "vBC", dfValor2_en.format(icmsSimples.baseReduzida));
			if (icmsSimples.getPercentBaseReduzida() > 0.0D) {
				XMLUtils.addContentElement(simplesOutros, "pRedBC",
						dfValor4_en.format(icmsSimples.getPercentBaseReduzida()));
			}

			XMLUtils.addContentElement(simplesOutros, "pICMS", dfValor2_en.format(icmsSimples.aliquota));
			XMLUtils.addContentElement(simplesOutros, "vICMS", dfValor2_en.format(icmsSimples.valor));
			this.totaisItens.acumBaseIcms += icmsSimples.baseReduzida;
			this.totaisItens.acumVlrIcms += icmsSimples.valor;
			GeradorXmlCFe.TotaisItem totaisItem = this.totaisItem;
			totaisItem.valorTotalTributos += icmsSimples.valor;
			if (icmsSimplesSt.valor == 0.0D) {
				icms.addContent(simplesOutros);
			} else {
				XMLUtils.addContentElement(simplesOutros, "modBCST", this.modeloBaseSt);
				this.addPMVAST(this.modeloBaseSt, icmsSimplesSt, simplesOutros);
				if (icmsSimplesSt.getPercentBaseReduzida() > 0.0D) {
					XMLUtils.addContentElement(simplesOutros, "pRedBCST",
							dfValor4_en.format(icmsSimplesSt.getPercentBaseReduzida()));
				}

				XMLUtils.addContentElement(simplesOutros, "vBCST", dfValor2_en.format(icmsSimplesSt.baseReduzida));
				XMLUtils.addContentElement(simplesOutros, "pICMSST", dfValor2_en.format(icmsSimplesSt.aliquota));
				icmsSimplesSt.valor = this.getValorSTDoItemDaNota(icmsSimplesSt);
				XMLUtils.addContentElement(simplesOutros, "vICMSST", dfValor2_en.format(icmsSimplesSt.valor));
				this.addValoresStFcpInterno(simplesOutros, icmsSimplesSt);
				this.totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
				this.totaisItens.acumVlrST += icmsSimplesSt.valor;
				totaisItem = this.totaisItem;
				totaisItem.valorTotalTributos += icmsSimplesSt.valor;
				icms.addContent(simplesOutros);
			}

		}
	}

	/**
	 * Maps the item's CODTRIB to one ICMS group. Codes 40, 41 and 60 share one generator and are
	 * all written with "40". Any other code outside the listed cases is registered as error
	 * CORE_E05639 and thrown before any ICMS element is attached.
	 */
	private void addIcmsNormal(Element imposto, GeradorXmlCFe.ImpostoItem impostoIcms,
			GeradorXmlCFe.ImpostoItem impostoSt) throws SQLException, Exception {
		int codTributacao = this.iteAgrupada.getInt("CODTRIB");
		// Desoneration sums both reduction values and the ST desoneration, e.g. 10.00 + 5.00 +
		// 2.00 = 17.00. That total is what goes into vICMSDeson and acumVlrDesoneracao, even
		// though ST desoneration is also written separately below.
		double vlrDesoneracao = impostoIcms.VLRREPRED + impostoIcms.VLRREPREDSEMDESC + impostoSt.valorDeson;
		Element icmsCst = null;
		switch (codTributacao) {
		case 0:
			icmsCst = this.addIcmsTributadoIntegral(codTributacao, impostoIcms);
			break;
		case 10:
			icmsCst = this.addIcmsTributadoComSt(codTributacao, impostoIcms, impostoSt);
			if (this.ehVersaoNFe3) {
				// vICMSDeson is written and accumulated only when all three hold: the ehVersaoNFe3
				// layout, a motive code above zero, and a positive value. A motive with a zero
				// value writes nothing.
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
					this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
					XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
					XMLUtils.addContentElement(icmsCst, "motDesICMS",
							Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
				}

				// ST desoneration needs the new configuration flag, a positive CODMOTDESONERAST
				// (null counts as zero) and a positive ST desoneration value. Unlike vICMSDeson,
				// it is not added to any total here.
				if (this.utilizaNovaConfigNTV110V130) {
					if (BigDecimalUtil
							.getValueOrZero(this.iteAgrupada.getBigDecimal("CODMOTDESONERAST"))
							.compareTo(BigDecimal.ZERO) > 0) {
						if (impostoSt.valorDeson > 0.0D) {
							XMLUtils.addContentElement(icmsCst, "vICMSSTDeson",
									dfValor2_en.format(impostoSt.valorDeson));
							XMLUtils.addContentElement(icmsCst, "motDesICMSST",
									Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAST")));
						}
					}
				}
			}
			break;
		case 20:
			icmsCst = this.addIcmsComReducaoBaseCalculo(codTributacao, impostoIcms);
			if (this.ehVersaoNFe3 && this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
				this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
				XMLUtils.addContentElement(icmsCst, "motDesICMS",
						Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
			}
			break;
		case 30:
			icmsCst = this.addIcmsNaoTributadoComSt(codTributacao);
			if (this.ehVersaoNFe3 && this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
				this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
				XMLUtils.addContentElement(icmsCst, "motDesICMS",
						Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
			}
			break;
		case 40:
		case 41:
		case 60:
			icmsCst = this.gerarIcmsOrigemCst(codTributacao, "40");
			break;
		case 51:
			icmsCst = this.addIcmsDiferido(codTributacao, impostoIcms);
			break;
		case 70:
			icmsCst = this.addIcmsComReducaoBaseSt(codTributacao, impostoIcms, impostoSt);
			if (this.ehVersaoNFe3) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
					this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
					XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
					XMLUtils.addContentElement(icmsCst, "motDesICMS",
							Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
				}

				if (this.utilizaNovaConfigNTV110V130) {
					if (BigDecimalUtil
							.getValueOrZero(this.iteAgrupada.getBigDecimal("CODMOTDESONERAST"))
							.compareTo(BigDecimal.ZERO) > 0) {
						if (impostoSt.valorDeson > 0.0D) {
							XMLUtils.addContentElement(icmsCst, "vICMSSTDeson",
									dfValor2_en.format(impostoSt.valorDeson));
							XMLUtils.addContentElement(icmsCst, "motDesICMSST",
									Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAST")));
						}
					}
				}
			}
			break;
		case 90:
			icmsCst = this.addIcmsOutros(codTributacao, impostoIcms, impostoSt);
			if (this.ehVersaoNFe3) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
					this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
					XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
					XMLUtils.addContentElement(icmsCst, "motDesICMS",
							Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
				}

				if (this.utilizaNovaConfigNTV110V130) {
					if (BigDecimalUtil
							.getValueOrZero(this.iteAgrupada.getBigDecimal("CODMOTDESONERAST"))
							.compareTo(BigDecimal.ZERO) > 0) {
						if (impostoSt.valorDeson > 0.0D) {
							XMLUtils.addContentElement(icmsCst, "vICMSSTDeson",
									dfValor2_en.format(impostoSt.valorDeson));
							XMLUtils.addContentElement(icmsCst, "motDesICMSST",
									Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAST")));
						}
					}
				}
			}
			break;
		default:
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05639",
					new IllegalStateException("Código de tributação desconhecido - " + codTributacao + "!"));
		}

		Element icms = new Element("ICMS");
		icms.addContent(icmsCst);
		// With a null parent the ICMS element is built but never attached. The totals updated by
		// the generators above still keep those values.
		if (imposto != null) {
			imposto.addContent(icms);
		}

	}

	/**
	 * The rate query runs only when IDALIQICMS is nonzero. With no row, the type stays 0. The
	 * result is true only for versaoNFe 600 and above, CST 60 and special calculation type 14.
	 */
	private boolean ehCalculoDecretoPe(int cst) throws Exception {
		int tipCalcstEspec = 0;
		if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
			// The shared query's IDALIQ parameter is overwritten on every call. The result set is
			// closed in finally even when reading fails.
			this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
			ResultSet rset = null;

			try {
				rset = this.queTGFICM.executeQuery();
				if (rset.next()) {
					tipCalcstEspec = rset.getInt("TIPCALCSTESPEC");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}

		return this.versaoNFe >= 600 && cst == 60 && tipCalcstEspec == 14;
	}

	/**
	 * True only when the rate row has DESICMSSN "S" and special calculation type 19. No IDALIQICMS
	 * or no row gives false.
	 */
	private boolean ehDesoneraICMSSN() throws Exception {
		boolean desICMSSN = false;
		int tipCalcstEspec = 0;
		if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
			this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
			ResultSet rset = null;

			try {
				rset = this.queTGFICM.executeQuery();
				if (rset.next()) {
					desICMSSN = "S".equals(rset.getString("DESICMSSN"));
					tipCalcstEspec = rset.getInt("TIPCALCSTESPEC");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}

		return desICMSSN && tipCalcstEspec == 19;
	}

	private Element addIcmsTributadoIntegral(int cst, GeradorXmlCFe.ImpostoItem impostoIcms)
			throws SQLException, Exception {
		Element icms = this.gerarIcmsOrigemCst(cst);
		this.addIcms(icms, impostoIcms, cst);
		return icms;
	}

	/**
	 * Fields are appended in this order: modBC, ICMS fields, then the ST block. That block follows
	 * the same rules as the Simples ST block, including the value lookup and the totals.
	 */
	private Element addIcmsTributadoComSt(int cst, GeradorXmlCFe.ImpostoItem impostoIcms,
			GeradorXmlCFe.ImpostoItem impostoSt) throws SQLException, Exception {
		Element icms = this.gerarIcmsOrigemCst(cst);
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		this.addIcms(icms, impostoIcms, cst);
		XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
		this.addPMVAST(this.modeloBaseSt, impostoSt, icms);
		double percAux = impostoSt.getPercentBaseReduzida();
		if (percAux > 0.0D) {
			XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
		}

		XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
		XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));
		impostoSt.valor = this.getValorSTDoItemDaNota(impostoSt);
		XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
		this.addValoresStFcpInterno(icms, impostoSt);
		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;
		GeradorXmlCFe.TotaisItem totaisItem = this.totaisItem;
		totaisItem.valorTotalTributos += impostoSt.valor;
		return icms;
	}

	private Element addIcmsComReducaoBaseCalculo(int cst, GeradorXmlCFe.ImpostoItem impostoIcms) throws SQLException, Exception {
		Element icms = this.gerarIcmsOrigemCst(cst);
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		// pRedBC is always written here, as "0.0000" when there is no reduction.
		XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));
		this.addIcms(icms, impostoIcms, cst);
		return icms;
	}
}
