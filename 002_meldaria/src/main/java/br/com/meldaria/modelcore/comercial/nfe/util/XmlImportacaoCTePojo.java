/*
 * Supplies the CT-e side of XML import by overriding the XmlImportacaoPojo hooks. Most hooks read
 * a single value from the inherited xml element through XPath, and hooks for data this layout does
 * not carry return null. The partner-code hooks read the inherited cnpjCpf fields rather than the
 * XML, so those fields must be filled before they run. The tomador hooks need tagTomador, and the
 * fiscal-type hook needs modeloDoc, set beforehand.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import br.com.meldaria.modelcore.comercial.CTeXMLUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;

public class XmlImportacaoCTePojo extends XmlImportacaoPojo {
	
	@Override
	protected String getChaveInXml() throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//chCTe");
	}

	@Override
	protected String getCnpjCpfDestinatarioInXml() throws Exception {
		// Delegates to the inherited getCNPJFromSource with the dest node as source.
		return getCNPJFromSource(xml, ".//dest");
	}

	@Override
	protected String getCnpjCpfTransportadoraInXml() throws Exception {
		return null;
	}

	@Override
	protected BigDecimal getCodParcTransportadoraInXml() throws Exception {
		return null;
	}

	@Override
	protected String getPlacaVeiculoInXml() throws Exception {
		return null;
	}

	@Override
	protected String getCnpjCpfRecebedorInXml() throws Exception {
		return getCNPJFromSource(xml, ".//receb");
	}

	@Override
	protected BigDecimal getCodParcRecebedorInXml() throws Exception {
		// Uses the cnpjCpfRecebedor field with an empty second argument.
		return getCodParcSistemaPorCnpj( cnpjCpfRecebedor, "");
	}

	@Override
	protected String getCnpjCpfExpedidorInXml() throws Exception {
		return getCNPJFromSource(xml, ".//exped");
	}

	@Override
	protected BigDecimal getCodParcExpedidorInXml() throws Exception {
		return getCodParcSistemaPorCnpj( cnpjCpfExpedidor, "");
	}

	@Override
	protected String getCnpjCpfRemetenteInXml() throws Exception {
		return getCNPJFromSource(xml, ".//rem");
	}

	@Override
	protected BigDecimal getCodParcRemetenteInXml() throws Exception {
		return getCodParcSistemaPorCnpj( cnpjCpfRemetente, "");
	}

	@Override
	protected BigDecimal getCodParcDestinatarioInXml() throws Exception {
		return getCodParcSistemaPorCnpj( cnpjCpfDestinatario, "");
	}

	@Override
	protected String getCfopsInXml() throws Exception {
		// Reads the CFOP under infCte/ide.
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//infCte//ide//CFOP");
	}

	@Override
	protected BigDecimal getSerieInXml() throws Exception {
		return null;
	}

	@Override
	public String getTipoEspecificoDocInXml() {
		String tipoEspDoc = null;
		if (xml != null) {
			// A null xml yields null instead of evaluating the path.
			tipoEspDoc = XMLUtils.SimpleXPath.getNodeText(xml, ".//tpCTe");
		}
		return tipoEspDoc;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Element getDocsReferenciados() throws Exception {
		Element docsRef = null;
		String tipoDocCte = getTipoEspecificoDocInXml();
		List<Element> nfRefs = null;
		if (!StringUtils.isEmpty(tipoDocCte)) {
			docsRef = new Element("docsRef");
			switch (Integer.valueOf(tipoDocCte)) {
			case 1: // COMPLEMENTAR
				nfRefs = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xml, ".//infCteComp");
				break;
			case 2: // ANULAÇÃO
				nfRefs = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xml, ".//infCteAnu");
				break;
			case 3: // SUBSTITUTO
				nfRefs = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xml, ".//infCteSub");
				break;
			default:
				nfRefs = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xml, ".//CTe//infCte//infCTeNorm//infDoc//infNFe");
			}
			for (Element nfRef : nfRefs) {
				Element chaveAcesso = new Element("chaveAcesso");
				// Type 0 takes the key from the chave child; types 1 to 3 take it from chCTe.
				if (Integer.valueOf(tipoDocCte) == 0) {
					chaveAcesso.addContent(XMLUtils.getContentChildAsString(nfRef, "chave"));
				} else {
					chaveAcesso.addContent(XMLUtils.getContentChildAsString(nfRef, "chCTe"));
				}
				docsRef.addContent(chaveAcesso);
			}
		}
		return docsRef;
	}

	@Override
	protected String getInfoComplementarInXml() throws Exception {
		return null;
	}
	
	@Override
	protected Timestamp getDtVencDuplicata() throws Exception {
		return null;
	}

	@Override
	public String getModeloDocInXml() {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//infCte//ide//mod");
	}
	
	@Override
	public String getTipoDocumentoFiscalInXml() {
		String tipoDocFiscal = null;
		if (modeloDoc != null) {
			// Model 67 gives "O" and any other model, such as 57, gives "C"; a non-numeric
			// modeloDoc throws NumberFormatException.
			int mod = Integer.valueOf(modeloDoc);
			if (mod == 67) {
				tipoDocFiscal = "O";
			} else {
				tipoDocFiscal = "C";
			}
		}
		return tipoDocFiscal;
	}

	@Override
	protected String getEntradaSaidaInXml() throws Exception {
		// Returns the already-held entradaSaida field instead of reading the XML.
		return entradaSaida;
	}

	@Override
	protected String getNomeEmitenteInXml() throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//emit//xNome");
	}
	
	@Override
	protected String getNomeDestinatarioInXml() throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(xml, ".//dest//xNome");
	}
	
	@Override
	protected String getNomeTransportadoraInXml() throws Exception {
		return null;
	}

	@Override
	protected String getNomeTomadorInXml() throws Exception {
		String nomeTomador = null;
		if (tagTomador != null) {
			// tagTomador serves as the XPath prefix, so the name is read under the tomador's own
			// node.
			nomeTomador = XMLUtils.SimpleXPath.getNodeText(xml, tagTomador + "//xNome");
		}
		return nomeTomador;
	}

	@Override
	protected String getCnpjCpfTomadorInXml() throws Exception {
		String cnpjCpfTomador = null;
		if (tagTomador != null) {
			cnpjCpfTomador = CTeXMLUtils.buscaCnpjCpfTag(tagTomador, xml);
		}
		return cnpjCpfTomador;
	}

	@Override
	protected String getTagTomadorInXml() throws Exception {
		String tagTomador = null;
		// tagTomador stays null when no tomador type is found, which makes both tomador hooks
		// return null.
		CTeXMLUtils.TipoTomador tipoTomador = CTeXMLUtils.getTipoTomador(xml);
		if (tipoTomador != null) {
			tagTomador = tipoTomador.getTag();
		}
		return tagTomador;
	}
	
}
