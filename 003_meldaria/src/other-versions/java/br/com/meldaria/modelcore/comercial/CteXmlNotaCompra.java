/*
 * Reads a transport document (CT-e) XML and gives the header data, ICMS values, referenced NF-e
 * keys, service components and financial preferences used to import it as a purchase note. The
 * constructor finds infCte, ide and infCTeNorm once. getDiversos, getImpostos and
 * getPreferenciasFinanceiro build their result on the first call and keep it in a field, so later
 * calls return that same object. The static helpers read dates and values straight from an
 * element. getDataVencPreferenciaCte combines them with an optional stored procedure and the
 * tipoDataCte preference. Item lookup is not supported and throws.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class CteXmlNotaCompra extends XmlNotaCompra {
	
	/**
	 * Codes compared with the tipoDataCte preference: "V" picks the XML due date, "N" picks the
	 * emission date.
	 */
	private static final String DATA_VENCIMENTO = "V";
	private static final String DATA_NEGOCIACAO = "N";

	private PreferenciasFinanceiroCte ctePrefFinanceiro;
	ImpostosXmlCte impostosCte;
	DiversosXmlCompra diversosCte;
	/**
	 * Preferences element passed to the constructor. When it is null, getPreferenciasFinanceiro
	 * returns an object whose fields are all null.
	 */
	private Element prefFinanceiroElem;
	/**
	 * Whole element given to the constructor, kept because infProt is searched for outside infCte.
	 */
	private Element rootElem;
	private Element ideElem;
	private Element infCTeNorm;

	public CteXmlNotaCompra(Element infElement, Element paramsCte) throws Exception {
		// The superclass receives the first infCte found at any depth. ideElem and infCTeNorm are
		// then looked up inside that same node.
		super(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"));
		
		rootElem = infElement;
		ideElem = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"),
				".//ide");
		infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"),
				".//infCTeNorm");
		this.prefFinanceiroElem = paramsCte;		
	}

	/**
	 * Always throws; callers must not ask a CT-e for items.
	 */
	Collection<ItemXmlCompra> getItens(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		throw new Exception("Busca de itens não implementada para CT-e");
	}

	public DiversosXmlCompra getDiversos() throws Exception {
		// Cached result: the XML and the parameter are read only on the first call.
		if (diversosCte != null) {
			return diversosCte;
		}
		this.diversosCte = new XmlNotaCompra.DiversosXmlCompra();

		// A missing nCT becomes zero instead of null.
		diversosCte.numNota = BigDecimalUtil.getValueOrZero(getElementBigDecimal(ideElem, "nCT"));
		diversosCte.serieNota = getElementText(ideElem, "serie");

		String dhEmiXml = getElementText(ideElem, "dhEmi");

		if (dhEmiXml != null) {
			// Keeps only the date before the "T" of dhEmi and sets it to midnight for both dates.
			// dhEmi must contain a "T", otherwise substring(0, -1) throws.
			dhEmiXml = dhEmiXml.substring(0, dhEmiXml.indexOf("T"));
			String parsedData = dhEmiXml + " 00:00:00";
			diversosCte.dtNeg = Timestamp.valueOf(parsedData);
			diversosCte.dtSaiEnt = Timestamp.valueOf(parsedData);
		}

		// When the parameter is off, the entry date is replaced by the current day, overriding the
		// emission date set just above.
		if (!MGECoreParameter.getParameterAsBoolean("usa.dhsaient.importacao.portal.imp.xml")) {
			diversosCte.dtSaiEnt = buildTimestamp(TimeUtils.getNow("yyyy-MM-dd"));
		}

		Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//vPrest");
		if (vPrestElem != null) {
			diversosCte.vlrDesdobramento = this.getElementBigDecimal(vPrestElem, "vTPrest");
		}

		Element infCteComp = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//infCteComp");

		if (infCteComp != null) {
			// Filled only when the XML has an infCteComp block; the referenced key comes from its
			// chave.
			diversosCte.chaveAcessoReferencia = this.getElementText(infCteComp, "chave");
		}

		// The protocol block sits beside infCte, so it is searched for from rootElem, not
		// infElement.
		Element infProt = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//infProt");
		if (infProt != null) {
			diversosCte.chaveAcesso = this.getElementText(infProt, "chCTe");
		}

		return diversosCte;
	}

	public ImpostosXmlCte getImpostos() throws Exception {
		if (impostosCte != null) {
			return impostosCte;
		}

		this.impostosCte = new ImpostosXmlCte();
		// With no infElement, every tax field stays null, cfop included.
		if (infElement != null) {
			this.buildImpostos(impostosCte, XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//ICMS"));
		}
		return impostosCte;
	}

	/**
	 * Uses the first ICMS group found, in the order 00, 20, 45, 60, 90, OutraUF, SN. Only 00, 20,
	 * 60 and 90 fill CST, base, rate and value. The other groups leave those fields null. The CFOP
	 * is set after the group choice, whatever group was found.
	 */
	private void buildImpostos(ImpostosXmlCte impostosCte, Element icmsElement) throws Exception {

		// COD SITUAÇÃO TRIBUTARIA

		Element icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00");
		if (icms2Element != null) {
			buildIcmsPadrao(icms2Element, impostosCte);
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20") != null) {

			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20");
			buildIcmsPadrao(icms2Element, impostosCte);

		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS45") != null) {

			// ICMS45: nenhum valor de ICMS é importado

		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60") != null) {

			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60");
			buildIcmsPadrao(icms2Element, impostosCte);

		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90") != null) {

			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90");
			buildIcmsPadrao(icms2Element, impostosCte);

		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSOutraUF") != null) {

			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSOutraUF");

		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN") != null) {

			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN");

		}

		// COD FISCAL DE OPERAÇÃO E PRESTAÇÕES

		if (this.ideElem != null) {
			impostosCte.cfop = getCFOPConvertido(getElementBigDecimal(ideElem, "CFOP"));
		}

	}

	/**
	 * Each of the four fields becomes zero when its tag is missing, so callers get non-null
	 * numbers for these groups.
	 */
	private void buildIcmsPadrao(Element icmsElem, ImpostosXmlCte impostosCte) throws Exception {

		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBC");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMS");
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMS");
	}

	/**
	 * Non-numeric text is rethrown as IllegalArgumentException naming the element, with the parse
	 * error kept as its cause. A null result becomes zero.
	 */
	private BigDecimal elementToBigDecimalValueOrZero(Element element, String filter) {
		BigDecimal nodeValue;
		String nodeText = XMLUtils.SimpleXPath.getNodeText(element, filter);
		try {
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		} catch (NumberFormatException e) {
			IllegalArgumentException erro = new IllegalArgumentException(
					"Elemento '" + element.getName() + "' não é um número válido!");
			erro.initCause(e);
			throw erro;
		}
		if (nodeValue == null) {
			nodeValue = BigDecimal.ZERO;
		}
		return nodeValue;
	}

	private String elementToStringNullAsEmpty(Element element, String filter) {
		// A missing node gives an empty string, which lets callers test the result with
		// isNotEmpty.
		return StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(element, filter));
	}

	/**
	 * Cached on the first call, so a different codParcTransportadora on a later call has no
	 * effect.
	 */
	public PreferenciasFinanceiroCte getPreferenciasFinanceiro(BigDecimal codParcTransportadora) throws Exception {
		if (ctePrefFinanceiro != null) {
			return ctePrefFinanceiro;
		}

		this.ctePrefFinanceiro = new PreferenciasFinanceiroCte();

		if (this.prefFinanceiroElem != null) {
			this.ctePrefFinanceiro.codTop = getElementBigDecimal(this.prefFinanceiroElem, "codTipOpCte");
			this.ctePrefFinanceiro.codBanco = getElementBigDecimal(this.prefFinanceiroElem, "codBancoCte");
			this.ctePrefFinanceiro.codNatureza = getElementBigDecimal(this.prefFinanceiroElem, "codNatCte");
			this.ctePrefFinanceiro.codTipTit = getElementBigDecimal(this.prefFinanceiroElem, "codTipTitCte");
			this.ctePrefFinanceiro.codCentroResultado = getElementBigDecimal(this.prefFinanceiroElem, "codCenterResultCte");
			this.ctePrefFinanceiro.codContaBancaria = getElementBigDecimal(this.prefFinanceiroElem, "codBankAccountCte");
			this.ctePrefFinanceiro.codProjeto = getElementBigDecimal(this.prefFinanceiroElem, "codProjectCte");

			// A due date typed in the preferences takes precedence. Only when it is absent is the
			// date worked out from the XML or the procedure.
			String data = getElementText(this.prefFinanceiroElem, "dtVencDigitado");

			if(data == null) {
				data = getDataVencPreferenciaCte(infElement, prefFinanceiroElem, codParcTransportadora);
			}

			if (!StringUtils.isEmpty(data)) {
				// A plain yyyy-MM-dd string (10 characters) gets midnight appended. Longer strings
				// must already be in the full Timestamp.valueOf format.
				if(data.length() < 11) {
					data += " 00:00:00";
				}

				this.ctePrefFinanceiro.data = Timestamp.valueOf(data);
			}

		}

		return this.ctePrefFinanceiro;
	}

	/**
	 * Holds codes read from the preferences element. Only codTop and data can be changed after
	 * construction.
	 */
	class PreferenciasFinanceiroCte {
		private BigDecimal codTop;
		private BigDecimal codBanco;
		private BigDecimal codNatureza;
		private BigDecimal codTipTit;
		private BigDecimal codCentroResultado;
		private BigDecimal codContaBancaria;
		private BigDecimal codProjeto;
		private Timestamp data;

		public BigDecimal getCodTop() {
			return codTop;
		}

		public BigDecimal getCodBanco() {
			return codBanco;
		}

		public BigDecimal getCodNatureza() {
			return codNatureza;
		}

		public BigDecimal getCodTipTit() {
			return codTipTit;
		}

		public BigDecimal getCodCentroResultado() {
			return codCentroResultado;
		}

		public BigDecimal getCodContaBancaria() {
			return codContaBancaria;
		}

		public BigDecimal getCodProjeto() {
			return codProjeto;
		}

		public Timestamp getData() {
			return data;
		}

		public void setCodTop(BigDecimal codTop) {
			this.codTop = codTop;
		}

		public void setData(Timestamp data) {
			this.data = data;
		}

	}

	/**
	 * Holds the values filled by buildImpostos. Fields stay null when no group or element sets
	 * them.
	 */
	class ImpostosXmlCte {
		protected BigDecimal baseIcms, aliqIcms, vlrIcms, cfop, codTrib;

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getAliqIcms() {
			return aliqIcms;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getCfop() {
			return cfop;
		}

		public BigDecimal getCodTrib() {
			return codTrib;
		}

	}

	/**
	 * Turns an outgoing CFOP into an incoming one by changing a leading 5, 6 or 7 into 1, 2 or 3
	 * and keeping the value mod 1000. For example, 6352 gives resto 352 and the result "2352".
	 * Other leading digits keep the code unchanged. If the result has no
	 * ClassificacaoFiscalOperacao record, zero is returned instead.
	 */
	private BigDecimal getCFOPConvertido(BigDecimal cfopFromXml) throws Exception {

		String result = cfopFromXml.toString();
		// For a four-digit code this is the last three digits.
		int resto = cfopFromXml.intValue() % 1000;

		String pos1 = Character.toString(result.charAt(0));

		switch (Integer.parseInt(pos1)) {
		case 5:
			result = "1" + resto;
			break;
		case 6:
			result = "2" + resto;
			break;
		case 7:
			result = "3" + resto;
			break;
		}

		BigDecimal cfopConvertido = new BigDecimal(result);

		try {
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ClassificacaoFiscalOperacao", cfopConvertido);
		} catch (FinderException e) {
			return BigDecimal.ZERO;
		}

		return cfopConvertido;
	}

	/**
	 * Gathers the non-empty chave of each infNFe under infCTeNorm/infDoc, in document order. The
	 * list is empty when infDoc is missing.
	 */
	public List<String> getInformacoesNFe() throws Exception {
		List<String> chavesNFe = new ArrayList<>();

		Element infDoc = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, ".//infDoc");
		if (infDoc != null) {

			Collection<Element> infsNFe = XMLUtils.SimpleXPath.selectNodes(infDoc, ".//infNFe");

			String chave;
			for (Element infNFe : infsNFe) {
				chave = this.elementToStringNullAsEmpty(infNFe, ".//chave");
				if(StringUtils.isNotEmpty(chave)){
					chavesNFe.add(chave);
				}
			}

			return chavesNFe;
		}
		return chavesNFe;
	}

	/**
	 * One entry per Comp under vPrest. A missing name becomes an empty string and a missing value
	 * becomes zero. A non-numeric vComp throws IllegalArgumentException.
	 */
	public List<ComponenteServicoCTe> getComponentesServicoCTe() throws Exception {
		List<ComponenteServicoCTe> componentes = new ArrayList<>();

		Element vPrest = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//vPrest");
		if (vPrest != null) {
			Collection<Element> comps = XMLUtils.SimpleXPath.selectNodes(vPrest, ".//Comp");
			if (comps != null) {
				ComponenteServicoCTe compServCTe;
				for (Element comp : comps) {
					compServCTe = new ComponenteServicoCTe();
					compServCTe.descricao = this.elementToStringNullAsEmpty(comp, ".//xNome");
					compServCTe.valor = this.elementToBigDecimalValueOrZero(comp, ".//vComp");
					componentes.add(compServCTe);
				}
			}
		}

		return componentes;
	}

	public class ComponenteServicoCTe {
		private String descricao;
		private BigDecimal valor;

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

	}

	/**
	 * dVenc of the first dup element found, or null when there is no dup or no dVenc.
	 */
	public static String getDataVencimentoCTe(Element infElement) throws Exception {
		String data = null;

		Element dup = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//dup");
		if (dup != null) {
			data = XMLUtils.SimpleXPath.getNodeText(dup, "dVenc");
		}

		return data;
	}

	/**
	 * Date part of dhEmi in yyyy-MM-dd form. Returns null when ide or dhEmi is missing or empty.
	 */
	public static String getDataNegociacaoCTe(Element infElement) throws Exception {
		String data = null;

		Element ideElem = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//ide");
		if (ideElem != null) {
			String dhEmi = XMLUtils.SimpleXPath.getNodeText(ideElem, "dhEmi");
			if (!StringUtils.isEmpty(dhEmi)) {
				data = dhEmi.substring(0, dhEmi.indexOf("T"));
			}
		}

		return data;
	}

	/**
	 * Never throws: a missing or non-numeric vTPrest gives zero.
	 */
	public static BigDecimal getVlrDesdobramentoCTe(Element infElement) {
		BigDecimal result = BigDecimal.ZERO;
		String value = "";

		Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//vPrest");
		if (vPrestElem != null) {
			value = XMLUtils.SimpleXPath.getNodeText(vPrestElem, "vTPrest");

			if(value != null) {
				try {
					result = new BigDecimal(value);
				} catch (NumberFormatException e) {
					// valor inválido: mantém zero
				}
			}
			
		}

		return result;
	}

	/**
	 * When a procedure name is configured, the XML due date wins, and only without one is the
	 * procedure called. If neither gives a date, tipoDataCte chooses. Null or "V" means the XML
	 * due date, which can still be null. "N" means the emission date. Any other code, or no
	 * preferences element at all, means today.
	 */
	public static String getDataVencPreferenciaCte(Element infElement, Element prefFinanceiroElem, BigDecimal codParcTransportadora) throws Exception {

		String data = null;

		Timestamp dataPelaProc = null;
		String paramNomeProcedureParaCalcularDtVenc =
				(String) MGECoreParameter
						.getParameter("mgecom.nome.procedure.para.calculo.data.vencimento.cte");
		if(StringUtils.isNotEmpty(paramNomeProcedureParaCalcularDtVenc)) {
			data = CteXmlNotaCompra.getDataVencimentoCTe(infElement);
			if(data == null) {
				String dataNeg = CteXmlNotaCompra.getDataNegociacaoCTe(infElement);
				Timestamp dtNeg = null;
				// dtNeg stays null when the XML has no emission date, and the procedure still
				// receives it.
				if(dataNeg != null) {
					dtNeg = Timestamp.valueOf(dataNeg + " 00:00:00");
				}
				BigDecimal vlrDesdobramento = CteXmlNotaCompra.getVlrDesdobramentoCTe(infElement);

				dataPelaProc = CteXmlNotaCompra.calcularDataVencimentoPelaProcedure(codParcTransportadora, dtNeg, vlrDesdobramento, paramNomeProcedureParaCalcularDtVenc);
			}
		}

		if(dataPelaProc != null) {
			// Formatted as yyyy-MM-dd, so getPreferenciasFinanceiro appends midnight before
			// parsing.
			data = StringUtils.formatTimestamp(dataPelaProc, "yyyy-MM-dd");
		} else if (data == null) {
			if (prefFinanceiroElem != null) {
				String tipoData = XMLUtils.SimpleXPath.getNodeText(prefFinanceiroElem, "tipoDataCte");

				if (tipoData == null || DATA_VENCIMENTO.equals(tipoData)) {
					data = CteXmlNotaCompra.getDataVencimentoCTe(infElement);
				} else if (DATA_NEGOCIACAO.equals(tipoData)) {
					data = CteXmlNotaCompra.getDataNegociacaoCTe(infElement);
				} else {
					data = TimeUtils.getNow("yyyy-MM-dd");
				}
			} else {
				data = TimeUtils.getNow("yyyy-MM-dd");
			}
		}
		return data;
	}

	/**
	 * Calls the named procedure with carrier code, negotiation date and installment value, and
	 * reads one TIMESTAMP output. The result can be null. Any failure is rethrown with the
	 * procedure name added, and the session is closed in every case.
	 */
	public static Timestamp calcularDataVencimentoPelaProcedure(BigDecimal codTransportador, Timestamp dtNeg,
			BigDecimal vlrDesdobramento, String paramNomeProcedureParaCalcularDtVenc) throws Exception {
		Timestamp dtVencimento = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The session must be opened before the connection is taken for the call.
			jdbcWrapper.openSession();

			ProcedureCaller caller = new ProcedureCaller(paramNomeProcedureParaCalcularDtVenc);
			caller.addInputParameter(codTransportador);
			caller.addInputParameter(dtNeg);
			caller.addInputParameter(vlrDesdobramento);
			caller.addOutputParameter(Types.TIMESTAMP, "dtVencimento");

			caller.execute(jdbcWrapper.getConnection());

			dtVencimento = caller.resultAsTimestamp("dtVencimento");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Falha no cálculo de data de vencimento: " + "Erro ao executar a procedure " + paramNomeProcedureParaCalcularDtVenc + "\n" + e.getMessage());
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return dtVencimento;
	}
}
