/*
 * Holds one node of a layout tree whose nodes each carry flags, a title, an optional call text,
 * columns and child lines. The tree is filled either from XML through loadFromElement or from the
 * database through loadFromQuery, which uses the static query builders. It is then written out
 * either as entities through persistVO or as XML through buildXML. Both directions recurse into
 * child lines, and boolean flags are always held in columns and attributes as "S" or "N".
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RegistroRetornoEDI implements RegistroEDI {
    private BigDecimal codigo;
    /**
     * Set only by loadFromQuery, where it ends as the deepest level reached in this subtree;
     * buildXML writes it on the root element only.
     */
    private int profundidade;
    private String titulo;
    private boolean analitico;
    private boolean configtaxaadmin;
    private boolean concextbanc;
    private boolean usasqlnufin;
    /**
     * Kept as plain text in memory; in XML it travels Base64-encoded in SPCHAMADA.
     */
    private String spChamada;
    private Collection<RegistroRetornoEDI> linhas;
    private Collection<ColunaRetornoEDI> colunas;

    @Override
    public String getTitulo() {
        return this.titulo;
    }

    public static NativeSql buildQueryRegistro(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        // Bound through CODLAYOUT although it filters on CODIGO; loadFromQuery binds the node's
        // code under that name.
        query.appendSql("SELECT * FROM TSIRET WHERE CODIGO = :CODLAYOUT");
        query.setReuseStatements(true);
        return query;
    }

    public static NativeSql buildQueryFilhos(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        // Ordering by CODIGO fixes the order in which loadFromQuery creates and later exports
        // child lines.
        query.appendSql("SELECT CODIGO FROM TSIRET WHERE CODPAI = :CODLAYOUT ORDER BY CODIGO");
        query.setReuseStatements(true);
        return query;
    }

    public static NativeSql buildQueryCampos(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        // Columns come back in SEQUENCIA order, which is the order they are added to the node and
        // emitted in XML.
        query.appendSql("SELECT * FROM TSIIRT WHERE CODIGO = :CODIGO ORDER BY SEQUENCIA");
        query.setReuseStatements(true);
        return query;
    }


    public static NativeSql buildQueryOcorrencias(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        query.appendSql("SELECT * FROM TSIOBC WHERE CODIGO = :CODIGO AND SEQUENCIA = :SEQUENCIA");
        query.setReuseStatements(true);
        return query;
    }

    public static NativeSql buildQueryRejeicao(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        query.appendSql(" SELECT ");
        query.appendSql("    CODREJ, DESCRREJ ");
        query.appendSql(" FROM ");
        query.appendSql("    TGFREJ ");
        query.appendSql(" WHERE ");
        query.appendSql(" 	 CODIGO = :CODIGO ");
        query.appendSql("    AND CODOCORRENCIA = :CODOCORRENCIA ");
        query.appendSql("    AND SEQUENCIA = :SEQUENCIA");
        query.setReuseStatements(true);
        return query;
    }


    public static NativeSql buildQueryCodPai(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        query.setReuseStatements(true);
        query.appendSql("SELECT CODPAI, CODIGO FROM TSIRET WHERE CODIGO = :CODIGO");
        return query;
    }

    public static NativeSql buildCodigolayout(JdbcWrapper jdbc) {
        NativeSql query = new NativeSql(jdbc);

        query.setReuseStatements(true);
        // Selects the records at level 1 of the hierarchy.
        query.appendSql("SELECT CODIGO FROM TSIRET WHERE GRAU = 1");
        return query;
    }

    /**
     * Both collections start empty so the load methods can only append to them.
     */
    public RegistroRetornoEDI(BigDecimal codigo) {
        this.codigo = codigo;
        colunas = new ArrayList<>();
        linhas = new ArrayList<>();
    }

    @Override
    public void loadFromElement(Element layoutElement, int grau) throws Exception {
        titulo = XMLUtils.getContentChildAsString(layoutElement, "TITULO");
        analitico = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "ANALITICO"));
        configtaxaadmin = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "CONFIGTAXAADMIN"));
        concextbanc = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "CONCEXTBANC"));
        usasqlnufin = "S".equals(XMLUtils.getAttributeAsString(layoutElement, "USASQLNUFIN"));

        if (XMLUtils.getContentChildAsString(layoutElement, "SPCHAMADA") != null) {
            // Decoded bytes become a String with the platform default charset, the counterpart of
            // getBytes in buildXML.
            spChamada = new String(Base64Impl.decode(XMLUtils.getContentChildAsString(layoutElement, "SPCHAMADA")));
        }

        if (layoutElement.getChild("COLUNAS") != null) {
            for (Iterator iterator = layoutElement.getChild("COLUNAS").getChildren().iterator(); iterator.hasNext(); ) {
                Element coluna = (Element) iterator.next();
                ColunaRetornoEDI col = new ColunaRetornoEDI();
                col.loadFromElement(coluna);
                colunas.add(col);
            }
        }

        if (layoutElement.getChild("LINHAS") != null) {
            // A missing QUANTIDADE attribute becomes zero; the count is passed with grau to
            // validaQtdFilhosPelaMascara before any child is created.
            BigDecimal qtdFilhos = XMLUtils.getAttributeAsBigDecimalOrZero(XMLUtils.getChild(layoutElement, "LINHAS"), "QUANTIDADE");

            ImportadorExportadorEDI.validaQtdFilhosPelaMascara(grau, qtdFilhos.intValue());

            // Starts at this node's own code, so the first child's code is derived from the
            // parent's. The XML carries no codes, so they are rebuilt here on import.
            BigDecimal codigoFilhos = codigo;
            for (Iterator iterator = layoutElement.getChild("LINHAS").getChildren().iterator(); iterator.hasNext(); ) {
                Element linha = (Element) iterator.next();

                // each child's code is derived from the previous one by its position at this level
                codigoFilhos = ImportadorExportadorEDI.imcrementaCodigoPorPosicao(grau, codigoFilhos);

                RegistroRetornoEDI filho = new RegistroRetornoEDI(codigoFilhos);
                int grauFilho = grau + 1;
                // Each child is loaded recursively one level deeper, so its own children get codes
                // derived at grau + 1.
                filho.loadFromElement(linha, grauFilho);
                linhas.add(filho);
            }
        }
    }

    @Override
    public void persistVO(EntityFacade dwfFacade) throws Exception {
        // Creates this node's entity first, then each column, each column's occurrences and each
        // occurrence's rejections, and finally recurses into child lines. Each child key is read
        // from the VO returned by the entity just created.
        DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RetornoMovimentoBancario");
        PersistentLocalEntity persistentLocal = null;

        vo.setProperty("CODIGO", codigo);
        vo.setProperty("TITULO", titulo);
        vo.setProperty("ANALITICO", analitico ? "S" : "N");
        vo.setProperty("CONFIGTAXAADMIN", configtaxaadmin ? "S" : "N");
        vo.setProperty("CONCEXTBANC", concextbanc ? "S" : "N");
        vo.setProperty("USASQLNUFIN", usasqlnufin ? "S" : "N");
        vo.setProperty("SP_CHAMADA", spChamada);

        persistentLocal = dwfFacade.createEntity("RetornoMovimentoBancario", (EntityVO) vo);
        vo = (DynamicVO) persistentLocal.getValueObject();

        // One VO per level is reused: after each create it is replaced by the created entity's VO.
        // The next fillVO therefore writes over the previous record's values, and any property it
        // does not set carries over.
        DynamicVO colunaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DetalheRetornoMovimentoBco");
        for (ColunaRetornoEDI colunaRetornoEDI : colunas) {
            // The column is keyed by the CODIGO of the stored header entity, not by the field.
            colunaRetornoEDI.fillVO(colunaVO, vo.asBigDecimal("CODIGO"));

            persistentLocal = dwfFacade.createEntity("DetalheRetornoMovimentoBco", (EntityVO) colunaVO);
            colunaVO = (DynamicVO) persistentLocal.getValueObject();


            List<OcorrenciaRetornoEDI> ocorrenciaRetornoEDIs = colunaRetornoEDI.getOcorrencias();
            if (!ocorrenciaRetornoEDIs.isEmpty()) {
                DynamicVO ocorrenciasVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("OcorrenciaBancariaRetorno");
                for (OcorrenciaRetornoEDI ocorrencia : ocorrenciaRetornoEDIs) {
                    // Occurrences are keyed by the created column's CODIGO and SEQUENCIA.
                    ocorrencia.fillVO(ocorrenciasVO, colunaVO.asBigDecimal("CODIGO"), colunaVO.asBigDecimal("SEQUENCIA"));
                    persistentLocal = dwfFacade.createEntity("OcorrenciaBancariaRetorno", (EntityVO) ocorrenciasVO);
                    ocorrenciasVO = (DynamicVO) persistentLocal.getValueObject();

                    List<RejeicaoEDI> rejeicoes = ocorrencia.getRejeicoes();
                    if (!rejeicoes.isEmpty()) {
                        DynamicVO rejeicaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Rejeicao");
                        for (RejeicaoEDI rejeicao : rejeicoes) {
                            // Rejections take CODIGO, CODOCORRENCIA and SEQUENCIA from the
                            // occurrence just created.
                            rejeicao.fillVO(rejeicaoVO, ocorrenciasVO.asBigDecimal("CODIGO"), ocorrenciasVO.asString("CODOCORRENCIA"), ocorrenciasVO.asBigDecimal("SEQUENCIA"));
                            persistentLocal = dwfFacade.createEntity("Rejeicao", (EntityVO) rejeicaoVO);
                            rejeicaoVO = (DynamicVO) persistentLocal.getValueObject();
                        }
                    }
                }
            }

        }
        // Children are persisted only after this node's whole detail graph, giving a depth-first,
        // parent-first order.
        for (RegistroRetornoEDI filho : linhas) {
            filho.persistVO(dwfFacade);
        }

    }


    @Override
    public void loadFromQuery(Map<String, NativeSql> queries, int nivel) throws Exception {
        profundidade = nivel;
        NativeSql queryLinha = queries.get("queryLinha");
        if (queryLinha != null) {
            queryLinha.setNamedParameter("CODLAYOUT", codigo);
            ResultSet rs = queryLinha.executeQuery();
            if (rs.next()) {
                titulo = rs.getString("TITULO");
                analitico = "S".equals(rs.getString("ANALITICO"));
                configtaxaadmin = "S".equals(rs.getString("CONFIGTAXAADMIN"));
                concextbanc = "S".equals(rs.getString("CONCEXTBANC"));
                usasqlnufin = "S".equals(rs.getString("USASQLNUFIN"));

                spChamada = rs.getString("SP_CHAMADA");
            }
            rs.close();

            NativeSql queryCampos = queries.get("queryCampos");
            if (queryCampos != null) {
                queryCampos.setNamedParameter("CODIGO", this.codigo);
                ResultSet rsCampos = queryCampos.executeQuery();
                while (rsCampos.next()) {
                    ColunaRetornoEDI col = new ColunaRetornoEDI();
                    col.loadFromResultSet(rsCampos);
                    // The column receives the whole query map and this node's code to load its own
                    // occurrences.
                    col.addIfExistsOcorrencias(queries, this.codigo);
                    colunas.add(col);
                }
                rsCampos.close();
            }

            NativeSql queryFilhos = queries.get("queryFilhos");
            if (queryFilhos != null) {
                queryFilhos.setNamedParameter("CODLAYOUT", codigo);
                ResultSet rsFilhos = queries.get("queryFilhos").executeQuery();
                // All child codes are read and the result set closed before any child recurses.
                // Each child rebinds and re-executes the same queryFilhos object.
                while (rsFilhos.next()) {
                    RegistroRetornoEDI linha = new RegistroRetornoEDI(rsFilhos.getBigDecimal("CODIGO"));
                    linhas.add(linha);
                }
                rsFilhos.close();

                for (RegistroRetornoEDI linha : linhas) {
                    linha.loadFromQuery(queries, nivel + 1);
                    // Depth bubbles up as the maximum over children. With a root at level 0, a
                    // child at 1 and a grandchild at 2, the root ends with profundidade 2, while a
                    // leaf keeps its own level.
                    this.profundidade = Math.max(linha.profundidade, this.profundidade);
                }
            }
        }
    }

    @Override
    public Element buildXML(boolean rootElement) throws Exception {
        // Only the root is named LAYOUT and carries PROFUNDIDADE; every nested node becomes LINHA.
        Element linha = new Element(rootElement ? "LAYOUT" : "LINHA");
        if (rootElement)
            XMLUtils.setAttibuteValueIfNotEmpty(linha, "PROFUNDIDADE", profundidade);

        XMLUtils.setAttibuteValueIfNotEmpty(linha, "ANALITICO", analitico ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "CONFIGTAXAADMIN", configtaxaadmin ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "CONCEXTBANC", concextbanc ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "USASQLNUFIN", usasqlnufin ? "S" : "N");

        // A null call text is passed as an empty string; otherwise it is encoded from its
        // default-charset bytes.
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "SPCHAMADA", (spChamada != null ? Base64Impl.encode(spChamada.getBytes()) : ""));

        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "TITULO", titulo);
        // COLUNAS and LINHAS are emitted only when non-empty, matching loadFromElement, which
        // treats a missing child element as no entries.
        if (!colunas.isEmpty()) {
            Element colunasElem = new Element("COLUNAS");
            for (ColunaRetornoEDI colunaRetornoEDI : colunas) {
                colunasElem.addContent(colunaRetornoEDI.buildXML());
            }
            linha.addContent(colunasElem);
        }

        if (!linhas.isEmpty()) {
            Element linhasElem = new Element("LINHAS");
            for (RegistroRetornoEDI filho : linhas) {
                linhasElem.addContent(filho.buildXML(false));
            }
            // QUANTIDADE records the child count that loadFromElement reads back and validates on
            // import.
            XMLUtils.addAttributeElement(linhasElem, "QUANTIDADE", this.linhas.size());
            linha.addContent(linhasElem);
        }

        return linha;
    }
}
