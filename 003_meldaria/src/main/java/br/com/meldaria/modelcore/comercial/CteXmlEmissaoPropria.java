/*
 * Reads a CT-e transport document XML and turns its sections into the value objects of
 * XmlNotaCompra: the service taker as partner, the issuer as company, header data, ICMS taxes,
 * referenced notes, insurance, invoices, seals and toll vouchers. The constructor fixes four
 * anchors: the whole document, its infCte, its ide and its infCTeNorm. Each getter then runs XPath
 * lookups from one of these anchors. Most getters build their result on the first call and keep it
 * in a field, so later calls return that same object. A getter whose result is null when the XML
 * lacks the section repeats the lookup on every call. Three static helpers read single values
 * straight from an element without an instance.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils.TipoTomador;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class CteXmlEmissaoPropria extends XmlNotaCompra {

	/**
	 * Who pays a toll voucher; each constant carries a one-letter code, for example REMETENTE
	 * holds R and OUTROS holds O.
	 */
	enum TipoPaganteValePedagio {

		REMETENTE("R"), DESTINATARIO("D"), EXPEDIDOR("X"), RECEBEDOR("B"), EMITENTE("E"), OUTROS("O");

		private final String value;

		private TipoPaganteValePedagio(String value) {
			this.value = value;
		}

		/**
		 * @return Value string
		 */
		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Parses only the date and time part of a timestamp. DateFormat.parse stops at the end of the
	 * pattern and ignores any trailing offset, so the time is read as local time.
	 */
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Reads a four-character year-month such as the one inside an NF-e access key. Because no day
	 * is given, the parsed date is the first of that month at midnight.
	 */
	private static final DateFormat yyMM = new SimpleDateFormat("yyMM");
	/**
	 * Cache fields: each stays null until its getter first finds data, and from then on that
	 * getter returns the stored object.
	 */
	protected PreferenciasCte preferenciasCTe;
	ImpostosXml impostosCte;
	DiversosXmlCompra diversosCte;
	Collection<UnidadeMedidasXML> unidadesMedidas;
	Collection<InfoNF> infoNfs;
	Collection<EmissorDocAnterior> emisorDocAnteriores;
	Collection<Seguro> seguros;
	Collection<Duplicata> duplicatas;
	Collection<String> lacres;
	Collection<ValePedagio> valePedagios;
	/**
	 * Parameters element passed to the constructor. getPreferencias reads it and throws when it is
	 * null.
	 */
	protected Element preferenciasElem;
	protected Element rootElem;
	protected Element ideElem;
	protected Element infCTeNorm;

	/**
	 * The superclass receives the infCte node, so infElement searches stay inside it, while
	 * rootElem keeps the whole document and so can reach sections such as protCTe. ideElem and
	 * infCTeNorm are both looked up under infCte.
	 */
	public CteXmlEmissaoPropria(Element infElement, Element paramsCte) throws Exception {
		super(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"));
		this.rootElem = infElement;
		this.ideElem = XMLUtils.SimpleXPath
				.selectSingleNode(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"), ".//ide");
		this.infCTeNorm = XMLUtils.SimpleXPath
				.selectSingleNode(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte"), ".//infCTeNorm");
		this.preferenciasElem = paramsCte;
	}

	@Override
	public ParceiroXmlCompra getParceiro() throws Exception {
		if (parceiro != null) {
			return parceiro;
		}

		parceiro = new ParceiroXmlCompra();

		Element tag;
		Element enderecoEl;
		// The taker type is worked out from the whole document, and the branches below then search
		// infElement for the matching party block and its address child.
		TipoTomador tipoTomador = CTeXMLUtils.getTipoTomador(rootElem);

		// DESTINARIO reads dest/enderDest, EXPEDIDOR reads exped/enderExped, REMETENTE reads
		// rem/enderReme, RECEBEDOR reads receb/enderReceb and OUTROS reads toma4/enderToma. Any
		// other type throws.
		if (TipoTomador.DESTINARIO.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//dest");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderDest");
		} else if (TipoTomador.EXPEDIDOR.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//exped");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderExped");
		} else if (TipoTomador.REMETENTE.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//rem");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderReme");
		} else if (TipoTomador.RECEBEDOR.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//receb");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderReceb");
		} else if (TipoTomador.OUTROS.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//toma4");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderToma");
		} else {
			throw new Exception("Tomador do Serviço não encontrado no arquivo.");
		}

		// When the CNPJ lookup yields null, the CPF is read instead, so cnpj may hold either kind
		// of registration number.
		parceiro.cnpj = getElementText(tag, "CNPJ");
		if (parceiro.cnpj == null) {
			parceiro.cnpj = getElementText(tag, "CPF");
		}
		parceiro.ie = getElementText(tag, "IE");
		parceiro.nome = getElementText(tag, "xNome");
		// Every address field comes from the address child chosen above, while IE and name come
		// from the party block itself.
		parceiro.logradouro = getElementText(enderecoEl, "xLgr");
		parceiro.nro = getElementText(enderecoEl, "nro");
		parceiro.bairro = getElementText(enderecoEl, "xBairro");
		parceiro.cMunicipio = getElementText(enderecoEl, "cMun");
		parceiro.xMunicipio = getElementText(enderecoEl, "xMun");
		parceiro.uf = getElementText(enderecoEl, "UF");
		parceiro.cep = getElementText(enderecoEl, "CEP");
		parceiro.cPais = getElementBigDecimal(enderecoEl, "cPais");
		parceiro.xPais = getElementText(enderecoEl, "xPais");
		parceiro.fone = getElementText(enderecoEl, "fone");

		return parceiro;
	}

	/**
	 * CT-e data has no item list in this class, so any caller asking for items gets an exception.
	 */
	@Override
	Collection<ItemXmlCompra> getItens(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		throw new Exception("Busca de itens não implementada para CT-e");
	}

	@Override
	public DiversosXmlCompra getDiversos() throws Exception {
		if (this.diversosCte != null) {
			return this.diversosCte;
		}

		this.diversosCte = new DiversosXmlCompra();

		// The document number falls back to zero when nCT is absent. The other ide values stay as
		// getElementBigDecimal returns them.
		this.diversosCte.numNota = BigDecimalUtil.getValueOrZero(getElementBigDecimal(this.ideElem, "nCT"));
		this.diversosCte.serieNota = getElementText(this.ideElem, "serie");
		this.diversosCte.tpEmis = getElementBigDecimal(this.ideElem, "tpEmis");
		this.diversosCte.tpAmb = getElementBigDecimal(this.ideElem, "tpAmb");
		this.diversosCte.numAleatorio = getElementBigDecimal(this.ideElem, "cCT");
		this.diversosCte.cfop = getElementBigDecimal(this.ideElem, "CFOP");
		this.diversosCte.tipoServico = getElementBigDecimal(this.ideElem, "tpServ");
		// cteGlobal is touched only when indGlobalizado is present, and it becomes true only for
		// the text "1". Any other value sets it to false.
		if (getElementText(this.ideElem, "indGlobalizado") != null) {
			this.diversosCte.cteGlobal = ("1").equals(getElementText(this.ideElem, "indGlobalizado"));
		}

		// A missing tpCTe counts as zero. Only type 3 marks the document as a substitute; every
		// other type leaves the flag as it was.
		if (BigDecimalUtil.getValueOrZero(getElementBigDecimal(this.ideElem, "tpCTe")).intValue() == 3) {
			this.diversosCte.cteSubstituicao = true;
		}

		Element compl = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//compl");

		if (compl != null) {
			String xCaracAd = getElementText(compl, "xCaracAd");
			String xCaracSer = getElementText(compl, "xCaracSer");

			// Joins the two characteristic texts with one space when both exist. For example, "A"
			// and "B" give "A B", and only xCaracSer = "B" gives "B". When neither exists,
			// observacao is not set.
			if ((xCaracAd != null) || (xCaracSer != null)) {
				this.diversosCte.observacao = "";

				if (xCaracAd != null) {
					this.diversosCte.observacao += xCaracAd;
				}

				if (xCaracSer != null) {

					if (StringUtils.isNotEmpty(this.diversosCte.observacao)) {
						this.diversosCte.observacao += " ";
					}

					this.diversosCte.observacao += xCaracSer;
				}
			}
		}

		// Each CNPJ/CPF is searched in the whole document by party role through CTeXMLUtils.
		this.diversosCte.cnpjRemetente = CTeXMLUtils.buscaCnpjCpfTag(TipoTomador.REMETENTE, this.rootElem);
		this.diversosCte.cnpjExpedidor = CTeXMLUtils.buscaCnpjCpfTag(TipoTomador.EXPEDIDOR, this.rootElem);
		this.diversosCte.cnpjRecebedor = CTeXMLUtils.buscaCnpjCpfTag(TipoTomador.RECEBEDOR, this.rootElem);
		this.diversosCte.cnpjDestinatario = CTeXMLUtils.buscaCnpjCpfTag(TipoTomador.DESTINARIO, this.rootElem);

		// Keeps only the date before the T and adds midnight in the form Timestamp.valueOf needs.
		// For example, "2020-05-10T14:30:00-03:00" becomes "2020-05-10 00:00:00". The text must
		// contain a T and begin with a yyyy-mm-dd date.
		String dhEmiXml = getElementText(this.ideElem, "dhEmi");
		if (dhEmiXml != null) {
			dhEmiXml = dhEmiXml.substring(0, dhEmiXml.indexOf("T"));
			String parsedData = dhEmiXml + " 00:00:00";

			this.diversosCte.dtNeg = Timestamp.valueOf(parsedData);
			this.diversosCte.dtSaiEnt = Timestamp.valueOf(parsedData);
		}

		// The total service value vTPrest under vPrest becomes the installment value.
		Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//vPrest");
		if (vPrestElem != null) {
			this.diversosCte.vlrDesdobramento = getElementBigDecimal(vPrestElem, "vTPrest");
		}

		Element infCteComp = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//infCteComp");
		if (infCteComp != null) {
			this.diversosCte.chaveAcessoReferencia = getElementText(infCteComp, "chave");
		}

		// The first infProt anywhere in the document gives an access key here. The protCTe/infProt
		// read further down overwrites it when that path exists, so the later read wins.
		Element infProt = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//infProt");
		if (infProt != null) {
			this.diversosCte.chaveAcesso = getElementText(infProt, "chCTe");
		}

		// This local infCTeNorm is looked up again from the whole document and hides the field of
		// the same name, so the rodo lookup below uses this local value.
		Element infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//infCTeNorm");
		if (infCTeNorm != null) {
			Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, ".//infCarga");
			if (infCarga != null) {
				this.diversosCte.prodPredominante = getElementText(infCarga, "proPred");
				this.diversosCte.vlrCargaAverb = getElementBigDecimal(infCarga, "vCargaAverb");
			}
		}

		Element rodo = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, ".//rodo");
		if (rodo != null) {
			// Delivery date dPrev goes through buildTimestamp. The load flag lota is true only for
			// "1" and is left unset when the tag is missing.
			String strDtPrevEntrega = getElementText(rodo, "dPrev");
			if (strDtPrevEntrega != null) {
				this.diversosCte.dtPrevEntrega = buildTimestamp(strDtPrevEntrega);
			}

			String strLotacao = getElementText(rodo, "lota");
			if (strLotacao != null) {
				this.diversosCte.lotacao = ("1").equals(strLotacao);
			}

			this.diversosCte.ciot = getElementBigDecimal(rodo, "CIOT");

			Element veic = XMLUtils.SimpleXPath.selectSingleNode(rodo, ".//veic");
			if (veic != null) {
				this.diversosCte.placa = getElementText(veic, "placa");
			}

			// Collects one CPF per moto element in document order. cpfMotoristas is assigned only
			// when at least one driver exists.
			Collection<Element> motos = XMLUtils.SimpleXPath.selectNodes(rodo, ".//moto");
			if ((motos != null) && !motos.isEmpty()) {
				ArrayList<String> cpfMotoristas = new ArrayList<>();

				for (Element moto : motos) {
					cpfMotoristas.add(getElementText(moto, "CPF"));
				}

				this.diversosCte.cpfMotoristas = cpfMotoristas;
			}
		}

		Element protCte = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//protCTe/infProt");
		if (protCte != null) {
			String strDtReceb = getElementText(protCte, "dhRecbto");
			if (strDtReceb != null) {
				// Reception time from the protocol block, parsed with the shared date-time format,
				// which ignores any offset after the seconds.
				this.diversosCte.dtRecebimento = new Timestamp(yyyyMMddTHHmmssHifenFormat.parse(strDtReceb).getTime());
			}

			this.diversosCte.numProtocolo = getElementText(protCte, "nProt");
			this.diversosCte.chaveAcesso = getElementText(protCte, "chCTe");
		}

		// Start and end municipality codes come from ide. They are compared with the sender's and
		// receiver's own municipality codes to decide on pickup and delivery.
		this.diversosCte.codMunicipioInicio = XMLUtils.SimpleXPath.getNodeText(this.ideElem, "cMunIni");
		this.diversosCte.codMunicipioFim = XMLUtils.SimpleXPath.getNodeText(this.ideElem, "cMunFim");

		String codMunicipioRemente = null;
		String codMunicipioDestinatario = null;

		// rem and dest are looked up as direct children of infCte, not as descendants, and cMun is
		// then searched anywhere inside them.
		Element rem = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, "rem");
		if (rem != null) {
			codMunicipioRemente = XMLUtils.SimpleXPath.getNodeText(rem, ".//cMun");
		}

		Element dest = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, "dest");
		if (dest != null) {
			codMunicipioDestinatario = XMLUtils.SimpleXPath.getNodeText(dest, ".//cMun");
		}

		// Pickup is flagged when the start municipality differs from the sender's, and that
		// includes a missing sender. For example, start 3550308 against a sender in 3509502 sets
		// temColeta. The flags are only ever set to true here.
		if (!this.diversosCte.codMunicipioInicio.equals(codMunicipioRemente)) {
			this.diversosCte.temColeta = true;
		}

		if (!this.diversosCte.codMunicipioFim.equals(codMunicipioDestinatario)) {
			this.diversosCte.temEntrega = true;
		}

		return this.diversosCte;
	}

	/**
	 * Runs the tax reading once and caches it. When infElement is null, the result stays empty.
	 */
	public ImpostosXml getImpostos() throws Exception {
		if (impostosCte != null) {
			return impostosCte;
		}
		impostosCte = new ImpostosXml();

		if (this.infElement != null) {
			buildImpostos(impostosCte, XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//ICMS"));
		}

		return impostosCte;
	}

	/**
	 * Takes the first ICMS group found in this order: ICMS00, ICMS20, ICMS45, ICMS60, ICMS90,
	 * ICMSOutraUF, ICMSSN. Groups 00, 20, 90 and SN read base, rate, value and reduction. Group 45
	 * reads only its CST. Group 60 reads the retained-ST fields. For ICMSOutraUF, only the CFOP
	 * below is filled.
	 */
	private void buildImpostos(ImpostosXml impostosCte, Element icmsElement) throws Exception {

		Element icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00");

		if (icms2Element != null) {
			buildIcmsPadrao(icms2Element, impostosCte);
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20");
			buildIcmsPadrao(icms2Element, impostosCte);
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS45") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS45");
			impostosCte.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60");
			buildIcmsRet(icms2Element, impostosCte);
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90");
			buildIcmsPadrao(icms2Element, impostosCte);
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSOutraUF") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSOutraUF");
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN");
			buildIcmsPadrao(icms2Element, impostosCte);
		}

		// The CFOP is taken from ide whatever ICMS group matched, and it is rewritten by
		// getCFOPConvertido.
		if (this.ideElem != null) {
			impostosCte.cfop = getCFOPConvertido(getElementBigDecimal(this.ideElem, "CFOP"));
		}

	}

	/**
	 * Any field that is missing becomes zero through elementToBigDecimalValueOrZero, so these
	 * values are never null after this call.
	 */
	private void buildIcmsPadrao(Element icmsElem, ImpostosXml impostosCte) throws Exception {
		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBC");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMS");
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMS");
		impostosCte.percReducaoBase = elementToBigDecimalValueOrZero(icmsElem, ".//pRedBC");
	}

	/**
	 * Maps the retained-ST base, rate and value onto the same fields as the standard group.
	 * percReducaoBase is not filled in this case.
	 */
	private void buildIcmsRet(Element icmsElem, ImpostosXml impostosCte) throws Exception {
		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBCSTRet");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMSSTRet");
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMSSTRet");
	}

	/**
	 * Converts the text of the first node that matches filter. A missing node gives zero. Text
	 * that is not a number throws IllegalArgumentException, which names the parent element and
	 * carries the NumberFormatException as its cause.
	 */
	private BigDecimal elementToBigDecimalValueOrZero(Element element, String filter) {
		final String nodeText = XMLUtils.SimpleXPath.getNodeText(element, filter);
		BigDecimal nodeValue;
		try {
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		} catch (NumberFormatException e) {
			final IllegalArgumentException erro = new IllegalArgumentException(
					"Elemento '" + element.getName() + "' não é um número válido!");
			erro.initCause(e);
			throw erro;
		}
		if (nodeValue == null) {
			nodeValue = BigDecimal.ZERO;
		}
		return nodeValue;
	}

	/**
	 * Same lookup as above for text, with null turned into an empty string.
	 */
	private String elementToStringNullAsEmpty(Element element, String filter) {
		return StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(element, filter));
	}

	/**
	 * Fills only the operation type, negotiation type and default service codes from the
	 * parameters element. The subcontracting and redispatch codes stay null here. Throws when no
	 * parameters element was given.
	 */
	public PreferenciasCte getPreferencias() throws Exception {
		if (preferenciasCTe != null) {
			return preferenciasCTe;
		}
		preferenciasCTe = new PreferenciasCte();

		if (this.preferenciasElem != null) {
			preferenciasCTe.codTop = getElementBigDecimal(preferenciasElem, "codTipOpCteEmisPropria");
			preferenciasCTe.codTipNeg = getElementBigDecimal(preferenciasElem, "codTipNegEmisPropria");
			preferenciasCTe.codServPadrao = getElementBigDecimal(preferenciasElem, "codServCTe");
		} else {
			throw new Exception("Preferencias para importar CTe não informada.");
		}

		return preferenciasCTe;
	}

	/**
	 * Holds operation and service codes for importing a CT-e. getPreferencias fills the first
	 * three fields; the rest are left for callers to set.
	 */
	class PreferenciasCte {
		protected BigDecimal codTop;
		protected BigDecimal codTipNeg;
		protected BigDecimal codServPadrao;
		protected BigDecimal codTopSubcontratacao;
		protected BigDecimal codTopRedespacho;
		protected BigDecimal codTopRedespachoInter;

		public BigDecimal getCodTop() {
			return codTop;
		}

		public void setCodTop(BigDecimal codTop) {
			this.codTop = codTop;
		}

		public BigDecimal getCodTipNeg() {
			return codTipNeg;
		}

		public void setCodTipNeg(BigDecimal codTipNeg) {
			this.codTipNeg = codTipNeg;
		}

		public BigDecimal getCodServPadrao() {
			return codServPadrao;
		}

		public void setCodServPadrao(BigDecimal codServPadrao) {
			this.codServPadrao = codServPadrao;
		}

		public BigDecimal getCodTopSubcontratacao() {
			return codTopSubcontratacao;
		}

		public void setCodTopSubcontratacao(BigDecimal codTopSubcontratacao) {
			this.codTopSubcontratacao = codTopSubcontratacao;
		}

		public BigDecimal getCodTopRedespacho() {
			return codTopRedespacho;
		}

		public void setCodTopRedespacho(BigDecimal codTopRedespacho) {
			this.codTopRedespacho = codTopRedespacho;
		}

		public BigDecimal getCodTopRedespachoInter() {
			return codTopRedespachoInter;
		}

		public void setCodTopRedespachoInter(BigDecimal codTopRedespachoInter) {
			this.codTopRedespachoInter = codTopRedespachoInter;
		}

	}

	/**
	 * ICMS figures for the whole CT-e, filled by buildImpostos and the helpers it calls.
	 */
	class ImpostosXml {
		protected BigDecimal baseIcms;
		protected BigDecimal aliqIcms;
		protected BigDecimal vlrIcms;
		protected BigDecimal cfop;
		protected BigDecimal codTrib;
		protected BigDecimal percReducaoBase;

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

		public BigDecimal getPercReducaoBase() {
			return percReducaoBase;
		}

		public void setPercReducaoBase(BigDecimal percReducaoBase) {
			this.percReducaoBase = percReducaoBase;
		}

	}

	/**
	 * Swaps a leading 5, 6 or 7 for 1, 2 or 3 and keeps the last three digits. For example, 6352
	 * has a remainder of 352 and becomes 2352. Any other first digit returns the value unchanged.
	 */
	private BigDecimal getCFOPConvertido(BigDecimal cfopFromXml) throws Exception {
		String result = cfopFromXml.toString();
		int resto = cfopFromXml.intValue() % 1000;
		String pos1 = java.lang.Character.toString(result.charAt(0));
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
		return new BigDecimal(result);
	}

	/**
	 * Returns the non-empty chave texts of each infNFe under infDoc, in document order. The list
	 * is empty but not null when infDoc or the keys are missing. It is rebuilt on every call.
	 */
	public List<String> getInformacoesNFe() throws Exception {
		List<String> chavesNFe = new ArrayList<>();

		Element infDoc = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, ".//infDoc");

		if (infDoc != null) {
			Collection<Element> infsNFe = XMLUtils.SimpleXPath.selectNodes(infDoc, ".//infNFe");

			for (Element infNFe : infsNFe) {
				String chave = elementToStringNullAsEmpty(infNFe, ".//chave");
				if (StringUtils.isNotEmpty(chave)) {
					chavesNFe.add(chave);
				}
			}
			return chavesNFe;

		} else {
			return chavesNFe;
		}

	}

	/**
	 * Builds one component per Comp under vPrest, with a blank name for a missing xNome and zero
	 * for a missing vComp. The list is new on each call and empty when vPrest is absent.
	 */
	public List<ComponenteServico> getComponentesServico() throws Exception {
		List<ComponenteServico> componentes = new ArrayList<>();

		Element vPrest = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//vPrest");
		if (vPrest != null) {
			Collection<Element> comps = XMLUtils.SimpleXPath.selectNodes(vPrest, ".//Comp");
			if (comps != null) {

				for (Element comp : comps) {
					ComponenteServico compServCTe = new ComponenteServico();
					compServCTe.descricao = elementToStringNullAsEmpty(comp, ".//xNome");
					compServCTe.valor = elementToBigDecimalValueOrZero(comp, ".//vComp");
					componentes.add(compServCTe);
				}
				return componentes;
			} else {
				return componentes;
			}
		}

		return componentes;
	}

	/**
	 * Returns the raw dVenc text of the first dup found under the given element, or null when
	 * there is no dup.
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
	 * Returns the date part of dhEmi, the text before the T, or null when ide or dhEmi is missing
	 * or empty.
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
	 * Reads vTPrest as a number. A missing vPrest, a missing vTPrest or text that does not parse
	 * all give zero instead of an error.
	 */
	public static BigDecimal getVlrDesdobramentoCTe(Element infElement) {
		BigDecimal result = BigDecimal.ZERO;

		String value = "";

		Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//vPrest");
		if (vPrestElem != null) {
			value = XMLUtils.SimpleXPath.getNodeText(vPrestElem, "vTPrest");

			if (value != null) {
				try {
					result = new BigDecimal(value);
				} catch (NumberFormatException e) {

				}
			}
		}
		return result;
	}

	/**
	 * Name and value of one component of the service price.
	 */
	public class ComponenteServico {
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

	public Element getRootElem() {
		return this.rootElem;
	}

	/**
	 * Issuer data comes from the first emit in the whole document. When there is no emit, the
	 * cached company is left empty.
	 */
	@Override
	public EmpresaXmlCompra getEmpresa() throws Exception {
		if (empresa != null) {
			return empresa;
		}

		empresa = new EmpresaXmlCompra();

		Element emit = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//emit");
		if (emit != null) {

			empresa.cnpj = getElementText(emit, "CNPJ");
			if (empresa.cnpj == null) {
				empresa.cnpj = getElementText(emit, "CPF");
			}
			empresa.ie = getElementText(emit, "IE");
			empresa.nome = getElementText(emit, "xNome");
			Element enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(emit, ".//enderEmit");
			empresa.logradouro = getElementText(enderecoEl, "xLgr");
			empresa.nro = getElementText(enderecoEl, "nro");
			empresa.bairro = getElementText(enderecoEl, "xBairro");
			empresa.cMunicipio = getElementText(enderecoEl, "cMun");
			empresa.xMunicipio = getElementText(enderecoEl, "xMun");
			empresa.uf = getElementText(enderecoEl, "UF");
			empresa.cep = getElementText(enderecoEl, "CEP");
			empresa.cPais = getElementBigDecimal(enderecoEl, "cPais");
			empresa.xPais = getElementText(enderecoEl, "xPais");
			empresa.fone = getElementText(enderecoEl, "fone");

			// For CT-e documents without a phone in enderEmit, a fone element directly under emit
			// is tried next.
			if (ehCte && (empresa.fone == null)) {
				Element foneElem = XMLUtils.SimpleXPath.selectSingleNode(emit, ".//fone");
				if (foneElem != null) {
					empresa.fone = getElementText(foneElem, "fone");
				}
			}
		}

		return empresa;
	}

	/**
	 * Reads each infQ under the direct child infCarga into a unit, type and quantity entry.
	 * Returns null when infCarga or infQ is missing, and in that case nothing is cached.
	 */
	public Collection<UnidadeMedidasXML> getUnidadesMedidaXML() throws Exception {
		if (unidadesMedidas != null) {
			return unidadesMedidas;
		}

		Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, "infCarga");

		if (infCarga != null) {
			Collection<Element> infQs = XMLUtils.SimpleXPath.selectNodes(infCarga, "infQ");
			if (infQs != null) {
				unidadesMedidas = new ArrayList<>();

				for (Element infQ : infQs) {
					UnidadeMedidasXML uni = new UnidadeMedidasXML();
					uni.codUnidade = getElementText(infQ, "cUnid");
					uni.tipoMedida = getElementText(infQ, "tpMed");
					uni.quantidade = getElementBigDecimal(infQ, "qCarga");
					unidadesMedidas.add(uni);
				}
			}
		}

		return unidadesMedidas;
	}

	/**
	 * Gathers the paper notes (infNF) first and the electronic notes (infNFe) after them into one
	 * list. Returns null when infDoc holds neither kind.
	 */
	public Collection<InfoNF> getInfoNFs() throws Exception {
		if (infoNfs != null) {
			return infoNfs;
		}

		Element infDoc = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, "infDoc");

		if (infDoc != null) {
			Collection<Element> infNFs = XMLUtils.SimpleXPath.selectNodes(infDoc, "infNF");
			if ((infNFs != null) && !infNFs.isEmpty()) {

				if (this.infoNfs == null) {
					this.infoNfs = new ArrayList<>();
				}

				for (Element infNF : infNFs) {
					// Paper notes carry all their own fields. Their date goes through
					// buildTimestamp.
					InfoNF infoNF = new InfoNF();
					infoNF.modelo = getElementBigDecimal(infNF, "mod");
					infoNF.serie = getElementText(infNF, "serie");
					infoNF.numero = getElementBigDecimal(infNF, "nDoc");
					infoNF.dtEmissao = buildTimestamp(getElementText(infNF, "dEmi"));
					infoNF.vlrBaseIcms = getElementBigDecimal(infNF, "vBC");
					infoNF.vlrIcms = getElementBigDecimal(infNF, "vICMS");
					infoNF.vlrBaseST = getElementBigDecimal(infNF, "vBCST");
					infoNF.vlrST = getElementBigDecimal(infNF, "vST");
					infoNF.vlrTotalProdutos = getElementBigDecimal(infNF, "vProd");
					infoNF.vlrNf = getElementBigDecimal(infNF, "vNF");
					infoNF.cfop = getElementBigDecimal(infNF, "nCFOP");

					this.infoNfs.add(infoNF);
				}
			}

			// Caso tenha informações das NFes
			Collection<Element> infNFes = XMLUtils.SimpleXPath.selectNodes(infDoc, "infNFe");
			if ((infNFes != null) && !infNFes.isEmpty()) {

				if (this.infoNfs == null) {
					this.infoNfs = new ArrayList<>();
				}

				// Rateando o valor da carga total entre todas as NF-e existentes
				Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, ".//infCarga");
				// Splits vCarga evenly over the NF-e entries. Only the integer part is tested, so
				// a load value below 1, such as 0.50, leaves every share at zero. Otherwise 100
				// over 3 NF-e gives a quotient of 33.333..., which is passed to
				// BigDecimalUtil.getRounded with 2.
				BigDecimal vlrCarga = getElementBigDecimal(infCarga, "vCarga");
				BigDecimal vlrNota = BigDecimal.ZERO;

				if (BigDecimalUtil.getValueOrZero(vlrCarga).intValue() > 0) {
					vlrNota = BigDecimalUtil.getRounded(vlrCarga.divide(new BigDecimal(infNFes.size()), MATH_CTX), 2);
				}

				for (Element infNFe : infNFes) {
					InfoNF infoNF = new InfoNF();
					infoNF.chave = getElementText(infNFe, "chave");
					// Model, series, number and issue month come from the access key itself. A key
					// that is missing, empty or not 44 characters long stops the whole read with
					// an exception.
					ajustaInfoNFpelaChaveNFe(infoNF);
					infoNF.vlrNf = vlrNota;
					this.infoNfs.add(infoNF);
				}
			}
		}

		return this.infoNfs;
	}

	/**
	 * Slices fixed positions of a 44-character key. Characters 20-21 are the model, 22-24 the
	 * series and 25-33 the number. Characters 2-5 are read as yyMM, so the issue date is the first
	 * day of that month.
	 */
	private void ajustaInfoNFpelaChaveNFe(InfoNF infoNF) throws Exception {
		String chave = infoNF.chave;
		if ((chave != null) && !chave.isEmpty()) {
			if (chave.length() == 44) {
				infoNF.modelo = new BigDecimal(chave.substring(20, 22));
				infoNF.serie = chave.substring(22, 25);
				infoNF.numero = new BigDecimal(chave.substring(25, 34));
				final String strData = chave.substring(2, 6);
				final Date data = yyMM.parse(strData);
				infoNF.dtEmissao = new Timestamp(data.getTime());
			} else {
				throw new Exception("Tamanho da Chave inválido");
			}
		} else {
			throw new Exception("Não foi possível extrair os dados chave vazia.");
		}
	}

	/**
	 * Makes one entry per idDocAntEle and gives it the CNPJ of the enclosing emiDocAnt. For
	 * example, two issuers with two and one documents give three entries. Returns null when there
	 * is none.
	 */
	public Collection<EmissorDocAnterior> getEmissorDocAnteriores() throws Exception {
		if (emisorDocAnteriores != null) {
			return emisorDocAnteriores;
		}

		Element docAnt = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, ".//docAnt");

		if (docAnt != null) {
			Collection<Element> emiDocAnts = XMLUtils.SimpleXPath.selectNodes(docAnt, ".//emiDocAnt");
			if ((emiDocAnts != null) && !emiDocAnts.isEmpty()) {
				for (Element emiDocAnt : emiDocAnts) {
					Collection<Element> idDocAntEles = XMLUtils.SimpleXPath.selectNodes(emiDocAnt, ".//idDocAntEle");
					if ((idDocAntEles != null) && !idDocAntEles.isEmpty()) {
						for (Element idDocAntEle : idDocAntEles) {
							EmissorDocAnterior emi = new EmissorDocAnterior();
							emi.cnpj = getElementText(emiDocAnt, "CNPJ");
							emi.chave = getElementText(idDocAntEle, "chave");

							if (this.emisorDocAnteriores == null) {
								this.emisorDocAnteriores = new ArrayList<>();
							}
							this.emisorDocAnteriores.add(emi);
						}
					}
				}
			}
		}

		return this.emisorDocAnteriores;
	}

	/**
	 * One Seguro per seg element found anywhere under infCTeNorm. Returns null when there is none.
	 */
	public Collection<Seguro> getSeguros() throws Exception {
		if (seguros != null) {
			return seguros;
		}

		Collection<Element> segurosElement = XMLUtils.SimpleXPath.selectNodes(this.infCTeNorm, ".//seg");
		if ((segurosElement != null) && !segurosElement.isEmpty()) {

			for (Element seg : segurosElement) {

				Seguro seguro = new Seguro();
				seguro.responsavel = getElementText(seg, "respSeg");
				seguro.seguradora = getElementText(seg, "xSeg");
				seguro.apolice = getElementText(seg, "nApol");
				seguro.numAbervacao = getElementText(seg, "nAver");
				seguro.vlrCarga = getElementBigDecimal(seg, "vCarga");

				if (this.seguros == null) {
					this.seguros = new ArrayList<>();
				}
				this.seguros.add(seguro);
			}

		}

		return this.seguros;
	}

	/**
	 * One Duplicata per dup inside the first cobr under infCTeNorm. Each due date goes through
	 * buildTimestamp. Returns null when there is no dup.
	 */
	public Collection<Duplicata> getDuplicatas() throws Exception {
		if (duplicatas != null) {
			return duplicatas;
		}

		Element cobr = XMLUtils.SimpleXPath.selectSingleNode(this.infCTeNorm, ".//cobr");

		if (cobr != null) {
			Collection<Element> dups = XMLUtils.SimpleXPath.selectNodes(cobr, ".//dup");
			if ((dups != null) && !dups.isEmpty()) {
				duplicatas = new ArrayList<>();
				for (Element dup : dups) {
					Duplicata duplicata = new Duplicata();
					duplicata.valor = getElementBigDecimal(dup, "vDup");
					duplicata.dtVencimento = buildTimestamp(getElementText(dup, "dVenc"));
					duplicata.numDuplicata = getElementText(dup, "nDup");

					duplicatas.add(duplicata);
				}
			}
		}

		return duplicatas;
	}

	/**
	 * One quantity line of the load: unit code, measure type and amount.
	 */
	class UnidadeMedidasXML {
		private String codUnidade;
		private String tipoMedida;
		private BigDecimal quantidade;

		public String getCodUnidade() {
			return codUnidade;
		}

		public void setCodUnidade(String codUnidade) {
			this.codUnidade = codUnidade;
		}

		public String getTipoMedida() {
			return tipoMedida;
		}

		public void setTipoMedida(String tipoMedida) {
			this.tipoMedida = tipoMedida;
		}

		public BigDecimal getQuantidade() {
			return quantidade;
		}

		public void setQuantidade(BigDecimal quantidade) {
			this.quantidade = quantidade;
		}
	}

	/**
	 * One referenced note. Paper notes fill all fields; NF-e entries fill the key, model, series,
	 * number, month and split value.
	 */
	class InfoNF {
		private BigDecimal modelo;
		private String serie;
		private BigDecimal numero;
		private Timestamp dtEmissao;
		private BigDecimal vlrBaseIcms;
		private BigDecimal vlrIcms;
		private BigDecimal vlrBaseST;
		private BigDecimal vlrST;
		private BigDecimal vlrTotalProdutos;
		private BigDecimal vlrNf;
		private BigDecimal cfop;
		private String chave;

		public BigDecimal getModelo() {
			return modelo;
		}

		public void setModelo(BigDecimal modelo) {
			this.modelo = modelo;
		}

		public String getSerie() {
			return serie;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public BigDecimal getNumero() {
			return numero;
		}

		public void setNumero(BigDecimal numero) {
			this.numero = numero;
		}

		public Timestamp getDtEmissao() {
			return dtEmissao;
		}

		public void setDtEmissao(Timestamp dtEmissao) {
			this.dtEmissao = dtEmissao;
		}

		public BigDecimal getVlrBaseIcms() {
			return vlrBaseIcms;
		}

		public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
			this.vlrBaseIcms = vlrBaseIcms;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public void setVlrIcms(BigDecimal vlrIcms) {
			this.vlrIcms = vlrIcms;
		}

		public BigDecimal getVlrBaseST() {
			return vlrBaseST;
		}

		public void setVlrBaseST(BigDecimal vlrBaseST) {
			this.vlrBaseST = vlrBaseST;
		}

		public BigDecimal getVlrST() {
			return vlrST;
		}

		public void setVlrST(BigDecimal vlrST) {
			this.vlrST = vlrST;
		}

		public BigDecimal getVlrTotalProdutos() {
			return vlrTotalProdutos;
		}

		public void setVlrTotalProdutos(BigDecimal vlrTotalProdutos) {
			this.vlrTotalProdutos = vlrTotalProdutos;
		}

		public BigDecimal getVlrNf() {
			return vlrNf;
		}

		public void setVlrNf(BigDecimal vlrNf) {
			this.vlrNf = vlrNf;
		}

		public BigDecimal getCfop() {
			return cfop;
		}

		public void setCfop(BigDecimal cfop) {
			this.cfop = cfop;
		}

		public String getChave() {
			return chave;
		}

		public void setChave(String chave) {
			this.chave = chave;
		}
	}

	/**
	 * CNPJ of an earlier document's issuer paired with the key of one of its documents.
	 */
	class EmissorDocAnterior {
		private String cnpj;
		private String chave;

		public String getCnpj() {
			return cnpj;
		}

		public void setCnpj(String cnpj) {
			this.cnpj = cnpj;
		}

		public String getChave() {
			return chave;
		}

		public void setChave(String chave) {
			this.chave = chave;
		}
	}

	/**
	 * One insurance entry as read from a seg element.
	 */
	class Seguro {
		private String responsavel;
		private String seguradora;
		private String apolice;
		private String numAbervacao;
		private BigDecimal vlrCarga;

		public String getResponsavel() {
			return responsavel;
		}

		public void setResponsavel(String responsavel) {
			this.responsavel = responsavel;
		}

		public String getSeguradora() {
			return seguradora;
		}

		public void setSeguradora(String seguradora) {
			this.seguradora = seguradora;
		}

		public String getApolice() {
			return apolice;
		}

		public void setApolice(String apolice) {
			this.apolice = apolice;
		}

		public String getNumAbervacao() {
			return numAbervacao;
		}

		public void setNumAbervacao(String numAbervacao) {
			this.numAbervacao = numAbervacao;
		}

		public BigDecimal getVlrCarga() {
			return vlrCarga;
		}

		public void setVlrCarga(BigDecimal vlrCarga) {
			this.vlrCarga = vlrCarga;
		}

	}

	/**
	 * One invoice installment with its due date, value and number.
	 */
	class Duplicata {

		private Timestamp dtVencimento;
		private BigDecimal valor;
		private String numDuplicata;

		public Timestamp getDtVencimento() {
			return dtVencimento;
		}

		public void setDtVencimento(Timestamp dtVencimento) {
			this.dtVencimento = dtVencimento;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		public String getNumDuplicata() {
			return numDuplicata;
		}

		public void setNumDuplicata(String numDuplicata) {
			this.numDuplicata = numDuplicata;
		}
	}

	/**
	 * Collects the nLacre text of each lacRodo under infCTeNorm, keeping duplicates and nulls as
	 * found. Returns null when there are no seals.
	 */
	public Collection<String> getLacres() throws Exception {
		if (this.lacres != null) {
			return this.lacres;
		}

		Collection<Element> lacRodos = XMLUtils.SimpleXPath.selectNodes(this.infCTeNorm, ".//lacRodo");
		if ((lacRodos != null) && !lacRodos.isEmpty()) {

			this.lacres = new ArrayList<>();

			for (Element lacRodo : lacRodos) {
				String lacre = getElementText(lacRodo, "nLacre");
				this.lacres.add(lacre);
			}
		}

		return this.lacres;
	}

	/**
	 * One toll voucher, with supplier, purchase number, payer CNPJ, value and payer role.
	 */
	class ValePedagio {

		private String cnpjFornecedor;
		private String numCompra;
		private String cnpjPagante;
		private BigDecimal valor;
		private TipoPaganteValePedagio tipoPaganteValePedagio;

		public String getCnpjFornecedor() {
			return cnpjFornecedor;
		}

		public void setCnpjFornecedor(String cnpjFornecedor) {
			this.cnpjFornecedor = cnpjFornecedor;
		}

		public String getNumCompra() {
			return numCompra;
		}

		public void setNumCompra(String numCompra) {
			this.numCompra = numCompra;
		}

		public String getCnpjPagante() {
			return cnpjPagante;
		}

		public void setCnpjPagante(String cnpjPagante) {
			this.cnpjPagante = cnpjPagante;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		public TipoPaganteValePedagio getTipoPaganteValePedagio() {
			return tipoPaganteValePedagio;
		}

		public void setTipoPaganteValePedagio(TipoPaganteValePedagio tipoPaganteValePedagio) {
			this.tipoPaganteValePedagio = tipoPaganteValePedagio;
		}

	}

	/**
	 * Builds one voucher per valePed under infCTeNorm. The payer role is resolved by CTeXMLUtils
	 * from the whole document together with the voucher element. Returns null when there are no
	 * vouchers.
	 */
	public Collection<ValePedagio> getValePedagios() throws Exception {
		if (this.valePedagios != null) {
			return this.valePedagios;
		}

		Collection<Element> valPeds = XMLUtils.SimpleXPath.selectNodes(this.infCTeNorm, ".//valePed");
		if ((valPeds != null) && !valPeds.isEmpty()) {

			this.valePedagios = new ArrayList<>();

			for (Element valPed : valPeds) {
				ValePedagio valePedagio = new ValePedagio();

				valePedagio.setCnpjFornecedor(getElementText(valPed, "CNPJForn"));
				valePedagio.setNumCompra(getElementText(valPed, "nCompra"));
				valePedagio.setCnpjPagante(getElementText(valPed, "CNPJPg"));
				valePedagio.setValor(getElementBigDecimal(valPed, "vValePed"));
				valePedagio.setTipoPaganteValePedagio(CTeXMLUtils.getTipoPaganteValePedagio(this.rootElem, valPed));

				this.valePedagios.add(valePedagio);
			}
		}

		return this.valePedagios;
	}

}
