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
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Builds CT-e XML sections for the note in the current row of rsetTGFCAB. Each query is bound to
 * that row's NUNOTA, so the row must be positioned before any add method is called.
 */
public class GeradorXmlCTe {

	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");

	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);

	/**
	 * Three uppercase letters then four digits that are not all zero: "ABC1234" and "ABC0001"
	 * match, but "ABC0000", "abc1234" and "ABC1D23" do not, because the value is only trimmed and
	 * never upper-cased.
	 */
	private static final Pattern REGEX_VALIDA_PLACA = Pattern
			.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * Either "0" or one to six digits with no leading zero, which is 0 to 999999. A negative
	 * number fails because "-" is never matched.
	 */
	private static final Pattern REGEX_KG = Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	/**
	 * Same rule with at most three digits, which is 0 to 999.
	 */
	private static final Pattern REGEX_M3 = Pattern.compile("0|[1-9]{1}[0-9]{0,2}");

	private NativeSql queTGFNCT;
	private NativeSql queTGFDANT;
	private NativeSql queTGFSEG;
	private NativeSql queValePedagio;
	private NativeSql queLacre;

	private ResultSet rsetTGFCAB;
	private DynamicVO parceiroVO;
	private EntityFacade dwfFacade;
	private int versao;

	private void addVeic(Element rodo) throws Exception {
		Collection<BigDecimal> veiculos = new ArrayList<>();
		Collection<BigDecimal> veiculosTracao = new HashSet<>();
		Collection<BigDecimal> veiculosReboque = new HashSet<>();

		// A null column reads as 0 through getInt, so an empty vehicle or trailer slot is skipped.
		if (rsetTGFCAB.getInt("CODVEICULO") > 0) {
			veiculosTracao.add(rsetTGFCAB.getBigDecimal("CODVEICULO"));
		}
		if (rsetTGFCAB.getInt("REBOQUE1") > 0) {
			veiculosReboque.add(rsetTGFCAB.getBigDecimal("REBOQUE1"));
		}
		if (rsetTGFCAB.getInt("REBOQUE2") > 0) {
			veiculosReboque.add(rsetTGFCAB.getBigDecimal("REBOQUE2"));
		}
		if (rsetTGFCAB.getInt("REBOQUE3") > 0) {
			veiculosReboque.add(rsetTGFCAB.getBigDecimal("REBOQUE3"));
		}

		// Traction vehicles go in before trailers, so the traction veic is always written first.
		// The HashSet drops a trailer code that appears in more than one REBOQUE column.
		veiculos.addAll(veiculosTracao);
		veiculos.addAll(veiculosReboque);

		for (BigDecimal codVei : veiculos) {
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			Element veic = new Element("veic");
			if (veiVO.getProperty("CODVEICULO") != null) {
				XMLUtils.addContentElement(veic, "cInt", veiVO.asBigDecimal("CODVEICULO"));
			}

			// RENAVAM must have 9 to 11 characters after trimming. For example, 8 characters
			// throws CORE_E04255 before any further field of this vehicle is checked.
			if ((StringUtils.isEmpty(veiVO.asString("RENAVAM")))
					|| (veiVO.asString("RENAVAM").trim().length() < 9 || veiVO.asString("RENAVAM").trim().length() > 11)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04255", new Exception("O código RENAVAM do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado ou não é válido."));
			}
			XMLUtils.addContentElement(veic, "RENAVAM", StringUtils.getNullAsEmpty(veiVO.asString("RENAVAM")));
			if (veiVO.getProperty("PLACA") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04256", new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informada."));
			}
			Matcher placaMatcher = REGEX_VALIDA_PLACA.matcher(veiVO.asString("PLACA").trim());
			if (!placaMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04257", new Exception(
						"A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asString("PLACA").trim() + "\", não é uma placa válida."));
			}
			XMLUtils.addContentElement(veic, "placa", veiVO.asString("PLACA").trim());

			// The check runs on Long.toString, so 1000000 (seven digits) and -5 are rejected,
			// while a stored 0 passes as "0".
			long tara = veiVO.asInt("TARA");
			Matcher taraMatcher = REGEX_KG.matcher(Long.toString(tara));
			if (!taraMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04258", new Exception("O valor em KG da tara do veículo " + veiVO.asBigDecimal("CODVEICULO")
						+ ", \"" + veiVO.asBigDecimal("TARA") + "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "tara", tara);

			long capKg = veiVO.asInt("PESOMAX");
			Matcher capKgMatcher = REGEX_KG.matcher(Long.toString(capKg));
			if (!capKgMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04259",
						new Exception("O valor em KG da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("PESOMAX")
								+ "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "capKG", capKg);

			long capM3 = veiVO.asInt("M3MAX");
			Matcher capM3Matcher = REGEX_M3.matcher(Long.toString(capM3));
			if (!capM3Matcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04260",
						new Exception("O valor em M3 da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("M3MAX")
								+ "\", não é válido. Deve ser um inteiro entre 0 e 999."));
			}
			XMLUtils.addContentElement(veic, "capM3", capM3);

			// Only "S" counts as owned. Null or any other value gives "T" and makes the prop
			// block, with its required ANTT, mandatory.
			boolean veiculoProprio = "S".equals(veiVO.asString("PROPRIO"));

			XMLUtils.addContentElement(veic, "tpProp", veiculoProprio ? "P" : "T");

			// Decides tpVeic by membership in the traction set, not by the column that was read:
			// "0" for traction, "1" otherwise.
			if (veiculosTracao.contains(veiVO.asBigDecimal("CODVEICULO"))) {
				XMLUtils.addContentElement(veic, "tpVeic", "0");
			} else {
				XMLUtils.addContentElement(veic, "tpVeic", "1");
			}

			// Both TIPOROD and TIPOCAR are required. Empty strings are treated like null and
			// throw.
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOROD")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04261", new Exception("O Tipo de Rodado do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpRod", StringUtils.getNullAsEmpty(veiVO.asString("TIPOROD")));

			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOCAR")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04262", new Exception("O Tipo de Carroceria do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpCar", StringUtils.getNullAsEmpty(veiVO.asString("TIPOCAR")));
			XMLUtils.addContentElement(veic, "UF", StringUtils.getNullAsEmpty(veiVO.asString("Cidade.UnidadeFederativa.UF")));

			if (!veiculoProprio) {
				addProp(veic, veiVO);
			}

			rodo.addContent(veic);
		}
	}

	private void addValePedagio(Element rodo) throws Exception {
		// Each row from the query becomes one valePed element. No rows means no valePed.
		queValePedagio.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsValePedagio = null;
		try {
			rsValePedagio = queValePedagio.executeQuery();

			while (rsValePedagio.next()) {
				Element valePed = new Element("valePed");
				XMLUtils.addContentElement(valePed, "CNPJForn",
						StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJFORNECEDOR")));
				XMLUtils.addContentElement(valePed, "nCompra",
						StringUtils.getNullAsEmpty(rsValePedagio.getString("NUCOMPRA")));
				// TIPPAG "E" takes the payer CNPJ from CNPJEMITENTE. Any other value, including
				// null, takes it from CNPJPAG.
				if ("E".equals(rsValePedagio.getString("TIPPAG"))) {
					XMLUtils.addContentElement(valePed, "CNPJPg",
							StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJEMITENTE")));
				} else {
					XMLUtils.addContentElement(valePed, "CNPJPg",
							StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJPAG")));
				}
				XMLUtils.addContentElement(valePed, "vValePed",
						dfValor2_en.format(rsValePedagio.getDouble("VLRPEDAGIO")));
				rodo.addContent(valePed);
			}
		} finally {
			JdbcUtils.closeResultSet(rsValePedagio);
		}
	}

	private void addLacres(Element rodo) throws Exception {

		queLacre.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsLacre = null;
		try {
			rsLacre = queLacre.executeQuery();

			// One lacRodo per seal row, in query order.
			while (rsLacre.next()) {
				Element lacRodo = new Element("lacRodo");
				XMLUtils.addContentElement(lacRodo, "nLacre",
						StringUtils.getNullAsEmpty(rsLacre.getString("NUMLACRE")));
				rodo.addContent(lacRodo);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLacre);
		}
	}

	private void addProp(Element veic, DynamicVO veiVO) throws Exception {
		Element prop = new Element("prop");

		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
				new Object[] { veiVO.asBigDecimal("CODPARC") });
		// Only "J" is written as CNPJ. Any other TIPPESSOA, including null, is written as CPF from
		// the same CGC_CPF column.
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(prop, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(prop, "CPF", parceiroVO.asString("CGC_CPF"));
		}
		if (StringUtils.isEmpty(veiVO.asString("ANTT"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04263", new Exception("O Registro na Agência Nacional de Transporte Terrestre para o veículo "
					+ veiVO.asBigDecimal("CODVEICULO") + " não foi informado. Por favor, atualize a informação no cadastro de veículos."));
		}
		XMLUtils.addContentElement(prop, "RNTRC", veiVO.asString("ANTT"));
		XMLUtils.addContentElement(prop, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
				NFeUtils.InscricaoEstadual.DESTINATARIO);
		XMLUtils.addContentElement(prop, "IE", inscricaoEstadual);
		XMLUtils.addContentElement(prop, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// tpProp is written only when TIPOPROP is neither null nor empty.
		if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOPROP")) != null) {
			XMLUtils.addContentElement(prop, "tpProp", veiVO.asString("TIPOPROP"));
		}

		veic.addContent(prop);
	}

	private void addSeg(Element infCTeNorm) throws Exception {

		queTGFSEG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFSEG.executeQuery();

			// Computed once before the loop and shared by every insurance row.
			double vCarga = getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"));

			while (rset.next()) {
				Element seg = new Element("seg");
				XMLUtils.addContentElement(seg, "respSeg", rset.getInt("RESPSEG"));

				if (!StringUtils.isEmpty(rset.getString("NOMESEG"))) {
					XMLUtils.addContentElement(seg, "xSeg", StringUtils.getNullAsEmpty(rset.getString("NOMESEG")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAPO"))) {
					XMLUtils.addContentElement(seg, "nApol", StringUtils.getNullAsEmpty(rset.getString("NUMAPO")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAVE"))) {
					XMLUtils.addContentElement(seg, "nAver", StringUtils.getNullAsEmpty(rset.getString("NUMAVE")));
				}

				// A positive VLRCARGA on the row wins; otherwise the note-level value from
				// getVCarga is used. When neither is positive, vCarga is left out.
				if (rset.getDouble("VLRCARGA") > 0d) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(rset.getDouble("VLRCARGA")));
				} else if (vCarga > 0d) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(vCarga));
				}

				infCTeNorm.addContent(seg);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void addDocAnt(Element infCTeNorm) throws Exception {
		queTGFDANT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFDANT.executeQuery();

			boolean temDocAnt = false;
			Element docAnt = new Element("docAnt");
			// One emiDocAnt per CODPARC. Later rows for the same partner append idDocAntEle to the
			// idDocAnt already created, so the partner lookup runs once per partner.
			Map<BigDecimal, Element> idDocAntPorParceiro = new HashMap<>();
			while (rset.next()) {
				temDocAnt = true;
				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				Element idDocAnt = idDocAntPorParceiro.get(codParc);
				if (idDocAnt == null) {
					Element emiDocAnt = new Element("emiDocAnt");
					docAnt.addContent(emiDocAnt);

					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParc });

					if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
						XMLUtils.addContentElement(emiDocAnt, "CNPJ", parceiroVO.asString("CGC_CPF"));
					} else {
						XMLUtils.addContentElement(emiDocAnt, "CPF", parceiroVO.asString("CGC_CPF"));
					}

					String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
							NFeUtils.InscricaoEstadual.DESTINATARIO);
					XMLUtils.addContentElement(emiDocAnt, "IE", inscricaoEstadual);

					XMLUtils.addContentElement(emiDocAnt, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
					XMLUtils.addContentElement(emiDocAnt, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

					idDocAnt = new Element("idDocAnt");
					emiDocAnt.addContent(idDocAnt);

					idDocAntPorParceiro.put(codParc, idDocAnt);
				}
				Element idDocAntEle = new Element("idDocAntEle");
				idDocAnt.addContent(idDocAntEle);

				// The same CHAVEDANT value goes under chCTe from version 3 onward and under chave
				// before that.
				if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
					XMLUtils.addContentElement(idDocAntEle, "chCTe", rset.getString("CHAVEDANT"));
				} else {
					XMLUtils.addContentElement(idDocAntEle, "chave", rset.getString("CHAVEDANT"));
				}
			}
			// docAnt is attached only when the query returned at least one row, so an empty docAnt
			// is never written.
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

	private void addInfNF(Element infDoc) throws Exception {
		queTGFNCT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temInfNF = false;
		ResultSet rset = null;
		try {
			rset = queTGFNCT.executeQuery();

			while (rset.next()) {
				temInfNF = true;
				int codModDoc = rset.getInt("CODMODDOC");

				// Model 55 carries only the access key. Models 0 and 99 become infOutros, and
				// every other model becomes infNF with the model code mapped by getCodModDocGov.
				if (codModDoc == 55) {
					Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					infDoc.addContent(infNFe);
				} else {
					if ((codModDoc == 0) || (codModDoc == 99)) {
						Element infOutros = new Element("infOutros");
						if (codModDoc == 0) {
							// Model 0 is written as "00" because writing the int would give "0".
							// Model 99 is written as the number itself.
							XMLUtils.addContentElement(infOutros, "tpDoc", "00");
						} else {
							XMLUtils.addContentElement(infOutros, "tpDoc", codModDoc);
						}
						if (codModDoc == 99) {
							XMLUtils.addContentElement(infOutros, "descOutros",
									StringUtils.getNullAsEmpty(rset.getString("DESCRDOC")));
						}
						XMLUtils.addContentElement(infOutros, "nDoc", rset.getString("NUMERO"));
						XMLUtils.addContentElement(infOutros, "dEmi",
								yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
						// vDocFisc is written only for a positive value, and dPrev only when a
						// forecast date exists.
						if(rset.getDouble("VLRNOTA") >0d) {
							XMLUtils.addContentElement(infOutros, "vDocFisc",
									dfValor2_en.format(rset.getDouble("VLRNOTA")));
						}
						Timestamp dtPrevEntrega = rset.getTimestamp("DTPREVENT");
						if(dtPrevEntrega!=null) {
							XMLUtils.addContentElement(infOutros, "dPrev",
									yyyyMMddHifenFormat.format(rset.getTimestamp("DTPREVENT")));
						}

						infDoc.addContent(infOutros);
					} else {
						Element infNF = new Element("infNF");
						XMLUtils.addContentElement(infNF, "mod",
								ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC")));
						XMLUtils.addContentElement(infNF, "serie",
								StringUtils.getNullAsEmpty(rset.getString("SERIE")));
						XMLUtils.addContentElement(infNF, "nDoc", rset.getString("NUMERO"));

						XMLUtils.addContentElement(infNF, "dEmi",
								yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
						XMLUtils.addContentElement(infNF, "vBC", dfValor2_en.format(rset.getDouble("BASEICMS")));
						XMLUtils.addContentElement(infNF, "vICMS", dfValor2_en.format(rset.getDouble("VLRICMS")));
						XMLUtils.addContentElement(infNF, "vBCST", dfValor2_en.format(rset.getDouble("BASEST")));
						XMLUtils.addContentElement(infNF, "vST", dfValor2_en.format(rset.getDouble("VLRST")));

						XMLUtils.addContentElement(infNF, "vProd", dfValor2_en.format(rset.getDouble("VLRTOTPROD")));
						XMLUtils.addContentElement(infNF, "vNF", dfValor2_en.format(rset.getDouble("VLRNOTA")));
						XMLUtils.addContentElement(infNF, "nCFOP", rset.getInt("CFOP"));

						infDoc.addContent(infNF);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		// Runs after the result set is closed. A note with no linked documents fails here instead
		// of producing an empty infDoc.
		if (!temInfNF) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04264", new Exception("Não foram adicionadas notas de conhecimento de transporte ao CT-e."));
		}
	}

}
