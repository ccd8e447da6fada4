/*
 * ColunaRemessaEDI holds one column of a remittance layout: sequence, field, size, type and
 * decimal count. It is loaded from an XML COLUNA element or from the current row of a ResultSet.
 * It is written back either as XML or into a DynamicVO, where the layout code and module supplied
 * by the caller are added.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class ColunaRemessaEDI {

    private BigDecimal sequencia;
    private String campo;
    private BigDecimal tamanho;
    private String tipo;
    private BigDecimal quantidadeDecimais;

    public  Element buildXML() throws Exception{
        Element coluna = new Element("COLUNA");
        // The numeric and type values become attributes of COLUNA, while CAMPO becomes a CDATA
        // child element.
        XMLUtils.setAttibuteValueIfNotEmpty(coluna, "SEQUENCIA", sequencia);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"TAMANHO",tamanho);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"TIPO",tipo);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"QTDDEC",quantidadeDecimais);
        XMLUtils.addCDATAContentElementIfNotEmpty(coluna,"CAMPO",campo);
        return coluna;
    }

    public void loadFromElement(Element colunaElement) throws Exception {
        campo = XMLUtils.getContentChildAsString(colunaElement,"CAMPO");
        tipo = XMLUtils.getAttributeAsString(colunaElement, "TIPO");
        // Only SEQUENCIA is required; a missing TIPO, TAMANHO, QTDDEC or CAMPO is read as an
        // absent value rather than an error.
        sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "SEQUENCIA");
        tamanho = XMLUtils.getAttributeAsBigDecimal(colunaElement, "TAMANHO");
        quantidadeDecimais = XMLUtils.getAttributeAsBigDecimal(colunaElement, "QTDDEC");
    }

    public void loadFromResultSet(ResultSet rs) throws Exception {
        campo = rs.getString("CAMPO");
        sequencia = rs.getBigDecimal("SEQUENCIA");
        tamanho = rs.getBigDecimal("TAMANHO");
        tipo = rs.getString("TIPO");
        quantidadeDecimais = rs.getBigDecimal("QTDDEC");
    }

    /**
     * modulo and codigo are not kept on the column; the caller supplies them for each VO.
     */
    public void fillVO(DynamicVO colVO, String modulo, BigDecimal codigo) {
        colVO.setProperty("CODIGO",codigo);
        colVO.setProperty("CAMPO",campo);
        colVO.setProperty("MODULO",modulo);
        colVO.setProperty("SEQUENCIA",sequencia);
        colVO.setProperty("TAMANHO",tamanho);
        colVO.setProperty("TIPO",tipo);
        colVO.setProperty("QTDDEC",quantidadeDecimais);
    }

}
