/*
 * Reads an NF-e XML issued by the company itself, on top of the purchase-note reader it extends.
 * The constructor rejects documents whose issuer CRT is not "3". It picks the operation type
 * preference that matches the NF-e kind letter, and reads the negotiation type, nature, cost
 * center and project from the same preference element. The other methods read the referenced keys,
 * the authorization protocol and receipt time, the emission type and environment, and the access
 * key from the document.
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

public class NfeXmlNotaEmissaoPropria extends NfeXmlNotaCompra
{
	private BigDecimal codTipOpEmissaoPropria;
	private BigDecimal codTipVendaEmissaoPropria;
	private BigDecimal codNat;
	private BigDecimal codCenCus;
	private BigDecimal codProj;
	private Element rootElem;
	private String tipoNFeEmissaoPropria;

	public NfeXmlNotaEmissaoPropria(Element infElement, Element prefNFeEmissaoPropria, String tipoNFeEmissaoPropria)
			throws Exception
	{
		super(infElement);
		setEhNFeEmissaoPropria(true);
		this.tipoNFeEmissaoPropria = tipoNFeEmissaoPropria;
		// Any CRT other than "3", including a missing one, counts as Simples Nacional and stops
		// construction with CORE_E00960.
		boolean ehXmlSimpleNacional = !"3".equals(XMLUtils.SimpleXPath.getNodeText(infElement, ".//emit/CRT"));
		if (ehXmlSimpleNacional)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00960", new Exception("A importação de XML de NF-e de Emissão Própria ainda não suporta NF-e do regime Simples Nacional."));
		}
		// The kind letter selects the preference tag: V for sale, E for sale return, L for
		// purchase return, C for complement and J for adjustment. Any other letter leaves
		// codTipOpEmissaoPropria null.
		if ("V".equals(tipoNFeEmissaoPropria))
			this.codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpVenda"));
		else if ("E".equals(tipoNFeEmissaoPropria))
			this.codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpDevVenda"));
		else if ("L".equals(tipoNFeEmissaoPropria))
			this.codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpDevCompra"));
		else if ("C".equals(tipoNFeEmissaoPropria))
			this.codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpComplemento"));
		else if ("J".equals(tipoNFeEmissaoPropria)) {
			this.codTipOpEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipOpAjuste"));
		}

		// These four codes are read from the preferences whatever the kind, and each is null when
		// its tag is absent.
		this.codTipVendaEmissaoPropria = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codTipNeg"));
		this.codNat = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codNat"));
		this.codCenCus = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codCCus"));
		this.codProj = XMLUtils.getContentAsBigDecimal(XMLUtils.SimpleXPath.selectSingleNode(prefNFeEmissaoPropria, ".//codProj"));
		this.rootElem = infElement;
	}

	/**
	 * Only the first NFref under ide is read. The result holds the text of each refNFe in it, and
	 * is empty when ide or NFref is missing.
	 */
	public Collection<String> getChavesNFeNotasReferenciadas() throws Exception {
		Element ide = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, "ide");
		Collection<String> chaves = new ArrayList();
		if (ide != null) {
			Element nFref = XMLUtils.SimpleXPath.selectSingleNode(ide, "NFref");
			if (nFref != null) {
				Collection<Element> notasElements = XMLUtils.SimpleXPath.selectNodes(nFref, "refNFe");
				Collection<String> notas = new ArrayList();
				for (Element notaElement : notasElements) {
					notas.add(XMLUtils.getContentAsString(notaElement));
				}
				if (notas != null) {
					chaves.addAll(notas);
				}
			}
		}
		return chaves;
	}

	/**
	 * Returns null when the root has no protNFe child.
	 */
	public String getNumeroProtocolo() throws Exception {
		String nProt = null;
		Element protNFe = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, "protNFe");
		if (protNFe != null)
			nProt = getElementText(protNFe, ".//nProt");
		return nProt;
	}

	/**
	 * Combines the date before "T" with the first eight characters after it (hh:mm:ss), dropping
	 * fractions and offset. Null is returned when protNFe or dhRecbto is missing or the time part
	 * is shorter than eight characters. Timestamp.valueOf throws if the pieces are not in the
	 * yyyy-mm-dd hh:mm:ss form.
	 */
	public Timestamp getDhRecbto() throws Exception {
		Timestamp dhRecbto = null;
		Element protNFe = XMLUtils.SimpleXPath.selectSingleNode(this.rootElem, "protNFe");
		if (protNFe != null) {
			String dhRecbtoStr = getElementText(protNFe, ".//dhRecbto");
			if (StringUtils.isNotEmpty(dhRecbtoStr)) {
				String[] dhRecbtoData = dhRecbtoStr.split("T");
				if ((dhRecbtoData.length > 1) && (dhRecbtoData[1].length() >= 8)) {
					dhRecbto = Timestamp.valueOf(dhRecbtoData[0] + " " + dhRecbtoData[1].substring(0, 8));
				}
			}

		}

		return dhRecbto;
	}

	public BigDecimal getTpEmisNfeSistema()
	{
		// tpEmis 5 do XML é tratado como 2 no sistema
		String tpEmis = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//tpEmis"));
		if (StringUtils.isNotEmpty(tpEmis)) {
			if ("5".equals(tpEmis)) {
				return BigDecimal.valueOf(2L);
			}
			// Any other non-empty value must be numeric, or the BigDecimal constructor throws
			// NumberFormatException. A missing or empty tpEmis gives null.
			return new BigDecimal(tpEmis);
		}
		return null;
	}

	public String getTpAmb()
	{
		return XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//tpAmb"));
	}

	/**
	 * Every "NFe" in the Id attribute is removed, leaving the bare access key digits.
	 */
	public String getChaveNFeEmissaoPropria()
	{
		return XMLUtils.getAttributeAsString(this.infElement, "Id").replace("NFe", "");
	}

	public Element getRootElem()
	{
		return this.rootElem;
	}

	public BigDecimal getCodTipOpEmissaoPropria()
	{
		return this.codTipOpEmissaoPropria;
	}

	public BigDecimal getCodTipVendaEmissaoPropria()
	{
		return this.codTipVendaEmissaoPropria;
	}

	public BigDecimal getCodNat()
	{
		return this.codNat;
	}

	public BigDecimal getCodCenCus()
	{
		return this.codCenCus;
	}

	public BigDecimal getCodProj()
	{
		return this.codProj;
	}

	public String getTipoNFeEmissaoPropria() {
		return this.tipoNFeEmissaoPropria;
	}
}
