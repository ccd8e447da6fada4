package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class GeradorXmlCTe {
	/**
	 * SimpleDateFormat keeps mutable state, so one generator instance should not be used by
	 * several threads at once.
	 */
	protected final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");

	protected ResultSet rsetTGFCAB;
	protected DynamicVO tipoOperacaoVO;
	protected DynamicVO parceiroVO;

	protected EntityFacade dwfFacade;
	protected int versao;

	private boolean ehCTeOS;

	private String paramLEI12741FONTE;

	/**
	 * Values written into the XML use this two-decimal format, e.g. 1234.5 gives "1234.50".
	 */
	protected static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", GeradorXmlCTe.DS_COMMA);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", GeradorXmlCTe.DS_POINT);

	// Cache de querys
	protected NativeSql queTGFNCT;
	private NativeSql queTGFUTR;
	private NativeSql queTGFUCA;
	protected NativeSql queTGFDANT;
	private NativeSql queTotalTGFNCT;
	private NativeSql queTGFUNM;
	private NativeSql queTGFUNM_CTEOS;
	private NativeSql quePercCargaMedTrib;
	
	protected TotTributacao totTributacao = new TotTributacao();
	
	protected void addDocAnt(Element infCTeNorm) throws Exception {
		queTGFDANT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFDANT.executeQuery();
			boolean temDocAnt = false;

			Element docAnt = new Element("docAnt");

			// Uma tag de parceiro para um conjunto de chaves de um mesmo parceiro
			Map<BigDecimal, Element> idDocAntPorParceiro = new HashMap<>();

			while (rset.next()) {
				temDocAnt = true;

				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				// Each CODPARC gets one emiDocAnt, created on its first row. Later rows for the
				// same partner add their keys under that partner's idDocAnt, so partners appear in
				// the order of their first row.
				Element idDocAnt = idDocAntPorParceiro.get(codParc);
				if (idDocAnt == null) {
					Element emiDocAnt = new Element("emiDocAnt");
					docAnt.addContent(emiDocAnt);

					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

					if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
						XMLUtils.addContentElement(emiDocAnt, "CNPJ", parceiroVO.asString("CGC_CPF"));
					} else {
						XMLUtils.addContentElement(emiDocAnt, "CPF", parceiroVO.asString("CGC_CPF"));
					}

					String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);

					XMLUtils.addContentElement(emiDocAnt, "IE", inscricaoEstadual);
					XMLUtils.addContentElement(emiDocAnt, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
					XMLUtils.addContentElement(emiDocAnt, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

					idDocAnt = new Element("idDocAnt");
					emiDocAnt.addContent(idDocAnt);
					idDocAntPorParceiro.put(codParc, idDocAnt);
				}

				// se chave de acesso não vazia...
				if (StringUtils.isNotEmpty(rset.getString("CHAVEDANT"))) {
					Element idDocAntEle = new Element("idDocAntEle");
					idDocAnt.addContent(idDocAntEle);
					// Version 3 or above names the access-key tag chCTe; older versions name it
					// chave.
					if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
						XMLUtils.addContentElement(idDocAntEle, "chCTe", rset.getString("CHAVEDANT"));
					} else {
						XMLUtils.addContentElement(idDocAntEle, "chave", rset.getString("CHAVEDANT"));
					}
				}

				// This check is separate from the key check, so one row can add both an
				// idDocAntEle and an idDocAntPap.
				if (StringUtils.isNotEmpty(rset.getString("TPDOCTA"))) {
					Element idDocAntPap = new Element("idDocAntPap");
					idDocAnt.addContent(idDocAntPap);
					XMLUtils.addContentElement(idDocAntPap, "tpDoc", rset.getString("TPDOCTA"));
					XMLUtils.addContentElement(idDocAntPap, "serie", rset.getString("SERIE").trim());
					if (StringUtils.isNotEmpty(rset.getString("subser"))) {
						XMLUtils.addContentElement(idDocAntPap, "subser", rset.getString("SUBSER").trim());
					}
					XMLUtils.addContentElement(idDocAntPap, "nDoc", rset.getString("NDOC"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date dEmi = rset.getDate("DEMI");
					XMLUtils.addContentElement(idDocAntPap, "dEmi", sdf.format(dEmi));
				}
			}
			// docAnt is attached only when the query returned at least one row, so a note with no
			// previous documents adds nothing.
			if (temDocAnt) {
				infCTeNorm.addContent(docAnt);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void addInfDoc(Element infCTeNorm, String chaveCTe) throws Exception {
		Element infDoc = new Element("infDoc");
		addInfNF(infDoc);
		infCTeNorm.addContent(infDoc);
	}

	protected void addInfNF(Element infDoc) throws Exception {
		queTGFNCT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temInfNF = false;
		ResultSet rset = null;

		try {
			rset = queTGFNCT.executeQuery();
			while (rset.next()) {
				temInfNF = true;
				int codModDoc = rset.getInt("CODMODDOC");
				// 55: NF-e
				if (codModDoc == 55) {
					Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					// With TIPMODALCTE "6", each document of every kind gets its own infUnidTransp
					// children.
					if ("6".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) {
						addInfUnidTransp(infNFe);
					}
					infDoc.addContent(infNFe);
				// 0 e 99: outros documentos
				} else if (codModDoc == 0 || codModDoc == 99) {
					Element infOutros = new Element("infOutros");
					// Model 0 is written as the two-digit "00"; 99 already has two digits and is
					// written as the number.
					if (codModDoc == 0) {
						XMLUtils.addContentElement(infOutros, "tpDoc", "00");
					} else {
						XMLUtils.addContentElement(infOutros, "tpDoc", codModDoc);
					}
					if (codModDoc == 99) {
						XMLUtils.addContentElement(infOutros, "descOutros", StringUtils.getNullAsEmpty(rset.getString("DESCRDOC")));
					}
					XMLUtils.addContentElement(infOutros, "nDoc", rset.getString("NUMERO"));
					XMLUtils.addContentElement(infOutros, "dEmi", yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
					// getDouble returns 0 for SQL NULL, so both a zero and a missing value leave
					// out vDocFisc.
					if (rset.getDouble("VLRNOTA") > 0) {
						XMLUtils.addContentElement(infOutros, "vDocFisc", dfValor2_en.format(rset.getDouble("VLRNOTA")));
					}
					Timestamp dtPrevEntrega = rset.getTimestamp("DTPREVENT");
					if (dtPrevEntrega != null) {
						XMLUtils.addContentElement(infOutros, "dPrev", yyyyMMddHifenFormat.format(rset.getTimestamp("DTPREVENT")));	
					}
					if ("6".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) {
						addInfUnidTransp(infOutros);
					}
					infDoc.addContent(infOutros);
				} else {
					Element infNF = new Element("infNF");
					XMLUtils.addContentElement(infNF, "mod", ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC")));
					XMLUtils.addContentElement(infNF, "serie", StringUtils.trim(rset.getString("SERIE")));
					XMLUtils.addContentElement(infNF, "nDoc", rset.getString("NUMERO"));
					XMLUtils.addContentElement(infNF, "dEmi", yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
					XMLUtils.addContentElement(infNF, "vBC", dfValor2_en.format(rset.getDouble("BASEICMS")));
					XMLUtils.addContentElement(infNF, "vICMS", dfValor2_en.format(rset.getDouble("VLRICMS")));
					XMLUtils.addContentElement(infNF, "vBCST", dfValor2_en.format(rset.getDouble("BASEST")));
					XMLUtils.addContentElement(infNF, "vST", dfValor2_en.format(rset.getDouble("VLRST")));
					XMLUtils.addContentElement(infNF, "vProd", dfValor2_en.format(rset.getDouble("VLRTOTPROD")));
					XMLUtils.addContentElement(infNF, "vNF", dfValor2_en.format(rset.getDouble("VLRNOTA")));
					XMLUtils.addContentElement(infNF, "nCFOP", rset.getInt("CFOP"));
					if ("6".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) {
						addInfUnidTransp(infNF);
					}
					infDoc.addContent(infNF);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		// This runs after the result set is closed. A note with no linked documents aborts
		// generation with CORE_E04264 instead of emitting an empty infDoc.
		if (!temInfNF) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04264", new Exception("Não foram adicionadas notas de conhecimento de transporte ao CT-e."));
		}
	}

	protected void addInfUnidTransp(Element infNFe) throws Exception {
		// infUnidTransp
		queTGFUTR.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		ResultSet rsetUca = null;
		try {
			rset = queTGFUTR.executeQuery();

			while (rset.next()) {
				Element infUnidTransp = new Element("infUnidTransp");
				XMLUtils.addContentElement(infUnidTransp, "tpUnidTransp", rset.getString("TPUNIDTRANSP"));
				XMLUtils.addContentElement(infUnidTransp, "idUnidTransp", rset.getString("IDUNIDTRANSP"));
				// The seal list is comma-separated, e.g. "A1, B2" gives two nLacre elements "A1"
				// and "B2"; a value without commas gives one.
				String[] lacreTransp = rset.getString("NLACRE").split(",");
				for (String contLacre : lacreTransp) {
					Element lacUnidTransp = new Element("lacUnidTransp");
					try {
						XMLUtils.addContentElement(lacUnidTransp, "nLacre", contLacre.trim());
						infUnidTransp.addContent(lacUnidTransp);
					} catch (Exception e) {
					}
				}

				// infUnidCarga
				queTGFUCA.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsetUca = queTGFUCA.executeQuery();

				while (rsetUca.next()) {
					Element infUnidCarga = new Element("infUnidCarga");
					XMLUtils.addContentElement(infUnidCarga, "tpUnidCarga", rsetUca.getString("TPUNIDCARGA"));
					XMLUtils.addContentElement(infUnidCarga, "idUnidCarga", rsetUca.getString("IDUNIDCARGA"));
					String[] lacreCarga = rsetUca.getString("NLACRE").split(",");

					for (String contLacreC : lacreCarga) {
						Element lacUnidCarga = new Element("lacUnidCarga");
						try {
							XMLUtils.addContentElement(lacUnidCarga, "nLacre", contLacreC.trim());
							infUnidCarga.addContent(lacUnidCarga);
						} catch (Exception e) {
						}

					}
					// qtdRat is left out when the text is "0" or "null". Otherwise a decimal comma
					// becomes a point, e.g. "1,5" gives "1.5".
					if (!("0".equals(rsetUca.getString("QTDRAT")) || "null".equals(rsetUca.getString("QTDRAT")))) {
						XMLUtils.addContentElement(infUnidCarga, "qtdRat", rsetUca.getString("QTDRAT").replace(",", "."));
					}
					infUnidTransp.addContent(infUnidCarga);
				}

				infNFe.addContent(infUnidTransp);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	protected void addInfCarga(Element infCTeNorm) throws Exception {
		Element infCarga;
		// CT-e OS uses infServico, which has no vCarga, and writes the description to xDescServ
		// instead of proPred.
		if (!ehCTeOS) {
			infCarga = new Element("infCarga");
			XMLUtils.addContentElement(infCarga, "vCarga", dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));
		} else {
			infCarga = new Element("infServico");
		}
		XMLUtils.addContentElement(infCarga, !ehCTeOS ? "proPred" : "xDescServ", StringUtils.getNullAsEmpty(rsetTGFCAB.getString("PRODPRED")));
		addInfQTo(infCarga);
		// vCargaAverb is written only when positive and only from version 3 on.
		if (rsetTGFCAB.getDouble("VLRCARGAAVERB") > 0 && CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(infCarga, "vCargaAverb", dfValor2_en.format(rsetTGFCAB.getDouble("VLRCARGAAVERB")));
		}
		infCTeNorm.addContent(infCarga);
	}

	protected double getVCarga(final BigDecimal nuNota) throws Exception {
		ResultSet rs = null;
		try {
			queTotalTGFNCT.setNamedParameter("NUNOTA", nuNota);
			rs = queTotalTGFNCT.executeQuery();
			// A note with no row in the total query gives a cargo value of 0.00.
			if (!rs.next())
				return 0d;

			return rs.getDouble(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	private void addInfQTo(Element infCarga) throws Exception {
		queTGFUNM.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		// Both queries get the parameter, but only the one matching ehCTeOS is executed.
		queTGFUNM_CTEOS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temUnMedida = false;
		ResultSet rset = null;
		try {
			if (ehCTeOS) {
				rset = queTGFUNM_CTEOS.executeQuery();
			} else {
				rset = queTGFUNM.executeQuery();
			}
			while (rset.next()) {
				Element infQ = new Element("infQ");
				temUnMedida = true;
				if (!ehCTeOS) {
					XMLUtils.addContentElement(infQ, "cUnid", StringUtils.getNullAsEmpty(rset.getString("UNMED")));
					XMLUtils.addContentElement(infQ, "tpMed", StringUtils.getNullAsEmpty(rset.getString("TIPMED")));
				}
				// Quantities use four decimals, e.g. 12.5 gives "12.5000".
				XMLUtils.addContentElement(infQ, "qCarga", dfValor4_en.format(rset.getDouble("QTDMED")));
				infCarga.addContent(infQ);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		// At least one quantity row is required; with none, CORE_E04265 is thrown.
		if (!temUnMedida) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04265", new Exception("Não há unidades de medida informadas."));
		}
	}

	/**
	 * Children are appended in call order, so this order fixes the element order inside imp.
	 */
	protected void addImpTo(Element infCte) throws Exception {
		Element imp = new Element("imp");
		addICMSto(imp);
		addVTotTrib(imp);
		addIcmsDifalPartilhado(imp);
		buildImpostosRetidoNota(imp);
		infCte.addContent(imp);
	}
	
	private void addVTotTrib(Element imp) throws Exception{
		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);
		// This uses the values set by buildTotTributacao under the same condition, so that method
		// must run before this one.
		if (isParamLEI12741FONTEpreenchido && temLeiTrasparencia()) {
			XMLUtils.addContentElement(imp, "vTotTrib", dfValor2_en.format(totTributacao.getVlrTotTrib()));
			XMLUtils.addContentElement(imp, "infAdFisco", totTributacao.getStbInfAdFisco().toString());
		}
	}

	protected void buildTotTributacao() throws Exception, SQLException {
		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);
		if (isParamLEI12741FONTEpreenchido && temLeiTrasparencia()) {
			double vlrTotPrest = rsetTGFCAB.getDouble("VLRNOTA");
			double vlrTributoMunicipal = 0;
			double vlrTributoFederal = 0;
			double vlrTributoNacional = 0;
			double vlrTotTrib = 0;
			StringBuilder stbInfAdFisco = new StringBuilder();
			
			PercCargaMediaTrib percCargaMediaTrib = getPercCargaMediaTrib();

			stbInfAdFisco.append("O valor aproximado de tributos incidentes sobre o valor deste servico e de R$ ");
			// A positive national percentage takes precedence, and federal and municipal rates are
			// then ignored. Example: VLRNOTA 1000 with 13.45% gives vlrTributoNacional 134.5.
			if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0) {
				if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0) {
					vlrTributoNacional = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribNacional() / 100.0);
					vlrTotTrib = vlrTributoNacional;
				}

				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoNacional));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribNacional()));
				stbInfAdFisco.append("% Nacional)");
			} else {
				// Without a national rate, the total is federal plus municipal. Example: VLRNOTA
				// 1000 with 10% federal and 2% municipal gives 100 + 20 = 120. A zero rate
				// contributes 0 but is still printed in the text.
				if (percCargaMediaTrib.getPerCargaMediaTribFederal() > 0) {
					vlrTributoFederal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribFederal() / 100.0);
				}
				if (percCargaMediaTrib.getPerCargaMediaTribMunicipal() > 0) {
					vlrTributoMunicipal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribMunicipal() / 100.0);
				}
				vlrTotTrib = vlrTributoFederal + vlrTributoMunicipal;

				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoMunicipal));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribMunicipal()));
				stbInfAdFisco.append("% Municipal), R$ ");
				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoFederal));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribFederal()));
				stbInfAdFisco.append("% Federal)");
			}
			// The text always ends with the configured source, so paramLEI12741FONTE must be
			// non-empty to reach this point.
			stbInfAdFisco.append(". Fonte: ");
			stbInfAdFisco.append(paramLEI12741FONTE);			
			stbInfAdFisco.append(".");
			
			totTributacao.setVlrTotTrib(vlrTotTrib);
			totTributacao.setStbInfAdFisco(stbInfAdFisco);
		}
	}
	
	private PercCargaMediaTrib getPercCargaMediaTrib() throws Exception {
		PercCargaMediaTrib percCargaMediaTrib = new PercCargaMediaTrib();

		quePercCargaMedTrib.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsPercCargaMedTrib = null;
		try {
			rsPercCargaMedTrib = quePercCargaMedTrib.executeQuery();
			// With no row, the object is returned as constructed.
			if (rsPercCargaMedTrib.next()) {
				percCargaMediaTrib.setPerCargaMediaTribMunicipal(rsPercCargaMedTrib.getDouble("PERCCMTMUN"));
				percCargaMediaTrib.setPerCargaMediaTribFederal(rsPercCargaMedTrib.getDouble("PERCCMTFED"));
				percCargaMediaTrib.setPerCargaMediaTribNacional(rsPercCargaMedTrib.getDouble("PERCCMTNAC"));

			}
			// caso tenha mais de uma linha, erro
			if (rsPercCargaMedTrib.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04266",
						new Exception("As cargas médias tributárias entre os serviços não podem ser diferentes entre si."));
			}
		} finally {
			JdbcUtils.closeResultSet(rsPercCargaMedTrib);
		}
		return percCargaMediaTrib;
	}
	
	private boolean temLeiTrasparencia() throws Exception{
		boolean result = false;
		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");

		// The transparency amounts apply only to movement "V", and never when the operation type
		// says "N".
		if ("V".equals(rsetTGFCAB.getString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)) {
			if ("P".equals(tipoAplicLeiTranspNaTop)){
				// With "P" the partner decides: its own flag "S", or a CLASSIFICMS found in
				// "C-P-X", such as "P".
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) || "C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS"))>-1;
			} else {
				// Any operation-type value other than "P" enables the amounts only when it is "S".
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}		
		return result;
	}
}
