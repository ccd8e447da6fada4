/*
 * Adjusts the ABRASF 1.00 generator for São José dos Campos. Each override first lets the
 * superclass fill its part, then edits the result. It zeroes ValorIss for Simples companies
 * without retention, removes CodigoCnae, formats rates with a point separator and suppresses the
 * country code tag.
 */
package br.com.meldaria.modelcore.comercial.nfse.saojosedoscampos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jdom.Element;

/**
 *         Essa classe contem regras específicas de geração de xml feita para atender São Jose dos Campos.
 */
public class GeradorXMLNFSeSaoJoseDosCampos extends GeradorXmlNfseAbrasf100 {

    public GeradorXMLNFSeSaoJoseDosCampos(DynamicVO cabVO) {
        super(cabVO);
    }
    
    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSaoJoseDosCamposResourceLoarder.class;
    }
    
    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // The superclass must run first so the Valores element and its ValorIss exist before being
        // overwritten.
        super.preencherValores(servicoElem, resumoServicos);
        
        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

        // A Simples company without retained ISS always sends zero, formatted with the inherited
        // value format.
        if (empresaVO.asBoolean("SIMPLES") && !resumoServicos.isIssRetido()) {
            setElementText(valoresElem, "ValorIss", getDecimalFormatValor().format(0));
        }
    }
    
    @Override
    protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherServico(rpsElem, resumoServicos);
        
        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
        // CodigoCnae is removed after the superclass has filled the service node, so its value
        // never reaches the XML.
        XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoCnae");
    }
    
    @Override
    protected DecimalFormat getDecimalFormatAliquota() {
        // Rebuilt on each call and stored in the inherited decFormatAliq. The US symbols make the
        // separator a point, so 2.5 gives "2.50".
        decFormatAliq = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
        return decFormatAliq;
    }
    
    @Override
    protected boolean temTagCodigoPais() {
        return false;
    }
    
}
