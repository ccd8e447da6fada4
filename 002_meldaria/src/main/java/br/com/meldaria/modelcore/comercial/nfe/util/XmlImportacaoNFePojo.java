/*
 * Reads the fields of an NF-e XML for the import base class. Each override pulls one value by an
 * XPath search over the inherited xml element, and processarXml in XmlImportacaoPojo calls them in
 * a fixed order and stores each result in a field. The roles this document does not fill here
 * (remetente, expedidor, recebedor, tomador and the destinatário partner code) return null, and
 * the fiscal document type is fixed to "N". Only the transport partner code queries the database,
 * and it reads the cnpjCpfTransportadora field, so that field must be filled before the call.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Element;

public class XmlImportacaoNFePojo extends XmlImportacaoPojo {

	@Override
	protected String getChaveInXml() throws Exception {
		// The key is taken from the first chNFe found at any depth below the root.
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//chNFe");
	}
	
	@Override
	protected BigDecimal getSerieInXml() throws Exception {
		// Stays null when the XML has no ide element.
		BigDecimal serie = null;
		Element ide = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//ide");
		if (ide != null) {
			serie = XMLUtils.getContentChildAsBigDecimal(ide, "serie");
		}

		return serie;
	}
	
	@Override
	protected Timestamp getDtVencDuplicata() throws Exception {
		Timestamp dtVenc = null;
		
		// Only the one dup node that selectSingleNode returns is read, so later installments do
		// not affect the due date.
		Element dup = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//dup");
		if (dup != null) {
			
			String dataVenc = XMLUtils.getContentChildAsString(dup, "dVenc");
			
			if (!StringUtils.isEmpty(dataVenc)) {
				// A dVenc in a pattern other than yyyy-MM-dd makes parse throw ParseException,
				// which propagates to processarXml. The result is midnight in the JVM default time
				// zone.
				SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd");
				dtVenc = new Timestamp(sdfInit.parse(dataVenc).getTime());
			}
			
		}

		return dtVenc;
	}
	
	@Override
	protected String getInfoComplementarInXml() {
		String infComplementar = XMLUtils.SimpleXPath.getNodeText(xml, ".//xJust");
		// xCorrecao is read only when there is no xJust at all; an xJust that exists but is empty
		// is kept.
		if (infComplementar == null) {
			String cartaCorrecao = XMLUtils.SimpleXPath.getNodeText(xml, ".//xCorrecao");
			infComplementar = cartaCorrecao;
		}
		return infComplementar;
	}
	
	
	@Override
	protected Element getDocsReferenciados() throws Exception {
		Element docsRef = null;
		// Returns null when xml is null or there is no NFref, because docsRef is only created on
		// the first reference.
		if (xml != null) {
			@SuppressWarnings("unchecked")
			List<Element> nfRefs = (List) XMLUtils.SimpleXPath.selectNodes(xml, ".//NFref");
			for (Element nfRef : nfRefs) {
				if (docsRef == null) {
					docsRef = new Element("docsRef");	
				}
				// Each NFref adds one chaveAcesso element holding its refNFe text, in document
				// order.
				Element chave = new Element("chaveAcesso");
				chave.addContent(XMLUtils.getContentChildAsString(nfRef, "refNFe"));
				docsRef.addContent(chave);
			}
		}
		return docsRef;
	}

	@Override
	protected String getCnpjCpfDestinatarioInXml() throws Exception {
		return getCNPJFromSource(xml, ".//dest");
	}
	
	@Override
	protected String getCnpjCpfTransportadoraInXml() throws Exception {
		return getCNPJFromSource(xml, ".//infNFe//transp//transporta");
	}

	@Override
	protected BigDecimal getCodParcTransportadoraInXml() throws Exception {
		// Reads the cnpjCpfTransportadora field, which processarXml sets just before this call. An
		// empty CNPJ/CPF returns null without a query, and the extra clause limits the match to
		// partners flagged as carriers.
		return getCodParcSistemaPorCnpj(cnpjCpfTransportadora, "AND TRANSPORTADORA = 'S' ");
	}

	@Override
	protected String getPlacaVeiculoInXml() throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//transp//veicTransp//placa");
	}

	/**
	 * The remetente, expedidor, recebedor and destinatário partner lookups are not read from an
	 * NF-e, so their fields stay null.
	 */
	@Override
	protected String getCnpjCpfRecebedorInXml() throws Exception {
		return null;
	}

	@Override
	protected BigDecimal getCodParcRecebedorInXml() throws Exception {
		return null;
	}
	
	@Override
	protected String getCnpjCpfExpedidorInXml() throws Exception {
		return null;
	}

	@Override
	protected BigDecimal getCodParcExpedidorInXml() throws Exception {
		return null;
	}
	
	@Override
	protected String getCnpjCpfRemetenteInXml() throws Exception {
		return null;
	}

	@Override
	protected BigDecimal getCodParcRemetenteInXml() throws Exception {
		return null;
	}
	@Override
	protected BigDecimal getCodParcDestinatarioInXml() throws Exception {
		return null;
	}

	@Override
	protected String getCfopsInXml() throws Exception {
		StringBuilder cfops = new StringBuilder();
		@SuppressWarnings("unchecked")
		List<Element> cfopsList = (List) XMLUtils.SimpleXPath.selectNodes(xml, ".//prod//CFOP");
		if (!cfopsList.isEmpty()) {
			for (int i = 0; i < cfopsList.size(); i++) {
				Element cfopElem = cfopsList.get(i);
				String cfop = cfopElem.getText();
				// A CFOP is skipped when its text already occurs anywhere in the builder. For
				// example, the items 5102, 5102, 6102 give "5102, 6102, ".
				if (cfops.indexOf(cfop) == -1) {
					cfops.append(cfop);
					cfops.append(", ");				
				}
			}
			// Drops the trailing ", " left by the last append, so "5102, 6102, " becomes "5102,
			// 6102". With no CFOP nodes the result is an empty string.
			cfops.replace(cfops.length()-2, cfops.length(), "");
		}
		
		return cfops.toString();
	}

	@Override
	public String getModeloDocInXml() {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//infNFe//ide//mod");
	}

	@Override
	public String getTipoDocumentoFiscalInXml() {
		// Every NF-e is tagged with the fiscal document type "N", whatever its content.
		return "N";
	}

	@Override
	protected String getEntradaSaidaInXml() throws Exception {
		// The raw tpNF text is returned without any mapping.
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//infNFe//ide//tpNF");
	}

	@Override
	public String getTipoEspecificoDocInXml() throws Exception {
		return null;
	}

	@Override
	protected String getNomeEmitenteInXml() throws Exception {
		// The names come from the first xNome under emit, dest or transp/transporta respectively.
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//emit//xNome");
	}

	@Override
	protected String getNomeDestinatarioInXml() throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//dest//xNome");
	}

	@Override
	protected String getNomeTransportadoraInXml() throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//transp//transporta//xNome");
	}

	@Override
	protected String getNomeTomadorInXml() throws Exception {
		return null;
	}

	@Override
	protected String getCnpjCpfTomadorInXml() throws Exception {
		return null;
	}

	@Override
	protected String getTagTomadorInXml() throws Exception {
		return null;
	}		
	
}
