/*
 * Turns a row holding a product code into product display metadata, rendered as a JDOM element or
 * as JSON through getProdutoMetadata. initialize must run first to supply the arguments and the
 * JDBC wrapper. Each lookup then reuses up to two lazily prepared statements held in fields, and
 * releaseResources clears both. The first statement reads a company-specific control type, the
 * second reads the product itself, and a value from the first takes precedence over the product's
 * own type. The nested holder classes carry the results and render them as XML, leaving out parts
 * that are null.
 */
package br.com.meldaria.modelcore.rowmetadata;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * RowMetadata provider para produtos. Gera os metadados de decimais e de controle de estoque do produto.
 *
 *<p>Quando há controle adicional de estoque por empresa, o tipo de controle é lido de TGFPEM
 *para a empresa da sessão atual.
 */
public class ProdutoRowMetadataProvider implements RowMetadataProvider{
    public static final String ID = "PRODUTORMP";

    private RowMetadataProviderArguments arguments;

    /**
     * Built on the first lookup and reused for every later row until releaseResources drops it.
     */
    private NativeSql query;
    /**
     * Prepared only when the per-company branch actually runs, so it can remain null for a
     * provider's whole life.
     */
    private NativeSql queryProdutoEmpresa;
    
    private JdbcWrapper jdbc;
    
    @Override
    public Element asXML(DynamicVO row) {
        Element pmElem = null;
        ProdutoMetadata prodMetadata = null;
        prodMetadata = getProdutoMetadata(row);
        if(prodMetadata != null) {
            pmElem = prodMetadata.asXML();
        }
        return pmElem;
    }

    @Override
    public String asJson(DynamicVO row) {
        ProdutoMetadata prodMetadata = getProdutoMetadata(row);
        if(prodMetadata != null) {
            Gson gson = new Gson();
            gson.toJson(prodMetadata);
            return gson.toJson(prodMetadata);
        }
        return null;
    }
    
    private ProdutoMetadata getProdutoMetadata(DynamicVO row){
        String fieldName = null;
        // Without a non-empty fieldName nothing is queried and null is returned.
        if(arguments != null) {
            fieldName = StringUtils.getEmptyAsNull(arguments.asString("fieldName"));
        }
        ProdutoMetadata pm = null;
        
        if(fieldName != null) {
            try {
                // The product code comes from whichever row column the fieldName argument names.
                BigDecimal codProd = row.asBigDecimal(fieldName);
                String tipoControleEstoque = null;
                
                // The company override is consulted only when the per-company stock-control option
                // is on, a session exists, and that session has a codEmp property; otherwise
                // tipoControleEstoque stays null and TGFPRO decides.
                if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa() && JapeSession.hasCurrentSession()) {
                    BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("codEmp");
                    if (codEmp != null) {
                        if (queryProdutoEmpresa == null) {
                            queryProdutoEmpresa = new NativeSql(jdbc);
                            queryProdutoEmpresa.appendSql("SELECT TIPCONTEST FROM TGFPEM WHERE CODEMP = :CODEMP AND CODPROD = :CODPROD");
                            queryProdutoEmpresa.setReuseStatements(true);
                        }
                        
                        queryProdutoEmpresa.setNamedParameter("CODEMP", codEmp);
                        queryProdutoEmpresa.setNamedParameter("CODPROD", codProd);
                        ResultSet rsProdutoEmpresa = queryProdutoEmpresa.executeQuery();
                        
                        // If TGFPEM has no row for this company and product, the override stays
                        // null and the product's own type is used.
                        if (rsProdutoEmpresa.next()) {
                            tipoControleEstoque = rsProdutoEmpresa.getString("TIPCONTEST");
                        }
                        
                        rsProdutoEmpresa.close();
                    } 
                }
                
                if (query == null) {
                    query = new NativeSql(jdbc);
                    query.appendSql("SELECT DECQTD, DECVLR, TIPCONTEST, TITCONTEST, LISCONTEST FROM TGFPRO WHERE CODPROD = :CODPROD");
                    query.setReuseStatements(true);
                }
                query.setNamedParameter("CODPROD", codProd);
                ResultSet rs = query.executeQuery();
                if (rs.next()) {
                    pm = new ProdutoMetadata();
                    // getInt yields 0 for a SQL NULL, so both decimal counts are set whenever the
                    // product exists.
                    pm.decQtd = rs.getInt("DECQTD");
                    pm.decVlr = rs.getInt("DECVLR");
                    pm.controle = new ControleMetadata();
                    // Example: TGFPEM holds "L" and TGFPRO holds "P", so the type becomes "L" and
                    // the label "Lote"; with no TGFPEM value, "P" and "Parceiro" are used instead.
                    pm.controle.tipoContEst = tipoControleEstoque != null ? tipoControleEstoque : rs.getString("TIPCONTEST");
                    // Any run of CR or LF characters separates entries, so "A\r\nB" yields "A" and
                    // "B" with no empty entry between them.
                    pm.controle.listaContEst =  StringUtils.getNullAsEmpty(rs.getString("LISCONTEST")).split("[\r\n]+");
                    if("P".equals(pm.controle.tipoContEst)) {
                        pm.controle.labelContEst = "Parceiro";
                    } else if("L".equals(pm.controle.tipoContEst)) {
                        pm.controle.labelContEst = "Lote";
                    } else if("V".equals(pm.controle.tipoContEst)) {
                        pm.controle.labelContEst = "Data de Validade";
                    }else if("I-S".indexOf(StringUtils.getNullAsEmpty(pm.controle.tipoContEst)) > -1) {
                        pm.controle.labelContEst = rs.getString("TITCONTEST");
                    }
                }
                rs.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return pm;
        
    }

    @Override
    public void initialize(RowMetadataProviderArguments arguments, JdbcWrapper jdbc) {
        this.arguments = arguments;
        this.jdbc = jdbc;
    }
    
    @Override
    public void releaseResources() {
        // Both statements are released and nulled, so the next lookup prepares each of them again.
        NativeSql.releaseResources(query);
        query = null;
        NativeSql.releaseResources(queryProdutoEmpresa);
        queryProdutoEmpresa = null;
    }
    
    @Override
    public String getId() {
        return ID;
    }
    
    @Override
    public RowMetadataProviderArguments getArguments() {
        return arguments;
    }
    
    static class ControleMetadata{
        String tipoContEst = null;
        String labelContEst = null;
        String[] listaContEst = null;
        
        
        /**
         * Null fields are left out, and each list entry is passed to XMLUtils as its own
         * itemContEst child.
         */
        Element asXML() {
            Element controleElem = new Element("controle");
            if(tipoContEst != null) {
                XMLUtils.setAttibuteValue(controleElem, "TIPCONTEST", tipoContEst);
            }
            if(labelContEst != null) {
                XMLUtils.addCDATAContentElement(controleElem, "TITCONTEST", labelContEst);
            }
            if(listaContEst != null) {
                for(String item : listaContEst) {
                    XMLUtils.addCDATAContentElement(controleElem, "itemContEst", item);
                }
            }
            return controleElem;
        }
    }
    
    static class ProdutoMetadata{
        Integer decVlr = null;
        Integer decQtd = null;
        ControleMetadata controle = null;
        
        /**
         * The DECVLR and DECQTD attributes and the controle child are added only when set, so a
         * holder that was never filled renders as a bare produtoMetadata element.
         */
        Element asXML() {
            Element produtoMetadata = new Element("produtoMetadata");
            if(decVlr != null) {
                XMLUtils.setAttibuteValue(produtoMetadata, "DECVLR", decVlr);
            }
            
            if(decQtd != null) {
                XMLUtils.setAttibuteValue(produtoMetadata, "DECQTD", decQtd);
            }
            
            if(controle != null) {
                produtoMetadata.addContent(controle.asXML());
            }
            return produtoMetadata;
        }
    }
}
