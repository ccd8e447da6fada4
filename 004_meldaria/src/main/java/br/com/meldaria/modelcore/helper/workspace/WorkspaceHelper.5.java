package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.util.I18nManager;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkspaceHelper {

	/**
	 * Starts visible and active with an empty path; getParentPath fills it from the item's
	 * ancestors.
	 */
	public static class ParentPath {
		boolean visivel;
		boolean ativo;
		StringBuffer pathWithDescricao = new StringBuffer();
		List<BigDecimal> pathWidthNuControles = new ArrayList<BigDecimal>(); 
		
		public ParentPath() {
			this.visivel = true;
			this.ativo = true;
		}
		
		public void add(Controle controle) {
			// The separator goes only between entries, and pathWidthNuControles keeps the same
			// order as the descriptions.
			this.pathWithDescricao.append((pathWithDescricao.length() > 0) ? " \u00bb " : "");
			this.pathWithDescricao.append(controle.descricao);
			this.pathWidthNuControles.add(controle.nuControle);
		
		}
		
	}
	
	private static final java.util.regex.Pattern patternCategoryMenu = java.util.regex.Pattern.compile("\\.(mov|cad|cfg|conf|con|cons|rel|rfe|gol|nuDsb)\\.");

	private static final java.util.regex.Pattern patternStore = java.util.regex.Pattern.compile("----");
	
	private static final java.util.regex.Pattern patternCategoryShortcut = java.util.regex.Pattern.compile("^(".concat("mov|cad|conf|cons|rel|graf|out").concat("):"), Pattern.CASE_INSENSITIVE);
	
	private static Map<String, CategoryMenuMetadata> categoriesMetaData = new HashMap<String, CategoryMenuMetadata>();
	private static Map<String, String[]> categoriesShortcutMap = new HashMap<String, String[]>();
	private Map<String, String[]> pacoteStoreMap = new HashMap<String, String[]>();

	private NativeSql queLigacaoPaiItem; 
	private BigDecimal codUsuLogado;
	private boolean isB2B;
	
	private JdbcWrapper jdbc;
	
	private boolean accessMode;

	public static class ItensMenuResult {
		List<ItemMenu> itens = new ArrayList<ItemMenu>();
		boolean hasMoreResult;
	}
	
	
	public static class CategoryMenuResult {
		LinkedHashMap<String, CategoryMenu> categories = new LinkedHashMap<String, CategoryMenu>();
		boolean hasMoreResult;
	}

	public static class CategoryMenu {
		List<ItemMenu> itens = new ArrayList<ItemMenu>();
		String shortcut;
		
		public CategoryMenu(){}
		
		public CategoryMenu(String shortcut){
			this();
			this.shortcut = shortcut;
		}
	}

	private static class CategoryMenuMetadata {
		String descricao;
		String shortcut;
		
		public CategoryMenuMetadata(String descricao, String shortcut){
			this.descricao = descricao;
			this.shortcut = shortcut;  
		}
	}
	
	public ItensMenuResult getItensMenuDashboard(int limit, int offset, String search) throws Exception{
		ItensMenuResult result = new ItensMenuResult();
		// Zero means a page of 20 here, while findItensMenu treats zero as no limit.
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
			
			// Example: "nota  fiscal" gives "%nota%%fiscal%"; repeated spaces leave an empty word
			// and a doubled %, which LIKE still matches. Words must appear in the typed order, and
			// an empty search gives "%%".
			strCriterio.insert(0, "%");
			strCriterio.append("%");
			queItensMenuDashboard.setNamedParameter("CRITERIO", strCriterio.toString());
		}

		ResultSet rsQueItensMenuDashboard = queItensMenuDashboard.executeQuery();
		int resultCounter = 0;
		// offset skips raw rows before access and license checks, so skipped rows include ones the
		// user could not see.
		int skip = offset;
		while(rsQueItensMenuDashboard.next()) {
			if(skip > 0) {
				skip--;
				continue;
			}
			
			Controle controle = this.buildControle(rsQueItensMenuDashboard, false);
			if(!this.hasAccess(controle)) continue;
			if(!hasLicenseAccess(controle)) continue;
			
			resultCounter++;
			// One accessible row beyond the limit is read only to set hasMoreResult and is not
			// added; with limit 20 the 21st accessible row stops the loop.
			if(resultCounter > limit) {
				result.hasMoreResult = true;
				break;
			}
			
			ParentPath path = getParentPath(controle.nuControle);
			ItemMenu itemMenu = buildItemMenu(controle, path.pathWithDescricao.toString());
			result.itens.add(itemMenu);
		}

		NativeSql.releaseResources(queItensMenuDashboard);
		JdbcUtils.closeResultSet(rsQueItensMenuDashboard);
		return result;
	}
	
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
	
	public ItensMenuResult findItensMenu(String criterio) throws Exception{
		return this.findItensMenu(criterio, 0, null);
	}

	public ItensMenuResult findItensMenu(String criterio, int limit) throws Exception {
		return this.findItensMenu(criterio, limit, null);
	}
	
	public ItensMenuResult findItensMenu(String criterio, int limit, BigDecimal nuControlePai) throws Exception {
		return this.findItensMenu(criterio, limit, nuControlePai, null);
	}
	
	public ItensMenuResult findItensMenu(String criterio, int limit, BigDecimal nuControlePai, String[] categoryShortcuts) throws Exception {
		ItensMenuResult result = new ItensMenuResult();
		// Any failure reading the option yields false.
		Boolean mostrarPacotesAtivo = isMostrarPacotesNabuscaAtivo();

		NativeSql queFilterItensMenu = new NativeSql(jdbc);
		queFilterItensMenu.setReuseStatements(true);
		queFilterItensMenu.loadSql(this.getClass(), "WorkspaceHelper_queFilterItensMenu.sql");
		if(jdbc.getDialect() == 1) {
			StringUtils.replaceString("TEMP.APELIDO", "SUBSTRING(TEMP.APELIDO, 1, 4000)", queFilterItensMenu.getSqlBuf());
			StringUtils.replaceString("TEMP.ATALHO", "SUBSTRING(TEMP.ATALHO, 1, 4000)", queFilterItensMenu.getSqlBuf());
			StringUtils.replaceString("PCO.VALOR", "SUBSTRING(PCO.VALOR, 1, 4000)", queFilterItensMenu.getSqlBuf());
		}
		
		if(categoryShortcuts != null && categoryShortcuts.length > 0){
			StringBuffer sqlCategories = new StringBuffer();
			
			for(String c: categoryShortcuts){
				if(c.equals("out")) {
					// "Others" means not matching any known category
					StringBuffer sqlOthers = new StringBuffer();
					// "out" excludes every key of categoriesMetaData, so adding a key there
					// narrows what counts as other.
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
			// The trailing AND joins the group to the condition after CATEGORY_FILTER in the
			// loaded SQL. Example: {"cad","out"} gives (TEMP.RESOURCEID LIKE '%.cad.%' OR ( ...NOT
			// LIKE... )) AND.
			sqlCategories.append(") AND");
			queFilterItensMenu.replaceSQLComment("CATEGORY_FILTER", sqlCategories.toString());
		}

		if(accessMode){
			// In access mode only rows with null PCT.NUCONTROLE pass; otherwise the ACCESS_ONLY
			// block is removed.
			queFilterItensMenu.replaceSQLComment("REMOVE_INTERNACINALIZACAO", " PCT.NUCONTROLE IS NULL AND ");
		} else {
			queFilterItensMenu.removeSQLComment("ACCESS_ONLY");
		}

		// criterio must not be null here, unlike search in getItensMenuDashboard.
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
		// The statistics window starts 15 days before today.
		queFilterItensMenu.setNamedParameter("DTINICESTATISTICA", new Timestamp(TimeUtils.add(TimeUtils.getToday(), (-15), Calendar.DATE)) );
		
		ResultSet rsQueFilterItensMenu = queFilterItensMenu.executeQuery();
		int auxPacotesEncontrados = 0;
		List<String> chavesPacotesInstalados = this.chavesPacotesInstaladosStore();
		String tipoAddons = "Add-on";
		while(rsQueFilterItensMenu.next()) {
			String nomePacote = null;
			try {
				// A missing NOMEPACOTE column is swallowed and the row is handled as an ordinary
				// item.
				nomePacote = rsQueFilterItensMenu.getString("NOMEPACOTE");
			} catch (Exception e) {
			}
			if(nomePacote != null) {
				String tipoPacote = rsQueFilterItensMenu.getString("TIPOPACOTE");
				String idPacote = rsQueFilterItensMenu.getString("IDPACOTE");
				pacoteStoreMap.put(rsQueFilterItensMenu.getString("NUCONTROLE"), new String[]{nomePacote, tipoPacote, idPacote });
			}
			Controle controle = this.buildControle(rsQueFilterItensMenu, false);
			if(!this.hasAccess(controle)) continue;
			if(!hasLicenseAccess(controle)) continue;
			
			ParentPath path = getParentPath(controle.nuControle);
			if(!path.visivel || !path.ativo ) continue;
			if(nuControlePai != null && !path.pathWidthNuControles.contains(nuControlePai)) continue;
			
			ItemMenu itemMenu = buildItemMenu(controle, path.pathWithDescricao.toString());
			if(nomePacote != null){
				boolean pacoteInstalado = chavesPacotesInstalados.contains(rsQueFilterItensMenu.getString("CHAVEPACOTE"));
				// Package rows are listed only when the option is on, the package is not
				// installed, it is approved and its type is one of these; all other package rows
				// are dropped.
				if(mostrarPacotesAtivo && !pacoteInstalado){
					String tipoPacote = rsQueFilterItensMenu.getString("TIPOPACOTE");
					Boolean isHomologado = rsQueFilterItensMenu.getBoolean("PACOTEHOMOLOGADO");
					if(isHomologado && tipoPacote != null &&  (tipoPacote.equalsIgnoreCase("DASHBOARD") || 
						tipoPacote.equalsIgnoreCase("RELATORIO_IREPORT") || tipoPacote.equalsIgnoreCase("TELAS_ADICIONAIS") || 
						tipoPacote.equalsIgnoreCase("EXTENSAO") || tipoPacote.equalsIgnoreCase("EDIS") || 
						tipoPacote.equalsIgnoreCase("PACOTE_DO_MES")) ){
						// With a limit, at most 3 package items are added, but every qualifying
						// package is still counted so hasMoreResult can report the rest.
						if(limit == 0 || auxPacotesEncontrados < 3){
							if("EXTENSAO".equalsIgnoreCase(tipoPacote) || "PACOTE_DO_MES".equalsIgnoreCase(tipoPacote)) {
								String replaceString = tipoPacote.equalsIgnoreCase("EXTENSAO") ? "Extensao" : "Pacote_do_mes"; 
								// Replaces every occurrence of the type label in the path text
								// with "Add-on".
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
			
			if(limit > 0 && auxPacotesEncontrados > limit) result.hasMoreResult = true;
			
			// Reaching exactly limit items sets hasMoreResult even when no further rows exist.
			if(limit > 0 && result.itens.size() == limit){
				result.hasMoreResult = true;
				break;
			}
			
			// Cleared only at the end of a full pass; rows that hit continue or break keep their
			// entry until a later row clears it.
			pacoteStoreMap.clear();
		}

		NativeSql.releaseResources(queFilterItensMenu);
		JdbcUtils.closeResultSet(rsQueFilterItensMenu);
		return result;
	}
	

	public List<String> chavesPacotesInstaladosStore() throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		List<String> pacotesInstalados = new ArrayList<String>();
		
		try {
			hnd = JapeSession.open();
			
			// The key is fixed per class, so every instance shares one cached dataset over TSSHIS.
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
			// Any failure is rethrown as a model exception; the session is closed either way.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return pacotesInstalados;
	}
	
	public CategoryMenuResult findItensMenuV2(String criterio, int limit, BigDecimal nuControlePai) throws Exception{
		Matcher matcherShortcut = patternCategoryShortcut.matcher(criterio);
		String[] categoryShortcuts = null;
		LinkedHashMap<String, CategoryMenu> linkedStoreCategory = new LinkedHashMap<String, CategoryMenu>();
		
		if(matcherShortcut.find()){
			// replace removes every occurrence of the matched prefix text, not only the leading
			// one: "CAD: nota" becomes " nota" and is looked up as "cad". A prefix with no map
			// entry leaves categoryShortcuts null, so no category filter applies.
			criterio = criterio.replace(matcherShortcut.group(), "");
			categoryShortcuts = categoriesShortcutMap.get(matcherShortcut.group(1).toLowerCase());
		}	
		
		ItensMenuResult itemMenuResult = this.findItensMenu(criterio, limit, nuControlePai, categoryShortcuts);
		CategoryMenuResult result = new CategoryMenuResult();
		
		if(itemMenuResult.itens.size() == 0) return result;

		// categoriesMetaData must hold "maisUti", "----", "outros" and every group
		// patternCategoryMenu can capture, or the lookups below return null.
		CategoryMenuMetadata catMenMaisUtilizadosMetadata = categoriesMetaData.get("maisUti"); 
		CategoryMenu catMenuMaisUtilizado = new CategoryMenu();
		
		ItemMenu itemMaisUtilizado = null;
		
		// The most used item is the first one that does not come from the store
		int indexOfMaisUtilizadoIgnoreStore = 0;
		
		// If every path contains "Place", the index stays 0 and the first item is used.
		for(int i = 0; i < itemMenuResult.itens.size(); i++){
			String path = itemMenuResult.itens.get(i).path;
			if(!path.contains("Place")) {
				indexOfMaisUtilizadoIgnoreStore = i;
				break;
			}
		}

		itemMaisUtilizado = itemMenuResult.itens.remove(indexOfMaisUtilizadoIgnoreStore);
		// Taking out the most used item does not change hasMoreResult.
		result.hasMoreResult = itemMenuResult.hasMoreResult;
		
		catMenuMaisUtilizado.itens.add(itemMaisUtilizado);
		result.categories.put(catMenMaisUtilizadosMetadata.descricao, catMenuMaisUtilizado);
		int auxItensIterados = 0;
		
		for(ItemMenu itemMenu: itemMenuResult.itens) {
			Matcher matcher = patternCategoryMenu.matcher(itemMenu.getResourceID());
			Matcher matcherStore = patternStore.matcher(itemMenu.getResourceID());
			String categoryKey = null;
			auxItensIterados++;
			// A "----" anywhere in the resource id takes precedence over a category segment.
			if(matcherStore.find()) {
				categoryKey = "----";
			}
			
			CategoryMenuMetadata catMetadata = null;
			
			
			catMetadata = categoriesMetaData.get(categoryKey);
			
			if(categoryKey != null) {
				if(!linkedStoreCategory.containsKey(catMetadata.descricao)){
					linkedStoreCategory.put(catMetadata.descricao, new CategoryMenu(catMetadata.shortcut));
					linkedStoreCategory.get(catMetadata.descricao).itens.add(itemMenu);
				} else {
					linkedStoreCategory.get(catMetadata.descricao).itens.add(itemMenu);
				}
			} else {
				categoryKey = (matcher.find()) ? matcher.group(1) : "outros";
				catMetadata = categoriesMetaData.get(categoryKey);

				if(!result.categories.containsKey(catMetadata.descricao)){
					result.categories.put(catMetadata.descricao, new CategoryMenu(catMetadata.shortcut));
				}
				result.categories.get(catMetadata.descricao).itens.add(itemMenu);
			}
			
			
			// Store categories are appended after all other categories
			if(auxItensIterados == itemMenuResult.itens.size()){
				if(!linkedStoreCategory.isEmpty()){
					result.categories.putAll(linkedStoreCategory);
				}
			}
			
		}
		
		return result;
	}

	public ParentPath getParentPath(BigDecimal controleID) throws Exception {
		queLigacaoPaiItem.setNamedParameter("NUCONTROLEFILHO", controleID);
		ResultSet rsQueLigacaoPaiItem = queLigacaoPaiItem.executeQuery();
		ParentPath parentPath = new ParentPath();
		
		BigDecimal controlePaiID = null;
		boolean achouPaiAtivo = false;
		// Links are read until the first one not marked "N"; any other ATIVO value, null included,
		// counts as active. If every link is "N", ativo ends false and nothing is resolved.
		while(rsQueLigacaoPaiItem.next() && !achouPaiAtivo) {
			controlePaiID = rsQueLigacaoPaiItem.getBigDecimal("NUCONTROLE");
			if("N".equals(rsQueLigacaoPaiItem.getString("ATIVO"))){
				parentPath.ativo = false;
			} else {
				achouPaiAtivo = true;
				parentPath.ativo = true;
			}
		}
		
		rsQueLigacaoPaiItem.close();
		
		// With no parent link at all, ativo stays true and the path stays empty.
		if(controlePaiID != null && parentPath.ativo){
			resolveParentPath(controlePaiID, parentPath, 0);
		}
		
		return parentPath;
	}
	
	
	private void resolveParentPath(BigDecimal controleID, ParentPath path, int contador) throws Exception {
		Controle controle = getControle(controleID);
		if(controle == null){
			System.out.println("[WorkspaceHelper] N\u00e3o foi poss\u00edvel encontrar o controle " + controleID);
			return;
		}

		// Each deeper call overwrites this, so the final value is the visibility of the topmost
		// ancestor resolved.
		path.visivel = controle.visivel; 
		
		// The recursive call re-executes this same shared statement, so this level reads its links
		// and closes the result set before recursing.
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

		rsQueLigacaoPaiItem.close();
		
		// Recursion depth is limited to guard against cyclic hierarchies
		if(controlePaiID != null && path.ativo && contador <= 10) {
			contador++;
			this.resolveParentPath(controlePaiID, path, contador);
		}

		// Added after the recursion returns, so descriptions and ids read from the topmost
		// ancestor down to the direct parent, as "A » B"; the item itself is not included.
		path.add(controle);
	}
	
	
	
	/**
	 * An item is hidden by showMenu "false", by "acessOnly" outside access mode, as the password
	 * change for B2B users, or when it has onclick but no resourceID.
	 */
	private boolean isControleVisivel(Controle controle) throws Exception{
		String showMenu = controle.propriedades.get("showMenu");
		if("false".equalsIgnoreCase(showMenu)) return false;
		if(!accessMode && "acessOnly".equalsIgnoreCase(showMenu)) return false;

		String resourceID = controle.propriedades.get("resourceID");
		if("br.com.meldaria.core.menu.alteraSenha".equals(resourceID) && isB2B) return false;

		if(controle.onclick != null && resourceID == null) return false;
		
		String paramMenuAtivo = controle.propriedades.get("paramMenuAtivo");
		if(paramMenuAtivo != null){
			NativeSql queParamMenuAtivo = new NativeSql(jdbc);
			// The paramMenuAtivo property is run as SQL; the item is visible only if it returns at
			// least one row.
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
		Map<String,String> propriedades = new HashMap<String,String>();
		Map<String,String> configuracoes = new HashMap<String,String>();
		
		String controle;
		
		
		public String getConfiguracao(String nome){
			return this.configuracoes.get(nome);
		}
		
		public String getPropriedade(String nome){
			return this.propriedades.get(nome);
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
}
