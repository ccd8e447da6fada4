package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.PlatformLabsLauncherProcessor;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.ScreenRedirect;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UserAgentUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

public class WorkspaceHelper {

	/**
	 * group(0) is the whole match, which is later replaced in the onclick.
	 */
	private static final Pattern patternDashboardFlex = Pattern.compile("(DashboardViewer.flex)");
	private static final Pattern patternDashboardHTML = Pattern.compile("(Dashboard.html5)");
	private final static Set<String> newHtml5ScreensPath;
	private final static Set<String> newHtml5ScreensPathBETA;

	private Map<String, String[]> pacoteStoreMap = new HashMap<String, String[]>();
	public static Map<String, ItemMenuInfo> itensMenuInfo;

	private NativeSql queItemMenu;
	private NativeSql queLigacaoItens;
	private NativeSql queLigacaoPaiItem;
	private NativeSql quePropriedadesItem;
	private NativeSql queConfiguracoesItem;
	private NativeSql queItemMenuByResourceID;

	private String launchMode;
	private BigDecimal codUsuLogado;
	private boolean isB2B;
	
	private boolean ignoreV3OnClick;

	private Map<BigDecimal, Controle> controlesByID;
	private I18nManager i18n;
	private static I18nServerSideBundle i18nServer;
	private JdbcWrapper jdbc;
	private boolean loadPksItemsMenu;
	private boolean usaDashboardAntigo;
	private Map<String, String> pk;
	private boolean accessMode;

	private boolean temProdJiva;
	private boolean chSnk;
	private boolean profileJiva;

	/**
	 * Path from the root down to a control, kept both as readable text and as control numbers.
	 */
	public static class ParentPath {
		boolean visivel;
		boolean ativo;
		StringBuffer pathWithDescricao = new StringBuffer();
		List<BigDecimal> pathWidthNuControles = new ArrayList<BigDecimal>();

		/**
		 * A new path starts visible and active.
		 */
		public ParentPath() {
			super();
			this.visivel = true;
			this.ativo = true;
		}

		public void add(Controle controle) {
			// The " » " separator goes only between descriptions, so adding "A" then "B" gives "A
			// » B". Descriptions and control numbers are appended in the same order.
			this.pathWithDescricao.append(pathWithDescricao.length() > 0 ? " » " : "");
			this.pathWithDescricao.append(controle.descricao);
			this.pathWidthNuControles.add(controle.nuControle);
		}
	}

	public static class ItemMenuInfo {
		String resourceFlex;
		String resourceHtml5;
		Map<String, String> params;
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

	/**
	 * Only these two resource IDs produce an entry, and other IDs are ignored. The static
	 * itensMenuInfo map must already exist. Calling again with the same ID replaces its entry.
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

	public static class ItemMenuPk {
		String name;
		String label;
		String type;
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
		Map<String, String> propriedades = new HashMap<String, String>();
		Map<String, String> configuracoes = new HashMap<String, String>();
		String controle;

		public String getConfiguracao(String nome) {
			return configuracoes.get(nome);
		}

		public String getPropriedade(String nome) {
			return propriedades.get(nome);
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
	}

	public WorkspaceHelper(JdbcWrapper jdbc) throws Exception {
		super();
		this.jdbc = jdbc;
		this.i18n = I18nManager.getInstance();
		this.controlesByID = new HashMap<BigDecimal, Controle>();
		this.pacoteStoreMap = new HashMap<String, String[]>();
		AuthenticationInfo auth = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		this.codUsuLogado = auth.getUserID();
		// The user counts as B2B whenever the authentication carries a contact code.
		this.isB2B = auth.getCodContato() != null;
		// The launch mode is read for the logged user. A null parameter becomes the string "null"
		// through String.valueOf.
		this.launchMode = String.valueOf(MGECoreParameter.getParameter("mge.workspace.modo.lancamento.tela", codUsuLogado.intValue()));
		this.usaDashboardAntigo = MGECoreParameter.getParameterAsBoolean("mge.usa.dashboard.antigo");

		queItemMenu = new NativeSql(jdbc);
		queItemMenu.setReuseStatements(true);
		queItemMenu.loadSql(getClass(), "WorkspaceHelper_queItemMenu.sql");

		queItemMenuByResourceID = new NativeSql(jdbc);
		queItemMenuByResourceID.setReuseStatements(true);
		queItemMenuByResourceID.loadSql(getClass(), "WorkspaceHelper_queItemMenuByResourceID.sql");
		// Only for dialect 1 is every PCO.VALOR in the loaded SQL replaced by its first 4000
		// characters. Other dialects run the SQL as loaded.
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

		// A failure in any license or profile lookup is swallowed. Flags not yet set stay false,
		// so the helper is still built.
		try {
			temProdJiva = SASComm.getLicensedProducts().containsKey("20459");
			chSnk = "03030ed40c6908460ab306c209046d3b4a85773050".equals(SASComm.getId());
			profileJiva = ApplicationProfileManager.getInstance().isJivaW();
		} catch (Exception e) {
			//Ignora erro.
		}
		
		this.ignoreV3OnClick = false;
	}

	/**
	 * Null-safe. Releases the six statements shared by this helper once it is no longer used.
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

	public void setLoadPksItemsMenu(boolean load) {
		this.loadPksItemsMenu = load;
	}

	public void setAccessMode(boolean accessMode) {
		this.accessMode = accessMode;
	}

	/* 
	 * Implementação de campos para carregar as chaves primárias no resolveItemMenu
	 */
	public void setPk(Map<String, String> pkMap) {
		// This map is handed to DynamicMenuManager when resolving items.
		this.pk = pkMap;
	}

	/**
	 * Retorno da lista dos caminhos de telas html5.
	 *
	 * @return listagem dos html5
	 */
	public static Set<String> getNewhtml5screenspath() {
		return newHtml5ScreensPath;
	}

	public static Set<String> getNewhtml5screensPathBeta() {
		return newHtml5ScreensPathBETA;
	}
	
	public void setIgnoreV3OnClick(boolean ignoreV3OnClick) {
		this.ignoreV3OnClick = ignoreV3OnClick;
	}
	
	/**
	 * Each startup screen is resolved with visibility checks. A failure on one row is printed and
	 * skipped, so the remaining screens still load.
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
	
	public List<Controle> getModulos() throws Exception {
		List<Controle> modulos = new ArrayList<Controle>();
		NativeSql queModulos = new NativeSql(jdbc);
		queModulos.setReuseStatements(true);
		queModulos.loadSql(getClass(), "WorkspaceHelper_queModulos.sql");
		ResultSet rsQueModulos = queModulos.executeQuery();
		while (rsQueModulos.next()) {
			// Rows that validarControle rejects come back as null and are left out.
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
			// iconType stays null when the property is absent.
			shortcut.iconType = controle.propriedades.containsKey("iconType")?controle.propriedades.get("iconType"):null;
			if(resolveAppIcons) {
				if(shortcut.iconURL!=null) {
					if(shortcut.iconURL.toLowerCase().startsWith("repo://")) {
						shortcut.iconURL = "/mge/download.mge?fileName="+shortcut.iconURL.replace("repo://", "Repo://");
					}
				}else{
					// Without an icon property, the icon is taken from the control's context.
					shortcut.iconURL = DesktopIconHelper.getMeldariaIcon(shortcut.contexto);
				}
			}
			modulosShortcuts.add(shortcut);
		}
		// Shortcuts are ordered by description using String.compareTo, which is case-sensitive.
		Collections.sort(modulosShortcuts, new Comparator<ItemMenu>() {
			@Override
			public int compare(WorkspaceHelper.ItemMenu arg0, WorkspaceHelper.ItemMenu arg1) {
				return arg0.descricao.compareTo(arg1.descricao);
			}
		});
		return modulosShortcuts;
	}

	public Controle getControleByID(String resourceID) throws Exception {
		queItemMenuByResourceID.setNamedParameter("RESOURCEID", resourceID);
		ResultSet rsQueItemMenuByResourceID = null;
		Controle controle = null;
		try {
			rsQueItemMenuByResourceID = queItemMenuByResourceID.executeQuery();

			// No row means the resource ID is unknown, which is registered as CORE_E02874.
			if (!rsQueItemMenuByResourceID.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02874",
						new IllegalStateException("Não foi encontrada nenhuma tela com o resourceID <b>'" + resourceID + "</b>'!"));
			}
			BigDecimal nuControle = rsQueItemMenuByResourceID.getBigDecimal("NUCONTROLE");
			// A control already in controlesByID is returned as is, instead of being built again
			// from this row.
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

	public ArrayList<Controle> getControlesByID(String resourceID) throws Exception {
		ArrayList<Controle> controles = new ArrayList<Controle>();
		queItemMenuByResourceID.setNamedParameter("RESOURCEID", resourceID);
		ResultSet rsQueItemMenuByResourceID = queItemMenuByResourceID.executeQuery();
		Controle controle = null;
		BigDecimal nuControle = null;

		// One resource ID can map to several controls. All of them are kept, in query order.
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

		// An empty result is tolerated only when the ID is listed in the recuperaTela cookie. The
		// caller then gets an empty list, and resolveItemMenuByID returns null instead of failing.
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
		Cookie[] cookies = ServiceContext.getCurrent().getHttpRequest().getCookies();
		if (cookies != null && cookies.length > 0 && !StringUtils.isEmpty(resourceID)) {
			for (Cookie cookie : cookies) {
				if ("recuperaTela".equals(cookie.getName())) {
					// The cookie value holds resource IDs joined by "%3B", the URL-encoded ';',
					// and is split without decoding. For example "a.Tela%3Bb.Tela" gives
					// ["a.Tela", "b.Tela"], and each part must equal resourceID exactly.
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
	 * The cache is checked first, and the query runs only on a miss. The result is null when no
	 * row matches.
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

	private boolean hasAccessByResourceID(String resourceID) throws Exception {
		// A null resource ID has nothing to check, so it counts as accessible.
		if (resourceID == null) {
			return true;
		}
		MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsuLogado);
		return resourceAuth.hasAnyAuthorization();
	}

	/**
	 * Visibility is not validated here. When no item is accessible, the control is fetched only to
	 * name it in the permission message.
	 */
	public ItemMenu getItemMenuByID(String resourceID) throws Exception {
		ItemMenu item = resolveItemMenuByID(resourceID, false);
		if (item == null) {
			Controle controle = getControleByID(resourceID);
			throw SKError.registry(TSLevel.ERROR, "CORE_E02876",
					new IllegalStateException(i18nServer.getSingleton().getString("msgNaoPossuiPermissaoParaAbrirTela", WorkspaceHelper.class) + " " + controle.descricao + "!"));
		}
		item.permiteBloquearControle = permiteBloquearControle(resourceID);
		adjustRedirectMenuDS(item, resourceID);
		return item;
	}

	/**
	 * The redirect is applied only when the user may access the target. The item keeps its own id
	 * but takes the target's onclick, description and controlResourceID, with
	 * "&redirectFrom=<key>" appended. Resolving the target goes through getItemMenuByID again, so
	 * chained redirects are followed. Any failure leaves the item as it was, so the screen still
	 * opens.
	 */
	private void adjustRedirectMenuDS(ItemMenu item, String resourceID) {
		if (ignoreV3OnClick) return;
		try {
			// controlResourceID wins over the requested ID when it is not empty.
			String resourceKey = StringUtils.isNotEmpty(item.controlResourceID) ? item.controlResourceID : resourceID;
			ScreenRedirect screenRedirect = PlatformLabsLauncherProcessor.proccessRedirect(item, resourceKey);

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
		ItemMenu item = resolveItemMenuByID(resourceID, false);
		if (item == null) {
			return null;
		}
		item.permiteBloquearControle = permiteBloquearControle(resourceID);
		return item;
	}

	/**
	 * The result does not depend on resourceID. It only tells whether the user has access to the
	 * system menu control, so every item gets the same value.
	 */
	private boolean permiteBloquearControle(String resourceID) throws Exception {
		Controle controleMenuSistema = getControleByID("br.com.meldaria.core.cfg.MenuSistema");

		return hasAccess(controleMenuSistema, false);
	}

	/**
	 * Either dashboard app name found in onclick is normalized. The Flex viewer is used only when
	 * the old-dashboard parameter is on and the client is not mobile. Without a ServiceContext the
	 * client counts as not mobile.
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
	 * Dynamic menu entries come first, resolved with the pk map, and return without the access and
	 * license checks below. Otherwise the first control, in query order, that passes both checks
	 * is used. The result is null when none passes.
	 */
	private ItemMenu resolveItemMenuByID(String resourceID, boolean validateVisibility) throws Exception {
		ItemMenu itemMenu  = DynamicMenuManager.get(resourceID, pk);

		if (itemMenu != null) {
			itemMenu.onclick = processOnclick(itemMenu);
			processMensagemLgpd(itemMenu);
			ParentPath parentPath = getParentPath(itemMenu.id);
			if (parentPath.pathWithDescricao != null) {
				itemMenu.path = parentPath.pathWithDescricao.toString();
			}
			return itemMenu;
		}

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
	 * Returns null when the control has no entityName or the key lookup fails. Otherwise there is
	 * one entry per key member, in the entity key's order.
	 */
	private List<ItemMenuPk> processCamposPk(ItemMenu itemMenu) throws Exception {
		Controle controle = getControleByID(itemMenu.resourceID);
		String entityName = controle.propriedades.get("entityName");
		if (StringUtils.isEmpty(entityName)) {
			return null;
		}
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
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

}
