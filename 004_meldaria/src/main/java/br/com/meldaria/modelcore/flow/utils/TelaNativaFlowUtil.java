/*
 * Builds and caches a JSON tree of the native screens found in the system menu, keeps a
 * per-source-table shadow table (named source table plus "_" plus module) in step with its source
 * columns plus fixed module columns, and reads the Base64 JSON FLOWID session property to decide
 * flow mode and grant access. Every DDL statement on a shadow table that goes through
 * executeAndRegistry is followed by a row in TELANATIVAFLOWLOG, and that log is what the rebuild
 * and removal paths read to find which shadow tables exist. The log table is created on demand by
 * the build path, and the rebuild and removal paths do nothing while it is absent. The menu tree
 * lives in a static field guarded by a single monitor object.
 */
package br.com.meldaria.modelcore.flow.utils;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.modelcore.util.SystemMenuBuilder;
import br.com.meldaria.modelcore.util.SystemMenuInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Classe utilitária para utilização da funcionalidade tela nativa no contexto do Flow
 * 
 */
public class TelaNativaFlowUtil {
	/**
	 * Module code used both as the shadow table suffix and as the MODULE value in the log, e.g.
	 * source table PEDIDO gets shadow table PEDIDO_TNF.
	 */
	public static final String WORKFLOW_MODULE = "TNF";
	/**
	 * ACTION values written to the log; buildCreationLogQuery repeats the CREATE_TABLE and
	 * DROP_TABLE texts as SQL literals, so they must stay equal.
	 */
	private static final String CREATE_TABLE = "CREATE_TABLE";
	private static final String DROP_TABLE = "DROP_TABLE";
	private static final String ADD_COLUMN = "ADD_COLUMN";
	private static final String DROP_COLUMN = "DROP_COLUMN";
	private static final String ORACLE = "ORC";
	private static final String SQL_SERVER = "SQL";
	//Política de reentrância
	public static final String CRIAR = "C";
	//Escopo da visibilidade dos dados
	public static final String PROCESSO = "P";
	public static final String UNICO_REGISTRO = "1";
	
	/**
	 * Fixed module columns per dialect, keyed by module code plus dialect tag ("TNFORC" for
	 * Oracle, "TNFSQL" otherwise); these sets are handed to the build methods, which add them to
	 * every shadow table and never drop them.
	 */
	private static Map<String, Set<ShadowTableUtil.ColumnDef>> columnsModule = null;
	static {
		columnsModule = new HashMap<>();
		Set<ShadowTableUtil.ColumnDef> columnsOracle = new HashSet();
		columnsOracle.add( new ShadowTableUtil.ColumnDef("TNF_IDINSTPRN", "NUMBER", 10, false) );
		columnsOracle.add( new ShadowTableUtil.ColumnDef("TNF_HASHCODE", "VARCHAR2", 100, false) );
		columnsOracle.add( new ShadowTableUtil.ColumnDef("TNF_IDINSTTAR", "NUMBER", 10, false));
		columnsOracle.add( new ShadowTableUtil.ColumnDef("TNF_IDTAREFA", "VARCHAR2", 100, false) );
		// The creation timestamp is the only fixed column given a database default expression, so
		// inserts may omit it.
		columnsOracle.add( new ShadowTableUtil.ColumnDef("TNF_DHCRIACAO", "DATE", 0, true, "SYSDATE") );
		columnsOracle.add( new ShadowTableUtil.ColumnDef("TNF_ESCOPO", "VARCHAR2", 1, false) );
		columnsModule.put("TNFORC", columnsOracle);
		
		Set<ShadowTableUtil.ColumnDef> columnsSqlServer = new HashSet();
		columnsSqlServer.add( new ShadowTableUtil.ColumnDef("TNF_IDINSTPRN", "INTEGER", 0, false) );
		columnsSqlServer.add( new ShadowTableUtil.ColumnDef("TNF_HASHCODE", "VARCHAR", 100, false) );
		columnsSqlServer.add( new ShadowTableUtil.ColumnDef("TNF_IDINSTTAR", "INTEGER", 0, false));
		columnsSqlServer.add( new ShadowTableUtil.ColumnDef("TNF_IDTAREFA", "VARCHAR", 100, false) );
		// SQL Server counterpart of the Oracle set, with the same column names so the name-based
		// keep and drop logic behaves alike on both dialects.
		columnsSqlServer.add( new ShadowTableUtil.ColumnDef("TNF_DHCRIACAO", "DATETIME", 0, true, "getdate()") );
		columnsSqlServer.add( new ShadowTableUtil.ColumnDef("TNF_ESCOPO", "VARCHAR", 1, false) );
		columnsModule.put("TNFSQL", columnsSqlServer);
	}
	
	//////////////////////////
	/*
	 * Métodos ligados ao Menu do sistema
	 */
	///////////////////////////
	
	private static JsonObject menuSistemaTela = null;
	/**
	 * Resource IDs of leaf menu entries that are left out of the screen tree.
	 */
	private static Collection<String> ignoredResorceID = null;
	/**
	 * Maps note-header screen resource IDs to the label shown for them; such screens are published
	 * under the CentralNotas resource ID, and ehModoFlow applies the same mapping so a flow token
	 * naming CentralNotas matches any of them.
	 */
	private static Map<String, String> resorceIDCentrais = null;
	
	static {
		ignoredResorceID = new ArrayList();
		ignoredResorceID.add("br.com.meldaria.workflow.listatarefa");
		ignoredResorceID.add("br.com.meldaria.com.mov.CentralNotasPW");
		ignoredResorceID.add("br.com.meldaria.com.mov.CentralNotas");
		ignoredResorceID.add("----");
		
		resorceIDCentrais = new HashMap();
		resorceIDCentrais.put("br.com.meldaria.com.cac.Notas", "Nota de Venda");
		resorceIDCentrais.put("br.com.meldaria.com.cac.Pedidos", "Pedido de Venda");
		resorceIDCentrais.put("br.com.meldaria.com.cac.Devolucoes", "Devolução de Venda");
		resorceIDCentrais.put("br.com.meldaria.com.cac.ConhecimentoTransporte", "Conhecimento de Transporte");
		
		resorceIDCentrais.put("br.com.meldaria.com.caf.Pedidos", "Pedido de Compra");
		resorceIDCentrais.put("br.com.meldaria.com.caf.Notas", "Nota de Compra");
		resorceIDCentrais.put("br.com.meldaria.com.caf.Devolucoes", "Devolução de Compra");
		resorceIDCentrais.put("br.com.meldaria.com.caf.ConhecimentoTransporte", "Conhecimento de Transporte");
		
		resorceIDCentrais.put("br.com.meldaria.com.cai.Transferencia", "Transferência");
		resorceIDCentrais.put("br.com.meldaria.com.cai.PedidosRequisicao", "Pedido de Requisição");
		resorceIDCentrais.put("br.com.meldaria.com.cai.Requisicao", "Requisição");
		resorceIDCentrais.put("br.com.meldaria.com.cai.DevolucaoRequisicao", "Devolução de Requisição");
		
		resorceIDCentrais.put("br.com.meldaria.prod.cac.NotaDeProducao", "Nota de produção");
	}
	
	/**
	 * Monitor guarding menuSistemaTela; both the rebuild and the lazy getter lock it.
	 */
	private static final Object menuSistemaTelMutex = new Object();
	
	/**
	 * Replaces the cached tree with a freshly built one; it can be called from getMenuSistemaTela
	 * while the lock is already held, which Java monitors allow because they are reentrant.
	 */
	public static void rebuildMenuSistema(JdbcWrapper jdbc) throws Exception {
		synchronized(menuSistemaTelMutex) {
			menuSistemaTela = buildTelasNativas(jdbc);
			menuSistemaTelMutex.notifyAll();
		}	
	}
	
	/**
	 * Root node labelled "telas" whose children come from the menu's frame builders; the workspace
	 * helper is released in finally even when building fails.
	 */
	private static JsonObject buildTelasNativas(JdbcWrapper jdbc) throws Exception {
		WorkspaceHelper wHelper = null;
		try {
			SystemMenuInfo systemMenuInfo = SystemMenuBuilder.getSystemMenuInfo(jdbc, BigDecimal.ZERO);
			
			wHelper = new WorkspaceHelper(jdbc);
			wHelper.setAccessMode(true);
			
			JsonObject controleJson = new JsonObject();
			controleJson.add("children", buildTelasNativas(systemMenuInfo.getFrameBuilders(), wHelper, ""));
			controleJson.addProperty("label", "telas");
			return controleJson;
		}finally {
			WorkspaceHelper.releaseResources(wHelper);
		}
	}
	
	/**
	 * Recursive walk over menu controls that returns a JSON array of nodes, or null when no
	 * control in this level produced a node, so branches without any published screen vanish from
	 * the parent. descricaoPai is the " >> " joined chain of ancestor descriptions.
	 */
	private static JsonArray buildTelasNativas(Collection<SystemMenuInfo.Controle> controles, WorkspaceHelper wHelper, String descricaoPai) throws Exception {
		JsonArray children = null;
		for(SystemMenuInfo.Controle c: controles) {
			String resourceid = c.getAtributo("resourceID");
			String descricao = c.getDescricao();
			JsonObject controleJson = null;
			
			Collection<SystemMenuInfo.Controle> filhos = c.getFilhos();
			boolean filhoIgualPai = false;
			// A control whose only child has the same NuControle is treated as a leaf; clearing
			// the child list sends it into the leaf branch below instead of recursing into itself.
			if(filhos.size() == 1) {
				for(SystemMenuInfo.Controle filhoUnico: filhos) {
					if(c.getNuControle().equals(filhoUnico.getNuControle()))
						filhoIgualPai = true;
				}
			}
			if(filhoIgualPai)
				filhos.clear();
			
			if(filhos.size() > 0) {
				// Path passed down to the children, e.g. parent chain "Comercial" and this
				// description "Vendas" give "Comercial >> Vendas"; at the top level the chain is
				// empty, so no separator is added.
				String pathPai = (StringUtils.isNotEmpty(descricaoPai) ? descricaoPai+" >> " : "")+descricao; 
				JsonArray filho = buildTelasNativas(filhos, wHelper, pathPai);
				// A null result means no descendant was published, so this branch gets no node at
				// all.
				if(filho != null){
					if(controleJson == null){
						controleJson = new JsonObject();
						controleJson.addProperty("label", descricao);
					}
					controleJson.add("children", filho);
				}
			}
			else if(!ignoredResorceID.contains(resourceid) && StringUtils.isNotEmpty(resourceid)){
				WorkspaceHelper.Controle controleHelper = wHelper.getControleByID(resourceid);
				// Controls unknown to the workspace helper are skipped.
				if(controleHelper != null){
					
					String entityName = StringUtils.getNullAsEmpty(c.getAtributo("entityName"));
					// Note-header screens are kept even when their onclick points to the
					// access-only page.
					boolean isCabecalhoNota = StringUtils.isNotEmpty(entityName) && entityName.equals("CabecalhoNota");
					
					String path = StringUtils.getEmptyAsNull(controleHelper.getOnclick());
					// Published when there is no onclick, when it does not mention
					// somenteAcesso.html, or when the entity is CabecalhoNota.
					if(path == null || path.indexOf("somenteAcesso.html") == -1 || isCabecalhoNota){
						JsonObject data= new JsonObject();
						data.addProperty("workspaceresourceid", resourceid);
						data.addProperty("entityname", entityName);
						// "S" marks a screen without an entity name, "N" one with an entity.
						data.addProperty("entitycustom", StringUtils.isEmpty(entityName) ? "S" : "N");
						// pathtela holds only the ancestors' chain, not this screen's own
						// description.
						data.addProperty("pathtela", descricaoPai);

						// workspaceresourceid has already kept the original ID; e.g.
						// br.com.meldaria.com.cac.Pedidos with entity CabecalhoNota ends up with
						// resourceid br.com.meldaria.com.mov.CentralNotas and nome "Pedido de
						// Venda".
						if(isCabecalhoNota && resorceIDCentrais.containsKey(resourceid)) {
							descricao = resorceIDCentrais.get(resourceid);
							resourceid = "br.com.meldaria.com.mov.CentralNotas";
						}	
						
						data.addProperty("resourceid", resourceid);
						data.addProperty("nome", descricao);
						data.addProperty("descricao", descricao);
						
						// The node label uses the description after any central-note renaming.
						if(controleJson == null) {
							controleJson = new JsonObject();
							controleJson.addProperty("label", descricao);
						}
						controleJson.add("data", data);
					}
				}
			}
			
			if(controleJson != null){
				if(children == null)
					children = new JsonArray();
				children.add(controleJson);
			}
		}
		// Null when nothing in this level was published; callers must check for it.
		return children;
	}	
	
	
	//////////////////////////
	/*
	 * Métodos ligados as tabelas da tela nativa flow
	 */
	///////////////////////////
	
	/**
	 * Cria as tabelas necessárias para tela nativa flow para uma tabela baseada no DAO da controle da tarefa.
	 * @param jdbc
	 * @param sourceTable
	 * @throws Exception
	 */
	public static void buildTelaNativaFlow(JdbcWrapper jdbc, String sourceTable) throws Exception {
		// Shortcut for the default TNF module.
		buildTelaNativaFlow(jdbc, sourceTable, WORKFLOW_MODULE);
	}
	
	/**
	 * The given wrapper is used only to read the dialect (0 is treated as Oracle); the table work
	 * itself runs on wrappers obtained inside the four-argument overload.
	 */
	public static void buildTelaNativaFlow(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		jdbc.openSession();
		
		boolean isOracle = (jdbc.getDialect() == 0);
		Set<ShadowTableUtil.ColumnDef> extraColumns = null;
		// Only the TNF module gets a fixed column set here; other modules pass null, though the
		// four-argument overload still adds the dialect's TNF columns.
		if(WORKFLOW_MODULE.equals(module)) {
			if(isOracle) 
				extraColumns = columnsModule.get("TNFORC");
			else
				extraColumns = columnsModule.get("TNFSQL");
		}
		
		// Shadow table name, e.g. source PEDIDO with module TNF gives PEDIDO_TNF; the log stores
		// it in a 40-character column, so with "_TNF" the source name can use 36 characters.
		String telaNativaFlow = sourceTable+"_"+module;
		buildTelaNativaFlow(sourceTable, telaNativaFlow, module, extraColumns);
	}
	
	/**
	 * Verifica todas as tabelas que foram construídas e reconstrui todas assim como todos os campos possíveis.
	 * @param jdbc
	 * @throws Exception
	 */
	public static void rebuildAllTables(JdbcWrapper jdbc) throws Exception {
		rebuildAllTables(jdbc, WORKFLOW_MODULE);
	}
	
	/**
	 * For each source table recorded with a CREATE_TABLE row for the module, rebuilds its shadow
	 * table when the source table still exists and removes the shadow table otherwise.
	 */
	private static void rebuildAllTables(JdbcWrapper jdbc, String module) throws Exception {
		jdbc.openSession();
		DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
		ResultSet rsTable = null;
		
		// Looks the log table up in the connected user's schema; without it nothing has been
		// recorded, so there is nothing to rebuild.
		rsTable = metadata.getTables(null, metadata.getUserName(), "TELANATIVAFLOWLOG", null);
		if(rsTable.next()) {
			//Se a tabela acima existe então existe um possivel controle de criação não aplicado
			int dialect = jdbc.getDialect();
			boolean isOracle = (dialect == 0);
			
			Set<ShadowTableUtil.ColumnDef> extraColumns = null;
			if(WORKFLOW_MODULE.equals(module)) {
				if(isOracle) 
					extraColumns = columnsModule.get("TNFORC");
				else
					extraColumns = columnsModule.get("TNFSQL");
			}
				
			//Reconstrói ou remove as tabelas registradas como criadas na tabela de log
			final NativeSql query = new NativeSql(jdbc);
			// Unlike buildCreationLogQuery, this reads every creation row, including ones later
			// followed by a drop.
			query.appendSql("SELECT * FROM TELANATIVAFLOWLOG WHERE ACTION = :ACTION AND MODULE = :MODULE");
			query.setNamedParameter("ACTION", CREATE_TABLE);
			query.setNamedParameter("MODULE", module);
			ResultSet rs = query.executeQuery();
			
			// A source table can have several creation rows; the set makes each one be rebuilt or
			// removed only once.
			HashSet<String> processed = new HashSet<String>();
			while(rs.next()) {
				String sourceTable = rs.getString("SOURCETABLE");
				String telaNativaFlow = rs.getString("TELANATIVAFLOW");
				//Checa se a tabela existe
				if(!processed.contains(sourceTable)) {
					processed.add(sourceTable);
					// Reuses rsTable for the per-table existence check; a row means the source
					// table still exists.
					rsTable = metadata.getTables(null, metadata.getUserName(), sourceTable, null);
					if(rsTable.next())
						buildTelaNativaFlow(sourceTable, telaNativaFlow, module, extraColumns);
					else
						removeTelaNativaFlow(jdbc, sourceTable, module);
				}
			}
			rs.close();
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Reconstrói a tabela de tela nativa criada para a tabela informada caso a tabela origem exista.
	 * @param jdbc
	 * @param sourceTable
	 * @throws Exception
	 */
	public static void rebuildIfExists(JdbcWrapper jdbc, String sourceTable) throws Exception {
		rebuildIfExists(jdbc, sourceTable, WORKFLOW_MODULE);
	}
	
	/**
	 * Same decision as rebuildAllTables for a single source table, but driven by the latest
	 * creation not followed by a drop; null extra columns mean only the fixed TNF columns are
	 * added.
	 */
	private static void rebuildIfExists(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		jdbc.openSession();
		DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
		ResultSet rsTable = null;
		
		rsTable = metadata.getTables(null, metadata.getUserName(), "TELANATIVAFLOWLOG", null);
		if(rsTable.next()) {
			NativeSql query = buildCreationLogQuery(jdbc, sourceTable, module);
			ResultSet rs = query.executeQuery();
			// No row means no live shadow table is recorded for this source table, so nothing is
			// done.
			if(rs.next()) {
				//Checa se a tabela existe
				rsTable = metadata.getTables(null, metadata.getUserName(), sourceTable, null);
				if(rsTable.next())
					buildTelaNativaFlow(sourceTable, rs.getString("TELANATIVAFLOW"), module, null);
				else
					removeTelaNativaFlow(jdbc, sourceTable, module);
			}
			
			rs.close();
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Example: CREATE_TABLE at t1, DROP_TABLE at t2, CREATE_TABLE at t3 for the same source table
	 * returns only the t3 row; callers read just the first row. The drop check matches on source
	 * table alone, not module, and the unqualified ACTION there resolves to LOG2.
	 */
	private static NativeSql buildCreationLogQuery(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		//Busca o registro de criação que não foi seguido de uma remoção da tabela
		final NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT * FROM TELANATIVAFLOWLOG LOG WHERE ");
		query.appendSql("\tSOURCETABLE = :SOURCETABLE ");
		query.appendSql("\tAND MODULE = :MODULE ");
		query.appendSql("\tAND ACTION = 'CREATE_TABLE' ");
		query.appendSql("\tAND NOT EXISTS(SELECT 1 FROM TELANATIVAFLOWLOG LOG2 WHERE LOG2.SOURCETABLE = LOG.SOURCETABLE AND ACTION = 'DROP_TABLE' AND LOG2.DHALTER > LOG.DHALTER)");
		query.setNamedParameter("SOURCETABLE", sourceTable);
		query.setNamedParameter("MODULE", module);
		return query;
	}
	
	/**
	 * ACTION and COMMAND are left unbound here; executeAndRegistry binds them before each insert,
	 * and statement reuse lets one query object log several DDL commands. DHALTER comes from
	 * dbDate() in the SQL rather than from a parameter.
	 */
	private static NativeSql buildInsertLogQuery(JdbcWrapper jdbc, String sourceTable, String telaNativaFlow, String module) throws Exception {
		final NativeSql query = new NativeSql(jdbc);
		query.appendSql("INSERT INTO TELANATIVAFLOWLOG (SOURCETABLE, TELANATIVAFLOW, ACTION, MODULE, COMMAND, DHALTER) VALUES(:SOURCETABLE, :TELANATIVAFLOW, :ACTION, :MODULE, :COMMAND, dbDate())");
		query.setNamedParameter("SOURCETABLE", sourceTable);
		query.setNamedParameter("TELANATIVAFLOW", telaNativaFlow);
		query.setNamedParameter("MODULE", module);
		query.setReuseStatements(true);
		return query;
	}
	
	public static void removeTelaNativaFlow(JdbcWrapper jdbc, String sourceTable) throws Exception {
		removeTelaNativaFlow(jdbc, sourceTable, WORKFLOW_MODULE);
	}
	
	/**
	 * Drops the recorded shadow table only when both the log and the shadow table still exist; the
	 * DROP_TABLE row written afterwards makes buildCreationLogQuery ignore the earlier creation.
	 */
	private static void removeTelaNativaFlow(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		if(DataDictionaryUtils.tabelaExiste("TELANATIVAFLOWLOG")) {
			jdbc.openSession();
			
			NativeSql query = buildCreationLogQuery(jdbc, sourceTable, module);
			ResultSet rs = query.executeQuery();
			if(rs.next()) {
				String telaNativaFlow = rs.getString("TELANATIVAFLOW");
				if(DataDictionaryUtils.tabelaExiste(telaNativaFlow)) {
					//Remove a tabela se ainda existe
					executeAndRegistry(jdbc.getConnection().createStatement(), buildInsertLogQuery(jdbc, sourceTable, telaNativaFlow, module), "DROP TABLE "+telaNativaFlow, DROP_TABLE);
				}
			}
			
			rs.close();
			NativeSql.releaseResources(query);
		}
	}	
	
	/**
	 * Creates TELANATIVAFLOWLOG when the metadata lookup finds no such table in the user's schema;
	 * the index on DHALTER serves the date comparison in buildCreationLogQuery.
	 */
	private static void assertTelaNativaFlowExists(JdbcWrapper jdbc, DatabaseMetaData metadata, int dialect) throws Exception {
		ResultSet resultSet = null;
		resultSet = metadata.getTables(null, metadata.getUserName(), "TELANATIVAFLOWLOG", null);
		if(!resultSet.next()) {
			ArrayList<ShadowTableUtil.ColumnDef> cols = new ArrayList();
			boolean isOracle = (dialect == 0);
			// Dialect 0 gets Oracle types (VARCHAR2, DATE), any other dialect VARCHAR and
			// DATETIME.
			cols.add( new ShadowTableUtil.ColumnDef("SOURCETABLE", isOracle?"VARCHAR2":"VARCHAR", 40, true) );
			cols.add( new ShadowTableUtil.ColumnDef("TELANATIVAFLOW", isOracle?"VARCHAR2":"VARCHAR", 40, true) );
			cols.add( new ShadowTableUtil.ColumnDef("ACTION", isOracle?"VARCHAR2":"VARCHAR", 100, true) );
			cols.add( new ShadowTableUtil.ColumnDef("MODULE", isOracle?"VARCHAR2":"VARCHAR", 10, true) );
			cols.add( new ShadowTableUtil.ColumnDef("COMMAND", isOracle?"VARCHAR2":"VARCHAR", 4000, true) );
			cols.add( new ShadowTableUtil.ColumnDef("DHALTER", isOracle?"DATE":"DATETIME", 0, true) );
	
			StringBuffer buf = new StringBuffer(1024);
			buf.append("CREATE TABLE TELANATIVAFLOWLOG (");
			boolean isFirst = true;
			for(ShadowTableUtil.ColumnDef c : cols) {
				if(!isFirst) buf.append(",");
				buf.append(c.buildColumnScript(dialect));
				isFirst = false;
			}
			buf.append(" ) ");
			jdbc.getConnection().createStatement().executeUpdate(buf.toString());
		
			buf.setLength(0);
			buf.append(" CREATE INDEX TELANATIVAFLOWLOG_I01 ON TELANATIVAFLOWLOG (DHALTER)");
			jdbc.getConnection().createStatement().executeUpdate(buf.toString());
		}
	}
	
	/**
	 * The DDL runs first, so a failing command throws before anything is logged; the stored
	 * command is cut to the 4000-character COMMAND column, e.g. a 5000-character ALTER keeps its
	 * first 4000 characters.
	 */
	private static void executeAndRegistry(Statement stm, NativeSql logQuery, String command, String action) throws Exception {
		stm.executeUpdate(command);
		logQuery.setNamedParameter("ACTION", action);
		logQuery.setNamedParameter("COMMAND", command.substring(0, Math.min(4000, command.length())));
		logQuery.executeUpdate();
	}
	
	//////////////////////////
	/*
	 * Métodos utilitárias
	 */
	///////////////////////////
	
	public static ShadowTableUtil.RecordVisibility getNivelDeVisibilidade(String politicaReentrancia, String escopo){
		// Both flags go to ShadowTableUtil.RecordVisibility.eval, which picks the visibility level
		// from them.
		boolean isCriarNovoRegistro = CRIAR.equals(politicaReentrancia);
		boolean isScopeProcesso = PROCESSO.equals(escopo);
		
		return ShadowTableUtil.RecordVisibility.eval(isCriarNovoRegistro, isScopeProcesso);
	}
	
	//////////////////////////
	/*
	 * Métodos ligados ao flow ID
	 */
	///////////////////////////
	
	public static Map<String, Object> getFlowID() {
		// Reads the FLOWID session property as Base64 encoded JSON; returns null when the property
		// is empty, decoding gives null, or the JSON converts to null.
		String token = StringUtils.getEmptyAsNull(JapeSession.getPropertyAsString("FLOWID"));
		if(token != null) {
			byte[] tokenByte = Base64Impl.decode(token);
			if(tokenByte != null) {
				Map<String, Object> values = JsonUtils.convertStringToJsonObjectToMap(new String(tokenByte));
				if(values != null)
					return values;
			}
		}
		return null;
	}
	
	public static boolean ehModoFlow(String resourceID) {
		Map<String, Object> properties = getFlowID();
		// Without a flow token or with an empty resource ID the screen is never in flow mode.
		if(properties == null || StringUtils.isEmpty(resourceID))
			return false;
		
		// Central-note screens are compared as CentralNotas, mirroring how the menu tree publishes
		// them.
		if(resorceIDCentrais.containsKey(resourceID))
			resourceID = "br.com.meldaria.com.mov.CentralNotas";
		return resourceID.equals(properties.get("resourceid"));
	}
	
	@SuppressWarnings("unchecked")
	public static void fillAuthorization(MGEAuthorizationManager.MGEResourceAuthorization autho) {
		Map<String, Object> properties = getFlowID();
		if(properties != null) {
			// Expects the token to carry an "acessos" map from access key to a text flag; each
			// entry is stored with its flag converted by toBoolean and the other two Dominio flags
			// false.
			Map<String, String> acessos = (Map) properties.get("acessos");
			for(Map.Entry<String, String> entry: acessos.entrySet()) {
				autho.itensAcesso.put(
					entry.getKey(), 
					new MGEAuthorizationManager.Dominio( StringUtils.toBoolean(entry.getValue()), false, false )
				);
			}
		}
	}
	
	/**
	 * Método para a criação das estruturas necessárias para a gestão do workflow
	 * 
	 * @param sourceTable
	 * @param telaNativaFlow
	 * @param module
	 * @param extraColumns
	 * @throws Exception
	 */
	public static void buildTelaNativaFlow(String sourceTable, String telaNativaFlow, String module, Set<ShadowTableUtil.ColumnDef> extraColumns) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			int dialect = jdbc.getDialect();
			boolean isOracle = (dialect == 0);
			
			if(extraColumns == null) extraColumns = new HashSet();
						
			//Adiciona as colunas fixas do módulo
			if(isOracle) extraColumns.addAll(columnsModule.get("TNFORC"));
			else extraColumns.addAll(columnsModule.get("TNFSQL"));
			
			buildTelaNativaFlowValidated(sourceTable, telaNativaFlow, module, extraColumns);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Runs the shadow table sync through JapeSession.execWithAutonomousTX with a separate wrapper,
	 * creating the table if absent or adding and dropping columns to match the source table
	 * otherwise.
	 */
	private static void buildTelaNativaFlowValidated(final String sourceTable, final String telaNativaFlow, final String module, final Collection<ShadowTableUtil.ColumnDef> extraColumns) throws Exception {
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			@Override
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
				
					int dialect = jdbc.getDialect();
					boolean isOracle = (dialect == 0);
					
					DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
					ResultSet resultSet = null;
					
					//Checa se a tabela já existe
					resultSet = metadata.getTables(null, metadata.getUserName(), telaNativaFlow, null);
					// Existence is checked before the log table may be created, so the check never
					// depends on that step.
					boolean alreadyExists = resultSet.next();
					resultSet.close();
					
					//Pode ser que a tabela de log não exista para regularizar esta inconsistência
					assertTelaNativaFlowExists(jdbc, metadata, dialect);
					
					// Sync rule: obsolete starts as the shadow table's current columns; each
					// source column is either removed from it (already present) or put in missing,
					// and extra columns are then removed too. E.g. shadow A, B, TNF_ESCOPO and
					// source A, C give missing C and obsolete B.
					Collection<ShadowTableUtil.ColumnDef> missing = new HashSet();
					Collection<String> obsolete = new HashSet();
					
					StringBuffer buf = new StringBuffer(1024);
					//Se a tabela já existe então só adiciona ou remove os campos que estão sobrando
					if(alreadyExists) {
						//Carrega as colunas que estão currentes, depois as que não existirem serão adicionadas e as que sobrarão serão removidas
						resultSet = metadata.getColumns(null, metadata.getUserName(), telaNativaFlow, null);
						while(resultSet.next()) {
							String name = resultSet.getString("COLUMN_NAME");
							obsolete.add(name);
						}
						resultSet.close();
					}
										
					//Carrega as colunas da tabela origem
					ResultSet rsColumns = metadata.getColumns(null, metadata.getUserName(), sourceTable, null);
					while(rsColumns.next()) {
						String name = rsColumns.getString("COLUMN_NAME");
						//Se não estiver no nosso conjunto conhecido então precisa adicionar para poder ser refletido no nosso controle da tarefa
						if(!obsolete.contains(name)) {
							String type = rsColumns.getString("TYPE_NAME").toUpperCase();
							//Nem todo tipo de campo aceita o size
							int size = 0;
							// Substring test against the dash-joined list: VARCHAR2 with
							// COLUMN_SIZE 60 gives size 60, while DATE is not found and gets size
							// 0 so no length is written.
							if("VARCHAR-NVARCHAR2-VARCHAR2-NUMBER-CHAR".contains(type)) {
								size = rsColumns.getInt("COLUMN_SIZE");
							}
							missing.add(new ShadowTableUtil.ColumnDef(name, type, size, false));
						}
						else obsolete.remove(name);
					}
					
					//Checa as colunas extras, se for alguma a coluna extra informada então faz NADA no momento, só garante que não vai ser removida
					if(extraColumns != null) {
						for(ShadowTableUtil.ColumnDef c : extraColumns)
							obsolete.remove(c.name);
					}
					
					//Buscando consulta do insert do log
					NativeSql queryInstertLog = buildInsertLogQuery(jdbc, sourceTable, telaNativaFlow, module);
					Statement stm = jdbc.getConnection().createStatement();
					
					if(alreadyExists) {
						if(!missing.isEmpty()) {
							//Algumas colunas devem ser adicionadas
							buf.append("ALTER TABLE ").append(telaNativaFlow).append(" ADD ");
							// Oracle wraps the added column list in parentheses, e.g. "ALTER TABLE
							// PEDIDO_TNF ADD ( C ... )"; other dialects list the columns without
							// them.
							if(isOracle) buf.append(" (");
							boolean isFirst = true;
							for(ShadowTableUtil.ColumnDef def : missing){
								if(!isFirst) buf.append(",");
								buf.append(def.buildColumnScript(dialect));
								isFirst = false;
							}
							if(isOracle) buf.append(" )");
							executeAndRegistry(stm, queryInstertLog, buf.toString(), ADD_COLUMN);
						}
						
						// Columns are dropped by name only, after any additions, and each
						// statement gets its own log row.
						if(!obsolete.isEmpty()) {
							//Algumas colunas devem ser removidas
							buf.setLength(0);
							buf.append("ALTER TABLE ").append(telaNativaFlow);
							// Oracle form is "DROP ( B, X )", other dialects "DROP COLUMN B,X".
							if(isOracle) buf.append(" DROP (");
							else buf.append(" DROP COLUMN ");
							boolean isFirst = true;
							for(String column : obsolete) {
								if(!isFirst) buf.append(",");
								buf.append(column);
								isFirst = false;
							}
							if(isOracle) buf.append(" )");
							executeAndRegistry(stm, queryInstertLog, buf.toString(), DROP_COLUMN);
						}
					}else{
						Collection<ShadowTableUtil.ColumnDef> cols = null;
						
						//Cria a tabela
						buf.append("CREATE TABLE ").append(telaNativaFlow).append(" ( ");
						// New tables list the extra columns first, then the copied source columns.
						cols = new ArrayList();
						
						if(extraColumns != null)
							cols.addAll(extraColumns);
					    cols.addAll(missing);
					    
					    boolean isFirst = true;
					    for(ShadowTableUtil.ColumnDef def : cols) {
					    	if(!isFirst) buf.append(",");
					    	buf.append(def.buildColumnScript(dialect));
					    	isFirst = false;
					    }
					    buf.append(" ) ");
						
						executeAndRegistry(stm, queryInstertLog, buf.toString(), CREATE_TABLE);
						
						// Only the TNF module gets an index over every column, named shadow table
						// plus "_I01" (e.g. PEDIDO_TNF_I01); it is not logged, and its failure
						// does not stop the build.
						if(TelaNativaFlowUtil.WORKFLOW_MODULE.equals(module)) {
							//Cria um índice com todas as colunas; falhas são ignoradas
						    boolean ehInicio = true;
							buf.setLength(0);
							buf.append(" CREATE INDEX ");
							buf.append(telaNativaFlow).append("_I01 ");
							buf.append(" ON ").append(telaNativaFlow);
							buf.append("(");
							for(ShadowTableUtil.ColumnDef def : cols){
								if(!ehInicio) buf.append(",");
								buf.append(def.name);
								ehInicio = false;
							}
							buf.append(" ) ");
							try {
								jdbc.getConnection().createStatement().executeUpdate(buf.toString());
							}catch(Exception e) {}
						}
					} 
					stm.close();
					NativeSql.releaseResources(queryInstertLog);
					
				} catch (Exception e) {
					throw e;
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
				
				return null;
			}
		});
	}
	
	//////////////////////////
	/*
	 * Métodos ligados ao Menu do sistema
	 */
	///////////////////////////
	
	public static JsonObject getMenuSistemaTela(JdbcWrapper jdbc) throws Exception {
		synchronized(menuSistemaTelMutex) {
			if(menuSistemaTela == null) 
				rebuildMenuSistema(jdbc);
			menuSistemaTelMutex.notifyAll();
		}
		return menuSistemaTela;
	}
	
	/**
	 * Returns a TelaNativaRecord for the given entity and filter, exposed as a Registro.
	 */
	public static Registro buildTelaNativaRecord(String entityName, ShadowTableUtil.Condition filter) throws Exception {
		return new TelaNativaRecord(entityName, filter);
	}
}
