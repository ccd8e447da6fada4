/*
 * Adapts the GeradorXMLNfseAbrasf202 generator to this provider by overriding the base class's
 * hook methods. It loads the GerarNfseEnvio template through its own resource-loader type and
 * removes CodigoPais from the service element. It tags each declaration with an Id built from the
 * RPS index and writes the company's NFS-e token into the Prestador and substitution blocks. The
 * cancellation code is fixed at "1", and substitution uses its own template and service.
 */
package br.com.meldaria.modelcore.comercial.nfse.avmb;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeAvmb extends GeradorXMLNfseAbrasf202 {

    public GeradorXMLNFSeAvmb(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeAvmbResourceLoarder.class;
    }
    
    @Override
    protected Document getTemplateRPS()  throws Exception{
    	return this.getTemplate("NFSe-template-GerarNfseEnvio.xml");
    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherValores(servicoElem, resumoServicos);
    }

    @Override
    protected boolean removeCodigoPais() {
        return true;
    }
    

    @Override
    protected void resolverCodigoPais(Element servicoElem) throws Exception {
        XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        // Sets Id on the first InfDeclaracaoPrestacaoServico found at any depth; for example,
        // indiceRps 3 gives Id "rps3".
        XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico").setAttribute("Id", "rps"+String.valueOf(indiceRps));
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
    public boolean temServicoEspecificoSubstituicaoNfse() {
        return true;
    }

    @Override
    protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
        super.preencherPrestador(rpsElem, prestador);
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");
        // Runs after the base fill so that the Prestador element already exists, then adds the
        // token taken from the TOKENNFSE column.
        setElementText(prestadorElem, "Token", empresaFinanceiroVO.asString("TOKENNFSE"));
    }

    @Override
    protected void preencherIdentificacaoSubstituicao(Element subElem) throws Exception {
        super.preencherIdentificacaoSubstituicao(subElem);
        // Writes the same token under IdentificacaoNfse, after the base class has filled the
        // substitution block.
        setElementText(subElem, ".//IdentificacaoNfse/Token", empresaFinanceiroVO.asString("TOKENNFSE"));
    }
}
