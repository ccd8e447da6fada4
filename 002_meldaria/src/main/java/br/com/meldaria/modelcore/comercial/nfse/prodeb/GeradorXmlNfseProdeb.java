/*
 * Adapts the Abrasf 2.01 NFSe XML generator to the Prodeb layout. The base class builds each RPS
 * and calls these overrides to pick the schema loader, set the RPS Id, decide which tags to drop
 * and reformat the service item code. The decisions read the inherited indiceRps and empresaVO and
 * the service summary passed in.
 */
package br.com.meldaria.modelcore.comercial.nfse.prodeb;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;

import org.jdom.Element;

/**
 * Gerador de XML para NFSe no padrão Prodeb.
 *
 */
public class GeradorXmlNfseProdeb extends GeradorXMLNfseAbrasf201 {

    public GeradorXmlNfseProdeb(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeProdebResourceLoader.class;
    }

    @Override
	protected void setIdAttributeId(Element rpsElem) {
		Element infDeclaracaoPrestacaoServico = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico");
		// The Id is "rps" followed directly by the RPS index, so index 3 gives "rps3". The ".//"
		// lookup finds InfDeclaracaoPrestacaoServico at any depth.
		infDeclaracaoPrestacaoServico.setAttribute("Id", "rps"+String.valueOf(indiceRps));		
	}
    
    @Override
    protected boolean validaRegimeEspecialTributacao() {
        return false;
    }

    @Override
    protected void preencherConstrucaoCivil(Element rpsElem) {
        // No construction data is written here; the ConstrucaoCivil element is removed instead.
        XMLUtils.removeChildIgnoringNameSpace(rpsElem, "ConstrucaoCivil");
    }

    @Override
    protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
        // && binds tighter than ||, so the tags stay when the provider is a Simples optant with
        // retained ISS, or when the provider's city code differs from the incidence municipality.
        boolean gerarTag = getDadosPrestador().getOptanteSimples() && resumoServicos.isIssRetido()
                || !StringUtils.getEmptyAsNull(empresaVO.asInt("Cidade.CODMUNFIS")).equals(StringUtils.getEmptyAsNull(getCodMunicipioIncidencia(resumoServicos)));
        return !gerarTag;
    }

    @Override
    protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
        return true;
    }

    protected boolean itemListaSemPonto(ResumoServicos resumoServicos){
        return true;
    }

    @Override
    protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // Dots are stripped and the code is left-padded with zeros to five characters, so "1.05"
        // becomes "105" and then "00105".
        setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista().replace(".",""),5,'0'));
    }

    @Override
    protected void resolverMunicipioIncidencia(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        String municipioIncidencia = getCodMunicipioIncidencia(resumoServicos);
        String municipioPrestador = String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));
        // MunicipioIncidencia is written only for exigibility codes "1", "6" or "7" and only when
        // it differs from the provider's city; otherwise the tag is removed.
        if (Arrays.asList("1", "6", "7").contains(getNaturezaOperacaoExigibilidade()) && !municipioPrestador.equals(municipioIncidencia)) {
            setElementText(servicoElem, "MunicipioIncidencia", municipioIncidencia);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "MunicipioIncidencia");
        }
    }

}
