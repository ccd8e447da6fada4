package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jdom.Element;

public class GerenteOnLineHelper {

    private static Map<String, ItemMenuGOL> resourceIdToItemMenuGOL;

    /**
     * Siglas in this set stay reachable on JivaW without optional 20456 and are not forced into
     * group 1.
     */
    private static final Set<String> telasJivaWLiberadasSemBI = new HashSet<>();
    private GerenteOnLineConfig config;

    public static Map<TipoData, String> TIPO_DATA_QUERY;

    /**
     * Day bounds, bound as DataTelaI and DataTelaF in every query.
     */
    private Timestamp dtInicioDia;
    private Timestamp dtFimDia;

    /**
     * Quick-filter values. Each setter returns this so calls can be chained.
     */
    private String CRs;
    private String TOPs;
    private String cidades;
    private String estados;
    private String empresas;
    private String vendedores;
    private String gerentes;
    private String naturezas;
    private String produtos;
    private String grupoProdutos;
    private String parceiros;
    private String projetos;
    private String regioesVenda;
    private String marcas;

    /**
     * True when the config has at least one analise with enable set. A missing or empty analises
     * node gives false.
     */
    public static boolean userHasAccessDashboard(BigDecimal codUsu) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Element configElem = getConfig(dwfFacade, "br.com.meldaria.comercial.analise.con.gerente.online.config", "T", codUsu);
        Element analises = XMLUtils.getChild(configElem, "analises");
        if (analises == null || analises.getChildren().size() == 0)
            return false;
        boolean hasDash = false;
        for (Object dashboardObject : analises.getChildren()) {
            if (XMLUtils.getAttributeAsBoolean((Element) dashboardObject, "enable")) {
                hasDash = true;
                break;
            }
        }
        return hasDash;
    }

    /**
     * Drops every entry in itens that has no resourceID, an unknown resourceID, no authorization
     * for its sigla, or is blocked on JivaW. It decorates the remaining entries in place, then
     * appends one entry per personalised dashboard the user may see. configName and
     * workspaceHelper are not read here.
     */
    private static void buildItensMenu(EntityFacade dwfFacade, JdbcWrapper jdbc, WorkspaceHelper workspaceHelper,
            JsonArray itens, Map<String, Element> mapAnalises, BigDecimal codUsu,
            MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization, boolean modoAutomatico,
                                       String configName) throws Exception {
        JsonObject itemObj = null;
        Iterator<JsonElement> iterator = itens.iterator();

        // Must run before the loop, which reads the static map.
        initializeResourceIdToItemMenuGOL();

        while (iterator.hasNext()) {
            itemObj = (JsonObject) iterator.next();
            if (itemObj.get("resourceID") == null || !resourceIdToItemMenuGOL.containsKey(itemObj.get("resourceID").getAsString())) {
                // Removing through the iterator lets the array shrink while it is walked.
                iterator.remove();
                continue;
            }

            ItemMenuGOL itemMenu = resourceIdToItemMenuGOL.get(itemObj.get("resourceID").getAsString());
            if (itemMenu == null || !mgeResourceAuthorization.hasAuthorization(itemMenu.sigla) || bloqueiaAcessoJivaW(itemMenu.sigla)) {
                iterator.remove();
                continue;
            }
            buildItenMenuObj(itemObj, itemMenu, mapAnalises, modoAutomatico);
        }

        // Personalised entries are added after the loop and skip the authorization check above.
        // Their visibility comes from hasAcess when the dashboards are loaded.
        Map<String, ItemMenuGOL> customResourceIdToItemMenuGOL = getItensMenuDashboardsPersonalizados(dwfFacade, jdbc, codUsu, mapAnalises);
        for (String customResourceId : customResourceIdToItemMenuGOL.keySet()) {
            JsonObject itemObjCustom = new JsonObject();
            buildItenMenuObj(itemObjCustom, customResourceIdToItemMenuGOL.get(customResourceId), mapAnalises, modoAutomatico);
            // resourceID is set after buildItenMenuObj, which does not read it from itemObj.
            itemObjCustom.addProperty("resourceID", customResourceId);
            itens.add(itemObjCustom);
        }
    }

    /**
     * Any failure while loading dashboards yields an empty map, so the standard menu still builds.
     * Keys look like "br.com.meldaria.menu.adicional.gol.15" for NUDSB 15, and the same string
     * serves as both sigla and resourceId.
     */
    private static Map<String, ItemMenuGOL> getItensMenuDashboardsPersonalizados(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codUsu, Map<String, Element> mapAnalises) throws Exception {

        Element configElem = getConfig(dwfFacade, "br.com.meldaria.comercial.analise.con.gerente.online.dashboards", "T", codUsu);
        if (configElem == null || configElem.getChild("dashboards") == null
                || configElem.getChild("dashboards").getChildren().size() == 0)
            return new HashMap<>();

        Collection<DynamicVO> dashboards = null;
        try {
            dashboards = loadDashboardsByConfigId(dwfFacade, jdbc, configElem, codUsu);
        } catch (Exception e) {
            return new HashMap<>();
        }

        Map<String, ItemMenuGOL> customResourceIdToItemMenuGOL = new HashMap<>();
        for (DynamicVO dashVO : dashboards) {
            String resourceId = String.format("br.com.meldaria.menu.adicional.gol.%s", dashVO.asBigDecimal("NUDSB"));

            // The ${...} placeholders in onclick are filled in by buildItenMenuObj.
            ItemMenuGOL itemMenuGol = new ItemMenuGOL(dashVO.asBigDecimal("NUDSB").toString(),
                    resourceId, resourceId, dashVO.asString("TITULO"),
                    String.format("/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=%s&resourceID=${resourceID}", dashVO.asBigDecimal("NUDSB")), true);

            customResourceIdToItemMenuGOL.put(resourceId, itemMenuGol);
        }

        return customResourceIdToItemMenuGOL;
    }

    /**
     * Needs a current ServiceContext with an HTTP session, whose id replaces ${mge.session.id}.
     * Without an entry in mapAnalises the item gets no enable, order, group or show, and refresh
     * stays at 12.
     */
    private static void buildItenMenuObj(JsonObject itemObj, ItemMenuGOL itemMenu, Map<String, Element> mapAnalises, boolean modoAutomatico) {
        itemObj.addProperty("id", itemMenu.id);
        itemObj.addProperty("description", itemMenu.descricao);
        String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
        itemObj.addProperty("onclick", itemMenu.onclick.replace("${mge.session.id}", mgeSession).replace("${resourceID}", itemMenu.resourceId));

        Element analise = mapAnalises.get(itemMenu.resourceId);

        int refreshTime = 12;

        if (analise != null) {
            itemObj.addProperty("enable", Boolean.valueOf(analise.getAttributeValue("enable")));
            // A missing or non-numeric order attribute throws NumberFormatException. A missing
            // enable attribute becomes false.
            itemObj.addProperty("order", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("order"))));
            // On JivaW with optional 20456, screens outside the released set are forced into group
            // 1. MeldariaW takes the configured group, and everything else gets 0.
            if(ApplicationProfileManager.getInstance().isJivaW() && SASUtil.temOpcional("20456") && !telasJivaWLiberadasSemBI.contains(itemMenu.sigla)){
                itemObj.addProperty("group", Integer.valueOf(1));
            } else if(ApplicationProfileManager.getInstance().isMeldariaW() && analise.getAttributeValue("group") != null){
                itemObj.addProperty("group", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("group"))));
            }else{
                itemObj.addProperty("group", Integer.valueOf(0));
            }

            String show = analise.getAttributeValue("show");
            if (show != null)
                itemObj.addProperty("show", Boolean.valueOf(show));

            if (modoAutomatico) {
                // refresh is read and emitted only in automatic mode.
                refreshTime = analise.getAttributeValue("refresh") != null ? Integer.parseInt(analise.getAttributeValue("refresh")) : refreshTime;
            }
        }

        if (modoAutomatico) {
            itemObj.addProperty("refresh", Integer.valueOf(refreshTime));
        }

        itemObj.addProperty("isPersonalised", Boolean.valueOf(itemMenu.isPersonalised));
    }

    // On JivaW, screens not released without BI require optional module 20456
    private static boolean bloqueiaAcessoJivaW(String sigla) {
        if (!ApplicationProfileManager.getInstance().isJivaW())
            return false;

        return (!telasJivaWLiberadasSemBI.contains(sigla) && !SASUtil.temOpcional("20456"));

    }

    public String getCRs() {
        return CRs;
    }

    public GerenteOnLineHelper setCRs(String CRs) {
        this.CRs = CRs;
        return this;
    }

    public GerenteOnLineHelper setTOPs(String TOPs) {
        this.TOPs = TOPs;
        return this;
    }

    public GerenteOnLineHelper setCidades(String cidades) {
        this.cidades = cidades;
        return this;
    }

    public GerenteOnLineHelper setEstados(String estados) {
        this.estados = estados;
        return this;
    }

    public GerenteOnLineHelper setEmpresas(String empresas) {
        this.empresas = empresas;
        return this;
    }

    public GerenteOnLineHelper setVendedores(String vendedores) {
        this.vendedores = vendedores;
        return this;
    }

    public GerenteOnLineHelper setGerentes(String gerentes) {
        this.gerentes = gerentes;
        return this;
    }

    public GerenteOnLineHelper setNaturezas(String naturezas) {
        this.naturezas = naturezas;
        return this;
    }

    public GerenteOnLineHelper setProdutos(String produtos) {
        this.produtos = produtos;
        return this;
    }

    public GerenteOnLineHelper setGrupoProdutos(String grupoProdutos) {
        this.grupoProdutos = grupoProdutos;
        return this;
    }

    public GerenteOnLineHelper setMarcas(String marcas) {
        this.marcas = marcas;
        return this;
    }

    public GerenteOnLineHelper setParceiros(String parceiros) {
        this.parceiros = parceiros;
        return this;
    }

    public GerenteOnLineHelper setProjetos(String projetos) {
        this.projetos = projetos;
        return this;
    }

    public GerenteOnLineHelper setRegioesVenda(String regioesVenda) {
        this.regioesVenda = regioesVenda;
        return this;
    }

    /**
     * Reads the config key from "chave" and writes the list back into the same request body as
     * "result". With no configured dashboards "result" is not added at all, while a load failure
     * adds an empty array.
     */
    public static void buildDashboardsPersonalizados(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
        String configName = requestBody.getAsJsonPrimitive("chave").getAsString();

        Element configElem = getConfig(dwfFacade, configName, "T", codUsu);
        if (configElem == null || configElem.getChild("dashboards") == null
                || configElem.getChild("dashboards").getChildren().size() == 0)
            return;

        Collection<DynamicVO> dashboards = null;
        try {
            dashboards = loadDashboardsByConfigId(dwfFacade, jdbc, configElem, codUsu);
        } catch (Exception e) {
            dashboards = new ArrayList<>();
        }

        JsonArray result = new JsonArray();
        for (DynamicVO dashVO : dashboards) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("NUDSB", new JsonPrimitive(Integer.valueOf(dashVO.asInt("NUDSB"))));
            jsonObject.add("TITULO", new JsonPrimitive(dashVO.asString("TITULO")));
            if (dashVO.asString("GRUPO") != null)
                jsonObject.add("GRUPO", new JsonPrimitive(dashVO.asString("GRUPO")));
            result.add(jsonObject);
        }

        requestBody.add("result", result);
    }

    private static Collection<DynamicVO> loadDashboardsByConfigId(EntityFacade dwfFacade, Element configElem)
            throws Exception {
        return loadDashboardsByConfigId(dwfFacade, null, configElem, null);
    }

    private static Collection<DynamicVO> loadDashboardsByConfigId(EntityFacade dwfFacade, JdbcWrapper jdbc,
            Element configElem, BigDecimal codUsu)
            throws Exception {
        List<Integer> dashboardsId = new ArrayList<>();

        for (Object dashboardObject : configElem.getChild("dashboards").getChildren()) {
            Element dashboardElem = (Element) dashboardObject;
            // A missing or non-numeric id throws here, and both callers treat that as no
            // dashboards.
            Integer nuDsb = Integer.valueOf(dashboardElem.getAttributeValue("id"));
            // Without a user every configured dashboard is loaded
            if (codUsu != null && !hasAcess(dwfFacade, jdbc, nuDsb, codUsu)) {
                continue;
            }
            dashboardsId.add(nuDsb);
        }

        // Returns early so no IN clause is built from an empty list.
        if (dashboardsId.isEmpty())
            return new ArrayList<>();

        Collection<DynamicVO> dashboards = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("Dashboard", SQLUtils.buildINClauseByValues("this.NUDSB", dashboardsId)));
        return dashboards;
    }

    static class ItemMenuGOL {
        private String id;
        private String resourceId;
        private String sigla;
        private String descricao;
        private String onclick;
        private boolean isPersonalised;

        /**
         * isPersonalised stays false with this constructor.
         */
        ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick) {
            this.id = id;
            this.resourceId = resourceId;
            this.sigla = sigla;
            this.descricao = descricao;
            this.onclick = onclick;
        }

        ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick,
                boolean isPersonalised) {
            this.id = id;
            this.resourceId = resourceId;
            this.sigla = sigla;
            this.descricao = descricao;
            this.onclick = onclick;
            this.isPersonalised = isPersonalised;
        }
    }

    private NativeSql montaSqlVendas() throws Exception {
        NativeSql sqlVendas = loadQueVendas();
        // The date column follows the configured date type, and both bounds are inclusive. The
        // loaded query must end inside an open WHERE so that " AND" can follow.
        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        // manualAlias maps entity names in the saved filter to the table aliases of this query.
        adicionarFiltroPersonalizado(sqlVendas, this.config.loadFilter("_filtro.vendas", manualAlias));
        adicionarFiltroRapidoGOL(sqlVendas, false);
        adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", this.config.getUserID());
        sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
        sqlVendas.setNamedParameter("DataTelaI", this.dtInicioDia);
        sqlVendas.setNamedParameter("DataTelaF", this.dtFimDia);
        // In title mode the sales value comes from each installment in TGFFIN instead of the note
        // header. Every replacement below must match the loaded query text exactly, spacing and
        // parentheses included. Which expression gets replaced depends on isSomaOutros because the
        // loaded text differs.
        if (this.config.isTipoTituloVendas()) {
            StringUtils.replaceString("TGFTPV.SUBTIPOVENDA", "TGFTIT.SUBTIPOVENDA", sqlVendas.getSqlBuf(), false);
            if (this.config.isSomaOutros()) {
                StringUtils.replaceString("VLRNOTA-TOTITENS + VLROUTROS)", "VLRDESDOB)", sqlVendas
                        .getSqlBuf(), false);
            } else {
                StringUtils.replaceString("VLRNOTA-TOTITENS)", "VLRDESDOB)", sqlVendas.getSqlBuf(), false);
            }
            StringUtils.replaceString(" (TGFCAB.VLRNOTA * CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END) AS VLRNOTA,", "TGFFIN.VLRDESDOB,", sqlVendas
                    .getSqlBuf(), false);
            StringUtils.replaceString("/* ${tabelasTipoTitulo} */", ", TGFTIT, TGFFIN", sqlVendas.getSqlBuf(), false);
            StringUtils.replaceString("/*InicioTerceiros*/", "/*InicioTerceiros ", sqlVendas.getSqlBuf(), false);
            StringUtils.replaceString("/*FimTerceiros*/", " FimTerceiros*/ 0 ", sqlVendas.getSqlBuf(), false);
            sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
            sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
            // Closes the subquery opened in the loaded sales query, so both branches must append
            // it before the GROUP BY.
            sqlVendas.appendSql(" ) PARCIAL");
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        } else {
            if (this.config.isConsideraImpostoRetidoNota())
                StringUtils.replaceString(") AS TOTAL", "+VLRRETIDO) AS TOTAL", sqlVendas.getSqlBuf(), false);
            sqlVendas.appendSql(" ) PARCIAL");
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        }

        return sqlVendas;

    }

    private NativeSql montaSqlNotasVendas() throws Exception {
        NativeSql sqlVendas = loadQueComprasVendas();

        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DataTelaF");

        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        adicionarFiltroPersonalizado(sqlVendas, this.config.loadFilter("_filtro.vendas", manualAlias));
        adicionarFiltroRapidoGOL(sqlVendas, false);
        adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", this.config.getUserID());
        // Sales and purchases share loadQueComprasVendas. Only GOLSINAL (-1 here, 1 for
        // purchases), the date type and the filter key tell them apart.
        sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
        sqlVendas.setNamedParameter("DataTelaI", this.dtInicioDia);
        sqlVendas.setNamedParameter("DataTelaF", this.dtFimDia);

        // Unlike montaSqlVendas, this query has no subquery to close, so no " ) PARCIAL" is
        // appended.
        if (this.config.isTipoTituloVendas()) {
            StringUtils.replaceString("TGFTPV.SUBTIPOVENDA", "TGFTIT.SUBTIPOVENDA", sqlVendas.getSqlBuf(), false);
            if (this.config.isSomaOutros()) {
                StringUtils.replaceString("TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", "TGFFIN.VLRDESDOB)", sqlVendas
                        .getSqlBuf(), false);
            } else {
                StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFFIN.VLRDESDOB)", sqlVendas.getSqlBuf(), false);
            }
            StringUtils.replaceString("/* ${tabelasTipoTitulo} */", ", TGFTIT, TGFFIN", sqlVendas.getSqlBuf(), false);
            sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
            sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        } else {
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        }

        return sqlVendas;

    }

    /**
     * Purchases use the purchase date type and "_filtro.compras", and have no title mode.
     */
    private NativeSql montaSqlNotasCompras() throws Exception {
        NativeSql sqlCompras = loadQueComprasVendas();
        sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" >= :DataTelaI");
        sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" <= :DataTelaF");
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        adicionarFiltroPersonalizado(sqlCompras, this.config.loadFilter("_filtro.compras", manualAlias));
        adicionarFiltroRapidoGOL(sqlCompras, false);
        adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", this.config.getUserID());
        sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1L));
        sqlCompras.setNamedParameter("DataTelaI", this.dtInicioDia);
        sqlCompras.setNamedParameter("DataTelaF", this.dtFimDia);

        sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");

        return sqlCompras;
    }

}
