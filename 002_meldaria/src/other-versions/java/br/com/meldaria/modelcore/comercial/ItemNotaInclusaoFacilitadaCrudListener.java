/*
 * Adds per-control quantity totals to note item records. The constructor reads a comma-separated
 * list of control values from a parameter, drops empty and repeated entries, and prepares two
 * reusable sums over TGFITE, the second being the first plus a CONTROLE filter. beforeLoadRecord
 * fills the item with totals for its note and product and adds one CONTROLE_ property per listed
 * control. interceptMetadataFields declares those properties as fields, and
 * interceptEntitiesElement writes their values into each entity element, naming them by position
 * once metadata has been intercepted.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class ItemNotaInclusaoFacilitadaCrudListener extends CRUDServiceListenerAdapter {
    /**
     * Null when the parameter is empty, so every method checks it before iterating.
     */
    private Collection<String> columns;
    private static final String PREFIXO_CONTROLE = "CONTROLE_";
    private NativeSql sqlQtdNeg;
    private NativeSql sqlQtdNegControle;
    /**
     * Set by interceptMetadataFields; after that, entity values are written under positional names
     * instead of CONTROLE_ names.
     */
    private boolean useMetadata;
    public ItemNotaInclusaoFacilitadaCrudListener() throws Exception {
        String listaControles = (String)MGECoreParameter.getParameter("mge.com.lista.controle.grade.inclusao.facilitada");
        if (StringUtils.getEmptyAsNull(listaControles) != null) {
            String[] colunas = listaControles.split(",");
            if (colunas != null && colunas.length > 0) {
                this.columns = new ArrayList<String>();
                for (String controle: colunas) {
                    // Entries are compared as written, before any trimming, when skipping
                    // duplicates.
                    if (StringUtils.getEmptyAsNull(controle) != null && !this.columns.contains(controle)) {
                        this.columns.add(controle);
                    }
                }
            }
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        // Both statements are bound to this session and reused for every record loaded through
        // this listener.
        jdbc.openSession();
        (this.sqlQtdNeg = new NativeSql(jdbc)).appendSql(" SELECT SUM(QTDNEG) AS QTDNEG");
        this.sqlQtdNeg.appendSql(" \t     ,SUM(VLRTOT) AS VLRTOT");
        this.sqlQtdNeg.appendSql(" \t     ,SUM(VLRDESC) AS VLRDESC");
        this.sqlQtdNeg.appendSql(" \t     ,SUM(BASEICMS) AS BASEICMS");
        this.sqlQtdNeg.appendSql(" \t     ,SUM(VLRICMS) AS VLRICMS");
        this.sqlQtdNeg.appendSql(" FROM TGFITE");
        this.sqlQtdNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
        this.sqlQtdNeg.appendSql("   AND CODPROD = :CODPROD ");
        this.sqlQtdNeg.appendSql("   AND SEQUENCIA > 0 ");
        this.sqlQtdNeg.setReuseStatements(true);
        (this.sqlQtdNegControle = new NativeSql(jdbc)).appendSql(this.sqlQtdNeg.getSqlBuf().toString());
        this.sqlQtdNegControle.appendSql("   AND CONTROLE = :CONTROLE ");
        this.sqlQtdNegControle.setReuseStatements(true);
    }
    
    @Override
    public void beforeLoadRecord(final DynamicVO itemVO) throws Exception {
        // Lets the VO accept the CONTROLE_ properties, which are not columns of the entity.
        itemVO.setAceptTransientProperties(true);
        this.sqlQtdNeg.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
        this.sqlQtdNeg.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
        ResultSet rs = this.sqlQtdNeg.executeQuery();
        if (rs.next()) {
            // These replace the item's own values with totals over every line of the same product
            // in the note with SEQUENCIA above 0.
            itemVO.setProperty("QTDNEG", rs.getBigDecimal("QTDNEG"));
            itemVO.setProperty("VLRTOT", rs.getBigDecimal("VLRTOT"));
            itemVO.setProperty("VLRDESC", rs.getBigDecimal("VLRDESC"));
            itemVO.setProperty("BASEICMS", rs.getBigDecimal("BASEICMS"));
            itemVO.setProperty("VLRICMS", rs.getBigDecimal("VLRICMS"));
        }
        rs.close();
        if (this.columns != null && this.columns.size() > 0) {
            for (String controle: this.columns) {
                this.sqlQtdNegControle.setNamedParameter("CONTROLE", controle);
                this.sqlQtdNegControle.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                this.sqlQtdNegControle.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
                final ResultSet rsControle = this.sqlQtdNegControle.executeQuery();
                if (rsControle.next()) {
                    // Column 1 is SUM(QTDNEG); example: a control written " p m" is stored as
                    // CONTROLE_P_M.
                    itemVO.setProperty("CONTROLE_" + controle.trim().toUpperCase().replaceAll(" ", "_"), rsControle.getBigDecimal(1));
                }
                rsControle.close();
            }
        }
    }
    
    @Override
    public void interceptMetadataFields(final Element fieldsMetadataElem) throws Exception {
        String fieldName = null;
        Element fieldMetadataElem = null;
        if (this.columns != null && this.columns.size() > 0) {
            for (String controle: this.columns) {
                fieldName = "CONTROLE_" + controle.trim().toUpperCase().replaceAll(" ", "_");
                fieldMetadataElem = new Element("field");
                fieldMetadataElem.setAttribute("name", fieldName);
                fieldsMetadataElem.addContent(fieldMetadataElem);
            }
        }
        this.useMetadata = true;
    }
    
    @Override
    public void interceptEntitiesElement(final Element entityElem, final DynamicVO vo) throws Exception {
        if (this.columns != null && this.columns.size() > 0) {
            int toSubtract = 0;
            // An _rmd child is not counted when numbering the new fields.
            if (entityElem.getChild("_rmd") != null) {
                ++toSubtract;
            }
            for (String controle: this.columns) {
                controle = "CONTROLE_" + controle.trim().toUpperCase().replaceAll(" ", "_");
                EscapedCharsElement campoElem = null;
                if (this.useMetadata) {
                    // Example: with five children including _rmd, the first control becomes f4 and
                    // the next f5, since each added element raises the child count.
                    campoElem = new EscapedCharsElement("f" + (entityElem.getChildren().size() - toSubtract));
                }
                else {
                    campoElem = new EscapedCharsElement(controle);
                }
                campoElem.addContent(vo.asBigDecimalOrZero(controle).toString());
                entityElem.addContent(campoElem);
            }
        }
    }
}
