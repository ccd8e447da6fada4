package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import org.jdom.Element;

public class GeradorXmlCTe {
	/**
	 * Values going into XML elements use a decimal point. Two decimals with at least one integer
	 * digit, so 0.5 becomes "0.50".
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);

	/**
	 * Used only for the human-readable infAdFisco text, never for XML numeric elements.
	 */
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", GeradorXmlCTe.DS_COMMA);

	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", GeradorXmlCTe.DS_POINT);

	private String paramLEI12741FONTE;

	private NativeSql queTotIcmsTGFITE;

	private NativeSql queTotalTGFNCT;

	private NativeSql queTGFUNM;

	private NativeSql queTGFUNM_CTEOS;

	private NativeSql queComponentesVlrPrestacao;

	private NativeSql queTotComponentesVlrPrestacao;

	private NativeSql quePercCargaMedTrib;

	private NativeSql queVReceber;

	private ResultSet rsetTGFCAB;

	private DynamicVO tipoOperacaoVO;

	private DynamicVO parceiroVO;

	private DynamicVO empresaVO;

	private EntityFacade dwfFacade;

	private int versao;

	private boolean ehCTeOS;

	/**
	 * Holds one row of the item ICMS query. isIcmsUfOrigDifUfDest is true only when
	 * ICMSUFORIGDIFEMIT is "S".
	 */
	private static class ImpostoICMS {
		public double valor;
		public double base;
		public double baseReduzida;
		public double percentualReducaoBase;
		public double aliquota;
		public int codTrib;
		public boolean isIcmsUfOrigDifUfDest;
	}

	private void addInfCarga(Element infCTeNorm) throws Exception {
		Element infCarga;
		// A normal CT-e builds infCarga with vCarga, while CTe-OS builds infServico. The same
		// PRODPRED column fills proPred or xDescServ.
		if (!ehCTeOS) {
			infCarga = new Element("infCarga");
			XMLUtils.addContentElement(infCarga, "vCarga",
					dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));
		} else {
			infCarga = new Element("infServico");
		}
		XMLUtils.addContentElement(infCarga, !ehCTeOS ? "proPred" : "xDescServ",
				StringUtils.getNullAsEmpty(rsetTGFCAB.getString("PRODPRED")));
		addInfQTo(infCarga);
		// vCargaAverb is written only when positive and only from version 3.
		if (rsetTGFCAB.getDouble("VLRCARGAAVERB") > 0.0 && CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(infCarga, "vCargaAverb",
					dfValor2_en.format(rsetTGFCAB.getDouble("VLRCARGAAVERB")));
		}
		infCTeNorm.addContent(infCarga);
	}

	private double getVCarga(BigDecimal nuNota) throws Exception {
		ResultSet rs = null;
		try {
			queTotalTGFNCT.setNamedParameter("NUNOTA", nuNota);
			rs = queTotalTGFNCT.executeQuery();

			// With no row, vCarga is written as 0.00.
			if (!rs.next()) {
				return 0.0;
			}

			return rs.getDouble(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	private void addInfQTo(Element infCarga) throws Exception {
		queTGFUNM.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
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

				// CTe-OS quantities carry only qCarga. qCarga has four decimals, so 12.5 is
				// written as "12.5000".
				if (!ehCTeOS) {
					XMLUtils.addContentElement(infQ, "cUnid", StringUtils.getNullAsEmpty(rset.getString("UNMED")));
					XMLUtils.addContentElement(infQ, "tpMed", StringUtils.getNullAsEmpty(rset.getString("TIPMED")));
				}
				XMLUtils.addContentElement(infQ, "qCarga", dfValor4_en.format(rset.getDouble("QTDMED")));
				infCarga.addContent(infQ);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		// At least one unit-of-measure row is required. The result set is already closed when
		// CORE_E04265 is raised.
		if (!temUnMedida) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04265",
					new Exception("Não há unidades de medida informadas."));
		}
	}

	/**
	 * Children are appended in call order, so reordering these calls reorders the XML.
	 */
	private void addImpTo(Element infCte) throws Exception {
		Element imp = new Element("imp");
		addICMSto(imp);
		addVTotTrib(imp);
		addIcmsDifalPartilhado(imp);
		infCte.addContent(imp);
	}

	private void addVTotTrib(Element imp) throws Exception {
		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);
		// vTotTrib and infAdFisco are both written only when a source text is configured and the
		// transparency rule applies. Otherwise imp gets neither.
		if (isParamLEI12741FONTEpreenchido && temLeiTrasparencia()) {
			double vlrTotPrest = rsetTGFCAB.getDouble("VLRNOTA");
			double vlrTributoMunicipal = 0.0;
			double vlrTributoFederal = 0.0;
			double vlrTributoNacional = 0.0;
			double vlrTotTrib = 0.0;
			StringBuilder stbInfAdFisco = new StringBuilder();
			PercCargaMediaTrib percCargaMediaTrib = getPercCargaMediaTrib();
			stbInfAdFisco.append("O valor aproximado de tributos incidentes sobre o valor deste servico e de R$ ");
			// A positive national percentage replaces the federal and municipal ones entirely.
			// Otherwise vTotTrib is federal plus municipal. Example: VLRNOTA 1000 with 10% federal
			// and 2% municipal gives 100.00 + 20.00 = 120.00, and the text reads "R$ 20,00 (2,00%
			// Municipal), R$ 100,00 (10,00% Federal)".
			if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0.0) {
				if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0.0) {
					vlrTributoNacional = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribNacional() / 100.0);
					vlrTotTrib = vlrTributoNacional;
				}
				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoNacional));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribNacional()));
				stbInfAdFisco.append("% Nacional)");
			} else {
				if (percCargaMediaTrib.getPerCargaMediaTribFederal() > 0.0) {
					vlrTributoFederal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribFederal() / 100.0);
				}
				if (percCargaMediaTrib.getPerCargaMediaTribMunicipal() > 0.0) {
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
			stbInfAdFisco.append(". Fonte: ");
			stbInfAdFisco.append(paramLEI12741FONTE);
			stbInfAdFisco.append(".");
			XMLUtils.addContentElement(imp, "vTotTrib", dfValor2_en.format(vlrTotTrib));
			XMLUtils.addContentElement(imp, "infAdFisco", stbInfAdFisco.toString());
		}
	}

	private PercCargaMediaTrib getPercCargaMediaTrib() throws Exception {
		PercCargaMediaTrib percCargaMediaTrib = new PercCargaMediaTrib();
		this.quePercCargaMedTrib.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rsPercCargaMedTrib = null;
		try {
			rsPercCargaMedTrib = this.quePercCargaMedTrib.executeQuery();
			if (rsPercCargaMedTrib.next()) {
				percCargaMediaTrib.setPerCargaMediaTribMunicipal(rsPercCargaMedTrib.getDouble("PERCCMTMUN"));
				percCargaMediaTrib.setPerCargaMediaTribFederal(rsPercCargaMedTrib.getDouble("PERCCMTFED"));
				percCargaMediaTrib.setPerCargaMediaTribNacional(rsPercCargaMedTrib.getDouble("PERCCMTNAC"));
			}
			// A second row means the services of this note carry different average tax loads,
			// which is rejected rather than taking the first row. With no row at all, every
			// percentage stays zero.
			if (rsPercCargaMedTrib.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04266",
						new Exception("As cargas médias tributárias entre os serviços não podem ser diferentes entre si."));
			}
		} finally {

			JdbcUtils.closeResultSet(rsPercCargaMedTrib);
		}

		return percCargaMediaTrib;
	}

	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;
		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");
		// Only TIPMOV "V" qualifies. On the operation type, "N" disables the rule, "S" enables it
		// and "P" defers to the partner. With "P", the partner's own flag must be "S" or its
		// CLASSIFICMS must appear in "C-P-X". Any other value yields false.
		if ("V".equals(rsetTGFCAB.getString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)) {
			if ("P".equals(tipoAplicLeiTranspNaTop)) {
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP"))
						|| "C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}
		return result;
	}

	private void addICMSto(Element imp) throws Exception {
		Element icmsElement = new Element("ICMS");
		// Simples Nacional companies get a fixed ICMSSN group, and the item tax query is not run.
		if (NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) {
			addSimplesNacional(icmsElement);
			imp.addContent(icmsElement);
		} else {
			boolean temICMS = false;
			queTotIcmsTGFITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rsIcms = null;
			try {
				rsIcms = queTotIcmsTGFITE.executeQuery();
				while (rsIcms.next()) {
					temICMS = true;
					ImpostoICMS icms = new ImpostoICMS();
					icms.codTrib = rsIcms.getInt("CODTRIB");
					icms.base = rsIcms.getDouble("BASEICMS");
					icms.baseReduzida = rsIcms.getDouble("BASEREDICMS");
					icms.percentualReducaoBase = rsIcms.getDouble("PERCREDBASE");
					icms.aliquota = rsIcms.getDouble("ALIQUOTA");
					icms.valor = rsIcms.getDouble("VLRICMS");
					icms.isIcmsUfOrigDifUfDest = "S".equals(rsIcms.getString("ICMSUFORIGDIFEMIT"));
					// Each row appends its own group under the one ICMS element. Codes 40, 41 and
					// 51 share ICMS45, which carries the actual code as CST. Codes not listed
					// produce no group for that row.
					switch (icms.codTrib) {
						case 0:
							addIcmsIntegral(icmsElement, icms);
							continue;
						case 20:
							addIcmsComReducaoBase(icmsElement, icms, false);
							continue;
						case 40:
						case 41:
						case 51:
							addIcmsNaoTributado(icmsElement, icms);
							continue;
						case 60:
							addIcmsST(icmsElement, icms);
							continue;
						case 90:
							addIcmsComReducaoBase(icmsElement, icms, true);
							continue;
						default:
							continue;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsIcms);
			}
			// ICMS is attached only when the query returned at least one row. With no rows, imp
			// carries no ICMS.
			if (temICMS) {
				imp.addContent(icmsElement);
			}
		}
	}

	private void addSimplesNacional(Element icmsElement) throws Exception {
		Element indSN = new Element("ICMSSN");
		// CST 90 is written only from version 3. indSN is always "1".
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(indSN, "CST", "90");
		}
		XMLUtils.addContentElement(indSN, "indSN", "1");
		icmsElement.addContent(indSN);
	}

	private void addIcmsNaoTributado(Element icmsElement, ImpostoICMS icms) throws Exception {
		Element icms45 = new Element("ICMS45");
		XMLUtils.addContentElement(icms45, "CST", icms.codTrib);
		icmsElement.addContent(icms45);
	}

	private void addIcmsIntegral(Element icmsElement, ImpostoICMS icms) throws Exception {
		Element icms00 = new Element("ICMS00");
		icmsElement.addContent(icms00);
		XMLUtils.addContentElement(icms00, "CST", "00");
		XMLUtils.addContentElement(icms00, "vBC", dfValor2_en.format(icms.base));
		XMLUtils.addContentElement(icms00, "pICMS", dfValor2_en.format(icms.aliquota));
		XMLUtils.addContentElement(icms00, "vICMS", dfValor2_en.format(icms.valor));
	}

	private void addIcmsComReducaoBase(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
		// Only CST 90 with the origin-state flag set goes to ICMSOutraUF. CST 20 always builds
		// ICMS20 whatever the flag says.
		if (icms.isIcmsUfOrigDifUfDest && icms.codTrib == 90) {
			addIcmsOutraUf(icmsElement, icms, pRedBcOpcional);
		} else {
			// The group name comes from the two-digit code, so 20 gives ICMS20 and 90 gives
			// ICMS90.
			Element icmsXX = new Element("ICMS" + StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
			XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
			// For CST 20 pRedBC is always written, even as 0.00. For CST 90 it is written only
			// when non-zero.
			if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
				XMLUtils.addContentElement(icmsXX, "pRedBC", dfValor2_en.format(icms.percentualReducaoBase));
			}
			XMLUtils.addContentElement(icmsXX, "vBC", dfValor2_en.format(icms.baseReduzida));
			XMLUtils.addContentElement(icmsXX, "pICMS", dfValor2_en.format(icms.aliquota));
			XMLUtils.addContentElement(icmsXX, "vICMS", dfValor2_en.format(icms.valor));
			icmsElement.addContent(icmsXX);
		}
	}

	private void addIcmsST(Element icmsElement, ImpostoICMS icms) throws Exception {
		Element icmsXX = new Element("ICMS" + StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
		XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
		// The retained base is taken from BASEREDICMS, not BASEICMS.
		XMLUtils.addContentElement(icmsXX, "vBCSTRet", dfValor2_en.format(icms.baseReduzida));
		XMLUtils.addContentElement(icmsXX, "vICMSSTRet", dfValor2_en.format(icms.valor));
		XMLUtils.addContentElement(icmsXX, "pICMSSTRet", dfValor2_en.format(icms.aliquota));
		icmsElement.addContent(icmsXX);
	}

	private void addIcmsOutraUf(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
		Element icmsOutraUf = new Element("ICMSOutraUF");
		XMLUtils.addContentElement(icmsOutraUf, "CST", StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
		if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
			XMLUtils.addContentElement(icmsOutraUf, "pRedBCOutraUF", dfValor2_en.format(icms.percentualReducaoBase));
		}
		XMLUtils.addContentElement(icmsOutraUf, "vBCOutraUF", dfValor2_en.format(icms.baseReduzida));
		XMLUtils.addContentElement(icmsOutraUf, "pICMSOutraUF", dfValor2_en.format(icms.aliquota));
		XMLUtils.addContentElement(icmsOutraUf, "vICMSOutraUF", dfValor2_en.format(icms.valor));
		icmsElement.addContent(icmsOutraUf);
	}

	/**
	 * vTPrest, then vRec, then each Comp, in call order.
	 */
	private void addPrestTo(Element infCte) throws Exception {
		Element vPrest = new Element("vPrest");
		addTotalPrestacaoServico(vPrest);
		addValorReceber(vPrest);
		addComponentesPrestacaoServico(vPrest);
		infCte.addContent(vPrest);
	}

	private void addValorReceber(Element vPrest) throws Exception {
		ResultSet rs = null;
		double vRec = 0.0;
		try {
			queVReceber.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rs = queVReceber.executeQuery();
			// With no row, vRec is still written, as 0.00.
			if (rs.next()) {
				vRec = rs.getDouble("VREC");
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		XMLUtils.addContentElement(vPrest, "vRec", dfValor2_en.format(vRec));
	}

	private void addTotalPrestacaoServico(Element vPrest) throws Exception {
		queTotComponentesVlrPrestacao.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsTPrest = null;
		try {
			rsTPrest = queTotComponentesVlrPrestacao.executeQuery();
			// Unlike vRec, vTPrest is left out entirely when the query returns no row.
			if (rsTPrest.next()) {
				XMLUtils.addContentElement(vPrest, "vTPrest", dfValor2_en.format(rsTPrest.getDouble("VTPREST")));
			}
		} finally {
			JdbcUtils.closeResultSet(rsTPrest);
		}
	}

	private void addComponentesPrestacaoServico(Element vPrest) throws Exception {
		queComponentesVlrPrestacao.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsetComp = null;
		try {
			rsetComp = queComponentesVlrPrestacao.executeQuery();
			while (rsetComp.next()) {
				Element comp = new Element("Comp");
				String nome = StringUtils.getNullAsEmpty(rsetComp.getString("DESCRCOMP"));
				// xNome is limited to 15 characters
				if (nome.length() > 15) {
					nome = nome.substring(0, 15);
				}
				XMLUtils.addContentElement(comp, "xNome", nome);
				XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetComp.getDouble("VLRCOMP")));
				vPrest.addContent(comp);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetComp);
		}
	}

	private void addDestTo(Element infCte) throws Exception {
		// service types 3 and 4 may omit the recipient
		if (tipoOperacaoVO.asInt("TIPSERVCTE") != 3 && tipoOperacaoVO.asInt("TIPSERVCTE") != 4
				|| rsetTGFCAB.getInt("CODPARCDEST") != 0) {
			// Reached with no CODPARCDEST only when the service type is not 3 or 4.
			if (rsetTGFCAB.getInt("CODPARCDEST") == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04267",
						new Exception("O parceiro destinat\u00e1rio deve ser informado."));
			}
			Element exped = new Element("dest");
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { rsetTGFCAB.getBigDecimal("CODPARCDEST") });
			addDadosCadastraisDest(exped, "enderDest", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO,
					getVlrToma() == 3);
			infCte.addContent(exped);
			return;
		}
	}

	private void addRecebTo(Element infCte) throws Exception {
		// receb is added only for a positive CODPARCREDESPACHO. Its last flag is true only when
		// getVlrToma() returns 2.
		if (rsetTGFCAB.getInt("CODPARCREDESPACHO") > 0) {
			Element exped = new Element("receb");
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { rsetTGFCAB.getBigDecimal("CODPARCREDESPACHO") });
			addDadosCadastrais(exped, "enderReceb", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true,
					getVlrToma() == 2);
			infCte.addContent(exped);
		}
	}

	private void addExpedTo(Element infCte) throws Exception {
		// exped is filled from CODPARCCONSIGNATARIO when positive. Its last flag is true only when
		// getVlrToma() returns 1.
		if (rsetTGFCAB.getInt("CODPARCCONSIGNATARIO") > 0) {
			Element exped = new Element("exped");
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { rsetTGFCAB.getBigDecimal("CODPARCCONSIGNATARIO") });
			addDadosCadastrais(exped, "enderExped", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true,
					getVlrToma() == 1);
			infCte.addContent(exped);
		}
	}
}
