/*
 * Reads BIA dashboards, gadgets, the current user and access rights from the database and turns
 * them into DTOs for the client. Dashboard and gadget lists use native SQL loaded from bundled
 * .sql files, while single records use JapeSession DAOs; every public method opens its own session
 * or JDBC wrapper and closes it in finally. Each dashboard row loads its gadgets, each gadget's
 * CONFIG clob is passed through dashboardDecript and parsed as XML, and levels and components are
 * pulled from that tree recursively. listDashboardsAccesss combines these pieces and resets the
 * shared synchronize flag after reading it.
 */
package br.com.meldaria.modelcore.bia.v4.helper;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.bia.v4.BiaUtils;
import br.com.meldaria.modelcore.bia.v4.dto.CurrentUserDto;
import br.com.meldaria.modelcore.bia.v4.dto.DashboardDto;
import br.com.meldaria.modelcore.bia.v4.dto.GadgetComponentDto;
import br.com.meldaria.modelcore.bia.v4.dto.GadgetComponentType;
import br.com.meldaria.modelcore.bia.v4.dto.GadgetDto;
import br.com.meldaria.modelcore.bia.v4.dto.GadgetLevelDto;
import br.com.meldaria.modelcore.bia.v4.dto.UserDashboardAccessDto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class BiaHelper {
	/**
	 * Looks up the Usuario record for the logged-in user id by primary key and maps it; returns
	 * null when no record is found.
	 */
	public static CurrentUserDto getCurrentUser() throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			JapeWrapper dao = JapeFactory.dao("Usuario");
			DynamicVO vo = dao.findByPK(new Object[] { BiaUtils.getUserId() });
			
			return getCurrentUserFromVO(vo);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks the current user's rights on a resource: a null itemId accepts any authorization on
	 * the resource, otherwise only the named item counts.
	 */
	public static boolean hasAuthorizationByResourceIdAndItemId(String resourceId, String itemId) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId, BiaUtils.getUserId());
			
			if (itemId == null)
				return resourceAuthorization.hasAnyAuthorization();
			else
				return resourceAuthorization.hasAuthorization(itemId);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public static List<DashboardDto> getDashboards() throws Exception { 
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nSql = new NativeSql(jdbc);
			
			// Dialect 0 is treated as Oracle, which supports NULLS LAST; the other branch
			// substitutes a fixed value for a null last-access date so those rows still get a
			// defined position.
			boolean isOracle = nSql.getConn().getDialect() == 0;
			
			nSql.loadSql(BiaHelper.class, "queDashboards.sql");
			
			if (isOracle) {
				nSql.appendSql(" ORDER BY T4.DHULTACESSO DESC NULLS LAST");
			} else {
				nSql.appendSql(" ORDER BY COALESCE(T4.DHULTACESSO, 2099) DESC");
			}
			
			// Results are scoped to the current user; getPartnerDashboards runs the same query
			// with zero bound instead.
			nSql.setNamedParameter("CODUSU", BiaUtils.getUserId());
			
			ResultSet resultSet = nSql.executeQuery();
			
			List<DashboardDto> dashboards = new ArrayList<>();
			
			while (resultSet.next()) {
				// Rows missing id, resource id or title come back null and are dropped; each kept
				// row also runs the gadget query, so there is one extra query per dashboard.
				DashboardDto dashboard = getDashboardFromResultSet(resultSet);
				
				if (dashboard != null) 
					dashboards.add(dashboard);
			}
			
			return dashboards;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Lists the gadgets of one dashboard through its own JDBC wrapper, skipping gadgets whose row
	 * or XML config cannot be mapped.
	 */
	public static List<GadgetDto> getGadgetsByDashboardId(BigDecimal dashboardId) throws Exception {			
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nSql = new NativeSql(jdbc);
			
			nSql.loadSql(BiaHelper.class, "queGadgets.sql");
			
			nSql.setNamedParameter("NUDSB", dashboardId);
			
			ResultSet resultSet = nSql.executeQuery();		
			List<GadgetDto> gadgets = new ArrayList<>();
			
			while (resultSet.next()) {				
				GadgetDto gadget = getGadgetFromResultSet(resultSet);
							
				if (gadget != null) 
					gadgets.add(gadget);
			}
			
			return gadgets;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Loads a single gadget by key; unlike the list path, XML parse errors propagate and the
	 * result carries no description or source.
	 */
	public static GadgetDto getGadgetById(BigDecimal id) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			JapeWrapper dao = JapeFactory.dao("Gadget");
			DynamicVO dynamicVO = dao.findByPK(new Object[] { id });
			
			return getGadgetFromDynamicVO(dynamicVO);		
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Null text columns become empty strings; partner data, server version and licence flag come
	 * from BiaUtils rather than the record.
	 */
	private static CurrentUserDto getCurrentUserFromVO(DynamicVO vo) {
		if (vo == null)
			return null;
		
		BigDecimal id = vo.asBigDecimal("CODUSU");
		String name = StringUtils.getNullAsEmpty(vo.asString("NOMEUSUCPLT"));
		String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL"));
		String username = StringUtils.getNullAsEmpty(vo.asString("NOMEUSU"));
		BigDecimal partnerId = BiaUtils.getPartnerId();
		String partnerName = BiaUtils.getPartnerName();
		String serverVersion = BiaUtils.getServerVersion();
		
		boolean partnerLicensed = BiaUtils.environmentBia();
		
		CurrentUserDto currentUser = new CurrentUserDto();
		
		currentUser.setId(id);
		currentUser.setName(name);
		currentUser.setEmail(email);
		currentUser.setUsername(username);
		currentUser.setPartnerId(partnerId);
		currentUser.setPartnerName(partnerName);
		currentUser.setPartnerLicensed(partnerLicensed);
		currentUser.setServerVersion(serverVersion);
		
		return currentUser;
	}

	/**
	 * Builds a dashboard with its gadgets attached, or null if id, resource id or title is null; a
	 * null access count reads as 0 through getInt.
	 */
	private static DashboardDto getDashboardFromResultSet(ResultSet resultSet) throws Exception {
		BigDecimal id = resultSet.getBigDecimal("NUDSB");
		String resourceId = resultSet.getString("RESOURCEID");
		String title = resultSet.getString("TITULO");
		String description = resultSet.getString("DESCRICAO");
		int totalAccesses = resultSet.getInt("QTDACESSO");
		
		if (id != null && resourceId != null && title != null) {
			DashboardDto dashboard = new DashboardDto();
			
			dashboard.setId(id);
			dashboard.setResourceId(resourceId);
			dashboard.setTitle(title);
			dashboard.setDescription(description);
			dashboard.setTotalAccesses(totalAccesses);
			dashboard.addGadgets(getGadgetsByDashboardId(id));
			
			return dashboard;
		}
		
		return null;
	}
	
	private static GadgetDto getGadgetFromResultSet(ResultSet resultSet) throws Exception {
		BigDecimal id = resultSet.getBigDecimal("NUGDG");
		String title = resultSet.getString("TITULO");
		String description = resultSet.getString("DESCRICAO");
		// The CONFIG clob is read as text and passed through dashboardDecript before being parsed
		// as XML below.
		String source = DashboardDecriptUtils.dashboardDecript(BiaUtils.getClobAsChar(resultSet.getClob("CONFIG")));
		
		if (id != null && title != null && source != null) {
			Element gadgetElement = null;
			
			// A malformed config is logged and yields null, so one bad gadget drops out of the
			// list instead of failing the whole dashboard.
			try {
				gadgetElement = XMLUtils.buildDocumentFromString(source).getRootElement();
			} catch(Exception e) {
				System.out.println("ERROR: [getGadgetFromResultSet] # No foi possvel processar o gadget[" + id + "] para a listagem da BIA");
				e.printStackTrace();
			}
			
			if (gadgetElement == null)
				return null;
			
			// Only direct level children of the root are read; levels lacking id or description
			// are skipped.
			List<Element> levelsElement = gadgetElement.getChildren("level");
			
			if (levelsElement == null)
				return null;
			
			List<GadgetLevelDto> levels = new ArrayList<>();
			
			for (Element levelElement: levelsElement) {
				GadgetLevelDto level = getGadgetLevelFromElement(levelElement);
				
				if (level != null)
					levels.add(level);
			}
			
			GadgetDto gadget = new GadgetDto();
			
			gadget.setId(id);
			gadget.setTitle(title);
			gadget.setDescription(description);
			gadget.addLevels(levels);
			// The parsed XML tree is sent to the client as JSON in source.
			gadget.setSource(Json2XMLParser.elementToJson(gadgetElement).toString());
			
			return gadget;
		}
		
		return null;
	}
	
	private static GadgetDto getGadgetFromDynamicVO(DynamicVO dynamicVO) throws Exception {
		if (dynamicVO == null)
			return null;
		
		BigDecimal id = dynamicVO.asBigDecimal("NUGDG");
		String title = dynamicVO.asString("TITULO");
		String source = DashboardDecriptUtils.dashboardDecript(dynamicVO.asClob("CONFIG"));
		
		if (id != null && title != null && source != null) {
			// No try here: a parse failure throws to the caller of getGadgetById.
			Element gadgetElement = XMLUtils.buildDocumentFromString(source).getRootElement();
			
			
			List<Element> levelsElement = gadgetElement.getChildren("level");
			
			if (levelsElement == null)
				return null;
			
			List<GadgetLevelDto> levels = new ArrayList<>();
			
			for (Element levelElement: levelsElement) {
				GadgetLevelDto level = getGadgetLevelFromElement(levelElement);
				
				if (level != null)
					levels.add(level);
			}
			
			GadgetDto gadget = new GadgetDto();
			
			gadget.setId(id);
			gadget.setTitle(title);
			gadget.addLevels(levels);
			
			return gadget;
		}
		
		return null;
	}
	
	/**
	 * A level needs both id and description attributes; its components are then collected from the
	 * level element and its descendants.
	 */
	private static GadgetLevelDto getGadgetLevelFromElement(Element element) {
		String id = element.getAttributeValue("id");
		String description = element.getAttributeValue("description");
		
		if (id != null && description != null) {
			GadgetLevelDto level = new GadgetLevelDto();
			
			level.setId(id);
			level.setDescription(description);
			
			extractGadgetComponentsFromElement(element, level);
			
			return level;
		}
		
		return null;
	}
	
	/**
	 * Walks depth-first: an element that is itself a component is added and its subtree is not
	 * searched further; otherwise each child is visited. For example, a level holding <chart
	 * id="c1"><expression/></chart> yields one CHART component, while the level element itself is
	 * rejected because "level" is not a component type name.
	 */
	private static void extractGadgetComponentsFromElement(Element element, GadgetLevelDto level) {
		GadgetComponentDto component = getGadgetComponentDtoFromElement(element);
		
		if (component != null) {
			level.addComponent(component);			
		} else {
			List<Element> children = element.getChildren();
			
			if (children == null || children.isEmpty())
				return;
			
			for (Element child : children) {
				extractGadgetComponentsFromElement(child, level);
			}
		}
	}
	
	/**
	 * An element counts as a component only if it has an expression child, an id attribute and a
	 * name accepted by GadgetComponentType.fromValue; the title child is optional and its text
	 * becomes the title.
	 */
	private static GadgetComponentDto getGadgetComponentDtoFromElement(Element element) {
		Element titleElement = element.getChild("title");
		Element expressionElement = element.getChild("expression");
		
		if (expressionElement == null)
			return null;
		
		String id = element.getAttributeValue("id");
		String title = titleElement != null ? titleElement.getValue() : null;
		
		GadgetComponentType type = GadgetComponentType.fromValue(element.getName());
		
		if (id != null && type != null) {
			GadgetComponentDto component = new GadgetComponentDto();
			
			component.setId(id);
			component.setTitle(title);
			component.setType(type);
			
			return component;
			
		}
		
		return null;
	}
	
	/**
	 * Builds a map from each authorized item key of the online-manager resource to the JSON form
	 * of the user's saved configuration for that resource.
	 */
	public static Map<String, String> getAccessGol() throws Exception {
		Map<String, String> accessGol = new HashMap<>();
		
		String source = "";
		
		// Any exception while loading or converting the configuration is swallowed and leaves
		// source empty, so authorized keys are still put in the map.
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"ConfiguracaoRecurso", 
					new Object[] {
							"br.com.meldaria.comercial.analise.con.gerente.online.config",
							"T",
							BiaUtils.getUserId()
					}
			);
			
			Document doc = XMLUtils.buildDocumentFromString(new String((char[])confVO.getProperty("CONFIG")));
			
			source = Json2XMLParser.elementToJson(doc.detachRootElement()).toString();
		} catch (Exception e) {
			
		}
		
		MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.comercial.analise.con.gerente.online", BiaUtils.getUserId());
		Iterator ite = resourceAuthorization.itensAcesso.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry iteEntry = (Map.Entry) ite.next();
			MGEAuthorizationManager.Dominio dominio = (MGEAuthorizationManager.Dominio) iteEntry.getValue();
			String key = (String) iteEntry.getKey();
			// An item is granted when its own permission is set, or when it belongs to a group
			// domain whose group permission is set.
			if ( (dominio.permissao == true) || (dominio.dominioGrupo != null && dominio.dominioGrupo.grupo && dominio.dominioGrupo.permissao) ) {
				accessGol.put(key, source);
			}
		}
		
		return accessGol;
	}
	
	/**
	 * Builds full dashboards, gadgets included, through getDashboards and keeps only their
	 * resource ids, in the same last-access order.
	 */
	public static List<String> getAccessDashboards() throws Exception {
		List<String> accessDashboards = new ArrayList<>();
		
		List<DashboardDto> dashboards = getDashboards();
		
		for (DashboardDto dashboard : dashboards) {
			accessDashboards.add(dashboard.getResourceId());
		}		
		
		return accessDashboards;
	}
	
	/**
	 * Same dashboard query as getDashboards but bound to user id zero; dashboards whose screen is
	 * locked carry the lock message.
	 */
	public static List<DashboardDto> getPartnerDashboards() throws Exception { 
		List<DashboardDto> dashboards = new ArrayList<>();
		
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nSql = new NativeSql(jdbc);
			
			boolean isOracle = nSql.getConn().getDialect() == 0;
			
			nSql.loadSql(BiaHelper.class, "queDashboards.sql");
			
			if (isOracle) {
				nSql.appendSql(" ORDER BY T4.DHULTACESSO DESC NULLS LAST");
			} else {
				nSql.appendSql(" ORDER BY COALESCE(T4.DHULTACESSO, 2099) DESC");
			}
			
			nSql.setNamedParameter("CODUSU", BigDecimal.ZERO);
			
			ResultSet resultSet = nSql.executeQuery();
			
			while (resultSet.next()) {
				DashboardDto dashboard = getDashboardFromResultSet(resultSet);
				
				if (dashboard != null) {					
					/* Bloqueio de controle para tela de BIs */
					MGEUtils.InfoBloqueioControle infoTelaBloqueada = MGEUtils.validaBloqueioControle(dashboard.getResourceId());
					
					if (infoTelaBloqueada != null) {
						dashboard.setInfoTelaBloqueada(infoTelaBloqueada.getMsg());
					}
					
					dashboards.add(dashboard);
				}
			}			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return dashboards;
	}
	
	/**
	 * Assembles the user's access summary inside one JapeSession.
	 */
	public static UserDashboardAccessDto listDashboardsAccesss() throws Exception {
		UserDashboardAccessDto userDashboardAccessDto = new UserDashboardAccessDto();
		
		// The synchronize flag is read before any work, so partner dashboards are included only if
		// it was set on entry; it is then cleared in a transaction at the end, and an exception
		// earlier leaves it set.
		boolean shouldSynchronize = BiaUtils.shouldSynchronize();
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			userDashboardAccessDto.setId(BiaUtils.getUserId());
      userDashboardAccessDto.setPartnerId(BiaUtils.getPartnerId());
			userDashboardAccessDto.setAccessGol(getAccessGol());
			userDashboardAccessDto.setAccessDashboards(getAccessDashboards());
			
			// Lock state of the online-manager screen, reported separately from the per-dashboard
			// locks.
			MGEUtils.InfoBloqueioControle infoTelaBloqueada = MGEUtils.validaBloqueioControle("br.com.meldaria.comercial.analise.con.gerente.online");
			if (infoTelaBloqueada != null) {
				userDashboardAccessDto.setInfoTelaBloqueadaGol(infoTelaBloqueada.getMsg());
			}
			
			if (shouldSynchronize)
				userDashboardAccessDto.setPartnerDashboards(getPartnerDashboards());
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					BiaUtils.updateShouldSynchronize(false);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		
		return userDashboardAccessDto;
	}
	
	/**
	 * Writes the synchronize flag in its own transaction; any exception is printed and reported as
	 * false instead of thrown.
	 */
	public static boolean updateShouldSynchronize(final boolean value) {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					BiaUtils.updateShouldSynchronize(value);
				}
			});
		} catch (Exception e) {
			System.out.println(e.getMessage());
			
			return false;
		} finally {
			JapeSession.close(hnd);
		}
		
		return true;
	}
}
