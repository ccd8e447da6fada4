/*
 * Builds and checks the request for a tax-rule import from an XML element of parameters, filling a
 * DefaultProcessInfo subclass with the company, its CNAE and the product, tax-characteristic,
 * product-use, CFOP and state lists. buildOf is the only path that fills every field in the needed
 * order: it generates an id and timestamp, loads the company, parses the comma-separated
 * attributes, renumbers the characteristic codes and then runs validarInformacoes, which throws a
 * registered IllegalArgumentException at the first missing item. The static helpers split, convert
 * and look up values for buildOf and can be called on their own.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.Empresa;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

@SuppressWarnings("serial")
public class IntegracaoImpostosBean extends DefaultProcessInfo {
	/**
	 * Set once by buildOf to an uppercased id from UIDGenerator, so each built request gets its
	 * own id.
	 */
	private String idProc;
	private String ativa;
	private Empresa empresa;
	private String cnae;
	/**
	 * validarInformacoes rejects an empty login or password, so passing an empty value to setLogin
	 * or setSenha before it runs makes validation fail.
	 */
	private String login = "<LOGIN>";
	private String senha = "<SENHA>";
	private Timestamp dhImport;

	/**
	 * Parsed from the "ncm" attribute; a blank entry between commas leaves a null element here.
	 */
	private Integer[] listProd;
	private String[] listCFOP;
	private String[] listUF;
	private Integer[] listCarac;
	private String[] listUsoProd;
	/**
	 * Fixed to the two values S and N and only read through getSimplesNacional; there is no
	 * setter.
	 */
	private String[] simplesNacional = new String[] { "S", "N" };

	/**
	 * Creates a fully populated request from the attributes codEmp, ncm, carac, usoprod, cfop and
	 * uf, then validates it; any lookup, parse or validation failure leaves the method with an
	 * exception and no bean.
	 */
	public static IntegracaoImpostosBean buildOf(Element parametros) throws Exception {

		IntegracaoImpostosBean bean = new IntegracaoImpostosBean();
		bean.idProc = UIDGenerator.getNextID().toUpperCase();
		// The company code must be set before buildEmpresa, which reads it through getCodEmpresa
		// for the primary-key lookup.
		bean.setCodEmpresa(XMLUtils.getAttributeAsBigDecimal(parametros, "codEmp"));

		Date dateImp = new Date(System.currentTimeMillis());
		// The current time is passed through TimeUtils formatting and then rebuilt into a
		// Timestamp instead of being wrapped directly.
		bean.setDhImport(TimeUtils.buildTimestamp(TimeUtils.formataDDMMYYYYHHMMSS(dateImp)));

		// Must run before the CNAE and description lines below, since both dereference the loaded
		// company.
		bean.buildEmpresa();

		// A null or zero economic activity becomes an empty string, not null.
		bean.setCnae(BigDecimalUtil.isNullOrZero(bean.empresa.getAtividadeEconomica()) ? ""
				: bean.empresa.getAtividadeEconomica().toString());
		// Example: ncm="8471,,9403" splits into three parts and becomes [8471, null, 9403]; an
		// absent or empty attribute gives null, which validarInformacoes then rejects.
		bean.setListProd(getArrayStringToInteger(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parametros, "ncm")) != null ? XMLUtils.getAttributeAsString(parametros, "ncm").split(",") : null));
		bean.setListCarac(getArrayStringToInteger(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parametros, "carac")) != null ? XMLUtils.getAttributeAsString(parametros, "carac").split(",") : null));
		bean.setListUsoProd(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parametros, "usoprod")) != null ? XMLUtils.getAttributeAsString(parametros, "usoprod").split(",") : null);
		bean.setListCFOP(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parametros, "cfop")) != null ? XMLUtils.getAttributeAsString(parametros, "cfop").split(",") : null);
		// Each UF code in the attribute is replaced by its abbreviation through one database query
		// per code.
		bean.setListUF(getSiglasUf(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parametros, "uf")) != null ? XMLUtils.getAttributeAsString(parametros, "uf").split(",") : null));

		bean.setDescEmpresa(StringUtils.getEmptyAsNull(bean.getEmpresa().getNomeFantasia()) == null ? "Sem Descrição"
				: bean.getEmpresa().getNomeFantasia());

		bean.setType("INTEGRA_IMENDES");
		bean.setDtInicial(TimeUtils.getNow());
		bean.setDtFinal(TimeUtils.getNow());
		
		// The renumbering runs before validation, whose checks only look at array length, not at
		// element values.
		bean.tratarListaCaracTributacao();
		bean.validarInformacoes();

		return bean;
	}

	/**
	 * Throws at the first failed check, with request lists checked before company fields; an array
	 * holding null elements still passes, because only null or zero length is rejected.
	 */
	public void validarInformacoes() {
		if (BigDecimalUtil.isNullOrZero(this.getCodEmpresa())) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06532", new IllegalArgumentException("O Código da Empresa precisa ser informado!")));
		}
		if (StringUtils.isEmpty(this.getLogin())) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06273", new IllegalArgumentException("O Login precisa ser informado!")));
		}
		if (StringUtils.isEmpty(this.getSenha())) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06272", new IllegalArgumentException("A Senha precisa ser informado!")));
		}
		if (this.getListProd() == null || this.getListProd().length == 0) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06531", new IllegalArgumentException("É preciso informar no mínimo 1 Produto!")));
		}
		if (this.getListCarac() == null || this.getListCarac().length == 0) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06530", new IllegalArgumentException("É preciso informar no mínimo 1 Característica de Tributação!")));
		}
		if (this.getListUsoProd() == null || this.getListUsoProd().length == 0) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06529", new IllegalArgumentException("É preciso informar no mínimo 1 tipo de Uso do Produto!")));
		}
		if (this.getListCFOP() == null || this.getListCFOP().length == 0) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06528", new IllegalArgumentException("É preciso informar no mínimo 1 CFOP!")));
		}
		if (this.getListUF() == null || this.getListUF().length == 0) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06527", new IllegalArgumentException("É preciso informar no mínimo 1 UF!")));
		}
		if (this.getEmpresa() == null) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06534", new IllegalArgumentException("Erro Interno: Não foi encontrado a empresa!")));
		}
		if (StringUtils.isEmpty(this.getEmpresa().getCgc())) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06277", new IllegalArgumentException("Erro Interno: O CPF/CNPJ da Empresa precisa ser informado!")));
		}
		if (BigDecimalUtil.isNullOrZero(this.getEmpresa().getRegTrib())) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06533", new IllegalArgumentException("Erro Interno: O Cód. Regime Tribut. da Empresa precisa ser informado!")));
		}
		if (StringUtils.isEmpty(this.getEmpresa().getUf())) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06275", new IllegalArgumentException("Erro Interno: A UF da Empresa precisa ser informada!")));
		}
	}

	/**
	 * Renumbers each tax-characteristic code: codes below 5 stay as they are and codes of 5 or
	 * more go up by one, so [3, 5, 7] becomes [3, 6, 8]. A null element, left by a blank entry,
	 * raises an exception inside the loop that is rethrown as CORE_E06535.
	 */
	private void tratarListaCaracTributacao() throws Exception {
		try {
			if (this.getListCarac() != null) {
				List<Integer> listCaracTrib = Arrays.asList(this.getListCarac());
				String[] caracTribs = new String[listCaracTrib.size()];
				for (int i = 0; i < listCaracTrib.size(); i++) {
					Integer index = Integer.valueOf(listCaracTrib.get(i).toString());
					// codes from 5 upward are shifted by one
					caracTribs[i] = String.valueOf(index >= 5 ? (index + 1) : index);
				}
				this.setListCarac(getArrayStringToInteger(caracTribs));
			}
		} catch (Exception e) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E06535", new Exception("Erro ao tentar converter lista de Caracteristica de Tributação em uma lista válida!", e)));
		}
	}

	/**
	 * Loads the Empresa row by the current company code and wraps it; any lookup failure is
	 * rethrown as CORE_E06280 with the code in the message.
	 */
	private void buildEmpresa() throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		try {
			DynamicVO empVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { this.getCodEmpresa() });
			empresa = new Empresa(empVO);
		} catch (Exception e) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E06280", new Exception("Ocorreu um erro ao tentar recuperar a empresa: " + this.getCodEmpresa(), e)));
		}
	}

	public Timestamp getDhImport() {
		return dhImport;
	}

	public void setDhImport(Timestamp dhImport) {
		this.dhImport = dhImport;
	}

	public Integer[] getListProd() {
		return listProd;
	}

	public void setListProd(Integer[] listNCM) {
		this.listProd = listNCM;
	}

	public String[] getListCFOP() {
		return listCFOP;
	}

	public void setListCFOP(String[] listCFOP) {
		this.listCFOP = listCFOP;
	}

	public String[] getListUF() {
		return listUF;
	}

	public void setListUF(String[] listUF) {
		this.listUF = listUF;
	}

	public Integer[] getListCarac() {
		return listCarac;
	}

	public void setListCarac(Integer[] listCarac) {
		this.listCarac = listCarac;
	}

	public String[] getListUsoProd() {
		return listUsoProd;
	}

	public void setListUsoProd(String[] listUsoProd) {
		this.listUsoProd = listUsoProd;
	}

	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	public String getAtiva() {
		return ativa;
	}

	public void setAtiva(String ativa) {
		this.ativa = ativa;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public String getCnae() {
		return cnae;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setCnae(String cnae) {
		this.cnae = cnae;
	}

	public String[] getSimplesNacional() {
		return simplesNacional;
	}

	/**
	 * Reads one attribute as a single BigDecimal and returns it as a one-element, fixed-size list
	 * from Arrays.asList; the ArrayList created first is discarded, and a missing value gives a
	 * list holding one null.
	 */
	public static List<BigDecimal> buildListBigDecimal(Element parametros, String tagName) throws Exception {
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		list = Arrays.asList(XMLUtils.getAttributeAsBigDecimal(parametros, tagName));
		return list;
	}

	/**
	 * Same as buildListBigDecimal but for a String attribute: always one element, fixed size.
	 */
	public static List<String> buildListString(Element parametros, String tagName) throws Exception {
		List<String> list = new ArrayList<String>();
		list = Arrays.asList(XMLUtils.getAttributeAsString(parametros, tagName));
		return list;
	}

	/**
	 * Overwrites the given array in place, so the caller's array now holds abbreviations, and
	 * returns that same array; null input gives null.
	 */
	public static String[] getSiglasUf(String ufs[]) throws Exception {
		if (ufs != null) {
			for (int i = 0; i < ufs.length; i++) {
				ufs[i] = getSiglaUF(ufs[i]);
			}
			return ufs;
		}
		return null;
	}

	/**
	 * Reads column UF from TSIUFS for the row whose CODUF matches the given code.
	 */
	private static String getSiglaUF(String codUf) throws Exception {
		return NativeSql.getString("UF", "TSIUFS", "CODUF = ? ", new Object[] { codUf });
	}

	/**
	 * Converts entry by entry, keeping positions: blank entries stay null and anything else goes
	 * through new Integer, so a padded value such as " 12" from splitting "1, 12" throws
	 * NumberFormatException.
	 */
	private static Integer[] getArrayStringToInteger(String[] arrayString) {
		if (arrayString != null) {
			Integer[] retorno = new Integer[arrayString.length];
			for (int i = 0; i < arrayString.length; i++) {
				if (StringUtils.getEmptyAsNull(arrayString[i]) != null) {
					retorno[i] = new Integer(arrayString[i]);
				}
			}
			return retorno;
		}
		return null;
	}

}
