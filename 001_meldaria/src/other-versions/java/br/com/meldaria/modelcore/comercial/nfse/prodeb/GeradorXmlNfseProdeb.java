/*
 * Adapts the ABRASF 2.01 generator through its overridable hooks. It sets its own Id on the
 * declaration node and drops ConstrucaoCivil. It always removes the tax code, and removes the ISS
 * rate and value based on the provider's Simples status. The service item is zero-padded, and
 * MunicipioIncidencia is kept only for certain natures served outside the provider's city.
 */
package br.com.meldaria.modelcore.comercial.nfse.prodeb;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;

import org.jdom.Element;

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
        // The Id combines "rps" with the current indiceRps, so index 3 gives "rps3".
        infDeclaracaoPrestacaoServico.setAttribute("Id", "rps" + String.valueOf(indiceRps));
    }
    
    @Override
    protected boolean validaRegimeEspecialTributacao() {
        return false;
    }
    
    @Override
    protected void preencherConstrucaoCivil(Element rpsElem) {
        XMLUtils.removeChildIgnoringNameSpace(rpsElem, "ConstrucaoCivil");
    }
    
    @Override
    protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
        // Answers true when the provider is not a Simples optant, so the answer follows
        // getDadosPrestador on each call.
        return !getDadosPrestador().getOptanteSimples();
    }
    
    @Override
    protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
        return true;
    }
    
    protected boolean itemListaSemPonto(ResumoServicos resumoServicos) {
        return true;
    }
    
    @Override
    protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // Dots are removed and the result is left-padded with zeros to five characters, so "1.01"
        // becomes "101" and then "00101".
        setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista().replace(".", ""), 5, '0'));
    }
    
    @Override
    protected void resolverMunicipioIncidencia(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        String municipioIncidencia = getCodMunicipioIncidencia(resumoServicos);
        String municipioPrestador = String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));
        
        // The incidence tag is kept only for nature codes "1", "6" or "7" when the incidence
        // municipality differs from the company's own CODMUNFIS. Otherwise it is removed from the
        // service element.
        if (Arrays.asList("1", "6", "7").contains(getNaturezaOperacaoExigibilidade()) && !municipioPrestador.equals(municipioIncidencia)) {
            setElementText(servicoElem, "MunicipioIncidencia", municipioIncidencia);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "MunicipioIncidencia");
        }
    }
    
}
