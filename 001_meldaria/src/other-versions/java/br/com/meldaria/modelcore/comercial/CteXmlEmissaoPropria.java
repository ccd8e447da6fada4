/*
 * Reads a received CT-e (electronic freight document) held as a JDOM tree and turns it into the
 * purchase-import value objects of its XmlNotaCompra parent: the partner, the company, header
 * data, ICMS tax, preferences and several collections such as invoices, insurance, instalments,
 * seals and toll vouchers. The constructor stores the outer element, the infCte, ide and
 * infCTeNorm sub-elements, and the parameters element. Each getter reads from those stored
 * elements. Most getters fill a field on first use and return that same object on later calls, so
 * callers share one instance per reader. Item lookup is not supported and always throws.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * Formatter for protocol receipt timestamps. DateFormat.parse reads only as much text as the
	 * pattern needs, so any trailing time-zone offset is ignored and the value is read in the JVM
	 * default zone.
	 */
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Parses the four year-and-month digits taken from an NF-e access key. Days and time default,
	 * so the result is midnight on the first day of that month.
	 */
	private static final DateFormat yyMM = new SimpleDateFormat("yyMM");
	/**
	 * Filled on the first getPreferencias call and returned unchanged afterwards.
	 */
	protected PreferenciasCte preferenciasCTe;
	/**
	 * These fields cache the results of the matching getters. A getter that finds nothing leaves
	 * its collection null, so that lookup runs again on the next call.
	 */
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
	 * Parameters element passed to the constructor. It is read only by getPreferencias.
	 */
	protected Element preferenciasElem;
	/**
	 * Outer element that holds infCte. Lookups that need parts outside infCte, such as
	 * protCTe/infProt, start here.
	 */
	protected Element rootElem;
	/**
	 * ide group, found inside infCte. It supplies the number, series, CFOP, issue date and
	 * municipality codes.
	 */
	protected Element ideElem;
	/**
	 * infCTeNorm group inside infCte. It is the base for the cargo, document, insurance, billing,
	 * seal and toll lookups, and it is null when the CT-e has no such group.
	 */
	protected Element infCTeNorm;
	
	/**
	 * The infElement argument must contain an infCte descendant. paramsCte may be null, but
	 * getPreferencias then throws.
	 */
	public CteXmlEmissaoPropria(Element infElement, Element paramsCte) throws Exception {
		// The parent gets the infCte element, which becomes the inherited infElement used by
		// getParceiro, getImpostos and others.
		super( XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte") );
		this.rootElem = infElement;
		this.ideElem = XMLUtils.SimpleXPath
				.selectSingleNode(  XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte") , ".//ide");
		
		// infCte is searched again here. Both ide and infCTeNorm are relative to it, not to the
		// outer element.
		this.infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode(  XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCte") , ".//infCTeNorm");
		this.preferenciasElem = paramsCte;
	}
	 

	/**
	 * Builds the service taker (tomador) as the partner. CTeXMLUtils.getTipoTomador decides which
	 * party block to read, and each branch pairs that block with its own address tag, for example
	 * dest with enderDest or toma4 with enderToma. Any other taker type raises CORE_E05476 before
	 * any field is filled.
	 */
	@Override 
	public ParceiroXmlCompra getParceiro () throws Exception {
		// Cached after the first successful build. On the throwing path the empty object has
		// already been assigned, so a later call returns it without fields.
		if (parceiro != null) {
			return parceiro;
		}
		parceiro = new ParceiroXmlCompra();
		Element tag;
		Element enderecoEl;
		CTeXMLUtils.TipoTomador tipoTomador = CTeXMLUtils.getTipoTomador(rootElem);
		if (CTeXMLUtils.TipoTomador.DESTINARIO.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//dest");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderDest");
		} else if (CTeXMLUtils.TipoTomador.EXPEDIDOR.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//exped");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderExped");
		} else if (CTeXMLUtils.TipoTomador.REMETENTE.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//rem");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderReme");
		} else if (CTeXMLUtils.TipoTomador.RECEBEDOR.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//receb");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderReceb");		
		} else if (CTeXMLUtils.TipoTomador.OUTROS.equals(tipoTomador)) {
			tag = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//toma4");
			enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(tag, ".//enderToma");
		} else {
			throw  SKError.registry(TSLevel.ERROR, "CORE_E05476" , new Exception("Tomador do Serviço não encontrado no arquivo.")  ) ;
		}
		 
		// A party carries either a CNPJ or a CPF, so the CPF is used only when no CNPJ text is
		// found.
		parceiro.cnpj = getElementText(tag, "CNPJ");
		if (parceiro.cnpj == null) {
			parceiro.cnpj = getElementText(tag, "CPF");
		}
		parceiro.ie = getElementText(tag, "IE");
		parceiro.nome = getElementText(tag, "xNome");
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
	 * CT-e documents are imported as a service, not as items, so this override always raises
	 * CORE_E05477.
	 */
	@Override
	Collection<ItemXmlCompra> getItens(DynamicVO cabVO, DynamicVO topVO)
			throws Exception {
		throw  SKError.registry(TSLevel.ERROR, "CORE_E05477", new Exception("Busca de itens não implementada para CT-e")) ;
 
	}

	/**
	 * Fills DiversosXmlCompra from ide, compl, the party blocks, vPrest, infCteComp, the protocol,
	 * the road-transport group and the municipality codes. The object is built once and cached.
	 * Later steps can overwrite earlier ones: chaveAcesso is first taken from any infProt and then
	 * from protCTe/infProt when that exists.
	 */
	@Override
	public DiversosXmlCompra getDiversos() throws Exception {
		if (diversosCte != null) {
			return diversosCte;
		}

		diversosCte = new DiversosXmlCompra();

		// A missing nCT becomes zero, while the other ide numbers stay null when absent.
		this.diversosCte.numNota = BigDecimalUtil.getValueOrZero( getElementBigDecimal(ideElem, "nCT") );
		this.diversosCte.serieNota = getElementText(ideElem, "serie");
		this.diversosCte.tpEmis = getElementBigDecimal(ideElem, "tpEmis");
		this.diversosCte.tpAmb = getElementBigDecimal(ideElem, "tpAmb");
		this.diversosCte.numAleatorio =  getElementBigDecimal(ideElem, "cCT");
		this.diversosCte.cfop = getElementBigDecimal(ideElem, "CFOP");
		this.diversosCte.tipoServico =  getElementBigDecimal(ideElem, "tpServ");

		// cteGlobal is set only when indGlobalizado is present, and it is true only for the text
		// "1". Otherwise the object's default value stays.
		if (getElementText(ideElem, "indGlobalizado") != null) {
			this.diversosCte.cteGlobal = "1".equals(getElementText(ideElem, "indGlobalizado"));
		}
	
		// tpCTe 3 marks a substitute CT-e. Any other value, or a missing one (read as zero),
		// leaves cteSubstituicao untouched.
		if (BigDecimalUtil.getValueOrZero( getElementBigDecimal(ideElem, "tpCTe") ).intValue() == 3) {
			this.diversosCte.cteSubstituicao = true;
		}
		
		Element compl = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//compl");
		String xCaracAd;
		String  xCaracSer;
		if (compl != null) {
			xCaracAd = getElementText(compl, "xCaracAd");
			xCaracSer = getElementText(compl, "xCaracSer");
			// observacao is written only when at least one of the two compl texts exists. Both
			// present, "A" and "B", give "A B". Only xCaracSer "B" gives "B" with no leading
			// space, because the space is added only after a non-empty first part.
			if ( ! (xCaracAd == null && xCaracSer == null) ) {
				this.diversosCte.observacao = "";
				if (xCaracAd != null) {
					this.diversosCte.observacao = this.diversosCte.observacao + xCaracAd;
				} 
				
				if (xCaracSer != null) {					
					if (StringUtils.isNotEmpty(this.diversosCte.observacao)) {
						this.diversosCte.observacao = this.diversosCte.observacao + " ";
					} 
					this.diversosCte.observacao = this.diversosCte.observacao + xCaracSer;
				} 
			}			
		}
		
		// Each call takes the CNPJ or CPF of one party through CTeXMLUtils. This is done for all
		// four roles, whichever one is the taker.
		this.diversosCte.cnpjRemetente = CTeXMLUtils.buscaCnpjCpfTag(CTeXMLUtils.TipoTomador.REMETENTE, rootElem); 
		this.diversosCte.cnpjExpedidor =  CTeXMLUtils.buscaCnpjCpfTag(CTeXMLUtils.TipoTomador.EXPEDIDOR, rootElem); 
		this.diversosCte.cnpjRecebedor =  CTeXMLUtils.buscaCnpjCpfTag(CTeXMLUtils.TipoTomador.RECEBEDOR, rootElem); 
		this.diversosCte.cnpjDestinatario = CTeXMLUtils.buscaCnpjCpfTag(CTeXMLUtils.TipoTomador.DESTINARIO, rootElem); 

		String dhEmiXml = getElementText(ideElem, "dhEmi");
		
		// Only the date part of dhEmi is kept. The text before the first "T", with " 00:00:00"
		// appended, goes through Timestamp.valueOf, so the negotiation and entry/exit dates are
		// midnight of the issue day.
		if (dhEmiXml != null) {
			dhEmiXml = dhEmiXml.substring(0, dhEmiXml.indexOf("T"));
			String parsedData = dhEmiXml + " 00:00:00";
			this.diversosCte.dtNeg  = Timestamp.valueOf(parsedData);
			this.diversosCte.dtSaiEnt =  Timestamp.valueOf(parsedData); 
		}
		
		
		// The total service value vTPrest becomes the instalment split value (vlrDesdobramento).
		// It stays null without vPrest.
		Element vPrestElem = XMLUtils.SimpleXPath.selectSingleNode(this.infElement   , ".//vPrest");
		if (vPrestElem != null) {
			this.diversosCte.vlrDesdobramento = getElementBigDecimal(vPrestElem, "vTPrest");
		}
		
		// infCteComp appears in a complementary CT-e. Its chave is the key of the CT-e being
		// complemented.
		Element infCteComp = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//infCteComp");
		if (infCteComp != null) {
			this.diversosCte.chaveAcessoReferencia = getElementText(infCteComp, "chave");
		}
		
		Element infProt = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, ".//infProt");
		if (infProt != null) {
			this.diversosCte.chaveAcesso = getElementText(infProt, "chCTe");
		}
		
		// This local infCTeNorm, searched from the outer element, hides the field of the same name
		// for the rest of this method, including the rodo lookup below.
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
			String strDtPrevEntrega = getElementText(rodo, "dPrev");
			if (strDtPrevEntrega != null) {
				this.diversosCte.dtPrevEntrega = buildTimestamp(strDtPrevEntrega);
			}
			
			// Full-load (lota) flag. It is true only for "1" and is set only when the tag exists.
			String strLotacao = getElementText(rodo, "lota");
			if (strLotacao != null) {
				this.diversosCte.lotacao = "1".equals(strLotacao);
			}
			
			this.diversosCte.ciot =  getElementBigDecimal(rodo, "CIOT");
			Element veic = XMLUtils.SimpleXPath.selectSingleNode(rodo, ".//veic");
			if (veic != null) {
				this.diversosCte.placa = getElementText(veic, "placa");
			}
			
			// One CPF per moto element in document order. cpfMotoristas is assigned only when at
			// least one driver exists.
			Collection<Element> motos = XMLUtils.SimpleXPath.selectNodes(rodo, ".//moto");
			if (motos != null && !motos.isEmpty()) {
				ArrayList<String> cpfMotoristas = new ArrayList<String>();
				for (Element moto : motos) {
					cpfMotoristas.add(getElementText(moto, "CPF"));
				}
				this.diversosCte.cpfMotoristas = cpfMotoristas;
			}			
		}
		 
		// protCTe/infProt is the authorisation protocol. Receipt time, protocol number and access
		// key are all taken from it.
		Element protCte =  XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//protCTe/infProt");
		if (protCte != null) {
			String strDtReceb = getElementText(protCte, "dhRecbto");
			if (strDtReceb != null) {
				this.diversosCte.dtRecebimento = new Timestamp(yyyyMMddTHHmmssHifenFormat.parse(strDtReceb).getTime());
			}
			
			this.diversosCte.numProtocolo = getElementText(protCte, "nProt");
			this.diversosCte.chaveAcesso = getElementText(protCte, "chCTe");
		}
				
		// Start and end municipality codes of the transport. The two checks below compare them
		// with the sender's and receiver's cMun.
		this.diversosCte.codMunicipioInicio = XMLUtils.SimpleXPath.getNodeText(ideElem, "cMunIni");
		this.diversosCte.codMunicipioFim = XMLUtils.SimpleXPath.getNodeText(ideElem, "cMunFim");
		
		String codMunicipioRemente = null;
		String codMunicipioDestinatario = null;
		
		// "rem" and "dest" are matched as direct children of infCte, unlike the ".//" searches
		// used elsewhere.
		Element rem = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, "rem");
		if (rem != null) {
			codMunicipioRemente = XMLUtils.SimpleXPath.getNodeText(rem, ".//cMun");
		}
		
		Element dest = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, "dest");
		if (dest != null) {
			codMunicipioDestinatario = XMLUtils.SimpleXPath.getNodeText(dest, ".//cMun");
		}
		
		// Pickup is flagged when the transport starts outside the sender's municipality, and also
		// when no sender municipality was found.
		if (!this.diversosCte.codMunicipioInicio.equals(codMunicipioRemente)) {
			this.diversosCte.temColeta = true;
		}
		
		// Delivery is flagged in the same way, comparing the end municipality with the receiver's.
		if (!this.diversosCte.codMunicipioFim.equals(codMunicipioDestinatario)) {
			this.diversosCte.temEntrega = true;
		}	
		
		return diversosCte;
	}

	/**
	 * Builds the ICMS data once and caches it. Without an inherited infElement the object stays
	 * empty, with every field null.
	 */
	public ImpostosXml getImpostos() throws Exception {
		if (impostosCte != null) {
			return impostosCte;
		}
		
		impostosCte = new ImpostosXml();
		
		if (infElement != null) {
			Element icmsElement = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//ICMS");		
			buildImpostos(impostosCte, icmsElement);
		}
		
		return impostosCte;
	}

	/**
	 * Uses the first ICMS group found in this fixed order: ICMS00, ICMS20, ICMS45, ICMS60, ICMS90,
	 * ICMSOutraUF, ICMSSN. Each group has its own reader for its tag names. When none is present,
	 * only the CFOP is filled.
	 */
	private void buildImpostos(ImpostosXml impostosCte, Element icmsElement)
			throws Exception {
		Element icms2Element;
		
		if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00");		
			buildIcmsPadrao(icms2Element, impostosCte);
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20");
			buildIcmsPadrao(icms2Element, impostosCte);			
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS45")  != null) {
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
			buildIcmsOutraUF(icms2Element, impostosCte);		
		} else if (XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN") != null) {
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN");
			buildIcmsPadrao(icms2Element, impostosCte);			
		}
		
		// The CFOP comes from ide, not from the ICMS group, and is turned into its entry-side form
		// by getCFOPConvertido.
		if (ideElem != null) {
			impostosCte.cfop = getCFOPConvertido(getElementBigDecimal(ideElem, "CFOP"));
		}
	}

	/**
	 * Reads the common tag names vBC, pICMS, vICMS and pRedBC. Missing values become zero rather
	 * than null.
	 */
	private void buildIcmsPadrao (Element icmsElem, ImpostosXml impostosCte) throws Exception {
		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBC");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMS");
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMS");
		impostosCte.percReducaoBase = elementToBigDecimalValueOrZero(icmsElem, ".//pRedBC");
	}
	
	/**
	 * Reads the retained tax-substitution (ST) values into the normal base, rate and value fields.
	 * The reduction percentage is left unset.
	 */
	private void buildIcmsRet (Element icmsElem, ImpostosXml impostosCte) throws Exception {
		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBCSTRet");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMSSTRet");		
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMSSTRet");
	}

	
	/**
	 * Reads the ICMSOutraUF variant, whose tags carry the OutraUF suffix.
	 */
	private void buildIcmsOutraUF (Element icmsElem, ImpostosXml impostosCte) {
		impostosCte.codTrib = elementToBigDecimalValueOrZero(icmsElem, ".//CST");
		impostosCte.baseIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vBCOutraUF");
		impostosCte.aliqIcms = elementToBigDecimalValueOrZero(icmsElem, ".//pICMSOutraUF");
		impostosCte.vlrIcms = elementToBigDecimalValueOrZero(icmsElem, ".//vICMSOutraUF");
		impostosCte.percReducaoBase = elementToBigDecimalValueOrZero(icmsElem, ".//pRedBCOutraUF");
	} 
		
	/**
	 * Returns "" instead of null when the node is absent.
	 */
	private String elementToStringNullAsEmpty(Element element, String filter) {
		return StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(element, filter));
	}
 
	/**
	 * Reads three codes from the parameters element: the operation type, the negotiation type and
	 * the default service code. A null parameters element raises CORE_E05479.
	 */
	public PreferenciasCte getPreferencias() throws Exception {
		if (preferenciasCTe != null) {
			return preferenciasCTe;
		}

		preferenciasCTe = new PreferenciasCte();

		if (preferenciasElem != null) {

			preferenciasCTe.codTop = getElementBigDecimal(preferenciasElem, "codTipOpCteEmisPropria");
			preferenciasCTe.codTipNeg = getElementBigDecimal(preferenciasElem, "codTipNegEmisPropria");
			preferenciasCTe.codServPadrao = getElementBigDecimal(preferenciasElem, "codServCTe");

			return preferenciasCTe;
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05479", new Exception("Preferencias para importar CTe não informada.")) ;
		}

	}

	/**
	 * Holder for the import parameters. getPreferencias fills only codTop, codTipNeg and
	 * codServPadrao. The subcontracting and redispatch codes stay null unless set through their
	 * setters.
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
	 * Result of getImpostos. Fields stay null when no ICMS group or ide element supplied them.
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
	 * Maps an output CFOP to its entry-side counterpart by its first digit: 5 becomes 1, 6 becomes
	 * 2 and 7 becomes 3, keeping the remainder modulo 1000. For example, 6353 gives remainder 353
	 * and first digit 6, so the result is "2353". Any other first digit returns the CFOP
	 * unchanged.
	 */
	private BigDecimal getCFOPConvertido(BigDecimal cfopFromXml) throws Exception {
		String result = cfopFromXml.toString();
		
		// The remainder comes from the integer value, while the first digit is read from the
		// decimal text of the same number.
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
		default:
			break;
		}
		return new BigDecimal(result);
	} 

	/**
	 * Lists the NF-e keys quoted in infDoc/infNFe, skipping empty ones. It is rebuilt on every
	 * call and returns an empty list when there is no infDoc.
	 */
	public List<String> getInformacoesNFe() throws Exception {
		List<String> chavesNFe = new ArrayList<String>();

		Element infDoc = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, ".//infDoc");
		if (infDoc != null) {
			Collection<Element> infsNFe = XMLUtils.SimpleXPath.selectNodes(infDoc, ".//infNFe");
			for (Element infNFe : infsNFe) {
				String chave = elementToStringNullAsEmpty(infNFe, ".//chave");
				if (StringUtils.isNotEmpty(chave)) {
					chavesNFe.add(chave);
				}
			}
		}
		return chavesNFe;
	}

	/**
	 * One ComponenteServico per Comp under vPrest, in document order. The list is rebuilt on every
	 * call and is empty when no components exist.
	 */
	public List<ComponenteServico> getComponentesServico() throws Exception {
		List<ComponenteServico> componentes = new ArrayList<ComponenteServico>();

		Element vPrest = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//vPrest");
		if (vPrest != null) {
			Collection<Element> comps = XMLUtils.SimpleXPath.selectNodes(vPrest, ".//Comp");
			if (comps != null) {
				for (Element comp : comps) {
					ComponenteServico compServCTe = new ComponenteServico();
					// A missing name becomes "" and a missing value becomes zero, so entries never
					// hold nulls from absent tags.
					compServCTe.descricao = elementToStringNullAsEmpty(comp, ".//xNome");
					compServCTe.valor = elementToBigDecimalValueOrZero(comp, ".//vComp");

					componentes.add(compServCTe);
				}
			}
		}
		return componentes;
	}

	/**
	 * Static helper. It returns the raw dVenc text of the first dup found anywhere under the given
	 * element, or null.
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
	 * Static helper. It returns the date part of dhEmi, the text before the first "T", or null
	 * when ide or dhEmi is missing or empty.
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
	 * Static helper. It returns vTPrest as a BigDecimal, and zero when vPrest or vTPrest is
	 * missing or the text is not a valid number.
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
	 * Name and value of one service component from vPrest/Comp.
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

	 
	/**
	 * Gives access to the outer element passed to the constructor.
	 */
	public Element getRootElem() {
		return rootElem;
	}

	 /**
	  * Builds the issuing company from the emit block once and caches it. Without emit the object
	  * is returned with every field unset.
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
			// As for the partner, CPF is used only when no CNPJ text is present.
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

			// ehCte is an inherited flag. When it is set and enderEmit has no fone, another fone
			// element under emit is tried.
			if (ehCte && empresa.fone == null) {
				Element foneElem = XMLUtils.SimpleXPath.selectSingleNode(emit, ".//fone");
				if (foneElem != null) {
					empresa.fone = getElementText(foneElem, "fone");
				}
			}

		}

		return empresa;
	}

	/**
	 * Reads cargo quantities from the infCarga/infQ children of infCTeNorm. It returns null when
	 * infCarga is missing.
	 */
	public Collection<UnidadeMedidasXML> getUnidadesMedidaXML() throws Exception {
		if (unidadesMedidas != null) {
			return unidadesMedidas;
		}

		Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, "infCarga");
		if (infCarga != null) {
			Collection<Element> infQs = XMLUtils.SimpleXPath.selectNodes(infCarga, "infQ");
			if (infQs != null) {
				// The list is created as soon as infCarga exists, so an infCarga without infQ
				// yields an empty cached list rather than null.
				unidadesMedidas = new ArrayList<UnidadeMedidasXML>();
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
	 * Unit code, measure type and quantity of one infQ entry.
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
	 * Collects the documents carried by the CT-e: paper invoices from infNF with their own values,
	 * then electronic ones from infNFe filled from the access key. Both kinds share one list,
	 * paper invoices first. The result is null when neither kind is present.
	 */
	public Collection<InfoNF> getInfoNFs() throws Exception {
		if (infoNfs != null) {
			return infoNfs;
		}

		Element infDoc = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, "infDoc");
		if (infDoc != null) {
			Collection<Element> infNFs = XMLUtils.SimpleXPath.selectNodes(infDoc, "infNF");
			// Lazy creation inside each branch keeps the result null when infDoc has no entries of
			// either kind.
			if (infNFs != null && !infNFs.isEmpty()) {
				if (infoNfs == null) {
					infoNfs = new ArrayList<InfoNF>();
				}

				for (Element infNF : infNFs) {
					InfoNF infoNF = new InfoNF();
					infoNF.modelo = getElementBigDecimal(infNF, "mod");
					infoNF.serie = getElementText(infNF, "serie");
					infoNF.numero = getElementText(infNF, "nDoc");
					// dEmi is turned into a timestamp by the inherited buildTimestamp.
					infoNF.dtEmissao = buildTimestamp(getElementText(infNF, "dEmi"));
					infoNF.vlrBaseIcms = getElementBigDecimal(infNF, "vBC");
					infoNF.vlrIcms = getElementBigDecimal(infNF, "vICMS");
					infoNF.vlrBaseST = getElementBigDecimal(infNF, "vBCST");
					infoNF.vlrST = getElementBigDecimal(infNF, "vST");
					infoNF.vlrTotalProdutos = getElementBigDecimal(infNF, "vProd");
					infoNF.vlrNf = getElementBigDecimal(infNF, "vNF");
					infoNF.cfop = getElementBigDecimal(infNF, "nCFOP");

					infoNfs.add(infoNF);
				}
			}

			Collection<Element> infNFes = XMLUtils.SimpleXPath.selectNodes(infDoc, "infNFe");
			if (infNFes != null && !infNFes.isEmpty()) {
				if (infoNfs == null) {
					infoNfs = new ArrayList<InfoNF>();
				}

				// An infNFe carries no value of its own, so the cargo value vCarga is split evenly
				// across the keys.
				Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, ".//infCarga");
				BigDecimal vlrCarga = getElementBigDecimal(infCarga, "vCarga");

				BigDecimal vlrNota = BigDecimal.ZERO;
				// The split happens only when the integer part of vCarga is above zero. For
				// instance, 0.50 truncates to 0, so each note gets zero.
				if ((BigDecimalUtil.getValueOrZero(vlrCarga)).intValue() > 0) {
					// Example: vCarga 1000.00 with three keys gives 333.333... under MATH_CTX,
					// rounded to 333.33 for each note, so the parts may not add back to the total.
					vlrNota = vlrCarga.divide(new BigDecimal(infNFes.size()), MATH_CTX);
					vlrNota = BigDecimalUtil.getRounded(vlrNota, 2);
				}

				for (Element infNFe : infNFes) {
					InfoNF infoNF = new InfoNF();
					infoNF.chave = getElementText(infNFe, "chave");

					// Model, series, number and issue month all come from the key itself. An empty
					// key or one that is not 44 characters long throws and stops the whole
					// collection.
					ajustaInfoNFpelaChaveNFe(infoNF);
					infoNF.vlrNf = vlrNota;
					infoNfs.add(infoNF);
				}
			}
		}

		return infoNfs;
	}

	/**
	 * Fills an InfoNF from its 44-character NF-e access key by fixed positions. An empty or null
	 * key raises CORE_E05480 and any other length raises CORE_E05481.
	 */
	private void ajustaInfoNFpelaChaveNFe(InfoNF infoNF) throws Exception {
		String chave = infoNF.chave;
		if (chave == null || chave.isEmpty()) {
			throw  SKError.registry(TSLevel.ERROR, "CORE_E05480", new Exception("Não foi possível extrair os dados chave vazia.")) ;
		}

		if (chave.length() != 44) {
			throw  SKError.registry(TSLevel.ERROR, "CORE_E05481", new Exception("Tamanho da Chave inválido")) ;
		}

		// Characters 20-21 give the model, 22-24 the series and 25-33 the number. Series and
		// number keep their leading zeros as strings.
		infoNF.modelo = new BigDecimal(chave.substring(20, 22));
		infoNF.serie = chave.substring(22, 25);
		infoNF.numero = chave.substring(25, 34);
		// Characters 2-5 hold the year and month of issue. Parsed with yyMM they give the first
		// day of that month, not the exact issue day.
		String strData = chave.substring(2, 6);

		Date data = yyMM.parse(strData);
		infoNF.dtEmissao = new Timestamp(data.getTime());

	}

	/**
	 * Data of one document carried by the CT-e. Paper entries fill the value fields. Key-based
	 * entries fill only chave, modelo, serie, numero, dtEmissao and vlrNf.
	 */
	class InfoNF {
		private BigDecimal modelo;
		private String serie;
		private String numero;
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

		public String getNumero() {
			return numero;
		}

		public void setNumero(String numero) {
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
	 * Lists the earlier documents under docAnt/emiDocAnt, one entry per idDocAntEle. It returns
	 * null when none are found.
	 */
	public Collection<EmissorDocAnterior> getEmissorDocAnteriores() throws Exception {
		if (emisorDocAnteriores != null) {
			return emisorDocAnteriores;
		}

		Element docAnt = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, ".//docAnt");
		if (docAnt != null) {
			Collection<Element> emiDocAnts = XMLUtils.SimpleXPath.selectNodes(docAnt, ".//emiDocAnt");
			if (emiDocAnts != null && !emiDocAnts.isEmpty()) {
				for (Element emiDocAnt : emiDocAnts) {
					Collection<Element> idDocAntEles = XMLUtils.SimpleXPath.selectNodes(emiDocAnt, ".//idDocAntEle");
					if (idDocAntEles != null && !idDocAntEles.isEmpty()) {
						for (Element idDocAntEle : idDocAntEles) {
							EmissorDocAnterior emi = new EmissorDocAnterior();
							// The CNPJ belongs to the enclosing emiDocAnt, so every key listed
							// under one issuer repeats that issuer's CNPJ.
							emi.cnpj = getElementText(emiDocAnt, "CNPJ");
							emi.chave = getElementText(idDocAntEle, "chave");

							// An entry holds either an NF-e key (chave) or a CT-e key (chCTe). The
							// CT-e key is read only when chave is empty.
							if (StringUtils.isEmpty(emi.chave)) {
								emi.chave = getElementText(idDocAntEle, "chCTe");
							}

							if (emisorDocAnteriores == null) {
								emisorDocAnteriores = new ArrayList<EmissorDocAnterior>();
							}
							emisorDocAnteriores.add(emi);
						}
					}
				}
			}
		}

		return emisorDocAnteriores;
	}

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
	 * One Seguro per seg element under infCTeNorm. It returns null when there are none.
	 */
	public Collection<Seguro> getSeguros() throws Exception {
		if (seguros != null) {
			return seguros;
		}

		Collection<Element> segurosElement = XMLUtils.SimpleXPath.selectNodes(infCTeNorm, ".//seg");
		if (segurosElement != null && !segurosElement.isEmpty()) {			
			for (Element seg : segurosElement) {
				Seguro seguro = new Seguro();
				
				seguro.responsavel = getElementText(seg, "respSeg"); 
				seguro.seguradora = getElementText(seg, "xSeg"); 				
				seguro.apolice = getElementText(seg, "nApol"); 				
				seguro.numAbervacao = getElementText(seg, "nAver");
				seguro.vlrCarga = getElementBigDecimal(seg, "vCarga");
				
				if (seguros == null) {
					seguros = new ArrayList<Seguro>();
				}
				
				seguros.add(seguro);
			}
		}

		return seguros;
	}

	/**
	 * Reads the instalments under cobr/dup in document order. It returns null when cobr or its dup
	 * elements are missing.
	 */
	public Collection<Duplicata> getDuplicatas() throws Exception {
		if (duplicatas != null) {
			return duplicatas;
		}

		Element cobr = XMLUtils.SimpleXPath.selectSingleNode(infCTeNorm, ".//cobr");
		if (cobr != null) {
			Collection<Element> dups = XMLUtils.SimpleXPath.selectNodes(cobr, ".//dup");
			if (dups != null && !dups.isEmpty()) {
				duplicatas = new ArrayList<CteXmlEmissaoPropria.Duplicata>();
				for (Element dup : dups) {
					Duplicata duplicata = new Duplicata();
					duplicata.valor = getElementBigDecimal(dup, "vDup");
					// The due date text goes through the inherited buildTimestamp.
					duplicata.dtVencimento = buildTimestamp(getElementText(dup, "dVenc"));
					duplicata.numDuplicata = getElementText(dup, "nDup");
					
					duplicatas.add(duplicata);
				}
			}
		}

		return duplicatas;
	}

	/**
	 * Collects the nLacre text of every lacRodo under infCTeNorm, in document order. It returns
	 * null when there are none.
	 */
	public Collection<String> getLacres() throws Exception {
		if(lacres != null) {
			return lacres;
		}
		
		Collection<Element> lacRodos = XMLUtils.SimpleXPath.selectNodes(infCTeNorm, ".//lacRodo");
		if(lacRodos != null && !lacRodos.isEmpty()) {
			lacres = new ArrayList<String>();
			
			for(Element lacRodo : lacRodos) {				
				String lacre = getElementText(lacRodo, "nLacre");
				lacres.add(lacre);
			}			
		}
		
		return lacres;
	}

	/**
	 * Reads each valePed under infCTeNorm into a ValePedagio. It returns null when there are none.
	 */
	public Collection<ValePedagio> getValePedagios() throws Exception {
		if (valePedagios != null)
			return valePedagios;

		Collection<Element> valPeds = XMLUtils.SimpleXPath.selectNodes(infCTeNorm, ".//valePed");
		if (valPeds != null && !valPeds.isEmpty()) {
			valePedagios = new ArrayList<ValePedagio>();
			for (Element valPed : valPeds) {
				ValePedagio valePedagio = new ValePedagio();
				valePedagio.setCnpjFornecedor(getElementText(valPed, "CNPJForn"));
				valePedagio.setNumCompra(getElementText(valPed, "nCompra"));
				valePedagio.setCnpjPagante(getElementText(valPed, "CNPJPg"));
				valePedagio.setValor(getElementBigDecimal(valPed, "vValePed"));
				// Which party pays the toll voucher is decided by CTeXMLUtils from the whole
				// document and this valePed element.
				valePedagio.setTipoPaganteValePedagio(CTeXMLUtils.getTipoPaganteValePedagio(rootElem, valPed));
				valePedagios.add(valePedagio);

			}
		}

		return valePedagios;
	}

	/**
	 * Insurance data of one seg element: responsible party, insurer, policy, endorsement number
	 * and cargo value.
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
	 * One instalment from cobr/dup: due date, value and instalment number.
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
	 * One toll voucher: supplier and paying CNPJ, purchase number, value and the paying party
	 * type.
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
	 * Party that pays a toll voucher. Each constant carries a one-letter code, read through
	 * getValue.
	 */
	enum TipoPaganteValePedagio {
		REMETENTE("R"),DESTINATARIO("D"),EXPEDIDOR("X"),RECEBEDOR("B"),EMITENTE("E"),OUTROS("O");
		
		private final String value;

		private TipoPaganteValePedagio (String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
}
