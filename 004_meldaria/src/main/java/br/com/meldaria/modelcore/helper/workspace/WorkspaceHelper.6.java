package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.menu.ResourceIdFilter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkspaceHelper {

	private boolean loadPksItemsMenu;

	private boolean accessMode;
	private Map<String, String[]> pacoteStoreMap = new HashMap<>();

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
		
		Map<String, String> propriedades = new HashMap<>();
		Map<String, String> configuracoes = new HashMap<>();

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


	private NativeSql queLigacaoItens;

	private BigDecimal codUsuLogado;
	private boolean isB2B;
	private JdbcWrapper jdbc;

	/**
	 * accessMode bypasses every check, even a null control. resourceIDAcessos, when present,
	 * replaces resourceID for the authorization lookup.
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
			// With freeAuthorization the authorization is still fetched but never required.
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

		// An invisible control passes only if it can be launched by primary key.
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
	 * NO_CHILDREN and NO_ACCESS both report not ok; callers that need the reason compare the
	 * constant.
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
	 * Reads every child id and closes the result set before recursing, because the recursive calls
	 * re-execute the same shared queLigacaoItens statement with a new NUCONTROLEPAI. Children with
	 * an onclick must pass both license and access checks; children without one are searched
	 * recursively. Returns at the first accessible descendant.
	 */
	private ChildrenAccess getChildAcess(BigDecimal nuControlePai) throws Exception {
		queLigacaoItens.setNamedParameter("NUCONTROLEPAI", nuControlePai);
		ResultSet rsQueLigacaoitens = queLigacaoItens.executeQuery();
		Collection<BigDecimal> controlesFilhos = new ArrayList<>();
		while (rsQueLigacaoitens.next()) {
			controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
		}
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
		// Null children still count here, so a parent whose children all fail to load reports
		// NO_ACCESS, not NO_CHILDREN.
		if (controlesFilhos.isEmpty()) {
			return ChildrenAccess.NO_CHILDREN;
		}
		return ChildrenAccess.NO_ACCESS;
	}

	public List<ItemMenu> getItensMenu(BigDecimal moduleID) throws Exception {
		List<ItemMenu> itensMenu = resolveItensMenu(moduleID, null);
		// Items are sorted by description, which must be non-null on every item.
		Collections.sort(itensMenu, new Comparator<ItemMenu>() {
			@Override
			public int compare(ItemMenu arg0, ItemMenu arg1) {
				return arg0.descricao.compareTo(arg1.descricao);
			}
		});
		return itensMenu;
	}

	public List<ItemMenu> getItensMenuMaisUtilizadosPorModulo(BigDecimal moduleID) throws Exception {

		List<ItemMenu> topList = new ArrayList<>();
		
		// The module control must exist; its "contexto" property filters the query.
		Controle controle = getControle(moduleID);
		String contexto = controle.propriedades.get("contexto");
		
		NativeSql queTopItemMenu = new NativeSql(jdbc);
		queTopItemMenu.setReuseStatements(true);
		queTopItemMenu.loadSql(this.getClass(), "WorkspaceHelper_queTopItemMenuByModule.sql");
		// Limited to 5 rows before resolving. Rows whose resource resolves to no item, or whose id
		// is "----", are skipped, so fewer than 5 items may return.
		queTopItemMenu.setMaxRows(5);
		queTopItemMenu.setNamedParameter("CONTEXTO", contexto);
		queTopItemMenu.setNamedParameter("CODUSU", codUsuLogado);
		// For dialect 1, the loaded SQL text is rewritten before execution to read only the first
		// 4000 characters of each VALOR column.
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

	public List<ItemMenu> getItensMenuAbertosRecente() throws Exception {
		List<ItemMenu> recenteItemMenuList = new ArrayList<>();
		NativeSql queItemMenuAbertosRecente = new NativeSql(jdbc);
		queItemMenuAbertosRecente.setReuseStatements(true);
		queItemMenuAbertosRecente.loadSql(this.getClass(), "WorkspaceHelper_queItemMenuAbertosRecente.sql");
		// At most 10 rows; unresolved items and "----" ids are skipped as in the other lists.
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

	private List<ItemMenu> resolveItensMenu(BigDecimal controleID, String path) throws Exception {
		List<ItemMenu> itensMenu = new ArrayList<>();
		Controle controle = getControle(controleID);
		// Access is checked before license. A null control yields an empty list here, because
		// hasAccess returns false for null.
		if (!hasAccess(controle)) {
			return itensMenu;
		}
		if (!hasLicenseAccess(controle)) {
			return itensMenu;
		}

		
		// All child ids are read and the result set closed before recursing, since each recursive
		// call reuses queLigacaoItens.
		queLigacaoItens.setNamedParameter("NUCONTROLEPAI", controle.nuControle);
		ResultSet rsQueLigacaoitens = queLigacaoItens.executeQuery();
		Collection<BigDecimal> controlesFilhos = new ArrayList<>();
		while (rsQueLigacaoitens.next()) {
			controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
		}
		rsQueLigacaoitens.close();
		if (!controlesFilhos.isEmpty()) {
			// Only nodes with children become path segments, e.g. "Vendas" then "Vendas »
			// Pedidos". Leaves do not add themselves.
			path = (path == null ? controle.descricao : path + " » "+controle.descricao);
			for (BigDecimal controleFilho : controlesFilhos) {
				itensMenu.addAll(resolveItensMenu(controleFilho, path));
			}
		} else {

			ItemMenu itemMenu = buildItemMenu(controle, path);
			// Leaves without an onclick cannot be launched and are dropped.
			if (itemMenu.onclick != null) {
				itensMenu.add(itemMenu);
			}
		}
		return itensMenu;
	}

	private ItemMenu buildItemMenu(Controle controle) throws Exception {
		return buildItemMenu(controle, null);
	}
	
	public ItemMenu buildItemMenu(Controle controle, String path) throws Exception {
		ItemMenu itemMenu = new ItemMenu();
		itemMenu.id = controle.nuControle;
		itemMenu.resourceID = controle.propriedades.get("resourceIDLancador");
		itemMenu.resourceIDReferencia = controle.propriedades.get("resourceIDReferencia"); 
		
		itemMenu.temFilhos = resolveHasChildren(controle);
		itemMenu.iconType = controle.propriedades.containsKey("iconType") ? controle.propriedades.get("iconType") : null;
		
		String tipoLancador = StringUtils.getEmptyAsNull(controle.propriedades.get("tipoLancador"));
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
		
		// Copied after the resourceIDLancador fallback above, so it holds the resolved id.
		itemMenu.controlResourceID = itemMenu.resourceID;
		itemMenu.visivel = controle.visivel;
		
		itemMenu.contexto = controle.propriedades.get("contexto");
		
		itemMenu.apelido = controle.configuracoes.get("apelido");
		itemMenu.favorito = "S".equals(controle.configuracoes.get("favorito"));
		
		itemMenu.path = path;
		itemMenu.onclick = controle.onclick;
		itemMenu.onlyHtml5 = "true".equals(controle.propriedades.get("onlyHtml5"));
		// processOnclick receives the whole item, so onclick and onlyHtml5 are set just before it.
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
		
		// Primary key fields load only when a resource id was resolved and loadPksItemsMenu is on.
		if (itemMenu.resourceID != null) {
			if (loadPksItemsMenu) {
				itemMenu.camposPk = processCamposPk(itemMenu);
			}
		}
		
		itemMenu.iconURL = controle.getPropriedade("icon-info");
		itemMenu.contemVazamentoDeDados = "true".equals(controle.getPropriedade("contemVazamentoDeDados"));
		processMensagemLgpd(itemMenu);
		processRegNaoIdentificados(itemMenu);
		return itemMenu;
	}

	private void mountPersonalizationData(Controle controle, ItemMenu itemMenu, String tipoLancador) throws Exception {
		// The custom-screen info flag is set only for additional controls or "X" controls that are
		// not embedded modules. It is true when the launcher type is empty or one of TA, DB or RP.
		if (controle.adicional || ("X".equals(controle.controle) && !CustomizationHelper.isEmbeddedModule(controle.onclick))) {
			if (controle.adicional || "X".equals(controle.controle)) {
				itemMenu.showInfoTelaPersonalizada = StringUtils.isEmpty(tipoLancador) || Arrays.asList("TA", "DB", "RP").contains(tipoLancador);
			}
		}
		
		// The customization lookup runs only for entity screens or dashboard resources (ids
		// containing ".nuDsb."). Otherwise temPersonalizacao keeps its default.
		if (StringUtils.isNotEmpty(itemMenu.entityName) || 
				(StringUtils.isNotEmpty(itemMenu.resourceID) && itemMenu.resourceID.contains(".nuDsb.")) ) {
			itemMenu.temPersonalizacao = hasCustomization(itemMenu.entityName, itemMenu.resourceID);
		}	
		
	}
	
	public boolean hasCustomization(String entityName, String resourceID) throws Exception {
		JsonObject customization = WorkspaceHelper.getCustomization(jdbc, entityName, resourceID);	
		// total is stored as a string; getAsInt parses it.
		return customization.get("total").getAsInt() > 0;
	}
	
	public static JsonObject getCustomization(JdbcWrapper jdbc, String entityName, String resourceID) throws Exception {
		JsonObject response = new JsonObject();
		JsonArray result = new JsonArray();
		
		// Errors are logged and swallowed. The response keeps whatever rows were gathered before
		// the failure, and "tipo" is absent if a failure happened before it was set.
		try {
			// With an entity name, action buttons, event listeners and custom fields are gathered
			// (tipo TA). Otherwise dashboard gadgets are gathered by resource id (tipo DB).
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
				// An empty RESOURCEID is passed to the filter as null. The row is kept only if the
				// filter accepts the given resourceID. TIPO is the dictionary option label for the
				// button's TIPO value.
				ResourceIdFilter filter = new ResourceIdFilter(StringUtils.getEmptyAsNull(rs.getString("RESOURCEID")));
				
				if (filter.acept(resourceID)) {
					JsonObject registro = new JsonObject();
					registro.add("TIPO", new JsonPrimitive(rs.getString("TIPO")));
					registro.add("NOME", new JsonPrimitive(rs.getString("DESCRICAO")));
					// A null resource id is written as an empty string.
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
			// Unlike action buttons, only active listeners ('S') are included.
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
}
