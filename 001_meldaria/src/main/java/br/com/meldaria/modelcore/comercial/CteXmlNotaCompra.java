/*
 * Reads a CT-e (transport document) XML as a purchase-note source, building on XmlNotaCompra with
 * the document's general data, its ICMS tax group, its financial preferences, its referenced NF-e
 * keys and its service components. The constructor keeps the root, infCte, ide and infCTeNorm
 * elements. getDiversos, getImpostos and getPreferenciasFinanceiro each build their result on
 * first call and cache it in a field for the object's lifetime. The due date is resolved by
 * getDataVencPreferenciaCte, which weighs the preference element, the XML's dup/dVenc, the
 * emission date and, when a parameter names one, a database procedure.
 * calcularDataVencimentoPelaProcedure picks between a positional call and a named-parameter call
 * from the procedure's column count.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class CteXmlNotaCompra extends XmlNotaCompra{

	/**
	 * Values compared against the preference's tipoDataCte: "V" takes dVenc from the XML's dup,
	 * "N" takes the emission date and "S" takes the requested date held in the preferences.
	 */
	private static final String DATA_VENCIMENTO = "V";
	private static final String DATA_NEGOCIACAO = "N";
	private static final String DATA_SOLICITADA = "S";


	/**
	 * Cached result of getPreferenciasFinanceiro. It stays null until that first call and is
	 * reused afterwards, so a later call with another codParcTransportadora still gets the first
	 * result.
	 */
	private PreferenciasFinanceiroCte ctePrefFinanceiro;
	ImpostosXmlCte impostosCte;
	DiversosXmlCompra diversosCte;

	/**
	 * Preference element passed in by the caller. It may be null, in which case the preference
	 * object keeps all its fields unset.
	 */
	private Element prefFinanceiroElem;
	/**
	 * Element received by the constructor, kept because infElement only covers infCte and
	 * getDiversos searches infProt from here.
	 */
	private Element rootElem;
	private Element ideElem;
	private Element infCTeNorm;

	private String modelo;
	
	public CteXmlNotaCompra(Element infElement, Element paramsCte) throws Exception {
		super(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"));
		this.rootElem = infElement;
		
		this.ideElem = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"), ".//ide");
		this.infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"), ".//infCTeNorm");
		// Model code read from ide/mod, which ehCTeOS passes on to CTeUtils.
		this.modelo = XMLUtils.getContentChildAsString(ideElem, "mod");
		prefFinanceiroElem = paramsCte;
	}

	@Override
	Collection<ItemXmlCompra> getItens(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		// CT-e has no item list to import, so any attempt to read items fails with registered
		// error CORE_E00928.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00928" , new Exception("Busca de itens não implementada para CT-e"));
	}


	@Override
	public DiversosXmlCompra getDiversos() throws Exception {
		if(this.diversosCte != null) {
			return this.diversosCte;
		}

		this.diversosCte = new DiversosXmlCompra();
		// A missing nCT yields number zero rather than null.
		this.diversosCte.numNota = BigDecimalUtil.getValueOrZero(getElementBigDecimal(this.ideElem, "nCT"));
		this.diversosCte.serieNota = getElementText(this.ideElem, "serie");

		String dhEmiXml = getElementText(this.ideElem, "dhEmi");

		String parsedData;

		// dhEmi must contain the "T" separator: a value shaped "YYYY-MM-DDThh:mm:ss±hh:mm" becomes
		// "YYYY-MM-DD 00:00:00", so time and offset are dropped before Timestamp.valueOf.
		if(dhEmiXml != null){
			dhEmiXml = dhEmiXml.substring(0, dhEmiXml.indexOf("T"));

			parsedData = dhEmiXml + " 00:00:00";

			this.diversosCte.dtNeg = Timestamp.valueOf(parsedData);
			this.diversosCte.dtSaiEnt = Timestamp.valueOf(parsedData);
		}

		// When the parameter is off, the entry/exit date is replaced by today at midnight, while
		// dtNeg keeps the emission date.
		if(!MGECoreParameter.getParameterAsBoolean("usa.dhsaient.importacao.portal.imp.xml")){
			this.diversosCte.dtSaiEnt = buildTimestamp(TimeUtils.getNow("yyyy-MM-dd"));
		}

		// vTPrest is the total provided-service value. If vPrest is absent, vlrDesdobramento is
		// left as DiversosXmlCompra initialised it.
		final Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//vPrest");

		if(vPrestElem != null){
			this.diversosCte.vlrDesdobramento = getElementBigDecimal(vPrestElem, "vTPrest");
		}

		// Only a complementary CT-e has infCteComp. Its referenced key is taken from "chave",
		// falling back to "chCTe" when that is empty.
		final Element infCteComp = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//infCteComp");
		if (infCteComp != null) {
			String chave = getElementText(infCteComp, "chave");
			if (StringUtils.isEmpty(chave)) {
				chave = getElementText(infCteComp, "chCTe");
			}
			this.diversosCte.chaveAcessoReferencia = chave;
		}

		// The access key comes from the authorisation protocol. Without infProt, chaveAcesso stays
		// unset.
		final Element infProt = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//infProt");
		if (infProt != null) {
			this.diversosCte.chaveAcesso = getElementText(infProt, "chCTe");
		}

		return this.diversosCte;
	}

	/**
	 * Built once and cached. If infElement is null, the returned object has every field null.
	 */
	public ImpostosXmlCte getImpostos() throws Exception {
		if (this.impostosCte != null) {
			return this.impostosCte;
		}

		this.impostosCte = new ImpostosXmlCte();

		if (this.infElement != null) {
			buildImpostos(this.impostosCte, XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//ICMS"));
		}

		return this.impostosCte;
	}

	/**
	 * Tries the ICMS variants in a fixed order and stops at the first present. ICMS00, 20, 45 and
	 * 90 share the standard tags, ICMS60 and ICMSOutraUF read their own tag names, and ICMSSN only
	 * gets CST. The CFOP is set after any branch, including when no variant matched.
	 */
	private void buildImpostos(ImpostosXmlCte impostosCte, final Element icmsElement) throws Exception{

		Element icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00");
		if(icms2Element != null) {
			buildIcmsPadrao(icms2Element, impostosCte);
		}
		else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20");
			buildIcmsPadrao(icms2Element, impostosCte);
		}
		else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS45") != null){
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS45");
			buildIcmsPadrao(icms2Element, impostosCte);
		}
		else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60") != null) {

			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60");

			// For ICMS60 and ICMSOutraUF the tags are searched from the whole ICMS element, not
			// from the matched subgroup.
			impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElement, ".//CST");
			impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElement, ".//vBCSTRet");
			impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElement, ".//pICMSSTRet");
			impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElement, ".//vICMSSTRet");
		}
		else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90");
			buildIcmsPadrao(icms2Element, impostosCte);
		}

		else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSOutraUF") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSOutraUF");

			impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElement, ".//CST");
			impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElement, ".//vBCOutraUF");
			impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElement, ".//pICMSOutraUF");
			impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElement, ".//vICMSOutraUF");
		}
		else if(XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN");
			impostosCte.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
		}

		// getCFOPConvertido calls toString on its argument, so an ide without a CFOP tag needs a
		// value here.
		if(this.ideElem != null) {
		 	impostosCte.cfop = getCFOPConvertido(getElementBigDecimal(ideElem, "CFOP"));
		}

	}

	/**
	 * Fills the four common ICMS fields from one subgroup: CST, base, rate and tax value.
	 */
	private void buildIcmsPadrao(final Element icmsElem, ImpostosXmlCte impostosCte) throws Exception{
		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBC");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMS");
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMS");
	}

	/**
	 * Turns a missing node into "" so callers can test with isNotEmpty without a null check.
	 */
	private String elementToStringNullAsEmpty(Element element, String filter){
		return StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(element, filter));
	}

	/**
	 * Only the first call reads the preference element and the transport partner code; later calls
	 * return the cached object.
	 */
	public PreferenciasFinanceiroCte getPreferenciasFinanceiro(BigDecimal codParcTransportadora) throws Exception {
		if (this.ctePrefFinanceiro != null) {
			return this.ctePrefFinanceiro;
		}

		this.ctePrefFinanceiro = new PreferenciasFinanceiroCte();

		if (this.prefFinanceiroElem != null) {

			ctePrefFinanceiro.codTop = getElementBigDecimal(prefFinanceiroElem, "codTipOpCte");
			ctePrefFinanceiro.codBanco = getElementBigDecimal(prefFinanceiroElem, "codBancoCte");
			ctePrefFinanceiro.codNatureza = getElementBigDecimal(prefFinanceiroElem, "codNatCte");
			ctePrefFinanceiro.codTipTit = getElementBigDecimal(prefFinanceiroElem, "codTipTitCte");
			ctePrefFinanceiro.codCentroResultado = getElementBigDecimal(prefFinanceiroElem, "codCenterResultCte");
			ctePrefFinanceiro.codContaBancaria = getElementBigDecimal(prefFinanceiroElem, "codBankAccountCte");
			ctePrefFinanceiro.codProjeto = getElementBigDecimal(prefFinanceiroElem, "codProjectCte");
			ctePrefFinanceiro.obtencaoCFOP = getElementText(prefFinanceiroElem, "obtencaoCFOP");

			// Delegates the due-date choice, passing the CT-e content, the preferences and the
			// carrier for a procedure-based calculation.
			String data = getDataVencPreferenciaCte(this.infElement, this.prefFinanceiroElem, codParcTransportadora);

			if(!StringUtils.isEmpty(data)) {
				// Date-only text such as "yyyy-MM-dd" (10 characters) gets a midnight time so
				// Timestamp.valueOf accepts it. Longer text must already be in "yyyy-mm-dd
				// hh:mm:ss" form.
				if(data.length() < 11){
					data = data + " 00:00:00";
				}
				ctePrefFinanceiro.data = Timestamp.valueOf(data);
			}
		}

		return this.ctePrefFinanceiro;
	}

	/**
	 * Returns a "yyyy-MM-dd" date or null. With tipoDataCte "S", a requested date and
	 * opcaoDataVenc "D", the requested date wins even over a typed one. With "S" and no typed
	 * date, the XML dVenc is used, or else the requested date. Otherwise the procedure, then the
	 * type-based fallbacks, fill in only what is still null.
	 */
	public static String getDataVencPreferenciaCte(final Element infElement, final Element prefFinanceiroElem, final BigDecimal codParcTransportadora) throws Exception{
		String data = null;
		Timestamp dataPelaProc = null;
		//Se opção data venc digitado for do tipo solicitado, e tiver data digitada, utilizar data digitada.
		//Outros tipos de data não levam em consideração a data solicitada do XML do CT-e.
		final String tipoData = 		    XMLUtils.SimpleXPath.getNodeText(prefFinanceiroElem, "tipoDataCte");
		data =         			 		    XMLUtils.SimpleXPath.getNodeText(prefFinanceiroElem, "dtVencDigitado");

		if(DATA_SOLICITADA.equals(tipoData)){
			String dtSolicitada = null;
			dtSolicitada =                  XMLUtils.SimpleXPath.getNodeText(prefFinanceiroElem, "dataVencSolicitada");
			// Normalises the requested date through StringUtils.toDate and formatTimestamp so
			// every path returns the same text format.
			dtSolicitada = 					dtSolicitada != null ? StringUtils.formatTimestamp(StringUtils.toDate(dtSolicitada), "yyyy-MM-dd") : null;

			if (dtSolicitada != null) {

				if("D".equals(XMLUtils.SimpleXPath.getNodeText(prefFinanceiroElem, "opcaoDataVenc"))){
					data = dtSolicitada;

				} else if(data == null) {
					//Sem data digitada, usa o vencimento do XML; na falta dele, a data solicitada.
					data = getDataVencimentoCTe(infElement);
					data = data == null ? dtSolicitada : data;
				}

			}
		}

		// Reached when no typed date exists and the requested-date branch left nothing.
		if(data == null){

			final String paramNomeProcedureParaCalcularDtVenc = (String) MGECoreParameter.getParameter("mgecom.nome.procedure.para.calculo.data.vencimento.cte");

			// An XML dVenc takes priority over the procedure; the procedure only runs when the XML
			// has no dup/dVenc.
			if(StringUtils.isNotEmpty(paramNomeProcedureParaCalcularDtVenc)){
				data = getDataVencimentoCTe(infElement);

				if(data == null){
					String dataNeg = getDataNegociacaoCTe(infElement);
					Timestamp dtNeg = null;

					if(dataNeg != null){
						// dtNeg stays null when ide or dhEmi is missing, and is passed to the
						// procedure as null.
						dtNeg = Timestamp.valueOf(dataNeg+" 00:00:00");
					}

					final BigDecimal vlrDesdobramento = getVlrDesdobramentoCTe(infElement);

					// The five-argument overload is used so the named-parameter style can also
					// resolve sender and recipient from infElement.
					dataPelaProc = CteXmlNotaCompra.calcularDataVencimentoPelaProcedure(codParcTransportadora, dtNeg, vlrDesdobramento, paramNomeProcedureParaCalcularDtVenc, infElement);
				}
			}

			// The procedure's time part is dropped here; getPreferenciasFinanceiro later appends
			// midnight again.
			if(dataPelaProc != null){
				data = StringUtils.formatTimestamp(dataPelaProc, "yyyy-MM-dd");

			} else if(data == null) {
				//Sem data definida, segue o tipo de data da preferência: vencimento do XML, negociação ou data atual.
				if(prefFinanceiroElem != null){
					// A missing tipoDataCte is treated like "V". With "S" and nothing found, data
					// stays null and the preference date stays unset.
					if(tipoData == null || DATA_VENCIMENTO.equals(tipoData)){

						data = getDataVencimentoCTe(infElement);

					} else if(DATA_NEGOCIACAO.equals(tipoData)) {
						data = getDataNegociacaoCTe(infElement);

					} else if(!DATA_SOLICITADA.equals(tipoData)){
						data = TimeUtils.getNow("yyyy-MM-dd");
					}

				} else {
					data = TimeUtils.getNow("yyyy-MM-dd");
				}
			}
		}

		return data;
	}

	/**
	 * Holder filled by getPreferenciasFinanceiro. Of its fields, only codTop, data and
	 * obtencaoCFOP can be changed afterwards through setters.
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
		private String obtencaoCFOP;
		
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
		
		public String getObtencaoCFOP() {
			return obtencaoCFOP;
		}
		
		public void setObtencaoCFOP(String obtencaoCFOP) {
			this.obtencaoCFOP = obtencaoCFOP;
		}
	}

	/**
	 * Holder filled by buildImpostos and buildIcmsPadrao. Any field whose branch did not run stays
	 * null.
	 */
	class ImpostosXmlCte{
		protected BigDecimal baseIcms;
		protected BigDecimal aliqIcms;
		protected BigDecimal vlrIcms;
		protected BigDecimal cfop;
		protected BigDecimal codTrib;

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
	 * Maps an outgoing CFOP to its incoming counterpart by first digit: 5→1, 6→2, 7→3, keeping
	 * value % 1000. For example, 5353 gives 353 and then "1353", and 6932 gives 2932. Other first
	 * digits are kept as is. A result with no ClassificacaoFiscalOperacao row becomes zero; other
	 * exceptions propagate.
	 */
	private BigDecimal getCFOPConvertido(final BigDecimal cfopFromXml) throws Exception {
		final String result = cfopFromXml.toString();
		// intValue drops any fractional part before the remainder is taken.
		final int resto = cfopFromXml.intValue() % 1000;
		final String pos1 = Character.toString(result.charAt(0));
		BigDecimal cfopConvertido;

		switch (Integer.parseInt(pos1)) {
			case 5:
				cfopConvertido = new BigDecimal(1 + "" + resto);
				break;
			case 6:
				cfopConvertido = new BigDecimal(2 + "" + resto);
				break;
			case 7:
				cfopConvertido = new BigDecimal(3 + "" + resto);
				break;
		   default :
			   cfopConvertido = new BigDecimal(result);
		}

		try{
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ClassificacaoFiscalOperacao", cfopConvertido);
		}catch(FinderException fe){
			cfopConvertido = BigDecimal.ZERO;
		}

		return cfopConvertido;
	}

    /**
     * Collects the NF-e keys listed under infCTeNorm/infDoc in document order. Blank keys are
     * skipped, repeats are kept, and the list is empty when infDoc is absent.
     */
    public List<String> getInformacoesNFe() throws Exception {
		List<String> notas = new ArrayList<String>();

		Element infDoc = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm ,".//infDoc");
		if(infDoc != null) {
			Collection<Element> infsNFe = XMLUtils.SimpleXPath.selectNodes(infDoc, ".//infNFe");
			for (Element infNFe : infsNFe) {
				String chave = elementToStringNullAsEmpty(infNFe, ".//chave");
				if (StringUtils.isNotEmpty(chave)) {
					notas.add(chave);
				}
			}
		}

		return notas;
	}

	/**
	 * One entry per Comp under vPrest, with an empty description when xNome is missing. The list
	 * is empty when vPrest is absent.
	 */
	public List<ComponenteServicoCTe> getComponentesServicoCTe() throws Exception{
		List<ComponenteServicoCTe> componentes = new ArrayList<ComponenteServicoCTe>();
		Element vPrest 								= XMLUtils.SimpleXPath.selectSingleNode(this.infElement,".//vPrest");
		if(vPrest != null) {
			Collection<Element> comps 					= XMLUtils.SimpleXPath.selectNodes(vPrest, ".//Comp");

			if (comps != null) {
				for (Element comp : comps) {
					ComponenteServicoCTe compServCTe = new ComponenteServicoCTe();
					compServCTe.descricao = elementToStringNullAsEmpty(comp, ".//xNome");
					compServCTe.valor = elementToBigDecimalValueOrZero(comp, ".//vComp");
					componentes.add(compServCTe);
				}
			}
		}

		return componentes;
	}

	/**
	 * Name and value of one service component of the CT-e price.
	 */
	public class ComponenteServicoCTe{

		private String descricao;
		private BigDecimal valor;

		public String getDescricao() {
			return this.descricao;
		}
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		public BigDecimal getValor() {
			return this.valor;
		}
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
	}
	/**
	 * Takes dVenc from the first dup found anywhere under the element. The result is null when
	 * there is no dup.
	 */
	public static String getDataVencimentoCTe(final Element infElement) throws Exception {
		String data = null;
		final Element dup = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//dup");

		if(dup != null){
			data = XMLUtils.SimpleXPath.getNodeText(dup, "dVenc");
		}

		return data;
	}

	/**
	 * Date part of ide/dhEmi before "T". The result is null when ide is missing or dhEmi is empty.
	 */
	public  static String getDataNegociacaoCTe(final Element infElement) throws Exception{
		String data = null;
		final Element ideElem = 		XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//ide");

		if(ideElem != null){
			final String dhEmi =		XMLUtils.SimpleXPath.getNodeText(ideElem, "dhEmi");

			if(!StringUtils.isEmpty(dhEmi)) {
				data = dhEmi.substring(0, dhEmi.indexOf("T"));
			}
		}

		return data;
	}

	/**
	 * Total service value, or zero when vPrest or vTPrest is missing or the text does not parse;
	 * NumberFormatException is swallowed.
	 */
	public static BigDecimal getVlrDesdobramentoCTe(final Element infElement) {
		BigDecimal result = BigDecimal.ZERO;
		String value = "";

		final Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//vPrest");

		if(vPrestElem != null){
			value = XMLUtils.SimpleXPath.getNodeText(vPrestElem, "vTPrest");

			if(value != null){
				try {
					result = new BigDecimal(value);
				} catch (NumberFormatException ignored) {}
			}
		}

		return result;
	}

	/**
	 * Without a CT-e element, the named-parameter style sends no sender or recipient partner
	 * codes.
	 */
	public static Timestamp calcularDataVencimentoPelaProcedure(final BigDecimal codTransportador, final Timestamp dtNeg, final BigDecimal valor,  final String paramNomeProcedureParaCalcularDtVenc) throws Exception{
		return calcularDataVencimentoPelaProcedure(codTransportador, dtNeg, valor, paramNomeProcedureParaCalcularDtVenc, null);
	}

	/**
	 * The procedure's metadata column count decides the call style. Exactly qtdColumnsLimit rows
	 * selects the named-parameter call, and any other count selects the positional call with three
	 * inputs and one output. Example with dialect 0 and limit 2: two columns select the
	 * named-parameter call, while four columns stop the count at 3 and select the positional call.
	 * A count of zero, as on a metadata failure, also selects the positional call.
	 */
	public static Timestamp calcularDataVencimentoPelaProcedure(final BigDecimal codTransportador, final Timestamp dtNeg, final BigDecimal valor,  final String paramNomeProcedureParaCalcularDtVenc, final Element infElement) throws Exception {
		final FinalWrapper<Timestamp> dtVencimento = new FinalWrapper<>();
		JdbcWrapper jdbcWrapper = null;

		try{
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			final ParamsCalculoDataVencimentoCTe params = new ParamsCalculoDataVencimentoCTe();
			params.codParcTransportadora = codTransportador;
			params.dtNegociacao = dtNeg;
			params.vlrDesdobramento = valor;
			// Dialect 0 expects 2 columns; every other dialect expects 3.
			final int qtdColumnsLimit =  jdbcWrapper.getDialect() == 0 ? 2: 3;
			int qtdColumns = getQtdProcedureColumns(jdbcWrapper, paramNomeProcedureParaCalcularDtVenc, qtdColumnsLimit);

			if(qtdColumns == qtdColumnsLimit){
				JapeSession.SessionHandle hnd;

				// Inside an existing transaction, the call runs on the outer connection. Otherwise
				// a new Jape session runs it in its own transaction with its own JdbcWrapper,
				// closed in finally.
				if(JapeSession.getCurrentSession().hasTransaction()){
					dtVencimento.setWrapperReference(getVencimentoFromNewProcedure(dwfFacade, infElement, jdbcWrapper.getConnection(), paramNomeProcedureParaCalcularDtVenc, params));
				} else {
					hnd = null;

					try {
						hnd = JapeSession.open();
						hnd.execWithTX(new JapeSession.TXBlock()
						{
							@Override
							public void doWithTx() throws Exception {
								JdbcWrapper jdbcWrapper = null;

								try{
									jdbcWrapper = dwfFacade.getJdbcWrapper();
									jdbcWrapper.openSession();

									dtVencimento.setWrapperReference(getVencimentoFromNewProcedure(dwfFacade, infElement, jdbcWrapper.getConnection(), paramNomeProcedureParaCalcularDtVenc, params));
								} finally {
									JdbcWrapper.closeSession(jdbcWrapper);
								}
							}
						});
					} finally {
						JapeSession.close(hnd);
					}
				}

			} else {
				final ProcedureCaller caller = new ProcedureCaller(paramNomeProcedureParaCalcularDtVenc);
				caller.addInputParameter(params.codParcTransportadora);
				caller.addInputParameter(params.dtNegociacao);
				caller.addInputParameter(params.vlrDesdobramento);
				caller.addOutputParameter(Types.TIMESTAMP, "dtVencimento");
				caller.execute(jdbcWrapper.getConnection());
				dtVencimento.setWrapperReference(caller.resultAsTimestamp("dtVencimento"));
			}
		} catch (Exception e){
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00930", new Exception("Falha no cálculo de data de vencimento: Erro ao executar a procedure "+paramNomeProcedureParaCalcularDtVenc+"\n"+e.getMessage()));
		} finally {
			// Closes the outer wrapper on every path, including when the work ran in a separate
			// session.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return dtVencimento.getWrapperReference();
	}

	/**
	 * The CT-e OS decision is left to CTeUtils, based on the ide/mod value.
	 */
	public boolean ehCTeOS(){
		return CTeUtils.ehCTeOS(this.modelo);
	}

	/**
	 * Argument bundle for the procedure. The sender and recipient codes are filled only by
	 * getVencimentoFromNewProcedure, and only when a CT-e element is given.
	 */
	private static class ParamsCalculoDataVencimentoCTe
	{
		BigDecimal codParcTransportadora;
		Timestamp dtNegociacao;
		BigDecimal vlrDesdobramento;
		BigDecimal codParcRemetente;
		BigDecimal codParcDestinatario;
	}

	/**
	 * Fills params with the partner codes of rem and dest, registers five named database inputs on
	 * the connection, then passes the caller's execution id as a positional input and reads the
	 * dtVencimento output.
	 */
	public static Timestamp getVencimentoFromNewProcedure(final EntityFacade dwfFacade, final Element infCte, final Connection c,
														  final String paramNomeProcedureParaCalcularDtVenc, final ParamsCalculoDataVencimentoCTe params) throws Exception {

		if(infCte != null) {
			params.codParcRemetente = getParceiroFromCpfCnpj(dwfFacade, getCNPJFromSource(infCte, ".//rem"));
			params.codParcDestinatario = getParceiroFromCpfCnpj(dwfFacade, getCNPJFromSource(infCte, ".//dest"));
		}

		ProcedureCaller caller = new ProcedureCaller(paramNomeProcedureParaCalcularDtVenc);
		caller.addDBInputParameter(c, "I",0, "CODPARCTRANSP", params.codParcTransportadora);
		caller.addDBInputParameter(c, "D",0, "DTNEG", params.dtNegociacao);
		caller.addDBInputParameter(c, "F",0, "VLRDESDOBRAMENTO", params.vlrDesdobramento);
		caller.addDBInputParameter(c, "I",0, "CODPARCREM", params.codParcRemetente);
		caller.addDBInputParameter(c, "I",0, "CODPARCDEST", params.codParcDestinatario);
		caller.addInputParameter(caller.getExecucutionId());
		caller.addOutputParameter(Types.TIMESTAMP, "dtVencimento");
		caller.execute(c);

		return caller.resultAsTimestamp("dtVencimento");
	}

	/**
	 * Counts rows from DatabaseMetaData.getProcedureColumns for the name, with no catalog or
	 * schema filter, stopping once the count passes the limit. On an exception it returns the
	 * count reached so far; the result set is closed in every case.
	 */
	public static int getQtdProcedureColumns (JdbcWrapper jdbc, String procedureName, int qtdColumnsLimit){
		int qtdColumns = 0;

		ResultSet rs = null;

		try{
			final DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
			rs = dbmd.getProcedureColumns(null, null, procedureName, null);

			while(rs.next() && qtdColumns <= qtdColumnsLimit){
				qtdColumns++;
			}
		}catch (Exception e){
			return qtdColumns;
		}finally {
			JdbcUtils.closeResultSet(rs);
		}

		return qtdColumns;
	}

	/**
	 * Returns CODPARC of the first active partner found for the document number, or null when the
	 * number is empty or no partner matches.
	 */
	public static BigDecimal getParceiroFromCpfCnpj(final EntityFacade dwfFacade, final String cpfCnpf) throws Exception {

		BigDecimal codParc = null;

		if(StringUtils.isNotEmpty(cpfCnpf)) {
			final Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroAtivo(cpfCnpf, dwfFacade);

			if (parceiros != null && !parceiros.isEmpty()) {
				for (DynamicVO parcVO : parceiros) {
					codParc = parcVO.asBigDecimal("CODPARC");
					break;
				}
			}
		}
		return codParc;
	}

	/**
	 * Prefers the CNPJ child and falls back to CPF. The result is "" when the source element is
	 * missing or has neither, so getParceiroFromCpfCnpj skips the lookup.
	 */
	public static String getCNPJFromSource(final Element infCte, final String source) throws Exception {

		String cpfCnpj = "";
		final Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);

		if(elem != null){
			cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
			if(cpfCnpj == null){
				cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
			}
		}

		return StringUtils.getNullAsEmpty(cpfCnpj);
	}
}
