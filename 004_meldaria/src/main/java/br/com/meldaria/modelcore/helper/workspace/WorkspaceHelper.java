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

public class WorkspaceHelper {
	/**
	 * These four regex strings repeat, character for character, the patterns compiled below.
	 * Changing one copy without the other makes the two disagree.
	 */
	private static final String EVENTO_PURAMENTE_DINAMICO = "((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})";
	private static final String EVENTO_SCRIPT = "^((\\bjavascript:{1})(( )*{1}))(.+$)";
	private static final String EVENTO_DYNAFORM = "^(\\$\\{)(dynaform:)( *)(.+)(\\})$";
	private static final String EVENTO_DYNAFORM_HIERARQUIA = "^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$";
	/**
	 * For "${x}" group 1 is "x". An empty "${}" is never matched.
	 */
	private static final Pattern patternRuntimeUrlVariables = Pattern.compile("\\$\\{([^}]+)\\}");
	/**
	 * These three patterns have no anchors, so they match the name anywhere inside a longer
	 * string. The unescaped dot matches any character.
	 */
	private static final Pattern patternDashboardFlex = Pattern.compile("(DashboardViewer.flex)");
	private static final Pattern patternDynaformFlex = Pattern.compile("(DynaformLauncher.flex)");
	private static final Pattern patternDashboardHTML = Pattern.compile("(Dashboard.html5)");
	/**
	 * For "${dynaform: abc}" group 4 is "abc". "${dynaform:}" does not match, because the name
	 * needs at least one character.
	 */
	private static final Pattern patternDynaform = Pattern.compile("^(\\$\\{)(dynaform:)( *)(.+)(\\})$");
	/**
	 * Group 5 is the script after the prefix and any spaces. For "javascript:  go()" it is "go()".
	 * A bare "javascript:" does not match, because .+ needs at least one character.
	 */
	private static final Pattern patternScript = Pattern.compile("^((\\bjavascript:{1})(( )*{1}))(.+$)");
	private static final Pattern patternHierarchyDynaform = Pattern.compile("^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$");
	/**
	 * For "javascript: lancarTela(42);" groups 3 and 4 both hold "42". With no anchors, find()
	 * also locates the call inside longer text.
	 */
	private static final Pattern patternPuramenteDinamico = Pattern.compile("((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})");
	/**
	 * The code must sit between two dots, as in "a.cad.b". Because of that delimiter, "cons" still
	 * matches even though "con" comes first in the alternation.
	 */
	private static final Pattern patternCategoryMenu = Pattern.compile("\\.(mov|cad|cfg|conf|con|cons|rel|rfe|gol|nuDsb)\\.");
	private static final Pattern patternStore = Pattern.compile("----");
	/**
	 * Matching ignores case, but group 1 keeps the case as typed. For "CAD:x" it is "CAD".
	 */
	private static final Pattern patternCategoryShortcut = Pattern.compile("^(mov|cad|conf|cons|rel|graf|out):", Pattern.CASE_INSENSITIVE);
	public static final String PATH_SEPARATOR = " » ";
	private static final int PAGINATION_RESULT_LIMIT = 20;
	private static final String MENU_SISTEMA_RESOURCEID = "br.com.meldaria.core.cfg.MenuSistema";
	private static final String ALTERACAO_SENHA_RESOURCEID = "br.com.meldaria.core.menu.alteraSenha";
	private static final Set<String> newHtml5ScreensPath;
	private static final Set<String> newHtml5ScreensPathBETA;
	private static final Set<String> blackListNewLayout;
	private static final int PREFERIR_TELA_HTML5 = 0;
	private static final int LIGA_TELA_HTML5 = 1;
	private static Map<String, String> appsConvertedFlexToHtml5;
	private static Map<String, CategoryMenuMetadata> categoriesMetaData = new HashMap<String, WorkspaceHelper.CategoryMenuMetadata>();
	private static Map<String, String[]> categoriesShortcutMap = new HashMap<String, String[]>();
	private Map<String, String[]> pacoteStoreMap = new HashMap<String, String[]>();
	public static Map<String, WorkspaceHelper.ItemMenuInfo> itensMenuInfo;
	private static String APP_PROFILE_OPT_ID = null;
	private static String APP_PROFILE_MOD_ID = null;
	private static String[] CHOICES_KEYS;
	private NativeSql queItemMenuByResourceID;

	private Map<BigDecimal, WorkspaceHelper.Controle> controlesByID;
	private I18nManager i18n;
	private static I18nServerSideBundle i18nServer;
	private JdbcWrapper jdbc;

	private static class CategoryMenuMetadata {
		String descricao;
		String shortcut;

		public CategoryMenuMetadata(String descricao, String shortcut) {
			this.descricao = descricao;
			this.shortcut = shortcut;
		}
	}

	public static class ItemMenuInfo {
		String resourceFlex;
		String resourceHtml5;
		Map<String,String> params;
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
	}

	public static class Controle {
		BigDecimal nuControle;
		String nome;
		String descricao;
		String descricaoOriginal;
		String onclick;
		boolean visivel;
		boolean canLaunchByPk;
		boolean adicional;
		boolean temFilhos;
		/**
		 * Both maps start empty, so getPropriedade and getConfiguracao return null for an unknown
		 * key instead of failing.
		 */
		Map<String, String> propriedades = new HashMap<String, String>();
		Map<String, String> configuracoes = new HashMap<String, String>();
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

}
