/*
 * Builds per-row product metadata (decimal places, stock-control type, its label and list, and the
 * product's grid of dimensions and variations) for the row-metadata framework and renders it as
 * XML or JSON. initialize stores the arguments and JDBC wrapper, and asXML or asJson then run
 * getProdutoMetadata for each row, which reads the product code from the configured field. Two SQL
 * statements are created lazily on first use and reused across rows until releaseResources drops
 * them, so initialize must come before any row and releaseResources after the last. Grid data
 * comes from entity finders in getGrade, shared by the public getGradeProduto entry points and by
 * the nested value classes, which carry the result and know how to write themselves as XML.
 */
package br.com.meldaria.modelcore.rowmetadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ProdutoRowMetadataProvider implements RowMetadataProvider {

    /**
     * Identifier returned by getId.
     */
    public static final String ID = "PRODUTORMP";

    /**
     * Set by initialize; supplies the "fieldName" argument naming the row column that holds the
     * product code.
     */
    private RowMetadataProviderArguments arguments;
    /**
     * Main product query, built on first use and reused for every row until releaseResources
     * resets it to null.
     */
    private NativeSql query;
    /**
     * Per-company stock-control query, created lazily only when per-company control is enabled and
     * a company is in the session.
     */
    private NativeSql queryProdutoEmpresa;
    private JdbcWrapper jdbc;

    /**
     * Returns null when no metadata could be built (no fieldName argument, no matching product, or
     * an early failure), otherwise the produtoMetadata element.
     */
    @Override
    public Element asXML(DynamicVO row) {
        Element pmElem = null;
        ProdutoMetadata prodMetadata = null;
        prodMetadata = getProdutoMetadata(row);
        if (prodMetadata != null) {
            pmElem = prodMetadata.asXML();
        }
        return pmElem;
    }

    /**
     * Serialises the metadata object with Gson through field reflection, so the JSON keys are the
     * Java field names (decQtd, decVlr, controle...), unlike the XML, which uses the column-style
     * names.
     */
    @Override
    public String asJson(DynamicVO row) {
        ProdutoMetadata prodMetadata = getProdutoMetadata(row);
        if (prodMetadata != null) {
            Gson gson = new Gson();
            gson.toJson(prodMetadata);
            return gson.toJson(prodMetadata);
        }
        return null;
    }

    /**
     * Returns null without touching the database when the fieldName argument is missing or blank.
     * Any exception is printed and swallowed, so callers get whatever pm held at that point: null
     * if the failure came before the product row was read, or a partially filled object if it came
     * later, for example while loading the grid.
     */
    private ProdutoMetadata getProdutoMetadata(DynamicVO row) {
        String fieldName = null;
        if (this.arguments != null) {
            fieldName = StringUtils.getEmptyAsNull(this.arguments.asString("fieldName"));
        }
        ProdutoMetadata pm = null;
        if (fieldName != null) {
            try {
                BigDecimal codProd = row.asBigDecimal(fieldName);
                String tipoControleEstoque = null;

                // The per-company control type, read from TGFPEM for the session's company, takes
                // precedence over the product's own TIPCONTEST when it exists (see the assignment
                // of tipoContEst below).
                if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa() && JapeSession.hasCurrentSession()) {
                    BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("codEmp");
                    if (codEmp != null) {
                        if (this.queryProdutoEmpresa == null) {
                            this.queryProdutoEmpresa = new NativeSql(this.jdbc);
                            this.queryProdutoEmpresa.appendSql("SELECT TIPCONTEST FROM TGFPEM WHERE CODEMP = :CODEMP AND CODPROD = :CODPROD");
                            // Reuse means the same prepared statement is re-executed with new
                            // parameters for each row instead of being re-prepared.
                            this.queryProdutoEmpresa.setReuseStatements(true);
                        }

                        this.queryProdutoEmpresa.setNamedParameter("CODEMP", codEmp);
                        this.queryProdutoEmpresa.setNamedParameter("CODPROD", codProd);
                        ResultSet rsProdutoEmpresa = this.queryProdutoEmpresa.executeQuery();
                        if (rsProdutoEmpresa.next()) {
                            tipoControleEstoque = rsProdutoEmpresa.getString("TIPCONTEST");
                        }
                        rsProdutoEmpresa.close();
                    }
                }

                if (this.query == null) {
                    this.query = new NativeSql(this.jdbc);
                    // The grid table is joined only when the product's control type is 'G', so
                    // USAMASCARA is null for every other type and usaMascara ends up false.
                    query.appendSql("SELECT DECQTD, DECVLR, TIPCONTEST, TITCONTEST, LISCONTEST, USAMASCARA FROM TGFPRO LEFT JOIN TGFGRD ON TGFPRO.TIPCONTEST = 'G' AND TGFGRD.IDGRADE = TGFPRO.IDGRADE WHERE CODPROD = :CODPROD");
                    this.query.setReuseStatements(true);
                }
                this.query.setNamedParameter("CODPROD", codProd);
                ResultSet rs = this.query.executeQuery();
                if (rs.next()) {
                    pm = new ProdutoMetadata();
                    // ResultSet.getInt returns 0 for SQL NULL, so decQtd and decVlr are never null
                    // here and both attributes are always written.
                    pm.decQtd = rs.getInt("DECQTD");
                    pm.decVlr = rs.getInt("DECVLR");
                    pm.controle = new ControleMetadata();
                    pm.controle.tipoContEst = tipoControleEstoque != null ? tipoControleEstoque : rs.getString("TIPCONTEST");
                    // Splits the free-text list on any run of CR/LF characters: "A\r\nB\n" gives
                    // ["A", "B"]. A null or empty column gives one empty item, which produces a
                    // single empty itemContEst element.
                    pm.controle.listaContEst = StringUtils.getNullAsEmpty(rs.getString("LISCONTEST")).split("[\r\n]+");
                    pm.controle.usaMascara = "S".equals(rs.getString("USAMASCARA"));
                    // Fixed labels for P, L, V and G. In the final branch, a null type becomes ""
                    // and "I-S".indexOf("") is 0, so it takes TITCONTEST. "I" or "S" also match,
                    // while an unknown code such as "X" gives -1 and leaves labelContEst null.
                    if ("P".equals(pm.controle.tipoContEst)) pm.controle.labelContEst = "Parceiro";
                    else if ("L".equals(pm.controle.tipoContEst)) pm.controle.labelContEst = "Lote";
                    else if ("V".equals(pm.controle.tipoContEst)) pm.controle.labelContEst = "Data de Validade";
                    else if ("G".equals(pm.controle.tipoContEst)) {
                        pm.controle.labelContEst = "Grade";
                        // Loads the grid through the public method, which opens its own session
                        // and applies company and movement-type rules.
                        pm.controle.gradeProduto = getGradeProduto(codProd);
                    } else if ("I-S".indexOf(StringUtils.getNullAsEmpty(pm.controle.tipoContEst)) > -1) {
                        // other control types (and none) use the product's own title
                        pm.controle.labelContEst = rs.getString("TITCONTEST");
                    }
                }
                // Only the main result set is closed here. The statement stays open for reuse.
                rs.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return pm;
    }

    /**
     * Builds a grid straight from a grid-configuration row. With no product, movement type or
     * company row, no variation is filtered out and no default grid is attached.
     */
    public static Grade getGradeProduto(DynamicVO configGradeProdVO) throws Exception {
        return getGrade(EntityFacadeFactory.getDWFFacade(), null, configGradeProdVO, null, null);
    }

    /**
     * Opens its own Jape session, closed in finally even on error. Any failure, including a
     * missing product, is rethrown through MGEModelException.throwMe, so the method returns null
     * only when the chosen configuration is null.
     */
    public static Grade getGradeProduto(BigDecimal codProd) throws Exception {
        Grade grade = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
            // The product's grid configuration is the default. The company-level row below
            // replaces it when one applies.
            DynamicVO configGradeProdVO = prodVO.asDymamicVO("ConfiguracaoGradeProduto");

            String tipMov = null;
            BigDecimal codEmp = null;
            if (JapeSession.hasCurrentSession()) {
                // The movement type and company come from session properties set for the notes
                // screen. When they are absent, both stay null, no variation filtering happens and
                // the company override is skipped.
                tipMov = JapeSession.getPropertyAsString("mgecom.central.notas.tipmov");
                codEmp = JapeSession.getPropertyAsBigDecimal("mgecom.central.notas.codEmp");
            }

            DynamicVO pemVO = null;
            // A null company counts as zero via getValueOrZero, so the override is tried only for
            // a non-zero company with per-company control enabled.
            if (BigDecimalUtil.getValueOrZero(codEmp).compareTo(BigDecimal.ZERO) != 0 && ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
                try {
                    pemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{codEmp, codProd});
                    configGradeProdVO =  pemVO.asDymamicVO("ConfiguracaoGradeProduto");
                } catch (FinderException e) {
                }
            }
            grade = getGrade(dwfEntityFacade, prodVO, configGradeProdVO, tipMov, pemVO);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return grade;
    }

    /**
     * Returns null when configGradeProdVO is null. Otherwise it assembles the grid from
     * DimensaoGrade and VariacaoDimensaoGrade rows keyed by IDGRADE and then computes
     * gradeInvalida and the optional default grid. Each dimension's name and abbreviation are
     * copied onto its variations so that each variation can be used on its own.
     */
    private static Grade getGrade(EntityFacade dwfEntityFacade, DynamicVO prodVO, DynamicVO configGradeProdVO, String tipMov, DynamicVO pemVO) throws Exception {
        Grade grade = null;

        if (configGradeProdVO != null) {
            grade = new Grade();

            grade.setNome(configGradeProdVO.asString("NOMGRD"));
            grade.setUsaMascara(configGradeProdVO.asString("USAMASCARA"));

            Collection<Dimensao> dimensoes = new ArrayList<>();

            grade.setDimensoes(dimensoes);

            FinderWrapper finder = new FinderWrapper("DimensaoGrade", "this.IDGRADE = ?", new Object[]{configGradeProdVO.asBigDecimal("IDGRADE")});
            // Dimensions come back ordered by TIPO descending, and variations below by IDVCL,
            // which fixes the order used in the XML output.
            finder.setOrderBy("this.TIPO DESC");

            Collection<DynamicVO> dimensoesGrade = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            for (DynamicVO dimensaoGradeVO : dimensoesGrade) {
                Dimensao dimensao = new Dimensao();
                dimensao.setNome(dimensaoGradeVO.asString("NOMEATB"));
                dimensao.setAbreviacao(dimensaoGradeVO.asString("ABVATB"));
                dimensao.setTipo(dimensaoGradeVO.asString("TIPO"));
                dimensao.setOrdem(dimensaoGradeVO.asBigDecimal("ORDCAMP"));

                Collection<Variacao> variacoes = new ArrayList<Variacao>();
                dimensao.setVariacoes(variacoes);

                finder = new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ? AND this.IDATB = ?", new Object[]{configGradeProdVO.asBigDecimal("IDGRADE"), dimensaoGradeVO.asBigDecimal("IDATB")});
                finder.setOrderBy("this.IDVCL");
                Collection<DynamicVO> variacaoGrade = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                for (DynamicVO variacaoVO : variacaoGrade) {
                    // skip variations not allowed for the current movement type
                    if (tipMov != null && (ComercialUtils.ehVenda(tipMov) && !variacaoVO.asBoolean("PRMVND") || ComercialUtils.ehCompra(tipMov) && !variacaoVO.asBoolean("PRMCPR"))) {
                        continue;
                    }

                    Variacao variacao = new Variacao();
                    variacao.setNome(variacaoVO.asString("NOMVAR"));
                    variacao.setAbreviacao(variacaoVO.asString("ABVVAR"));
                    variacao.setPermiteCompra(variacaoVO.asString("PRMCPR"));
                    variacao.setPermiteVenda(variacaoVO.asString("PRMVND"));
                    variacao.setOrdem(variacaoVO.asBigDecimal("ORDCAMP"));
                    variacao.setNomeDimensao(dimensaoGradeVO.asString("NOMEATB"));
                    variacao.setAbreviacaoDimensao(dimensaoGradeVO.asString("ABVATB"));

                    variacoes.add(variacao);
                }

                dimensoes.add(dimensao);
            }

            // A grid is invalid with fewer than two dimensions or when any dimension has no
            // variations left after filtering. For example, two dimensions where every size is
            // purchase-only give an empty list for a sale, so the grid is invalid.
            grade.gradeInvalida = dimensoes.size() < 2;

            if (!grade.gradeInvalida) {
                for (Dimensao dimensao : dimensoes) {
                    // Once one empty dimension sets the flag, later dimensions cannot reset it to
                    // false.
                    if (!grade.gradeInvalida) {
                        grade.gradeInvalida = dimensao.variacoes.isEmpty();
                    }
                }
            }

            if (prodVO != null) {
                String gradePadrao = null;

                // GRADEPADRAO is read as a char array (a text column). When a company row exists,
                // its value replaces the product's even if it is null, so the company row fully
                // decides the default grid.
                gradePadrao = prodVO.getProperty("GRADEPADRAO") != null ? new String((char[])prodVO.getProperty("GRADEPADRAO")) : null;
                if (pemVO != null) {
                    gradePadrao = pemVO.getProperty("GRADEPADRAO") != null ? new String((char[])pemVO.getProperty("GRADEPADRAO")) : null;
                }

                // The text is parsed as JSON into GradePadrao, whose field names must match the
                // JSON keys. The current movement type is stored on the result, so the stored JSON
                // does not need to carry it.
                if (StringUtils.getEmptyAsNull(gradePadrao) != null) {
                    Gson gson = new Gson();
                    GradePadrao gp = gson.fromJson(gradePadrao, GradePadrao.class);
                    grade.gradePadrao = gp;
                    grade.gradePadrao.tipMov = tipMov;
                }
            }
        }
        return grade;
    }

    @Override
    public void initialize(RowMetadataProviderArguments arguments, JdbcWrapper jdbc) {
        this.arguments = arguments;
        this.jdbc = jdbc;
    }

    @Override
    public void releaseResources() {
        NativeSql.releaseResources(this.query);
        this.query = null;
        NativeSql.releaseResources(this.queryProdutoEmpresa);
        this.queryProdutoEmpresa = null;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public RowMetadataProviderArguments getArguments() {
        return this.arguments;
    }

    /**
     * Stock-control part of the metadata. Each field is written to XML only when set, and
     * usaMascara only when true.
     */
    static class ControleMetadata {
        String tipoContEst = null;
        String labelContEst = null;
        Grade gradeProduto = null;
        String[] listaContEst = null;
        boolean usaMascara;

        Element asXML() {
            Element controleElem = new Element("controle");
            if (tipoContEst != null) {
                XMLUtils.setAttibuteValue(controleElem, "TIPCONTEST", tipoContEst);
            }
            if (labelContEst != null) {
                XMLUtils.addCDATAContentElement(controleElem, "TITCONTEST", labelContEst);
            }
            if (listaContEst != null) {
                for (String item : listaContEst) {
                    XMLUtils.addCDATAContentElement(controleElem, "itemContEst", item);
                }
            }
            if (gradeProduto != null) {
                controleElem.addContent(gradeProduto.asXML());
            }
            if (usaMascara) {
                XMLUtils.setAttibuteValue(controleElem, "USAMASCARA", usaMascara);
            }
            return controleElem;
        }
    }

    /**
     * Top-level metadata object. Its field names double as JSON keys in asJson.
     */
    static class ProdutoMetadata {
        Integer decVlr = null;
        Integer decQtd = null;
        ControleMetadata controle = null;

        Element asXML() {
            Element produtoMetadata = new Element("produtoMetadata");
            if (decVlr != null) {
                XMLUtils.setAttibuteValue(produtoMetadata, "DECVLR", decVlr);
            }
            if (decQtd != null) {
                XMLUtils.setAttibuteValue(produtoMetadata, "DECQTD", decQtd);
            }
            if (controle != null) {
                produtoMetadata.addContent(controle.asXML());
            }
            return produtoMetadata;
        }
    }

    /**
     * One grid dimension with its allowed variations. The list starts empty, so asXML can iterate
     * even if setVariacoes is never called.
     */
    public static class Dimensao {
        String nome;
        String abreviacao;
        String tipo;
        BigDecimal ordem;
        Collection<Variacao> variacoes = new ArrayList<>();

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public String getAbreviacao() {
            return abreviacao;
        }

        public void setAbreviacao(String abreviacao) {
            this.abreviacao = abreviacao;
        }

        public String getTipo() {
            return tipo;
        }

        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        public BigDecimal getOrdem() {
            return ordem;
        }

        /**
         * Stores the ORDCAMP value of the dimension.
         */
        public void setOrdem(BigDecimal string) {
            this.ordem = string;
        }

        public Collection<Variacao> getVariacoes() {
            return variacoes;
        }

        public void setVariacoes(Collection<Variacao> variacoes) {
            this.variacoes = variacoes;
        }

        /**
         * Writes one "dimensoes" element per dimension, nesting one "variacoes" element per
         * variation in list order.
         */
        public Element asXML() {
            Element dimensaoElement = new Element("dimensoes");

            XMLUtils.addContentElement(dimensaoElement, "nome", this.nome);
            XMLUtils.addContentElement(dimensaoElement, "abreviacao", this.abreviacao);
            XMLUtils.addContentElement(dimensaoElement, "tipo", this.tipo);
            XMLUtils.addContentElement(dimensaoElement, "ordem", this.ordem);

            for (Variacao variacao : this.variacoes) {
                dimensaoElement.addContent(variacao.asXML());
            }

            return dimensaoElement;
        }
    }

    /**
     * One value of a dimension. It carries its dimension's name and abbreviation, although asXML
     * writes neither of them, nor the variation's own fields beyond name, abbreviation, purchase
     * and sale flags and order.
     */
    public static class Variacao {
        String nome;
        String abreviacao;
        String permiteCompra;
        String permiteVenda;
        BigDecimal ordem;
        String nomeDimensao;
        String abreviacaoDimensao;

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public String getAbreviacao() {
            return abreviacao;
        }

        public void setAbreviacao(String abreviacao) {
            this.abreviacao = abreviacao;
        }

        public String getPermiteCompra() {
            return permiteCompra;
        }

        public void setPermiteCompra(String permiteCompra) {
            this.permiteCompra = permiteCompra;
        }

        public String getPermiteVenda() {
            return permiteVenda;
        }

        public void setPermiteVenda(String permiteVenda) {
            this.permiteVenda = permiteVenda;
        }

        public BigDecimal getOrdem() {
            return ordem;
        }

        public String getNomeDimensao() {
            return nomeDimensao;
        }

        public void setNomeDimensao(String nomeDimensao) {
            this.nomeDimensao = nomeDimensao;
        }

        public String getAbreviacaoDimensao() {
            return abreviacaoDimensao;
        }

        public void setAbreviacaoDimensao(String abreviacaoDimensao) {
            this.abreviacaoDimensao = abreviacaoDimensao;
        }

        public void setOrdem(BigDecimal ordem) {
            this.ordem = ordem;
        }

        public Element asXML() {
            Element variacaoElement = new Element("variacoes");

            XMLUtils.addContentElement(variacaoElement, "nome", this.nome);
            XMLUtils.addContentElement(variacaoElement, "abreviacao", this.abreviacao);
            XMLUtils.addContentElement(variacaoElement, "permiteCompra", this.permiteCompra);
            XMLUtils.addContentElement(variacaoElement, "permiteVenda", this.permiteVenda);
            XMLUtils.addContentElement(variacaoElement, "ordem", this.ordem);

            return variacaoElement;
        }
    }

    /**
     * A product's grid. gradeInvalida is set in getGrade and checked again in asXML. gradePadrao
     * is null unless a non-empty default-grid JSON was found.
     */
    public static class Grade {
        String nome;
        String usaMascara;
        Collection<Dimensao> dimensoes = new ArrayList<>();
        boolean gradeInvalida;
        GradePadrao gradePadrao;

        public GradePadrao getGradePadrao() {
            return gradePadrao;
        }

        public void setGradePadrao(GradePadrao gradePadrao) {
            this.gradePadrao = gradePadrao;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public void setUsaMascara(String usaMascara) {
            this.usaMascara = usaMascara;
        }

        public String getUsaMascara() {
            return this.usaMascara;
        }

        public Collection<Dimensao> getDimensoes() {
            return dimensoes;
        }

        public void setDimensoes(Collection<Dimensao> dimensoes) {
            this.dimensoes = dimensoes;
        }

        /**
         * Re-applies the validity rules while writing (any dimension without variations, or fewer
         * than two dimensions). Because it checks the field first, this can turn gradeInvalida
         * from false to true but never back. The default grid is embedded as a JSON string in
         * CDATA.
         */
        public Element asXML() {
            Element gradeElement = new Element("grade");
            XMLUtils.addContentElement(gradeElement, "nome", this.nome);
            XMLUtils.addContentElement(gradeElement, "usaMascara", this.usaMascara);

            for (Dimensao dimensao : this.dimensoes) {
                gradeElement.addContent(dimensao.asXML());

                if (!gradeInvalida) {
                    gradeInvalida = dimensao.variacoes.size() <= 0;
                }
            }

            if (!gradeInvalida) {
                gradeInvalida = this.dimensoes.size() < 2;
            }

            if (this.gradePadrao != null) {
                XMLUtils.addCDATAContentElement(gradeElement, "gradePadrao", new Gson().toJson(this.gradePadrao));
            }

            XMLUtils.addContentElement(gradeElement, "gradeInvalida", gradeInvalida);

            return gradeElement;
        }
    }

    /**
     * Default grid parsed from the product or company GRADEPADRAO JSON. The boolean flags stay
     * null when the JSON omits them, and tipMov is filled in by getGrade.
     */
    public static class GradePadrao {
        Collection<DimensaoGradePadrao> grade = new ArrayList<>();
        Boolean usaGradeFechadaCompra;
        Boolean usaGradeFechadaVenda;
        Boolean usaGradePadraoCompra;
        Boolean usaGradePadraoVenda;
        String tipMov;

        public Collection<DimensaoGradePadrao> getGrade() {
            return this.grade;
        }

        public Boolean getUsaGradeFechadaCompra() {
            return this.usaGradeFechadaCompra;
        }

        public Boolean getUsaGradeFechadaVenda() {
            return this.usaGradeFechadaVenda;
        }

        public Boolean getUsaGradePadraoCompra() {
            return this.usaGradePadraoCompra;
        }

        public Boolean getUsaGradePadraoVenda() {
            return this.usaGradePadraoVenda;
        }

        public String getTipMov() {
            return this.tipMov;
        }

        /**
         * Returns the QTDNEG of the first entry whose CONTROLE equals the argument (a null
         * argument is compared as "") and whose QTDNEG is non-null. If no entry matches, it
         * returns zero. QTDNEG is parsed with new BigDecimal(String), so "2.5" gives 2.5 and a
         * non-numeric text throws NumberFormatException.
         */
        public BigDecimal getQuantidadePorControle(String controle) {
            for (DimensaoGradePadrao dimensao : this.grade) {
                if (StringUtils.getNullAsEmpty(controle).equals(dimensao.CONTROLE) && dimensao.QTDNEG != null) {
                    return new BigDecimal(dimensao.QTDNEG);
                }
            }

            return BigDecimal.ZERO;
        }
    }

    /**
     * Entry of the default grid as stored in JSON. Its upper-case field names are the JSON keys
     * that Gson maps by reflection.
     */
    public static class DimensaoGradePadrao {
        String CONTROLE;
        String QTDNEG;
    }

}
