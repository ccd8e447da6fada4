/*
 * Builds the workspace menu for the logged-in user. It reads menu controls and their parent and
 * child links from the database, filters them by authorization, visibility and license, and turns
 * them into ItemMenu entries whose onclick is rewritten into a launch URL. Every Controle is built
 * by buildControle, which loads its properties and per-user configurations and stores it in
 * controlesByID, and most lookups check that cache first. The constructor prepares six queries
 * that all methods share, so each method reads and closes its result set before another call runs
 * the same query again. Call releaseResources when the helper is no longer needed.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.ConsultaStatusVersao;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UserAgentUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

public class WorkspaceHelper {
    /**
     * Regex sources; the compiled patterns further down use the same expressions.
     */
    private static final String EVENTO_PURAMENTE_DINAMICO = "((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})";
    private static final String EVENTO_SCRIPT = "^((\\bjavascript:{1})(( )*{1}))(.+$)";
    private static final String EVENTO_DYNAFORM = "^(\\$\\{)(dynaform:)( *)(.+)(\\})$";
    private static final String EVENTO_DYNAFORM_HIERARQUIA = "^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$";
    /**
     * Matches ${name} placeholders, with group 1 holding the name: ${resourceID} gives resourceID.
     * processOnclick substitutes only resourceID and mge.session.id and leaves any other
     * placeholder in the text.
     */
    private static final Pattern patternRuntimeUrlVariables = Pattern.compile("\\$\\{([^}]+)\\}");
    /**
     * These three patterns find the dashboard app name inside an onclick, so
     * processDashboardOnclick can put the flex or the HTML5 variant in its place.
     */
    private static final Pattern patternDashboardFlex = Pattern.compile("(DashboardViewer.flex)");
    private static final Pattern patternDynaformFlex = Pattern.compile("(DynaformLauncher.flex)");
    private static final Pattern patternDashboardHTML = Pattern.compile("(Dashboard.html5)");
    /**
     * Matches an onclick that is exactly ${dynaform:Entity}. Group 3 takes up the optional spaces
     * and group 4 holds the rest up to the final brace, so ${dynaform: Parceiro} yields Parceiro.
     * An empty name such as ${dynaform:} does not match, because .+ needs at least one character.
     */
    private static final Pattern patternDynaform = Pattern.compile("^(\\$\\{)(dynaform:)( *)(.+)(\\})$");
    /**
     * Matches any onclick that starts with javascript:. processOnclick tries it only after
     * patternPuramenteDinamico has failed.
     */
    private static final Pattern patternScript = Pattern.compile("^((\\bjavascript:{1})(( )*{1}))(.+$)");
    /**
     * Same shape as patternDynaform but with the hierarchyDynaform: prefix; group 4 again holds
     * the entity name.
     */
    private static final Pattern patternHierarchyDynaform = Pattern.compile("^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$");
    /**
     * Matches javascript:lancarTela(<digits>), allowing spaces after the colon and trailing
     * semicolons. Group 5 holds the digits, so javascript:lancarTela(42); gives 42. It is used
     * with find(), so the call may appear anywhere inside the onclick.
     */
    private static final Pattern patternPuramenteDinamico = Pattern.compile("((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})");
    /**
     * Finds the category segment of a resourceID, for example a.b.cons.c gives cons. The trailing
     * dot makes the regex backtrack from con to cons, so the longer key wins when it is present.
     * The result keys into categoriesMetaData.
     */
    private static final Pattern patternCategoryMenu = Pattern.compile("\\.(mov|cad|cfg|conf|con|cons|rel|rfe|gol|nuDsb)\\.");
    /**
     * Matches a search prefix typed by the user, such as rel: or CONS:, ignoring case. Group 1
     * keys into categoriesShortcutMap after it is lowercased.
     */
    private static final Pattern patternCategoryShortcut = Pattern.compile("^(mov|cad|conf|cons|rel|graf|out):", Pattern.CASE_INSENSITIVE);
    /**
     * Separator between path levels. resolveItensMenu and ParentPath.add write the same literal
     * directly instead of using this constant.
     */
    public static final String PATH_SEPARATOR = " » ";
    private static final int PAGINATION_RESULT_LIMIT = 20;
    private static final String MENU_SISTEMA_RESOURCEID = "br.com.meldaria.core.cfg.MenuSistema";
    private static final String ALTERACAO_SENHA_RESOURCEID = "br.com.meldaria.core.menu.alteraSenha";
    private static final Set<String> newHtml5ScreensPath;
    private static final Set<String> newHtml5ScreensPathBETA;
    /**
     * Values of mge.core.habilita.tela.html5 as held in paramUtilizaTelaHtml5. With 0, only
     * resourceIDs listed in mge.core.ids.telas.html5 get HTML5. With 1, mobile users always get
     * HTML5 and desktop users get their saved choice. With 2, everyone gets HTML5.
     */
    private static final int DESLIGA_TELA_HTML5 = 0;
    private static final int OFERECE_TELA_HTML5 = 1;
    private static final int LIGA_TELA_HTML5 = 2;
    /**
     * Extension written for a desktop user under mode 1 who has no saved HTML5 choice yet.
     * getLauncherExtension and processHtml5Onclick write the literal directly.
     */
    private static final String LAUNCHER_EXT = "LAUNCHER_EXT";
    private static Map<String, String> appsConvertedFlexToHtml5;
    /**
     * Maps each resourceID category segment to its display group. Several segments share one
     * metadata object, so for example cfg and conf land in the same group.
     */
    private static Map<String, CategoryMenuMetadata> categoriesMetaData;
    /**
     * Maps a typed shortcut to the resourceID segments it selects. out is handled specially in
     * findItensMenu as "none of the known segments".
     */
    private static Map<String, String[]> categoriesShortcutMap;
    private static ConsultaStatusVersao.StatusVersao statusVersao;
    /**
     * Prepared queries shared by every method and reused across calls. Each one holds a single set
     * of named parameters, so a caller must finish reading a result before the next execution.
     */
    private NativeSql queItemMenu;
    private NativeSql queLigacaoItens;
    private NativeSql queLigacaoPaiItem;
    private NativeSql quePropriedadesItem;
    private NativeSql queConfiguracoesItem;
    private NativeSql queItemMenuByResourceID;
    /**
     * Value of mge.workspace.modo.lancamento.tela for the user. When it is "PK", controls that
     * have an entityName get canLaunchByPk set.
     */
    private String launchMode;
    private BigDecimal codUsuLogado;
    /**
     * True when the authenticated user has a contact code. B2B users lose the change-password item
     * and are the only ones who see controls marked menub2b.
     */
    private boolean isB2B;
    /**
     * Cache of every Controle built by buildControle, keyed by NUCONTROLE. It is never cleared, so
     * properties read once stay in use for the helper's lifetime.
     */
    private Map<BigDecimal, Controle> controlesByID;
    private I18nManager i18n;
    private I18nServerSideBundle i18nServer;
    private JdbcWrapper jdbc;
    /**
     * When true, buildItemMenu also fills camposPk from the entity's key fields; this costs one
     * control lookup and dictionary reads per item.
     */
    private boolean loadPksItemsMenu;
    private boolean usaDashboardAntigo;
    private int paramUtilizaTelaHtml5;
    /**
     * Passed unchanged to DynamicMenuManager.get when resolving an item.
     */
    private Map<String, String> pk;
    /**
     * When true, hasAccess accepts everything, controls with showMenu acessOnly stay visible, and
     * the ACCESS_ONLY SQL comment is kept in findItensMenu.
     */
    private boolean accessMode;

    static {
        // Only the dashboard app is listed here. The two screen sets hold the app paths that
        // processHtml5Onclick and supportsHtml5 may switch to HTML5, and the beta set is filled
        // only when the system property below is set.
        appsConvertedFlexToHtml5  = new HashMap<>();
        appsConvertedFlexToHtml5.put("DashboardViewer.flex", "Dashboard.html5");
        newHtml5ScreensPath = new HashSet<>();
        newHtml5ScreensPathBETA = new HashSet<>();
        newHtml5ScreensPath.add("/mgecom/Locais");
        newHtml5ScreensPath.add("/mgecom/TipoNegociacao");
        newHtml5ScreensPath.add("/mge/Parceiro");
        newHtml5ScreensPath.add("/mge/Endereco");
        newHtml5ScreensPath.add("/mge/CadastroMascaras");
        newHtml5ScreensPath.add("/mgefin/TiposTitulo");
        newHtml5ScreensPath.add("/mgepes/SelecaoEmpresa");
        // The beta screens are added only when the JVM property html5.enable.beta.screens equals
        // "true", ignoring case; otherwise newHtml5ScreensPathBETA stays empty and isHtml5AppBeta
        // is always false.
        if ("true".equalsIgnoreCase(System.getProperty("html5.enable.beta.screens"))) {
            newHtml5ScreensPathBETA.add("/mge/ContaBancaria");
            newHtml5ScreensPathBETA.add("/mge/EmpresaFinanceiro");
            newHtml5ScreensPathBETA.add("/mge/CadastroUsuarios");
            newHtml5ScreensPathBETA.add("/mge/Vendedor");
            newHtml5ScreensPathBETA.add("/mge/VisualizadorRelatorios");
            newHtml5ScreensPathBETA.add("/mge/Projetos");
            newHtml5ScreensPathBETA.add("/mge/NaturezaReceitaDespesa");
            newHtml5ScreensPathBETA.add("/mge/Cidades");
            newHtml5ScreensPathBETA.add("/mgecom/NotasCanceladas");
            newHtml5ScreensPathBETA.add("/mgefin/MovimentacaoBancaria");
            newHtml5ScreensPathBETA.add("/mgefin/CompensacaoFinanceira");
            newHtml5ScreensPathBETA.add("/mgefin/ConciliacaoBancaria");
            newHtml5ScreensPathBETA.add("/mgefin/CentroResultado");
            newHtml5ScreensPathBETA.add("/mgecontab/EmpresaContabilidade");
            newHtml5ScreensPathBETA.add("/mgecontab/ConsolidacaoDeEmpresas");
            newHtml5ScreensPathBETA.add("/mgectbz/SubstitutoPorEmpresa");
            newHtml5ScreensPathBETA.add("/mgeliv/CadastroISS");
            newHtml5ScreensPathBETA.add("/mgeos/GruposProdutosServicos");
            newHtml5ScreensPathBETA.add("/mgepes/EmpresaPessoalFolhaPagamento");
        }
        // Keys are the segments matched by patternCategoryMenu, plus outros for unmatched items
        // and maisUti for the first search result. The second argument is the shortcut stored on
        // each CategoryMenu.
        categoriesMetaData = new HashMap<>();
        categoriesMetaData.put("cad", new CategoryMenuMetadata("Cadastros", "cad"));
        categoriesMetaData.put("mov", new CategoryMenuMetadata("Movimentações", "mov"));
        categoriesMetaData.put("outros", new CategoryMenuMetadata("Outros", "out"));
        categoriesMetaData.put("maisUti", new CategoryMenuMetadata("Mais utilizada", (String)null));
        WorkspaceHelper.CategoryMenuMetadata configuracao = new WorkspaceHelper.CategoryMenuMetadata("Configurações", "conf");
        categoriesMetaData.put("cfg", configuracao);
        categoriesMetaData.put("conf", configuracao);
        WorkspaceHelper.CategoryMenuMetadata consulta = new WorkspaceHelper.CategoryMenuMetadata("Consultas", "cons");
        categoriesMetaData.put("con", consulta);
        categoriesMetaData.put("cons", consulta);
        WorkspaceHelper.CategoryMenuMetadata relatorio = new WorkspaceHelper.CategoryMenuMetadata("Relatórios", "rel");
        categoriesMetaData.put("rel", relatorio);
        categoriesMetaData.put("rfe", relatorio);
        WorkspaceHelper.CategoryMenuMetadata grafico = new WorkspaceHelper.CategoryMenuMetadata("Gráficos", "graf");
        categoriesMetaData.put("gol", grafico);
        categoriesMetaData.put("nuDsb", grafico);
        // For example, typing graf: restricts the search to resourceIDs containing .gol. or
        // .nuDsb.
        categoriesShortcutMap = new HashMap<>();
        categoriesShortcutMap.put("cad", new String[]{"cad"});
        categoriesShortcutMap.put("conf", new String[]{"cfg", "conf"});
        categoriesShortcutMap.put("mov", new String[]{"mov"});
        categoriesShortcutMap.put("cons", new String[]{"con", "cons"});
        categoriesShortcutMap.put("rel", new String[]{"rel", "rfe"});
        categoriesShortcutMap.put("graf", new String[]{"gol", "nuDsb"});
        categoriesShortcutMap.put("out", new String[]{"out"});
    }

    /**
     * Releases the six shared queries. A null helper is ignored. Queries created inside single
     * methods are released by those methods themselves.
     */
    public static void releaseResources(WorkspaceHelper wh) {
        if (wh != null) {
            NativeSql.releaseResources(wh.queItemMenu);
            NativeSql.releaseResources(wh.queItemMenuByResourceID);
            NativeSql.releaseResources(wh.quePropriedadesItem);
            NativeSql.releaseResources(wh.queConfiguracoesItem);
            NativeSql.releaseResources(wh.queLigacaoItens);
            NativeSql.releaseResources(wh.queLigacaoPaiItem);
        }
    }

    /**
     * Needs a current ServiceContext whose authentication is an AuthenticationInfo, because the
     * user ID, the B2B flag and the per-user parameters are all read here once.
     */
    public WorkspaceHelper(JdbcWrapper jdbc) throws Exception {
        this.jdbc = jdbc;
        this.i18n = I18nManager.getInstance();
        this.controlesByID = new HashMap<>();
        AuthenticationInfo auth = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
        this.codUsuLogado = auth.getUserID();
        this.isB2B = auth.getCodContato() != null;
        this.launchMode = String.valueOf(MGECoreParameter.getParameter("mge.workspace.modo.lancamento.tela", this.codUsuLogado.intValue()));
        this.usaDashboardAntigo = MGECoreParameter.getParameterAsBoolean("mge.usa.dashboard.antigo");
        // The parameter is cast to BigDecimal, so a value stored with another type makes
        // construction fail with ClassCastException.
        this.paramUtilizaTelaHtml5 = ((BigDecimal)MGECoreParameter.getParameter("mge.core.habilita.tela.html5", this.codUsuLogado.intValue())).intValue();
        this.queItemMenu = new NativeSql(jdbc);
        this.queItemMenu.setReuseStatements(true);
        this.queItemMenu.loadSql(this.getClass(), "WorkspaceHelper_queItemMenu.sql");
        this.queItemMenuByResourceID = new NativeSql(jdbc);
        this.queItemMenuByResourceID.setReuseStatements(true);
        this.queItemMenuByResourceID.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuByResourceID.sql");
        // For dialect code 1, PCO.VALOR in the SQL text is replaced with its first 4000 characters
        // through SUBSTRING. The same substitution appears in every query that selects these
        // columns.
        if (jdbc.getDialect() == 1) {
            StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", this.queItemMenuByResourceID.getSqlBuf());
        }

        this.quePropriedadesItem = new NativeSql(jdbc);
        this.quePropriedadesItem.setReuseStatements(true);
        this.quePropriedadesItem.loadSql(this.getClass(), "WorkspaceHelper_quePropriedadesItem.sql");
        this.queConfiguracoesItem = new NativeSql(jdbc);
        this.queConfiguracoesItem.setReuseStatements(true);
        this.queConfiguracoesItem.loadSql(this.getClass(), "WorkspaceHelper_queConfiguracoesItem.sql");
        this.queLigacaoItens = new NativeSql(jdbc);
        this.queLigacaoItens.setReuseStatements(true);
        this.queLigacaoItens.loadSql(this.getClass(), "WorkspaceHelper_queLigacaoItens.sql");
        this.queLigacaoPaiItem = new NativeSql(jdbc);
        this.queLigacaoPaiItem.setReuseStatements(true);
        this.queLigacaoPaiItem.loadSql(this.getClass(), "WorkspaceHelper_queLigacaoPaiItem.sql");
    }

    /**
     * Must be set before items are built for it to affect camposPk.
     */
    public void setLoadPksItemsMenu(boolean load) {
        this.loadPksItemsMenu = load;
    }

    public void setAccessMode(boolean accessMode) {
        this.accessMode = accessMode;
    }

    public void setPk(Map<String, String> pkMap) {
        this.pk = pkMap;
    }

    /**
     * Lists the start-up screens saved for the user. Each resourceID goes through
     * resolveItemMenuByID, so hidden, unauthorized or unlicensed screens are dropped.
     */
    public List<ItemMenu> getTelasInicializacao() throws Exception {
        List<ItemMenu> itensMenu = new ArrayList<>();
        NativeSql queItemMenuInicializacao = new NativeSql(this.jdbc);
        queItemMenuInicializacao.setReuseStatements(true);
        queItemMenuInicializacao.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuInicializacao.sql");
        queItemMenuInicializacao.setNamedParameter("CODUSU", this.codUsuLogado);
        ResultSet rsQueItemMenuInicializacao = queItemMenuInicializacao.executeQuery();

        while(rsQueItemMenuInicializacao.next()) {
            // A failure on one row is printed and skipped, so one bad resourceID does not stop the
            // rest of the list.
            try {
                ItemMenu itemMenu = this.resolveItemMenuByID(rsQueItemMenuInicializacao.getString("RESOURCEID"));
                if (itemMenu != null) {
                    itemMenu.permiteBloquearControle = this.permiteBloquearControle(itemMenu.resourceID);
                    itensMenu.add(itemMenu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NativeSql.releaseResources(queItemMenuInicializacao);
        JdbcUtils.closeResultSet(rsQueItemMenuInicializacao);
        return itensMenu;
    }

    /**
     * Returns top-level modules that are visible, have at least one reachable descendant and pass
     * the license check. Controls are built with resolveLocale true, so descricao comes from the
     * i18n lookup.
     */
    public List<Controle> getModulos() throws Exception {
        List<Controle> modulos = new ArrayList<>();
        NativeSql queModulos = new NativeSql(this.jdbc);
        queModulos.setReuseStatements(true);
        queModulos.loadSql(this.getClass(), "WorkspaceHelper_queModulos.sql");

        ResultSet rsQueModulos;
        for(rsQueModulos = queModulos.executeQuery(); rsQueModulos.next(); ) {
            Controle controle = this.buildControle(rsQueModulos, true);
            // verifyAnyChildHasAccess walks the whole subtree, so a module whose leaves are all
            // forbidden is left out even though it is visible.
            if (controle.visivel && this.verifyAnyChildHasAccess(controle.nuControle) && this.hasLicenseAccess(controle) ) {
                modulos.add(controle);
            }
        }

        NativeSql.releaseResources(queModulos);
        JdbcUtils.closeResultSet(rsQueModulos);
        return modulos;
    }

    /**
     * Turns each accessible module into a shortcut that copies id, descricao, onclick and the
     * contexto, icon-info and iconType properties, sorted by descricao.
     */
    public List<ItemMenu> getDesktopShortcuts(boolean resolveAppIcons) throws Exception {
        List<ItemMenu> modulosShortcuts = new ArrayList<>();
        List<Controle> modulos = this.getModulos();
        Iterator moduloIterator = modulos.iterator();

        while(moduloIterator.hasNext()) {
            Controle controle = (Controle)moduloIterator.next();
            ItemMenu shortcut = new ItemMenu();
            shortcut.id = controle.nuControle;
            shortcut.descricao = controle.descricao;
            shortcut.onclick = controle.onclick;
            shortcut.contexto = (String)controle.propriedades.get("contexto");
            shortcut.iconURL = (String)controle.propriedades.get("icon-info");
            shortcut.iconType = controle.propriedades.containsKey("iconType") ? (String)controle.propriedades.get("iconType") : null;
            if (resolveAppIcons) {
                if (shortcut.iconURL != null) {
                    if (shortcut.iconURL.toLowerCase().startsWith("repo://")) {
                        shortcut.iconURL = "/mge/download.mge?fileName=" + shortcut.iconURL.replace("repo://", "Repo://");
                    }
                } else {
                    // Without an icon-info property, the icon is looked up from the module's
                    // contexto.
                    shortcut.iconURL = DesktopIconHelper.getMeldariaIcon(shortcut.contexto);
                }
            }

            modulosShortcuts.add(shortcut);
        }

        Collections.sort(modulosShortcuts, new Comparator<ItemMenu>() {
            public int compare(ItemMenu first, ItemMenu second) {
                return first.descricao.compareTo(second.descricao);
            }
        });
        return modulosShortcuts;
    }

    /**
     * Resolves only the first row returned for the resourceID. If that control is already cached,
     * the cached object is returned and no new one is built. If there is no row at all, it throws
     * IllegalStateException.
     */
    public Controle getControleByID(String resourceID) throws Exception {
        this.queItemMenuByResourceID.setNamedParameter("RESOURCEID", resourceID);
        ResultSet rsQueItemMenuByResourceID = null;
        Controle controle = null;

        try {
            rsQueItemMenuByResourceID = this.queItemMenuByResourceID.executeQuery();
            if (!rsQueItemMenuByResourceID.next()) {
                throw new IllegalStateException("Não foi encontrada nenhuma tela com o resourceID <b>'" + resourceID + "</b>'!");
            }

            BigDecimal nuControle = rsQueItemMenuByResourceID.getBigDecimal("NUCONTROLE");
            if (this.controlesByID.containsKey(nuControle)) {
                return (Controle)this.controlesByID.get(nuControle);
            }

            controle = this.buildControle(rsQueItemMenuByResourceID);
        } finally {
            JdbcUtils.closeResultSet(rsQueItemMenuByResourceID);
        }

        return controle;
    }

    /**
     * Collects every control registered under the resourceID, taking cached instances where they
     * exist and building the rest.
     */
    public ArrayList<Controle> getControlesByID(String resourceID) throws Exception {
        ArrayList<Controle> controles = new ArrayList<>();
        this.queItemMenuByResourceID.setNamedParameter("RESOURCEID", resourceID);
        ResultSet rsQueItemMenuByResourceID = this.queItemMenuByResourceID.executeQuery();
        Controle controle = null;
        BigDecimal nuControle = null;

        while(rsQueItemMenuByResourceID.next()) {
            nuControle = rsQueItemMenuByResourceID.getBigDecimal("NUCONTROLE");
            if (this.controlesByID.containsKey(nuControle)) {
                controle = (Controle)this.controlesByID.get(nuControle);
            } else {
                controle = this.buildControle(rsQueItemMenuByResourceID);
            }

            controles.add(controle);
        }

        JdbcUtils.closeResultSet(rsQueItemMenuByResourceID);
        // An empty result throws, unless the resourceID is listed in the recuperaTela cookie; in
        // that case the empty list is returned and callers such as resolveItemMenuByID end up with
        // null.
        if (controles.isEmpty() && !this.isResourceIDInTheCookieRecuperaTela(resourceID)) {
            throw new IllegalStateException("Não foi encontrada nenhuma tela com o resourceID <b>'" + resourceID + "</b>'!");
        } else {
            return controles;
        }
    }

    /**
     * Returns false when there are no cookies or the resourceID is empty. Otherwise it looks for
     * an exact, case-sensitive match among the entries of any cookie named recuperaTela.
     */
    private boolean isResourceIDInTheCookieRecuperaTela(String resourceID) {
        Cookie[] cookies = ServiceContext.getCurrent().getHttpRequest().getCookies();
        if (cookies != null && cookies.length > 0 && !StringUtils.isEmpty(resourceID)) {
            Cookie[] cookieList = cookies;
            int cookieCount = cookies.length;

            for(int i = 0; i < cookieCount; ++i) {
                Cookie cookie = cookieList[i];
                if ("recuperaTela".equals(cookie.getName())) {
                    // the cookie holds resourceIDs separated by an URL-encoded ';'
                    String[] resourceIDs = cookie.getValue().split("%3B");
                    String[] resourceIDList = resourceIDs;
                    int resourceIDCount = resourceIDs.length;

                    for(int j = 0; j < resourceIDCount; ++j) {
                        String resourceIDFromCookie = resourceIDList[j];
                        if (resourceIDFromCookie.equals(resourceID)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the cached control or loads it by NUCONTROLE. It returns null when no row exists,
     * and callers such as resolveParentPath and getItensMenuAtLevel then use that null directly.
     */
    public Controle getControle(BigDecimal controleID) throws Exception {
        Controle controle = (Controle)this.controlesByID.get(controleID);
        if (controle == null) {
            this.queItemMenu.setNamedParameter("NUCONTROLE", controleID);
            ResultSet rsQueItemMenu = this.queItemMenu.executeQuery();
            if (rsQueItemMenu.next()) {
                controle = this.buildControle(rsQueItemMenu);
            }

            rsQueItemMenu.close();
        }

        return controle;
    }

    /**
     * Same as getItemMenuByIdOrNull but fails when the user cannot open the screen. The extra
     * lookup only supplies the screen description for the message, and it throws its own exception
     * if the resourceID is unknown.
     */
    public ItemMenu getItemMenuByID(String resourceID) throws Exception {
        ItemMenu item = this.resolveItemMenuByID(resourceID, false);
        if (item == null) {
            Controle controle = this.getControleByID(resourceID);
            I18nServerSideBundle.getSingleton();
            String message = I18nServerSideBundle.getString("msgNaoPossuiPermissaoParaAbrirTela", WorkspaceHelper.class);
            throw new IllegalStateException( message + " " + controle.descricao + "!");
        } else {
            item.permiteBloquearControle = this.permiteBloquearControle(resourceID);
            return item;
        }
    }

    /**
     * Resolves without the visibility check, so screens hidden from the menu but otherwise
     * authorized and licensed are still returned.
     */
    public ItemMenu getItemMenuByIdOrNull(String resourceID) throws Exception {
        ItemMenu item = this.resolveItemMenuByID(resourceID, false);
        if (item == null) {
            return null;
        } else {
            item.permiteBloquearControle = this.permiteBloquearControle(resourceID);
            return item;
        }
    }

    /**
     * The result does not depend on resourceID. It is whether the user may access the system menu
     * control, checked without visibility and failing if that control is missing.
     */
    private boolean permiteBloquearControle(String resourceID) throws Exception {
        Controle controleMenuSistema = this.getControleByID("br.com.meldaria.core.cfg.MenuSistema");
        return this.hasAccess(controleMenuSistema, false);
    }

    /**
     * Rewrites either dashboard app name to the one this user should get. DashboardViewer.flex is
     * used only when mge.usa.dashboard.antigo is on and the User-Agent is not mobile; otherwise it
     * becomes Dashboard.html5. With no ServiceContext, the user agent counts as desktop.
     */
    private String processDashboardOnclick(String onclick) {
        if (onclick != null) {
            Matcher dashFlexMatcher = patternDashboardFlex.matcher(onclick);
            Matcher dashHTMLMatcher = patternDashboardHTML.matcher(onclick);
            String appId = null;
            if (dashFlexMatcher.find()) {
                appId = dashFlexMatcher.group(0);
            } else if (dashHTMLMatcher.find()) {
                appId = dashHTMLMatcher.group(0);
            }

            if (appId != null) {
                boolean isMobile = false;
                if (ServiceContext.getCurrent() != null) {
                    isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent"));
                }

                if (this.usaDashboardAntigo && !isMobile) {
                    onclick = onclick.replace(appId, "DashboardViewer.flex");
                } else {
                    onclick = onclick.replace(appId, "Dashboard.html5");
                }
            }
        }

        return onclick;
    }

    public ItemMenu resolveItemMenuByID(String resourceID) throws Exception {
        return this.resolveItemMenuByID(resourceID, true);
    }

    /**
     * Items from DynamicMenuManager get their onclick processed and a parent path, with no access
     * or license check. Every other resourceID is resolved through its controls, and the first one
     * that passes hasAccess and hasLicenseAccess becomes the item.
     */
    private ItemMenu resolveItemMenuByID(String resourceID, boolean validateVisibility) throws Exception {
        ItemMenu itemMenu = DynamicMenuManager.get(resourceID, this.pk);
        if (itemMenu != null) {
            itemMenu.onclick = this.processOnclick(itemMenu);
            WorkspaceHelper.ParentPath parentPath = this.getParentPath(itemMenu.id);
            if (parentPath.pathWithDescricao != null) {
                itemMenu.path = parentPath.pathWithDescricao.toString();
            }

            return itemMenu;
        } else {
            Collection<Controle> controles = this.getControlesByID(resourceID);
            Iterator controleIterator = controles.iterator();

            Controle controle;
            // Returns null once all controls for the resourceID have failed access or license;
            // getControlesByID has already thrown if there were none, unless the cookie exception
            // applied.
            do {
                if (!controleIterator.hasNext()) {
                    return null;
                }

                controle = (Controle)controleIterator.next();
            } while(!this.hasAccess(controle, validateVisibility) || !this.hasLicenseAccess(controle));

            WorkspaceHelper.ParentPath path = this.getParentPath(controle.nuControle);
            // With no active parent, pathWithDescricao is empty, so the path becomes "" rather
            // than null.
            itemMenu = this.buildItemMenu(controle, path.pathWithDescricao.toString());
            return itemMenu;
        }
    }

    /**
     * Lists the key fields of the control's entityName with their dictionary label and
     * presentation type. It returns null when the property is missing or when any step of the
     * metadata lookup throws.
     */
    private List<ItemMenuPk> processCamposPk(ItemMenu itemMenu) throws Exception {
        Controle controle = this.getControleByID(itemMenu.resourceID);
        String entityName = (String)controle.propriedades.get("entityName");
        if (StringUtils.isEmpty(entityName)) {
            return null;
        } else {
            try {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                Collection<EntityKeyMember> keyMembers = dwfEntityFacade.getDAOInstance(entityName).getEntity().getEntityKey().getMembers();
                List<ItemMenuPk> pks = new ArrayList<>();
                Iterator keyMemberIterator = keyMembers.iterator();

                while(keyMemberIterator.hasNext()) {
                    EntityKeyMember keyMember = (EntityKeyMember)keyMemberIterator.next();
                    FieldMetadata field = DataDictionaryUtils.getFieldMetadata(entityName, keyMember.getFieldName());
                    ItemMenuPk pk = new ItemMenuPk();
                    pk.name = keyMember.getFieldName();
                    pk.label = field.getDescription();
                    pk.type = field.getPresentationType();
                    pks.add(pk);
                }

                return pks;
            } catch (Exception e) {
                return null;
            }
        }
    }

    private boolean isResourceIDOnHtml5Param(String resourceID) {
        try {
            String telasHtml5 = (String)MGECoreParameter.getParameter("mge.core.ids.telas.html5", this.codUsuLogado.intValue());
            // The parameter is a comma-separated list compared without spaces, newlines or case,
            // for example " A.b ,\nC" becomes ["a.b","c"]. Any failure, such as a missing
            // parameter, counts as not listed.
            String[] telasHtml5List = telasHtml5.replaceAll(" ", "").replaceAll("\n", "").toLowerCase().split(",");

            for(int i = 0; i < telasHtml5List.length; ++i) {
                if (telasHtml5List[i].equals(resourceID.toLowerCase())) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps only the entityName value and turns the onclick into dynaform syntax. For example
     * ...DynaformLauncher.flex?entityName="Parceiro"&x=1 becomes ${dynaform:Parceiro}, because the
     * match stops at the ampersand and quotes are removed. Without an entityName the result is
     * ${dynaform:}, which the dynaform patterns do not match, so it stays as written.
     */
    private StringBuffer replaceLinkFromFlexToDynaform(StringBuffer buffer) {
        buffer.toString();
        Pattern entityNamePattern = Pattern.compile("entityName=[^\\&]+", Pattern.DOTALL);
        Matcher entityNameMatcher = entityNamePattern.matcher(buffer);
        String entityName = "";
        if (entityNameMatcher.find()) {
            entityName = entityNameMatcher.group(0).replaceAll("entityName=", "").replaceAll("\"", "");
        }

        buffer = new StringBuffer("${dynaform:" + entityName + "}");
        return buffer;
    }

    /**
     * Turns the stored onclick into a launch URL. It tries, in order, the numeric lancarTela form,
     * any other javascript:, and the dynaform forms, then substitutes runtime variables and adds
     * the resourceID and workspaceResourceID parameters. Last come the dashboard and HTML5
     * rewrites. Null or empty input returns null.
     */
    private String processOnclick(ItemMenu itemMenu) {
        if (StringUtils.getEmptyAsNull(itemMenu.onclick) == null) {
            return null;
        } else {
            StringBuffer bufOnclick = new StringBuffer();
            bufOnclick.append(itemMenu.onclick);
            // Reads the HTTP session id, so this needs a current request even for onclicks that
            // never use it.
            String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
            String contexto = itemMenu.contexto;
            String resourceID = StringUtils.getNullAsEmpty(itemMenu.resourceID);
            Matcher m = patternPuramenteDinamico.matcher(bufOnclick.toString());
            int virgulaPos;
            if (m.find()) {
                bufOnclick.setLength(0);
                bufOnclick.append("/");
                if (contexto != null) {
                    // Only the part of contexto before the first comma names the web context:
                    // contexto "mgecom, mge" with lancarTela(42) gives
                    // /mgecom/dwfStandAlone.jsp?idTela=42&mgeSession=<session id>.
                    virgulaPos = contexto.indexOf(44);
                    if (virgulaPos > -1) {
                        contexto = contexto.substring(0, virgulaPos);
                    }

                    bufOnclick.append(contexto.trim());
                }

                bufOnclick.append("/dwfStandAlone.jsp?idTela=");
                bufOnclick.append(m.group(5));
                bufOnclick.append("&mgeSession=");
                bufOnclick.append(mgeSession);
            } else {
                // Any other javascript: onclick is not run. The control is opened by its
                // NUCONTROLE through dwfStandAlone.jsp instead.
                m = patternScript.matcher(bufOnclick.toString());
                boolean isMobile;
                if (m.find()) {
                    bufOnclick.setLength(0);
                    bufOnclick.append("/");
                    if (contexto != null) {
                        virgulaPos = contexto.indexOf(44);
                        if (virgulaPos > -1) {
                            contexto = contexto.substring(0, virgulaPos);
                        }

                        bufOnclick.append(contexto.trim());
                    }

                    bufOnclick.append("/dwfStandAlone.jsp?numControle=");
                    bufOnclick.append(itemMenu.id);
                    bufOnclick.append("&mgeSession=");
                    bufOnclick.append(mgeSession);
                } else {
                    // The User-Agent header is lowercased before the mobile test, and this assumes
                    // the header is present.
                    isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent").toLowerCase());
                    // For a screen variation (tipoLancador VT), a DynaformLauncher.flex link is
                    // first reduced to ${dynaform:Entity}, so it is then handled by the branch
                    // below like any dynaform item.
                    if (itemMenu.variacaoDeTela && patternDynaformFlex.matcher(bufOnclick.toString()).find()) {
                        bufOnclick = this.replaceLinkFromFlexToDynaform(bufOnclick);
                    }

                    // ${dynaform:Parceiro} with resourceID r and HTML5 mode 2 becomes
                    // /mge/DynaformLauncher.xhtml5?mgeSession=<id>&resourceID=r&entityName=Parceiro&pureDynaform=true.
                    m = patternDynaform.matcher(bufOnclick.toString());
                    if (m.find()) {
                        bufOnclick.setLength(0);
                        bufOnclick.append("/mge/DynaformLauncher.");
                        bufOnclick.append(this.getLauncherExtension(resourceID, isMobile));
                        bufOnclick.append("?mgeSession=");
                        bufOnclick.append(mgeSession);
                        bufOnclick.append("&resourceID=");
                        bufOnclick.append(resourceID);
                        bufOnclick.append("&entityName=");
                        bufOnclick.append(m.group(4));
                        bufOnclick.append("&pureDynaform=true");
                    } else {
                        m = patternHierarchyDynaform.matcher(bufOnclick.toString());
                        if (m.find()) {
                            bufOnclick.setLength(0);
                            bufOnclick.append("/mge/HierarchyDynaformLauncher.");
                            bufOnclick.append(this.getLauncherExtension(resourceID, isMobile));
                            bufOnclick.append("?mgeSession=");
                            bufOnclick.append(mgeSession);
                            bufOnclick.append("&resourceID=");
                            bufOnclick.append(resourceID);
                            bufOnclick.append("&entityName=");
                            bufOnclick.append(m.group(4));
                            bufOnclick.append("&pureDynaform=true");
                        }
                    }
                }
            }

            // replaces the ${resourceID} and ${mge.session.id} variables in the URL
            m = patternRuntimeUrlVariables.matcher(bufOnclick.toString());
            // The matcher already works on a snapshot string, so the buffer can be emptied and
            // rebuilt by appendReplacement and appendTail.
            bufOnclick.setLength(0);

            // A placeholder other than the two known names gets no appendReplacement, so the next
            // append call or appendTail copies it through unchanged.
            while(m.find()) {
                String variable = m.group(1);
                if ("resourceID".equals(variable)) {
                    m.appendReplacement(bufOnclick, resourceID);
                } else if ("mge.session.id".equals(variable)) {
                    m.appendReplacement(bufOnclick, mgeSession);
                }
            }

            m.appendTail(bufOnclick);
            // The resourceID parameter is added only when the text "resourceID" does not already
            // appear anywhere in the URL. The separator is & if the URL has a query and ?
            // otherwise; an empty resourceID still adds "resourceID=".
            if (resourceID != null && bufOnclick.indexOf("resourceID") == -1) {
                bufOnclick.append(bufOnclick.indexOf("?") > -1 ? "&" : "?");
                bufOnclick.append("resourceID=").append(resourceID);
            }

            // buildItemMenu always sets controlResourceID equal to resourceID, so this parameter
            // appears only for items whose two fields differ.
            if (!itemMenu.resourceID.equals(itemMenu.controlResourceID)) {
                bufOnclick.append(bufOnclick.indexOf("?") > -1 ? "&" : "?");
                bufOnclick.append("workspaceResourceID=").append(itemMenu.controlResourceID);
            }

            String onclick = this.processDashboardOnclick(bufOnclick.toString());
            onclick = this.processHtml5Onclick(onclick, resourceID);
            return onclick;
        }
    }

    /**
     * The mode comes from paramUtilizaTelaHtml5. Mode 2, or mode 1 on mobile, gives xhtml5. Mode 1
     * on desktop uses the saved choice: none gives LAUNCHER_EXT, "S" gives xhtml5, anything else
     * flex. Any other mode gives xhtml5 only if the resourceID is in mge.core.ids.telas.html5.
     */
    private String getLauncherExtension(String resourceID, boolean isMobile) {
        if (this.paramUtilizaTelaHtml5 == LIGA_TELA_HTML5 || this.paramUtilizaTelaHtml5 == OFERECE_TELA_HTML5 && isMobile) {
            return "xhtml5";
        } else if (this.paramUtilizaTelaHtml5 == OFERECE_TELA_HTML5) {
            String html5ScreenChoiceConfig = this.getHtml5ScreenChoiceConfig(resourceID);
            if (html5ScreenChoiceConfig == null) {
                return "LAUNCHER_EXT";
            } else {
                return "S".equals(html5ScreenChoiceConfig) ? "xhtml5" : "flex";
            }
        } else {
            return this.isResourceIDOnHtml5Param(resourceID) ? "xhtml5" : "flex";
        }
    }

    /**
     * Exact match against the stored app paths, for example /mge/Parceiro.
     */
    private boolean canUseAppInHtml5(String appName) {
        return newHtml5ScreensPath.contains(appName) || newHtml5ScreensPathBETA.contains(appName);
    }

    private boolean isHtml5AppBeta(String appName) {
        return newHtml5ScreensPathBETA.contains(appName);
    }

    /**
     * Applies to apps listed in the HTML5 sets only. It replaces every ".flex" in the URL with the
     * chosen extension and appends betaApp=true|false. For example /mge/Parceiro.flex under mode 2
     * becomes /mge/Parceiro.xhtml5?betaApp=false, and every other URL is returned untouched.
     */
    private String processHtml5Onclick(String bufOnclick, String resourceID) {
        // The app name is everything before the first dot, so /mge/Parceiro.flex?x=1 gives
        // /mge/Parceiro. A URL without a dot makes substring throw.
        String appName = bufOnclick.substring(0, bufOnclick.indexOf("."));
        if (!this.canUseAppInHtml5(appName)) {
            return bufOnclick;
        } else if (StringUtils.isEmpty(appName)) {
            return bufOnclick;
        } else {
            boolean isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent").toLowerCase());
            boolean useHtml5 = false;
            String replaceTo = ".xhtml5";
            // This condition goes false, and HTML5 is forced, under mode 2, under mode 1 on
            // mobile, or under mode 0 for a listed resourceID. Inside, mode 1 on desktop follows
            // the saved choice: with none, the extension becomes .LAUNCHER_EXT. Any other mode
            // value falls back to the resourceID list.
            if (this.paramUtilizaTelaHtml5 != LIGA_TELA_HTML5 && (this.paramUtilizaTelaHtml5 != OFERECE_TELA_HTML5 || !isMobile) && (this.paramUtilizaTelaHtml5 != DESLIGA_TELA_HTML5 || !this.isResourceIDOnHtml5Param(resourceID))) {
                if (this.paramUtilizaTelaHtml5 == OFERECE_TELA_HTML5 && this.canUseAppInHtml5(appName)) {
                    String html5ScreenChoiceConfig = this.getHtml5ScreenChoiceConfig(resourceID);
                    if (html5ScreenChoiceConfig == null) {
                        useHtml5 = true;
                        replaceTo = ".LAUNCHER_EXT";
                    } else if ("S".equals(html5ScreenChoiceConfig)) {
                        useHtml5 = true;
                    }
                } else if (this.isResourceIDOnHtml5Param(resourceID)) {
                    useHtml5 = true;
                }
            } else {
                useHtml5 = true;
            }

            if (useHtml5) {
                StringBuffer sb = new StringBuffer(bufOnclick.replace(".flex", replaceTo));
                sb.append(sb.indexOf("?") > -1 ? "&" : "?");
                sb.append("betaApp=").append(this.isHtml5AppBeta(appName));
                bufOnclick = sb.toString();
            }

            return bufOnclick;
        }
    }

    /**
     * Reads the user's saved HTML5 choice from dd.ConfiguracaoControle, keyed by control number,
     * the name "html5" and the user. When nothing is saved, or any lookup throws, it returns null,
     * and null means "ask".
     */
    private String getHtml5ScreenChoiceConfig(String resourceID) {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        try {
            Controle controle = this.getControleByID(resourceID);
            Object[] key = new Object[]{controle.nuControle, "html5", this.codUsuLogado};
            entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", key);
            DynamicVO vo = (DynamicVO)entity.getValueObject();
            return vo.asString("valor");
        } catch (Exception e) {
            return null;
        }
    }

    public WorkspaceHelper.ItensMenuResult getItensMenuDashboard(int limit, int offset) throws Exception {
        return this.getItensMenuDashboard(limit, offset, (String)null);
    }

    /**
     * Pages through the dashboard item list. A limit of 0 becomes 20.
     */
    public WorkspaceHelper.ItensMenuResult getItensMenuDashboard(int limit, int offset, String search) throws Exception {
        WorkspaceHelper.ItensMenuResult result = new WorkspaceHelper.ItensMenuResult();
        if (limit == 0) {
            limit = 20;
        }

        NativeSql queItensMenuDashboard = new NativeSql(this.jdbc);
        queItensMenuDashboard.setReuseStatements(true);
        queItensMenuDashboard.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuDashboard.sql");
        if (this.jdbc.getDialect() == 1) {
            StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", queItensMenuDashboard.getSqlBuf());
            StringUtils.replaceString("TEMP.APELIDO", "SUBSTRING(TEMP.APELIDO, 1, 4000)", queItensMenuDashboard.getSqlBuf());
            StringUtils.replaceString("TEMP.FAVORITO", "SUBSTRING(TEMP.FAVORITO, 1, 4000)", queItensMenuDashboard.getSqlBuf());
        }

        queItensMenuDashboard.setNamedParameter("LOCALE", I18nManager.getStrLocale());
        queItensMenuDashboard.setNamedParameter("CODUSU", this.codUsuLogado);
        // With a search, removeSQLComment("FILTRO") is applied and CRITERIO is bound; without one,
        // neither happens.
        if (search != null) {
            queItensMenuDashboard.removeSQLComment("FILTRO");
            // Words are joined with % wildcards: "nota fiscal" gives %nota%fiscal%. A double space
            // yields an empty word and an extra %, which matches the same rows.
            String[] words = search.split("\\s");
            StringBuffer strCriterio = new StringBuffer();
            String[] wordList = words;
            int wordCount = words.length;

            for(int i = 0; i < wordCount; ++i) {
                String word = wordList[i];
                word = word.trim();
                strCriterio.append(strCriterio.length() > 0 ? "%" : "");
                strCriterio.append(word);
            }

            strCriterio.insert(0, "%");
            strCriterio.append("%");
            queItensMenuDashboard.setNamedParameter("CRITERIO", strCriterio.toString());
        }

        ResultSet rsQueItensMenuDashboard = queItensMenuDashboard.executeQuery();
        // offset skips raw database rows before the access and license filters, so it counts rows,
        // not visible items.
        int resultCounter = 0;
        int skip = offset;

        while(rsQueItensMenuDashboard.next()) {
            if (skip > 0) {
                --skip;
            } else {
                Controle controle = this.buildControle(rsQueItensMenuDashboard, false);
                if (this.hasAccess(controle) && this.hasLicenseAccess(controle)) {
                    ++resultCounter;
                    // With limit 2, the third accessible row is not added. It only sets
                    // hasMoreResult and stops the scan.
                    if (resultCounter <= limit) {
                        ParentPath path = this.getParentPath(controle.nuControle);
                        ItemMenu itemMenu = this.buildItemMenu(controle, path.pathWithDescricao.toString());
                        result.itens.add(itemMenu);
                    } else {
                        result.hasMoreResult = true;
                        break;
                    }
                }
            }
        }

        NativeSql.releaseResources(queItensMenuDashboard);
        JdbcUtils.closeResultSet(rsQueItensMenuDashboard);
        return result;
    }

    public WorkspaceHelper.ItensMenuResult findItensMenu(String criterio) throws Exception {
        return this.findItensMenu(criterio, 0, (BigDecimal)null);
    }

    public WorkspaceHelper.ItensMenuResult findItensMenu(String criterio, int limit) throws Exception {
        return this.findItensMenu(criterio, limit, (BigDecimal)null);
    }

    public WorkspaceHelper.ItensMenuResult findItensMenu(String criterio, int limit, BigDecimal nuControlePai) throws Exception {
        return this.findItensMenu(criterio, limit, nuControlePai, (String[])null);
    }

    /**
     * Searches menu items by text and optionally by category shortcuts and ancestor. Each row must
     * pass access and license, have a visible and active parent chain, and, when nuControlePai is
     * given, contain that control among its ancestors.
     */
    public WorkspaceHelper.ItensMenuResult findItensMenu(String criterio, int limit, BigDecimal nuControlePai, String[] categoryShortcuts) throws Exception {
        WorkspaceHelper.ItensMenuResult result = new WorkspaceHelper.ItensMenuResult();
        NativeSql queFilterItensMenu = new NativeSql(this.jdbc);
        queFilterItensMenu.setReuseStatements(true);
        queFilterItensMenu.loadSql(this.getClass(), "WorkspaceHelper_queFilterItensMenu.sql");
        // Same dialect 1 SUBSTRING substitutions as in the constructor, applied to this query's
        // columns.
        if (this.jdbc.getDialect() == 1) {
            StringUtils.replaceString("TEMP.APELIDO", "SUBSTRING(TEMP.APELIDO, 1, 4000)", queFilterItensMenu.getSqlBuf());
            StringUtils.replaceString("TEMP.ATALHO", "SUBSTRING(TEMP.ATALHO, 1, 4000)", queFilterItensMenu.getSqlBuf());
            StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", queFilterItensMenu.getSqlBuf());
        }

        // Builds an SQL fragment that replaces the CATEGORY_FILTER comment. {"con","cons"} gives
        // (TEMP.RESOURCEID LIKE '%.con.%' OR TEMP.RESOURCEID LIKE '%.cons.%') AND, which relies on
        // the SQL text continuing with another condition.
        if (categoryShortcuts != null && categoryShortcuts.length > 0) {
            StringBuffer sqlCategories = new StringBuffer();
            String[] shortcutList = categoryShortcuts;
            int shortcutCount = categoryShortcuts.length;

            for(int i = 0; i < shortcutCount; ++i) {
                String c = shortcutList[i];
                StringBuffer sqlOthers;
                // out becomes one AND-ed group of NOT LIKE tests, one for each of the twelve
                // categoriesMetaData keys, in HashMap order.
                if (c.equals("out")) {
                    // "outros": resourceIDs that match none of the known categories
                    sqlOthers = new StringBuffer();
                    Iterator categoryIterator = categoriesMetaData.keySet().iterator();

                    while(categoryIterator.hasNext()) {
                        String categoryKey = (String)categoryIterator.next();
                        sqlOthers.append(sqlOthers.length() > 0 ? " AND " : "");
                        sqlOthers.append("TEMP.RESOURCEID NOT LIKE '%.");
                        sqlOthers.append(categoryKey).append(".%'");
                    }

                    sqlCategories.append(sqlCategories.length() > 0 ? " OR " : "");
                    sqlCategories.append(" ( ").append(sqlOthers).append(") ");
                } else {
                    sqlCategories.append(sqlCategories.length() > 0 ? " OR " : "");
                    sqlCategories.append("TEMP.RESOURCEID LIKE '%.");
                    // Single quotes are doubled because the shortcut is written into the SQL text,
                    // not bound as a parameter.
                    sqlCategories.append(c.replace("'", "''")).append(".%'");
                }
            }

            sqlCategories.insert(0, "(");
            sqlCategories.append(") AND");
            queFilterItensMenu.replaceSQLComment("CATEGORY_FILTER", sqlCategories.toString());
        }

        if (!this.accessMode) {
            queFilterItensMenu.removeSQLComment("ACCESS_ONLY");
        }

        // Same wildcard joining as in getItensMenuDashboard. The criterio must not be null.
        String[] words = criterio.split("\\s");
        StringBuffer strCriterio = new StringBuffer();
        String[] wordList = words;
        int wordCount = words.length;

        for(int i = 0; i < wordCount; ++i) {
            String word = wordList[i];
            word = word.trim();
            strCriterio.append(strCriterio.length() > 0 ? "%" : "");
            strCriterio.append(word);
        }

        strCriterio.insert(0, "%");
        strCriterio.append("%");
        queFilterItensMenu.setNamedParameter("CRITERIO", strCriterio.toString());
        queFilterItensMenu.setNamedParameter("LOCALE", I18nManager.getStrLocale());
        queFilterItensMenu.setNamedParameter("CODUSU", this.codUsuLogado);
        ResultSet rsQueFilterItensMenu = queFilterItensMenu.executeQuery();

        while(rsQueFilterItensMenu.next()) {
            Controle controle = this.buildControle(rsQueFilterItensMenu, false);
            if (this.hasAccess(controle) && this.hasLicenseAccess(controle)) {
                ParentPath path = this.getParentPath(controle.nuControle);
                // path.visivel reflects only the topmost ancestor reached by resolveParentPath,
                // and path.ativo is false when the chain stopped at a parent whose links are all
                // inactive.
                if (path.visivel && path.ativo && (nuControlePai == null || path.pathWidthNuControles.contains(nuControlePai))) {
                    ItemMenu itemMenu = this.buildItemMenu(controle, path.pathWithDescricao.toString());
                    result.itens.add(itemMenu);
                    // hasMoreResult is set as soon as the list reaches the limit, without reading
                    // another row. A limit of 0 means no limit.
                    if (limit > 0 && result.itens.size() == limit) {
                        result.hasMoreResult = true;
                        break;
                    }
                }
            }
        }

        NativeSql.releaseResources(queFilterItensMenu);
        JdbcUtils.closeResultSet(rsQueFilterItensMenu);
        return result;
    }

    /**
     * Strips a leading shortcut such as "rel:" from the criterio and searches the matching
     * segments. The first result goes into the "Mais utilizada" group and the others are grouped
     * by their resourceID segment.
     */
    public WorkspaceHelper.CategoryMenuResult findItensMenuV2(String criterio, int limit, BigDecimal nuControlePai) throws Exception {
        Matcher matcherShortcut = patternCategoryShortcut.matcher(criterio);
        String[] categoryShortcuts = null;
        if (matcherShortcut.find()) {
            // replace() removes every occurrence of the matched prefix text, and the space left at
            // the front only yields an empty first word, so "rel: vendas" still searches %vendas%.
            criterio = criterio.replace(matcherShortcut.group(), "");
            categoryShortcuts = (String[])categoriesShortcutMap.get(matcherShortcut.group(1).toLowerCase());
        }

        ItensMenuResult itemMenuResult = this.findItensMenu(criterio, limit, nuControlePai, categoryShortcuts);
        WorkspaceHelper.CategoryMenuResult result = new CategoryMenuResult();
        // With no results, hasMoreResult stays false and the map stays empty.
        if (itemMenuResult.itens.size() == 0) {
            return result;
        } else {
            CategoryMenuMetadata catMenMaisUtilizadosMetadata = (CategoryMenuMetadata)categoriesMetaData.get("maisUti");
            WorkspaceHelper.CategoryMenu catMenuMaisUtilizado = new CategoryMenu();
            // The first result is removed from the list here, so the later grouping does not
            // repeat it.
            ItemMenu itemMaisUtilizado = (ItemMenu)itemMenuResult.itens.remove(0);
            result.hasMoreResult = itemMenuResult.hasMoreResult;
            catMenuMaisUtilizado.itens.add(itemMaisUtilizado);
            result.categories.put(catMenMaisUtilizadosMetadata.descricao, catMenuMaisUtilizado);
            Iterator itemIterator = itemMenuResult.itens.iterator();

            while (itemIterator.hasNext()) {
                ItemMenu itemMenu = (ItemMenu)itemIterator.next();
                Matcher matcher = patternCategoryMenu.matcher(itemMenu.getResourceID());
                // A resourceID without a known segment goes to outros. Since categories is a
                // LinkedHashMap, groups keep the order in which their first item appeared, after
                // the "Mais utilizada" group.
                String categoryKey = matcher.find() ? matcher.group(1) : "outros";
                CategoryMenuMetadata catMetadata = (CategoryMenuMetadata)categoriesMetaData.get(categoryKey);
                if (!result.categories.containsKey(catMetadata.descricao)) {
                    result.categories.put(catMetadata.descricao, new CategoryMenu(catMetadata.shortcut));
                }

                ((CategoryMenu) result.categories.get(catMetadata.descricao)).itens.add(itemMenu);
            }

            return result;
        }
    }

    /**
     * Returns the path of ancestors above the control, not including the control itself. Parent
     * links are read in query order until one is not marked ATIVO = 'N'. If every parent is
     * inactive, ativo stays false and the path stays empty; with no parent at all, ativo stays
     * true.
     */
    public WorkspaceHelper.ParentPath getParentPath(BigDecimal controleID) throws Exception {
        this.queLigacaoPaiItem.setNamedParameter("NUCONTROLEFILHO", controleID);
        ResultSet rsQueLigacaoPaiItem = this.queLigacaoPaiItem.executeQuery();
        WorkspaceHelper.ParentPath parentPath = new ParentPath();
        BigDecimal controlePaiID = null;
        boolean achouPaiAtivo = false;

        // controlePaiID keeps the last parent read, so the walk continues through the first active
        // parent.
        while(rsQueLigacaoPaiItem.next() && !achouPaiAtivo) {
            controlePaiID = rsQueLigacaoPaiItem.getBigDecimal("NUCONTROLE");
            if ("N".equals(rsQueLigacaoPaiItem.getString("ATIVO"))) {
                parentPath.ativo = false;
            } else {
                achouPaiAtivo = true;
                parentPath.ativo = true;
            }
        }

        rsQueLigacaoPaiItem.close();
        // The result set is closed before recursing, because resolveParentPath runs the same
        // shared query again.
        if (controlePaiID != null && parentPath.ativo) {
            this.resolveParentPath(controlePaiID, parentPath);
        }

        return parentPath;
    }

    /**
     * Recurses to the root before calling add, so the path reads from the root down. For root G
     * above parent P, the item's path is "G » P".
     */
    private void resolveParentPath(BigDecimal controleID, WorkspaceHelper.ParentPath path) throws Exception {
        Controle controle = this.getControle(controleID);
        // Each level overwrites visivel before going up, so the final value is that of the last
        // ancestor visited.
        path.visivel = controle.visivel;
        this.queLigacaoPaiItem.setNamedParameter("NUCONTROLEFILHO", controleID);
        ResultSet rsQueLigacaoPaiItem = this.queLigacaoPaiItem.executeQuery();
        BigDecimal controlePaiID = null;
        boolean achouPaiAtivo = false;

        while(rsQueLigacaoPaiItem.next() && !achouPaiAtivo) {
            controlePaiID = rsQueLigacaoPaiItem.getBigDecimal("NUCONTROLE");
            if ("N".equals(rsQueLigacaoPaiItem.getString("ATIVO"))) {
                path.ativo = false;
            } else {
                path.ativo = true;
                achouPaiAtivo = true;
            }
        }

        rsQueLigacaoPaiItem.close();
        if (controlePaiID != null && path.ativo) {
            this.resolveParentPath(controlePaiID, path);
        }

        path.add(controle);
    }

    /**
     * Hidden when showMenu is "false", or "acessOnly" outside accessMode. Also hidden: the
     * change-password item for B2B users, and an onclick without a resourceID property. When
     * paramMenuAtivo is set, its text runs as SQL and the control is visible only if that query
     * returns a row.
     */
    private boolean isControleVisivel(Controle controle) throws Exception {
        String showMenu = (String)controle.propriedades.get("showMenu");
        if (!"false".equalsIgnoreCase(showMenu) && (this.accessMode || !"acessOnly".equalsIgnoreCase(showMenu))) {
            String resourceID = (String)controle.propriedades.get("resourceID");
            if ("br.com.meldaria.core.menu.alteraSenha".equals(resourceID) && this.isB2B) {
                return false;
            } else if (controle.onclick != null && resourceID == null) {
                return false;
            } else {
                String paramMenuAtivo = (String)controle.propriedades.get("paramMenuAtivo");
                if (paramMenuAtivo != null) {
                    NativeSql queParamMenuAtivo = new NativeSql(this.jdbc);
                    queParamMenuAtivo.appendSql(paramMenuAtivo);
                    ResultSet rsParamMenuAtivo = queParamMenuAtivo.executeQuery();
                    if (!rsParamMenuAtivo.next()) {
                        NativeSql.releaseResources(queParamMenuAtivo);
                        JdbcUtils.closeResultSet(rsParamMenuAtivo);
                        return false;
                    }

                    NativeSql.releaseResources(queParamMenuAtivo);
                    JdbcUtils.closeResultSet(rsParamMenuAtivo);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    private boolean hasAccess(Controle controle) throws Exception {
        return this.hasAccess(controle, true);
    }

    /**
     * accessMode accepts everything, even null. Otherwise resourceIDAcessos replaces resourceID
     * for the authorization check, and freeAuthorization "true" skips that check. menub2b controls
     * require a B2B user. With validateVisibility, an invisible control passes only if
     * canLaunchByPk is set.
     */
    public boolean hasAccess(Controle controle, boolean validateVisibility) throws Exception {
        if (this.accessMode) {
            return true;
        } else if (controle == null) {
            return false;
        } else {
            String resourceID = (String)controle.propriedades.get("resourceID");
            String resourceIDAcessos = (String)controle.propriedades.get("resourceIDAcessos");
            if (resourceIDAcessos != null) {
                resourceID = resourceIDAcessos;
            }

            if (resourceID != null) {
                MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, this.codUsuLogado);
                // A control with neither resourceID nor resourceIDAcessos skips the authorization
                // check.
                if (!"true".equals(controle.propriedades.get("freeAuthorization")) && !resourceAuth.hasAnyAuthorization()) {
                    return false;
                }
            }

            if ("true".equals(controle.propriedades.get("menub2b")) && !this.isB2B) {
                return false;
            } else if (validateVisibility && !controle.visivel && !controle.canLaunchByPk) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Depth-first search for any descendant with an onclick that passes license and access.
     * Controls without an onclick are treated as folders and searched further, and missing child
     * rows are skipped.
     */
    private boolean verifyAnyChildHasAccess(BigDecimal nuControlePai) throws Exception {
        this.queLigacaoItens.setNamedParameter("NUCONTROLEPAI", nuControlePai);
        ResultSet rsQueLigacaoitens = this.queLigacaoItens.executeQuery();
        Collection<BigDecimal> controlesFilhos = new ArrayList<>();

        while(rsQueLigacaoitens.next()) {
            controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
        }

        // Children are collected and the result set closed before the loop, because the recursive
        // call runs queLigacaoItens again.
        rsQueLigacaoitens.close();
        Iterator filhoIterator = controlesFilhos.iterator();

        while(filhoIterator.hasNext()) {
            BigDecimal nuControleFilho = (BigDecimal)filhoIterator.next();
            Controle controleFilho = this.getControle(nuControleFilho);
            if (controleFilho == null) {
                continue;
            }

            if (controleFilho.onclick != null) {
                if (this.hasLicenseAccess(controleFilho) && this.hasAccess(controleFilho)) {
                    return true;
                }
            } else {
                boolean anyChildHasAccess = this.verifyAnyChildHasAccess(controleFilho.nuControle);
                if (anyChildHasAccess) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Recupera os itens de menu acessíveis ao usuário a partir do módulo,<br>
     * ordenados pela descrição
     * @param moduleID
     * @return List&lt;ItemMenu&gt;
     * @throws Exception
     */
    public List<WorkspaceHelper.ItemMenu> getItensMenu(BigDecimal moduleID) throws Exception {
        // The module is the start of the recursion, so its own description becomes the first path
        // segment of each item.
        List<WorkspaceHelper.ItemMenu> itensMenu = this.resolveItensMenu(moduleID, (String)null);
        Collections.sort(itensMenu, new Comparator<WorkspaceHelper.ItemMenu>() {
            public int compare(WorkspaceHelper.ItemMenu first, WorkspaceHelper.ItemMenu second) {
                return first.descricao.compareTo(second.descricao);
            }
        });
        return itensMenu;
    }

    /**
     * Recupera até 5 menus mais utilizados pelo usuário no módulo
     * @param moduleID
     * @return List&lt;ItemMenu&gt;
     * @throws Exception
     */
    public List<WorkspaceHelper.ItemMenu> getItensMenuMaisUtilizadosPorModulo(BigDecimal moduleID) throws Exception {
        List<WorkspaceHelper.ItemMenu> topList = new ArrayList<>();
        Controle controle = this.getControle(moduleID);
        String contexto = (String)controle.propriedades.get("contexto");
        NativeSql queTopItemMenu = new NativeSql(this.jdbc);
        queTopItemMenu.setReuseStatements(true);
        queTopItemMenu.loadSql(this.getClass(), "WorkspaceHelper_queTopItemMenuByModule.sql");
        // The row cap applies before resolveItemMenuByID filters the rows, so fewer items come
        // back when some screens are not accessible. The query is restricted by the module's
        // contexto property.
        queTopItemMenu.setMaxRows(5);
        queTopItemMenu.setNamedParameter("CONTEXTO", contexto);
        queTopItemMenu.setNamedParameter("CODUSU", this.codUsuLogado);
        if (this.jdbc.getDialect() == 1) {
            StringUtils.replaceString("PCO1.VALOR", "SUBSTRING(PCO1.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
            StringUtils.replaceString("PCO2.VALOR", "SUBSTRING(PCO2.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
            StringUtils.replaceString("PCO3.VALOR", "SUBSTRING(PCO3.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
        }

        ResultSet rsQueTopItemMenu = queTopItemMenu.executeQuery();

        while(rsQueTopItemMenu.next()) {
            String resourceID = rsQueTopItemMenu.getString("RESOURCEID");
            WorkspaceHelper.ItemMenu item = this.resolveItemMenuByID(resourceID);
            if (item != null) {
                topList.add(item);
            }
        }

        NativeSql.releaseResources(queTopItemMenu);
        JdbcUtils.closeResultSet(rsQueTopItemMenu);
        return topList;
    }

    /**
     * Recupera até 10 menus/telas abertos recentemente pelo usuário
     * @return List&lt;ItemMenu&gt;
     * @throws Exception
     */
    public List<WorkspaceHelper.ItemMenu> getItensMenuAbertosRecente() throws Exception {
        List<WorkspaceHelper.ItemMenu> recenteItemMenuList = new ArrayList<>();
        NativeSql queItemMenuAbertosRecente = new NativeSql(this.jdbc);
        queItemMenuAbertosRecente.setReuseStatements(true);
        queItemMenuAbertosRecente.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuAbertosRecente.sql");
        // As above, the ten-row cap counts rows, not the items that survive resolveItemMenuByID.
        queItemMenuAbertosRecente.setMaxRows(10);
        queItemMenuAbertosRecente.setNamedParameter("CODUSU", this.codUsuLogado);
        if (this.jdbc.getDialect() == 1) {
            StringUtils.replaceString("PCO1.VALOR", "SUBSTRING(PCO1.VALOR, 1, 4000)", queItemMenuAbertosRecente.getSqlBuf());
            StringUtils.replaceString("PCO2.VALOR", "SUBSTRING(PCO2.VALOR, 1, 4000)", queItemMenuAbertosRecente.getSqlBuf());
        }

        ResultSet rsQueItemMenuRecentes = queItemMenuAbertosRecente.executeQuery();

        while(rsQueItemMenuRecentes.next()) {
            String resourceID = rsQueItemMenuRecentes.getString("RESOURCEID");
            WorkspaceHelper.ItemMenu item = this.resolveItemMenuByID(resourceID);
            if (item != null) {
                recenteItemMenuList.add(item);
            }
        }

        NativeSql.releaseResources(queItemMenuAbertosRecente);
        JdbcUtils.closeResultSet(rsQueItemMenuRecentes);
        return recenteItemMenuList;
    }

    /**
     * Recupera até 10 menus mais utilizados pelo usuário
     * @return List&lt;ItemMenu&gt;
     * @throws Exception
     */
    public List<WorkspaceHelper.ItemMenu> getItensMenuMaisUtilizados() throws Exception {
        List<WorkspaceHelper.ItemMenu> topList = new ArrayList<>();
        NativeSql queTopItemMenu = new NativeSql(this.jdbc);
        queTopItemMenu.setReuseStatements(true);
        queTopItemMenu.loadSql(this.getClass(), "WorkspaceHelper_queTopItemMenu.sql");
        // Same cap as getItensMenuAbertosRecente, but the rows come from the usage statistics
        // query.
        queTopItemMenu.setMaxRows(10);
        queTopItemMenu.setNamedParameter("CODUSU", this.codUsuLogado);
        if (this.jdbc.getDialect() == 1) {
            StringUtils.replaceString("PCO1.VALOR", "SUBSTRING(PCO1.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
            StringUtils.replaceString("PCO2.VALOR", "SUBSTRING(PCO2.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
        }

        ResultSet rsQueTopItemMenu = queTopItemMenu.executeQuery();

        while(rsQueTopItemMenu.next()) {
            String resourceID = rsQueTopItemMenu.getString("RESOURCEID");
            WorkspaceHelper.ItemMenu item = this.resolveItemMenuByID(resourceID);
            if (item != null) {
                topList.add(item);
            }
        }

        NativeSql.releaseResources(queTopItemMenu);
        rsQueTopItemMenu.close();
        return topList;
    }

    /**
     * Flattens the subtree under controleID into leaf items. A control failing access or license
     * cuts off its whole subtree. Controls with children add their description to the path and
     * recurse. A leaf is kept only if its processed onclick is not null.
     */
    private List<WorkspaceHelper.ItemMenu> resolveItensMenu(BigDecimal controleID, String path) throws Exception {
        List<WorkspaceHelper.ItemMenu> itensMenu = new ArrayList<>();
        Controle controle = this.getControle(controleID);
        if (this.hasAccess(controle) && this.hasLicenseAccess(controle)) {
            this.queLigacaoItens.setNamedParameter("NUCONTROLEPAI", controle.nuControle);
            ResultSet rsQueLigacaoitens = this.queLigacaoItens.executeQuery();
            Collection<BigDecimal> controlesFilhos = new ArrayList<>();

            while(rsQueLigacaoitens.next()) {
                controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
            }

            rsQueLigacaoitens.close();
            if (!controlesFilhos.isEmpty()) {
                // For module M, folder F and leaf L, L ends up with path "M » F".
                path = path == null ? controle.descricao : path + " » " + controle.descricao;
                Iterator filhoIterator = controlesFilhos.iterator();

                while(filhoIterator.hasNext()) {
                    BigDecimal controleFilho = (BigDecimal)filhoIterator.next();
                    itensMenu.addAll(this.resolveItensMenu(controleFilho, path));
                }

                return itensMenu;
            } else {
                WorkspaceHelper.ItemMenu itemMenu = this.buildItemMenu(controle, path);
                if (itemMenu.onclick != null) {
                    itensMenu.add(itemMenu);
                }

                return itensMenu;
            }
        } else {
            return itensMenu;
        }
    }

    private WorkspaceHelper.ItemMenu buildItemMenu(Controle controle) throws Exception {
        return this.buildItemMenu(controle, (String)null);
    }

    /**
     * Copies the control into an ItemMenu. resourceIDLancador wins over resourceID when it is not
     * empty, and controlResourceID always ends up equal to resourceID. The onclick is processed
     * into a launch URL, and key fields are added when loadPksItemsMenu is set.
     */
    public WorkspaceHelper.ItemMenu buildItemMenu(Controle controle, String path) throws Exception {
        WorkspaceHelper.ItemMenu itemMenu = new WorkspaceHelper.ItemMenu();
        itemMenu.id = controle.nuControle;
        itemMenu.resourceID = (String)controle.propriedades.get("resourceIDLancador");
        itemMenu.resourceIDReferencia = (String)controle.propriedades.get("resourceIDReferencia");
        // Only tipoLancador "VT" marks a screen variation; processOnclick then rewrites its
        // DynaformLauncher.flex links.
        itemMenu.variacaoDeTela = "VT".equals(controle.propriedades.get("tipoLancador"));
        itemMenu.temFilhos = this.resolveHasChildren(controle);
        itemMenu.iconType = controle.propriedades.containsKey("iconType") ? (String)controle.propriedades.get("iconType") : null;
        if (StringUtils.isEmpty(itemMenu.resourceID)) {
            itemMenu.resourceID = (String)controle.propriedades.get("resourceID");
            itemMenu.controlResourceID = itemMenu.resourceID;
        } else {
            itemMenu.controlResourceID = itemMenu.resourceID;
        }

        itemMenu.visivel = controle.visivel;
        itemMenu.contexto = (String)controle.propriedades.get("contexto");
        itemMenu.apelido = (String)controle.configuracoes.get("apelido");
        itemMenu.favorito = "S".equals(controle.configuracoes.get("favorito"));
        itemMenu.descricao = controle.descricao;
        itemMenu.descricaoOrig = controle.descricaoOriginal;
        itemMenu.path = path;
        itemMenu.onclick = controle.onclick;
        itemMenu.onclick = this.processOnclick(itemMenu);
        if (itemMenu.resourceID != null && this.loadPksItemsMenu) {
            itemMenu.camposPk = this.processCamposPk(itemMenu);
        }

        itemMenu.iconURL = controle.getPropriedade("icon-info");
        return itemMenu;
    }

    /**
     * Returns "S" when the control has no onclick and no non-empty resourceID property, and "N"
     * otherwise; it does not query the child links.
     */
    private String resolveHasChildren(Controle controle) {
        String hasChildren = "N";
        String resourceIDKey = "resourceID";
        if ((controle.onclick == null || "".equals(controle.onclick)) && (!controle.propriedades.containsKey(resourceIDKey) || controle.propriedades.containsKey(resourceIDKey) && StringUtils.getEmptyAsNull(controle.propriedades.get(resourceIDKey)) == null)) {
            hasChildren = "S";
        }

        return hasChildren;
    }

    private WorkspaceHelper.Controle buildControle(ResultSet rsControle) throws Exception {
        return this.buildControle(rsControle, true);
    }

    /**
     * Every control built here is stored in controlesByID, replacing any earlier entry, and this
     * cache is never invalidated for the life of the helper. descricao is filled only on the
     * MeldariaW or JivaW profiles; on any other profile it stays null. With resolveLocale false,
     * the raw DESCRCONTROLE is used instead of the i18n lookup.
     */
    private WorkspaceHelper.Controle buildControle(ResultSet rsControle, boolean resolveLocale) throws Exception {
        Controle controle = new Controle();
        controle.nuControle = rsControle.getBigDecimal("NUCONTROLE");
        controle.nome = rsControle.getString("NOME");
        controle.onclick = rsControle.getString("ONCLICK");
        controle.descricaoOriginal = rsControle.getString("DESCRCONTROLE");
        controle.adicional = "S".equals(rsControle.getString("ADICIONAL"));
        // On this profile the i18n lookup is used for the description, or the raw DESCRCONTROLE
        // when resolveLocale is false.
        if (ApplicationProfileManager.getInstance().isMeldariaW()) {
            if (resolveLocale) {
                controle.descricao = this.i18n.getDescricaoMenu(this.jdbc, controle.nuControle, controle.nome, rsControle.getString("DESCRCONTROLE"));
            } else {
                controle.descricao = rsControle.getString("DESCRCONTROLE");
            }
        }

        // Properties are loaded with the shared query for every build, and later rows with the
        // same NOME overwrite earlier ones.
        this.quePropriedadesItem.setNamedParameter("NUCONTROLE", controle.nuControle);
        ResultSet rsQuePropriedadesItem = this.quePropriedadesItem.executeQuery();

        while(rsQuePropriedadesItem.next()) {
            controle.propriedades.put(rsQuePropriedadesItem.getString("NOME"), rsQuePropriedadesItem.getString("VALOR"));
        }

        rsQuePropriedadesItem.close();
        Pattern mat_profPat;
        if (ApplicationProfileManager.getInstance().isJivaW()) {
            if (controle.propriedades.get("appProfileDescr") != null) {
                // format: P:(PROFILE{PT:text;EN:text;},...)
                String valuePt = null;
                String valueEn = null;
                String appProfileDescr = (String)controle.propriedades.get("appProfileDescr");
                // appProfileDescr must match P:(...) exactly. Inside, entries Profile{XX:text;...}
                // are scanned, and only the entry whose name equals the code tested below is used.
                // Any language code other than PT feeds valueEn, and the last one wins.
                String valPat = "^P:\\(([^)]+)\\)$";
                Matcher mat_contentMat = Pattern.compile(valPat).matcher(appProfileDescr);
                if (mat_contentMat.matches()) {
                    mat_profPat = Pattern.compile("(\\w+)\\{([^}]+)\\},?");
                    Matcher mat_profMat = mat_profPat.matcher(mat_contentMat.group(1));

                    while(mat_profMat.find()) {
                        Pattern mat_langPat = Pattern.compile("([A-Z]{2}):([^;]+);");
                        Matcher mat_langMat = mat_langPat.matcher(mat_profMat.group(2));

                        while(mat_langMat.find()) {
                            if ((mat_profMat.group(1)).equalsIgnoreCase("J1WE9N")) {
                                if ((mat_langMat.group(1)).equalsIgnoreCase("PT")) {
                                    valuePt = mat_langMat.group(2);
                                } else {
                                    valueEn = mat_langMat.group(2);
                                }
                            }
                        }
                    }
                }

                // With locale PT_BR, the PT text is used, otherwise the non-PT one. When no entry
                // matched, descricao becomes null.
                if (I18nManager.getStrLocale().equalsIgnoreCase("PT_BR")) {
                    controle.descricao = valuePt;
                } else {
                    controle.descricao = valueEn;
                }
            } else if (resolveLocale) {
                controle.descricao = this.i18n.getDescricaoMenu(this.jdbc, controle.nuControle, controle.nome, rsControle.getString("DESCRCONTROLE"));
            } else {
                controle.descricao = rsControle.getString("DESCRCONTROLE");
            }
        }

        // The user is read again from ServiceContext, and configurations such as apelido and
        // favorito are per user.
        BigDecimal codUsuLogado = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
        this.queConfiguracoesItem.setNamedParameter("CODUSU", codUsuLogado);
        this.queConfiguracoesItem.setNamedParameter("NUCONTROLE", controle.nuControle);
        ResultSet rsQueConfiguracoesItem = this.queConfiguracoesItem.executeQuery();

        while(rsQueConfiguracoesItem.next()) {
            controle.configuracoes.put(rsQueConfiguracoesItem.getString("NOME"), rsQueConfiguracoesItem.getString("VALOR"));
        }

        rsQueConfiguracoesItem.close();
        // Visibility is computed after properties and configurations are loaded, because
        // isControleVisivel reads showMenu, resourceID and paramMenuAtivo from them.
        controle.visivel = this.isControleVisivel(controle);
        if (controle.propriedades.get("entityName") != null && "PK".equals(this.launchMode)) {
            controle.canLaunchByPk = true;
        }

        this.controlesByID.put(controle.nuControle, controle);
        return controle;
    }

    /**
     * True for dynaform or hierarchy dynaform onclicks that match in full, or when the text before
     * the first dot is one of the listed HTML5 app paths.
     */
    public boolean supportsHtml5(String onClick) {
        Matcher isDynaformMatcher = patternDynaform.matcher(onClick);
        boolean isDynaform = isDynaformMatcher.matches();
        if (isDynaform) {
            return true;
        } else {
            boolean isHierarchyDynaform = patternHierarchyDynaform.matcher(onClick).matches();
            if (isHierarchyDynaform) {
                return true;
            } else {
                int extensionIndex = onClick.indexOf(".");
                if (extensionIndex > -1) {
                    String appName = onClick.substring(0, extensionIndex);
                    return canUseAppInHtml5(appName);
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Records one opening of the screen. The first EstatisticaAcesso row for resourceID and user
     * is updated, or created with counts of 1. An AcessoMenu row is always inserted, with CODUSU
     * and SEQACESSO taken from keys[0] and keys[1].
     */
    public static void contabilizarAbertura(WorkspaceHelper.ItemMenu itemMenu, BigDecimal codusu, Object[] keys) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        String resourceID = itemMenu.resourceID;
        Collection<PersistentLocalEntity> estatisticaEntityList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstatisticaAcesso", "this.RESOURCEID = ? AND this.CODUSU = ?", new Object[]{resourceID, codusu}));
        // A new record starts its period at today's date with the time cleared, while a reset
        // below uses the current timestamp.
        if (estatisticaEntityList.isEmpty()) {
            DynamicVO estatisticaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("EstatisticaAcesso");
            estatisticaVO.setProperty("RESOURCEID", resourceID);
            estatisticaVO.setProperty("CODUSU", codusu);
            estatisticaVO.setProperty("DHULTACESSO", agora);
            estatisticaVO.setProperty("QTDGERAL", BigDecimal.ONE);
            estatisticaVO.setProperty("DTINIPERIODO", TimeUtils.clearTime(agora));
            estatisticaVO.setProperty("QTDPERIODO", BigDecimal.ONE);
            dwfEntityFacade.createEntity("EstatisticaAcesso", (EntityVO)estatisticaVO);
        } else {
            PersistentLocalEntity estatisticaEntity = (PersistentLocalEntity)estatisticaEntityList.iterator().next();
            DynamicVO estatisticaVO = (DynamicVO)estatisticaEntity.getValueObject();
            Timestamp dtIniPeriodo = estatisticaVO.asTimestamp("DTINIPERIODO");
            // Minutes become whole days by integer division: 20,000 minutes gives 13 days, so the
            // period count goes up. At 21,600 minutes, which is 15 days, the period restarts with
            // a count of 1.
            int diasDecorridos = (int)TimeUtils.getDifferenceInMinutes(agora, dtIniPeriodo) / 60 / 24;
            if (diasDecorridos >= 15) {
                estatisticaVO.setProperty("DTINIPERIODO", agora);
                estatisticaVO.setProperty("QTDPERIODO", BigDecimal.ONE);
            } else {
                estatisticaVO.setProperty("QTDPERIODO", new BigDecimal(estatisticaVO.asInt("QTDPERIODO") + 1));
            }

            estatisticaVO.setProperty("DHULTACESSO", agora);
            estatisticaVO.setProperty("QTDGERAL", new BigDecimal(estatisticaVO.asInt("QTDGERAL") + 1));
            estatisticaEntity.setValueObject((EntityVO)estatisticaVO);
        }

        DynamicVO acessoMenuVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AcessoMenu");
        acessoMenuVO.setProperty("CODUSU", keys[0]);
        acessoMenuVO.setProperty("SEQACESSO", keys[1]);
        acessoMenuVO.setProperty("DHACESSO", TimeUtils.getNow());
        acessoMenuVO.setProperty("RESOURCEID", itemMenu.resourceID);
        // A null path or description is stored as an empty string.
        acessoMenuVO.setProperty("CAMINHO", StringUtils.getNullAsEmpty(itemMenu.path));
        acessoMenuVO.setProperty("DESCRMENU", StringUtils.getNullAsEmpty(itemMenu.descricao));
        dwfEntityFacade.createEntity("AcessoMenu", (EntityVO)acessoMenuVO);
    }

    /**
     * A null parent returns the modules with no path. Otherwise it returns the direct children
     * that pass license and access and either have an onclick or lead to an accessible leaf, each
     * with its ancestor path.
     */
    public List<WorkspaceHelper.ItemMenu> getItensMenuAtLevel(BigDecimal nuControlePai) throws Exception {
        List<WorkspaceHelper.ItemMenu> itensMenu = new ArrayList<>();
        Iterator iterator;
        if (nuControlePai == null) {
            List<Controle> modulos = this.getModulos();
            iterator = modulos.iterator();

            while(iterator.hasNext()) {
                Controle controle = (Controle)iterator.next();
                WorkspaceHelper.ItemMenu itemMenu = this.buildItemMenu(controle);
                itensMenu.add(itemMenu);
            }
        } else {
            this.queLigacaoItens.setNamedParameter("NUCONTROLEPAI", nuControlePai);
            ResultSet rsQueLigacaoitens = this.queLigacaoItens.executeQuery();
            Collection<BigDecimal> controlesFilhos = new ArrayList<>();

            while(rsQueLigacaoitens.next()) {
                controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
            }

            rsQueLigacaoitens.close();
            iterator = controlesFilhos.iterator();

            while(iterator.hasNext()) {
                BigDecimal nuControleFilho = (BigDecimal)iterator.next();
                Controle controleFilho = this.getControle(nuControleFilho);
                if (this.hasLicenseAccess(controleFilho) && this.hasAccess(controleFilho) && (controleFilho.onclick != null || this.verifyAnyChildHasAccess(nuControleFilho))) {
                    ParentPath path = this.getParentPath(controleFilho.nuControle);
                    WorkspaceHelper.ItemMenu itemMenu = this.buildItemMenu(controleFilho, path.pathWithDescricao.toString());
                    itensMenu.add(itemMenu);
                }
            }
        }

        // Folders, meaning items without an onclick, come first. Each group is ordered by apelido
        // when set, otherwise by descricao.
        Collections.sort(itensMenu, new Comparator<WorkspaceHelper.ItemMenu>() {
            public int compare(WorkspaceHelper.ItemMenu o1, WorkspaceHelper.ItemMenu o2) {
                String descricao1 = o1.apelido != null ? o1.apelido : o1.descricao;
                String descricao2 = o2.apelido != null ? o2.apelido : o2.descricao;
                if (o1.onclick == null && o2.onclick != null) {
                    return -1;
                } else if (o1.onclick != null && o2.onclick == null) {
                    return 1;
                } else {
                    return descricao1.compareTo(descricao2);
                }
            }
        });
        return itensMenu;
    }

    /**
     * Without the license service every control passes. Otherwise each of the two product
     * attributes listed on the control must name at least one licensed product. A control with
     * such attributes may also need its resourceID licensed. A control without them passes if it
     * is adicional, or if its resourceID is allowed without a product.
     */
    public boolean hasLicenseAccess(Controle controle) {
        if (!MGEUtils.isSasPresent()) {
            return true;
        } else {
            List<String> attributes = new ArrayList<>();
            attributes.add(ApplicationProfileManager.getInstance().getDescriptionOptID());
            attributes.add(ApplicationProfileManager.getInstance().getDescriptionModuleID());
            String resourceID = controle.getPropriedade("resourceID");
            boolean controleTemAtributoProduto = false;
            Iterator attributeIterator = attributes.iterator();

            while(attributeIterator.hasNext()) {
                String att = (String)attributeIterator.next();
                // A null map means the control does not have this attribute, and it then neither
                // passes nor fails the control.
                Map<String, Object> itens = this.getAtributoControleAsList(controle, att);
                if (itens != null) {
                    controleTemAtributoProduto = true;
                    Iterator<String> prodIterator = itens.keySet().iterator();

                    // at least one of the listed products must be licensed;
                    // products 30660 and 30661 are also accepted when 30405 is licensed
                    String prod;
                    do {
                        if (!prodIterator.hasNext()) {
                            return false;
                        }

                        prod = prodIterator.next();
                        // A leading '-' is removed before the license check, so "-123" is checked
                        // as "123".
                        if (prod.indexOf(45) == 0) {
                            prod = prod.substring(1);
                        }
                    } while(!ApplicationProfileManager.getInstance().isSasLicensedProduct(prod) && (!"30660".equals(prod) && !"30661".equals(prod) || !ApplicationProfileManager.getInstance().isSasLicensedProduct("30405")));
                }
            }

            if (controleTemAtributoProduto) {
                return SASComm.isControlledByProcedures() ? ApplicationProfileManager.getInstance().isSasLicensedResource(resourceID) : true;
            } else if (!StringUtils.isEmpty(resourceID) || !StringUtils.isEmpty(controle.onclick)) {
                return controle.adicional ? true : ApplicationProfileManager.getInstance().isResourceIDAllowedWithoutProduct(resourceID);
            } else {
                return true;
            }
        }
    }

    /**
     * Splits the comma-separated property into a map used as a set. "123, -456" gives the keys 123
     * and -456, each with a null value. It returns null when the control or the property is
     * missing.
     */
    private Map<String, Object> getAtributoControleAsList(Controle controle, String attributeId) {
        Map<String, Object> produtos = null;
        if (controle != null) {
            String codProd = null;
            codProd = controle.getPropriedade(attributeId);
            if (codProd != null) {
                produtos = new HashMap<>();

                String[] cods = codProd.split(",");
                for(int i = 0; i < cods.length; ++i) {
                    produtos.put(cods[i].trim(), null);
                }

                return produtos;
            }
        }

        return produtos;
    }

    /**
     * Saves the user's HTML5 choice for the screen. It updates the existing
     * dd.ConfiguracaoControle row, and any failure there, including a missing row, leads to
     * creating a new one. A failure while creating is only printed.
     */
    public void saveHtml5PopUpChoice(String choice, String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        try {
            Controle controle = this.getControleByID(resourceID);
            Object[] key = new Object[]{controle.nuControle, "html5", this.codUsuLogado};
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", key);
            DynamicVO vo = (DynamicVO)entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO)vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO)dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", "html5");
                newVo.setProperty("codUsu", this.codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO)newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }

    }

    /**
     * One display group of search results, with the shortcut that selects it.
     */
    public static class CategoryMenu {
        List<WorkspaceHelper.ItemMenu> itens = new ArrayList<>();
        String shortcut;

        public CategoryMenu() {
        }

        public CategoryMenu(String shortcut) {
            this();
            this.shortcut = shortcut;
        }
    }

    /**
     * A page of items. hasMoreResult tells the caller that the limit stopped the scan.
     */
    public static class ItensMenuResult {
        List<WorkspaceHelper.ItemMenu> itens = new ArrayList<>();
        boolean hasMoreResult;
    }

    /**
     * Groups keyed by display name, in insertion order, with "Mais utilizada" first.
     */
    public static class CategoryMenuResult {
        LinkedHashMap<String, WorkspaceHelper.CategoryMenu> categories = new LinkedHashMap<>();
        boolean hasMoreResult;
    }

    private static class CategoryMenuMetadata {
        String descricao;
        String shortcut;

        public CategoryMenuMetadata(String descricao, String shortcut) {
            this.descricao = descricao;
            this.shortcut = shortcut;
        }
    }

    public static class ItemMenuPk {
        String name;
        String label;
        String type;
    }

    /**
     * Menu entry sent to the client. onclick holds the processed launch URL, temFilhos is "S" or
     * "N", and path is the ancestor chain joined by " » ".
     */
    public static class ItemMenu {
        BigDecimal id;
        String resourceID;
        String resourceIDReferencia;
        String descricao;
        String apelido;
        String path;
        String onclick;
        String contexto;
        String iconURL;
        String temFilhos;
        String iconType;
        boolean favorito;
        boolean visivel;
        boolean permiteBloquearControle;
        boolean variacaoDeTela;
        List<WorkspaceHelper.ItemMenuPk> camposPk;
        String descricaoOrig;
        String controlResourceID;
        boolean overrideControlResourceID;

        public ItemMenu() {
        }

        public BigDecimal getId() {
            return this.id;
        }

        public String getDescricao() {
            return this.descricao;
        }

        public String getOnclick() {
            return this.onclick;
        }

        public String getResourceID() {
            return this.resourceID;
        }

        public String getPath() {
            return this.path;
        }
    }

    /**
     * One menu node. propriedades holds the per-control settings and configuracoes the current
     * user's own settings. Instances are shared through controlesByID, so changes affect every
     * later lookup.
     */
    public static class Controle {
        BigDecimal nuControle;
        String nome;
        String descricao;
        String descricaoOriginal;
        String onclick;
        boolean visivel;
        boolean canLaunchByPk;
        boolean adicional;
        Map<String, String> propriedades = new HashMap<>();
        Map<String, String> configuracoes = new HashMap<>();

        public Controle() {
        }

        public String getConfiguracao(String nome) {
            return configuracoes.get(nome);
        }

        public String getPropriedade(String nome) {
            return propriedades.get(nome);
        }

        public BigDecimal getNuControle() {
            return this.nuControle;
        }

        public String getNome() {
            return this.nome;
        }

        public String getDescricao() {
            return this.descricao;
        }

        public String getOnclick() {
            return this.onclick;
        }
    }

    /**
     * Ancestors of a control, written root first by resolveParentPath. visivel and ativo start
     * true and are changed only while the parent chain is walked.
     */
    public static class ParentPath {
        boolean visivel;
        boolean ativo;
        StringBuffer pathWithDescricao = new StringBuffer();
        /**
         * Ancestor NUCONTROLE values in the same order as the text path; findItensMenu uses them
         * to keep only items under a given parent.
         */
        List<BigDecimal> pathWidthNuControles = new ArrayList<>();

        public ParentPath() {
            this.visivel = true;
            this.ativo = true;
        }

        public void add(WorkspaceHelper.Controle controle) {
            this.pathWithDescricao.append(this.pathWithDescricao.length() > 0 ? " » " : "");
            this.pathWithDescricao.append(controle.descricao);
            this.pathWidthNuControles.add(controle.nuControle);
        }
    }
}
