/*
 * Wraps an NF-e info element as a self-issued note on top of the purchase-note parser. The
 * constructor rejects notes whose emitter CRT is not 1, 2 or 3. It then reads codes from a
 * preferences element, choosing the operation-type child by the type letter, and caches a few
 * values from the note itself. Later getters either return those cached values or read the XML on
 * each call, such as the protocol number, the receipt time, referenced keys, tpEmis, tpAmb and the
 * key from the Id attribute.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class NfeXmlNotaEmissaoPropria extends NfeXmlNotaCompra {

	private BigDecimal codTipOpEmissaoPropria;

	private BigDecimal codTipVendaEmissaoPropria;

	private BigDecimal codNat;

	private BigDecimal codCenCus;

	private BigDecimal codProj;

	private Element rootElem;

	private String tipoNFeEmissaoPropria;

	private BigDecimal qtdDiasDtExtemporanea;
	
	private String indPresNfce;
	
	private String interMed;
	
	private String codInterm;

	public NfeXmlNotaEmissaoPropria(Element infElement, Element prefNFeEmissaoPropria, String tipoNFeEmissaoPropria)
			throws Exception {
		super(infElement);
		setEhNFeEmissaoPropria(true);
		this.tipoNFeEmissaoPropria = tipoNFeEmissaoPropria;
		
		final String crt = XMLUtils.SimpleXPath.getNodeText(infElement,".//emit/CRT");
		// Only the exact text "1", "2" or "3" passes. A missing node or any other text, such as
		// "4", raises CORE_E07256 before any preference is read.
		final boolean temCRTValido = "1".equals(crt) || "2".equals(crt) || "3".equals(crt);
		if(!temCRTValido) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07256", new Exception(
					 "Não foi possivel importar o XML, CRT não informado."));
		}

		// The type letter picks the preference child for the operation type: V codTipOpVenda, E
		// codTipOpDevVenda, L codTipOpDevCompra, C codTipOpComplemento, J codTipOpAjuste, P
		// codTipOpCompra. Any other letter, or null, leaves codTipOpEmissaoPropria null.
		if ("V".equals(tipoNFeEmissaoPropria)) {
			codTipOpEmissaoPropria = XMLUtils
					.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpVenda"));
		} else if ("E".equals(tipoNFeEmissaoPropria)) {
			codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpDevVenda"));
		} else if ("L".equals(tipoNFeEmissaoPropria)) {
			codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpDevCompra"));
		} else if ("C".equals(tipoNFeEmissaoPropria)) {
			codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpComplemento"));
		} else if ("J".equals(tipoNFeEmissaoPropria)) {
			codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpAjuste"));
		} else if ("P".equals(tipoNFeEmissaoPropria)) {
			codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpCompra"));
		}
		// These preference codes are read whatever the type letter is.
		codTipVendaEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipNeg"));
		codNat = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codNat"));
		codCenCus = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codCCus"));
		codProj = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codProj"));
		qtdDiasDtExtemporanea = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//qtdDiasDtExtemporanea"));

		// These three come from the note XML, not from the preferences element.
		indPresNfce = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//indPres"));
		interMed    = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//indIntermed"));
		codInterm    = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infIntermed/CNPJ")); 
		
		
		// rootElem is the constructor's infElement argument, so the protocol getters look for
		// protNFe as a direct child of that element.
		rootElem = infElement;
	}

	/**
	 * Returns the text of each refNFe under ide/NFref in the order the selection yields them. It
	 * returns an empty list, not null, when ide or NFref is absent.
	 */
	public Collection<String> getChavesNFeNotasReferenciadas() throws Exception {

		Element ide = XMLUtils.SimpleXPath.selectSingleNode(infElement, "ide");
		Collection<String> chaves = new ArrayList<String>();
		if (ide != null) {
			Element nFref = XMLUtils.SimpleXPath.selectSingleNode(ide, "NFref");
			if (nFref != null) {
				Collection<Element> notasElements = XMLUtils.SimpleXPath.selectNodes(nFref, "refNFe");
				Collection<String> notas = new ArrayList<String>();
				for (Element notaElement : notasElements) {
					notas.add(XMLUtils.getContentAsString(notaElement));
				}
				if (notas != null)
					chaves.addAll(notas);
			}
		}
		return chaves;
	}

	/**
	 * Returns null when rootElem has no protNFe child.
	 */
	public String getNumeroProtocolo() throws Exception {
		String nProt = null;

		Element protNFe = XMLUtils.SimpleXPath.selectSingleNode(rootElem, "protNFe");
		if (protNFe != null) {
			nProt = getElementText(protNFe, ".//nProt");
		}
		return nProt;
	}

	/**
	 * The text is split at "T" and only the first eight characters after it are kept. So an
	 * hh:mm:ss time followed by fractions or a UTC offset becomes "date hh:mm:ss", and the offset
	 * is dropped, not applied. The result is null when protNFe or the text is missing, when there
	 * is no "T", or when the time part is shorter than eight characters.
	 */
	public Timestamp getDhRecbto() throws Exception {
		Timestamp dhRecbto = null;
		Element protNFe = XMLUtils.SimpleXPath.selectSingleNode(rootElem, "protNFe");
		if (protNFe != null) {
			String dhRecbtoStr = getElementText(protNFe, ".//dhRecbto");

			if (StringUtils.isNotEmpty(dhRecbtoStr)) {
				String[] dhRecbtoData = dhRecbtoStr.split("T");
				if (dhRecbtoData.length > 1 && dhRecbtoData[1].length() >= 8) {
					dhRecbto = Timestamp.valueOf(dhRecbtoData[0] + " " + dhRecbtoData[1].substring(0, 8));
				}
			}
		}
		return dhRecbto;
	}
	
	/**
	 * A tpEmis of "5" is reported as 2. Any other non-empty text is parsed as is, so "1" gives 1
	 * and non-numeric text throws NumberFormatException. An absent or empty value gives null.
	 */
	public BigDecimal getTpEmisNfeSistema() {
		String tpEmis = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//tpEmis"));
		if(StringUtils.isNotEmpty(tpEmis)) {
			if("5".equals(tpEmis)){
				return BigDecimal.valueOf(2L);
			}
			return new BigDecimal(tpEmis);
		}
		return null;
	}
	
	public String getTpAmb() {
		return XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//tpAmb"));
	}
	
	/**
	 * Every "NFe" occurrence is removed from the Id attribute, so "NFe" followed by the digit key
	 * yields just the digits.
	 */
	public String getChaveNFeEmissaoPropria() {
		return XMLUtils.getAttributeAsString(infElement, "Id").replace("NFe", "");
	}
	
	public Element getRootElem() {
		return rootElem;
	}

	public BigDecimal getCodTipOpEmissaoPropria() {
		return codTipOpEmissaoPropria;
	}

	public BigDecimal getCodTipVendaEmissaoPropria() {
		return codTipVendaEmissaoPropria;
	}

	public BigDecimal getCodNat() {
		return codNat;
	}

	public BigDecimal getCodCenCus() {
		return codCenCus;
	}

	public BigDecimal getCodProj() {
		return codProj;
	}

	public String getTipoNFeEmissaoPropria() {
		return tipoNFeEmissaoPropria;
	}

	public BigDecimal getQtdDiasDtExtemporanea() {
		return qtdDiasDtExtemporanea;
	}

	public String getIndPresNfce(){
		return indPresNfce;
	}

	public String getInterMed(){
		return interMed;
	}

	public String getCodInterm(){
		return codInterm;
	}
}
