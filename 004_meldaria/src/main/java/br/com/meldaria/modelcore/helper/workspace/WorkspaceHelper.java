/*
 * Builds the workspace menu for the logged-in user. It reads menu controls through reusable
 * NativeSql statements and caches each built Controle in controlesByID. It then filters controls
 * by authorization, visibility and product license, and turns them into ItemMenu objects whose
 * onclick URL is rewritten for a Flex or an HTML5 launcher. The constructor captures the user, the
 * launch mode and dialect-adjusted SQL from the current ServiceContext, so one instance serves one
 * user and its statements must be freed with releaseResources. Static tables filled once at class
 * load list app paths that have HTML5 screens, category metadata used to group search results, and
 * per-resource launcher swaps. Other methods search items by text, walk parent links to build "A »
 * B" paths, record access statistics and store per-user layout choices as dd.ConfiguracaoControle
 * rows.
 */
package br.com.meldaria.modelcore.helper.workspace;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import java.util.HashSet;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.PlatformLabsLauncherProcessor;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.ScreenRedirect;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UserAgentUtils;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import javax.servlet.http.Cookie;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.evo.remoteparamcontrol.CoreRuntimeParameter;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BMVCache;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.ClassificacaoLgpdHelper;
import com.meldaria.util.FNVHash;
import com.meldaria.util.XMLUtils;
import org.jdom.Document;
import org.jdom.Element;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.menu.ResourceIdFilter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Arrays;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.ACHelper;
import com.meldaria.util.regex.RegexUtils;
import br.com.meldaria.modelcore.evo.trial.ProductTrialManager;
import br.com.meldaria.modelcore.util.MGEUtils;
import java.util.Iterator;

/**
 * Each instance holds mutable per-user state: the control cache, pacoteStoreMap and six prepared
 * statements that are re-executed with new parameters. Several methods close a statement's result
 * set before recursing so that the same statement can run again.
 */
public class WorkspaceHelper {
	/**
	 * Text forms of the launcher patterns. The compiled Pattern constants below repeat the same
	 * expressions, and all matching code uses the compiled ones.
	 */
	private static final String EVENTO_PURAMENTE_DINAMICO = "((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})";
	private static final String EVENTO_SCRIPT = "^((\\bjavascript:{1})(( )*{1}))(.+$)";
	private static final String EVENTO_DYNAFORM = "^(\\$\\{)(dynaform:)( *)(.+)(\\})$";
	private static final String EVENTO_DYNAFORM_HIERARQUIA = "^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$";
	/**
	 * Finds "${name}" placeholders, with group 1 holding the name, so "/x?id=${resourceID}" yields
	 * "resourceID". processOnclick substitutes only "resourceID" and "mge.session.id" and leaves
	 * any other placeholder text as written.
	 */
	private static final Pattern patternRuntimeUrlVariables = Pattern.compile("\\$\\{([^}]+)\\}");
	/**
	 * Searched with find() anywhere in an onclick by processDashboardOnclick, which swaps
	 * whichever dashboard launcher name it finds for the Flex one or the HTML5 one.
	 */
	private static final Pattern patternDashboardFlex = Pattern.compile("(DashboardViewer.flex)");
	/**
	 * Consulted only for screen-variation items (tipoLancador "VT"). It detects a Flex dynaform
	 * link that replaceLinkFromFlexToDynaform then rewrites into the ${dynaform:...} form.
	 */
	private static final Pattern patternDynaformFlex = Pattern.compile("(DynaformLauncher.flex)");
	private static final Pattern patternDashboardHTML = Pattern.compile("(Dashboard.html5)");
	/**
	 * Matches a whole onclick such as "${dynaform: Parceiro}". Group 3 takes the spaces after the
	 * colon and group 4 the entity name "Parceiro", which processOnclick and buildControle read.
	 */
	private static final Pattern patternDynaform = Pattern.compile("^(\\$\\{)(dynaform:)( *)(.+)(\\})$");
	/**
	 * Matches an onclick that begins with "javascript:" and has at least one more character, e.g.
	 * "javascript:abrir()". processOnclick then launches the control by its number instead of
	 * keeping the script.
	 */
	private static final Pattern patternScript = Pattern.compile("^((\\bjavascript:{1})(( )*{1}))(.+$)");
	private static final Pattern patternHierarchyDynaform = Pattern.compile("^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$");
	/**
	 * With find(), matches "javascript:lancarTela(123);" anywhere in the text, and group 5 is the
	 * digits "123", used as idTela. Spaces are allowed after the colon, as in "javascript:
	 * lancarTela(7)".
	 */
	private static final Pattern patternPuramenteDinamico = Pattern.compile("((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})");
	/**
	 * Finds a category segment between dots in a resourceID, so "a.b.cons.Produtos" yields "cons".
	 * Group 1 is the key looked up in categoriesMetaData, and only the first segment found counts.
	 */
	private static final Pattern patternCategoryMenu = Pattern.compile("\\.(mov|cad|cfg|conf|con|cons|rel|rfe|gol|nuDsb)\\.");
	/**
	 * A resourceID containing four dashes marks a store entry, which findItensMenuV2 groups apart
	 * from the normal categories.
	 */
	private static final Pattern patternStore = Pattern.compile("----");
	/**
	 * A case-insensitive prefix such as "CONS:" at the start of the search text selects a
	 * category. Group 1, lowercased, is the key into categoriesShortcutMap.
	 */
	private static final Pattern patternCategoryShortcut = Pattern.compile("^(mov|cad|conf|cons|rel|graf|out):", Pattern.CASE_INSENSITIVE);
	/**
	 * ParentPath.add, resolveItensMenu and buildItemMenu write the same separator text inline.
	 * Changing it here alone does not change the paths they build.
	 */
	public static final String PATH_SEPARATOR = " » ";
	/**
	 * Same value as the page size that getItensMenuDashboard applies, as a literal 20, when it is
	 * called with a limit of 0.
	 */
	private static final int PAGINATION_RESULT_LIMIT = 20;
	/**
	 * Same resource id that permiteBloquearControle looks up as a literal. Access to that control
	 * decides permiteBloquearControle for every item.
	 */
	private static final String MENU_SISTEMA_RESOURCEID = "br.com.meldaria.core.cfg.MenuSistema";
	/**
	 * Same id that isControleVisivel hides from B2B users; that method compares against its own
	 * literal.
	 */
	private static final String ALTERACAO_SENHA_RESOURCEID = "br.com.meldaria.core.menu.alteraSenha";
    /**
     * An app path is the onclick text before its first dot, e.g. "/mgecom/Kardex" from
     * "/mgecom/Kardex.flex?x=1". Membership means the app has an HTML5 screen, which the user may
     * still decline in favour of Flex; canUseAppInHtml5 and processHtml5Onclick read this set.
     */
    private static final Set<String> newHtml5ScreensPath;
    /**
     * canUseAppInHtml5 counts these apps as HTML5-capable only when the beta parameter is 1.
     * addNewLayoutInfo reports them as betaApp=true.
     */
    private static final Set<String> newHtml5ScreensPathBETA;
    /**
     * Resource ids in dotted form, compared exactly by isBlackList.
     */
    private static final Set<String> blackListNewLayout;
	/**
	 * Values of the "mge.core.habilita.tela.html5" parameter: 0 lets the user choose the layout
	 * (changeLayout=S) and 1 sends screens to HTML5. The methods compare against the literals 0
	 * and 1 rather than these names.
	 */
	private static final int PREFERIR_TELA_HTML5 = 0;
	private static final int LIGA_TELA_HTML5 = 1;
    /**
     * Maps the Flex dashboard launcher name to its HTML5 counterpart; processDashboardOnclick
     * performs the same swap using literals.
     */
    private static Map<String, String> appsConvertedFlexToHtml5;
    /**
     * Keyed by the resourceID segment that patternCategoryMenu finds, plus the special keys
     * "outros", "maisUti" and "----". Grouping uses descricao as the map key, so keys sharing one
     * instance (such as "con" and "cons") land in one result group.
     */
    private static Map<String, CategoryMenuMetadata> categoriesMetaData = new HashMap<>();
    /**
     * Maps a typed shortcut to the resourceID segments it covers, e.g. "rel" to {"rel","rfe"}.
     * findItensMenuV2 reads this map, and findItensMenu turns each segment into a LIKE clause.
     */
    private static Map<String, String[]> categoriesShortcutMap = new HashMap<>();
	/**
	 * Per-row scratch map from NUCONTROLE text to {package name, type, package id}. findItensMenu
	 * fills it before buildItemMenu, so that call can replace the description and path, and clears
	 * it at the end of each row that reaches the bottom of the loop.
	 */
	private Map<String, String[]> pacoteStoreMap = new HashMap<String, String[]>();
    /**
     * Static and shared by all instances; processReplaceOnclick looks up each item's resourceID
     * here. The static block reassigns it before adding its two entries.
     */
    public static Map<String, ItemMenuInfo> itensMenuInfo = new HashMap<>();
	/**
	 * Read once at class load from ApplicationProfileManager.
	 */
	private static String APP_PROFILE_OPT_ID = null;
	private static String APP_PROFILE_MOD_ID = null;
	/**
	 * Keys looped over by addChoicesConfig. Each key with a saved, non-empty per-user value is
	 * appended to the onclick as key=value.
	 */
	private static String[] CHOICES_KEYS;
	/**
	 * Loaded in the constructor; on dialect 1 its PCO.VALOR column is wrapped in SUBSTRING(..., 1,
	 * 4000). getControleByID, getControlesByID and the choice methods all reuse it with a new
	 * RESOURCEID.
	 */
	private NativeSql queItemMenuByResourceID;

	/**
	 * buildControle stores every Controle here by NUCONTROLE, so getControle and the resourceID
	 * lookups return the cached object instead of rebuilding it. A later build of the same number
	 * replaces the entry.
	 */
	private Map<BigDecimal, WorkspaceHelper.Controle> controlesByID;
	private I18nManager i18n;
	private static I18nServerSideBundle i18nServer;
	private JdbcWrapper jdbc;

	/**
	 * Display name and typed shortcut of a search category; the "maisUti" entry has a null
	 * shortcut.
	 */
	private static class CategoryMenuMetadata {
		String descricao;
		String shortcut;

        public CategoryMenuMetadata(String descricao, String shortcut) {
            this.descricao = descricao;
            this.shortcut = shortcut;
        }
	}

	/**
	 * Describes a launcher swap: the resourceFlex text in an onclick is replaced by resourceHtml5,
	 * and every entry of params is appended as &key=value.
	 */
	public static class ItemMenuInfo {
		String resourceFlex;
		String resourceHtml5;
		Map<String,String> params;
		/**
		 *  resourceID que sofreu o replace
		 */
		String resourceID;

		public String getResourceFlex() {
			return resourceFlex;
		}
		public void setResourceFlex(String resourceFlex) {
			this.resourceFlex = resourceFlex;
		}
		public String getResourceHtml5() {
			return resourceHtml5;
		}
		public void setResourceHtml5(String resourceHtml5) {
			this.resourceHtml5 = resourceHtml5;
		}
		public Map<String, String> getParams() {
			return params;
		}
		public void setParams(Map<String, String> params) {
			this.params = params;
		}
		public String getResourceID() {
			return resourceID;
		}
		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}

        public ItemMenuInfo() {
        }
	}

	/**
	 * One menu node: a row from the control queries plus its named properties and the logged-in
	 * user's configurations. A node with no onclick acts as a folder.
	 */
	public static class Controle {
		BigDecimal nuControle;
		String nome;
		String descricao;
		String descricaoOriginal;
		/**
		 * Raw launch expression from the ONCLICK column, where null marks a folder. processOnclick
		 * builds the URL only on the ItemMenu and leaves this field as read.
		 */
		String onclick;
		/**
		 * Result of isControleVisivel at build time. hasAccess with validateVisibility rejects an
		 * invisible control unless canLaunchByPk is set.
		 */
		boolean visivel;
		/**
		 * Set by buildControle when the control has an entityName and the user's launch mode
		 * parameter is "PK".
		 */
		boolean canLaunchByPk;
		boolean adicional;
		/**
		 * Not filled by buildControle. validarControle sets it to whether some child is reachable,
		 * and hasLicenseAccess reads it.
		 */
		boolean temFilhos;
		/**
		 * Filled from quePropriedadesItem with entries such as "resourceID", "entityName",
		 * "icon-info", "showMenu", and the product attribute lists that hasLicenseAccess reads.
		 */
		Map<String, String> propriedades = new HashMap<String, String>();
		Map<String, String> configuracoes = new HashMap<String, String>();
		/**
		 * Value of the CONTROLE column; "X" changes personalization and license handling in
		 * mountPersonalizationData and hasLicenseAccess.
		 */
		String controle;

		/**
		 * Busca o valor de uma determinada configuração.
		 *
		 * @param chave A chave da configuração.
		 * @return O valor associado à configuração.
		 */
		public String getConfiguracao(String chave) {
			return this.configuracoes.get(chave);
		}

		/**
		 * Busca o valor de uma propriedade de controle.
		 *
		 * @param chave A chave da propriedade.
		 * @return O valor associado à propriedade.
		 */
		public String getPropriedade(String chave) {
			return this.propriedades.get(chave);
		}

		public BigDecimal getNuControle() {
			return nuControle;
		}
		public String getNome() {
			return nome;
		}
		public String getDescricao() {
			return descricao;
		}
		public String getOnclick() {
			return onclick;
		}
		public boolean isTemFilhos() {
			return temFilhos;
		}
		public void setTemFilhos(boolean temFilhos) {
			this.temFilhos = temFilhos;
		}
		public String getControle() {
			return controle;
		}

        public Controle() {
            this.propriedades = new HashMap<String, String>();
            this.configuracoes = new HashMap<String, String>();
        }
	};

	private BigDecimal codUsuLogado;
	private boolean isB2B;
	private boolean ignoreV3OnClick;
	private NativeSql queItemMenu;
	private NativeSql queLigacaoItens;
	private NativeSql queLigacaoPaiItem;
	private NativeSql quePropriedadesItem;
	private NativeSql queConfiguracoesItem;
	private String launchMode;
	private boolean loadPksItemsMenu;
	private boolean usaDashboardAntigo;
	private Map<String, String> pk;
	private boolean naoSupSelectLayout;
	private boolean accessMode;

	private boolean temProdJiva;
	private boolean chSnk;
	private boolean profileJiva;


    static {
        // The static block runs once per class load, after the field initializers above, so
        // itensMenuInfo is replaced here before entries are added to it.
        appsConvertedFlexToHtml5 = new HashMap<>();
        appsConvertedFlexToHtml5.put("DashboardViewer.flex", "Dashboard.html5");
        newHtml5ScreensPath = new HashSet<>();
        newHtml5ScreensPathBETA = new HashSet<>();
        blackListNewLayout = new HashSet<>();

        itensMenuInfo = new HashMap<>();
        // Only these two ids get launcher swaps; buildItensMenuInfo ignores any other id.
        buildItensMenuInfo("br.com.meldaria.workflow.cad.formularioformatado");
        buildItensMenuInfo("br.com.meldaria.FormularioProcessoInstancia");

        // Adding the same path twice leaves one entry, since a set holds each element once.
        newHtml5ScreensPath.add("/mgecom/Locais");
        newHtml5ScreensPath.add("/mgecom/TipoNegociacao");
        newHtml5ScreensPath.add("/mge/Projetos");
        newHtml5ScreensPath.add("/mgecom/FiltroCalcCustoFinanceiro");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoImportacaoExportacaoDIFACT");
        newHtml5ScreensPath.add("/mgecom/CalculoCustoBaseadoFinanceiro");


        newHtml5ScreensPath.add("/mgecom/Kardex");
        newHtml5ScreensPath.add("/mgecom/NegociacaoSimulacaoPreco");
        newHtml5ScreensPath.add("/mgecom/AliquotaPisCofinsCssl");
        newHtml5ScreensPath.add("/mgecom/NotasCanceladas");
        newHtml5ScreensPath.add("/mgecom/CentralCertificacao");
        newHtml5ScreensPath.add("/mgecom/ClassificadoresProduto");
        newHtml5ScreensPath.add("/mgecom/AliquotaIPI");
        newHtml5ScreensPath.add("/mgecom/AjustedeSaldoFlexdeVendedores");
        newHtml5ScreensPath.add("/mgecom/ImportacaoExportacaoDIFACT");
        newHtml5ScreensPath.add("/mgecom/FormulasCustoPreco");
        newHtml5ScreensPath.add("/mgecom/Rotas");
        newHtml5ScreensPath.add("/mgecom/DistanciaParceiroCidade");
        newHtml5ScreensPath.add("/mgecom/AnaliseRentabilidade");
        newHtml5ScreensPath.add("/mgecom/RecalculoPrecoTabela");
        newHtml5ScreensPath.add("/mgecom/TabelaIrpfInss");
        newHtml5ScreensPath.add("/mgecom/TabelaCalculoFrete");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoConferencia");
        newHtml5ScreensPath.add("/mgecom/RecalculoCustos");
        newHtml5ScreensPath.add("/mgecom/VariacaoPrecoProduto");
        newHtml5ScreensPath.add("/mgecom/VariacaoCustoProduto");
        newHtml5ScreensPath.add("/mgecom/CalculoFrete");
        newHtml5ScreensPath.add("/mgecom/LeadTimeCompra");
        newHtml5ScreensPath.add("/mgecom/ConfiguracoesAnaliseCredito");
        newHtml5ScreensPath.add("/mgecom/AgendadorFaturamentoPedido");
        newHtml5ScreensPath.add("/mgecom/AtualizarParcelasPendentesAdiantamentoSaldoFlex");
        newHtml5ScreensPath.add("/mgecom/AgendadorValidacaoPedidoVendaPendente");
        newHtml5ScreensPath.add("/mgecom/ModeloImpressoraNotaAdicional");
        newHtml5ScreensPath.add("/mgecom/ConsultaLiberacaoLimites");
        newHtml5ScreensPath.add("/mgecom/ImpressaoEtiquetaVolConferencia");
        newHtml5ScreensPath.add("/mgecom/AtualizacaoCustos");
        newHtml5ScreensPath.add("/mgecom/AtualizaEstoqueMinMax");
        newHtml5ScreensPath.add("/mgecom/TabelaPreco");
        newHtml5ScreensPath.add("/mgecom/RelacaoProdutoParceiro");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/ExtensoesGarantia");
        newHtml5ScreensPath.add("/mgecom/ControleVeiculos");
        newHtml5ScreensPath.add("/mgecom/MaioresMenoresParceiros");
        newHtml5ScreensPath.add("/mgecom/DescontoMaxGrupoProdutoTabelaPreco");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoMDe");
        newHtml5ScreensPath.add("/mgecom/GerenciaVendedores");
        newHtml5ScreensPath.add("/mgecom/ControleNumeracaoTop");
        newHtml5ScreensPath.add("/mgecom/FormulasDescontoMaximo");
        newHtml5ScreensPath.add("/mgecom/AliquotaICMS");
        newHtml5ScreensPath.add("/mgecom/AtualizaPrecoVendaPelaCompra");
        newHtml5ScreensPath.add("/mgecom/AtualizacaoRealizado");
        newHtml5ScreensPath.add("/mgecom/DescontoPromocionais");
        newHtml5ScreensPath.add("/mgecom/FichaConteudoImportacao");
        newHtml5ScreensPath.add("/mgecom/GerenciaParceiros");
        newHtml5ScreensPath.add("/mgecom/RegrasGerais");
        newHtml5ScreensPath.add("/mgecom/ModeloNotasPedidos");
        newHtml5ScreensPath.add("/mgecom/ManutencaoContingenciaNfe");
        newHtml5ScreensPath.add("/mgecom/RecalculoRateio");
        newHtml5ScreensPath.add("/mgecom/CadastroSazonalidade");
        newHtml5ScreensPath.add("/mgecom/Empreendimentos");
        newHtml5ScreensPath.add("/mgecom/DescontoParaVendaFOB");
        newHtml5ScreensPath.add("/mgecom/CalculoComissaoFormula");
        newHtml5ScreensPath.add("/mgecom/FormacaoCarga");
        newHtml5ScreensPath.add("/mgecom/ViagensDeTransporte");
        newHtml5ScreensPath.add("/mgecom/EdicaoAgendadaAliquotaICMS");
        newHtml5ScreensPath.add("/mgecom/CadastroECF");
        newHtml5ScreensPath.add("/mgecom/OrdemCarga");
        newHtml5ScreensPath.add("/mgecom/EtapaProducao");
        newHtml5ScreensPath.add("/mgecom/FichaPatrimonial");
        newHtml5ScreensPath.add("/mgecom/FormulasCalculoFrete");
        newHtml5ScreensPath.add("/mgecom/FormulasIcms");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoEmailReciver");
        newHtml5ScreensPath.add("/mgecom/FilaConferencia");
        newHtml5ScreensPath.add("/mgecom/CortePedidos");
        newHtml5ScreensPath.add("/mgecom/ListaServicos");
        newHtml5ScreensPath.add("/mgecom/GeneroProdutos");
        newHtml5ScreensPath.add("/mgecom/GerenciaVeiculos");
        newHtml5ScreensPath.add("/mgecom/EventoCalculoFrete");
        newHtml5ScreensPath.add("/mgecom/MetaSimplificadaVendas");
        newHtml5ScreensPath.add("/mgecom/EnvioNota");
        newHtml5ScreensPath.add("/mgecom/ApontamentoEntrega");
        newHtml5ScreensPath.add("/mgecom/ConsultaSerie");
        newHtml5ScreensPath.add("/mge/AdministracaoServidor");
        newHtml5ScreensPath.add("/mgecom/TiposOperacao");
        newHtml5ScreensPath.add("/mgecom/EPIFuncao");
        newHtml5ScreensPath.add("/mgecom/AtualizaPrecoVenda");
        newHtml5ScreensPath.add("/mgecom/AgendadorRecalculoCusto");
        newHtml5ScreensPath.add("/mgecom/CalculoLimiteCredito");
        newHtml5ScreensPath.add("/mgecom/MudarFilaParaBoleta");
        newHtml5ScreensPath.add("/mgecom/LimitesBonificacao");
        newHtml5ScreensPath.add("/mgecom/FormulasComissao");
        newHtml5ScreensPath.add("/mgecom/GeracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mgecom/AtualizaCustos");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/AdiantamentoSaldoFlexVendedor");
        newHtml5ScreensPath.add("/mgecom/ConsultaProdutos");
        newHtml5ScreensPath.add("/mgecom/OrdemDespacho");
        newHtml5ScreensPath.add("/mgecom/ConfiguradorLayoutNota");
        newHtml5ScreensPath.add("/mgecom/ViagensDeTransporte");
        newHtml5ScreensPath.add("/mgecom/LimitesBonificacao");
        newHtml5ScreensPath.add("/mgecom/FormulasComissao");
        newHtml5ScreensPath.add("/mgecom/GeracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mgecom/AtualizaCustos");
        newHtml5ScreensPath.add("/mgecom/MudarFilaParaBoleta");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/CalculoLimiteCredito");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/AdiantamentoSaldoFlexVendedor");
        newHtml5ScreensPath.add("/mgecom/ConsultaProdutos");
        newHtml5ScreensPath.add("/mgecom/CalculoLimiteCredito");
        newHtml5ScreensPath.add("/mgecom/OrdemDespacho");
        newHtml5ScreensPath.add("/mgecom/ConfiguradorLayoutNota");
        newHtml5ScreensPath.add("/mgecom/ViagensDeTransporte");
        newHtml5ScreensPath.add("/mgecom/GerenciaProdutos");
        newHtml5ScreensPath.add("/mgecom/AnaliseGiro");
        newHtml5ScreensPath.add("/mgecom/GerarPedidoTransferenciaEntreFiliais");
        newHtml5ScreensPath.add("/mgecom/ImportacaoXMLNotas");
        newHtml5ScreensPath.add("/mge/Parceiro");
        newHtml5ScreensPath.add("/mge/Endereco");
        newHtml5ScreensPath.add("/mge/CadastroMascaras");
        newHtml5ScreensPath.add("/mge/Cidades");
        newHtml5ScreensPath.add("/mge/CadastroEmpresa");
        newHtml5ScreensPath.add("/mge/EmpresaFinanceiro");
        newHtml5ScreensPath.add("/mge/CadastroUsuarios");
        newHtml5ScreensPath.add("/mge/Vendedor");
        newHtml5ScreensPath.add("/mge/NaturezaReceitaDespesa");
        newHtml5ScreensPath.add("/mge/Impostos");
        newHtml5ScreensPath.add("/mge/VisualizadorRelatorios");
        newHtml5ScreensPath.add("/mge/ContaBancaria");
        newHtml5ScreensPath.add("/mge/RelacionamentoUsuarios");
        newHtml5ScreensPath.add("/mge/AliquotaISS");
        newHtml5ScreensPath.add("/mge/Feriados");
        newHtml5ScreensPath.add("/mge/LogDeAcessos");
        newHtml5ScreensPath.add("/mge/Veiculo");
        newHtml5ScreensPath.add("/mge/ConfiguracaoKit");
        newHtml5ScreensPath.add("/mge/InvalidaCacheApp");
        newHtml5ScreensPath.add("/mge/Funcao");
        newHtml5ScreensPath.add("/mge/AcessosRecurso");
        newHtml5ScreensPath.add("/mge/GrupoRelatorio");
        newHtml5ScreensPath.add("/mge/AlteraSenha");
        newHtml5ScreensPath.add("/mge/AgenciaBancaria");
        newHtml5ScreensPath.add("/mge/MonitorDeConsultas");
        newHtml5ScreensPath.add("/mge/DiagnosticoClasseAgrotoxico");
        newHtml5ScreensPath.add("/mge/ServidoresImpressao");
        newHtml5ScreensPath.add("/mge/RelatorioCopiaEstoque");
        newHtml5ScreensPath.add("/mge/LiberacaoPC");
        newHtml5ScreensPath.add("/mge/HistoricoInstalacoes");
        newHtml5ScreensPath.add("/mge/ParametrosSenha");
        newHtml5ScreensPath.add("/mge/MascarasGruposProdutos");
        newHtml5ScreensPath.add("/mge/AdiantamentoEmprestimo");
        newHtml5ScreensPath.add("/mge/ValoresDeMoedas");
        newHtml5ScreensPath.add("/mge/UnidadeNegocio");
        newHtml5ScreensPath.add("/mge/ConfiguracaoEAN13");
        newHtml5ScreensPath.add("/mge/DiagnosticoPrincipioAtivo");
        newHtml5ScreensPath.add("/mge/ControleVeiculo");
        newHtml5ScreensPath.add("/mge/DescontoFinanceiroPorParceiro");
        newHtml5ScreensPath.add("/mge/ProgramacaoTV");
        newHtml5ScreensPath.add("/mge/ImpressoraSubstituta");
        newHtml5ScreensPath.add("/mge/CaracteristicaAnalisavel");
        newHtml5ScreensPath.add("/mge/ModulosAdicionais");
        newHtml5ScreensPath.add("/mge/RegraNegocio");
        newHtml5ScreensPath.add("/mge/ModeloEtiquetas");
        newHtml5ScreensPath.add("/mge/RegistroManutencaoProgramada");
        newHtml5ScreensPath.add("/mge/ConfiguracaoEDZ");
        newHtml5ScreensPath.add("/mge/DiagnosticoGrupoQuimico");
        newHtml5ScreensPath.add("/mge/ReportLauncher");
        newHtml5ScreensPath.add("/mge/LiberacaoLimites");
        newHtml5ScreensPath.add("/mge/AcessoRemoto");
        newHtml5ScreensPath.add("/mge/GrupoNaturezas");
        newHtml5ScreensPath.add("/mge/PadraoClassificacao");
        newHtml5ScreensPath.add("/mge/CadastroModeloNotaPedido");
        newHtml5ScreensPath.add("/mge/MgeReport");
        newHtml5ScreensPath.add("/mge/Regioes");
        newHtml5ScreensPath.add("/mge/CadastroOcorrenciasEDZ");
        newHtml5ScreensPath.add("/mge/Empacotador");
        newHtml5ScreensPath.add("/mge/RelatorioCartaCobranca");
        newHtml5ScreensPath.add("/mge/TrabalhoImpressao");
        newHtml5ScreensPath.add("/mge/Preferencias");
        newHtml5ScreensPath.add("/mge/Curriculo");
        newHtml5ScreensPath.add("/mge/CadastroModeloBoleto");
        newHtml5ScreensPath.add("/mge/ParceiroSimplificadoWeb");
        newHtml5ScreensPath.add("/mge/ProdutoServico");
        newHtml5ScreensPath.add("/mge/ConfiguracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mge/ConfiguradorMenu");
        newHtml5ScreensPath.add("/mge/ClassificacoesAdicionais");
        newHtml5ScreensPath.add("/mge/ConfigEquifax");
        newHtml5ScreensPath.add("/mge/CadastroModeloCheque");
        newHtml5ScreensPath.add("/mge/Empacotador");
        newHtml5ScreensPath.add("/mge/MapaExportacao");
        newHtml5ScreensPath.add("/mge/AcaoAgendada");
        newHtml5ScreensPath.add("/mge/RepositorioArquivo");
        newHtml5ScreensPath.add("/mge/VisualizadorCubos");
        newHtml5ScreensPath.add("/mge/FecharAbrirCaixa");
        newHtml5ScreensPath.add("/mge/CadastroTelasAdicionais");
        newHtml5ScreensPath.add("/mge/DashboardBuilder");
        newHtml5ScreensPath.add("/mge/GadgetBuilder");
        newHtml5ScreensPath.add("/mgeos/Pendencias");
        newHtml5ScreensPath.add("/mgeos/ConsultaOS");
        newHtml5ScreensPath.add("/mgeos/FaturamentoServicosAvulsos");
        newHtml5ScreensPath.add("/mgeos/CadastroProspect");
        newHtml5ScreensPath.add("/mgeos/ConsultaOS");
        newHtml5ScreensPath.add("/mgeos/Pendencias");
        newHtml5ScreensPath.add("/mgeos/Executadas");
        newHtml5ScreensPath.add("/mgeos/ProdutividadeExecutante");
        newHtml5ScreensPath.add("/mgeos/GruposProdutosServicos");
        newHtml5ScreensPath.add("/mgeos/RecalculoTempoGastoOsSLA");
        newHtml5ScreensPath.add("/mgeos/NegociacaoHorasCruzadas");
        newHtml5ScreensPath.add("/mgeos/RecursosPorProjeto");
        newHtml5ScreensPath.add("/mgeos/CadastroBanner");
        newHtml5ScreensPath.add("/mgeos/ParametroImportacaoOS");
        newHtml5ScreensPath.add("/mgeos/SubstituicaoVendedores");
        newHtml5ScreensPath.add("/mgeos/ConsultaFAP");
        newHtml5ScreensPath.add("/mgeos/EdicaoContatos");
        newHtml5ScreensPath.add("/mgeos/ConfiguracaoOsAtendimento");
        newHtml5ScreensPath.add("/mgeos/ConfiguracaoValidacaoOSExterna");
        newHtml5ScreensPath.add("/mgeos/GrupoCaracteristicasAnalisavel");
        newHtml5ScreensPath.add("/mgeos/ServicoPorExecutante");
        newHtml5ScreensPath.add("/mgeos/LancamentoOSSimplificada");
        newHtml5ScreensPath.add("/mgeos/Relacionamento");
        newHtml5ScreensPath.add("/mgeos/ProcessosDeServicos");
        newHtml5ScreensPath.add("/mgeos/AgendaCompromissos");
        newHtml5ScreensPath.add("/mgeos/NovoProjeto");
        newHtml5ScreensPath.add("/mgeos/CadastroSLA");
        newHtml5ScreensPath.add("/mgeos/Contratos");
        newHtml5ScreensPath.add("/mgeos/AlterarProdutoOS");
        newHtml5ScreensPath.add("/mgeos/FaturamentoHorasCruzadas");
        newHtml5ScreensPath.add("/mgeos/OsAtendimento");
        newHtml5ScreensPath.add("/mgeos/ConfiguracaoOSApp");
        newHtml5ScreensPath.add("/mgeos/PreFaturamentoOS");
        newHtml5ScreensPath.add("/mgeos/GerenciaPreVenda");
        newHtml5ScreensPath.add("/mgeos/ReajusteContrato");
        newHtml5ScreensPath.add("/mgeos/PedidoServicoPendente");
        newHtml5ScreensPath.add("/mgeos/AgendaRecursos");
        newHtml5ScreensPath.add("/mgeos/FaturamentoContratos");
        newHtml5ScreensPath.add("/mgeos/PreVenda");
        newHtml5ScreensPath.add("/mgeos/ReportErrorConfig");
        newHtml5ScreensPath.add("/mgeos/ReclassificacaoOS");
        newHtml5ScreensPath.add("/mgeos/RegistroAtendimento");
        newHtml5ScreensPath.add("/mgeos/GerenciaRecursos");
        newHtml5ScreensPath.add("/mgeos/CalculoComissaoOS");
        newHtml5ScreensPath.add("/mgeos/FaturamentoParcAdicionais");
        newHtml5ScreensPath.add("/mgeos/ParametroEmail");
        newHtml5ScreensPath.add("/mgefin/TiposTitulo");
        newHtml5ScreensPath.add("/mgefin/ConciliacaoBancaria");
        newHtml5ScreensPath.add("/mgefin/BaixaAutomatica");
        newHtml5ScreensPath.add("/mgefin/CompensacaoFinanceira");
        newHtml5ScreensPath.add("/mgefin/MovimentacaoBancaria");
        newHtml5ScreensPath.add("/mgefin/CentroResultado");
        newHtml5ScreensPath.add("/mgefin/RelatorioFechamentoCaixa");
        newHtml5ScreensPath.add("/mgefin/GerenciaCobranca");
        newHtml5ScreensPath.add("/mgefin/GruposTiposTitulo");
        newHtml5ScreensPath.add("/mgefin/TransferenciaTitulos");
        newHtml5ScreensPath.add("/mgefin/ComponentesValorLiquido");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoConciliacaoExtratoBancario");
        newHtml5ScreensPath.add("/mgefin/ProcessamentoArquivoRetorno");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoFaturaCartao");
        newHtml5ScreensPath.add("/mgefin/AgendadorCalculoJurosMulta");
        newHtml5ScreensPath.add("/mgefin/PreferenciasCreditoACompensar");
        newHtml5ScreensPath.add("/mgefin/RegistroAlteracaoFinanceiro");
        newHtml5ScreensPath.add("/mgefin/CriteriosDeRateio");
        newHtml5ScreensPath.add("/mgefin/DescontoTitulos");
        newHtml5ScreensPath.add("/mgefin/NaturezasEspeciais");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoAutorizacaoCredito");
        newHtml5ScreensPath.add("/mgefin/ConciliacaoExtratoBancario");
        newHtml5ScreensPath.add("/mgefin/AssociarChequeCMC7");
        newHtml5ScreensPath.add("/mgefin/AcertoOrdemCarga");
        newHtml5ScreensPath.add("/mgefin/ConsultaSaldoBancario");
        newHtml5ScreensPath.add("/mgefin/ImpressaoBoletoGrafico");
        newHtml5ScreensPath.add("/mgefin/RelatorioGerencialFinAnaNat");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoArquivoRetorno");
        newHtml5ScreensPath.add("/mgefin/CalculoJurosMulta");
        newHtml5ScreensPath.add("/mgefin/RelatorioFluxoCaixaMatricial");
        newHtml5ScreensPath.add("/mgefin/RelatorioFluxoCaixaSintetico");
        newHtml5ScreensPath.add("/mgefin/Renegociacao");
        newHtml5ScreensPath.add("/mgegi/PlanoAcao");
        newHtml5ScreensPath.add("/mgegi/UnidadeGerencial");
        newHtml5ScreensPath.add("/mgegi/PlanejamentoIndicadores");
        newHtml5ScreensPath.add("/mgegi/AnaliseCausaEfeito");
        newHtml5ScreensPath.add("/mgegi/ExerciciosGestaoIndicadores");
        newHtml5ScreensPath.add("/mgegi/ConfiguracaoMetasGerenciais");
        newHtml5ScreensPath.add("/mgepes/SelecaoEmpresa");
        newHtml5ScreensPath.add("/mgepes/EmpresaPessoalFolhaPagamento");
        newHtml5ScreensPath.add("/mgepes/EtapasProcessoSelecao");
        newHtml5ScreensPath.add("/mgepes/PerfilPessoal");
        newHtml5ScreensPath.add("/mgepes/AnuncioVagas");
        newHtml5ScreensPath.add("/mgepes/RequisicaoPessoal");
        newHtml5ScreensPath.add("/mgepes/AvaliacaoRequisicao");
        newHtml5ScreensPath.add("/mgepes/Triagem");
        newHtml5ScreensPath.add("/mgepes/Funcionarios");
        newHtml5ScreensPath.add("/mgepesq/GrupoQuestionario");
        newHtml5ScreensPath.add("/mgepesq/PlanejamentoPesquisa");
        newHtml5ScreensPath.add("/mgepesq/PesquisasAplicadas");
        newHtml5ScreensPath.add("/mgepesq/CadastroPergunta");
        newHtml5ScreensPath.add("/mgepesq/CadastroQuestionario");
        newHtml5ScreensPath.add("/mgepesq/GrupoPergunta");
        newHtml5ScreensPath.add("/mgecontab/ConsolidacaoDeEmpresas");
        newHtml5ScreensPath.add("/mgecontab/RelatorioLivroDiario");
        newHtml5ScreensPath.add("/mgecontab/ImportacaoDeLotesECD");
        newHtml5ScreensPath.add("/mgecontab/ConfigRazaoAuxiliarECD");
        newHtml5ScreensPath.add("/mgecontab/ZeramentoDeContas");
        newHtml5ScreensPath.add("/mgecontab/EmpresaContabilidade");
        newHtml5ScreensPath.add("/mgecontab/GeracaoArquivoECD");
        newHtml5ScreensPath.add("/mgecontab/PlanoDeContasECD");
        newHtml5ScreensPath.add("/mgecontab/PlanoDeContasReferencial");
        newHtml5ScreensPath.add("/mgecontab/LotesContabeis");
        newHtml5ScreensPath.add("/mgecontab/ImportacaoDeLote");
        newHtml5ScreensPath.add("/mgecontab/RelatorioRazaoAnalitico");
        newHtml5ScreensPath.add("/mgecontab/GeracaoBlocosIntegracao");
        newHtml5ScreensPath.add("/mgecontab/ConsultaLancamentosContabeis");
        newHtml5ScreensPath.add("/mgecontab/ConfiguradorBlocoRegistro");
        newHtml5ScreensPath.add("/mgecontab/RelatorioBalanceteVerificacao");
        newHtml5ScreensPath.add("/mgecontab/DemonstrativosEcd");
        newHtml5ScreensPath.add("/mgecontab/AgendPlanejOrcaContabil");
        newHtml5ScreensPath.add("/mgecontab/PlanoDeContas");
        newHtml5ScreensPath.add("/mgecontab/SubstitutoPorEmpresa");
        newHtml5ScreensPath.add("/mgecontab/ContabilizacaoDevedoresDuvidosos");
        newHtml5ScreensPath.add("/mgecontab/ContabilizacaoTop");
        newHtml5ScreensPath.add("/mgecontab/AgendamentosCTBZExecucao");

        // Beta entries count as HTML5 only when the beta parameter is 1. addNewLayoutInfo and
        // addFlexInfo report them through betaApp and canBetaSup.
        newHtml5ScreensPathBETA.add("/mgecontab/AgendamentoCTBZ");


        newHtml5ScreensPath.add("/mgeprod/CategoriaRecurso");
        newHtml5ScreensPath.add("/mgeprod/ControleLaudoAmostras");
        newHtml5ScreensPath.add("/mgeprod/CalculoCustoBaseadoFinanceiro");
        newHtml5ScreensPath.add("/mgeprod/FiltroCalcCustoFinanceiro");
        newHtml5ScreensPath.add("/mgeimob/CalculoDepreciacaoMensal");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoqueCodigoBarras");
        newHtml5ScreensPath.add("/mgeinvent/CopiaEstoque");
        newHtml5ScreensPath.add("/mgeinvent/RegistroInventario");
        newHtml5ScreensPath.add("/mgeinvent/ImportacaoDadosColetor");
        newHtml5ScreensPath.add("/mgeinvent/CopiaEstoquePorSerie");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoquePagina");
        newHtml5ScreensPath.add("/mgeinvent/ConferenciaInventario");
        newHtml5ScreensPath.add("/mgeinvent/AjusteEstoque");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoquePorSerie");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoque");
        newHtml5ScreensPath.add("/mgeprod/IndisponibilidadeWorkCenter");
        newHtml5ScreensPath.add("/mgeprod/RegistroAmostras");
        newHtml5ScreensPath.add("/mgeprod/OperacaoProducao");
        newHtml5ScreensPath.add("/mgeprod/ApontamentoProducao");
        newHtml5ScreensPath.add("/mgeprod/PlanejamentoDeProducao");
        newHtml5ScreensPath.add("/mgeliv/CadastroISS");
        newHtml5ScreensPath.add("/mgeliv/CadastroLivroFiscalIcmsIpi");
        newHtml5ScreensPath.add("/mgeliv/RelatorioServico");
        newHtml5ScreensPath.add("/mgeliv/RelatorioEntrada");
        newHtml5ScreensPath.add("/mgeliv/RelatorioSaida");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoICMS");
        newHtml5ScreensPath.add("/mgeliv/LancamentoECF");
        newHtml5ScreensPath.add("/mgeliv/RelatorioResumoCFO");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoIPI");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoICMS");
        newHtml5ScreensPath.add("/mgeliv/LancamentoECF");
        newHtml5ScreensPath.add("/mgeliv/RelatorioResumoCFO");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoIPI");
        newHtml5ScreensPath.add("/mgeliv/DeSTDASimplesNacional");
        newHtml5ScreensPath.add("/mgeliv/RelatorioEntradasSaidasPorUFs");
        newHtml5ScreensPath.add("/mgeliv/RelatorioCFOAliquota");
        newHtml5ScreensPath.add("/mgeliv/LancamentosTotaisLivro");
        newHtml5ScreensPath.add("/mgeliv/ObrigacoesICMSSTRecolher");
        newHtml5ScreensPath.add("/mgeliv/AjusteApuracaoICMS");
        newHtml5ScreensPath.add("/mgeliv/RelatorioAuxiliarVAF");
        newHtml5ScreensPath.add("/mgeliv/InformacoesComplementares");
        newHtml5ScreensPath.add("/mgeliv/Sintegra");
        newHtml5ScreensPath.add("/mgeliv/SuperSintegra");
        newHtml5ScreensPath.add("/mgeliv/GeracaoDesBh");
        newHtml5ScreensPath.add("/mgeliv/GeracaoArquivoNFSTModelo21e22");
        newHtml5ScreensPath.add("/mgeliv/GeracaoIss");
        newHtml5ScreensPath.add("/mgeliv/RegistroProducaoEstoque");
        newHtml5ScreensPath.add("/mgeliv/GeracaoIcmsIpi");
        newHtml5ScreensPath.add("/mgeliv/GeracaoSintegra");
        newHtml5ScreensPath.add("/mgeliv/GeracaoSuperSintegra");
        newHtml5ScreensPath.add("/msdweb/ContasSMTP");
        newHtml5ScreensPath.add("/msdweb/ServidorSMTP");
        newHtml5ScreensPath.add("/msdweb/FilaEnvioBoleto");
        newHtml5ScreensPath.add("/msdweb/ConfigsOAuth");
        newHtml5ScreensPath.add("/msdweb/FilaMensagem");
        newHtml5ScreensPath.add("/msdweb/Perfil");
        newHtml5ScreensPath.add("/msdweb/SMSConfig");
        newHtml5ScreensPath.add("/msdweb/VarEditor");
        newHtml5ScreensPath.add("/msdweb/MsgEditor");
        newHtml5ScreensPath.add("/mgeprod/WorkCenter");
        newHtml5ScreensPath.add("/mgeprod/PlanejamentoDeProducao");
        newHtml5ScreensPath.add("/mgewms/SeparacaoManual");
        newHtml5ScreensPath.add("/mgewms/ConclusaoSeparacaoManual");
        newHtml5ScreensPath.add("/mgewms/EntregaAutomaticaMapas");
        newHtml5ScreensPath.add("/mgewms/ConsultaCheckouts");
        newHtml5ScreensPath.add("/mgewms/ImpressaoEtiquetaVolume");
        newHtml5ScreensPath.add("/mgewms/ConsultaEstoqueOcorrencia");
        newHtml5ScreensPath.add("/mgewms/Docas");
        newHtml5ScreensPath.add("/mgewms/SeparacaoPorCodBarras");
        newHtml5ScreensPath.add("/mgewms/AreaConferencia");
        newHtml5ScreensPath.add("/mgewms/Inventarios");
        newHtml5ScreensPath.add("/mgewms/LiberacaoOcorrencias");
        newHtml5ScreensPath.add("/mgewms/CadastroEquipamento");
        newHtml5ScreensPath.add("/mgewms/EstoqueEnderecamentoWms");
        newHtml5ScreensPath.add("/mgewms/ConfiguracoesUsuario");
        newHtml5ScreensPath.add("/mgewms/CadastroMassivoEnderecoWMS");
        newHtml5ScreensPath.add("/mgewms/Recebimento");
        newHtml5ScreensPath.add("/mgewms/TarefasRecebimento");
        newHtml5ScreensPath.add("/mgewms/AjusteEstoqueInventario");
        newHtml5ScreensPath.add("/mgewms/GeracaoTarefasContagem");
        newHtml5ScreensPath.add("/mgewms/AreaSeparacao");
        newHtml5ScreensPath.add("/mgewms/RessuprimentoPreventivo");
        newHtml5ScreensPath.add("/mgewms/ConfiguracaoArmazenagem");
        newHtml5ScreensPath.add("/mgewms/HistoricoAjusteEstoque");
        newHtml5ScreensPath.add("/mgewms/LiberacaoOrdemCarga");
        newHtml5ScreensPath.add("/mgewms/ConferenciaManual");
        newHtml5ScreensPath.add("/mgewms/RegistroConferencia");
        newHtml5ScreensPath.add("/mgewms/ItensConferidosColetor");
        newHtml5ScreensPath.add("/mgewms/ExpedicaoMercadoria");
        newHtml5ScreensPath.add("/mgewms/EnderecoArmazenagem");
        newHtml5ScreensPath.add("/mgefin/DevolucaoCheque");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoTiposTitulosAcerto");
        newHtml5ScreensPath.add("/mgefin/AgendaFinanceira");
        newHtml5ScreensPath.add("/mgefin/GeracaoLoteGNRE");
        newHtml5ScreensPath.add("/mgefin/ComissaoTerceiros");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoArquivoRetorno");
        newHtml5ScreensPath.add("/mgefin/CalculoJurosMulta");
        newHtml5ScreensPath.add("/mgefin/ImplantaSaldo");
        newHtml5ScreensPath.add("/mgefin/AutorizacaoPagamentos");
        newHtml5ScreensPath.add("/mgefin/ImpressaoChequeGrafico");
        newHtml5ScreensPath.add("/mgefin/FormacaoDuplicatas");
        newHtml5ScreensPath.add("/mgefin/GeracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mgefin/ProcessamentoRetornoKaplen");
        newHtml5ScreensPath.add("/mgefin/TransferenciaTitulosOrdemCarga");
        newHtml5ScreensPath.add("/mgefin/ImpressaoChequeMovBancario");
        newHtml5ScreensPath.add("/mgefin/FechamentoComissao");
        newHtml5ScreensPath.add("/mgefin/BaixaTitulosDespesasCheque");
        newHtml5ScreensPath.add("/mgefin/AssociarAutenticacaoDAEeGNRE");
        newHtml5ScreensPath.add("/timimob/TimClassificado");
        newHtml5ScreensPath.add("/timimob/TimConsultaSac");
        newHtml5ScreensPath.add("/timimob/TimAtualizarParcelas");
        newHtml5ScreensPath.add("/timimob/TimModeloNota");
        newHtml5ScreensPath.add("/timimob/TimImobiliaria");
        newHtml5ScreensPath.add("/timimob/TimFechamentoAluguel");
        newHtml5ScreensPath.add("/timimob/TimReajusteIptu");
        newHtml5ScreensPath.add("/timimob/TimIptu");
        newHtml5ScreensPath.add("/timimob/TimEmpreendimento");
        newHtml5ScreensPath.add("/timimob/TimContratoAdm");
        newHtml5ScreensPath.add("/timimob/TimInsereSac");
        newHtml5ScreensPath.add("/timimob/TimContratoVendaLote");
        newHtml5ScreensPath.add("/timimob/TimContratoVenda");
        newHtml5ScreensPath.add("/timimob/TimRepassePendente");
        newHtml5ScreensPath.add("/timimob/TimIndice");
        newHtml5ScreensPath.add("/timimob/TimFechamento");
        newHtml5ScreensPath.add("/timimob/TimLoteamento");
        newHtml5ScreensPath.add("/timimob/TimCheckList");
        newHtml5ScreensPath.add("/timimob/TimReportLauncher");
        newHtml5ScreensPath.add("/timimob/AlugueisRepasses");
        newHtml5ScreensPath.add("/timimob/TimImovel");
        newHtml5ScreensPath.add("/timimob/TimEdificioGaleria");
        newHtml5ScreensPath.add("/timimob/TimAcumulo");
        newHtml5ScreensPath.add("/timimob/TimRenovacaoVenda");
        newHtml5ScreensPath.add("/timimob/TimAprovSaldo");
        newHtml5ScreensPath.add("/timimob/TimGeracaoMFD");
        newHtml5ScreensPath.add("/timimob/TimRegistroAprovSaldo");
        newHtml5ScreensPath.add("/timimob/TimBuscaAtendimentos");
        newHtml5ScreensPath.add("/timimob/RelatorioPoi");
        newHtml5ScreensPath.add("/timimob/TimRescisaoLoc");
        newHtml5ScreensPath.add("/timimob/TimLote");
        newHtml5ScreensPath.add("/timimob/TimReajusteLocacao");
        newHtml5ScreensPath.add("/timimob/TimLocacao");
        newHtml5ScreensPath.add("/timimob/TimGeraBoletos");
        newHtml5ScreensPath.add("/timimob/TimCorretor");
        newHtml5ScreensPath.add("/timimob/TimCartorio");
        newHtml5ScreensPath.add("/timimob/TimParametrosEDI");
        newHtml5ScreensPath.add("/timimob/TimModelosFinanceiro");
        newHtml5ScreensPath.add("/timimob/TimRenovacao");
        newHtml5ScreensPath.add("/timimob/TimFichaAtendimentoCliente");
        newHtml5ScreensPath.add("/mgecot/ModeloEmailCotacao");
        newHtml5ScreensPath.add("/mgecot/PesoCadastro");
        newHtml5ScreensPath.add("/mgecot/MotivoCancelamentoCotacao");
        newHtml5ScreensPath.add("/mgecot/RotinaCotacao");

        newHtml5ScreensPathBETA.add("/mgecom/FichaParceiro");
        newHtml5ScreensPathBETA.add("/mgeos/ModeloProjeto");
        newHtml5ScreensPathBETA.add("/mgeos/Projeto");
        newHtml5ScreensPathBETA.add("/mgepes/AcompanhamentoProcessoSelecao");
        newHtml5ScreensPathBETA.add("/mgepes/ProcessoSelecao");
        newHtml5ScreensPathBETA.add("/mgepesq/PesquisaManual");
        newHtml5ScreensPathBETA.add("/mgepesq/AvaliacaoDesempenho");
        newHtml5ScreensPathBETA.add("/timimob/TimParcelasLoteamento");

        newHtml5ScreensPathBETA.add("/mgecom/CentralNotasStack");
        newHtml5ScreensPathBETA.add("/mgecom/CentralNotas");
        newHtml5ScreensPathBETA.add("/mgecom/SelecaoDocumento");
        newHtml5ScreensPathBETA.add("/mgefin/MovimentacaoFinanceira");





        // Identifiers here use the dotted form. Most start with "br.com.meldaria.", but not all of
        // them, and each one is matched exactly as written.
        blackListNewLayout.add("br.com.meldaria.calculo.precos.custos");
        blackListNewLayout.add("configuracoes.calculo.precos.custos");
        blackListNewLayout.add("br.com.meldaria.CentralApontamentos");
        blackListNewLayout.add("br.com.meldaria.mgefin.geracao.lote.cessao.fdic");
        blackListNewLayout.add("br.com.meldaria.AutorizacaoB2B");
        blackListNewLayout.add("br.com.meldaria.mgefin.recompra.titulo.fdic");
        blackListNewLayout.add("br.com.meldaria.mgefin.liquidacao.titulo.fdic");
        blackListNewLayout.add("br.com.meldaria.importador.tabela.precos");
        blackListNewLayout.add("br.com.meldaria.consulta.lote.cessao.fdic");
        blackListNewLayout.add("br.com.meldaria.mov.os.consultas");
        blackListNewLayout.add("br.com.meldaria.mge.AutorizacaoEnvioFotos");
        blackListNewLayout.add("br.com.meldaria.core.cad.FluxoProcessos");
        blackListNewLayout.add("br.com.meldaria.os.con.resumoFaturamentoApt");
        blackListNewLayout.add("br.com.meldaria.os.con.resumoMedicaoApt");
        blackListNewLayout.add("br.com.meldaria.civil.AtualizacaodeFormulaeMoeda");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.CancContratos");
        blackListNewLayout.add("br.com.meldaria.civil.CalculoPrestacao");
        blackListNewLayout.add("br.com.meldaria.mgeprod.AcompanhamentoProducao");
        blackListNewLayout.add("br.com.meldaria.os.cad.gerenciaApontamento");
        blackListNewLayout.add("br.com.meldaria.mgecom.BloqueioNumerosSerieGloba");
        blackListNewLayout.add("br.com.meldaria.os.cad.atributosServico");
        blackListNewLayout.add("br.com.meldaria.bsc.EstruturaPlanejamento");
        blackListNewLayout.add("br.com.meldaria.PlanejamentoDeComprasKia");
        blackListNewLayout.add("br.com.meldaria.consulta.fatura.cartao");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.Autorizacao");
        blackListNewLayout.add("br.com.meldaria.mgeos.autorizacao.os");
        blackListNewLayout.add("br.com.meldaria.os.cad.exportarObjetosApt");
        blackListNewLayout.add("br.com.meldaria.opcredito.geracao.controle.cartao");
        blackListNewLayout.add("br.com.meldaria.os.cad.lancamentoApontamento");
        blackListNewLayout.add("br.com.meldaria.os.cad.resultadoAnaliseApt");
        blackListNewLayout.add("br.com.meldaria.civil.RateiodeEntradas");
        blackListNewLayout.add("br.com.meldaria.cad.registropecas");
        blackListNewLayout.add("br.com.meldaria.gerenciamento.arquivos.mobis");
        blackListNewLayout.add("br.com.meldaria.mov.SnkCalculo");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.RegistroBordero");
        blackListNewLayout.add("br.com.meldaria.agendador.juncao.venda.troca");
        blackListNewLayout.add("br.com.meldaria.os.cad.objetosProjeto");
        blackListNewLayout.add("br.com.meldaria.GerenciamentoDosArquivosImportados");
        blackListNewLayout.add("br.com.meldaria.os.cad.oe.configOSExterna");
        blackListNewLayout.add("br.com.meldaria.mge.ConfiguracaoEnvioFotos");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.CancelAutorizacoes");
        blackListNewLayout.add("br.com.meldaria.exportacao.carrus.entrega");
        blackListNewLayout.add("br.com.meldaria.core.cfg.IntegracaoSoluti");
        blackListNewLayout.add("br.com.meldaria.civil.ContratoCivil");
        blackListNewLayout.add("br.com.meldaria.os.rel.exportarTopografia");
        blackListNewLayout.add("br.com.meldaria.os.cad.formExportacaoObjetos");
        blackListNewLayout.add("br.com.meldaria.os.con.consultaAmostrasApt");
        blackListNewLayout.add("br.com.meldaria.PlanejamentoEntrega");
        blackListNewLayout.add("br.com.meldaria.civil.FormulaCalculoCivil");
        blackListNewLayout.add("br.com.meldaria.ConfiguracaodoImportadordePedidos");
        blackListNewLayout.add("br.com.meldaria.config.integracao.mobis");
        blackListNewLayout.add("br.com.meldaria.TesteService");
        blackListNewLayout.add("br.com.meldaria.mgeos.ExcecaoFatSubOS");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.AntecipacaoCredito");
        blackListNewLayout.add("br.com.meldaria.producao.cad.EstruturaProducao");
        blackListNewLayout.add("br.com.meldaria.formula.composicao.produto");


        // Category keys are resourceID segments. descricao is the group name shown to the user and
        // also the key in CategoryMenuResult.categories.
        categoriesMetaData.put("cad", new CategoryMenuMetadata("Cadastros", "cad"));
        categoriesMetaData.put("mov", new CategoryMenuMetadata("Movimentações", "mov"));
        categoriesMetaData.put("outros", new CategoryMenuMetadata("Outros", "out"));
        // "maisUti" names the group holding the single most used item, which findItensMenuV2
        // places first.
        categoriesMetaData.put("maisUti", new CategoryMenuMetadata("Mais utilizada", null));

        // "cfg" and "conf" share one instance, so both segments fall into the same group and show
        // the shortcut "conf".
        CategoryMenuMetadata cfg = new CategoryMenuMetadata("Configurações", "conf");
        categoriesMetaData.put("cfg", cfg);
        categoriesMetaData.put("conf", cfg);


        CategoryMenuMetadata con = new CategoryMenuMetadata("Consultas", "cons");
        categoriesMetaData.put("con", con);
        categoriesMetaData.put("cons", con);

        CategoryMenuMetadata rel = new CategoryMenuMetadata("Relatórios", "rel");
        categoriesMetaData.put("rel", rel);
        categoriesMetaData.put("rfe", rel);

        CategoryMenuMetadata gol = new CategoryMenuMetadata("Gráficos", "graf");
        categoriesMetaData.put("gol", gol);
        categoriesMetaData.put("nuDsb", gol);


        // The store key is what patternStore matches, which lets findItensMenuV2 look up this
        // group for any resourceID containing four dashes.
        CategoryMenuMetadata store = new CategoryMenuMetadata("Place - Loja de Soluções", "----");
        categoriesMetaData.put("----", store);


        // findItensMenu handles the "out" shortcut specially: instead of a LIKE on "out", it
        // excludes every key of categoriesMetaData.
        categoriesShortcutMap.put("cad", new String[]{"cad"});
        categoriesShortcutMap.put("conf", new String[]{"cfg", "conf"});
        categoriesShortcutMap.put("mov", new String[]{"mov"});
        categoriesShortcutMap.put("cons", new String[]{"con", "cons"});
        categoriesShortcutMap.put("rel", new String[]{"rel", "rfe"});
        categoriesShortcutMap.put("graf", new String[]{"gol", "nuDsb"});
        categoriesShortcutMap.put("out", new String[]{"out"});


        // An exception thrown here aborts class initialization, so the class cannot load when the
        // profile manager fails.
        APP_PROFILE_OPT_ID = ApplicationProfileManager.getInstance().getDescriptionOptID();
        APP_PROFILE_MOD_ID = ApplicationProfileManager.getInstance().getDescriptionModuleID();
    }

	/**
	 * Path of a control's ancestors, built by getParentPath and resolveParentPath. It holds the
	 * descriptions joined with " » " from the topmost ancestor down, and the matching control
	 * numbers in the same order. The control itself is not included.
	 */
	public static class ParentPath {
		/**
		 * Starts true. resolveParentPath overwrites it at each ancestor while climbing, so it ends
		 * as the visibility of the highest ancestor loaded.
		 */
		boolean visivel;
		/**
		 * Becomes false when the parent links examined at some level hold only inactive rows; the
		 * climb stops at that level.
		 */
		boolean ativo;
		StringBuffer pathWithDescricao = new StringBuffer();
		/**
		 * findItensMenu reads this list to keep only items under a given ancestor number.
		 */
		List<BigDecimal> pathWidthNuControles = new ArrayList<BigDecimal>();

		public ParentPath() {
			super();
			this.visivel = true;
			this.ativo = true;
		}

        /**
         * Called after the recursion returns, so ancestors are appended root first. The separator
         * goes only between entries, e.g. "Comercial", then "Comercial » Cadastros".
         */
        public void add(Controle controle) {
            pathWithDescricao.append(pathWithDescricao.length() > 0 ? " » " : "");
            pathWithDescricao.append(controle.descricao);
            pathWidthNuControles.add(controle.nuControle);
        }
	}

	/**
	 * Registers a launcher swap for one of two known ids; any other id adds nothing. For example,
	 * the workflow form id turns "FormularioFormatado.flex?" into
	 * "CadastroTelasAdicionais.xhtml5?" and appends mode=FF, changeLayout=S, newLayoutSupChoice=S
	 * and betaApp=true.
	 */
	private static void buildItensMenuInfo(String resourceID) {
		if ("br.com.meldaria.workflow.cad.formularioformatado".equals(resourceID)) {
			HashMap<String, String> params = new HashMap();
			params.put("mode", "FF");
			params.put("changeLayout", "S");
			params.put("newLayoutSupChoice", "S");
			params.put("betaApp", "true");
			ItemMenuInfo itemMenuInfo = new ItemMenuInfo();
			itemMenuInfo.resourceFlex = "FormularioFormatado.flex?";
			itemMenuInfo.resourceHtml5 = "CadastroTelasAdicionais.xhtml5?";
			itemMenuInfo.resourceID = resourceID;
			itemMenuInfo.params =  params;
			itensMenuInfo.put(resourceID, itemMenuInfo);
		} else if ("br.com.meldaria.FormularioProcessoInstancia".equals(resourceID)) {
			HashMap<String, String> params = new HashMap();
			params.put("mode", "MP");
			params.put("changeLayout", "S");
			params.put("newLayoutSupChoice", "S");
			params.put("betaApp", "true");
			ItemMenuInfo itemMenuInfo = new ItemMenuInfo();
			itemMenuInfo.resourceFlex = "mgeprod/FormularioProcesso.flex?";
			itemMenuInfo.resourceHtml5 = "mge/CadastroTelasAdicionais.xhtml5?";
			itemMenuInfo.resourceID = resourceID;
			itemMenuInfo.params =  params;
			itensMenuInfo.put(resourceID, itemMenuInfo);
		}
	}

	/**
	 * Name, label and presentation type of one primary key field, built by processCamposPk from
	 * the entity key and the data dictionary.
	 */
	public static class ItemMenuPk {
		String name;
		String label;
		String type;
	}

	/**
	 * Needs a current ServiceContext whose authentication is an AuthenticationInfo with a user id,
	 * otherwise construction fails. Every SQL statement loaded here comes from a resource file
	 * next to this class.
	 */
	public WorkspaceHelper(JdbcWrapper jdbc) throws Exception {
		super();
		this.jdbc = jdbc;
		this.i18n = I18nManager.getInstance();
		this.controlesByID = new HashMap<BigDecimal, Controle>();
		this.pacoteStoreMap = new HashMap<String, String[]>();
		AuthenticationInfo auth = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		this.codUsuLogado = auth.getUserID();
		// A user with a contact code is a B2B user; hasAccess and isControleVisivel use this flag
		// to show or hide B2B-only items.
		this.isB2B = auth.getCodContato() != null;
		// Per-user parameter. String.valueOf turns a missing value into "null", which does not
		// equal "PK" in buildControle, so launch by primary key stays off.
		this.launchMode = String.valueOf(MGECoreParameter.getParameter("mge.workspace.modo.lancamento.tela", codUsuLogado.intValue()));
		// When true and the client is not mobile, processDashboardOnclick sends dashboards to the
		// Flex viewer.
		this.usaDashboardAntigo = MGECoreParameter.getParameterAsBoolean("mge.usa.dashboard.antigo");

		queItemMenu = new NativeSql(jdbc);
		// Reused statements: each call sets new named parameters and runs the same prepared SQL,
		// which is why the instance must be released afterwards.
		queItemMenu.setReuseStatements(true);
		queItemMenu.loadSql(getClass(), "WorkspaceHelper_queItemMenu.sql");

		queItemMenuByResourceID = new NativeSql(jdbc);
		queItemMenuByResourceID.setReuseStatements(true);
		queItemMenuByResourceID.loadSql(getClass(), "WorkspaceHelper_queItemMenuByResourceID.sql");
		// On dialect 1 the long PCO.VALOR column is wrapped in SUBSTRING(..., 1, 4000) before use.
		// The same rewrite appears in the other queries that read such columns.
		if (jdbc.getDialect() == 1) {
			//replace da query de acordo com o tipo de banco
			StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", queItemMenuByResourceID.getSqlBuf());
		}

		quePropriedadesItem = new NativeSql(jdbc);
		quePropriedadesItem.setReuseStatements(true);
		quePropriedadesItem.loadSql(getClass(), "WorkspaceHelper_quePropriedadesItem.sql");

		queConfiguracoesItem = new NativeSql(jdbc);
		queConfiguracoesItem.setReuseStatements(true);
		queConfiguracoesItem.loadSql(getClass(), "WorkspaceHelper_queConfiguracoesItem.sql");

		queLigacaoItens = new NativeSql(jdbc);
		queLigacaoItens.setReuseStatements(true);
		queLigacaoItens.loadSql(getClass(), "WorkspaceHelper_queLigacaoItens.sql");

		queLigacaoPaiItem = new NativeSql(jdbc);
		queLigacaoPaiItem.setReuseStatements(true);
		queLigacaoPaiItem.loadSql(getClass(), "WorkspaceHelper_queLigacaoPaiItem.sql");

		// Any failure here leaves temProdJiva, chSnk and profileJiva false, which switches off the
		// first block of hasLicenseAccess.
		try {
			temProdJiva = SASComm.getLicensedProducts().containsKey("20459");
			chSnk = "03030ed40c6908460ab306c209046d3b4a85773050".equals(SASComm.getId());
			profileJiva = ApplicationProfileManager.getInstance().isJivaW();
		} catch (Exception e) {
			//Ignora erro.
		}
		
		// By default the PlatformLabsLauncherProcessor steps in processOnclick and
		// adjustRedirectMenuDS run, unless setIgnoreV3OnClick(true) is called.
		this.ignoreV3OnClick = false;
	}

	/**
	 * Frees the six statements prepared by the constructor; a null argument does nothing.
	 * Statements created inside single methods are released by those methods.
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
	 * When true, buildItemMenu also fills camposPk for each item that has a resourceID, costing an
	 * entity and dictionary lookup per item.
	 */
	public void setLoadPksItemsMenu(boolean load) {
		this.loadPksItemsMenu = load;
	}

	/**
	 * When true, hasAccess accepts any control, isControleVisivel keeps "acessOnly" items, and
	 * findItensMenu fills a different SQL section.
	 */
	public void setAccessMode(boolean accessMode) {
		this.accessMode = accessMode;
	}

	/* 
	 * Implementação de campos para carregar as chaves primárias no resolveItemMenu
	 */
	public void setPk(Map<String, String> pkMap) {
		// Passed unchanged to DynamicMenuManager.get in resolveItemMenuByID.
		this.pk = pkMap;
	}

	/**
	 * Retorno da lista dos caminhos de telas html5.
	 *
	 * @return listagem dos html5
	 */
	public static Set<String> getNewhtml5screenspath() {
		// Returns the static set itself, so a caller's change is seen by every instance.
		return newHtml5ScreensPath;
	}

	public static Set<String> getNewhtml5screensPathBeta() {
		return newHtml5ScreensPathBETA;
	}

	/**
	 * True skips the redirect handling in adjustRedirectMenuDS and the final processDsOnclick step
	 * in processOnclick.
	 */
	public void setIgnoreV3OnClick(boolean ignoreV3OnClick) {
		this.ignoreV3OnClick = ignoreV3OnClick;
	}

	/**
	 * Resolves each startup resourceID of the user with visibility checks. Rows the user cannot
	 * open resolve to null and are left out. Rows whose resolution throws are printed and skipped,
	 * so one broken entry does not empty the list.
	 */
	public List<ItemMenu> getTelasInicializacao() throws Exception {
		List<ItemMenu> itensMenu = new ArrayList<ItemMenu>();
		NativeSql queItemMenuInicializacao = new NativeSql(jdbc);
		queItemMenuInicializacao.setReuseStatements(true);
		queItemMenuInicializacao.loadSql(getClass(), "WorkspaceHelper_queItemMenuInicializacao.sql");
		queItemMenuInicializacao.setNamedParameter("CODUSU", this.codUsuLogado);
		ResultSet rsQueItemMenuInicializacao = queItemMenuInicializacao.executeQuery();
		while (rsQueItemMenuInicializacao.next()) {
			try {
				ItemMenu itemMenu = resolveItemMenuByID(rsQueItemMenuInicializacao.getString("RESOURCEID"));
				if (itemMenu != null) {
					// permiteBloquearControle ignores its argument. The flag depends only on
					// access to the system menu control, so it is the same for every item of one
					// user.
					itemMenu.permiteBloquearControle = permiteBloquearControle(itemMenu.resourceID);
					itensMenu.add(itemMenu);
				}
			} catch (Exception e) {//caso resolveItemMenuByID lance exception, ignorar
				e.printStackTrace();//caso dê algum erro, apenas printar
			}
		}
		NativeSql.releaseResources(queItemMenuInicializacao);
		JdbcUtils.closeResultSet(rsQueItemMenuInicializacao);
		return itensMenu;
	}

	/**
	 * Runs the module query and keeps a module only when validarControle accepts it. The user must
	 * have access, the module must be licensed, and a folder module needs at least one reachable
	 * descendant.
	 */
	public List<Controle> getModulos() throws Exception {
		List<Controle> modulos = new ArrayList<Controle>();
		NativeSql queModulos = new NativeSql(jdbc);
		queModulos.setReuseStatements(true);
		queModulos.loadSql(getClass(), "WorkspaceHelper_queModulos.sql");
		ResultSet rsQueModulos = queModulos.executeQuery();
		while (rsQueModulos.next()) {
			// buildControle with resolveLocale true resolves the localized description through
			// I18nManager.
			Controle controle = validarControle(buildControle(rsQueModulos, true));
			if (controle == null) continue;
			modulos.add(controle);
		}
		NativeSql.releaseResources(queModulos);
		JdbcUtils.closeResultSet(rsQueModulos);
		return modulos;
	}

	public List<ItemMenu> getDesktopShortcuts(boolean resolveAppIcons) throws Exception {
		List<ItemMenu> modulosShortcuts = new ArrayList<ItemMenu>();
		List<Controle> modulos = getModulos();
		for (Controle controle : modulos) {
			ItemMenu shortcut = new ItemMenu();
			shortcut.id = controle.nuControle;
			shortcut.descricao = controle.descricao;
			shortcut.onclick = controle.onclick;
			shortcut.contexto = controle.propriedades.get("contexto");
			shortcut.iconURL = controle.propriedades.get("icon-info");
			// Null when the property is absent.
			shortcut.iconType = controle.propriedades.containsKey("iconType")?controle.propriedades.get("iconType"):null;
			if(resolveAppIcons) {
				if(shortcut.iconURL!=null) {
					if(shortcut.iconURL.toLowerCase().startsWith("repo://")) {
						shortcut.iconURL = "/mge/download.mge?fileName="+shortcut.iconURL.replace("repo://", "Repo://");
					}
				}else{
					shortcut.iconURL = DesktopIconHelper.getMeldariaIcon(shortcut.contexto);
				}
			}
			modulosShortcuts.add(shortcut);
		}
		// Sorts by descricao with String.compareTo, so the order follows character codes and is
		// case-sensitive.
		Collections.sort(modulosShortcuts, new Comparator<ItemMenu>() {
			@Override
			public int compare(WorkspaceHelper.ItemMenu arg0, WorkspaceHelper.ItemMenu arg1) {
				return arg0.descricao.compareTo(arg1.descricao);
			}
		});
		return modulosShortcuts;
	}

	/**
	 * Uses only the first row for the resourceID and throws CORE_E02874 when there is none. A
	 * control already in controlesByID is returned without rebuilding. The finally block closes
	 * the result set on both the early return and the normal path.
	 */
	public Controle getControleByID(String resourceID) throws Exception {
		queItemMenuByResourceID.setNamedParameter("RESOURCEID", resourceID);
		ResultSet rsQueItemMenuByResourceID = null;
		Controle controle = null;
		try {
			rsQueItemMenuByResourceID = queItemMenuByResourceID.executeQuery();

			if (!rsQueItemMenuByResourceID.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02874",
						new IllegalStateException("Não foi encontrada nenhuma tela com o resourceID <b>'" + resourceID + "</b>'!"));
			}
			BigDecimal nuControle = rsQueItemMenuByResourceID.getBigDecimal("NUCONTROLE");
			// The NUCONTROLE column decides the cache hit, so two resourceIDs that map to one
			// control share one Controle.
			if (controlesByID.containsKey(nuControle)) {
				return controlesByID.get(nuControle);
			} else {
				controle = buildControle(rsQueItemMenuByResourceID);
			}
		} finally {
			JdbcUtils.closeResultSet(rsQueItemMenuByResourceID);
		}
		return controle;
	}

	/**
	 * Like getControleByID, but returns every control with this resourceID in query order, reusing
	 * cached ones.
	 */
	public ArrayList<Controle> getControlesByID(String resourceID) throws Exception {
		ArrayList<Controle> controles = new ArrayList<Controle>();
		queItemMenuByResourceID.setNamedParameter("RESOURCEID", resourceID);
		ResultSet rsQueItemMenuByResourceID = queItemMenuByResourceID.executeQuery();
		Controle controle = null;
		BigDecimal nuControle = null;

		while (rsQueItemMenuByResourceID.next()) {
			nuControle = rsQueItemMenuByResourceID.getBigDecimal("NUCONTROLE");
			if (controlesByID.containsKey(nuControle)) {
				controle = controlesByID.get(nuControle);
			} else {
				controle = buildControle(rsQueItemMenuByResourceID);
			}
			controles.add(controle);
		}

		JdbcUtils.closeResultSet(rsQueItemMenuByResourceID);

		// An empty result is allowed only when the resourceID is listed in the recuperaTela
		// cookie; in that case an empty list is returned instead of the CORE_E02875 error.
		if (controles.isEmpty() && !isResourceIDInTheCookieRecuperaTela(resourceID)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02875",
					new IllegalStateException("Não foi encontrada nenhuma tela com o resourceID <b>'" + resourceID + "</b>'!"));
		}

		return controles;
	}

	/**
	 * Verifica se consta resourceId no cookie de recuperacao de tela.
	 */
	private boolean isResourceIDInTheCookieRecuperaTela(String resourceID) {
		// Requires an HTTP request in the current ServiceContext. The recuperaTela cookie holds
		// ids separated by a percent-encoded ";" ("%3B"), so "a.Tela%3Bb.Outra" gives ["a.Tela",
		// "b.Outra"]. The comparison is exact and case-sensitive.
		Cookie[] cookies = ServiceContext.getCurrent().getHttpRequest().getCookies();
		if (cookies != null && cookies.length > 0 && !StringUtils.isEmpty(resourceID)) {
			for (Cookie cookie : cookies) {
				if ("recuperaTela".equals(cookie.getName())) {
					String[] resourceIDs = cookie.getValue().split("%3B");
					for (String resourceIDFromCookie : resourceIDs) {
						if (resourceIDFromCookie.equals(resourceID)) {
							return true;
						}
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Checks the cache first, then queries queItemMenu by number. Returns null when no row exists,
	 * so callers must handle null.
	 */
	public Controle getControle(BigDecimal controleID) throws Exception {
		Controle controle = controlesByID.get(controleID);
		if (controle == null) {
			queItemMenu.setNamedParameter("NUCONTROLE", controleID);
			ResultSet rsQueItemMenu = queItemMenu.executeQuery();
			if (rsQueItemMenu.next()) {
				controle = buildControle(rsQueItemMenu);
			}
			rsQueItemMenu.close();
		}
		return controle;
	}

	/**
	 * A null resourceID counts as allowed; otherwise any authorization of the user on the resource
	 * is enough.
	 */
	private boolean hasAccessByResourceID(String resourceID) throws Exception {
		if (resourceID == null) {
			return true;
		}
		MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsuLogado);
		return resourceAuth.hasAnyAuthorization();
	}

	/**
	 * Resolves without the visibility check, so hidden controls the user may still open do
	 * resolve. When none qualifies, the control is looked up only to name it in the CORE_E02876
	 * message; getControleByID throws its own error if the id does not exist.
	 */
	public ItemMenu getItemMenuByID(String resourceID) throws Exception {
		ItemMenu item = resolveItemMenuByID(resourceID, false);
		if (item == null) {
			Controle controle = getControleByID(resourceID);
			throw SKError.registry(TSLevel.ERROR, "CORE_E02876",
					new IllegalStateException(i18nServer.getSingleton().getString("msgNaoPossuiPermissaoParaAbrirTela", WorkspaceHelper.class) + " " + controle.descricao + "!"));
		}
		item.permiteBloquearControle = permiteBloquearControle(resourceID);
		// Runs after permiteBloquearControle so that a redirect can override the onclick,
		// description and controlResourceID of the returned item.
		adjustRedirectMenuDS(item, resourceID);
		return item;
	}

	/**
	 * Asks PlatformLabsLauncherProcessor for a redirect target. When one exists and the user may
	 * open it, the item takes the target's onclick, description and control id, so item "x"
	 * redirected to "y" ends with y's onclick plus "&redirectFrom=x". The target is resolved
	 * through getItemMenuByID, so any redirect of its own is applied first.
	 */
	private void adjustRedirectMenuDS(ItemMenu item, String resourceID) {
		if (ignoreV3OnClick) return;
		try {
			// The control id is preferred over the requested id whenever it is set.
			String resourceKey = StringUtils.isNotEmpty(item.controlResourceID) ? item.controlResourceID : resourceID;
			ScreenRedirect screenRedirect = PlatformLabsLauncherProcessor.proccessRedirect(item, resourceKey);

			// A missing target, or a target the user cannot open, leaves the item unchanged.
			if (screenRedirect != null && hasAccessByResourceID(screenRedirect.getTo())) {
				ItemMenu redirectMenuItem = getItemMenuByID(screenRedirect.getTo());
				item.controlResourceID = redirectMenuItem.controlResourceID;
				item.onclick = redirectMenuItem.onclick + "&redirectFrom=" + resourceKey;
				item.descricao = redirectMenuItem.descricao;
				item.redirectFrom = resourceKey;
			}
		} catch (Exception e) {
			e.printStackTrace(); //Deixa fluxar. Falhar aqui não deve impedir de acessar uma tela.
		}
	}

	// Retorna null em vez de lançar exceção quando o usuário não tem acesso à tela
	public ItemMenu getItemMenuByIdOrNull(String resourceID) throws Exception {
		// Same resolution as getItemMenuByID, but without the redirect step and without the error.
		ItemMenu item = resolveItemMenuByID(resourceID, false);
		if (item == null) {
			return null;
		}
		item.permiteBloquearControle = permiteBloquearControle(resourceID);
		return item;
	}

	/**
	 * Any exception from getControleByID propagates, so a missing system menu control makes every
	 * caller fail.
	 */
	private boolean permiteBloquearControle(String resourceID) throws Exception {
		Controle controleMenuSistema = getControleByID("br.com.meldaria.core.cfg.MenuSistema");

		return hasAccess(controleMenuSistema, false);
	}

	/**
	 * Finds either dashboard launcher name and replaces every occurrence. The Flex name is used
	 * when the old-dashboard parameter is on and the client is not mobile, otherwise the HTML5
	 * name. For example, "/mge/DashboardViewer.flex?x=1" on a phone becomes
	 * "/mge/Dashboard.html5?x=1". A null onclick is returned as null.
	 */
	private String processDashboardOnclick(String onclick) {
		if (onclick != null) {
			Matcher dashFlexMatcher = patternDashboardFlex.matcher(onclick);
			Matcher dashHTMLMatcher = patternDashboardHTML.matcher(onclick);

			String appId = null;

			if (dashFlexMatcher.find()) {
				appId = dashFlexMatcher.group(0);
			} else if (dashHTMLMatcher.find()){
				appId = dashHTMLMatcher.group(0);
			}

			if (appId != null) {
				boolean isMobile = false;

				// Without a current ServiceContext the client is treated as not mobile.
				if (ServiceContext.getCurrent() != null) {
					isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent"));
				}

				if (usaDashboardAntigo && !isMobile) {
					onclick = onclick.replace(appId, "DashboardViewer.flex");
				} else {
					onclick = onclick.replace(appId, "Dashboard.html5");
				}
			}
		}

		return onclick;
	}

	public ItemMenu resolveItemMenuByID(String resourceID) throws Exception {
		return resolveItemMenuByID(resourceID, true);
	}

	/**
	 * Items from DynamicMenuManager are returned once their onclick, LGPD message and path are
	 * set, with no access or license call here. Otherwise the first control for the resourceID
	 * that passes hasAccess and hasLicenseAccess is built, so the order from getControlesByID
	 * decides which control wins when several exist.
	 */
	private ItemMenu resolveItemMenuByID(String resourceID, boolean validateVisibility) throws Exception {
		ItemMenu itemMenu  = DynamicMenuManager.get(resourceID, pk);

		if (itemMenu != null) {
			itemMenu.onclick = processOnclick(itemMenu);
			processMensagemLgpd(itemMenu);
			ParentPath parentPath = getParentPath(itemMenu.id);
			// An item with no ancestors gets an empty string here, not null.
			if (parentPath.pathWithDescricao != null) {
				itemMenu.path = parentPath.pathWithDescricao.toString();
			}
			return itemMenu;
		}

		// getControlesByID throws when no control exists and the id is not in the recuperaTela
		// cookie, so an unknown id surfaces as an error rather than as null.
		Collection<Controle> controles = getControlesByID(resourceID);

		for (Controle controle : controles) {

			if (hasAccess(controle, validateVisibility) && hasLicenseAccess(controle)) {
				ParentPath path = getParentPath(controle.nuControle);
				itemMenu = buildItemMenu(controle, path.pathWithDescricao.toString());
				return itemMenu;
			}
		}

		return null;
	}

	/**
	 * Lists the key fields of the control's entity with label and type. Returns null when the
	 * control has no entityName or any lookup fails, so callers must treat null as "no keys".
	 */
	private List<ItemMenuPk> processCamposPk(ItemMenu itemMenu) throws Exception {
		Controle controle = getControleByID(itemMenu.resourceID);
		String entityName = controle.propriedades.get("entityName");
		if (StringUtils.isEmpty(entityName)) {
			return null;
		}
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The DWF facade supplies the DAO, and the key members are listed in the order the
			// entity key reports them.
			Collection<EntityKeyMember> keyMembers = dwfEntityFacade.getDAOInstance(entityName).getEntity().getEntityKey().getMembers();
			List<ItemMenuPk> pks = new ArrayList<ItemMenuPk>();
			for(EntityKeyMember keyMember : keyMembers) {
				FieldMetadata field = DataDictionaryUtils.getFieldMetadata(entityName, keyMember.getFieldName());
				ItemMenuPk pk = new ItemMenuPk();
				pk.name = keyMember.getFieldName();
				pk.label = field.getDescription();
				pk.type = field.getPresentationType();
				pks.add(pk);
			}
			return pks;
		} catch(Exception ex) {
			//Falha ao obter as chaves da entidade: retorna sem chaves
			return null;
		}
	}

	/**
	 * A page of menu items; hasMoreResult tells the caller that more matches exist beyond the
	 * limit.
	 */
	public static class ItensMenuResult {
		List<ItemMenu> itens = new ArrayList<ItemMenu>();
		boolean hasMoreResult;

        public ItensMenuResult() {
            itens = new ArrayList<ItemMenu>();
        }
	}

	/**
	 * Checks against the per-user "mge.core.ids.telas.html5" list.
	 */
	private boolean isResourceIDOnHtml5Param(String resourceID) {
		return isResourceIDOnHtml5Param(resourceID, "mge.core.ids.telas.html5");
	}

	/**
	 * Verifica se um resourceID está no parâmetro pasado
	 * 
	 * @param resourceID
	 * @param param : Parâmetro que contêm os resourceIDs
	 * @return
	 */
	private boolean isResourceIDOnHtml5Param(String resourceID, String param) {
		// The parameter is a comma list. Spaces and newlines are removed and both sides
		// lowercased, so "A.Tela, b.x\n" matches "a.tela". A missing parameter, a non-string value
		// or a null resourceID all land in the catch and give false.
		try {
			String telasHtml5 = (String) MGECoreParameter.getParameter(param, codUsuLogado.intValue());
			String[] telasHtml5List = telasHtml5.replaceAll(" ", "").replaceAll("\n", "").toLowerCase().split(",");
			for (int i = 0; i < telasHtml5List.length; i++) {
				if (telasHtml5List[i].equals(resourceID.toLowerCase()))
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Keeps only the entityName value, up to the next "&" and with quotes removed, and rebuilds
	 * the link in dynaform form. For example, "/mge/DynaformLauncher.flex?entityName=Produto&x=1"
	 * becomes "${dynaform:Produto}". Without an entityName the result is "${dynaform:}", which
	 * patternDynaform does not match because group 4 needs at least one character.
	 */
	private StringBuffer replaceLinkFromFlexToDynaform(StringBuffer buffer) {
		buffer.toString();

		Pattern entityNamePattern = Pattern.compile("entityName=[^\\&]+", Pattern.DOTALL);
		Matcher entityNameMatcher = entityNamePattern.matcher(buffer);
		String entityName = "";

		if (entityNameMatcher.find()) {
			entityName = entityNameMatcher.group(0);
			entityName = entityName.replaceAll("entityName=", "");
			entityName = entityName.replaceAll("\"", "");
		}

		return new StringBuffer("${dynaform:" + entityName + "}");
	}

	/**
	 * Turns the raw onclick into a launch URL in stages. First comes one of three rewrites (a
	 * lancarTela id, any other javascript, or a dynaform form), then placeholder substitution,
	 * then the resourceID and workspaceResourceID query parameters. Last come the dashboard,
	 * HTML5, launcher-swap and processDsOnclick passes. An empty or null onclick yields null and
	 * nothing else runs.
	 */
	private String processOnclick(ItemMenu itemMenu) {

		if (StringUtils.getEmptyAsNull(itemMenu.onclick) == null) {
			return null;
		}

		StringBuffer bufOnclick = new StringBuffer();
		bufOnclick.append(itemMenu.onclick);

		// Requires a current HTTP request with a session; the session id is passed to launchers as
		// mgeSession.
		String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
		String contexto = itemMenu.contexto;
		String resourceID = StringUtils.getNullAsEmpty(itemMenu.resourceID);
		
		// A lancarTela call anywhere in the onclick takes precedence over the other forms. With
		// contexto "mge", "javascript:lancarTela(42)" becomes
		// "/mge/dwfStandAlone.jsp?idTela=42&mgeSession=" followed by the session id.
		Matcher m = patternPuramenteDinamico.matcher(bufOnclick.toString());
		if (m.find()) {
			bufOnclick.setLength(0);
			bufOnclick.append("/");
			if (contexto != null) {
				// A comma-separated contexto uses only its first entry ("mge, mgecom" gives
				// "mge"). A null contexto leaves just "/" before the page name.
				int virgulaPos = contexto.indexOf(',');
				if(virgulaPos > -1) {
					contexto = contexto.substring(0 , virgulaPos);
				}				
				bufOnclick.append(contexto.trim());
			}
			bufOnclick.append("/dwfStandAlone.jsp?idTela=");
			bufOnclick.append(m.group(5));
			bufOnclick.append("&mgeSession=");
			bufOnclick.append(mgeSession);
		} else {
			// Any other javascript onclick launches the control by number instead; id 310 with
			// contexto "mge" gives "/mge/dwfStandAlone.jsp?numControle=310&mgeSession=...".
			m = patternScript.matcher(bufOnclick.toString());
			if (m.find()) {
				bufOnclick.setLength(0);
				bufOnclick.append("/");
				if (contexto != null) {
					int virgulaPos = contexto.indexOf(',');
					if(virgulaPos > -1) {
						contexto = contexto.substring(0 , virgulaPos);
					}
					bufOnclick.append(contexto.trim());
				}
				bufOnclick.append("/dwfStandAlone.jsp?numControle=");
				bufOnclick.append(itemMenu.id);
				bufOnclick.append("&mgeSession=");
				bufOnclick.append(mgeSession);
			} else {
				// This branch needs the User-Agent header, because it is lowercased before the
				// mobile test.
				boolean isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent").toLowerCase());

				// Screen-variation items with a Flex dynaform link are first turned into the
				// ${dynaform:...} form, so the branch below handles them.
				if (itemMenu.variacaoDeTela) {
					boolean patternFlexMatch = patternDynaformFlex.matcher(bufOnclick.toString()).find();

					if (patternFlexMatch) {
						bufOnclick = replaceLinkFromFlexToDynaform(bufOnclick);
					}
				}
				
				// For example, "${dynaform:Parceiro}" with resourceID "r" becomes
				// "/mge/DynaformLauncher.xhtml5?mgeSession=...&resourceID=r&entityName=Parceiro&pureDynaform=true".
				// getLauncherExtension picks "xhtml5" or "flex" for the extension.
				m = patternDynaform.matcher(bufOnclick.toString());
				if (m.find()) {
					bufOnclick.setLength(0);
					bufOnclick.append("/mge/DynaformLauncher.");
					bufOnclick.append(getLauncherExtension(resourceID, isMobile, itemMenu.onlyHtml5));
					bufOnclick.append("?mgeSession=");
					bufOnclick.append(mgeSession);
					bufOnclick.append("&resourceID=");
					bufOnclick.append(resourceID);
					bufOnclick.append("&entityName=");
					bufOnclick.append(m.group(4));
					bufOnclick.append("&pureDynaform=true");
					// HTML5-only items carry onlyHtml5=true; the others get the layout flags from
					// addNewLayoutInfo with newLayoutSupChoice=S.
					if(itemMenu.onlyHtml5) {
						bufOnclick.append("&onlyHtml5=true");
					} else {
						bufOnclick = new StringBuffer(addNewLayoutInfo(bufOnclick.toString(), null, true));
					}
				} else {
					// Same construction for hierarchical dynaforms, using
					// HierarchyDynaformLauncher. An onclick matching none of the forms keeps its
					// text and goes on to placeholder substitution.
					m = patternHierarchyDynaform.matcher(bufOnclick.toString());
					if (m.find()) {
						bufOnclick.setLength(0);
						bufOnclick.append("/mge/HierarchyDynaformLauncher.");
						bufOnclick.append(getLauncherExtension(resourceID, isMobile, itemMenu.onlyHtml5));
						bufOnclick.append("?mgeSession=");
						bufOnclick.append(mgeSession);
						bufOnclick.append("&resourceID=");
						bufOnclick.append(resourceID);
						bufOnclick.append("&entityName=");
						bufOnclick.append(m.group(4));
						bufOnclick.append("&pureDynaform=true");
						if(itemMenu.onlyHtml5) {
							bufOnclick.append("&onlyHtml5=true");
						} else {
							bufOnclick = new StringBuffer(addNewLayoutInfo(bufOnclick.toString(), null, true));
						}
					}
				}
			}
		}

		// The buffer is emptied and rebuilt from the matcher, which already holds the old text.
		// Each handled placeholder is replaced. Unknown ones stay, because the next
		// appendReplacement or appendTail copies the skipped text. For example,
		// "/x?a=${resourceID}&s=${mge.session.id}" becomes "/x?a=r&s=" followed by the session id.
		m = patternRuntimeUrlVariables.matcher(bufOnclick.toString());
		bufOnclick.setLength(0);

		while (m.find()) {
			String variable = m.group(1);

			if ("resourceID".equals(variable)) {
				m.appendReplacement(bufOnclick, resourceID);
			} else if ("mge.session.id".equals(variable)) {
				m.appendReplacement(bufOnclick, mgeSession);
			}
		}

		// Adds the text after the last replacement; with no placeholders this copies the whole
		// onclick back.
		m.appendTail(bufOnclick);

		// se não se encontrou a variável de resourceID, acrescenta o resourceID
		// à querystring
		if (resourceID != null && bufOnclick.indexOf("resourceID") == -1) {
			// resourceID was turned from null into "" above. An item without one therefore still
			// receives "resourceID=" with an empty value when the text lacks the word.
			bufOnclick.append(bufOnclick.indexOf("?") > -1 ? "&" : "?");
			bufOnclick.append("resourceID=").append(resourceID);
		}

		// buildItemMenu sets controlResourceID equal to resourceID before calling here, so this
		// parameter is added only for items whose control id was set differently.
		if (!itemMenu.resourceID.equals(itemMenu.controlResourceID)) {
			bufOnclick.append(bufOnclick.indexOf("?") > -1 ? "&" : "?");
			bufOnclick.append("workspaceResourceID=").append(itemMenu.controlResourceID);
		}

		// Order matters here. The dashboard swap runs before the HTML5 pass reads the app name,
		// and the launcher swap in processReplaceOnclick runs on the already extended URL,
		// appending its params at the end.
		String onclick = processDashboardOnclick(bufOnclick.toString());
		onclick = processHtml5Onclick(onclick, resourceID, itemMenu);
		onclick = processReplaceOnclick(onclick, resourceID);

		if (!ignoreV3OnClick) {
			onclick = PlatformLabsLauncherProcessor.processDsOnclick(getClass(), onclick, itemMenu);
		}
		return onclick;
	}

	/**
	 * Applies the ItemMenuInfo swap for this resourceID, if there is one. For the workflow form,
	 * "/mge/FormularioFormatado.flex?resourceID=r" becomes
	 * "/mge/CadastroTelasAdicionais.xhtml5?resourceID=r&mode=FF&...", with the four params in
	 * HashMap order. Params are joined with "&", assuming a query string already exists.
	 */
	private String processReplaceOnclick(String onclick, String resourceID) {
		ItemMenuInfo itemMenuInfo = itensMenuInfo.get(resourceID);
		if (itemMenuInfo != null) {
			StringBuffer bufOnclick = new StringBuffer(onclick);
			StringUtils.replaceString(itemMenuInfo.resourceFlex, itemMenuInfo.resourceHtml5, bufOnclick);
			for (Map.Entry<String, String> param : itemMenuInfo.params.entrySet()) {
				bufOnclick.append("&" + param.getKey() + "=" + param.getValue());
			}
			onclick = bufOnclick.toString();
		}

		return onclick;

	}

	private void processMensagemLgpd(ItemMenu itemMenu) throws Exception {

		// Se a tela contém vazamento de dados, verifica se a mensagem precisa ser apresentada, verificando com ClassificacaoLgpdHelper

		if (itemMenu.contemVazamentoDeDados) {
			// Only items flagged contemVazamentoDeDados reach this check. The message stays null
			// when the helper says not to show it.
			ClassificacaoLgpdHelper lgpdHelper  = new ClassificacaoLgpdHelper();
			String resourceID = itemMenu.getResourceID();
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();
			// The user comes from AuthenticationInfo.getCurrent(), not from codUsuLogado.
			boolean deveExibir = lgpdHelper.deveExibirMensagemParaUsuario(resourceID, codusu);
			//Se a mensagem deve ser apresentada, então usar o getter da classe lgpdHelper.getMensagemTarjaLgpd() no campo
			if (deveExibir) {
				itemMenu.mensagemLgpd = lgpdHelper.getMensagemTarjaLgpd();
			}
		}
	}

	private void processRegNaoIdentificados(ItemMenu itemMenu) {
		if (itemMenu.resourceID != null) {
			// Items without a resourceID are left as they are. Otherwise, when
			// ComplianceRegistrosHelper asks for the banner, the flag, the banner text and the
			// current BMVCache status name are copied in.
			itemMenu.exibeMensagemRegNaoIdentificados = ComplianceRegistrosHelper.exibeTarja(itemMenu.resourceID);
			if (itemMenu.exibeMensagemRegNaoIdentificados) {
				itemMenu.mensagemTarjaRegNaoIdentificados = ComplianceRegistrosHelper.mensagemTarja();
				itemMenu.statusRegNaoIdentificados = BMVCache.getStatus().name();
			}
		}
	}

	/**
	 * Verifica qual launcher e extensão usar
	 * 
	 * @param resourceID
	 * @param isMobile
	 * @return
	 */
	private String getLauncherExtension(String resourceID, boolean isMobile, boolean onlyHtml5) {

		// Picks "xhtml5" or "flex" for a dynaform launcher. HTML5 wins when the parameter is 1,
		// the client is mobile or the item is HTML5-only, unless HTML5 is disabled. Otherwise Flex
		// is chosen when HTML5 is disabled, or when the id is missing from the HTML5 id list and
		// the stored choice is "N". For example, with parameter 0, a desktop client and no stored
		// choice, the lookup falls back to "S" and the result is "xhtml5".
		int paramUtilizaTelaHtml5 = getParamUtilizaTelaHtml5();
		boolean disableHtml5 = html5IsDisable();

		if ((paramUtilizaTelaHtml5 == 1 || isMobile || onlyHtml5) && !disableHtml5)
			return "xhtml5";
		else {

			// Retorno da config de escolha da tela
			String html5ScreenChoiceConfig = getHtml5ScreenChoiceConfig(resourceID);

			// Verificação para evitar que no DS do workspace colocar uma tela que não tem
			// na lista
			if ((!isResourceIDOnHtml5Param(resourceID) && "N".equals(html5ScreenChoiceConfig)) || (disableHtml5))
				return "flex";
			else
				return "xhtml5";

		}

	}

	/**
	 * verifica se uma tela pode ser usada em HTML5
	 * 
	 * @param appName
	 * @return
	 */
	private boolean canUseAppInHtml5(String appName) {
		// An app is HTML5-capable when it is in the main set, or when it is in the beta set and
		// the beta parameter is 1.
		return (newHtml5ScreensPath.contains(appName) || (newHtml5ScreensPathBETA.contains(appName) && getParamUtilizaTelaHtml5Beta()));
	}

	/**
	 * Tests membership only, regardless of the beta parameter.
	 */
	private boolean isHtml5AppBeta(String appName) {
		return newHtml5ScreensPathBETA.contains(appName);
	}

	/**
	 * 
	 * @param bufOnclick
	 * @param resourceID : resourceID da tela
	 * @return onclick que considera a config ao independente se na lista ou não
	 */
	private String processHtml5Onclick(String bufOnclick, String resourceID, ItemMenu itemMenu) {

		// Tela utilizada
		String appName = bufOnclick.substring(0, bufOnclick.indexOf("."));
		
		// resourceID de extensões que podem ser executados dentro do onClick
		Boolean extensionUseHtml5 = isResourceIDOnHtml5Param(resourceID, "mge.core.ids.extensoes.html5");

		// Decides whether the URL opens Flex or HTML5 and which layout flags it carries. The app
		// name above is the text before the first dot, e.g. "/mgecom/Kardex" from
		// "/mgecom/Kardex.flex?x=1". There are three exits: the non-HTML5 or disabled path, the
		// empty app name, and the general case.
		int paramUtilizaTelaHtml5 = getParamUtilizaTelaHtml5();
		boolean html5Disable = html5IsDisable();

		// Para a tela de checkout de produtos da CentralNotasStack, o html5 é considerado desabilitado
		if(bufOnclick.indexOf("CentralNotasStack") > -1 && bufOnclick.indexOf("telaInicial=CheckoutProdutos") > -1)
			html5Disable = true;

		// The control id set by buildItemMenu or by a redirect takes precedence when reading the
		// user's layout choice.
		String resourdIDUse = itemMenu.controlResourceID != null ? itemMenu.controlResourceID : resourceID;

		// Retorno da config de escolha de tela
		String html5ScreenChoiceConfig = getHtml5ScreenChoiceConfig(resourdIDUse);

		// html5ScreenChoice is added whenever a value is found. With no stored row the lookup
		// falls back to "S", so the parameter then reads S.
		if (html5ScreenChoiceConfig != null)
			bufOnclick += (bufOnclick.indexOf("?") > -1 ? "&" : "?") + "html5ScreenChoice=" + StringUtils.getValueOrDefault(html5ScreenChoiceConfig, "N");

		// Htm5 selecionado pelo usuário
		boolean html5ScreenChoice = canUseAppInHtml5(appName) ? "S".equals(getHtml5ScreenChoiceConfig(resourdIDUse, "N")) : false;
		boolean isForcaTelaHTML5 ;
		
		
		/*
		 *  Caso a tela possua a opção de trocar de layout, então será aberto html5 ao invés de flex ou web
		 *
		 *  O extensionUseHtml5 identifica se a tela pode ser executada de Html5 no onClick
		 */
		if (!canUseAppInHtml5(appName) && !extensionUseHtml5 && !html5ScreenChoice || html5Disable) {
			// This branch is taken when the app has no HTML5 screen, the id is not an HTML5
			// extension and the user did not choose HTML5. It is also taken whenever HTML5 is
			// disabled, because && binds tighter than || and html5Disable alone is enough.
			isForcaTelaHTML5 = forcaTelaHTML5(resourceID);
			/*
			 * tela existe no flex --> Caso entrou na condição do if é pq não tem html5
			 * newHtml5ScreensPath -> Lista de telas que existem em html5 mas ainda pode ser escolhido flex
			 */

			if ((newHtml5ScreensPath.contains(appName) || newHtml5ScreensPathBETA.contains(appName)) && !html5Disable && !isForcaTelaHTML5) {
				// Apps that have an HTML5 screen but open in Flex here get the beta flags, so the
				// Flex screen can offer the switch. This is skipped when HTML5 is disabled or
				// forced.
				bufOnclick = addFlexInfo(bufOnclick, appName, resourceID);
			}
			// isExt tells the launcher whether the control is an extension, meaning a
			// dd.ControleTela row has CONTROLE X or Z.
			bufOnclick += (bufOnclick.indexOf("?") > -1 ? "&" : "?") + "isExt=" + (isExtensao(resourceID) ? "S" : "N");
			// Appends each CHOICES_KEYS entry for which the user has a saved value.
			bufOnclick = addChoicesConfig(bufOnclick, resourceID);
			
			//condição exceção para telas do flex que já existem no html, para instanciar somente o html
			if ( isForcaTelaHTML5 &&
					(newHtml5ScreensPath.contains(appName) || newHtml5ScreensPathBETA.contains(appName) ||
					"/mge/DynaformLauncher".equalsIgnoreCase(appName) || 
					"/mge/HierarchyDynaformLauncher".equalsIgnoreCase(appName))) {
				
				// When HTML5 is forced for an app with an HTML5 screen, or for the dynaform
				// launchers, ".flex" becomes ".xhtml5" even on this path.
				bufOnclick = buildBufOnclick(bufOnclick, appName, true);
				
				// A forced screen is not offered as beta, so betaApp=true is turned into false.
				if(bufOnclick.contains("&betaApp=true")) {
					bufOnclick = bufOnclick.replace("&betaApp=true", "&betaApp=false");
				}
				
				itemMenu.forcaHtml = true;
			}else {
				// forcaHtml records whether the URL was forced to HTML5.
				itemMenu.forcaHtml = false;
			}
			
			return bufOnclick;
		} else if (StringUtils.isEmpty(appName)) {
			// An onclick that starts with "." has an empty app name; only forcing changes its URL.
			isForcaTelaHTML5 = forcaTelaHTML5(resourceID);
			//condição exceção para telas que não possuem onClick, para forçar o html, salvar no html5PreferenceSelect de acordo com html5ScreenChoice;
			if (isForcaTelaHTML5) {
				
				// With a null app name, addNewLayoutInfo skips betaApp unless the URL still
				// contains ".flex"; in that case it reports false.
				bufOnclick = buildBufOnclick(bufOnclick, null, true); 

				if(bufOnclick.contains("&betaApp=true")) {
					bufOnclick = bufOnclick.replace("&betaApp=true", "&betaApp=false");
				}
				
				itemMenu.forcaHtml = true;
			} else {
				itemMenu.forcaHtml = false;
			}
			return bufOnclick;
		}

		// sempre será true se o host for mobile, ou sempre remotas na config, ou a tela
		// existir no parametro/atributo
		boolean isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent").toLowerCase());

		boolean useHtml5 = false;

		// Precedence: an HTML5 extension id comes first. Next come global parameter 1, a stored
		// "S", a mobile client or membership in the id list. Finally, with parameter 0 and an
		// HTML5-capable app, the stored choice decides.
		if(extensionUseHtml5) {// Para extensões forçar a escolha do usuário ser html5
			useHtml5 = true;
		}else if (paramUtilizaTelaHtml5 == 1 || "S".equals(html5ScreenChoiceConfig) || isMobile || isResourceIDOnHtml5Param(resourdIDUse)) {
			useHtml5 = true;
		} else if (paramUtilizaTelaHtml5 == 0 && canUseAppInHtml5(appName)) {
			// Only reached with a stored value other than "S", so this assigns false.
			useHtml5 = "S".equals(html5ScreenChoiceConfig);
		} else if (isResourceIDOnHtml5Param(resourdIDUse)) {
			useHtml5 = true;
		}

		bufOnclick = addChoicesConfig(bufOnclick, resourceID);

		// forcaTelaHTML5 reads the runtime parameters again here, and its result overrides the
		// user's choice.
		isForcaTelaHTML5 = forcaTelaHTML5(resourceID);
		
		//adicinar a opção mandar forcar para html5
		if (!isForcaTelaHTML5) {
			if (useHtml5) {
				// When HTML5 is chosen, ".flex" becomes ".xhtml5" and layout flags are added. When
				// it is not chosen but the app is capable, only the flags are added, with
				// newLayoutSupChoice=N, so the Flex URL can offer the new layout.
				bufOnclick = buildBufOnclick(bufOnclick, appName, useHtml5);
			} else if (canUseAppInHtml5(appName)) {
				bufOnclick = addNewLayoutInfo(bufOnclick, appName, useHtml5);
			}
			itemMenu.forcaHtml = false;
		}else {
			//condição exceção para telas do flex que já existem no html, para instanciar somente o html
			bufOnclick = buildBufOnclick(bufOnclick, appName, useHtml5);
			
			// Forced screens are never presented as beta.
			if(bufOnclick.contains("&betaApp=true")) {
				bufOnclick = bufOnclick.replace("&betaApp=true", "&betaApp=false");
			}
			
			itemMenu.forcaHtml = true;
		}

		return bufOnclick;
	}

	private String buildBufOnclick(String bufOnclick, String appName, boolean useHtml5) {
		// Replaces every ".flex" with ".xhtml5" before adding layout flags, so
		// "/mgecom/Kardex.flex?r=1" becomes "/mgecom/Kardex.xhtml5?r=1&changeLayout=...". A URL
		// without ".flex" only gains the flags.
		StringBuffer sb = new StringBuffer(bufOnclick.replace(".flex", ".xhtml5"));
		bufOnclick = sb.toString();
		bufOnclick = addNewLayoutInfo(bufOnclick, appName, useHtml5);
		
		return bufOnclick;
	}

	/**
	 * Combines three runtime flags. With FORCAHTML5 on, every screen is forced unless its own flag
	 * is on (opt-out). Otherwise, with FORCATELASHTML5 on, only screens whose own flag is on are
	 * forced (opt-in). With neither flag nothing is forced, and a missing or non-boolean parameter
	 * counts as false.
	 */
	private boolean forcaTelaHTML5(String resourceID) {
		boolean isForcaHtml5 = false;
		try {
			isForcaHtml5 = (Boolean) CoreRuntimeParameter.getInstance().getParameter("FORCAHTML5");
		} catch (Exception e) {
			isForcaHtml5 = false;
		}
		boolean isForcaHtml5TelasSelecionadas = false;
		try {
			isForcaHtml5TelasSelecionadas = (Boolean) CoreRuntimeParameter.getInstance().getParameter("FORCATELASHTML5");
		} catch (Exception e) {
			isForcaHtml5TelasSelecionadas = false;
		}
		boolean paramTela = false;
		try {
			paramTela = getParamTelaByResourceID(resourceID);
		} catch (Exception e) {
			paramTela = false;
		}
		
		if (isForcaHtml5){
			if(paramTela) {
				return false;
			}else {
				return true;
			}
		} else if(isForcaHtml5TelasSelecionadas){
			if(paramTela) {
				return true;
			}else {
				return false;
			}
		}
		return false;
	}

	// forçar html para telas selecionadas
	private boolean getParamTelaByResourceID(String resourceID) throws Exception{
		// The per-screen flag is named by the uppercase hex of FNVHash.hash32 of the resourceID.
		// Integer.toHexString writes the value unsigned without leading zeros, so a hash of
		// 0x00AB12CD gives "AB12CD". A missing flag makes the cast fail or unbox null, and
		// forcaTelaHTML5 treats that as false.
		String param = Integer.toHexString(FNVHash.hash32(resourceID)).toUpperCase();
		return (Boolean) CoreRuntimeParameter.getInstance().getParameter(param);
	}

	/**
	 * Returns "S" when the user's isFirstAccessHtml5 configuration is missing, unreadable, or has
	 * a root element without attributes. Returns "N" once the root carries any attribute.
	 */
	private String isFirstAccessHtml5() {

		try {
			DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { "isFirstAccessHtml5", "T", AuthenticationInfo.getCurrent().getUserID() });

			// CONFIG is read as a char array and parsed as XML text.
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) ((char[]) confVO.getProperty("CONFIG"))));
			Element root = doc.detachRootElement();

			if (root.getAttributes() == null || root.getAttributes().size() <= 0)
				return "S";
			else
				return "N";
		} catch (Exception e) {
			return "S";
		}
	}

	/**
	 * 
	 * @param resourceID
	 * @return - html5ScreenChoiceConfig: S , N ou null
	 */
	private String getHtml5ScreenChoiceConfig(String resourceID) {
		// A null default makes any failure fall back to "S".
		return getHtml5ScreenChoiceConfig(resourceID, null);
	}

	/**
	 * 
	 * @param resourceID
	 * @param defaultValue
	 * @return - html5ScreenChoiceConfig: S , N ou null
	 */
	private String getHtml5ScreenChoiceConfig(String resourceID, String defaultValue) {
		// Reads the user's saved layout choice for a screen. A suffix such as "_2" in
		// "br.x.Tela_2" is cut from the id and added to the key, giving control "br.x.Tela" and
		// key "newLayoutSupChoice_2". The user's own row is read only when
		// com.usuario.salva.layout.selecionado is true. Otherwise, or when that row is missing,
		// the row of user 0 serves as the shared default.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
		PersistentLocalEntity entity = null;
		String controleSufix = getResourceIDControle(resourceID);
		// String.replace removes every occurrence of the suffix text, not only the trailing one.
		resourceID = resourceID.replace(controleSufix, "");

		BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();

		try {
			// Side effect: this instance field keeps the last value read.
			naoSupSelectLayout = MGECoreParameter.getParameterAsBoolean("com.usuario.salva.layout.selecionado");

			Controle controle = getControleByID(resourceID);

			if (naoSupSelectLayout) {
				try {
					entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[] { controle.nuControle, "newLayoutSupChoice" + controleSufix, codusu });
				} catch (Exception e) {
					// Ingorado
				}
			}

			// With no row found, entity stays null and getValueObject throws, which the catch
			// turns into the default.
			if (entity == null)
				entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[] { controle.nuControle, "newLayoutSupChoice" + controleSufix, BigDecimal.valueOf(0) });

			DynamicVO vo = (DynamicVO) entity.getValueObject();

			// The stored value may be null, which callers treat as "no choice".
			return vo.asString("valor");
		} catch (Exception e) {
			// Any failure, including an unknown control, gives the caller's default or "S".
			return defaultValue != null ? defaultValue : "S";
		}
	}

	/**
	 * Retorna o sufixo de controle do resourceID
	 * 
	 * @param resourceID
	 * @return
	 */
	private String getResourceIDControle(String resourceID) {

		// The suffix runs from the first "_" to the end, unless "AD_" appears anywhere in the id.
		// For example, "br.x.Tela_ABC" gives "_ABC" and "br.x.AD_TELA_1" gives "".
		if (resourceID.indexOf("_") > -1 && resourceID.indexOf("AD_") == -1) {
			return resourceID.substring(resourceID.indexOf("_"), resourceID.length());
		}

		return "";
	}

	public ItensMenuResult getItensMenuDashboard(int limit, int offset) throws Exception {
		return getItensMenuDashboard(limit, offset, null);
	}

	/**
	 * categories keeps insertion order, so groups come out in the order findItensMenuV2 adds them:
	 * the most used item first, then categories as first met, then store groups.
	 */
	public static class CategoryMenuResult {
		LinkedHashMap<String, CategoryMenu> categories = new LinkedHashMap<String, CategoryMenu>();
		boolean hasMoreResult;

        public CategoryMenuResult() {
            categories = new LinkedHashMap<String, CategoryMenu>();
        }
	}

	public static class CategoryMenu {
		List<ItemMenu> itens = new ArrayList<ItemMenu>();
		String shortcut;
		
        public CategoryMenu() {
            itens = new ArrayList<ItemMenu>();
        }
		
		public CategoryMenu(String shortcut){
			this();
			this.shortcut = shortcut;
		}
	}

	/**
	 * Pages through the dashboard menu query. offset counts raw rows skipped before access and
	 * license filtering, not visible items. When limit accessible items are collected and another
	 * accessible row follows, hasMoreResult is set and reading stops. For example, with limit 2
	 * and offset 5, rows 1 to 5 are skipped, the next two accessible rows are added, and a third
	 * sets the flag.
	 */
	public ItensMenuResult getItensMenuDashboard(int limit, int offset, String search) throws Exception{
		ItensMenuResult result = new ItensMenuResult();
		// A limit of 0 means the default page size of 20.
		if(limit == 0) limit = 20; 
		
		NativeSql queItensMenuDashboard = new NativeSql(jdbc);
		queItensMenuDashboard.setReuseStatements(true);
		queItensMenuDashboard.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuDashboard.sql");
		if(jdbc.getDialect() == 1) {
			StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", queItensMenuDashboard.getSqlBuf());
			StringUtils.replaceString("TEMP.APELIDO", "SUBSTRING(TEMP.APELIDO, 1, 4000)", queItensMenuDashboard.getSqlBuf());
			StringUtils.replaceString("TEMP.FAVORITO", "SUBSTRING(TEMP.FAVORITO, 1, 4000)", queItensMenuDashboard.getSqlBuf());
		}
		queItensMenuDashboard.setNamedParameter("LOCALE", I18nManager.getStrLocale());
		queItensMenuDashboard.setNamedParameter("CODUSU",  this.codUsuLogado);
		// A non-null search enables the FILTRO SQL section and binds CRITERIO. Words split on
		// single whitespace characters are joined into one LIKE pattern, so "nota fiscal" gives
		// "%nota%fiscal%". Two spaces in a row produce "%%", which LIKE treats the same as one
		// "%".
		if(search != null){
			queItensMenuDashboard.removeSQLComment("FILTRO");
			
			// Each word becomes part of a "%word1%word2%" LIKE pattern
			String[] words = search.split("\\s");
			StringBuffer strCriterio = new StringBuffer();
			for(String word: words){
				word = word.trim();
				strCriterio.append((strCriterio.length() > 0) ? "%" : "");
				strCriterio.append(word);
			}
			
			strCriterio.insert(0, "%");
			strCriterio.append("%");
			queItensMenuDashboard.setNamedParameter("CRITERIO", strCriterio.toString());
		}

		ResultSet rsQueItensMenuDashboard = queItensMenuDashboard.executeQuery();
		int resultCounter = 0;
		int skip = offset;
		while(rsQueItensMenuDashboard.next()) {
			if(skip > 0) {
				skip--;
				continue;
			}
			
			Controle controle = this.buildControle(rsQueItensMenuDashboard, false);
			if(!this.hasAccess(controle)) continue;
			if(!hasLicenseAccess(controle)) continue;
			
			// The counter counts only accessible, licensed rows.
			resultCounter++;
			if(resultCounter > limit) {
				result.hasMoreResult = true;
				break;
			}
			
			// Each item gets its ancestor path, which costs one parent query per level.
			ParentPath path = getParentPath(controle.nuControle);
			ItemMenu itemMenu = buildItemMenu(controle, path.pathWithDescricao.toString());
			result.itens.add(itemMenu);
		}

		NativeSql.releaseResources(queItensMenuDashboard);
		JdbcUtils.closeResultSet(rsQueItensMenuDashboard);
		return result;
	}

	/**
	 * Opens its own JapeSession for the store preference and closes it in finally. Any error is
	 * printed and counts as false.
	 */
	private boolean isMostrarPacotesNabuscaAtivo() {
		JapeSession.SessionHandle hnd = null;
		boolean exibir = false;

		try {
			hnd = JapeSession.open();
			exibir = MeldariaStoreHelper.wantToSeePackagePlace();
			
		} catch (Exception e) {
			e.printStackTrace();
			return exibir;
		}  finally {
			 JapeSession.close(hnd);
		}
		
		return exibir;
	}

	/**
	 * A search with no limit, no parent filter and no category filter.
	 */
	public ItensMenuResult findItensMenu(String criterio) throws Exception{
		return this.findItensMenu(criterio, 0, null);
	}

	public ItensMenuResult findItensMenu(String criterio, int limit) throws Exception {
		return this.findItensMenu(criterio, limit, null);
	}

	public ItensMenuResult findItensMenu(String criterio, int limit, BigDecimal nuControlePai) throws Exception {
		return this.findItensMenu(criterio, limit, nuControlePai, null);
	}

	/**
	 * Searches the user's menu items by text. categoryShortcuts narrow resourceIDs by segment in
	 * SQL, nuControlePai keeps only items under that ancestor, and limit caps the list, with 0
	 * meaning no cap. Store packages come back as rows too and are kept only under the rules
	 * below.
	 */
	public ItensMenuResult findItensMenu(String criterio, int limit, BigDecimal nuControlePai, String[] categoryShortcuts) throws Exception {
		ItensMenuResult result = new ItensMenuResult();
		// Read once per search rather than once per row.
		Boolean mostrarPacotesAtivo = isMostrarPacotesNabuscaAtivo();

		NativeSql queFilterItensMenu = new NativeSql(jdbc);
		queFilterItensMenu.setReuseStatements(true);
		queFilterItensMenu.loadSql(this.getClass(), "WorkspaceHelper_queFilterItensMenu.sql");
		if(jdbc.getDialect() == 1) {
			StringUtils.replaceString("TEMP.APELIDO", "SUBSTRING(TEMP.APELIDO, 1, 4000)", queFilterItensMenu.getSqlBuf());
			StringUtils.replaceString("TEMP.ATALHO", "SUBSTRING(TEMP.ATALHO, 1, 4000)", queFilterItensMenu.getSqlBuf());
			StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", queFilterItensMenu.getSqlBuf());
		}
		
		// For example, {"con","cons"} fills CATEGORY_FILTER with "(TEMP.RESOURCEID LIKE '%.con.%'
		// OR TEMP.RESOURCEID LIKE '%.cons.%') AND". Each value is written into the SQL text as
		// given.
		if(categoryShortcuts != null && categoryShortcuts.length > 0){
			StringBuffer sqlCategories = new StringBuffer();
			
			for(String c: categoryShortcuts){
				// "out" becomes a conjunction of NOT LIKE clauses, one per categoriesMetaData key
				// (e.g. "TEMP.RESOURCEID NOT LIKE '%.cad.%' AND ..."), so it matches resources in
				// no known category. The clause order follows HashMap iteration, which does not
				// change the result.
				if(c.equals("out")) {
					// "Others" means not matching any known category
					StringBuffer sqlOthers = new StringBuffer();
					for(String categoryKey: categoriesMetaData.keySet()){
						sqlOthers.append((sqlOthers.length() > 0) ? " AND " : "");
						sqlOthers.append("TEMP.RESOURCEID NOT LIKE '%.").append(categoryKey).append(".%'");
					}
					
					sqlCategories.append((sqlCategories.length() > 0) ? " OR " : "");
					sqlCategories.append(" ( ").append(sqlOthers).append(") ");
				} else {
					sqlCategories.append((sqlCategories.length() > 0) ? " OR " : "");
					sqlCategories.append("TEMP.RESOURCEID LIKE '%.").append(c).append(".%'");
				}
				
			}
			
			sqlCategories.insert(0, "(");
			sqlCategories.append(") AND");
			queFilterItensMenu.replaceSQLComment("CATEGORY_FILTER", sqlCategories.toString());
		}

		if(accessMode){
			// In access mode the REMOVE_INTERNACINALIZACAO section becomes " PCT.NUCONTROLE IS
			// NULL AND "; otherwise the ACCESS_ONLY section is removed. The SQL file defines what
			// each section holds.
			queFilterItensMenu.replaceSQLComment("REMOVE_INTERNACINALIZACAO", " PCT.NUCONTROLE IS NULL AND ");
		} else {
			queFilterItensMenu.removeSQLComment("ACCESS_ONLY");
		}

		// Same pattern as getItensMenuDashboard: "pedido venda" gives "%pedido%venda%", and an
		// empty criterio gives "%%", which matches anything.
		String[] words = criterio.split("\\s");
		StringBuffer strCriterio = new StringBuffer();
		for(String word: words){
			word = word.trim();
			strCriterio.append((strCriterio.length() > 0) ? "%" : "");
			strCriterio.append(word);
		}
		
		strCriterio.insert(0, "%");
		strCriterio.append("%");
		queFilterItensMenu.setNamedParameter("CRITERIO", strCriterio.toString());
		queFilterItensMenu.setNamedParameter("LOCALE", I18nManager.getStrLocale());
		queFilterItensMenu.setNamedParameter("CODUSU",  this.codUsuLogado);
		// The statistics start date is today minus 15 days, the same window contabilizarAbertura
		// uses for QTDPERIODO.
		queFilterItensMenu.setNamedParameter("DTINICESTATISTICA", new Timestamp(TimeUtils.add(TimeUtils.getToday(), (-15), Calendar.DATE)) );
		
		ResultSet rsQueFilterItensMenu = queFilterItensMenu.executeQuery();
		int auxPacotesEncontrados = 0;
		// Installed package keys are loaded once, before the loop.
		List<String> chavesPacotesInstalados = this.chavesPacotesInstaladosStore();
		String tipoAddons = "Add-on";
		while(rsQueFilterItensMenu.next()) {
			String nomePacote = null;
			// Some result rows lack NOMEPACOTE. The failure is ignored and the row is treated as a
			// normal menu item.
			try {
				nomePacote = rsQueFilterItensMenu.getString("NOMEPACOTE");
			} catch (Exception e) {
			}
			if(nomePacote != null) {
				String tipoPacote = rsQueFilterItensMenu.getString("TIPOPACOTE");
				String idPacote = rsQueFilterItensMenu.getString("IDPACOTE");
				// Stored before buildItemMenu so that call replaces the description, nickname and
				// path with the package data.
				pacoteStoreMap.put(rsQueFilterItensMenu.getString("NUCONTROLE"), new String[]{nomePacote, tipoPacote, idPacote });
			}
			Controle controle = this.buildControle(rsQueFilterItensMenu, false);
			if(!this.hasAccess(controle)) continue;
			if(!hasLicenseAccess(controle)) continue;
			
			ParentPath path = getParentPath(controle.nuControle);
			// Items under an invisible or inactive ancestor are dropped. When nuControlePai is
			// given, items whose path does not pass through it are dropped too.
			if(!path.visivel || !path.ativo ) continue;
			if(nuControlePai != null && !path.pathWidthNuControles.contains(nuControlePai)) continue;
			
			ItemMenu itemMenu = buildItemMenu(controle, path.pathWithDescricao.toString());
			if(nomePacote != null){
				// Installed packages are never added, because package rows enter the list only
				// through the branch below, which requires them to be not installed.
				boolean pacoteInstalado = chavesPacotesInstalados.contains(rsQueFilterItensMenu.getString("CHAVEPACOTE"));
				if(mostrarPacotesAtivo && !pacoteInstalado){
					String tipoPacote = rsQueFilterItensMenu.getString("TIPOPACOTE");
					Boolean isHomologado = rsQueFilterItensMenu.getBoolean("PACOTEHOMOLOGADO");
					// A package row is shown only when store display is on, the package is
					// homologated and its type is one of the six listed. At most three are added
					// when limit is positive, with no cap when limit is 0, while
					// auxPacotesEncontrados counts every eligible one.
					if(isHomologado && tipoPacote != null &&  (tipoPacote.equalsIgnoreCase("DASHBOARD") || 
						tipoPacote.equalsIgnoreCase("RELATORIO_IREPORT") || tipoPacote.equalsIgnoreCase("TELAS_ADICIONAIS") || 
						tipoPacote.equalsIgnoreCase("EXTENSAO") || tipoPacote.equalsIgnoreCase("EDIS") || 
						tipoPacote.equalsIgnoreCase("PACOTE_DO_MES")) ){
						if(limit == 0 || auxPacotesEncontrados < 3){
							if("EXTENSAO".equalsIgnoreCase(tipoPacote) || "PACOTE_DO_MES".equalsIgnoreCase(tipoPacote)) {
								String replaceString = tipoPacote.equalsIgnoreCase("EXTENSAO") ? "Extensao" : "Pacote_do_mes"; 
								// buildItemMenu wrote the type with its first letter capitalized,
								// so a path ending "» Extensao" or "» Pacote_do_mes" ends in "»
								// Add-on" instead.
								itemMenu.path = itemMenu.path.replace(replaceString, tipoAddons);
							}
							result.itens.add(itemMenu);
							
						}
						auxPacotesEncontrados++;
					}
				} 
				
			}
			
			if(nomePacote == null) {
				result.itens.add(itemMenu);
			}
			
			// More eligible packages than the limit also signals more results, without stopping
			// the loop.
			if(limit > 0 && auxPacotesEncontrados > limit) result.hasMoreResult = true;
			
			// The loop stops as soon as the list holds exactly limit items.
			if(limit > 0 && result.itens.size() == limit){
				result.hasMoreResult = true;
				break;
			}
			
			// Clears this row's package data before the next row; rows that leave early through
			// continue skip this step.
			pacoteStoreMap.clear();
		}

		NativeSql.releaseResources(queFilterItensMenu);
		JdbcUtils.closeResultSet(rsQueFilterItensMenu);
		return result;
	}

	/**
	 * Returns the keys of packages with STATUS 'S' in TSSHIS. The query runs through an in-memory
	 * dataset named after this class and registered to observe TSSHIS, and the filter accepts
	 * every row. Any error is rethrown through MGEModelException.throwMe, and the session opened
	 * here is closed in finally.
	 */
	public List<String> chavesPacotesInstaladosStore() throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		List<String> pacotesInstalados = new ArrayList<String>();
		
		try {
			hnd = JapeSession.open();
			
			String chave = WorkspaceHelper.class.getName() + "chavesPacotesInstaladosStore.cache";

			InMemoryDataSet mds = InMemoryDataSet.getDataSet(chave, jdbc, new InMemoryDataSet.DatasetPreparer(){

				@Override
				public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
					sql.appendSql("SELECT CHAVESS FROM TSSHIS WHERE STATUS = 'S'");
					ds.addObservingTable("TSSHIS");
				}
			});
			
			InMemoryDataSet.Query q = mds.query();
			
			ResultSet rs = q.filter(new InMemoryDataSet.FilterAfter() {
				@Override
				public boolean aceptRow(InMemoryDataSet.Filter.Row r){
					return true;
				}

				@Override
				public void afterFilter(List<Object[]> filteredRows, InMemoryDataSet ds) {}
			}).exec();
			
			while(rs.next()){
				pacotesInstalados.add(rs.getString("CHAVESS"));
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return pacotesInstalados;
	}

	/**
	 * Search with category grouping. A leading shortcut such as "rel: vendas" sets the categories
	 * to {"rel","rfe"} and leaves " vendas" as the search text. The first non-store result becomes
	 * the single "Mais utilizada" group, the rest are grouped by the category segment of their
	 * resourceID, and store entries are grouped separately and appended last.
	 */
	public CategoryMenuResult findItensMenuV2(String criterio, int limit, BigDecimal nuControlePai) throws Exception{
		Matcher matcherShortcut = patternCategoryShortcut.matcher(criterio);
		String[] categoryShortcuts = null;
		LinkedHashMap<String, CategoryMenu> linkedStoreCategory = new LinkedHashMap<String, CategoryMenu>();
		
		if(matcherShortcut.find()){
			// Removes the matched prefix text, e.g. "rel:". The lookup cannot miss, because the
			// pattern admits only keys present in categoriesShortcutMap.
			criterio = criterio.replace(matcherShortcut.group(), "");
			categoryShortcuts = categoriesShortcutMap.get(matcherShortcut.group(1).toLowerCase());
		}	
		
		ItensMenuResult itemMenuResult = this.findItensMenu(criterio, limit, nuControlePai, categoryShortcuts);
		CategoryMenuResult result = new CategoryMenuResult();
		
		// No results gives an empty map with hasMoreResult false.
		if(itemMenuResult.itens.size() == 0) return result;

		CategoryMenuMetadata catMenMaisUtilizadosMetadata = categoriesMetaData.get("maisUti"); 
		CategoryMenu catMenuMaisUtilizado = new CategoryMenu();
		
		ItemMenu itemMaisUtilizado = null;
		
		// The most used item is the first one that does not come from the store
		int indexOfMaisUtilizadoIgnoreStore = 0;
		
		// A path containing "Place" marks a store entry. If every item is one, the index stays 0
		// and the first item is used anyway.
		for(int i = 0; i < itemMenuResult.itens.size(); i++){
			String path = itemMenuResult.itens.get(i).path;
			if(!path.contains("Place")) {
				indexOfMaisUtilizadoIgnoreStore = i;
				break;
			}
		}

		// Removed from the list so it is not grouped a second time below.
		itemMaisUtilizado = itemMenuResult.itens.remove(indexOfMaisUtilizadoIgnoreStore);
		result.hasMoreResult = itemMenuResult.hasMoreResult;
		
		catMenuMaisUtilizado.itens.add(itemMaisUtilizado);
		result.categories.put(catMenMaisUtilizadosMetadata.descricao, catMenuMaisUtilizado);
		int auxItensIterados = 0;
		
		// For example, "br.x.cons.Produtos" goes to "Consultas", "br.x.Tela" with no category
		// segment goes to "Outros", and an id containing "----" goes to the store group kept
		// aside.
		for(ItemMenu itemMenu: itemMenuResult.itens) {
			Matcher matcher = patternCategoryMenu.matcher(itemMenu.getResourceID());
			Matcher matcherStore = patternStore.matcher(itemMenu.getResourceID());
			String categoryKey = null;
			auxItensIterados++;
			if(matcherStore.find()) {
				categoryKey = "----";
			}
			
			CategoryMenuMetadata catMetadata = null;
			
			
			// categoryKey is still null for non-store items, so this lookup returns null and the
			// else branch looks the metadata up again.
			catMetadata = categoriesMetaData.get(categoryKey);
			
			if(categoryKey != null) {
				if(!linkedStoreCategory.containsKey(catMetadata.descricao)){
					linkedStoreCategory.put(catMetadata.descricao, new CategoryMenu(catMetadata.shortcut));
					linkedStoreCategory.get(catMetadata.descricao).itens.add(itemMenu);
				} else {
					linkedStoreCategory.get(catMetadata.descricao).itens.add(itemMenu);
				}
			} else {
				// "outros" is used when no known segment is found.
				categoryKey = (matcher.find()) ? matcher.group(1) : "outros";
				catMetadata = categoriesMetaData.get(categoryKey);

				if(!result.categories.containsKey(catMetadata.descricao)){
					result.categories.put(catMetadata.descricao, new CategoryMenu(catMetadata.shortcut));
				}
				result.categories.get(catMetadata.descricao).itens.add(itemMenu);
			}
			
			
			// Store categories are appended after all other categories
			if(auxItensIterados == itemMenuResult.itens.size()){
				// On the last item the store groups are appended, which keeps them after every
				// normal category.
				if(!linkedStoreCategory.isEmpty()){
					result.categories.putAll(linkedStoreCategory);
				}
			}
			
		}
		
		return result;
	}

	public ParentPath getParentPath(BigDecimal controleID) throws Exception {
		// Finds the control's parent and, if it is active, walks up through resolveParentPath.
		// Parent links are scanned until the first active one, and inactive ones before it only
		// mark the path inactive. For example, rows (10,'N'), (20,'S') give parent 20 and an
		// active path; a single row (10,'N') gives an inactive path with no descriptions; no rows
		// give an empty active path.
		queLigacaoPaiItem.setNamedParameter("NUCONTROLEFILHO", controleID);
		ResultSet rsQueLigacaoPaiItem = queLigacaoPaiItem.executeQuery();
		ParentPath parentPath = new ParentPath();
		
		BigDecimal controlePaiID = null;
		boolean achouPaiAtivo = false;
		// next() runs before the flag test, so after an active parent is found one more row is
		// advanced past and then the loop ends. controlePaiID keeps the active parent.
		while(rsQueLigacaoPaiItem.next() && !achouPaiAtivo) {
			controlePaiID = rsQueLigacaoPaiItem.getBigDecimal("NUCONTROLE");
			if("N".equals(rsQueLigacaoPaiItem.getString("ATIVO"))){
				parentPath.ativo = false;
			} else {
				achouPaiAtivo = true;
				parentPath.ativo = true;
			}
		}
		
		// The shared statement's result set is closed before resolveParentPath runs the same
		// statement again with a new parameter.
		rsQueLigacaoPaiItem.close();
		
		if(controlePaiID != null && parentPath.ativo){
			resolveParentPath(controlePaiID, parentPath, 0);
		}
		
		return parentPath;
	}

	/**
	 * Adds ancestors from the top down: each call climbs first and appends its own control on the
	 * way back. contador starts at 0 and recursion continues while it is at most 10, so at most
	 * twelve levels are added. A control that cannot be loaded is reported and ends the climb at
	 * that level without being added.
	 */
	private void resolveParentPath(BigDecimal controleID, ParentPath path, int contador) throws Exception {
		Controle controle = getControle(controleID);
		if(controle == null){
			System.out.println("[WorkspaceHelper] N\u00e3o foi poss\u00edvel encontrar o controle " + controleID);
			return;
		}

		// Each level overwrites visivel, so the highest loaded ancestor decides the final value.
		path.visivel = controle.visivel; 
		
		queLigacaoPaiItem.setNamedParameter("NUCONTROLEFILHO", controleID);
		ResultSet rsQueLigacaoPaiItem = queLigacaoPaiItem.executeQuery();

		BigDecimal controlePaiID = null;
		boolean achouPaiAtivo = false;
		while(rsQueLigacaoPaiItem.next() && !achouPaiAtivo) {
			controlePaiID = rsQueLigacaoPaiItem.getBigDecimal("NUCONTROLE");
			if("N".equals(rsQueLigacaoPaiItem.getString("ATIVO"))){
				path.ativo = false;
			} else {
				path.ativo = true;
				achouPaiAtivo = true;
			}

		}

		// Closed before recursing for the same reason as in getParentPath.
		rsQueLigacaoPaiItem.close();
		
		// Recursion depth is limited to guard against cyclic hierarchies
		if(controlePaiID != null && path.ativo && contador <= 10) {
			contador++;
			this.resolveParentPath(controlePaiID, path, contador);
		}

		path.add(controle);
	}

	/**
	 * Applies these rules in order: showMenu "false" hides the control, and "acessOnly" hides it
	 * outside access mode. The password-change screen is hidden for B2B users, and a control with
	 * an onclick but no resourceID is hidden. Finally, a paramMenuAtivo SQL that returns no rows
	 * hides the control.
	 */
	private boolean isControleVisivel(Controle controle) throws Exception{
		String showMenu = controle.propriedades.get("showMenu");
		if("false".equalsIgnoreCase(showMenu)) return false;
		if(!accessMode && "acessOnly".equalsIgnoreCase(showMenu)) return false;

		String resourceID = controle.propriedades.get("resourceID");
		if("br.com.meldaria.core.menu.alteraSenha".equals(resourceID) && isB2B) return false;

		if(controle.onclick != null && resourceID == null) return false;
		
		// paramMenuAtivo holds SQL text that is run as written; a single returned row is enough to
		// show the control.
		String paramMenuAtivo = controle.propriedades.get("paramMenuAtivo");
		if(paramMenuAtivo != null){
			NativeSql queParamMenuAtivo = new NativeSql(jdbc);
			queParamMenuAtivo.appendSql(paramMenuAtivo);
			ResultSet rsParamMenuAtivo = queParamMenuAtivo.executeQuery();
			
			if(!rsParamMenuAtivo.next()) return false;
			NativeSql.releaseResources(queParamMenuAtivo);
			JdbcUtils.closeResultSet(rsParamMenuAtivo);
		}
		
		return true;
	}

	private boolean hasAccess(Controle controle) throws Exception{
		return this.hasAccess(controle, true);
	}

	/**
	 * Access mode accepts anything, and null is refused. The permission resource is
	 * resourceIDAcessos when present, else resourceID, checked together with legacyResourceID; a
	 * control with neither id skips the permission check. B2B-only items need a B2B user. With
	 * validateVisibility, an invisible control passes only when it can be launched by primary key.
	 */
	public boolean hasAccess(Controle controle,  boolean validateVisibility) throws Exception {
		if (accessMode) {
			return true;
		}                                                        

		if (controle == null) {
			return false;
		}

		
		String resourceID = controle.propriedades.get("resourceID");
		String resourceIDAcessos = controle.propriedades.get("resourceIDAcessos");
		String legacyResourceID = StringUtils.getNullAsEmpty(controle.propriedades.get("legacyResourceID"));
		
		if (resourceIDAcessos != null) {
			resourceID = resourceIDAcessos;
		}
		
		if (resourceID != null) {
			MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsuLogado, legacyResourceID);
			// freeAuthorization "true" lets the control pass whatever the user's permissions are.
			if (!"true".equals(controle.propriedades.get("freeAuthorization"))) {
				if (!resourceAuth.hasAnyAuthorization()) {
					return false;
				}
			}
			
		}
		
		
		if ("true".equals(controle.propriedades.get("menub2b"))) {
			if (!isB2B) {
				return false;
			}
		}

		if (validateVisibility) {
			if (!controle.visivel) {
				if (!controle.canLaunchByPk) {
					return false;
				}
			}
		} 

		return true;
	}

	/**
	 * Result of scanning a folder: no child links at all, children that exist but none reachable,
	 * or at least one reachable child.
	 */
	private enum ChildrenAccess {
		NO_CHILDREN(false),
		NO_ACCESS(false),
		OK(true);
		
		boolean ok;
		ChildrenAccess(boolean ok) {
			this.ok = ok;
		}
		
		boolean isOk() {
			return ok;
		}
	}

	/**
	 * Depth-first search for one reachable child. A child with an onclick counts when it is
	 * licensed and accessible, and a folder child is searched recursively. The first success
	 * returns OK at once, and children whose control cannot be loaded are skipped.
	 */
	private ChildrenAccess getChildAcess(BigDecimal nuControlePai) throws Exception {
		queLigacaoItens.setNamedParameter("NUCONTROLEPAI", nuControlePai);
		ResultSet rsQueLigacaoitens = queLigacaoItens.executeQuery();
		Collection<BigDecimal> controlesFilhos = new ArrayList<>();
		while (rsQueLigacaoitens.next()) {
			controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
		}
		// Child numbers are collected and the result set closed before recursing, because the
		// recursive call reuses queLigacaoItens.
		rsQueLigacaoitens.close();
		for (BigDecimal nuControleFilho : controlesFilhos) {
			Controle controleFilho = getControle(nuControleFilho);
			if (controleFilho == null) {
				continue;
			}
			if (controleFilho.onclick != null) {
				if (hasLicenseAccess(controleFilho) && hasAccess(controleFilho)) {
					return ChildrenAccess.OK;
				}
			} else {
				ChildrenAccess childAccess = getChildAcess(controleFilho.nuControle);
				if (childAccess.isOk()) {
					return childAccess;
				}
			}
		}
		// NO_ACCESS also covers the case where links existed but none of their controls could be
		// loaded.
		if (controlesFilhos.isEmpty()) {
			return ChildrenAccess.NO_CHILDREN;
		}
		return ChildrenAccess.NO_ACCESS;
	}

	/**
	 * Flattens every reachable leaf under the module into one list, sorted by description.
	 */
	public List<ItemMenu> getItensMenu(BigDecimal moduleID) throws Exception {
		List<ItemMenu> itensMenu = resolveItensMenu(moduleID, null);
		Collections.sort(itensMenu, new Comparator<ItemMenu>() {
			@Override
			public int compare(ItemMenu arg0, ItemMenu arg1) {
				return arg0.descricao.compareTo(arg1.descricao);
			}
		});
		return itensMenu;
	}

	/**
	 * Returns up to five most used items of the module's context for the user. Ids that do not
	 * resolve (no access, hidden or unlicensed) and the store id "----" are skipped, so fewer than
	 * five may come back.
	 */
	public List<ItemMenu> getItensMenuMaisUtilizadosPorModulo(BigDecimal moduleID) throws Exception {

		List<ItemMenu> topList = new ArrayList<>();
		
		Controle controle = getControle(moduleID);
		String contexto = controle.propriedades.get("contexto");
		
		NativeSql queTopItemMenu = new NativeSql(jdbc);
		queTopItemMenu.setReuseStatements(true);
		queTopItemMenu.loadSql(this.getClass(), "WorkspaceHelper_queTopItemMenuByModule.sql");
		queTopItemMenu.setMaxRows(5);
		queTopItemMenu.setNamedParameter("CONTEXTO", contexto);
		queTopItemMenu.setNamedParameter("CODUSU", codUsuLogado);
		// Dialect 1 wraps three value columns in SUBSTRING(..., 1, 4000).
		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("PCO1.VALOR", "SUBSTRING(PCO1.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
			StringUtils.replaceString("PCO2.VALOR", "SUBSTRING(PCO2.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
			StringUtils.replaceString("PCO3.VALOR", "SUBSTRING(PCO3.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
		}
		ResultSet rsQueTopItemMenu = queTopItemMenu.executeQuery();
		while (rsQueTopItemMenu.next()) {
			String resourceID = rsQueTopItemMenu.getString("RESOURCEID");
			
			ItemMenu item = resolveItemMenuByID(resourceID);
			if (item != null) {
				if (!resourceID.equals("----")) {
					topList.add(item);
				}
			}
		}
		NativeSql.releaseResources(queTopItemMenu);
		JdbcUtils.closeResultSet(rsQueTopItemMenu);
		return topList;
	}

	/**
	 * Returns up to ten recently opened items, filtered like the most used list.
	 */
	public List<ItemMenu> getItensMenuAbertosRecente() throws Exception {
		List<ItemMenu> recenteItemMenuList = new ArrayList<>();
		NativeSql queItemMenuAbertosRecente = new NativeSql(jdbc);
		queItemMenuAbertosRecente.setReuseStatements(true);
		queItemMenuAbertosRecente.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuAbertosRecente.sql");
		queItemMenuAbertosRecente.setMaxRows(10);
		queItemMenuAbertosRecente.setNamedParameter("CODUSU", codUsuLogado);
		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("PCO1.VALOR", "SUBSTRING(PCO1.VALOR, 1, 4000)", queItemMenuAbertosRecente.getSqlBuf());
			StringUtils.replaceString("PCO2.VALOR", "SUBSTRING(PCO2.VALOR, 1, 4000)", queItemMenuAbertosRecente.getSqlBuf());
		}
		ResultSet rsQueItemMenuRecentes = queItemMenuAbertosRecente.executeQuery();

		while (rsQueItemMenuRecentes.next()) {
			String resourceID = rsQueItemMenuRecentes.getString("RESOURCEID");
			
			ItemMenu item = resolveItemMenuByID(resourceID);
			if (item != null) {
				if (!resourceID.equals("----")) {
					recenteItemMenuList.add(item);
				}
			}
		}
		NativeSql.releaseResources(queItemMenuAbertosRecente);
		JdbcUtils.closeResultSet(rsQueItemMenuRecentes);
		return recenteItemMenuList;
	}

	/**
	 * Returns up to ten most used items across all modules, filtered the same way.
	 */
	public List<ItemMenu> getItensMenuMaisUtilizados() throws Exception {

		List<ItemMenu> topList = new ArrayList<>();
		NativeSql queTopItemMenu = new NativeSql(jdbc);
		queTopItemMenu.setReuseStatements(true);
		queTopItemMenu.loadSql(this.getClass(), "WorkspaceHelper_queTopItemMenu.sql");
		queTopItemMenu.setMaxRows(10);
		queTopItemMenu.setNamedParameter("CODUSU", codUsuLogado);
		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("PCO1.VALOR", "SUBSTRING(PCO1.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
			StringUtils.replaceString("PCO2.VALOR", "SUBSTRING(PCO2.VALOR, 1, 4000)", queTopItemMenu.getSqlBuf());
		}
		ResultSet rsQueTopItemMenu = queTopItemMenu.executeQuery();

		while (rsQueTopItemMenu.next()) {
			String resourceID = rsQueTopItemMenu.getString("RESOURCEID");
			
			ItemMenu item = resolveItemMenuByID(resourceID);
			if (item != null) {
				if (!resourceID.equals("----")) {
					topList.add(item);
				}
			}
		}
		NativeSql.releaseResources(queTopItemMenu);
		rsQueTopItemMenu.close();
		return topList;
	}

	/**
	 * Recursive walk. A control with child links is a folder whose description extends the path
	 * (root "Vendas", then "Vendas » Pedidos"). A control without links becomes an item carrying
	 * its folders' path. Controls failing hasAccess or hasLicenseAccess are cut together with
	 * their subtree, and items without an onclick are dropped.
	 */
	private List<ItemMenu> resolveItensMenu(BigDecimal controleID, String path) throws Exception {
		List<ItemMenu> itensMenu = new ArrayList<>();
		Controle controle = getControle(controleID);
		if (!hasAccess(controle)) {
			return itensMenu;
		}
		if (!hasLicenseAccess(controle)) {
			return itensMenu;
		}

		
		queLigacaoItens.setNamedParameter("NUCONTROLEPAI", controle.nuControle);
		ResultSet rsQueLigacaoitens = queLigacaoItens.executeQuery();
		Collection<BigDecimal> controlesFilhos = new ArrayList<>();
		while (rsQueLigacaoitens.next()) {
			controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
		}
		// Closed before recursing because the recursive call reuses queLigacaoItens.
		rsQueLigacaoitens.close();
		if (!controlesFilhos.isEmpty()) {
			path = (path == null ? controle.descricao : path + " » "+controle.descricao);
			for (BigDecimal controleFilho : controlesFilhos) {
				itensMenu.addAll(resolveItensMenu(controleFilho, path));
			}
		} else {

			ItemMenu itemMenu = buildItemMenu(controle, path);
			if (itemMenu.onclick != null) {
				itensMenu.add(itemMenu);
			}
		}
		return itensMenu;
	}

	private ItemMenu buildItemMenu(Controle controle) throws Exception {
		return buildItemMenu(controle, null);
	}

	/**
	 * Copies the control into an ItemMenu and derives its launch URL, so the order of steps
	 * matters. resourceID, entityName and the launcher type feed mountPersonalizationData.
	 * controlResourceID, path and onclick are set before processOnclick reads them. Store package
	 * data then overrides the description and path, and keys, icon and the LGPD and compliance
	 * banners come last.
	 */
	public ItemMenu buildItemMenu(Controle controle, String path) throws Exception {
		ItemMenu itemMenu = new ItemMenu();
		itemMenu.id = controle.nuControle;
		// A launcher id wins; the control's own resourceID is used only when the launcher id is
		// missing or empty.
		itemMenu.resourceID = controle.propriedades.get("resourceIDLancador");
		itemMenu.resourceIDReferencia = controle.propriedades.get("resourceIDReferencia"); 
		
		// Holds "S" or "N" from resolveHasChildren.
		itemMenu.temFilhos = resolveHasChildren(controle);
		itemMenu.iconType = controle.propriedades.containsKey("iconType") ? controle.propriedades.get("iconType") : null;
		
		String tipoLancador = StringUtils.getEmptyAsNull(controle.propriedades.get("tipoLancador"));
		// "VT" marks a screen variation, which processOnclick converts to a dynaform link.
		itemMenu.variacaoDeTela = "VT".equals(tipoLancador);
		
		itemMenu.adicional = controle.adicional;
		itemMenu.controle = controle.controle;
		
		itemMenu.descricao = controle.descricao;
		itemMenu.descricaoOrig = controle.descricaoOriginal;
		
		if (StringUtils.isEmpty(itemMenu.resourceID)) {
			itemMenu.resourceID = controle.propriedades.get("resourceID");
		}
		itemMenu.entityName = controle.propriedades.get("entityName");
		
		mountPersonalizationData(controle, itemMenu, tipoLancador);
		
		// Set equal to resourceID before processOnclick, so items built here never get
		// workspaceResourceID.
		itemMenu.controlResourceID = itemMenu.resourceID;
		itemMenu.visivel = controle.visivel;
		
		itemMenu.contexto = controle.propriedades.get("contexto");
		
		// The user's nickname and favorite flag come from the user's configurations.
		itemMenu.apelido = controle.configuracoes.get("apelido");
		itemMenu.favorito = "S".equals(controle.configuracoes.get("favorito"));
		
		itemMenu.path = path;
		itemMenu.onclick = controle.onclick;
		itemMenu.onlyHtml5 = "true".equals(controle.propriedades.get("onlyHtml5"));
		// onclick first holds the raw expression, then the processed URL.
		itemMenu.onclick = processOnclick(itemMenu);
		String nuControl = controle.nuControle.toString();
		// A store package entry replaces the description, nickname and path set above. Index 0 is
		// the name, 1 the type and 2 the package id. A type such as "APLICATIVO" becomes
		// "Aplicativo", giving the path "Meldaria Place » Aplicativo". A non-null type needs at
		// least one character.
		if (pacoteStoreMap.containsKey(nuControl)) {
			itemMenu.apelido = pacoteStoreMap.get(nuControl)[0];
			itemMenu.descricao = pacoteStoreMap.get(nuControl)[0];		
			itemMenu.idPacote = pacoteStoreMap.get(nuControl)[2];
			
			String tipo = "";
			if (pacoteStoreMap.get(nuControl)[1] != null) {
				tipo = pacoteStoreMap.get(nuControl)[1].toLowerCase();
				String primeiraLetra = Character.toString(tipo.charAt(0)).toUpperCase();
				tipo = primeiraLetra + tipo.substring(1);
			}
			String caminho = "Meldaria Place » "+ tipo;
			itemMenu.path = caminho;
		}
		
		if (itemMenu.resourceID != null) {
			// Keys are loaded only on request, since each item costs an entity lookup.
			if (loadPksItemsMenu) {
				itemMenu.camposPk = processCamposPk(itemMenu);
			}
		}
		
		itemMenu.iconURL = controle.getPropriedade("icon-info");
		itemMenu.contemVazamentoDeDados = "true".equals(controle.getPropriedade("contemVazamentoDeDados"));
		// The LGPD flag is set just above so that processMensagemLgpd sees it.
		processMensagemLgpd(itemMenu);
		processRegNaoIdentificados(itemMenu);
		return itemMenu;
	}

	private void mountPersonalizationData(Controle controle, ItemMenu itemMenu, String tipoLancador) throws Exception {
		// showInfoTelaPersonalizada holds for additional controls, or for "X" controls whose
		// onclick is not an embedded module, when the launcher type is empty or one of TA, DB or
		// RP. temPersonalizacao is computed for items with an entityName or with a resourceID
		// containing ".nuDsb.", running the customization queries for each one.
		if (controle.adicional || ("X".equals(controle.controle) && !CustomizationHelper.isEmbeddedModule(controle.onclick))) {
			if (controle.adicional || "X".equals(controle.controle)) {
				itemMenu.showInfoTelaPersonalizada = StringUtils.isEmpty(tipoLancador) || Arrays.asList("TA", "DB", "RP").contains(tipoLancador);
			}
		}
		
		if (StringUtils.isNotEmpty(itemMenu.entityName) || 
				(StringUtils.isNotEmpty(itemMenu.resourceID) && itemMenu.resourceID.contains(".nuDsb.")) ) {
			itemMenu.temPersonalizacao = hasCustomization(itemMenu.entityName, itemMenu.resourceID);
		}	
		
	}

	public boolean hasCustomization(String entityName, String resourceID) throws Exception {
		JsonObject customization = WorkspaceHelper.getCustomization(jdbc, entityName, resourceID);	
		// total is stored as a string and parsed back here.
		return customization.get("total").getAsInt() > 0;
	}

	/**
	 * Collects the customizations shown for a screen. For an entity it gathers the action buttons
	 * and event listeners that apply to the resourceID, plus additional fields, with tipo "TA".
	 * Otherwise it gathers the gadgets of the dashboard named in the resourceID, with tipo "DB". A
	 * failure is printed, and whatever was collected before it is still returned with its count.
	 */
	public static JsonObject getCustomization(JdbcWrapper jdbc, String entityName, String resourceID) throws Exception {
		JsonObject response = new JsonObject();
		JsonArray result = new JsonArray();
		
		try {
			if (StringUtils.isNotEmpty(entityName)) {
				result.addAll(WorkspaceHelper.getInfoActionButton(jdbc, entityName, resourceID));
				result.addAll(WorkspaceHelper.getInfoEventListener(jdbc, entityName, resourceID));
				result.addAll(WorkspaceHelper.getInfoCustomFields(jdbc, entityName));
				response.addProperty("tipo", "TA");
			} else {
				result.addAll(WorkspaceHelper.getInfoDashboardGadget(jdbc, resourceID));
				response.addProperty("tipo", "DB");
			}
		} catch (Exception e) {
			System.err.println("[WorkspaceHelper] - Erro ao obter informações da tela personalizada");
			e.printStackTrace();
		}
		
		response.addProperty("total", String.valueOf(result.size()));
		response.add("result", result);
		
		return response;
	}

	/**
	 * Lists the entity's action buttons whose ResourceIdFilter accepts the resourceID, ordered by
	 * description. TIPO is the data-dictionary option label of the TSIBTA.TIPO value.
	 */
	private static JsonArray getInfoActionButton(JdbcWrapper jdbc, String entityName, String resourceID) throws Exception {
		JsonArray result = new JsonArray();
		
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql("	SELECT 									");
			query.appendSql("		BTA.DESCRICAO,						");
			query.appendSql("		(SELECT								");
			query.appendSql("			OPC.OPCAO						");
			query.appendSql("		FROM								");
			query.appendSql("			TDDOPC OPC						");
			query.appendSql("			JOIN TDDCAM CAM on OPC.NUCAMPO = CAM.NUCAMPO	");
			query.appendSql("		WHERE								");
			query.appendSql("			CAM.NOMETAB = 'TSIBTA'			");
			query.appendSql("			AND CAM.NOMECAMPO = 'TIPO'		");
			query.appendSql("			AND OPC.VALOR = BTA.TIPO) AS TIPO,	");
			query.appendSql("		BTA.RESOURCEID 						");
			query.appendSql("	FROM 									");
			query.appendSql("		TSIBTA BTA 							");
			query.appendSql("	WHERE 									");
			query.appendSql("		BTA.NOMEINSTANCIA = :NOMEINSTANCIA  ");
			query.appendSql("	ORDER BY BTA.DESCRICAO	 				");
			
			query.setNamedParameter("NOMEINSTANCIA", entityName);
			
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				// An empty RESOURCEID is passed to the filter as null.
				ResourceIdFilter filter = new ResourceIdFilter(StringUtils.getEmptyAsNull(rs.getString("RESOURCEID")));
				
				if (filter.acept(resourceID)) {
					JsonObject registro = new JsonObject();
					registro.add("TIPO", new JsonPrimitive(rs.getString("TIPO")));
					registro.add("NOME", new JsonPrimitive(rs.getString("DESCRICAO")));
					registro.add("RESOURCEID", new JsonPrimitive(StringUtils.getNullAsEmpty(rs.getString("RESOURCEID"))));
					registro.add("NOMEINSTANCIA", new JsonPrimitive(entityName));
					result.add(registro);
				}
			}
			rs.close();
		} finally {
			NativeSql.releaseResources(query);
		}
		
		return result;
	}

	/**
	 * Same as getInfoActionButton for event listeners, limited to active ones (ATIVO = 'S').
	 */
	private static JsonArray getInfoEventListener(JdbcWrapper jdbc, String entityName, String resourceID) throws Exception {
		JsonArray result = new JsonArray();
		
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql("	SELECT 									");
			query.appendSql("		EVP.DESCRICAO,						");
		    query.appendSql("		(SELECT								");
			query.appendSql("			OPC.OPCAO						");
			query.appendSql("		FROM								");
			query.appendSql("			TDDOPC OPC						");
			query.appendSql("			JOIN TDDCAM CAM ON OPC.NUCAMPO = CAM.NUCAMPO	");
			query.appendSql("		WHERE								");
			query.appendSql("			CAM.NOMETAB = 'TSIEVP'			");
			query.appendSql("			AND CAM.NOMECAMPO = 'TIPO'		");
			query.appendSql("			AND OPC.VALOR = EVP.TIPO) AS TIPO,	");
			query.appendSql("		EVP.RESOURCEID 						");
			query.appendSql("	FROM 									");
			query.appendSql("		TSIEVP EVP 							");
			query.appendSql("	WHERE 									");
			query.appendSql("		EVP.NOMEINSTANCIA = :NOMEINSTANCIA  ");
			query.appendSql("		AND EVP.ATIVO = 'S'  				");
			query.appendSql("	ORDER BY EVP.DESCRICAO   				");
			
			query.setNamedParameter("NOMEINSTANCIA", entityName);
			
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				ResourceIdFilter filter = new ResourceIdFilter(StringUtils.getEmptyAsNull(rs.getString("RESOURCEID")));
				
				if (filter.acept(resourceID)) {
					JsonObject registro = new JsonObject();
					registro.add("TIPO", new JsonPrimitive(rs.getString("TIPO")));
					registro.add("NOME", new JsonPrimitive(rs.getString("DESCRICAO")));
					registro.add("RESOURCEID", new JsonPrimitive(StringUtils.getNullAsEmpty(rs.getString("RESOURCEID"))));
					registro.add("NOMEINSTANCIA", new JsonPrimitive(entityName));
					result.add(registro);
				}
			}
			rs.close();
		} finally {
			NativeSql.releaseResources(query);
		}
		
		return result;
	}

    /**
     * Lists additional fields of the entity, drawn from the entity's own instance and from
     * additional instances linked from it. A field qualifies when its instance is additional, or
     * when the field itself is additional with CONTROLE other than '1'. Fields whose "visivel"
     * property is 'N' and foreign keys are left out.
     */
    private static JsonArray getInfoCustomFields(JdbcWrapper jdbc, String entityName) throws Exception {

        JsonArray result = new JsonArray();
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql("	SELECT 										             ");
            query.appendSql("		CAM.NOMECAMPO,							             ");
            query.appendSql("		INS.NOMEINSTANCIA							         ");
            query.appendSql("	FROM							                             ");
            query.appendSql("		TDDCAM CAM											 ");
            query.appendSql("		INNER JOIN TDDINS INS ON INS.NOMETAB = CAM.NOMETAB 	 ");
            query.appendSql("		AND INS.NUINSTANCIA IN (SELECT				         ");
            query.appendSql("			DEST.NUINSTANCIA							     ");
            query.appendSql("		FROM										         ");
            query.appendSql("			TDDLIG LIG							             ");
            query.appendSql("		INNER JOIN TDDINS DEST ON DEST.NUINSTANCIA = LIG.NUINSTDEST ");
            query.appendSql(" 		AND DEST.ADICIONAL = 'S' 					         ");
            query.appendSql(" 		WHERE 									             ");
            query.appendSql(" 			LIG.NUINSTORIG = ( 				 		         ");
            query.appendSql(" 			SELECT 								 		     ");
            query.appendSql(" 				t.NUINSTANCIA 						 		 ");
            query.appendSql(" 			FROM 				                             ");
            query.appendSql(" 				TDDINS t 		                    		 ");
            query.appendSql(" 			WHERE 				                             ");
            query.appendSql(" 				t.NOMEINSTANCIA = :NOMEINSTANCIA)    		 ");
            query.appendSql(" 			UNION 				                             ");
            query.appendSql("			SELECT 				   			       			 ");
            query.appendSql("				INS.NUINSTANCIA 				  			 ");
            query.appendSql("			FROM 				                             ");
            query.appendSql("				TDDINS INS	 	                    		 ");
            query.appendSql("			WHERE INS.NOMEINSTANCIA = :NOMEINSTANCIA)		 ");
            query.appendSql(" 	WHERE 						                             ");
            query.appendSql(" 	      (INS.ADICIONAL = 'S' OR (CAM.ADICIONAL = 'S'  	 ");
            query.appendSql(" 	      AND nullvalue(CAM.CONTROLE, '0') <> '1' ))     	 ");
            query.appendSql(" 	      AND NOT EXISTS(           						 ");
            query.appendSql(" 	      SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO 	");
            query.appendSql(" 	      			 AND PCO.NOME = 'visivel' AND       		");
            // Oracle converts the value column with to_char. Otherwise CONVERT(VARCHAR(1), ...)
            // keeps the first character, which is enough to compare with 'N'.
            if(jdbc.isOracle()){
                query.appendSql(" to_char(PCO.VALOR) ");
            } else {
                // Sql Server
                query.appendSql(" CONVERT(VARCHAR(1), PCO.VALOR) ");
            }
            query.appendSql(" 	<> 'N' )");
            query.appendSql(" 	ORDER BY CAM.NOMECAMPO, INS.NOMEINSTANCIA ");
            query.setNamedParameter("NOMEINSTANCIA", entityName);

            ResultSet rs = query.executeQuery();
            // Field descriptors are loaded once per instance name and reused for later rows of the
            // same instance.
            Map<String, Map<String, EntityPropertyDescriptor>> fieldsEntity = new HashMap<>();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            while (rs.next()) {

                String nomeInstancia = rs.getString("NOMEINSTANCIA");

                if (!fieldsEntity.containsKey(nomeInstancia)) {

                    EntityDAO dao = DataDictionaryUtils.getDao(nomeInstancia, dwfEntityFacade);
                    fieldsEntity.put(nomeInstancia, dao.getSQLProvider().getAllFieldsByName());
                }

                String nomeCampo = rs.getString("NOMECAMPO");
                EntityPropertyDescriptor epd = fieldsEntity.get(nomeInstancia).get(nomeCampo);

                if (!epd.isForeingKey()) {// nao considera FK
                    JsonObject registro = new JsonObject();
                    registro.add("TIPO", new JsonPrimitive(i18nServer.getSingleton().getString("msgCampoPersonalizado", WorkspaceHelper.class)));
                    registro.add("NOME", new JsonPrimitive(nomeCampo));
                    registro.add("NOMEINSTANCIA", new JsonPrimitive(nomeInstancia));
                    result.add(registro);
                }
            }
            rs.close();

        } finally {
            NativeSql.releaseResources(query);
        }

        return result;
    }

    /**
     * Lists the gadgets of the dashboard whose number follows "nuDsb." in the resourceID, so
     * "br.x.nuDsb.42" gives dashboard 42. No match, or more than one, returns an empty list.
     */
    private static JsonArray getInfoDashboardGadget(JdbcWrapper jdbc, String resourceID) throws Exception {

        JsonArray result = new JsonArray();

        List itens = RegexUtils.matcher("(?<=nuDsb.)\\d*", resourceID);

        if (itens.isEmpty() || itens.size() > 1) {
            return result;
        }

        String nudsb = itens.get(0).toString();

        NativeSql query = null;
        try {


            query = new NativeSql(jdbc);
            query.appendSql("	SELECT 									");
            query.appendSql("		GDG.* 								");
            query.appendSql("	FROM 									");
            query.appendSql("		TSIDSG DSG 							");
            query.appendSql("		INNER JOIN TSIGDG GDG ON GDG.NUGDG = DSG.NUGDG ");
            query.appendSql("	WHERE 									");
            query.appendSql("		DSG.NUDSB = :NUDSB  				");
            // An empty match is bound as the string "0"; otherwise the digits are parsed as an
            // int.
            query.setNamedParameter("NUDSB", StringUtils.isEmpty(nudsb) ? "0" : Integer.parseInt(nudsb));

            ResultSet rs = query.executeQuery();

            while (rs.next()) {

                JsonObject registro = new JsonObject();
                registro.add("TIPO", new JsonPrimitive("Gadget"));

                registro.add("NOME", new JsonPrimitive(rs.getString("TITULO")));
                result.add(registro);
            }
            rs.close();

        } finally {
            NativeSql.releaseResources(query);
        }

        return result;
    }

    /**
     * Returns "S" when the control has no onclick and no non-empty resourceID property, which
     * marks a folder, and "N" otherwise.
     */
    private String resolveHasChildren(Controle controle) {
        String hasChildren = "N";
        String resourceIDKey = "resourceID";
        if ((controle.onclick == null || "".equals(controle.onclick)) &&
                (!controle.propriedades.containsKey(resourceIDKey) ||
                        (controle.propriedades.containsKey(resourceIDKey) && StringUtils.getEmptyAsNull(controle.propriedades.get(resourceIDKey)) == null
                        ))) {
            hasChildren = "S";
        }
        return hasChildren;
    }

    private Controle buildControle(ResultSet rsControle) throws Exception {
        return buildControle(rsControle, true);
    }

    /**
     * Builds a Controle from the current row, then runs the properties and configuration queries
     * for it, so the caller's result set must come from a different statement than those two.
     * resolveLocale false keeps the raw DESCRCONTROLE instead of the I18nManager lookup; the
     * search and dashboard methods pass false.
     */
    private Controle buildControle(ResultSet rsControle, boolean resolveLocale) throws Exception {
        //
        // Item basico
        //
        Controle controle = new Controle();
        controle.nuControle = rsControle.getBigDecimal("NUCONTROLE");
        controle.nome = rsControle.getString("NOME");
        controle.onclick = rsControle.getString("ONCLICK");
        controle.descricaoOriginal = rsControle.getString("DESCRCONTROLE");
        controle.adicional = "S".equals(rsControle.getString("ADICIONAL"));
        controle.controle = rsControle.getString("CONTROLE");
        // Under MeldariaW the description is resolved here. Under JivaW the block below sets it.
        // Under neither profile it stays null.
        if (ApplicationProfileManager.getInstance().isMeldariaW()) {
            if (resolveLocale){
                controle.descricao = i18n.getDescricaoMenu(jdbc, controle.nuControle, controle.nome, rsControle.getString("DESCRCONTROLE"));
            }else{
                controle.descricao = rsControle.getString("DESCRCONTROLE");
            }
        }
        //
        // Propriedades do item
        //
        quePropriedadesItem.setNamedParameter("NUCONTROLE", controle.nuControle);
        ResultSet rsQuePropriedadesItem = quePropriedadesItem.executeQuery();
        while (rsQuePropriedadesItem.next()) {
            String nome = rsQuePropriedadesItem.getString("NOME");
            String valor = rsQuePropriedadesItem.getString("VALOR");
            // "${profile}" in icon-info is replaced with a two-letter code chosen by the
            // application profile. A null icon becomes an empty string first.
            if ("icon-info".equalsIgnoreCase(nome)) {
                valor = StringUtils.getNullAsEmpty(valor).replaceAll("\\$\\{profile\\}", ApplicationProfileManager.getInstance().isJivaW() ? "JW" : "SW");
            }
            controle.propriedades.put(nome, valor);
        }
        rsQuePropriedadesItem.close();

        //
        // Descricao
        //

        if (ApplicationProfileManager.getInstance().isJivaW()) {
            // In the profile tested here, an appProfileDescr property overrides the description
            // when present; otherwise the description is resolved as in the block above.
            if (controle.propriedades.get("appProfileDescr") != null){

                String appProfileDescr = controle.propriedades.get("appProfileDescr");

                String valuePt = null;
                String valueEn = null;
                // The expected form is "P:(KEY{PT:texto;EN:text;},...)", and only the entry whose
                // key is "J1WE9N" is read. For example, "P:(J1WE9N{PT:Vendas;EN:Sales;})" gives
                // "Vendas" under locale PT_BR and "Sales" otherwise. Each value must end with ";",
                // and any language code other than PT fills the English value. Text that does not
                // fit the form leaves the description null.
                Pattern contentPat = Pattern.compile("^P:\\(([^)]+)\\)$");
                Matcher contentMat = contentPat.matcher(appProfileDescr);

                if (contentMat.matches()){
                    Pattern profPat = Pattern.compile("(\\w+)\\{([^}]+)\\},?");
                    Matcher profMat = profPat.matcher(contentMat.group(1));
                    while (profMat.find()){
                        Pattern p = Pattern.compile("([A-Z]{2}):([^;]+);");
                        Matcher m = p.matcher(profMat.group(2));
                        while (m.find()){
                            if (profMat.group(1).equalsIgnoreCase("J1WE9N")){
                                if (m.group(1).equalsIgnoreCase("PT")){
                                    valuePt = m.group(2);

                                } else {
                                    valueEn = m.group(2);
                                }
                            }
                        }
                    }
                }

                if (I18nManager.getStrLocale().equalsIgnoreCase("PT_BR")){
                    controle.descricao = valuePt;
                } else {
                    controle.descricao = valueEn;
                }
            } else if (resolveLocale) {
                controle.descricao = i18n.getDescricaoMenu(jdbc, controle.nuControle, controle.nome, rsControle.getString("DESCRCONTROLE"));
            } else {
                controle.descricao = rsControle.getString("DESCRCONTROLE");
            }
        }

        //
        // Configuracoes do item (personalizado por usuario)
        //
        BigDecimal codUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
        // The configurations are per user, and the user id is read again from the current
        // ServiceContext.
        queConfiguracoesItem.setNamedParameter("CODUSU", codUsuLogado);
        queConfiguracoesItem.setNamedParameter("NUCONTROLE", controle.nuControle);
        ResultSet rsQueConfiguracoesItem = queConfiguracoesItem.executeQuery();
        while (rsQueConfiguracoesItem.next()) {
            controle.configuracoes.put(rsQueConfiguracoesItem.getString("NOME"), rsQueConfiguracoesItem.getString("VALOR"));
        }
        // Visibility is computed next, after properties and configurations are loaded, since
        // isControleVisivel reads showMenu, resourceID and paramMenuAtivo.
        rsQueConfiguracoesItem.close();

        // Visibilidade do item
        controle.visivel = isControleVisivel(controle);

        // Tentar definir entityName mesmo que a propriedade seja nula
        if (controle.getPropriedade("entityName") == null && controle.onclick != null) {
            // The entity name is inferred from a "${dynaform:Produto}" onclick when no entityName
            // property exists.
            Matcher m = patternDynaform.matcher(controle.onclick);
            if (m.find()) {
                controle.propriedades.put("entityName", m.group(4));
            }
        }

        // Definir o lancamento do controle por PK
        if (controle.propriedades.get("entityName") != null && "PK".equals(launchMode)) {
            // Only controls with an entity can be launched by primary key, and only when the
            // user's launch mode is "PK".
            controle.canLaunchByPk = true;
        }

        // Adicionar ao mapa de controles
        this.controlesByID.put(controle.nuControle, controle);

        // The control was stored in controlesByID just above, replacing any earlier build of the
        // same number.
        return controle;
    }

    public boolean supportsHtml5(String onClick) {
        return supportsHtml5(onClick, null);
    }

    /**
     * True for an onclick that is entirely a dynaform or hierarchy dynaform expression (matches(),
     * not find()), and for an id in the HTML5 extensions list. Otherwise it checks whether the app
     * path before the first dot is HTML5-capable: "/mgecom/Kardex.flex" gives "/mgecom/Kardex",
     * which is in the main set. Text without a dot gives false.
     */
    public boolean supportsHtml5(String onClick, String resourceID) {
        Matcher isDynaformMatcher = patternDynaform.matcher(onClick);
        boolean isDynaform = isDynaformMatcher.matches();
        if (isDynaform) {
            return true;
        }
        boolean isHierarchyDynaform = patternHierarchyDynaform.matcher(onClick).matches();
        if (isHierarchyDynaform) {
            return true;
        }
        if (resourceID != null && isResourceIDOnHtml5Param(resourceID, "mge.core.ids.extensoes.html5")) {
            return true;
        }
        if (resourceID != null && isResourceIDOnHtml5Param(resourceID, "mge.core.ids.extensoes.html5")) {
            return true;
        }
        int extensionIndex = onClick.indexOf(".");
        if (extensionIndex > -1) {
            String appName = onClick.substring(0, extensionIndex);
            return canUseAppInHtml5(appName);
        }

        return false;
    }

    /**
     * Records one opening of the item by codusu. It creates or updates the EstatisticaAcesso row
     * for the resource and user, then inserts an AcessoMenu row and logs it. For a redirected item
     * the redirect origin is counted instead of the target. keys must hold at least two values,
     * the AcessoMenu CODUSU and SEQACESSO.
     */
    public static void contabilizarAbertura(ItemMenu itemMenu, BigDecimal codusu, Object[] keys) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Timestamp agora = new Timestamp(System.currentTimeMillis());

        String resourceID = itemMenu.redirectFrom != null ? itemMenu.redirectFrom : itemMenu.resourceID;

        // Only the first matching statistics row is updated.
        Collection<PersistentLocalEntity> estatisticaEntityList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstatisticaAcesso", "this.RESOURCEID = ? AND this.CODUSU = ?", new Object[]{resourceID, codusu}));
        if (estatisticaEntityList.isEmpty()) {

            // Incluir nova estatistica
            DynamicVO estatisticaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstatisticaAcesso");
            // On a first opening both counters start at 1, and the period start is
            // TimeUtils.clearTime(agora).
            estatisticaVO.setProperty("RESOURCEID", resourceID);
            estatisticaVO.setProperty("CODUSU", codusu);
            estatisticaVO.setProperty("DHULTACESSO", agora);
            estatisticaVO.setProperty("QTDGERAL", BigDecimal.ONE);
            estatisticaVO.setProperty("DTINIPERIODO", TimeUtils.clearTime(agora));
            estatisticaVO.setProperty("QTDPERIODO", BigDecimal.ONE);
            dwfEntityFacade.createEntity("EstatisticaAcesso", (EntityVO) estatisticaVO);

        } else {

            // Atualizar estatistica
            PersistentLocalEntity estatisticaEntity = estatisticaEntityList.iterator().next();
            DynamicVO estatisticaVO = (DynamicVO) estatisticaEntity.getValueObject();

            // Resetar contador de abertura
            Timestamp dtIniPeriodo = estatisticaVO.asTimestamp("DTINIPERIODO");
            // Whole days elapsed, computed as minutes / 60 / 24 with integer division, so 14 days
            // 23 hours counts as 14. The cast applies to the minutes before dividing.
            int diasDecorridos = (int) TimeUtils.getDifferenceInMinutes(agora, dtIniPeriodo) / 60 / 24;
            // A period that began 16 days ago restarts now with QTDPERIODO 1, while one that began
            // 10 days ago goes from 4 to 5. The restart stores the current time itself, not the
            // start of the day.
            if (diasDecorridos >= 15) {
                // Nova contagem a cada 15 dias
                estatisticaVO.setProperty("DTINIPERIODO", agora);
                estatisticaVO.setProperty("QTDPERIODO", BigDecimal.ONE);
            } else {
                // Somar contador
                estatisticaVO.setProperty("QTDPERIODO", new BigDecimal(estatisticaVO.asInt("QTDPERIODO") + 1));
            }

            estatisticaVO.setProperty("DHULTACESSO", agora);
            // QTDGERAL grows on every opening, regardless of the period.
            estatisticaVO.setProperty("QTDGERAL", new BigDecimal(estatisticaVO.asInt("QTDGERAL") + 1));
            estatisticaEntity.setValueObject((EntityVO) estatisticaVO);

        }

        // Inserir a abertura do item de menu
        DynamicVO acessoMenuVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcessoMenu");
        // keys[0] and keys[1] come from the caller; this method does not generate the sequence.
        acessoMenuVO.setProperty("CODUSU", keys[0]);
        acessoMenuVO.setProperty("SEQACESSO", keys[1]);
        acessoMenuVO.setProperty("DHACESSO", TimeUtils.getNow());
        acessoMenuVO.setProperty("RESOURCEID", resourceID);
        acessoMenuVO.setProperty("CAMINHO", StringUtils.getNullAsEmpty(itemMenu.path));
        acessoMenuVO.setProperty("DESCRMENU", StringUtils.getNullAsEmpty(itemMenu.descricao));
        dwfEntityFacade.createEntity("AcessoMenu", (EntityVO) acessoMenuVO);

        // Log line with the same values, prefixed "[CB-ACM]". DHACESSO is read from
        // TimeUtils.getNow() again here.
        StringBuilder buf = new StringBuilder();
        buf.append("[CB-ACM] CODUSU: ").append(keys[0]);
        buf.append(" SEQACESSO: ").append(keys[1]);
        buf.append(" DHACESSO: ").append(TimeUtils.getNow());
        buf.append(" RESOURCEID: ").append(resourceID);
        buf.append(" CAMINHO: ").append(StringUtils.getNullAsEmpty(itemMenu.path));
        buf.append(" DESCRMENU: ").append(StringUtils.getNullAsEmpty(itemMenu.descricao));
        ACHelper.log(buf.toString());
    }

    /**
     * Lists one menu level: the modules when nuControlePai is null, otherwise the parent's
     * children accepted by validarControle, each with its ancestor path. Module items get no path.
     */
    public List<ItemMenu> getItensMenuAtLevel(BigDecimal nuControlePai) throws Exception {
        List<ItemMenu> itensMenu = new ArrayList<ItemMenu>();

        if (nuControlePai == null) {
            List<Controle> modulos = this.getModulos();
            for (Controle controle : modulos) {
                ItemMenu itemMenu = this.buildItemMenu(controle);
                itensMenu.add(itemMenu);
            }
        } else {
            queLigacaoItens.setNamedParameter("NUCONTROLEPAI", nuControlePai);
            ResultSet rsQueLigacaoitens = queLigacaoItens.executeQuery();

            Collection<BigDecimal> controlesFilhos = new ArrayList<BigDecimal>();

            while (rsQueLigacaoitens.next()) {
                controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
            }

            rsQueLigacaoitens.close();

            for (BigDecimal nuControleFilho : controlesFilhos) {
                // validarControle returns null for missing, inaccessible or unlicensed controls
                // and for folders without a reachable child.
                Controle controleFilho = validarControle(getControle(nuControleFilho));

                if (controleFilho == null) {
                    continue;
                }

                ParentPath path = getParentPath(controleFilho.nuControle);
                ItemMenu itemMenu = this.buildItemMenu(controleFilho, path.pathWithDescricao.toString());
                itensMenu.add(itemMenu);
            }
        }

        // Folders (null onclick) sort before screens. Within each group the nickname, when set,
        // replaces the description as the sort key.
        Collections.sort(itensMenu, new Comparator<WorkspaceHelper.ItemMenu>() {
            public int compare(WorkspaceHelper.ItemMenu o1, WorkspaceHelper.ItemMenu o2) {
                String descricao1 = o1.apelido != null ? o1.apelido : o1.descricao;
                String descricao2 = o2.apelido != null ? o2.apelido : o2.descricao;

                if (o1.onclick == null && o2.onclick != null)
                    return -1;

                if (o1.onclick != null && o2.onclick == null)
                    return 1;

                return descricao1.compareTo(descricao2);
            }
        });

        return itensMenu;
    }

    /**
     * Returns the control when it is accessible with visibility checked, licensed, and, if it is a
     * folder, has a reachable child; otherwise returns null. temFilhos is set as a side effect,
     * and any exception is printed and gives null.
     */
    private Controle validarControle(Controle controle) {
        try {
            if (controle == null)
                return null;
            if (!hasAccess(controle, true))
                return null;

            // The child scan runs for every control, including screens that have an onclick.
            ChildrenAccess childAcess = getChildAcess(controle.nuControle);
            controle.setTemFilhos(childAcess == ChildrenAccess.OK);

            boolean ehPasta = controle.onclick == null;
            if (ehPasta && !controle.isTemFilhos())
                return null;

            if (this.hasLicenseAccess(controle))
                return controle;
            return null;
        } catch (Exception e) {
            System.out.println("[WorkspaceHelper.validarControle]: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decides whether the licensed products allow the control. When MGEUtils.isSasPresent() is
     * false, every control passes. Otherwise each product attribute present on the control must
     * list at least one product that is licensed or in trial, directly or through a code alias.
     * When at least one attribute exists and all pass, procedure-controlled setups also check the
     * resource itself; controls with no attribute fall through to the final checks.
     */
    public boolean hasLicenseAccess(Controle controle) {

        if (!MGEUtils.isSasPresent())
            return true;

        List<String> attributes = new ArrayList<String>();

        boolean controleTemAtributoProdutoSkOuJw = false;

        // With profileJiva and chSnk false and temProdJiva true, controls carrying none of the
        // four attributes pass at once. The others go on to the checks below.
        if (!profileJiva && temProdJiva && !chSnk) {

            attributes.add("OI_J1WE9N");
            attributes.add("MI_J1WE9N");
            attributes.add("MI_S4W8LB");
            attributes.add("OI_S4W8LB");

            for (String att : attributes) {
                // An attribute counts when its property exists on the control.
                Map<String, Object> itens = getAtributoControleAsList(controle, att);

                if (itens == null || itens.isEmpty()) {
                    continue;
                } else {
                    controleTemAtributoProdutoSkOuJw = true;
                    break;
                }
            }

            if (!controleTemAtributoProdutoSkOuJw) {
                return true;
            }

            attributes.clear();
        }

        // The attributes checked below are the property names given by the current option and
        // module description ids.
        attributes.add(ApplicationProfileManager.getInstance().getDescriptionOptID());
        attributes.add(ApplicationProfileManager.getInstance().getDescriptionModuleID());

        String resourceID = controle.getPropriedade("resourceID");

        boolean controleTemAtributoProduto = false;

        // Each attribute needs at least one licensed (or trial) product among those it lists
        nextAttribute:
        for (String att : attributes) {
            Map<String, Object> itens = getAtributoControleAsList(controle, att);

            if (itens != null) {
                controleTemAtributoProduto = true;

                Iterator<String> iterator = itens.keySet().iterator();
                while (iterator.hasNext()) {
                    String prod = iterator.next();

                    // A leading "-" is dropped, so "-123" is checked as "123".
                    if (prod.indexOf('-') == 0) {
                        prod = prod.substring(1);
                    }

                    if (ApplicationProfileManager.getInstance().isSasLicensedProduct(prod) || ProductTrialManager.get().thisProductIsInTrial(prod)) {
                        continue nextAttribute;
                    }

                    // Some codes are retried as another code when they are neither licensed nor in
                    // trial themselves. Only the license check, not the trial check, runs for the
                    // alias.
                    if ("30660".equals(prod) || "30661".equals(prod)) {
                        prod = "30405";
                    } else if ("30752".equals(prod)) {
                        prod = "30364";
                    }

                    if (ApplicationProfileManager.getInstance().isSasLicensedProduct(prod)) {
                        continue nextAttribute;
                    }
                }

                // Reached when no listed product of this attribute passed, so a single failing
                // attribute refuses the control.
                return false;
            }
        }
        if (controleTemAtributoProduto) {
            // A folder without a resourceID skips the resource check.
            boolean ignoraValidacaoLicResource = (resourceID == null && controle.temFilhos);

            // The resource itself is checked only when licensing is controlled by procedures and
            // the control is not of type "X".
            if (SASComm.isControlledByProcedures() && !ignoraValidacaoLicResource && !"X".equals(controle.getControle())) {
                return ApplicationProfileManager.getInstance().isSasLicensedResource(resourceID);
            }

            return true;
        }

        // Controls with neither a resourceID nor an onclick, and additional controls, pass without
        // a product.
        if (StringUtils.isEmpty(resourceID) && StringUtils.isEmpty(controle.onclick)) {
            return true;
        }

        if (controle.adicional) {
            return true;
        }

        // Controls that carried one of the four attributes in the first block, but had no option
        // or module attribute and were not passed above, are refused here.
        if (!profileJiva && temProdJiva && !chSnk && controleTemAtributoProdutoSkOuJw) {
            return false;
        }

        // Any remaining control passes only if the profile allows its resourceID without a
        // product.
        return ApplicationProfileManager.getInstance().isResourceIDAllowedWithoutProduct(resourceID);
    }

    /**
     * Splits the property on commas into trimmed keys with null values, so "123, 456" gives keys
     * "123" and "456". Returns null when the control or the property is missing; an empty property
     * gives one empty key.
     */
    private Map<String, Object> getAtributoControleAsList(Controle controle, String attributeId) {
        Map<String, Object> produtos = null;
        if (controle != null) {
            String codProd = null;
            codProd = controle.getPropriedade(attributeId);
            if (codProd != null) {
                produtos = new HashMap<String, Object>();
                String cods[] = codProd.split(",");
                for (int i = 0; i < cods.length; i++) {

                    produtos.put(cods[i].trim(), null);

                }
            }
        }

        return produtos;
    }

    /**
     * Stores the user's answer under the key "html5" for the control. It updates the existing row,
     * and on any failure, including a missing row, it creates one. A failure while creating is
     * printed and dropped.
     */
    public void saveHtml5PopUpChoice(String choice, String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, "html5", codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO) dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", "html5");
                newVo.setProperty("codUsu", codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO) newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    public void saveHtml5PopUpChoiceNewLayout(String choice, String resourceID) {
        saveHtml5PopUpChoiceNewLayout(choice, resourceID, null);
    }

    /**
     * Same update-or-create for the layout choice. The key is "newLayoutSupChoice" followed by the
     * given suffix, so "_2" gives "newLayoutSupChoice_2", the key getHtml5ScreenChoiceConfig reads
     * for "br.x.Tela_2".
     */
    public void saveHtml5PopUpChoiceNewLayout(String choice, String resourceID, String cotroleResource) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;
        String newLayoutKey = "newLayoutSupChoice" + (cotroleResource != null ? cotroleResource : "");

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, newLayoutKey, codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO) dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", newLayoutKey);
                newVo.setProperty("codUsu", codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO) newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    /**
     * Deletes the user's row for any key; errors are printed, not thrown.
     */
    public void removeChoiceOption(String choiceKey, String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();

        try {
            Controle controle = this.getControleByID(resourceID);
            dwfCoreFacade.removeEntity("dd.ConfiguracaoControle", new Object[]{controle.nuControle, choiceKey, codUsuLogado});
        } catch (Exception e) {
            System.out.println("[WorkspaceHelper.removeHtml5PopUpChoice] Erro ao remover configuração. " + e.getMessage());
        }
    }

    /**
     * Removes only the user's unsuffixed "newLayoutSupChoice" row.
     */
    public void removeHtml5PopUpChoiceNewLayout(String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();

        try {
            Controle controle = this.getControleByID(resourceID);
            dwfCoreFacade.removeEntity("dd.ConfiguracaoControle", new Object[]{controle.nuControle, "newLayoutSupChoice", codUsuLogado});
        } catch (Exception e) {
            System.out.println("[WorkspaceHelper.removeHtml5PopUpChoiceNewLayout] Erro ao remover configuração de layout." + e.getMessage());
        }
    }

    /**
     * Returns the GLOBALID of the resource's most recent session interaction by last activity
     * time, or null when none exists. Only the first row is read.
     */
    public String getGlobalIDByResourceID(String resourceID) throws Exception {
        String ret = null;

        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql("select s.globalid from tsisessaoiteracao s where s.resourceid = :resourceid order by s.dhultatividade desc");
        sql.setNamedParameter("resourceid", resourceID);

        ResultSet rs = null;
        try {
            rs = sql.executeQuery();

            if (rs.next()) {
                ret = rs.getString("GLOBALID");
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        return ret;
    }

    /**
     * Data returned for one menu entry. Its fields are package-private and filled by this class.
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
        /**
         * Holds "S" or "N", not a boolean.
         */
        String temFilhos;
        String iconType;
        boolean favorito;
        boolean visivel;
        /**
         * Same value for every item of one user: whether the user has access to the system menu
         * control.
         */
        boolean permiteBloquearControle;
        boolean variacaoDeTela;
        List<ItemMenuPk> camposPk;
        boolean onlyHtml5;
        boolean contemVazamentoDeDados;

        String mensagemLgpd;
        String idPacote;
        String controle;
        boolean adicional;
        boolean temPersonalizacao;
        String frameworkVersion;
        String entityName;
        boolean showInfoTelaPersonalizada;
        /**
         * Set by processHtml5Onclick when the URL was forced to HTML5.
         */
        boolean forcaHtml;
        boolean exibeMensagemRegNaoIdentificados;
        String mensagemTarjaRegNaoIdentificados;
        String statusRegNaoIdentificados;
        /**
         * Set by adjustRedirectMenuDS to the requested id; contabilizarAbertura counts this id
         * instead of resourceID.
         */
        String redirectFrom;
        String descricaoOrig;
        /**
         * The control's resource id. For items from buildItemMenu it equals resourceID until a
         * redirect changes it.
         */
        String controlResourceID;
        boolean overrideControlResourceID;
        
        public BigDecimal getId() {
            return id;
        }

        public String getDescricao() {
            return descricao;
        }

        public String getOnclick() {
            return onclick;
        }

        public String getResourceID() {
            return resourceID;
        }

        public String getPath() {
            return path;
        }

        public String getControle() {
            return controle;
        }

        public String getFrameworkVersion() {
            return frameworkVersion;
        }

        public void setFrameworkVersion(String frameworkVersion) {
            this.frameworkVersion = frameworkVersion;
        }

        public void setContexto(String contexto) {
            this.contexto = contexto;
        }

        public boolean isForcaHtml() {
            return forcaHtml;
        }
    }

    private int getParamUtilizaTelaHtml5() {
        try {
            // Returns 0 when the parameter is missing or is not a BigDecimal.
            return ((BigDecimal) MGECoreParameter.getParameter("mge.core.habilita.tela.html5", codUsuLogado.intValue())).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean html5IsDisable() {
        try {
            // Returns false when the parameter is missing or is not a Boolean.
            return (Boolean) MGECoreParameter.getParameter("mge.core.desabilita.html5", codUsuLogado.intValue());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean getParamUtilizaTelaHtml5Beta() {
        try {
            // Beta apps count only when the parameter equals 1; any other value or a failure gives
            // false.
            int paramUtilizaTelaHtml5Beta = ((BigDecimal) MGECoreParameter.getParameter("mge.core.habilita.tela.ishtml5beta", codUsuLogado.intValue())).intValue();
            return paramUtilizaTelaHtml5Beta == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private String addNewLayoutInfo(String onclick, String appName) {
        return addNewLayoutInfo(onclick, appName, true);
    }

    /**
     * Appends layout flags. changeLayout is S only for parameter value 0, and isFirstAccess is
     * added unless the parameter is 1. betaApp is added when an app name is given,
     * newLayoutSupChoice comes from the argument, and a second betaApp is added if the URL still
     * has ".flex". For example, "/mgecom/Kardex.xhtml5?r=1" with parameter 0, a first access, app
     * "/mgecom/Kardex" and a selected layout gives
     * "...?r=1&changeLayout=S&isFirstAccess=S&betaApp=false&newLayoutSupChoice=S".
     */
    private String addNewLayoutInfo(String onclick, String appName, boolean isNewLayoutSelected) {
        int paramUtlxHtm5 = getParamUtilizaTelaHtml5();
        onclick += (onclick.indexOf("?") > -1 ? "&" : "?") + "changeLayout=" + (paramUtlxHtm5 == 0 ? "S" : "N");
        if (paramUtlxHtm5 != 1) {
            onclick += "&isFirstAccess=" + isFirstAccessHtml5();
        }
        if (appName != null) {
            onclick += "&betaApp=" + isHtml5AppBeta(appName);
        }
        onclick += "&newLayoutSupChoice=" + (isNewLayoutSelected ? "S" : "N");
        // With a null app name, isHtml5AppBeta(null) returns false, because HashSet.contains
        // accepts null.
        if (onclick.indexOf(".flex") > -1) {
            onclick += "&betaApp=" + isHtml5AppBeta(appName);
        }
        return onclick;
    }

    /**
     * enableBeta reports the beta parameter. When it is off, canBetaSup tells whether this app has
     * a beta HTML5 screen.
     */
    private String addFlexInfo(String onclick, String appName, String resourceID) {
        boolean paramBeta = getParamUtilizaTelaHtml5Beta();

        onclick += (onclick.indexOf("?") > -1 ? "&" : "?") + "enableBeta=" + (paramBeta ? "S" : "N");
        if (!paramBeta) {
            onclick += "&canBetaSup=" + (isHtml5AppBeta(appName) ? "S" : "N");
        }
        return onclick;
    }

    /**
     * Checks only the main set, not the beta set.
     */
    public static boolean newHtml5ScreensContains(String appName) {
        return newHtml5ScreensPath.contains(appName);
    }

    public static Boolean isBlackList(String resourceId) {
        return blackListNewLayout.contains(resourceId);
    }

    /**
     * Generic update-or-create of a per-user choice under any key. Errors while creating are
     * printed and dropped.
     */
    public void saveChoiceOption(String choice, String resourceID, String choiceKey) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, choiceKey, codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO) dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", choiceKey);
                newVo.setProperty("codUsu", codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO) newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    /**
     * Reads the user's value for a choice key, with the "_" suffix removed from the id. Unlike
     * getHtml5ScreenChoiceConfig, the suffix is not appended to the key and there is no user-0
     * fallback. A missing row or an error gives "".
     */
    private String getChoiceOption(String resourceID, String choiceKey) {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        String controleSufix = getResourceIDControle(resourceID);
        resourceID = resourceID.replace(controleSufix, "");

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, choiceKey, codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            return vo.asString("valor");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Appends each key that has a non-empty saved value, using "?" or "&" depending on whether a
     * query string already exists.
     */
    private String addChoicesConfig(String buffOnClick, String resourceID) {
        for (int i = 0; i < CHOICES_KEYS.length; i++) {
            String choice = getChoiceOption(resourceID, CHOICES_KEYS[i]);
            if (StringUtils.isNotEmpty(choice)) {
                buffOnClick += (buffOnClick.indexOf("?") > -1 ? "&" : "?") + CHOICES_KEYS[i] + "=" + choice;
            }
        }

        return buffOnClick;
    }

    /**
     * True when a dd.ControleTela row for the control has CONTROLE X or Z. The id suffix is
     * removed first, and any failure counts as false.
     */
    private boolean isExtensao(String resourceID) {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();

        String controleSufix = getResourceIDControle(resourceID);
        resourceID = resourceID.replace(controleSufix, "");

        try {
            Controle controle = getControleByID(resourceID);
            Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("dd.ControleTela", "NUCONTROLE = ? AND (CONTROLE =  ? OR CONTROLE = ? )", new Object[]{controle.nuControle, "X", "Z"}));
            return result.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
