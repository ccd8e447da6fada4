// Replacement for br.com.meldaria.nfe.NFeServiceReturn (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import br.com.meldaria.nfe.command.NFeWebServiceManager;

/**
 * What a call of SanNFe gives back: the answer element (of the tax authority, or the signed or
 * checked document), the signed XML when the call signed, and details of the call.
 */
public class NFeServiceReturn {

	private final Element element;
	private final Document xmlSigned;
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private boolean resultadoCacheado;
	private NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido configuracaoPrevencaoUsoIndevido;

	public NFeServiceReturn(Element element, Document xmlSigned) {
		this.element = element;
		this.xmlSigned = xmlSigned;
	}

	public Element getElement() {
		return element;
	}

	public Document getXmlSigned() {
		return xmlSigned;
	}

	/**
	 * Details of the call, such as "servico.uf.acessado" and "servico.url".
	 */
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void putParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/** True when the answer is a repeat of an earlier one (see ConfiguracaoPrevencaoUsoIndevido). */
	public boolean isResultadoCacheado() {
		return resultadoCacheado;
	}

	void setResultadoCacheado(boolean resultadoCacheado) {
		this.resultadoCacheado = resultadoCacheado;
	}

	public NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido getConfiguracaoPrevencaoUsoIndevido() {
		return configuracaoPrevencaoUsoIndevido;
	}

	void setConfiguracaoPrevencaoUsoIndevido(NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido c) {
		this.configuracaoPrevencaoUsoIndevido = c;
	}
}
