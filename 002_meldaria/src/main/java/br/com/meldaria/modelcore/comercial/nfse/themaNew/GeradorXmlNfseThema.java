/*
 * Tunes ABRASF 1.00 generation for the Thema layout by overriding hooks of
 * GeradorXmlNfseAbrasf100. It drops the country code and municipal taxation code tags and skips
 * the nature and exigibility check. It renames the construction tag and writes a lowercase id on
 * InfRps. The rate format and ISS value removal depend on the company's city code,
 * Cidade.CODMUNFIS, from empresaVO. Together with paramMunicipiosAliquotaDecimal4 and the SIMPLES
 * flag, that code decides how the rate is shown and whether ValorIss stays.
 */
package br.com.meldaria.modelcore.comercial.nfse.themaNew;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jdom.Element;

public class GeradorXmlNfseThema extends GeradorXmlNfseAbrasf100 {
    public GeradorXmlNfseThema(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeThemaNewResourceLoarder.class;
    }

    @Override
    protected boolean temTagCodigoPais() {
        return false;
    }

    @Override
    protected String construcaoCivilTagName() {
        // Returns this exact tag name for the construction block.
        return "ContrucaoCivil";
    }

    @Override
    protected boolean validaNaturezaOperacaoExigibilidade() {
        return false;
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfRps");
        // Example: indiceRps 1 gives id "rps:1".
        infRpsElem.setAttribute("id", "rps:" + indiceRps);
    }

    @Override
    protected boolean removeCodigoTributacaoMunicipio() {
        return true;
    }

    @Override
    protected DecimalFormat getDecimalFormatAliquota() {
        // Four decimals apply to Passo Fundo, Cachoeirinha, or any code found as a substring of
        // paramMunicipiosAliquotaDecimal4. A rate of 2.5 then shows as "2.5000" instead of "2.50".
        // The en-US symbols keep the dot as the decimal separator.
        int municipio = empresaVO.asInt("Cidade.CODMUNFIS");

        if (MunicipioIBGE.PASSO_FUNDO.getValue() == municipio || MunicipioIBGE.CACHOEIRINHA.getValue() == municipio
                || (StringUtils.isNotEmpty(paramMunicipiosAliquotaDecimal4) && paramMunicipiosAliquotaDecimal4.contains(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")))))
            decFormatAliq = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))); // quatro decimais para a aliquota
        else
            decFormatAliq = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US"))); // dois decimais para a aliquota
        // Returns the decFormatAliq field, which is rebuilt on every call.
        return decFormatAliq;
    }

    @Override
    protected boolean removeValorIss(ResumoServicos resumoServicos) {
        // ValorIss is removed only for companies in Passo Fundo that are flagged SIMPLES.
        if (MunicipioIBGE.PASSO_FUNDO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") && empresaVO.asBoolean("SIMPLES")) {
            return true;
        }
        return false;
    }
}
