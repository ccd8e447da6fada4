/*
 * Adapts the ABRASF 2.03 generator to the Deiss layout through hook overrides. It turns on
 * ValTotTributos, the replaced-RPS template and service-specific substitution, and uses
 * cancellation code "1" for substitution. Aliquota and ISS are sent when the incidence
 * municipality differs from the provider's, or when the provider is a Simples optant with ISS
 * withheld. The remove hook is exactly the negation of that rule. ItemListaServico is reformatted
 * only for companies in Indaiatuba.
 */
package br.com.meldaria.modelcore.comercial.nfse.deiss;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;

import org.jdom.Element;

public class GeradorXMLNfseDeiss extends GeradorXMLNfseAbrasf203 {
	
	

	public GeradorXMLNfseDeiss(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeDeissResourceLoarder.class;
	}
	
	@Override
	protected boolean enviarTagValTotTributos() {
		return true;
	}

	@Override
	protected String codigoCancelamentoSubstituicaoNfse() {
		return "1";
	}
	
	@Override
	protected boolean usarTemplateRpsSubstituido() {
		return true;
	}
	
	@Override
	protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
		// Defined as the negation of enviaAliquotaISS, so the two hooks can never both be true.
		return !enviaAliquotaISS(resumoServicos);
	}

	@Override
	protected boolean enviaAliquotaISS(ResumoServicos resumoServicos) throws Exception {
		Pessoa prestador = getDadosPrestador();
		// && binds tighter than ||. With the same municipality, an optant provider and ISS
		// withheld, the result is true; with the same municipality and a non-optant provider, it
		// is false.
		return !getCodMunicipioIncidencia(resumoServicos).equals(prestador.getEndereco().getCodigoMunicipio()) || getDadosPrestador().getOptanteSimples() && resumoServicos.isIssRetido();
	}

	@Override
	public boolean temServicoEspecificoSubstituicaoNfse() {
		return true;
	}
	
	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {

		String listaServico = resumoServicos.getItemLista();

		// Uses the company's fiscal city code, not the tomador's.
		final int codMunicipioIBGE = empresaVO.asInt("Cidade.CODMUNFIS");
		
		if (codMunicipioIBGE == MunicipioIBGE.INDAIATUBA.getValue()) {
			// "1.05.1" splits into three parts, but only the first two are rejoined, so the text
			// after a second dot is lost. A value with no dot is written unchanged.
			String[] listaServicoSplit = listaServico.split("\\.");
			if(listaServicoSplit.length > 1) {
				// The leading group goes through StringUtils.stringZero with width 2 before the
				// dot is restored.
				listaServicoSplit[0] = StringUtils.stringZero(listaServicoSplit[0], 2, false);
				listaServico = listaServicoSplit[0] + '.' + listaServicoSplit[1];
			}
		}

		setElementText(servicoElem, ".//ItemListaServico", listaServico);
	}

}
