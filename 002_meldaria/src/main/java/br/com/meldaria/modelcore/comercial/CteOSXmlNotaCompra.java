/*
 * Builds the company data for a CT-e OS from its toma element, reusing the parsing helpers
 * inherited from CteXmlNotaCompra.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class CteOSXmlNotaCompra extends CteXmlNotaCompra {
	public CteOSXmlNotaCompra(Element infElement, Element paramsCte) throws Exception {
		super(infElement, paramsCte);
	}

	/**
	 * The result is cached in empresa, so later calls return the same object. Without a toma
	 * element an empty EmpresaXmlCompra is cached and returned. CPF is used when CNPJ is missing,
	 * and the address comes from the first enderToma found anywhere under infElement.
	 */
	@Override
	public XmlNotaCompra.EmpresaXmlCompra getEmpresa() throws Exception {
		if (this.empresa != null)
			return this.empresa;
		this.empresa = new XmlNotaCompra.EmpresaXmlCompra();
		Element toma = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//toma");
		if (toma != null) {
			this.empresa.cnpj = getElementText(toma, "CNPJ");
			if (this.empresa.cnpj == null)
				this.empresa.cnpj = getElementText(toma, "CPF");
			this.empresa.ie = getElementText(toma, "IE");
			this.empresa.nome = getElementText(toma, "xNome");
			Element enderecoEl = XMLUtils.SimpleXPath.selectSingleNode(this.infElement, ".//enderToma");
			this.empresa.logradouro = getElementText(enderecoEl, "xLgr");
			this.empresa.nro = getElementText(enderecoEl, "nro");
			this.empresa.bairro = getElementText(enderecoEl, "xBairro");
			this.empresa.cMunicipio = getElementText(enderecoEl, "cMun");
			this.empresa.xMunicipio = getElementText(enderecoEl, "xMun");
			this.empresa.uf = getElementText(enderecoEl, "UF");
			this.empresa.cep = getElementText(enderecoEl, "CEP");
			this.empresa.cPais = getElementBigDecimal(enderecoEl, "cPais");
			this.empresa.xPais = getElementText(enderecoEl, "xPais");
			this.empresa.fone = getElementText(enderecoEl, "fone");
			// When the address has no phone and ehCte is set, the first fone element under toma is
			// checked for a child named fone.
			if ((this.ehCte) && (this.empresa.fone == null)) {
				Element foneElem = XMLUtils.SimpleXPath.selectSingleNode(toma, ".//fone");
				if (foneElem != null)
					this.empresa.fone = getElementText(foneElem, "fone");
			}
		}
		return this.empresa;
	}
}
