/*
 * Sets up ABRASF 1.00 NFS-e XML generation for one provider by overriding hooks of
 * GeradorXmlNfseAbrasf100. It returns this package's empty interface as the resource loader class
 * and lists the accepted special regimes. It turns off division of the rate by 100 and the country
 * code tag, and strips dots from the service list item. The one step that depends on data fills or
 * removes the replaced-RPS block, based on the header VO's NUNOTASUB.
 */
package br.com.meldaria.modelcore.comercial.nfse.speedgov;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class GeradorXMLNFSeSpeedGov extends GeradorXmlNfseAbrasf100 {
    public GeradorXMLNFSeSpeedGov(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSpeedGovResourceLoader.class;
    }

    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos() {
        return Arrays.asList(RegimeEspecial.MICROEMPRESA_MUNICIPAL, RegimeEspecial.ESTIMATIVA,
                RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS, RegimeEspecial.COOPERATIVA);
    }

    @Override
    protected boolean divideValorAliquotaPor100() {
        return false;
    }

    @Override
    protected void resolverRpsSubstituido(Element rpsElem) throws Exception {
        BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
        // Only a value equal to BigDecimal.ZERO marks the note as not replacing another.
        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);

        // The lookup runs even when the note replaces nothing; its result is ignored in that case.
        GeradorXmlNfse.IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);

        // The block is removed when there is nothing to replace or the lookup found no RPS.
        // Otherwise its Numero, Serie and Tipo are filled from the lookup, with Numero taking the
        // NFS-e number.
        if (!ehNotaSubstituta || rpsSubstituido == null) {
            removerRpsSubstituido(rpsElem);
        } else {
            setElementText(rpsElem, ".//RpsSubstituido/Numero", rpsSubstituido.getNumeroNFSe());
            setElementText(rpsElem, ".//RpsSubstituido/Serie", rpsSubstituido.getSerie());
            setElementText(rpsElem, ".//RpsSubstituido/Tipo", rpsSubstituido.getTipo());
        }
    }

    @Override
    protected boolean temTagCodigoPais() {
        return false;
    }

    @Override
    protected boolean removerPontoListaServico() {
        return true;
    }

    @Override
    protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // removerPontoListaServico returns true here, so an item such as 14.01 is written as 1401.
        // The else branch runs only if a subclass makes that hook return false.
        if (removerPontoListaServico())
            setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
        else
            setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista());
    }

}
