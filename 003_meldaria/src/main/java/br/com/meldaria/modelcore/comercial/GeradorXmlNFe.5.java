package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import org.jdom.Element;

public class GeradorXmlNFe {
	/**
	 * DecimalFormat instances are not thread-safe, so one generator should not format from several
	 * threads at once.
	 */
	private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	/**
	 * One dynamic tax row for an item sequence and tax code. IVA feeds pMVAST, and PERCVLR "V"
	 * switches CST 99 to the quantity-based layout.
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
	private TGFDINNota tgfdinNota;
	/**
	 * Builds the ICMS group matching the item's CODTRIB. Tax code 1 rows supply the item's own
	 * ICMS and tax code 2 rows the substitution values. A missing row yields zeros. A CODTRIB
	 * outside the handled set returns an empty ICMS element. Child elements appear in the order
	 * they are added, so reordering calls changes the XML layout.
	 */
	private Element gerarIcmsDoProduto(ResultSet rsTGFITE, DynamicVO produtoVO)
			throws Exception {
		Element icmsEl = new Element("ICMS");
		double percAux = 0;
		double baseAux = 0;
		double aliq = 0;
		double valor = 0;
		double vicmsst = 0;
        double vbcst = 0;
		String pMVAST = "";
		String modBC = "";
		String modBCST = "";
		// A null or empty ORIGPROD is written as an empty orig element.
		String origemProduto = StringUtils
				.getEmptyAsNull(produtoVO.asString("ORIGPROD")) == null ? ""
				: produtoVO.asString("ORIGPROD");
		// Only null is defaulted; an empty BASICMMOD or BASICMSTMOD is written as is.
		if (rsTGFITE.getString("BASICMMOD") == null) {
			modBC = "3";
		} else {
			modBC = rsTGFITE.getString("BASICMMOD");
		}
		if (rsTGFITE.getString("BASICMSTMOD") == null) {
			modBCST = "4";
		} else {
			modBCST = rsTGFITE.getString("BASICMSTMOD");
		}
		// JDBC getInt returns 0 for SQL NULL, so an item with no CODTRIB falls into the ICMS00
		// branch.
		int codTributacao = rsTGFITE.getInt("CODTRIB");
		if (codTributacao == 00) {
			Element icms00El = new Element("ICMS00");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			XMLUtils.addContentElement(icms00El, "orig", origemProduto);
			XMLUtils.addContentElement(icms00El, "CST",
					StringUtils.stringZero(00, 2));
			XMLUtils.addContentElement(icms00El, "modBC", modBC);
			if (tgfdin != null) {
				// ICMS00 reports the full BASE, while the other groups report BASERED.
				XMLUtils.addContentElement(icms00El, "vBC",
						dfValor2_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(icms00El, "pICMS",
						dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(icms00El, "vICMS",
						dfValor2_en.format(tgfdin.VALOR));
			} else {
				XMLUtils.addContentElement(icms00El, "vBC",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms00El, "pICMS",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms00El, "vICMS",
						dfValor2_en.format(0));
			}
			icmsEl.addContent(icms00El);
		} else if (codTributacao == 10) {
			Element icms10El = new Element("ICMS10");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			XMLUtils.addContentElement(icms10El, "orig", origemProduto);
			XMLUtils.addContentElement(icms10El, "CST", 10);
			XMLUtils.addContentElement(icms10El, "modBC", modBC);
			if (tgfdin != null) {
				XMLUtils.addContentElement(icms10El, "vBC",
						dfValor2_en.format(tgfdin.BASERED));
				XMLUtils.addContentElement(icms10El, "pICMS",
						dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(icms10El, "vICMS",
						dfValor2_en.format(tgfdin.VALOR));
			} else {
				XMLUtils.addContentElement(icms10El, "vBC",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms10El, "pICMS",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms10El, "vICMS",
						dfValor2_en.format(0));
			}
			// tax code 2 holds the ICMS substitution (ST) values
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			// Values reset before the ST row is read, so a missing row writes zeros.
			percAux = 0.0;
			baseAux = 0.0;
			pMVAST = "";
			aliq = 0.0;
			valor = 0.0;
			if (tgfdin != null) {
				// reduction percentage derived from the reduced base
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					// For example, BASE 1000 and BASERED 800 give 80.00, so percAux is 20.0. The
					// guard avoids dividing by zero and never yields a negative reduction.
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				} 
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms10El, "modBCST", modBCST);
			// pMVAST is omitted entirely when IVA is 0; an empty string marks it as absent.
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms10El, "pMVAST", pMVAST);
			// pRedBCST appears only when the ST base was actually reduced, unlike pRedBC in
			// ICMS20, 51, 70 and 90, which is always written, even as 0.00.
			if (percAux > 0.0) 
				XMLUtils.addContentElement(icms10El, "pRedBCST", dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms10El, "vBCST",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms10El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms10El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms10El);
		} else if (codTributacao == 20) {
			Element icms20El = new Element("ICMS20");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0;
			baseAux = 0;
			valor = 0;
			aliq = 0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				valor = tgfdin.VALOR;
				aliq = tgfdin.ALIQUOTA;
			}
			XMLUtils.addContentElement(icms20El, "orig", origemProduto);
			XMLUtils.addContentElement(icms20El, "CST", 20);
			XMLUtils.addContentElement(icms20El, "modBC", modBC);
			XMLUtils.addContentElement(icms20El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms20El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms20El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms20El, "vICMS",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms20El);
		} else if (codTributacao == 30) {
			Element icms30El = new Element("ICMS30");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			pMVAST = "";
			double base = 0;
			aliq = 0;
			valor = 0;
			if (tgfdin != null) {
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				} 
				// ICMS30 reports the full BASE as vBCST, not BASERED, and writes no pRedBCST.
				base = tgfdin.BASE;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms30El, "orig", origemProduto);
			XMLUtils.addContentElement(icms30El, "CST", 30);
			XMLUtils.addContentElement(icms30El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms30El, "pMVAST", pMVAST);
			XMLUtils.addContentElement(icms30El, "vBCST",
					dfValor2_en.format(base));
			XMLUtils.addContentElement(icms30El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms30El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms30El);
		} else if (codTributacao == 40 || codTributacao == 41
				|| codTributacao == 50) {
			// CST 40, 41 and 50 share the ICMS40 group and differ only in the CST written.
			Element icms40El = new Element("ICMS40");
			XMLUtils.addContentElement(icms40El, "orig", origemProduto);
			XMLUtils.addContentElement(icms40El, "CST",
					StringUtils.stringZero(rsTGFITE.getInt("CODTRIB"), 2));
			icmsEl.addContent(icms40El);
		} else if (codTributacao == 51) {
			Element icms51El = new Element("ICMS51");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0;
			baseAux = 0;
			valor = 0;
			aliq = 0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				valor = tgfdin.VALOR;
				aliq = tgfdin.ALIQUOTA;
			}
			XMLUtils.addContentElement(icms51El, "orig", origemProduto);
			XMLUtils.addContentElement(icms51El, "CST", 51);
			XMLUtils.addContentElement(icms51El, "modBC", modBC);
			XMLUtils.addContentElement(icms51El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms51El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms51El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms51El, "vICMS",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms51El);
		} else if (codTributacao == 60) {
			Element icms60El = new Element("ICMS60");
			// ICMS60 always writes zero ST base and value; no dynamic tax row is consulted.
			vicmsst = 0;
	        vbcst = 0;
			XMLUtils.addContentElement(icms60El, "orig", origemProduto);
			XMLUtils.addContentElement(icms60El, "CST", 60);
            XMLUtils.addContentElement(icms60El, "vBCST", dfValor2_en.format(vbcst));
            XMLUtils.addContentElement(icms60El, "vICMSST", dfValor2_en.format(vicmsst));
			icmsEl.addContent(icms60El);
		} else if (codTributacao == 70) {
			Element icms70El = new Element("ICMS70");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0;
			baseAux = 0;
			valor = 0;
			aliq = 0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms70El, "orig", origemProduto);
			XMLUtils.addContentElement(icms70El, "CST", 70);
			XMLUtils.addContentElement(icms70El, "modBC", modBC);		
			XMLUtils.addContentElement(icms70El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms70El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms70El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms70El, "vICMS",
					dfValor2_en.format(valor));
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			// Reset before reading the tax code 2 row, so that without one the ST fields show
			// zeros instead of the tax code 1 values written just above.
			percAux = 0;
			baseAux = 0;
			aliq = 0;
			valor = 0;
			pMVAST = "";
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				valor = tgfdin.VALOR;
				aliq = tgfdin.ALIQUOTA;
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				} 
			}
			XMLUtils.addContentElement(icms70El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms70El, "pMVAST", pMVAST);
			if(percAux>0.0)
				XMLUtils.addContentElement(icms70El, "pRedBCST", dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms70El, "vBCST",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms70El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms70El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms70El);
		} else if (codTributacao == 90) {
			Element icms90El = new Element("ICMS90");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0.0;
			baseAux = 0.0;
			aliq = 0.0;
			valor = 0.0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0.0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms90El, "orig", origemProduto);
			XMLUtils.addContentElement(icms90El, "CST", 90);
			XMLUtils.addContentElement(icms90El, "modBC", modBC);
			XMLUtils.addContentElement(icms90El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms90El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms90El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms90El, "vICMS",
					dfValor2_en.format(valor));
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			// Reset so the ST fields never inherit the tax code 1 values when no tax code 2 row
			// exists.
			percAux = 0.0;
			baseAux = 0.0;
			aliq = 0.0;
			valor = 0.0;
			pMVAST = "";
			if (tgfdin != null) {
				if (tgfdin.BASE > 0.0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				}
			}
			XMLUtils.addContentElement(icms90El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms90El, "pMVAST", pMVAST);
	        if(percAux>0.0)
		        XMLUtils.addContentElement(icms90El, "pRedBCST", dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms90El, "vBCST",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms90El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms90El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms90El);
		}
		return icmsEl;
	}
	/**
	 * Builds the PIS, COFINS or CSSL group from the matching dynamic tax row. Any other name
	 * returns null. Child tags are built from nomeImp, e.g. "PISAliq", "pPIS" and "vPIS".
	 */
	private Element gerarImpFed(String nomeImp, ResultSet rsTGFITE)
			throws Exception {
		Element nomeImpEl = new Element(nomeImp);
		// maps the tax name to its dynamic tax code
		int codImp = 0;
		if ("PIS".equals(nomeImp)){
			codImp=6;
		} else if ("COFINS".equals(nomeImp)) {
			codImp=7;
		} else if ("CSSL".equals(nomeImp)) {
			codImp=9;
		} else {
			return null;
		}
		// With no row for this sequence and tax code, the group is returned empty.
		TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
				BigDecimal.valueOf(codImp));
		if (tgfdin != null) {
			int cst = tgfdin.CST;
			// CST 1 and 2 are rate-based: base, percentage and value with two decimals.
			if (cst == 1 || cst == 2) {
				Element nomeImpAliqEl = new Element(nomeImp + "Aliq");
				XMLUtils.addContentElement(nomeImpAliqEl, "CST",
						StringUtils.stringZero(cst, 2));
				XMLUtils.addContentElement(nomeImpAliqEl, "vBC",
						dfValor2_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(nomeImpAliqEl, "p" + nomeImp,
						dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(nomeImpAliqEl, "v" + nomeImp,
						dfValor2_en.format(tgfdin.VALOR));
				nomeImpEl.addContent(nomeImpAliqEl);
			} else if (cst == 3) {
				Element nomeImpQtdeEl = new Element(nomeImp + "Qtde");
				XMLUtils.addContentElement(nomeImpQtdeEl, "CST",
						StringUtils.stringZero(cst, 2));
				XMLUtils.addContentElement(nomeImpQtdeEl, "qBCProd",
						dfValor4_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(nomeImpQtdeEl, "vAliqProd",
						dfValor4_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(nomeImpQtdeEl, "v" + nomeImp,
						dfValor2_en.format(tgfdin.VALOR));
				nomeImpEl.addContent(nomeImpQtdeEl);
			} else if (cst == 4 || cst == 6 || cst == 7 || cst == 8 || cst == 9) {
				Element nomeImpNTEl = new Element(nomeImp + "NT");
				XMLUtils.addContentElement(nomeImpNTEl, "CST",
						StringUtils.stringZero(cst, 2));
				nomeImpEl.addContent(nomeImpNTEl);
			} else if (cst == 99) {
				Element nomeImpOutrEl = new Element(nomeImp + "Outr");
				XMLUtils.addContentElement(nomeImpOutrEl, "CST",
						StringUtils.stringZero(cst, 2));
				// Any PERCVLR other than "V", including null, takes the percentage layout.
				if ("V".equals(tgfdin.PERCVLR)) {
					XMLUtils.addContentElement(nomeImpOutrEl, "qBCProd",
							dfValor4_en.format(tgfdin.BASE));
					XMLUtils.addContentElement(nomeImpOutrEl, "vAliqProd",
							dfValor4_en.format(tgfdin.ALIQUOTA));
				} else {
					XMLUtils.addContentElement(nomeImpOutrEl, "vBC",
							dfValor2_en.format(tgfdin.BASE));
					XMLUtils.addContentElement(nomeImpOutrEl,
							"p" + nomeImp,
							dfValor2_en.format(tgfdin.ALIQUOTA));
				}
				XMLUtils.addContentElement(nomeImpOutrEl, "v" + nomeImp,
						dfValor2_en.format(tgfdin.VALOR));
				nomeImpEl.addContent(nomeImpOutrEl);
			}

		}
		return nomeImpEl;
	}
	
}
