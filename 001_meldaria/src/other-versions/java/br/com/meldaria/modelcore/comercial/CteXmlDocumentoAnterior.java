/*
 * Reads a CT-e XML for import as a previous-document case, extending CteXmlEmissaoPropria with its
 * own preferences, issuer partner and list of earlier documents. Preferences, partner and the
 * document list are built once and kept in fields, while getDiversos is worked out again on every
 * call and adds the predominant product. The list of earlier documents starts with the CT-e
 * itself, using its issuer CNPJ and access key. After it comes each emiDocAnt entry that carries
 * an electronic id.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class CteXmlDocumentoAnterior extends CteXmlEmissaoPropria {

	private List<DocumentoAnteriorXML> documentosAnterioresXML;
	/**
	 * Holds the infCTe root that every XPath search in this class starts from.
	 */
	private Element infElement;

	public CteXmlDocumentoAnterior(Element infCTe, Element paramsCte) throws Exception {
		super(infCTe, paramsCte);
		infElement = infCTe;
	}

	/**
	 * Built only on the first call and reused after that. It fills the negotiation type and the
	 * three operation types, subcontracting, redespatch and interstate redespatch, from the
	 * previous-document tags of the preferences element. If that element is missing, it raises
	 * CORE_E01986.
	 */
	public PreferenciasCte getPreferencias() throws Exception {
		if (preferenciasCTe != null)
			return preferenciasCTe;
		preferenciasCTe = new PreferenciasCte();
		if (preferenciasElem != null) {
			preferenciasCTe.codTipNeg = getElementBigDecimal(preferenciasElem, "codTipNegDocAnterior");
			preferenciasCTe.codTopSubcontratacao = getElementBigDecimal(preferenciasElem, "codTopDocAnteriorSubContratacao");
			preferenciasCTe.codTopRedespacho = getElementBigDecimal(preferenciasElem, "codTopDocAnteriorRedespacho");
			preferenciasCTe.codTopRedespachoInter = getElementBigDecimal(preferenciasElem, "codTopDocAnteriorRedespachoInter");
			return preferenciasCTe;
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01986", new Exception("Preferencias para importar CTe não informada."));
		}
	}

	/**
	 * Built only on the first call from the emit element, then reused. The CPF is used when no
	 * CNPJ is present, so individual issuers also fill the cnpj field.
	 */
	public XmlNotaCompra.ParceiroXmlCompra getParceiro() throws Exception {
		if (parceiro != null)
			return parceiro;
		parceiro = new XmlNotaCompra.ParceiroXmlCompra();
		Element emit = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//emit");
		parceiro.cnpj = getElementText(emit, "CNPJ");
		if (parceiro.cnpj == null) {
			parceiro.cnpj = getElementText(emit, "CPF");
		}
		parceiro.ie = getElementText(emit, "IE");
		parceiro.nome = getElementText(emit, "xNome");

		// The address fields are read from enderEmit inside emit. The country code is read as a
		// number and everything else as text.
		Element enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(emit, ".//enderEmit");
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

	public List<DocumentoAnteriorXML> getDocumentosAnterioresXML() throws Exception {
		if (documentosAnterioresXML != null) {
			return documentosAnterioresXML;
		}
		documentosAnterioresXML = new ArrayList<>();
		// The CT-e being imported is added first, so it always comes before the entries taken from
		// emiDocAnt.
		buildCteOrigemComoDocAnterior(documentosAnterioresXML);
		Collection<Element> docAnts = XMLUtils.SimpleXPath.selectNodes(infElement, ".//emiDocAnt");
		if (docAnts != null && !docAnts.isEmpty()) {
			for (Element docAnt : docAnts) {
				Element idDocAntEle = XMLUtils.SimpleXPath.selectSingleNode(docAnt, ".//idDocAntEle");
				// An emiDocAnt entry without an idDocAntEle child is skipped and adds nothing to
				// the list.
				if (idDocAntEle != null) {
					DocumentoAnteriorXML docAnteriorXML;
					docAnteriorXML = new DocumentoAnteriorXML();
					// The CNPJ is read from the emiDocAnt entry itself, while the key comes from
					// its idDocAntEle child.
					docAnteriorXML.setCnpj(getElementText(docAnt, "CNPJ"));
					docAnteriorXML.setChave(getElementText(idDocAntEle, "chave"));
					documentosAnterioresXML.add(docAnteriorXML);
				}
			}
		}
		return documentosAnterioresXML;
	}

	private void buildCteOrigemComoDocAnterior(List<DocumentoAnteriorXML> documentosAnterioresXML) throws Exception {
		if (documentosAnterioresXML == null) {
			documentosAnterioresXML = new ArrayList<>();
		}

		Element emit = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//emit");
		DocumentoAnteriorXML documentoAnteriorXML;
		documentoAnteriorXML = new DocumentoAnteriorXML();
		documentoAnteriorXML.setCnpj(getElementText(emit, "CNPJ"));
		// Calls the overridden getDiversos, which parses the XML again, and takes the access key
		// from the parent's parsing.
		documentoAnteriorXML.setChave(getDiversos().getChaveAcesso());
		documentosAnterioresXML.add(documentoAnteriorXML);
	}

	@Override
	public XmlNotaCompra.DiversosXmlCompra getDiversos() throws Exception {
		// Refreshes diversosCte from the parent on every call, then adds proPred on top.
		diversosCte = super.getDiversos();
		Element infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCTeNorm");
		if (infCTeNorm != null) {
			// infCarga is searched from the whole infCTe root, and only when an infCTeNorm element
			// exists.
			Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infCarga");
			if (infCarga != null) {
				diversosCte.prodPredominante = getElementText(infCarga, "proPred");
			}
		}
		return diversosCte;
	}

}
