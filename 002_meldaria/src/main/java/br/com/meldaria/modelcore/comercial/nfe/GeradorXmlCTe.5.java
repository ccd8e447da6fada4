package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class GeradorXmlCTe {

	protected final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * "#0.00" always gives at least one integer digit and exactly two decimals: 1234.5 ->
	 * "1234.50", 0.5 -> "0.50". The decimal separator comes from DS_POINT.
	 */
	protected final static DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

	/**
	 * A plate is three uppercase letters followed by four digits that are not all zero. "ABC1234"
	 * and "ABC0001" match; "ABC0000", "abc1234" and "ABC1D23" do not.
	 */
	private static final Pattern REGEX_VALIDA_PLACA = Pattern.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * The value must be 0 or 1 to 6 digits with no leading zero, i.e. 0 to 999999. Negative values
	 * fail because of the "-" sign.
	 */
	private static final Pattern REGEX_KG = Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	/**
	 * The value must be 0 or 1 to 3 digits with no leading zero, i.e. 0 to 999.
	 */
	private static final Pattern REGEX_M3 = Pattern.compile("0|[1-9]{1}[0-9]{0,2}");

	private NativeSql queTGFSEG;

	private NativeSql queTGFMOT;

	private NativeSql queValePedagio;

	private NativeSql queLacre;

	private NativeSql queContainer;

	protected ResultSet rsetTGFCAB;

	protected DynamicVO parceiroVO;
	protected DynamicVO empresaVO;

	protected EntityFacade dwfFacade;

	private String buildDhViagemTimeZone(Timestamp dt) throws Exception {
		// preservando a data
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(dt.getTime());
		Calendar calDt = new GregorianCalendar();
		// The result takes the date from clearTime and then puts back only hour, minute and
		// second, so milliseconds are dropped. The output carries no zone offset, e.g.
		// "yyyy-MM-ddT14:05:09".
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));
		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis()));
	}

	/**
	 * Each check throws before aquav is attached, so a failure leaves infModal unchanged. The
	 * child elements are written in call order, so moving a step changes the XML order.
	 */
	private void addAquav(final Element infModal) throws Exception {    	
		final Element aquav = new Element("aquav");

		// preenchendo os campos da tag Aquav
		// vPrest
		if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRPRESTAFRMM"))) {
			// Emptiness is tested on the string because getDouble returns 0 for SQL NULL, which
			// would otherwise be written as "0.00".
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04247", 
					new Exception("O campo Vlr. prest. AFRMM deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "vPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRPRESTAFRMM")));

		// vAfrmm
		if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRAFRMM"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04248",
					new Exception("O campo Valor AFRMM deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "vAFRMM", dfValor2_en.format(rsetTGFCAB.getDouble("VLRAFRMM")));

		// xNavio
		if (StringUtils.isEmpty(rsetTGFCAB.getString("IDNAVIO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04249",
					new Exception("O campo Identificação do navio deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "xNavio", rsetTGFCAB.getString("IDNAVIO"));

		// infBalsa
		addInfBalsa(aquav);

		// direc
		if (StringUtils.isEmpty(rsetTGFCAB.getString("DIRECAOVIAG"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04250",
					new Exception("O campo Direção da viagem deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "direc", rsetTGFCAB.getString("DIRECAOVIAG"));

		// irin
		if (StringUtils.isEmpty(rsetTGFCAB.getString("IRINNAVIO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04251",
					new Exception("O campo IRIN do navio deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "irin", rsetTGFCAB.getString("IRINNAVIO"));

		// infCont
		addInfContainer(aquav);

		// adiciona aquav ao Elemento informado
		infModal.addContent(aquav);
	}

	/**
	 * No check is made here; COTM comes from the company and indNegociavel from the header as they
	 * are.
	 */
	private void addMult(Element infModal) throws Exception {
		final Element multimodal = new Element("multimodal"); 

		// COTM
		XMLUtils.addContentElement(multimodal, "COTM", empresaVO.getProperty("COTM"));

		// indNegociavel
		XMLUtils.addContentElement(multimodal, "indNegociavel", rsetTGFCAB.getString("INDNEGMODAL"));

		infModal.addContent(multimodal);
	}

	private void addInfBalsa(Element aquav) throws Exception {  
		// recuperar todos os veiculos do doc
		Collection<BigDecimal> veiculos = new ArrayList<BigDecimal>();
		// getInt returns 0 for SQL NULL, so this test skips both a missing code and a zero code.
		// REBOQUE3 is not read here.
		if (rsetTGFCAB.getInt("CODVEICULO") > 0) {
			veiculos.add(rsetTGFCAB.getBigDecimal("CODVEICULO"));
		}
		if (rsetTGFCAB.getInt("REBOQUE1") > 0) {
			veiculos.add(rsetTGFCAB.getBigDecimal("REBOQUE1"));
		}
		if (rsetTGFCAB.getInt("REBOQUE2") > 0) {
			veiculos.add(rsetTGFCAB.getBigDecimal("REBOQUE2"));
		}

		// preenchendo os valores da tag balsa
		for (BigDecimal codVei : veiculos) {
			// recuperar o veiculo
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			// The first vehicle without NOMEEMBARCACAO aborts the whole document. Balsa elements
			// added before that stay only in the unattached aquav.
			if (StringUtils.isNotEmpty(veiVO.getProperty("NOMEEMBARCACAO"))) {
				// criando a tag balsa
				final Element balsa = new Element("balsa");

				XMLUtils.addContentElement(balsa, "xBalsa", veiVO.asString("NOMEEMBARCACAO"));
				aquav.addContent(balsa);
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04252",
						new Exception("É necessário preencher o campo 'Nome Embarcação' na tela de Veículo para os"
								+ " veículos informados."));
			}
		}
	}

	private void addInfContainer(Element aquav) throws Exception {
		ResultSet rset = null;
		try {
			// The query must already be prepared. Each row gives one detCont, and no rows gives
			// none.
			queContainer.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rset = queContainer.executeQuery();
			while (rset.next()) {                
				final Element cont = new Element("detCont");

				XMLUtils.addContentElement(cont, "nCont", rset.getString("IDCONTAINERS"));

				aquav.addContent(cont);
			}            
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void addMoto(Element rodo) throws Exception {
		// Drivers are written only when CTELOTACAO is "S"; for any other value, including null, no
		// moto appears.
		if ("S".equals(rsetTGFCAB.getString("CTELOTACAO"))) {
			queTGFMOT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rset = null;
			try {
				rset = queTGFMOT.executeQuery();
				while (rset.next()) {
					final Element moto = new Element("moto");
					//xNome
					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { rset.getBigDecimal("CODPARC") });
					XMLUtils.addContentElement(moto, "xNome", 
							StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));

					//CPF
					if (StringUtils.isEmpty(parceiroVO.asString("CGC_CPF"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04253", 
								new Exception("RG/CFP não informado para o parceiro " 
										+ rset.getBigDecimal("CODPARC") + "."));
					} else if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04254", 
								new Exception("O motorista do CT-e de lotação deve ser uma pessoa física."));
					}

					XMLUtils.addContentElement(moto, "CPF", StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")));

					rodo.addContent(moto);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	private void addVeic(final Element rodo) throws Exception {
		// recuperar todos os veiculos do doc
		Collection<BigDecimal> veiculos = new ArrayList<BigDecimal>();
		// The tractor and trailer sets are kept apart so tpVeic can be decided later. A code given
		// as both tractor and trailer ends up twice in veiculos, and both entries get tpVeic 0.
		Collection<BigDecimal> veiculosTracao = new HashSet<BigDecimal>();
		Collection<BigDecimal> veiculosReboque = new HashSet<BigDecimal>();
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
		// The tractor always comes first. The HashSet removes duplicate trailer codes, so REBOQUE1
		// = REBOQUE2 = 7 yields one veic, but the order among the trailers is not fixed.
		veiculos.addAll(veiculosTracao);
		veiculos.addAll(veiculosReboque);

		// preenchendo os valores da tag veic
		for (BigDecimal codVei : veiculos) {
			// recuperar o veiculo
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			// criando o elemento Veic
			final Element veic = new Element("veic");

			// cInt
			if (veiVO.getProperty("CODVEICULO") != null) {
				XMLUtils.addContentElement(veic, "cInt", veiVO.asBigDecimal("CODVEICULO"));
			}

			// RENAVAM
			if (StringUtils.isEmpty(veiVO.asString("RENAVAM")) || (veiVO.asString("RENAVAM").trim().length() < 9)
					|| (veiVO.asString("RENAVAM").trim().length() > 11)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04255",
						new Exception("O código RENAVAM do veículo " + veiVO.asBigDecimal("CODVEICULO")
						+ " não foi informado ou não é válido."));
			}
			XMLUtils.addContentElement(veic, "RENAVAM", StringUtils.getNullAsEmpty(veiVO.asString("RENAVAM")));

			// placa
			if (veiVO.getProperty("PLACA") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04256",
						new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informada."));
			}
			// The plate is trimmed before matching and the trimmed value is what gets written.
			Matcher placaMatcher = REGEX_VALIDA_PLACA.matcher(veiVO.asString("PLACA").trim());
			if (!placaMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04257",
						new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
						+ veiVO.asString("PLACA").trim() + "\", não é uma placa válida."));
			}
			XMLUtils.addContentElement(veic, "placa", veiVO.asString("PLACA").trim());

			// tara
			long tara = veiVO.asInt("TARA");
			Matcher taraMatcher = REGEX_KG.matcher(Long.toString(tara));
			if (!taraMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04258",
						new Exception("O valor em KG da tara do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
								+ veiVO.asBigDecimal("TARA") + "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "tara", Long.valueOf(tara));

			// capKG
			long capKg = veiVO.asInt("PESOMAX");
			Matcher capKgMatcher = REGEX_KG.matcher(Long.toString(capKg));
			if (!capKgMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04259",
						new Exception("O valor em KG da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
								+ veiVO.asBigDecimal("PESOMAX") + "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "capKG", Long.valueOf(capKg));

			// capM3
			long capM3 = veiVO.asInt("M3MAX");
			Matcher capM3Matcher = REGEX_M3.matcher(Long.toString(capM3));
			if (!capM3Matcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04260", 
						new Exception("O valor em M3 da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
								+ veiVO.asBigDecimal("M3MAX") + "\", não é válido. Deve ser um inteiro entre 0 e 999."));
			}
			XMLUtils.addContentElement(veic, "capM3", Long.valueOf(capM3));

			// tpProp
			boolean veiculoProprio = "S".equals(veiVO.asString("PROPRIO"));
			XMLUtils.addContentElement(veic, "tpProp", veiculoProprio ? "P" : "T");

			// tpVeic
			if (veiculosTracao.contains(veiVO.asBigDecimal("CODVEICULO"))) {
				XMLUtils.addContentElement(veic, "tpVeic", "0");
			} else {
				XMLUtils.addContentElement(veic, "tpVeic", "1");
			}

			// tpRod
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOROD")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04261",
						new Exception("O Tipo de Rodado do veículo " + veiVO.asBigDecimal("CODVEICULO") 
						+ " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpRod", StringUtils.getNullAsEmpty(veiVO.asString("TIPOROD")));

			// tpCar
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOCAR")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04262",
						new Exception("O Tipo de Carroceria do veículo " + veiVO.asBigDecimal("CODVEICULO")
						+ " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpCar", StringUtils.getNullAsEmpty(veiVO.asString("TIPOCAR")));

			// UF
			XMLUtils.addContentElement(veic, "UF", StringUtils.getNullAsEmpty(veiVO.asString("Cidade.UnidadeFederativa.UF")));

			// Prop
			if (!veiculoProprio) {
				addProp(veic, veiVO);
			}

			// se nao gerou erro, adiciona para o elemento pai
			rodo.addContent(veic);
		}
	}

	private void addValePedagio(final Element rodo) throws Exception {
		queValePedagio.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsValePedagio = null;
		try {
			rsValePedagio = queValePedagio.executeQuery();
			while (rsValePedagio.next()) {
				final Element valePed = new Element("valePed");

				// CNPJForn
				XMLUtils.addContentElement(valePed, "CNPJForn", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJFORNECEDOR")));

				// nCompra
				XMLUtils.addContentElement(valePed, "nCompra", StringUtils.getNullAsEmpty(rsValePedagio.getString("NUCOMPRA")));

				// CNPJPg
				if ("E".equals(rsValePedagio.getString("TIPPAG"))) {
					XMLUtils.addContentElement(valePed, "CNPJPg", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJEMITENTE")));
				} else {
					XMLUtils.addContentElement(valePed, "CNPJPg", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJPAG")));
				}

				// vValePed
				XMLUtils.addContentElement(valePed, "vValePed", dfValor2_en.format(rsValePedagio.getDouble("VLRPEDAGIO")));

				rodo.addContent(valePed);
			}
		} finally {
			JdbcUtils.closeResultSet(rsValePedagio);
		}
	}

	private void addLacres(final Element rodo) throws Exception {
		queLacre.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsLacre = null;

		try {
			rsLacre = queLacre.executeQuery();
			while (rsLacre.next()) {
				final Element lacRodo = new Element("lacRodo");

				// nLacre
				XMLUtils.addContentElement(lacRodo, "nLacre", StringUtils.getNullAsEmpty(rsLacre.getString("NUMLACRE")));

				rodo.addContent(lacRodo);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLacre);
		}
	}

	private void addProp(final Element veic, final DynamicVO veiVO) throws Exception {
		final Element prop = new Element("prop");

		// The owner is the partner linked to the vehicle. TIPPESSOA "J" writes a CNPJ tag and
		// anything else writes CPF.
		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
				new Object[] { veiVO.asBigDecimal("CODPARC") });

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(prop, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(prop, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// RNTRC
		if (StringUtils.isEmpty(veiVO.asString("ANTT"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04263", 
					new Exception("O Registro na Agência Nacional de Transporte Terrestre para o veículo "
							+ veiVO.asBigDecimal("CODVEICULO") 
							+ " não foi informado. Por favor, atualize a informação no cadastro de veículos."));
		}
		XMLUtils.addContentElement(prop, "RNTRC", veiVO.asString("ANTT"));

		// XNome
		XMLUtils.addContentElement(prop, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

		// IE
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
				NFeUtils.InscricaoEstadual.DESTINATARIO);
		XMLUtils.addContentElement(prop, "IE", inscricaoEstadual);

		// UF
		XMLUtils.addContentElement(prop, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// TPPROP
		if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOPROP")) != null) {
			XMLUtils.addContentElement(prop, "tpProp", veiVO.asString("TIPOPROP"));
		}

		veic.addContent(prop);
	}

	private void addSeg(final Element infCTeNorm) throws Exception {
		queTGFSEG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFSEG.executeQuery();
			// The document's cargo value is read once and reused for every insurance row.
			double vCarga = getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"));
			while (rset.next()) {               
				final Element seg = new Element("seg");

				// getInt returns 0 for a null RESPSEG, so respSeg is always written.
				XMLUtils.addContentElement(seg, "respSeg", Integer.valueOf(rset.getInt("RESPSEG")));
				if (!StringUtils.isEmpty(rset.getString("NOMESEG"))) {
					XMLUtils.addContentElement(seg, "xSeg", StringUtils.getNullAsEmpty(rset.getString("NOMESEG")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAPO"))) {
					XMLUtils.addContentElement(seg, "nApol", StringUtils.getNullAsEmpty(rset.getString("NUMAPO")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAVE"))) {
					XMLUtils.addContentElement(seg, "nAver", StringUtils.getNullAsEmpty(rset.getString("NUMAVE")));
				}
				// valor da carga do seguro, ou o valor da carga do documento quando nao informado
				if (rset.getDouble("VLRCARGA") > 0) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(rset.getDouble("VLRCARGA")));
				} else if (vCarga > 0){
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(vCarga));
				}
				infCTeNorm.addContent(seg);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

}
