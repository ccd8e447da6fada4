/*
 * Adapts the Abrasf 2.03 NFSe XML generator to a Pronim layout by letting the base build each part
 * of the RPS and then editing it. preencheDadosRPS, preencherValores and preencherServico each
 * call super first, then remove or rewrite elements in the produced tree. Extra rules apply when
 * the issuing company's city code equals Mirassol's; that code is read once into the municipio
 * field.
 */
package br.com.meldaria.modelcore.comercial.nfse.pronim2new;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;

/**
 * @category NFS@Pronim
 *
 */
public class GeradorXmlNfsePronimNew extends GeradorXMLNfseAbrasf203 {

    /**
     * Field initializers run after super(cabVO) returns, so empresaVO must already be populated by
     * the base constructor when this line reads it.
     */
    int municipio = empresaVO.asInt("Cidade.CODMUNFIS");

    @Override
    protected Class getClassResourceLoarder() {
        return NFSePronim2NewResourceLoarder.class;
    }

    public GeradorXmlNfsePronimNew(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected boolean removeCodigoPais(Pessoa tomador) {
        // CodigoPais is kept only when the tomador's municipality code is exactly "9999999"; any
        // other code, including null, drops it.
        return !"9999999".equals(tomador.getEndereco().getCodigoMunicipio());
    }

    @Override
    protected boolean enviarTagValTotTributos() {
        return false;
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        super.preencheDadosRPS(jdbc, xmlDoc);

        Element rootElem = xmlDoc.getRootElement();
        Element rpsElem = getRpsElement(rootElem);
        Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");
        // This runs after super, so it acts on the RPS as the base left it.
        XMLUtils.removeChildIgnoringNameSpace(infDeclaracaoElem, "RegimeEspecialTributacao");

    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherValores(servicoElem, resumoServicos);
        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
        // ValorIss is dropped when the ISS is zero or negative, for example 0.0.
        if (resumoServicos.getValorISS() <= 0) {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
        }
    }

    @Override
    public boolean temServicoEspecificoSubstituicaoNfse() {
        return true;
    }

    @Override
    protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherServico(rpsElem, resumoServicos);
        // A missing CODCIDPREST reads as zero, and zero skips the city lookup below.
        final BigDecimal codCidPrest = cabVO.asBigDecimalOrZero("CODCIDPREST");
        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
        if (MunicipioIBGE.MIRASSOL.getValue() == municipio && !BigDecimal.ZERO.equals(codCidPrest)) {
            // The service city is looked up by primary key in Cidade. Its CODMUNFIS then replaces
            // the CodigoMunicipio text.
            DynamicVO codCidadePrestacaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Cidade", new Object[]{codCidPrest});
            setElementText(servicoElem, ".//CodigoMunicipio", String.valueOf(codCidadePrestacaoVO.asBigDecimal("CODMUNFIS")));
        }
        if (empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.MIRASSOL.getValue()) {
            // Here the item code is padded as is, without removing dots, so "702" becomes "00702".
            setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista(), 5, '0'));
        }

    }

    @Override
    protected boolean enviaAliquotaISS(ResumoServicos resumoServicos) throws Exception {
        // The ISS rate is sent only when ISS is retained.
        return resumoServicos.isIssRetido() ? true : false;
    }

    @Override
    protected boolean removeValorIssRetido(ResumoServicos resumoServicos) {
        return true;
    }

}
