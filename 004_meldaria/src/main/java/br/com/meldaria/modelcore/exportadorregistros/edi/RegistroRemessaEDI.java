/*
 * Holds one record of a hierarchical remittance layout (its S/N flags, SQL fragments, columns and
 * child records) and moves that tree between XML elements, the TSIREM and TSIIRE tables, and
 * entities created through EntityFacade. loadFromElement reads XML recursively, giving each child
 * a code derived by position from its parent's code, and persistVO then creates the record, its
 * columns and its children depth-first. loadFromQuery walks the tables with a shared map of
 * reusable queries from the static builders and records the depth of the tree. buildXML writes a
 * loaded tree back as XML. The two collections are created in the constructor and are only
 * appended to, so loading twice into one instance duplicates its columns and children.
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
import java.util.Map;

import org.jdom.Element;

public class RegistroRemessaEDI
implements RegistroEDI {
    /**
     * Key of this record in TSIREM; on XML import, each child's code is derived from it.
     */
    private BigDecimal codigo;
    private BigDecimal seqInfo;
    private BigDecimal tamanhoRegistro;
    /**
     * Deepest level found under this record by loadFromQuery; buildXML writes it only on the root
     * element.
     */
    private int profundidade;
    /**
     * These flags are stored and exchanged as "S" or "N"; any other value read back becomes false.
     */
    private boolean analitico;
    private boolean ordenar;
    private boolean ficha;
    private boolean arquivoPorLinha;
    private boolean utilizaSeqAlt;
    private boolean utilizaSeqInfo;
    private String titulo;
    private String inicioArqRem;
    private String nomeArquivo;
    private String strConfig;
    private String filtro;
    private String selectComercial;
    private String orderByComercial;
    private String havingByComercial;
    private String groupByComercial;
    private String modulo;
    private String consultaLote;
    /**
     * Child records in load order, each loaded the same way as this one.
     */
    private Collection<RegistroRemessaEDI> linhas;
    private Collection<ColunaRemessaEDI> colunas;

    @Override
    public String getTitulo() {
        return this.titulo;
    }

    /**
     * The only builder that binds every parameter itself, so its result can be executed at once.
     */
    public static NativeSql buildQueryIsProtected(JdbcWrapper jdbc, String modulo, BigDecimal codigo) {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql("SELECT ISPROTECTED FROM TSIREM WHERE CODIGO = :CODIGO AND MODULO = :MODULO");
        query.setReuseStatements(true);
        query.setNamedParameter("CODIGO", codigo);
        query.setNamedParameter("MODULO", modulo);
        return query;
    }

    /**
     * CODLAYOUT is left unbound so one reused statement can serve every record; loadFromQuery
     * binds it for "queryLinha" but binds no MODULO there, so the module is fixed when the query
     * is built.
     */
    public static NativeSql buildQueryRegistro(JdbcWrapper jdbc, String modulo) {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql("SELECT * FROM TSIREM WHERE CODIGO = :CODLAYOUT AND MODULO = :MODULO");
        query.setReuseStatements(true);
        query.setNamedParameter("MODULO", modulo);
        return query;
    }

    /**
     * Ordering by CODIGO keeps children in code order, which is also the order the positional
     * codes give them on import.
     */
    public static NativeSql buildQueryFilhos(JdbcWrapper jdbc, String modulo) {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql("SELECT CODIGO FROM TSIREM WHERE CODPAI = :CODLAYOUT AND MODULO = :MODULO ORDER BY CODIGO");
        query.setReuseStatements(true);
        query.setNamedParameter("MODULO", modulo);
        return query;
    }

    /**
     * Both CODIGO and MODULO are rebound per record by loadFromQuery under "queryCampos"; ordering
     * by SEQUENCIA keeps the columns in sequence order.
     */
    public static NativeSql buildQueryCampos(JdbcWrapper jdbc, String modulo) {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql("SELECT * FROM TSIIRE WHERE CODIGO = :CODIGO AND MODULO = :MODULO ORDER BY SEQUENCIA");
        query.setNamedParameter("MODULO", modulo);
        query.setReuseStatements(true);
        return query;
    }

    /**
     * Returns the parent code with the record's own code; the caller binds CODIGO before running
     * it.
     */
    public static NativeSql buildQueryCodPai(JdbcWrapper jdbc, String modulo) {
        NativeSql query = new NativeSql(jdbc);
        query.setReuseStatements(true);
        query.appendSql("SELECT CODPAI, CODIGO FROM TSIREM WHERE CODIGO = :CODIGO AND MODULO = :MODULO");
        query.setNamedParameter("MODULO", modulo);
        return query;
    }

    /**
     * Lists the codes of the module's records whose GRAU is 1.
     */
    public static NativeSql buildCodigolayout(JdbcWrapper jdbc, String modulo) {
        NativeSql query = new NativeSql(jdbc);
        query.setReuseStatements(true);
        query.appendSql("SELECT CODIGO FROM TSIREM WHERE GRAU = 1 AND MODULO = :MODULO");
        query.setNamedParameter("MODULO", modulo);
        return query;
    }

    /**
     * Only the code and module are set here; every other field keeps its default until a load
     * method runs.
     */
    public RegistroRemessaEDI(BigDecimal codigo, String modulo) {
        this.codigo = codigo;
        this.modulo = modulo;
        this.colunas = new ArrayList<ColunaRemessaEDI>();
        this.linhas = new ArrayList<RegistroRemessaEDI>();
    }

    @Override
    public void loadFromElement(Element layoutElement, int grau) throws Exception {
        // "S".equals gives false for any other value, including an absent one.
        this.analitico = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "ANALITICO"));
        this.ficha = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "FICHA"));
        // ORDENAR is read with the non-required getter, unlike the flags around it.
        this.ordenar = "S".equals(XMLUtils.getAttributeAsString(layoutElement, "ORDENAR"));
        this.arquivoPorLinha = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "ARQPORLINHA"));
        this.utilizaSeqAlt = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "UTILIZASEQALT"));
        this.utilizaSeqInfo = "S".equals(XMLUtils.getRequiredAttributeAsString(layoutElement, "UTILIZASEQINFO"));
        this.inicioArqRem = XMLUtils.getRequiredAttributeAsString(layoutElement, "INICARQREM");
        this.seqInfo = XMLUtils.getAttributeAsBigDecimal(layoutElement, "SEQINFO");
        this.tamanhoRegistro = XMLUtils.getAttributeAsBigDecimal(layoutElement, "TAMANHO");
        this.filtro = XMLUtils.getContentChildAsString(layoutElement, "FILTRO");
        this.titulo = XMLUtils.getContentChildAsString(layoutElement, "TITULO");
        this.nomeArquivo = XMLUtils.getContentChildAsString(layoutElement, "NOMEARQ");
        this.selectComercial = XMLUtils.getContentChildAsString(layoutElement, "COMSELECT");
        this.orderByComercial = XMLUtils.getContentChildAsString(layoutElement, "COMORDERBY");
        this.havingByComercial = XMLUtils.getContentChildAsString(layoutElement, "COMHAVING");
        this.groupByComercial = XMLUtils.getContentChildAsString(layoutElement, "COMGROUPBY");
        this.consultaLote = XMLUtils.getContentChildAsString(layoutElement, "CONSULTASQLLOTE");
        // CONF arrives Base64-encoded and is kept decoded; when it is absent, strConfig stays
        // null.
        if (XMLUtils.getContentChildAsString(layoutElement, "CONF") != null) {
            this.strConfig = new String(Base64Impl.decode(XMLUtils.getContentChildAsString(layoutElement, "CONF")));
        }
        if (layoutElement.getChild("COLUNAS") != null) {
            Iterator iterator = layoutElement.getChild("COLUNAS").getChildren().iterator();
            while (iterator.hasNext()) {
                Element coluna = (Element)iterator.next();
                ColunaRemessaEDI col = new ColunaRemessaEDI();
                col.loadFromElement(coluna);
                this.colunas.add(col);
            }
        }
        if (layoutElement.getChild("LINHAS") != null) {
            // A missing QUANTIDADE counts as zero; the declared count is checked against the mask
            // for this level, while the loop below walks the actual child elements.
            BigDecimal qtdFilhos = XMLUtils.getAttributeAsBigDecimalOrZero(XMLUtils.getChild(layoutElement, "LINHAS"), "QUANTIDADE");
            ImportadorExportadorEDI.validaQtdFilhosPelaMascara(grau, qtdFilhos.intValue());
            // each child's code is derived from the previous one, starting at this record's code
            BigDecimal codigoFilhos = this.codigo;
            Iterator iterator = layoutElement.getChild("LINHAS").getChildren().iterator();
            while (iterator.hasNext()) {
                Element linha = (Element)iterator.next();
                // The code is advanced before the child is built, so the first child never shares
                // its parent's code and each later child follows the previous one.
                codigoFilhos = ImportadorExportadorEDI.imcrementaCodigoPorPosicao(grau, codigoFilhos);
                RegistroRemessaEDI registroRemessaEDI = new RegistroRemessaEDI(codigoFilhos, this.modulo);
                // The child's level is passed on so its own children are numbered at the next
                // position.
                int grauFilho = grau + 1;
                registroRemessaEDI.loadFromElement(linha, grauFilho);
                this.linhas.add(registroRemessaEDI);
            }
        }
    }

    @Override
    public void persistVO(EntityFacade dwfFacade) throws Exception {
        // Creates the header entity first, then its columns, then recurses into children, so each
        // parent exists before anything that refers to its code.
        DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("FormatadorRemessa");
        PersistentLocalEntity persistentLocal = null;
        vo.setProperty("CODIGO", this.codigo);
        vo.setProperty("MODULO", this.modulo);
        vo.setProperty("TITULO", this.titulo);
        vo.setProperty("ANALITICO", this.analitico ? "S" : "N");
        vo.setProperty("FILTRO", this.filtro);
        vo.setProperty("FICHA", this.ficha ? "S" : "N");
        vo.setProperty("ARQPORLINHA", this.arquivoPorLinha ? "S" : "N");
        vo.setProperty("UTILIZASEQALT", this.utilizaSeqAlt ? "S" : "N");
        vo.setProperty("UTILIZASEQINFO", this.utilizaSeqInfo ? "S" : "N");
        vo.setProperty("ORDENAR", this.ordenar ? "S" : "N");
        vo.setProperty("SEQINFO", this.seqInfo);
        vo.setProperty("INICARQREM", this.inicioArqRem);
        vo.setProperty("NOMEARQ", this.nomeArquivo);
        vo.setProperty("CONF", this.strConfig);
        vo.setProperty("COMSELECT", this.selectComercial);
        vo.setProperty("COMORDERBY", this.orderByComercial);
        vo.setProperty("COMHAVING", this.havingByComercial);
        vo.setProperty("COMGROUPBY", this.groupByComercial);
        vo.setProperty("CONSULTASQLLOTE", this.consultaLote);
        vo.setProperty("TAMREGISTRO", this.tamanhoRegistro);
        persistentLocal = dwfFacade.createEntity("FormatadorRemessa", (EntityVO)vo);
        // Columns take CODIGO from the created entity's value object rather than from the field,
        // so they use the value as stored.
        vo = (DynamicVO)persistentLocal.getValueObject();
        DynamicVO colVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ItemRemessa");
        // colVO is refilled for each column and then replaced by the persisted entity's value
        // object, so any property fillVO does not set carries over from the previous column.
        for (ColunaRemessaEDI colunaRetornoEDI : this.colunas) {
            colunaRetornoEDI.fillVO(colVO, this.modulo, vo.asBigDecimal("CODIGO"));
            persistentLocal = dwfFacade.createEntity("ItemRemessa", (EntityVO)colVO);
            colVO = (DynamicVO)persistentLocal.getValueObject();
        }
        // Each child persists its own header, columns and children, making the whole save
        // depth-first.
        for (RegistroRemessaEDI registroRemessaEDI : this.linhas) {
            registroRemessaEDI.persistVO(dwfFacade);
        }
    }

    @Override
    public void loadFromQuery(Map<String, NativeSql> queries, int nivel) throws Exception {
        this.profundidade = nivel;
        NativeSql queryLinha = queries.get("queryLinha");
        if (queryLinha != null) {
            queryLinha.setNamedParameter("CODLAYOUT", this.codigo);
            ResultSet rs = queries.get("queryLinha").executeQuery();
            // With no matching row, the fields keep their earlier values.
            if (rs.next()) {
                this.ordenar = "S".equals(rs.getString("ORDENAR"));
                this.analitico = "S".equals(rs.getString("ANALITICO"));
                this.arquivoPorLinha = "S".equals(rs.getString("ARQPORLINHA"));
                this.utilizaSeqAlt = "S".equals(rs.getString("UTILIZASEQALT"));
                this.utilizaSeqInfo = "S".equals(rs.getString("UTILIZASEQINFO"));
                this.ficha = "S".equals(rs.getString("FICHA"));
                // MODULO from the row replaces the constructor's value before the column and child
                // queries bind it.
                this.modulo = rs.getString("MODULO");
                this.titulo = rs.getString("TITULO");
                this.tamanhoRegistro = rs.getBigDecimal("TAMREGISTRO");
                this.filtro = rs.getString("FILTRO");
                this.seqInfo = rs.getBigDecimal("SEQINFO");
                this.inicioArqRem = rs.getString("INICARQREM");
                this.nomeArquivo = rs.getString("NOMEARQ");
                this.strConfig = rs.getString("CONF");
                this.selectComercial = rs.getString("COMSELECT");
                this.orderByComercial = rs.getString("COMORDERBY");
                this.havingByComercial = rs.getString("COMHAVING");
                this.groupByComercial = rs.getString("COMGROUPBY");
                this.consultaLote = rs.getString("CONSULTASQLLOTE");
                this.consultaLote = rs.getString("CONSULTASQLLOTE");
            }
            rs.close();
        }
        NativeSql queryCampos = queries.get("queryCampos");
        if (queryCampos != null) {
            queryCampos.setNamedParameter("CODIGO", this.codigo);
            queryCampos.setNamedParameter("MODULO", this.modulo);
            ResultSet rsCampos = queryCampos.executeQuery();
            while (rsCampos.next()) {
                ColunaRemessaEDI col = new ColunaRemessaEDI();
                col.loadFromResultSet(rsCampos);
                this.colunas.add(col);
            }
            rsCampos.close();
        }
        NativeSql queryFilhos = queries.get("queryFilhos");
        if (queryFilhos != null) {
            // The same NativeSql objects are rebound and re-executed by every recursive call,
            // since the whole map is passed down.
            queryFilhos.setNamedParameter("CODLAYOUT", this.codigo);
            queryFilhos.setNamedParameter("MODULO", this.modulo);
            ResultSet rsFilhos = queryFilhos.executeQuery();
            // All child codes are collected and the result set closed before any recursion,
            // because recursing here would re-execute this same statement while its rows were
            // still being read.
            while (rsFilhos.next()) {
                RegistroRemessaEDI linha = new RegistroRemessaEDI(rsFilhos.getBigDecimal("CODIGO"), this.modulo);
                this.linhas.add(linha);
            }
            rsFilhos.close();
            // Children load only after this record's own row and columns, so their modulo comes
            // from this record after the row has been read.
            for (RegistroRemessaEDI linha : this.linhas) {
                linha.loadFromQuery(queries, nivel + 1);
                // Depth bubbles up as the maximum over the children, so branches of different
                // lengths do not lower it.
                this.profundidade = Math.max(linha.profundidade, this.profundidade);
            }
        }
    }

    @Override
    public Element buildXML(boolean rootElement) throws Exception {
        Element colunasElem;
        Element linha = new Element(rootElement ? "LAYOUT" : "LINHA");
        if (rootElement) {
            XMLUtils.setAttibuteValueIfNotEmpty(linha, "PROFUNDIDADE", this.profundidade);
        }
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "TAMANHO", this.tamanhoRegistro);
        // Flags are always written as S or N, so a round trip through loadFromElement restores
        // them.
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "ANALITICO", this.analitico ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "ORDENAR", this.ordenar ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "FICHA", this.ficha ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "ARQPORLINHA", this.arquivoPorLinha ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "UTILIZASEQALT", this.utilizaSeqAlt ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "UTILIZASEQINFO", this.utilizaSeqInfo ? "S" : "N");
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "SEQINFO", this.seqInfo);
        XMLUtils.setAttibuteValueIfNotEmpty(linha, "INICARQREM", this.inicioArqRem);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "TITULO", this.titulo);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "FILTRO", this.filtro);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "NOMEARQ", this.nomeArquivo);
        // The configuration is encoded from its ISO-8859-1 bytes to match the Base64 decoding done
        // on import; a null configuration is passed as an empty string.
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "CONF", this.strConfig != null ? Base64Impl.encode(this.strConfig.getBytes("ISO-8859-1")) : "");
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "COMSELECT", this.selectComercial);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "COMGROUPBY", this.groupByComercial);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "COMORDERBY", this.orderByComercial);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "COMHAVING", this.havingByComercial);
        XMLUtils.addCDATAContentElementIfNotEmpty(linha, "CONSULTASQLLOTE", this.consultaLote);
        if (!this.colunas.isEmpty()) {
            colunasElem = new Element("COLUNAS");
            for (ColunaRemessaEDI colunaRetornoEDI : this.colunas) {
                colunasElem.addContent(colunaRetornoEDI.buildXML());
            }
            linha.addContent(colunasElem);
        }
        if (!this.linhas.isEmpty()) {
            // The COLUNAS variable is reused to hold the LINHAS element.
            colunasElem = new Element("LINHAS");
            for (RegistroRemessaEDI registroRemessaEDI : this.linhas) {
                colunasElem.addContent(registroRemessaEDI.buildXML(false));
            }
            // QUANTIDADE is the actual child count, which loadFromElement checks against the mask
            // on re-import.
            XMLUtils.addAttributeElement(colunasElem, "QUANTIDADE", this.linhas.size());
            linha.addContent(colunasElem);
        }
        return linha;
    }
}
