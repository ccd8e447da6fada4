/*
 * Adapts the Abrasf 1.00 NFSe XML generator to the Publica layout. Most overrides answer flag
 * questions asked by the base class. preencheDadosRPS, preencherServico and
 * preencherEnderedoTomador call super first, then trim or overwrite elements in the RPS it built.
 * Aliquots use their own lazily cached number format.
 */
package br.com.meldaria.modelcore.comercial.nfse.publicanew;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Gerador de XML para NFSe no padrão Publica.
 *
 */
public class GeradorXMLNFSePublicaNew extends GeradorXmlNfseAbrasf100 {

    public GeradorXMLNFSePublicaNew(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfRps");
        // The id is "rps:" plus the index, so index 2 gives "rps:2".
        infRpsElem.setAttribute("id", "rps:" + indiceRps);
    }
    
    @Override
    protected boolean validaNaturezaOperacaoExigibilidade() {
    	return false;
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        super.preencheDadosRPS(jdbc, xmlDoc);

        Element rootElem = xmlDoc.getRootElement();
        Element rpsElem = getRpsElement(rootElem);
        Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfRps");
        // CondicaoPagamento is removed. Competencia is then set from DTNEG with pattern yyyy-MM,
        // which keeps only year and month and drops the day and time.
        XMLUtils.removeChildIgnoringNameSpace(infRpsElem, "CondicaoPagamento");
        setElementText(infRpsElem, "Competencia", new SimpleDateFormat("yyyy-MM").format(cabVO.asTimestamp("DTNEG")));
    }

    @Override
    protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherServico(rpsElem, resumoServicos);
        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
        // Both tags are removed after super, so the Servico output from the base is pruned for
        // this layout.
        XMLUtils.removeChildIgnoringNameSpace(servicoElem, "InformacoesComplementares");
        XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
    }

    @Override
    protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        super.preencherEnderedoTomador(tomadorElem, tomador);
        Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco");
        Endereco endereco = tomador.getEndereco();
        // Municipio is overwritten with the address's municipality after super has written the
        // rest of the address.
        setElementText(enderecoElem, "Municipio", endereco.getMunicipio());
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSePublicaNewResourceLoader.class;
    }

    @Override
    protected boolean temRegimeEspecial() {
        return false;
    }

    @Override
    protected boolean temCodigoCnae() {
        return false;
    }

    @Override
    protected boolean temCodigoTributacaoMunicipio() {
        return false;
    }

    @Override
    protected DecimalFormat getDecimalFormatAliquota() {
        // The format is built once and cached in decFormatAliq. US symbols force a dot separator,
        // and the pattern gives four decimals, so 0.05 becomes "0.0500" and 2 becomes "2.0000".
        if (decFormatAliq == null) {
            decFormatAliq = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
        }
        return decFormatAliq;
    }

}
