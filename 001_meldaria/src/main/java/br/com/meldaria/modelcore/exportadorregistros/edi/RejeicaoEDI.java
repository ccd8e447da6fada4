/*
 * Carries one rejection's code and description between three forms. In XML they are CODREJEICAO
 * and DESCROCORRENCIA, in a result set CODREJ and DESCRREJ, and in a VO they are stored together
 * with the keys of the occurrence the rejection belongs to.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class RejeicaoEDI {
    private String descricaoOcorrencia;
    private String codRejeicao;

    public Element buildXML() throws Exception {
        Element rejeicao = new Element("REJEICAO");
        XMLUtils.addCDATAContentElementIfNotEmpty(rejeicao, "CODREJEICAO", codRejeicao);
        XMLUtils.addCDATAContentElementIfNotEmpty(rejeicao, "DESCROCORRENCIA", descricaoOcorrencia);

        return rejeicao;
    }

    public void loadFromElement(Element rejeicaoElement) throws Exception {
        this.codRejeicao = XMLUtils.getContentChildAsString(rejeicaoElement, "CODREJEICAO");
        this.descricaoOcorrencia = XMLUtils.getContentChildAsString(rejeicaoElement, "DESCROCORRENCIA");
    }

    public void loadFromResultSet(ResultSet rs) throws Exception {
        this.codRejeicao = rs.getString("CODREJ");
        this.descricaoOcorrencia = rs.getString("DESCRREJ");
    }

    /**
     * The parent keys are supplied by the caller. In persistVO they come from the occurrence
     * entity just created, so each call overwrites all five properties of the reused VO.
     */
    public void fillVO(DynamicVO rejeicaoVO, BigDecimal codigo, String codOcorrencia, BigDecimal sequencia) {
        rejeicaoVO.setProperty("CODREJ", codRejeicao);
        rejeicaoVO.setProperty("DESCRREJ", descricaoOcorrencia);
        rejeicaoVO.setProperty("CODIGO", codigo);
        rejeicaoVO.setProperty("CODOCORRENCIA", codOcorrencia);
        rejeicaoVO.setProperty("SEQUENCIA", sequencia);
    }
}
