/*
 * Configures the GeradorXmlNfseAbrasf100 generator for the Metropolis layout through its hooks.
 * The CodigoPais tag is turned off, the dot in the service item is kept, and the ISS value is
 * removed when ISS is withheld. The service item code gets zero padding only for providers in
 * Lauro de Freitas.
 */
package br.com.meldaria.modelcore.comercial.nfse.metropolis;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;

import org.jdom.Element;

public class GeradorXMLNfseMetropolis extends GeradorXmlNfseAbrasf100 {

	public GeradorXMLNfseMetropolis(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeMetropolisResourceLoarder.class;
	}

	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}

	@Override
	protected boolean removerPontoListaServico() {
		return false;
	}

	/**
	 * Returns true only when ISS is withheld, so a non-withheld ISS keeps its value tag.
	 */
	@Override
	protected boolean removeValorIss(ResumoServicos resumoServicos) {
		if (resumoServicos.isIssRetido()) {
			return true;
		}
		return false;
	}

	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// A null item becomes empty text, so indexOf below never sees null.
		String itemLista = StringUtils.getNullAsEmpty(resumoServicos.getItemLista());
		// stringZero gets length 5 when the item contains a dot and 4 when it does not, leaving
		// room for the dot.
		if (this.codMunicipioPrestador() == MunicipioIBGE.LAURO_DE_FREITAS.getValue()) {
			itemLista = StringUtils.stringZero(itemLista, itemLista.indexOf('.') >= 0 ? 5 : 4, false);
		}
		// This class returns false here, so the dot is removed only if a subclass overrides
		// removerPontoListaServico.
		if (removerPontoListaServico()) {
			itemLista = itemLista.replace(".", "");
		}
		setElementText(servicoElem, ".//ItemListaServico", itemLista);
	}

}
