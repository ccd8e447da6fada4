/*
 * ColunaRetornoEDI holds one column of a return layout: name, value id, sequence, start and end
 * positions, decimal count, a line-id flag and a list of OcorrenciaRetornoEDI. It is filled either
 * from an XML COLUNA element or from a database row, and it is written back out either as XML
 * through buildXML or into a DynamicVO through fillVO. Occurrences come from nested OCORRENCIAS
 * elements on the XML path. On the database path they come from addIfExistsOcorrencias, which
 * filters by this column's sequence, so loadFromResultSet has to run first.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ColunaRetornoEDI {

    private String nome;
    private String idValor;
    private BigDecimal sequencia;
    private BigDecimal posIni;
    private BigDecimal posFim;
    private BigDecimal qtdDec;
    /**
     * Kept as a boolean but exchanged as "S"/"N"; any other text, including a missing value, loads
     * as false.
     */
    private boolean idLinha;
    public List<OcorrenciaRetornoEDI> getOcorrencias() {
        return ocorrencias;
    }

    /**
     * Both loaders append to this list and never clear it, so loading the same instance twice
     * duplicates occurrences; getOcorrencias hands out this same list.
     */
    private List<OcorrenciaRetornoEDI> ocorrencias = new ArrayList();

    public  Element buildXML() throws Exception{
        Element coluna = new Element("COLUNA");
        XMLUtils.addCDATAContentElementIfNotEmpty(coluna,"NOME",nome);
        XMLUtils.addCDATAContentElementIfNotEmpty(coluna,"IDVALOR",idValor);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"SEQUENCIA",sequencia);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"POSINI",posIni);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"POSFIM",posFim);
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"QTDDEC",qtdDec);
        // The flag is written as "S" or "N", so a false flag is emitted as "N" rather than being
        // dropped.
        XMLUtils.setAttibuteValueIfNotEmpty(coluna,"IDLINHA",idLinha?"S":"N");

        // Elemento filho OCORRENCIAS (opcional)
        if (!ocorrencias.isEmpty()) {
            Element ocorrenciaElem = new Element("OCORRENCIAS");
            for (OcorrenciaRetornoEDI ocorrencia : ocorrencias) {
                ocorrenciaElem.addContent(ocorrencia.buildXML());
            }
            coluna.addContent(ocorrenciaElem);
        }

        return coluna;
    }

    public void loadFromElement(Element colunaElement) throws Exception {
        nome = XMLUtils.getContentChildAsString(colunaElement,"NOME");
        idValor = XMLUtils.getContentChildAsString(colunaElement,"IDVALOR");
        // SEQUENCIA, POSINI and POSFIM are read as required attributes, while QTDDEC, IDLINHA,
        // NOME and IDVALOR are read as optional.
        sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "SEQUENCIA");
        posIni = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "POSINI");
        posFim = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "POSFIM");
        qtdDec = XMLUtils.getAttributeAsBigDecimal(colunaElement, "QTDDEC");
        idLinha = "S".equals(XMLUtils.getAttributeAsString(colunaElement, "IDLINHA"));

        if (colunaElement.getChild("OCORRENCIAS") != null) {
            // Every child of OCORRENCIAS is cast to Element and loaded as an occurrence, whatever
            // its tag name.
            Iterator iterator = colunaElement.getChild("OCORRENCIAS").getChildren().iterator();
            while (iterator.hasNext()) {
                Element ocorrenciasElem = (Element) iterator.next();
                OcorrenciaRetornoEDI ocorrencias = new OcorrenciaRetornoEDI();
                ocorrencias.loadFromElement(ocorrenciasElem);
                this.ocorrencias.add(ocorrencias);
            }
        }
    }

    /**
     * Reads the row the cursor is already on and does not move it; occurrences are loaded
     * separately by addIfExistsOcorrencias.
     */
    public void loadFromResultSet(ResultSet rs) throws Exception {
        nome = rs.getString("NOME");
        idValor = rs.getString("IDVALOR");
        sequencia = rs.getBigDecimal("SEQUENCIA");
        posIni = rs.getBigDecimal("POSINI");
        posFim = rs.getBigDecimal("POSFIM");
        qtdDec = rs.getBigDecimal("QTDDEC");
        idLinha = "S".equals(rs.getString("IDLINHA"));
    }

    /**
     * cod is the owning layout's code and is written as CODIGO next to the column's own fields.
     */
    public void fillVO(DynamicVO colVO,BigDecimal cod) {
        colVO.setProperty("CODIGO",cod);
        colVO.setProperty("NOME",nome);
        colVO.setProperty("IDVALOR",idValor);
        colVO.setProperty("SEQUENCIA",sequencia);
        colVO.setProperty("POSINI",posIni);
        colVO.setProperty("POSFIM",posFim);
        colVO.setProperty("QTDDEC",qtdDec);
        colVO.setProperty("IDLINHA",idLinha?"S":"N");
    }

    /**
     * The "queryOcorrencias" entry is present only in the map built for return layouts, so for any
     * other map this method does nothing. Each row found for CODIGO and this column's SEQUENCIA
     * becomes an occurrence, and that occurrence then loads its own rejection data from the same
     * shared map.
     */
    public void addIfExistsOcorrencias(Map<String, NativeSql> queries, BigDecimal codigo) throws Exception {

        NativeSql queryOcorrencias = (NativeSql)queries.get("queryOcorrencias");
        if(queryOcorrencias != null) {
            // The NativeSql object is shared by every column, so both parameters are bound again
            // before each run.
            queryOcorrencias.setNamedParameter("CODIGO",codigo);
            queryOcorrencias.setNamedParameter("SEQUENCIA",sequencia);

            ResultSet rsOcorrencias = queryOcorrencias.executeQuery();
            while(rsOcorrencias.next()) {
                OcorrenciaRetornoEDI ocorrencia = new OcorrenciaRetornoEDI();
                ocorrencia.loadFromResultSet(rsOcorrencias);
                ocorrencia.addIfExistsRejeicao(queries, codigo, sequencia);
                ocorrencias.add(ocorrencia);
            }
            rsOcorrencias.close();
        }

    }
}
