/*
 * Reads a CT-e that refers to previous documents: the preferences for importing it, the issuer as
 * partner, and the list of previous documents, whose first entry is this CT-e itself. Preferences,
 * partner and the list are built once and cached in fields. getDiversos is recomputed on every
 * call, and the list builder also uses it to get the access key.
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
	 * Kept for the XPath lookups made in this class.
	 */
	private Element infElement;

	public CteXmlDocumentoAnterior(Element infElement, Element paramsCte) throws Exception {
		super(infElement, paramsCte);
		this.infElement = infElement;
	}

	/**
	 * Only the four DocAnterior-specific codes are read from preferenciasElem. A missing
	 * preferences element makes the call fail with the registered error CORE_E01986.
	 */
	@Override
	public CteXmlEmissaoPropria.PreferenciasCte getPreferencias() throws Exception {
		if (this.preferenciasCTe != null)
			return this.preferenciasCTe;
		this.preferenciasCTe = new CteXmlEmissaoPropria.PreferenciasCte();
		if (this.preferenciasElem == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01986",
					new Exception("Preferencias para importar CTe não informada."));
		this.preferenciasCTe.codTipNeg = getElementBigDecimal(this.preferenciasElem, "codTipNegDocAnterior");
		this.preferenciasCTe.codTopSubcontratacao = getElementBigDecimal(this.preferenciasElem,
				"codTopDocAnteriorSubContratacao");

		this.preferenciasCTe.codTopRedespacho = getElementBigDecimal(this.preferenciasElem,
				"codTopDocAnteriorRedespacho");

		this.preferenciasCTe.codTopRedespachoInter = getElementBigDecimal(this.preferenciasElem,
				"codTopDocAnteriorRedespachoInter");

		return this.preferenciasCTe;
	}

	/**
	 * The partner is the emit element, with CPF used when CNPJ is missing and the address taken
	 * from the enderEmit element beneath it.
	 */
	@Override
	public XmlNotaCompra.ParceiroXmlCompra getParceiro() throws Exception {
		if (this.parceiro != null)
			return this.parceiro;
		this.parceiro = new XmlNotaCompra.ParceiroXmlCompra();
		Element emit = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//emit");
		this.parceiro.cnpj = getElementText(emit, "CNPJ");
		if (this.parceiro.cnpj == null)
			this.parceiro.cnpj = getElementText(emit, "CPF");
		this.parceiro.ie = getElementText(emit, "IE");
		this.parceiro.nome = getElementText(emit, "xNome");
		Element enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(emit, ".//enderEmit");
		this.parceiro.logradouro = getElementText(enderecoEl, "xLgr");
		this.parceiro.nro = getElementText(enderecoEl, "nro");
		this.parceiro.bairro = getElementText(enderecoEl, "xBairro");
		this.parceiro.cMunicipio = getElementText(enderecoEl, "cMun");
		this.parceiro.xMunicipio = getElementText(enderecoEl, "xMun");
		this.parceiro.uf = getElementText(enderecoEl, "UF");
		this.parceiro.cep = getElementText(enderecoEl, "CEP");
		this.parceiro.cPais = getElementBigDecimal(enderecoEl, "cPais");
		this.parceiro.xPais = getElementText(enderecoEl, "xPais");
		this.parceiro.fone = getElementText(enderecoEl, "fone");
		return this.parceiro;
	}

	public List<DocumentoAnteriorXML> getDocumentosAnterioresXML() throws Exception {
		if (this.documentosAnterioresXML != null)
			return this.documentosAnterioresXML;
		this.documentosAnterioresXML = new ArrayList<>();

		// The CT-e itself is added before any emiDocAnt entry, so the built list always holds at
		// least that entry.
		buildCteOrigemComoDocAnterior(this.documentosAnterioresXML);

		Collection<Element> docAnts = XMLUtils.SimpleXPath.selectNodes(this.infElement, ".//emiDocAnt");
		if ((docAnts != null) && (!docAnts.isEmpty()))
			for (Element docAnt : docAnts) {
				// An emiDocAnt entry without idDocAntEle adds nothing. The key comes from chave,
				// falling back to chCTe, and the CNPJ comes from the emiDocAnt element itself.
				Element idDocAntEle = XMLUtils.SimpleXPath.selectSingleNode(docAnt, ".//idDocAntEle");
				if (idDocAntEle != null) {
					DocumentoAnteriorXML docAnteriorXML = new DocumentoAnteriorXML();
					String chave = getElementText(idDocAntEle, "chave");
					if (chave == null)
						chave = getElementText(idDocAntEle, "chCTe");
					docAnteriorXML.setCnpj(getElementText(docAnt, "CNPJ"));
					docAnteriorXML.setChave(chave);
					this.documentosAnterioresXML.add(docAnteriorXML);
				}
			}
		return this.documentosAnterioresXML;
	}

	private void buildCteOrigemComoDocAnterior(List<DocumentoAnteriorXML> documentosAnterioresXML) throws Exception {
		if (documentosAnterioresXML == null)
			documentosAnterioresXML = new ArrayList<>();
		Element emit = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//emit");
		DocumentoAnteriorXML documentoAnteriorXML = new DocumentoAnteriorXML();
		documentoAnteriorXML.setCnpj(getElementText(emit, "CNPJ"));
		// getDiversos supplies the access key, which also reruns its infCarga lookup.
		documentoAnteriorXML.setChave(getDiversos().getChaveAcesso());
		documentosAnterioresXML.add(documentoAnteriorXML);
	}

	@Override
	public XmlNotaCompra.DiversosXmlCompra getDiversos() throws Exception {
		// The result is not cached here: each call takes the parent's result and sets
		// prodPredominante from proPred, but only when infCTeNorm is present. infCarga is searched
		// under infElement, not under infCTeNorm.
		this.diversosCte = super.getDiversos();
		Element infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//infCTeNorm");
		if (infCTeNorm != null) {
			Element infCarga = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//infCarga");
			if (infCarga != null)
				this.diversosCte.prodPredominante = getElementText(infCarga, "proPred");
		}
		return this.diversosCte;
	}
}
