/*
 * Gathers the settings that the sales and finance dashboard queries read, and turns the user's
 * saved personalized filters into compiled entity criteria. buildConfig is the only way shown to
 * fill an instance: it reads global and per-user system parameters, then lets a consolidation
 * record override the date-type and revenue settings. The boolean, count and index accessors
 * convert the stored BigDecimal values on each call, so a missing parameter surfaces only when its
 * accessor runs. loadFilter uses the static suffix-to-entity map both to reject unknown suffixes
 * and to choose the entity whose DAO compiles the filter expression.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class GerenteOnLineConfig {

    /**
     * Prefix of every filter resource ID built in loadFilter. The suffix constants below are
     * appended directly to it, without a separator.
     */
    public static final String RESOURCE_ID = "br.com.meldaria.mgecom.gol.Prefs";

    public static final String FILTRO_VENDAS_SUFIX = "_filtro.vendas";
    public static final String FILTRO_DEV_VENDAS_SUFIX = "_filtro.devVendas";
    public static final String FILTRO_COMPRAS_SUFIX = "_filtro.compras";
    public static final String FILTRO_DEV_COMPRAS_SUFIX = "_filtro.devCompras";
    public static final String FILTRO_RECEITAS_SUFIX = "_filtro.receitas";
    public static final String FILTRO_DESPESAS_SUFIX = "_filtro.despesas";
    public static final String FILTRO_PRODUTOS_SUFIX = "_filtro.produtos";
    public static final String FILTRO_INVENTARIO_SUFIX = "_filtroInventario";
    public static final String FILTRO_GASTO_FIXO_SUFIX = "_filtro.gasto.fixo";
    public static final String FILTRO_GASTO_FIXO_SERVICOS_SUFIX = "_filtro.gasto.fixo.servicos";
    public static final String FILTRO_GASTO_FIXO_FABRICACAO_PROPRIA_SUFIX = "_filtro.gasto.fixo.fabricacao.propria";
    public static final String FILTRO_GASTO_FIXO_PRODUTOS_DE_OUTROS_SUFIX = "_filtro.gasto.fixo.produtos.de.outros";
    public static final String FILTRO_DEPRECIACAO_SUFIX = "_filtro.depreciacao";
    public static final String FILTRO_DEPRECIACAO_SERVICOS_SUFIX = "_filtro.depreciacao.servicos";
    public static final String FILTRO_DEPRECIACAO_FABRICACAO_PROPRIA_SUFIX = "_filtro.depreciacao.fabricacao.propria";
    public static final String FILTRO_DEPRECIACAO_PRODUTOS_DE_OUTROS_SUFIX = "_filtro.depreciacao.produtos.de.outros";
    public static final String FILTRO_PROVISAO_SUFIX = "_filtro.provisao";
    public static final String FILTRO_PROVISAO_SERVICOS_SUFIX = "_filtro.provisao.servicos";
    public static final String FILTRO_PROVISAO_FABRICACAO_PROPRIA_SUFIX = "_filtro.provisao.fabricacao.propria";
    public static final String FILTRO_PROVISAO_PRODUTOS_DE_OUTROS_SUFIX = "_filtro.provisao.produtos.de.outros";
    public static final String FILTRO_LIVROS_SUFIX = "_filtro.livros";
    public static final String FILTRO_NOTAS_SUFIX = "_filtro.notas";

    /**
     * Each suffix constant maps to the name of the entity passed to getDAOInstance when compiling
     * that filter. Several suffixes share an entity; for example, all four sales and purchase
     * variants use CabecalhoNota. loadFilter treats the map's key set as the list of accepted
     * suffixes, so a new suffix needs an entry here before it can be loaded.
     */
    public static final Map<String, String> filterEntities = new HashMap<>();

    static {
        // Filled once at class load, before any loadFilter call can look a suffix up.
        filterEntities.put(FILTRO_VENDAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_DEV_VENDAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_COMPRAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_DEV_COMPRAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_RECEITAS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_DESPESAS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_PRODUTOS_SUFIX, "Produto");
        filterEntities.put(FILTRO_INVENTARIO_SUFIX, "Produto");
        filterEntities.put(FILTRO_GASTO_FIXO_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_GASTO_FIXO_SERVICOS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_GASTO_FIXO_FABRICACAO_PROPRIA_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_GASTO_FIXO_PRODUTOS_DE_OUTROS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_DEPRECIACAO_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_DEPRECIACAO_SERVICOS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_DEPRECIACAO_FABRICACAO_PROPRIA_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_DEPRECIACAO_PRODUTOS_DE_OUTROS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_SERVICOS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_FABRICACAO_PROPRIA_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_PRODUTOS_DE_OUTROS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_LIVROS_SUFIX, "MovimentoLivroFiscal");
        filterEntities.put(FILTRO_NOTAS_SUFIX, "CabecalhoNota");
    }

    /**
     * Used both as the argument for per-user parameter reads in buildConfig and as the owner when
     * looking up the selected filter.
     */
    private BigDecimal userID;

    private BigDecimal paramDiasInadimplencia;
    private BigDecimal paramVendasSubTipoTipoTitulo;
    private BigDecimal paramReceitasValorLiquido;
    private BigDecimal paramTipoDataCompra;
    private BigDecimal paramTipoDataVenda;
    private BigDecimal paramTipoDataDevCompra;
    private BigDecimal paramTipoDataDevVenda;
    private boolean paramSomaOutros;
    private boolean paramVendedorItem;
    private String paramVendedoresSelecionados;
    private BigDecimal paramQtdParceiros;
    private BigDecimal paramQtdProdutos;
    private BigDecimal paramNomeRazaoSocial;
    private BigDecimal paramQtdMarcas;
    private BigDecimal paramQtdGrupos;
    private BigDecimal paramQtdVendedores;
    private BigDecimal paramQtdPerfis;
    private boolean paramConsideraImpostoRetidoNota;
    private int paramTipoCusto;
    private BigDecimal paramTipoCustoFixo;
    private BigDecimal paramPercCustoFixo;
    private BigDecimal paramDataMargem;
    private BigDecimal paramRateio;
    private BigDecimal paramTemComissao;
    private BigDecimal paramComissao;
    private BigDecimal paramPercComissao;
    private String paramHoraAgenda1;
    private BigDecimal paramDenominadorCalcPme;
    private BigDecimal paramPerEstMedio;

    private BigDecimal paramFatPersonalizado;

    private boolean paramUsaConfigNatRecDesp;

    /**
     * This field and the three grouping and consolidation fields below are never set by
     * buildConfig. They stay false or null until their setters are called.
     */
    private boolean consolidacao;

    private List<String> groupByFields;

    private Long codConfigConsolidacao;

    private boolean agrupaConsolidacaoPorTOP;

    /**
     * Builds a configuration from system parameters alone, with no consolidation overrides.
     */
    public static GerenteOnLineConfig buildConfig(BigDecimal userID) throws Exception {
        return buildConfig(userID, null);
    }

    /**
     * userID must not be null, because the per-user reads call userID.intValue(). The boolean
     * parameters are unboxed on assignment, so a parameter that returns null for one of them
     * throws a NullPointerException here.
     */
    public static GerenteOnLineConfig buildConfig(BigDecimal userID, DynamicVO configConsolidacaoVO) throws Exception {
        GerenteOnLineConfig config = new GerenteOnLineConfig();

        config.userID = userID;

        // Reads without a user argument return the global value. Reads that pass userID.intValue()
        // return the value for that user.
        config.paramDiasInadimplencia = (BigDecimal) MGECoreParameter.getParameter("com.gol.dias.inadimplencia");
        config.paramReceitasValorLiquido = (BigDecimal) MGECoreParameter.getParameter("com.gol.receitas.vlrliquido");
        config.paramVendasSubTipoTipoTitulo = (BigDecimal) MGECoreParameter.getParameter("com.gol.vendas.subtipo.tipotitulo");
        config.paramTipoDataCompra = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.compra");
        config.paramTipoDataVenda = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda");
        config.paramTipoDataDevCompra = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.compra");
        config.paramTipoDataDevVenda = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.venda");
        config.paramSomaOutros = (Boolean) MGECoreParameter.getParameter("com.gol.soma.outros");
        config.paramVendedorItem = (Boolean) MGECoreParameter.getParameter("com.gol.vendedor.item");
        config.paramVendedoresSelecionados = (String) MGECoreParameter.getParameter("com.gol.vendedores.selecionados");
        config.paramQtdParceiros = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.parceiros", userID.intValue());
        config.paramQtdProdutos = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.produtos", userID.intValue());
        config.paramNomeRazaoSocial = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        config.paramQtdMarcas = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.marcas", userID.intValue());
        config.paramQtdGrupos = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.grupos", userID.intValue());
        config.paramQtdVendedores = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.vendedores", userID.intValue());
        config.paramQtdPerfis = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.perfis", userID.intValue());
        config.paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
        config.paramPercCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", userID.intValue());
        config.paramPercComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", userID.intValue());
        config.paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao", userID.intValue());
        // Converted to int at once, unlike the other parameters, so this parameter must be present
        // for the build to succeed.
        config.paramTipoCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo", userID.intValue())).intValue();
        config.paramTipoCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.gol.tipo.custo.fixo", userID.intValue());
        config.paramComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.comissao", userID.intValue());
        config.paramRateio = (BigDecimal) MGECoreParameter.getParameter("com.gol.rateio", userID.intValue());
        config.paramDataMargem = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.margem", userID.intValue());
        config.paramHoraAgenda1 = (String) MGECoreParameter.getParameter("com.gol.horario.agenda1", userID.intValue());
        config.paramDenominadorCalcPme = (BigDecimal) MGECoreParameter.getParameter("com.gol.denominador.calculo.pme", userID.intValue());
        config.paramPerEstMedio = (BigDecimal) MGECoreParameter.getParameter("com.gol.periodo.estoque.medio", userID.intValue());
        config.paramUsaConfigNatRecDesp = (Boolean) MGECoreParameter.getParameter("com.gol.usa.confignatrecdesp");
        config.paramFatPersonalizado = (BigDecimal) MGECoreParameter.getParameter("com.gol.faturamento.personalizado");


        // Configurações obtidas na consolidação
        if (configConsolidacaoVO != null) {
            // A consolidation record replaces the four date-type settings and the revenue settings
            // read above. asBigDecimalOrZero turns an empty column into 0, which the TipoData
            // getters map to the constant at index 0.
            config.paramTipoDataCompra = configConsolidacaoVO.asBigDecimalOrZero("TIPDTCOM");
            config.paramTipoDataVenda = configConsolidacaoVO.asBigDecimalOrZero("TIPDTVEN");
            config.paramTipoDataDevCompra = configConsolidacaoVO.asBigDecimalOrZero("TIPDTDEVCOM");
            config.paramTipoDataDevVenda = configConsolidacaoVO.asBigDecimalOrZero("TIPDTDEVVEN");
            config.paramFatPersonalizado = configConsolidacaoVO.asBigDecimalOrZero("TIPFATPER");
            // Only the exact value "S" enables the flag. Any other value, including null, sets it
            // to false.
            config.paramUsaConfigNatRecDesp = "S".equals(configConsolidacaoVO.asString("USACONFNATRECDESP"));
        }

        return config;
    }

    // LEITURA DE PARÂMETROS ------------------------------------------------------------------------------------------

    public BigDecimal getUserID() {
        // Returns the same userID that buildConfig used for per-user parameters and filter
        // lookups.
        return userID;
    }

    public int getDiasInadimplencia() {
        // intValue drops any fraction and throws a NullPointerException if the parameter was never
        // set.
        return paramDiasInadimplencia.intValue();
    }

    public boolean isReceitasValorLiquido() {
        // True only when the truncated value equals 1. For example, 1 and 1.9 both give true,
        // while 0 and 2 give false.
        return paramReceitasValorLiquido.intValue() == 1;
    }

    public boolean isTipoTituloVendas() {
        // Follows the same rule as isReceitasValorLiquido: the truncated value must equal 1.
        return paramVendasSubTipoTipoTitulo.intValue() == 1;
    }

    public GerenteOnLineHelper.TipoData getTipoDataCompra() {
        // Uses the stored number as a position in TipoData.values(). A value of 0 selects the
        // first constant, and a value outside the enum's size throws
        // ArrayIndexOutOfBoundsException. The three getters below follow the same rule.
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataCompra.intValue()];
    }

    public GerenteOnLineHelper.TipoData getTipoDataDevCompra() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataDevCompra.intValue()];
    }

    public GerenteOnLineHelper.TipoData getTipoDataVenda() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataVenda.intValue()];
    }

    public GerenteOnLineHelper.TipoData getTipoDataDevVenda() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataDevVenda.intValue()];
    }

    public boolean isSomaOutros() {
        return paramSomaOutros;
    }

    public boolean isVendedorItem() {
        return paramVendedorItem;
    }

    public Collection<BigDecimal> getVendedoresSelecionados() {
        // Splits the stored string on "-" and returns one code per part. For example, "12-45-12"
        // gives the set {12, 45}, because the HashSet drops the duplicate. A null or empty string
        // gives an empty set, never null.
        Collection<BigDecimal> codVendedores = new HashSet<BigDecimal>();
        if (paramVendedoresSelecionados != null && !paramVendedoresSelecionados.isEmpty()) {
            String[] strVendedores = paramVendedoresSelecionados.split("-");
            for (String str : strVendedores) {
                codVendedores.add(BigDecimalUtil.valueOf(str));
            }
        }
        return codVendedores;
    }

    public int getQtdParceiros() {
        // The count getters here and the getParamQtd accessors below do not guard against null, so
        // each one requires its per-user parameter to be present.
        return paramQtdParceiros.intValue();
    }

    public int getQtdProdutos() {
        return paramQtdProdutos.intValue();
    }

    public int getQtdMarcas() {
        return paramQtdMarcas.intValue();
    }

    public boolean isConsideraImpostoRetidoNota() {
        return paramConsideraImpostoRetidoNota;
    }

    public int getNomeRazaoSocial() {
        // Returns the truncated value of the fin.apresenta.nome.ou.razao.social parameter. This is
        // one of the few settings that is not prefixed com.gol.
        return paramNomeRazaoSocial.intValue();
    }

    // GETTERS E SETTERS ----------------------------------------------------------------------------------------------

    public BigDecimal getParamDiasInadimplencia() {
        // The getParam accessors return the raw BigDecimal, while the accessors above convert it
        // to int, boolean or TipoData.
        return paramDiasInadimplencia;
    }

    public void setParamDiasInadimplencia(BigDecimal paramDiasInadimplencia) {
        this.paramDiasInadimplencia = paramDiasInadimplencia;
    }

    public BigDecimal getParamVendasSubTipoTipoTitulo() {
        return paramVendasSubTipoTipoTitulo;
    }

    public BigDecimal getParamReceitasValorLiquido() {
        return paramReceitasValorLiquido;
    }

    public void setParamReceitasValorLiquido(BigDecimal paramReceitasValorLiquido) {
        this.paramReceitasValorLiquido = paramReceitasValorLiquido;
    }

    public BigDecimal getParamTipoDataCompra() {
        return paramTipoDataCompra;
    }

    public void setParamTipoDataCompra(BigDecimal paramTipoDataCompra) {
        // Replaces the value that the matching TipoData getter indexes with, so the new value must
        // be a valid position in TipoData.values().
        this.paramTipoDataCompra = paramTipoDataCompra;
    }

    public BigDecimal getParamTipoDataVenda() {
        return paramTipoDataVenda;
    }

    public void setParamTipoDataVenda(BigDecimal paramTipoDataVenda) {
        this.paramTipoDataVenda = paramTipoDataVenda;
    }

    public BigDecimal getParamTipoDataDevCompra() {
        return paramTipoDataDevCompra;
    }

    public void setParamTipoDataDevCompra(BigDecimal paramTipoDataDevCompra) {
        this.paramTipoDataDevCompra = paramTipoDataDevCompra;
    }

    public BigDecimal getParamTipoDataDevVenda() {
        return paramTipoDataDevVenda;
    }

    public void setParamTipoDataDevVenda(BigDecimal paramTipoDataDevVenda) {
        this.paramTipoDataDevVenda = paramTipoDataDevVenda;
    }

    public String getParamHoraAgenda1() {
        return paramHoraAgenda1;
    }

    public void setParamHoraAgenda1(String paramHoraAgenda1) {
        this.paramHoraAgenda1 = paramHoraAgenda1;
    }

    public boolean isParamSomaOutros() {
        return paramSomaOutros;
    }

    public void setParamSomaOutros(boolean paramSomaOutros) {
        this.paramSomaOutros = paramSomaOutros;
    }

    public boolean isParamVendedorItem() {
        return paramVendedorItem;
    }

    public void setParamVendedorItem(boolean paramVendedorItem) {
        this.paramVendedorItem = paramVendedorItem;
    }

    public String getParamVendedoresSelecionados() {
        return paramVendedoresSelecionados;
    }

    public void setParamVendedoresSelecionados(String paramVendedoresSelecionados) {
        // Expects codes joined with "-", the same format that getVendedoresSelecionados splits.
        this.paramVendedoresSelecionados = paramVendedoresSelecionados;
    }

    public BigDecimal getParamQtdParceiros() {
        return paramQtdParceiros;
    }

    public void setParamQtdParceiros(BigDecimal paramQtdParceiros) {
        this.paramQtdParceiros = paramQtdParceiros;
    }

    public BigDecimal getParamQtdProdutos() {
        return paramQtdProdutos;
    }

    public void setParamQtdProdutos(BigDecimal paramQtdProdutos) {
        this.paramQtdProdutos = paramQtdProdutos;
    }

    public BigDecimal getParamNomeRazaoSocial() {
        return paramNomeRazaoSocial;
    }

    public void setParamNomeRazaoSocial(BigDecimal paramNomeRazaoSocial) {
        this.paramNomeRazaoSocial = paramNomeRazaoSocial;
    }

    public BigDecimal getParamQtdMarcas() {
        return paramQtdMarcas;
    }

    public void setParamQtdMarcas(BigDecimal paramQtdMarcas) {
        this.paramQtdMarcas = paramQtdMarcas;
    }

    public int getParamQtdGrupos() {
        // Unlike most getParam accessors, this one and the two below return an int, so a null
        // value throws here rather than being handed to the caller.
        return paramQtdGrupos.intValue();
    }

    public void setParamQtdGrupos(BigDecimal paramQtdGrupos) {
        this.paramQtdGrupos = paramQtdGrupos;
    }

    public int getParamQtdVendedores() {
        return paramQtdVendedores.intValue();

    }

    public void setParamQtdVendedores(BigDecimal paramQtdVendedores) {
        this.paramQtdVendedores = paramQtdVendedores;
    }

    public int getParamQtdPerfis() {
        return paramQtdPerfis.intValue();

    }

    public void setParamQtdPerfis(BigDecimal paramQtdPerfis) {
        this.paramQtdPerfis = paramQtdPerfis;
    }

    public void setParamConsideraImpostoRetidoNota(boolean paramConsideraImpostoRetidoNota) {
        this.paramConsideraImpostoRetidoNota = paramConsideraImpostoRetidoNota;
    }

    public void setUserID(BigDecimal userID) {
        this.userID = userID;
    }

    public int getParamTipoCusto() {
        // Already an int, because buildConfig converts it when reading the parameter.
        return paramTipoCusto;
    }

    public void setParamTipoCusto(int paramTipoCusto) {
        this.paramTipoCusto = paramTipoCusto;
    }

    public BigDecimal getParamTipoCustoFixo() {
        return paramTipoCustoFixo;
    }

    public void setParamTipoCustoFixo(BigDecimal paramTipoCustoFixo) {
        this.paramTipoCustoFixo = paramTipoCustoFixo;
    }

    public BigDecimal getParamPercCustoFixo() {
        return paramPercCustoFixo;
    }

    public void setParamPercCustoFixo(BigDecimal paramPercCustoFixo) {
        this.paramPercCustoFixo = paramPercCustoFixo;
    }

    public BigDecimal getParamDataMargem() {
        return paramDataMargem;
    }

    public void setParamDataMargem(BigDecimal paramDataMargem) {
        this.paramDataMargem = paramDataMargem;
    }

    public BigDecimal getParamRateio() {
        return paramRateio;
    }

    public void setParamRateio(BigDecimal paramRateio) {
        this.paramRateio = paramRateio;
    }

    public BigDecimal getParamTemComissao() {
        return paramTemComissao;
    }

    public BigDecimal getParamComissao() {
        return paramComissao;
    }

    public BigDecimal getParamPercComissao() {
        return paramPercComissao;
    }

    public void setParamPercComissao(BigDecimal paramPercComissao) {
        // This setter maps null to zero, but buildConfig assigns the parameter directly, so the
        // getter can still return null when the parameter is missing.
        this.paramPercComissao = paramPercComissao == null ? BigDecimal.ZERO : paramPercComissao;
    }

    public void setParamComissao(BigDecimal paramComissao) {
        this.paramComissao = paramComissao;
    }

    public void setParamTemComissao(BigDecimal paramTemComissao) {
        this.paramTemComissao = paramTemComissao;
    }

    public List<String> getGroupByFields() {
        // Returns the list held by this object, so changes made through it change the fields used
        // by both string builders below.
        return groupByFields;
    }

    public String getGroupByFieldsAsString() {
        // Each field is written with a leading " , ", so the result can be appended after an
        // existing column list. For example, ["CAB.CODEMP", "ITE.CODPROD"] gives " , CAB.CODEMP ,
        // ITE.CODPROD". A null or empty list gives "".
        if (groupByFields == null || groupByFields.size() == 0) return "";

        StringBuffer buff = new StringBuffer();
        for (String groupByField : groupByFields) {
            buff.append(" , ").append(groupByField);
        }

        return buff.toString();
    }

    public String getGroupByFieldsFinAsString() {
        // Uses the same leading " , " format as getGroupByFieldsAsString, with the same "" result
        // for a null or empty list.
        if (groupByFields == null || groupByFields.size() == 0) return "";

        StringBuffer buff = new StringBuffer();
        for (String groupByField : groupByFields) {
            // Campos de itens (ITE) não se aplicam ao financeiro; os demais usam as tabelas TGFFIN/TGFTOP
            if ("ITE.CODPROD".equals(groupByField) || "ITE.CONTROLE".equals(groupByField)) continue;

            // The table qualifier is chosen from the column name after removeAlias, not from the
            // alias the caller used. A column that comes back as CODTIPOPER, GOLSINAL or GOLDEV is
            // qualified with TGFTOP, and any other column with TGFFIN. For example, a field whose
            // column is GOLDEV becomes " , TGFTOP.GOLDEV".
            String columnName = SQLUtils.removeAlias(groupByField);
            if ("CODTIPOPER".equals(columnName) || "GOLSINAL".equals(columnName) || "GOLDEV".equals(columnName))
                buff.append(" , TGFTOP.").append(columnName);
            else
                buff.append(" , TGFFIN.").append(columnName);
        }
        return buff.toString();
    }

    public boolean isAgrupaConsolidacaoPorTOP() {
        // Holds only what setAgrupaConsolidacaoPorTOP stored. It is false on a freshly built
        // config.
        return agrupaConsolidacaoPorTOP;
    }

    public void setAgrupaConsolidacaoPorTOP(boolean agrupaConsolidacaoPorTOP) {
        this.agrupaConsolidacaoPorTOP = agrupaConsolidacaoPorTOP;
    }

    public void setGroupByFields(List<String> groupByFields) {
        // Stores the caller's list itself. Both group-by string builders read it on every call.
        this.groupByFields = groupByFields;
    }

    public boolean isConsolidacao() {
        // Like the other consolidation fields, this is never derived from configConsolidacaoVO and
        // must be set explicitly.
        return consolidacao;
    }

    public void setConsolidacao(boolean consolidacao) {
        this.consolidacao = consolidacao;
    }

    public EntityDAO.CompiledCriteria loadFilter(String filterSufix, Map<String, String> manualAlias) throws Exception {
        // Builds the resource ID without a numeric suffix.
        return loadFilter(filterSufix, null, manualAlias);
    }

    /**
     * Resource ID is RESOURCE_ID + suffix, plus "." + codigo when codigo is given. For example,
     * suffix "_filtro.vendas" with codigo 3 gives
     * "br.com.meldaria.mgecom.gol.Prefs_filtro.vendas.3". Returns null when the user has no
     * selected filter, when the filter's expression is blank, or when the lookup throws
     * ObjectNotFoundException. Callers must treat null as "no restriction".
     */
    public EntityDAO.CompiledCriteria loadFilter(String filterSufix, Long codigo, Map<String, String> manualAlias) throws Exception {
        // Rejects an unknown suffix before any lookup runs, raising the error registered under
        // CORE_E01174.
        if (!filterEntities.containsKey(filterSufix))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01174", new Exception("Sufixo de filtro desconhecido: " + filterSufix));

        String filterResourceID = RESOURCE_ID + filterSufix;
        if (codigo != null) {
            // The code is appended after a dot, which gives each filter family its own numbered
            // variants.
            filterResourceID += "." + codigo;
        }

        EntityDAO.CompiledCriteria filterCriteria = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The lookup uses the userID captured by buildConfig, so the same suffix can return a
            // different filter for each user.
            Element selectedFilter = PersonalizedFilterUtil.getSelectedsFilter(dwfEntityFacade, filterResourceID, userID);

            if (selectedFilter != null) {
                // Verifica se utiliza parâmetros variáveis
                Element parametersElement = (Element) selectedFilter.getChild("parameters");
                // Filters that declare variable parameters are refused with CORE_E01175. Because
                // that check throws, parameters.toArray() below always passes an empty array.
                Collection<?> parameters = ParameterUtils.processParameters(parametersElement);
                if (!parameters.isEmpty()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01175", new Exception("Erro ao processar filtro " + filterResourceID + ": não é permitido utilizar parâmetros variáveis."));
                }

                Element expressionElement = (Element) selectedFilter.getChild("expression");
                // A blank expression leaves filterCriteria null, which the caller handles the same
                // way as having no filter.
                String expression = XMLUtils.getContentAsString(expressionElement);

                if (StringUtils.getEmptyAsNull(expression) != null) {
                    // Looks up the entity for the suffix in filterEntities, and the DAO for that
                    // entity compiles the expression with the caller's manualAlias map.
                    filterCriteria = EntityFacadeFactory.getDWFFacade().getDAOInstance(filterEntities.get(filterSufix)).buildCompiledCriteria(expression, manualAlias, parameters.toArray());
                }
            }
        } catch (ObjectNotFoundException e) {
            // Filtro nao encontrado. Sem critérios.
        }

        // Returns null in every no-filter case. Any exception other than ObjectNotFoundException
        // propagates to the caller.
        return filterCriteria;
    }

    public Long getCodConfigConsolidacao() {
        // Holds only what setCodConfigConsolidacao stored. It is null on a freshly built config.
        return codConfigConsolidacao;
    }

    public void setCodConfigConsolidacao(Long codConfigConsolidacao) {
        this.codConfigConsolidacao = codConfigConsolidacao;
    }

    public BigDecimal getParamDenominadorCalcPme() {
        // Returns zero when the parameter is missing, without storing it, so the field itself
        // stays null.
        if (paramDenominadorCalcPme == null)
            return BigDecimal.ZERO;
        else
            return paramDenominadorCalcPme;
    }

    public BigDecimal getParamPerEstMedio() {
        // Any value of one or less, or a missing value, is replaced by 1. For example, 0, 0.5 and
        // -3 all return 1, while 6 returns 6. This keeps the result at 1 or above.
        if (paramPerEstMedio == null || paramPerEstMedio.compareTo(BigDecimal.ONE) < 1)
            return BigDecimal.ONE;
        else
            return paramPerEstMedio;
    }

    public BigDecimal getParamFatPersonalizado() {
        // Unlike getParamDenominadorCalcPme, this getter stores zero in the field the first time
        // it finds null, so later reads see zero directly.
        if (paramFatPersonalizado == null) paramFatPersonalizado = BigDecimal.ZERO;
        return paramFatPersonalizado;
    }

    public void setParamFatPersonalizado(BigDecimal paramFatPersonalizado) {
        // Accepts null. The next call to the getter turns it into zero.
        this.paramFatPersonalizado = paramFatPersonalizado;
    }

    public boolean getParamUsaConfigNatRecDesp() {
        // Holds either the system parameter or, when a consolidation record was given, that
        // record's USACONFNATRECDESP flag.
        return paramUsaConfigNatRecDesp;
    }

    public void setParamUsaConfigNatRecDesp(boolean paramUsaConfigNatRecDesp) {
        // Overrides whichever source buildConfig used for this flag.
        this.paramUsaConfigNatRecDesp = paramUsaConfigNatRecDesp;
    }
}
