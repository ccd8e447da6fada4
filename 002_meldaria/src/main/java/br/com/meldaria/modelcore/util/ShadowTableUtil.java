/*
 * Maintains "shadow" tables that mirror a source table's columns under the name source + "_" +
 * module. For the WF module, they also carry extra SW_* workflow columns. Each shadow table is
 * built or altered inside an autonomous transaction, and every DDL statement is logged in
 * SHADOWTABLELOG, which is created on first use. The log drives rebuilds, removals and the move of
 * FLW-module tables to WF. The reading side, loadShadowVOs, starts from the source entity's
 * records and overlays, appends or removes them according to the shadow rows. The writing side,
 * ShadowRecord, collects field values per entity and saves them to the "_WF" table with an INSERT
 * or an UPDATE. The static columnsModule map is shared by all of these paths.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.enuns.DbState;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.FinderException;

/**
 * Classe utilitaria para publicados e detalhes nao publicados
 * 
 *
 */
public class ShadowTableUtil {
	/**
	 * Columns that loadShadowVOs splits on commas and copies from each shadow row onto the
	 * resulting value object.
	 */
	public static final String PKS = "SW_IDINSTPRN,SW_IDINSTTAR,SW_SEQREGISTRO,SW_IDTAREFA,SW_REFERENCIA";
	/**
	 * Values written to the ACTION column of SHADOWTABLELOG. Only CREATE_TABLE and DROP_TABLE are
	 * queried back, in rebuildAllTables and buildCreationLogQuery.
	 */
	private static final String CREATE_TABLE = "CREATE_TABLE";
	private static final String DROP_TABLE = "DROP_TABLE";
	private static final String ADD_COLUMN = "ADD_COLUMN";
	private static final String DROP_COLUMN = "DROP_COLUMN";
	/**
	 * Used both as the module key in the log and as the name suffix of every shadow table read or
	 * written by loadShadowVOs, ShadowRecord and buildShadowTableName.
	 */
	public static final String WORKFLOW_MODULE = "WF";
	/**
	 * The log's rows under this module are read by rebuildAllNewTables, which recreates each such
	 * table under WF and then drops it.
	 */
	private static final String WORKFLOW_OLD_MODULE = "FLW";
	/**
	 * These suffixes are appended to the module to form columnsModule keys, for example "WF" +
	 * "ORC" gives "WFORC".
	 */
	private static final String ORACLE = "ORC";
	private static final String SQL_SERVER = "SQL";
	
	/**
	 * Maps a module plus dialect key to that module's system columns. Only "WFORC" and "WFSQL" are
	 * filled, so any other module resolves to null. The ColumnDef objects are shared, so a notNull
	 * change made in buildShadowTableValidated stays in effect for later calls in the same JVM.
	 */
	private static Map<String,Collection<ColumnDef>> columnsModule;
	
	static {
		columnsModule = null;
		columnsModule = new HashMap<String,Collection<ColumnDef>>();
		Collection<ColumnDef> columnsOracle = new ArrayList<ColumnDef>();
		// In both dialects, SW_REFERENCIA is the only nullable system column. A size of 0, as on
		// the CLOB here, makes buildColumnScript emit no length.
		columnsOracle.add(new ColumnDef("SW_IDINSTPRN","NUMBER",10, true));
		columnsOracle.add(new ColumnDef("SW_IDINSTTAR","NUMBER",10, true));
		columnsOracle.add(new ColumnDef("SW_SEQREGISTRO","NUMBER",10, true));
		columnsOracle.add(new ColumnDef("SW_IDTAREFA","VARCHAR2",100, true));
		columnsOracle.add(new ColumnDef("SW_MODIFIED","CLOB",0, true));
		columnsOracle.add(new ColumnDef("SW_REFERENCIA","VARCHAR2",4000,false));
		columnsOracle.add(new ColumnDef("SW_DBSTATE","CHAR",1,true));
		columnsModule.put("WF" + ORACLE, columnsOracle);
		// SQLSERVER
		Collection<ColumnDef> columnsSqlServer = new ArrayList<ColumnDef>();
		// INTEGER uses size 0 so no precision is written, and TEXT holds the comma list of
		// modified field names.
		columnsSqlServer.add(new ColumnDef("SW_IDINSTPRN","INTEGER",0, true));
		columnsSqlServer.add(new ColumnDef("SW_IDINSTTAR","INTEGER",0, true));
		columnsSqlServer.add(new ColumnDef("SW_SEQREGISTRO","INTEGER",0, true));
		columnsSqlServer.add(new ColumnDef("SW_IDTAREFA","VARCHAR",100, true));
		columnsSqlServer.add(new ColumnDef("SW_MODIFIED","TEXT",0, true));
		columnsSqlServer.add(new ColumnDef("SW_REFERENCIA","VARCHAR",4000,false));
		columnsSqlServer.add(new ColumnDef("SW_DBSTATE","CHAR",1,true));
		columnsModule.put("WF" + SQL_SERVER, columnsSqlServer);
	}
	
	/**
	 * Chooses which SW_* filter narrows the shadow rows in loadShadowVOs and getSequenciaRegistro.
	 */
	public enum RecordVisibility {
		PROCESS,
		TASK,
		INSTANCE_TASK,
		EVERY;

		/**
		 * Process scope wins over everything else. Otherwise a create maps to INSTANCE_TASK, and
		 * anything else maps to TASK. For example, eval(true, false) gives INSTANCE_TASK and
		 * eval(false, true) gives PROCESS. EVERY is never returned here.
		 */
		public static RecordVisibility eval(boolean isCreate, boolean ehEscopeProcesso) {
			return ehEscopeProcesso?PROCESS:isCreate?INSTANCE_TASK:TASK;  
		}
	}

	/**
	 * Build Shadow table of source table in workflow module
	 * @param jdbc
	 * @throws Exception
	 */
	public static void buildShadowTable(JdbcWrapper jdbc, String sourceTable) throws Exception {
		ShadowTableUtil.buildShadowTable(jdbc, sourceTable, WORKFLOW_MODULE);
	}

	/**
	 * Build Shadow table of source table in specific module
	 * @param jdbc
	 * @param module
	 * @throws Exception
	 */
	public static void buildShadowTable(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		// The dialect is read from this session only to pick the system columns. The four-argument
		// overload gets its own wrapper and closes it.
		jdbc.openSession();
		boolean isOracle = jdbc.getDialect() == 0;
		Collection<ColumnDef> extraColumns = null;
		// Only WF has system columns. For any other module, extraColumns stays null and the shadow
		// table gets only the source columns.
		if (WORKFLOW_MODULE.equals(module)) {
			if (isOracle) {
				extraColumns = columnsModule.get(WORKFLOW_MODULE + ORACLE);
			} else {
				extraColumns = columnsModule.get(WORKFLOW_MODULE + SQL_SERVER);
			}
		}
		//monta nome da tabela fantasma
		String shadowTable = sourceTable + "_" + module;
		buildShadowTable(sourceTable, shadowTable, module, extraColumns);
	}

	/**
	 * Rebuild all Shadow tables of specific module
	 * @param jdbc
	 * @throws Exception
	 */
	public static void rebuildAllTables(JdbcWrapper jdbc) throws Exception {
		rebuildAllTables(jdbc, WORKFLOW_MODULE);
	}

	/**
	 * Rebuild all Shadow tables of specific module
	 * @param jdbc
	 * @param module
	 * @throws Exception
	 */
	private static void rebuildAllTables(JdbcWrapper jdbc, String module) throws Exception {
		jdbc.openSession();
		DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
		ResultSet rsTable = null; 
		// The lookup is limited to the connecting user's schema, as in every metadata lookup in
		// this class.
		rsTable = metadata.getTables(null, metadata.getUserName(), "SHADOWTABLELOG", null);
		if (rsTable.next()) { //Se eh vazio, nao ha tabelas fantasmas
			int dialect = jdbc.getDialect();
			boolean isOracle = dialect == 0;
			Collection<ColumnDef> extraColumns = null;
			if (WORKFLOW_MODULE.equals(module)) {
				if (isOracle) {
					extraColumns = columnsModule.get(WORKFLOW_MODULE + ORACLE);
				} else {
					extraColumns = columnsModule.get(WORKFLOW_MODULE + SQL_SERVER);
				}
				//Precisa recriar os registros da nova tabela de modulos
				rebuildAllNewTables(jdbc, metadata, extraColumns);
			}
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT * FROM SHADOWTABLELOG WHERE ACTION = :ACTION AND MODULE = :MODULE");
			query.setNamedParameter("ACTION", CREATE_TABLE);
			query.setNamedParameter("MODULE", module);
			ResultSet rs = query.executeQuery();
			// Every creation logs its own CREATE_TABLE row, so a source table can appear several
			// times. The set makes each source table handled once, using the shadow name from the
			// first row returned.
			HashSet<String> processed = new HashSet<String>();
			while (rs.next()) {
				String sourceTable = rs.getString("SOURCETABLE");
				String shadowTable = rs.getString("SHADOWTABLE");
				if (!processed.contains(sourceTable)) {
					processed.add(sourceTable);
					// The existence of the source table decides between a rebuild and a removal.
					// removeShadowTable drops the shadow table only if the log still shows it as
					// created.
					rsTable = metadata.getTables(null, metadata.getUserName(), sourceTable, null);
					if (rsTable.next()) { //Recria apenas se a tabela fonte existe
						buildShadowTable(sourceTable, shadowTable, module, extraColumns);
					} else { //Se a tabela fonte nao existe, remove tabela fantasma, se houver
						removeShadowTable(jdbc, sourceTable, module);
					}
				}
			}
			rs.close();
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Rebuild Shadow tables of old workflow module as tables of WORKFLOW_MODULE
	 * @param jdbc
	 * @throws Exception
	 */
	private static void rebuildAllNewTables(JdbcWrapper jdbc, DatabaseMetaData metadata, Collection<ColumnDef> extraColumns) throws Exception {
		// For each source table logged under FLW: build its WF shadow table, copy the rows from
		// the old table if it still exists, then drop the old one through the FLW log.
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT * FROM SHADOWTABLELOG WHERE ACTION = :ACTION AND MODULE = :MODULE");
		query.setNamedParameter("ACTION", CREATE_TABLE);
		query.setNamedParameter("MODULE", WORKFLOW_OLD_MODULE);
		ResultSet rs = query.executeQuery();
		HashSet<String> processed = new HashSet<String>();
		while (rs.next()) {
			String sourceTable = rs.getString("SOURCETABLE");
			String oldShadowTable = rs.getString("SHADOWTABLE");
			if (!processed.contains(sourceTable)) {
				processed.add(sourceTable);
				// The new name is derived from the source table, not from the old SHADOWTABLE
				// value.
				String shadowTable = sourceTable + "_" + WORKFLOW_MODULE;
				buildShadowTable(sourceTable, shadowTable, WORKFLOW_MODULE, extraColumns);
				if (DataDictionaryUtils.tabelaExiste(oldShadowTable)) {
					// The copy comes after the build, so the destination already holds both the
					// source columns and the SW_* columns.
					copiaLinhas(jdbc, metadata, oldShadowTable, shadowTable, extraColumns);
				}
				// removeShadowTable with FLW finds the old shadow table through its FLW creation
				// row, drops it and logs DROP_TABLE under FLW.
				removeShadowTable(jdbc, sourceTable, WORKFLOW_OLD_MODULE);
			}
		}
		rs.close();
	}

	/**
	 * Copies every row from the old shadow table with one INSERT ... SELECT. It uses the columns
	 * whose names appear in both tables, plus each system column read from its unprefixed old
	 * name.
	 */
	private static void copiaLinhas(JdbcWrapper jdbc, DatabaseMetaData metadata, String shadowOrigem, String shadowDestino, Collection<ColumnDef> extraColumns) throws Exception {
		NativeSql sql = null;
		try {
			// obtem colunas comuns entre o fantasma antigo e o novo
			Set<String> colunas = new HashSet<String>();
			ResultSet resultSet = metadata.getColumns(null, metadata.getUserName() , shadowOrigem, null);
			while (resultSet.next()) {
				colunas.add(resultSet.getString("COLUMN_NAME"));
			}
			resultSet.close();
			Set<String> colunasDestino = new HashSet<String>();
			resultSet = metadata.getColumns(null, metadata.getUserName() , shadowDestino, null);
			while (resultSet.next()) {
				String name = resultSet.getString("COLUMN_NAME");
				if (colunas.contains(name)) {
					colunasDestino.add(name);
				}
			}
			resultSet.close();
			// The same string goes into both the target list and the select list, so the positions
			// line up whatever order the HashSet gives.
			String colunasPadrao = StringUtils.getCollectionCommaSeparated(colunasDestino);
			StringBuffer origem = new StringBuffer();
			origem.append(colunasPadrao);
			StringBuffer destino = new StringBuffer();
			destino.append(colunasPadrao);
			// extraColumns must not be null here. rebuildAllTables reaches this code only for WF,
			// where the column set has been resolved.
			for (ColumnDef c : extraColumns) {
				// replace removes every "SW_" in the name. For example, SW_DBSTATE is selected as
				// "DBSTATE AS SW_DBSTATE".
				String oldName = c.name.replace("SW_", "");
				String newName = c.name;
				destino.append(", ").append(newName);
				origem.append(", ").append(oldName).append(" AS ").append(newName);
			}
			// constroi sql para inserir
			sql = new NativeSql(jdbc);
			sql.appendSql(" INSERT INTO ").appendSql(shadowDestino).appendSql(" ( ").appendSql(destino.toString()).appendSql(" ) SELECT ").appendSql(origem.toString()).appendSql(" FROM ").appendSql(shadowOrigem);
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Rebuild Shadow table if exists in specific module
	 * @param jdbc
	 * @param sourceTable
	 * @throws Exception
	 */
	public static void rebuildIfExists(JdbcWrapper jdbc, String sourceTable) throws Exception {
		rebuildIfExists(jdbc, sourceTable, WORKFLOW_MODULE);
	}

	/**
	 * Rebuild Shadow table if exists in specific module
	 * @param jdbc
	 * @param sourceTable
	 * @param module
	 * @throws Exception
	 */
	private static void rebuildIfExists(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		jdbc.openSession();
		DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
		ResultSet rsTable = null; 
		rsTable = metadata.getTables(null, metadata.getUserName(), "SHADOWTABLELOG", null);
		if (rsTable.next()) { //Se eh vazio, nao ha tabelas fantasmas
			// Matches only a creation that has no later DROP_TABLE, so a table that was already
			// removed is not rebuilt.
			NativeSql query = buildCreationLogQuery(jdbc, sourceTable, module);
			ResultSet rs = query.executeQuery();
			if (rs.next()) {
				rsTable = metadata.getTables(null, metadata.getUserName(), sourceTable, null);
				if (rsTable.next()) { //Recria apenas se a tabela fonte existe
					// Passing null lets the four-argument build resolve the system columns from
					// the module.
					buildShadowTable(sourceTable, rs.getString("SHADOWTABLE"), module, null);
				} else { //Se a tabela fonte nao existe, remove tabela fantasma, se houver
					removeShadowTable(jdbc, sourceTable, module);
				}
			}
			rs.close();
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Returns the module's CREATE_TABLE log rows for the source table, skipping any row followed
	 * by a DROP_TABLE of the same source table with a later DHALTER. That later drop may be logged
	 * under any module.
	 */
	private static NativeSql buildCreationLogQuery(JdbcWrapper jdbc, String sourceTable, String module) throws Exception  {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT * FROM SHADOWTABLELOG LOG WHERE ");
		query.appendSql("	SOURCETABLE = :SOURCETABLE ").appendSql("	AND MODULE = :MODULE ");
		query.appendSql("	AND ACTION = 'CREATE_TABLE' ");
		query.appendSql("	AND NOT EXISTS(SELECT 1 FROM SHADOWTABLELOG LOG2 WHERE LOG2.SOURCETABLE = LOG.SOURCETABLE AND ACTION = 'DROP_TABLE' AND LOG2.DHALTER > LOG.DHALTER)");
		query.setNamedParameter("SOURCETABLE", sourceTable);
		query.setNamedParameter("MODULE", module);
		return query;
	}
	
	/**
	 * ACTION and COMMAND are bound per execution in executeAndRegistry, and DHALTER comes from
	 * dbDate(). Reusing statements lets one query log an ADD and then a DROP in the same build.
	 */
	private static NativeSql buildInsertLogQuery(JdbcWrapper jdbc, String sourceTable, String shadowTable, String module) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("INSERT INTO SHADOWTABLELOG (SOURCETABLE, SHADOWTABLE, ACTION, MODULE, COMMAND, DHALTER) VALUES(:SOURCETABLE, :SHADOWTABLE, :ACTION, :MODULE, :COMMAND, dbDate())");
		query.setNamedParameter("SOURCETABLE", sourceTable);
		query.setNamedParameter("SHADOWTABLE", shadowTable);
		query.setNamedParameter("MODULE",     module);
		query.setReuseStatements(true); //Significa que esta query nao eh fechada. Eh executada chamadas local mas mantem em memoria para ser reutilizada.
		return query;
	}
	
	/**
	 * Remove Shadow table of source table in workflow module
	 * @param jdbc
	 * @throws Exception
	 */
	public static void removeShadowTable(JdbcWrapper jdbc, String sourceTable) throws Exception {
		removeShadowTable(jdbc, sourceTable, WORKFLOW_MODULE);
	}
	
	private static void removeShadowTable(JdbcWrapper jdbc, String sourceTable, String module) throws Exception {
		// Without the log table, no shadow table can be located, so the method does nothing.
		if (DataDictionaryUtils.tabelaExiste("SHADOWTABLELOG")) {
			jdbc.openSession();
			NativeSql query = buildCreationLogQuery(jdbc, sourceTable, module);
			ResultSet rs = query.executeQuery();
			if (rs.next()) {
				String shadowTable = rs.getString("SHADOWTABLE");
				// The DROP runs and is logged only when the shadow table named in the log still
				// exists.
				if (DataDictionaryUtils.tabelaExiste(shadowTable)) {
					executeAndRegistry(jdbc.getConnection().createStatement(), buildInsertLogQuery(jdbc, sourceTable, shadowTable, module), "DROP TABLE " + shadowTable, DROP_TABLE);
				}
			}
			rs.close();
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Creates the log table and its DHALTER index when the current schema lacks them. For example,
	 * on Oracle the first column is scripted as "SOURCETABLE VARCHAR2(40) NOT NULL" and DHALTER,
	 * with size 0, as "DHALTER DATE NOT NULL".
	 */
	private static void assertShadowTableLogExists(JdbcWrapper jdbc, DatabaseMetaData metadata, int dialect) throws Exception {
		ResultSet resultSet = null;		
		resultSet = metadata.getTables(null, metadata.getUserName(), "SHADOWTABLELOG", null);
		if (!resultSet.next()) { //Nao encontrou tabela com nome informado
			ArrayList<ColumnDef> cols = new ArrayList<ColumnDef>();
			boolean isOracle = dialect == 0;
			cols.add(new ColumnDef("SOURCETABLE", isOracle?"VARCHAR2":"VARCHAR", 40, true));
			cols.add(new ColumnDef("SHADOWTABLE", isOracle?"VARCHAR2":"VARCHAR", 40, true));
			cols.add(new ColumnDef("ACTION", isOracle?"VARCHAR2":"VARCHAR", 100, true));
			cols.add(new ColumnDef("MODULE", isOracle?"VARCHAR2":"VARCHAR", 10, true));
			cols.add(new ColumnDef("COMMAND", isOracle?"VARCHAR2":"VARCHAR", 4000, true));
			cols.add(new ColumnDef("DHALTER", isOracle?"DATE":"DATETIME", 0, true));
			StringBuffer buf = new StringBuffer(1024);
			buf.append("CREATE TABLE SHADOWTABLELOG (");
			boolean isFirst = true;
			for (ColumnDef c: cols) {
				if (!isFirst) {
					buf.append(",");
				}
				buf.append(c.buildColumnScript(dialect));
				isFirst = false;
			}
			buf.append(" ) ");
			jdbc.getConnection().createStatement().executeUpdate(buf.toString());
			buf.setLength(0);
			buf.append(" CREATE INDEX SHADOWTABLELOG_I01 ON SHADOWTABLELOG (DHALTER)");
			jdbc.getConnection().createStatement().executeUpdate(buf.toString());
		}
	}
	
	/**
	 * The DDL runs first, so a failing command throws before any log row is written. COMMAND keeps
	 * at most 4000 characters, for example the first 4000 of a 5000-character ALTER.
	 */
	private static void executeAndRegistry(Statement stm, NativeSql logQuery, String command, String action) throws Exception {
		stm.executeUpdate(command);
		logQuery.setNamedParameter("ACTION", action);
		logQuery.setNamedParameter("COMMAND", command.substring(0, Math.min(4000, command.length())));
		logQuery.executeUpdate();
	}
	
	/**
	 * Uses its own wrapper from the facade, and the session is closed in finally. With null
	 * extraColumns, only WF gets system columns, and other modules keep null.
	 */
	public static void buildShadowTable(String sourceTable, String shadowTable, String module, final Collection<ColumnDef> extraColumns) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			int dialect = jdbc.getDialect();
			boolean isOracle = dialect == 0;
			Collection<ColumnDef> systemColumns = extraColumns;
			if (systemColumns == null) {
				// Monta colunas padrao/sistema		
				if (WORKFLOW_MODULE.equals(module)) {
					if (isOracle) {
						systemColumns = columnsModule.get(WORKFLOW_MODULE + ORACLE);
					} else {
						systemColumns = columnsModule.get(WORKFLOW_MODULE + SQL_SERVER);
					}
				} 
			}
			buildShadowTableValidated(sourceTable, shadowTable, module, systemColumns);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	/** 
	 * Cria tabela fantasma executando DDL com suspensao de transacao do chamador<br/>
	 */
	public static void buildShadowTableValidated(final String sourceTable, final String shadowTable, final String module, final Collection<ColumnDef> extraColumns) throws Exception {
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					int dialect = jdbc.getDialect();
					boolean isOracle = dialect == 0;
					DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
					ResultSet resultSet = null;
					// Whether the shadow table exists decides between one CREATE TABLE and ALTER
					// statements on the existing table.
					resultSet = metadata.getTables(null, metadata.getUserName(), shadowTable, null);
					//verifica se a tabela existe
					boolean alreadyExists = resultSet.next();
					resultSet.close();
										
					// The log table must exist before the first DDL statement, because each one is
					// logged.
					assertShadowTableLogExists(jdbc, metadata, dialect);
					// verifica quais colunas que sao obsoletas (colunas existentes na tabela mas nao existentes na tabela de origem) 
					Collection<ColumnDef> missing = new HashSet<ColumnDef>();
					Collection<String> obsolete = new HashSet<String>();
					HashSet<String> shadowColumns = new HashSet<String>();
					StringBuffer buf = new StringBuffer(1024);
					if (alreadyExists) {
						resultSet = metadata.getColumns(null, metadata.getUserName(), shadowTable, null);
						while (resultSet.next()) {
							shadowColumns.add(resultSet.getString("COLUMN_NAME"));
						}
						resultSet.close();
					} 
					obsolete.addAll(shadowColumns);
					resultSet = metadata.getColumns(null, metadata.getUserName(), sourceTable, null);
					HashSet<String> extra = new HashSet<String>(); //Colunas padrao
					if (extraColumns != null) {
						for (ColumnDef d: extraColumns) {
							String cName = d.name; 
							// A system column that the existing table lacks is added. If the table
							// already has rows, the column is made nullable so the ADD can succeed
							// for rows that have no value.
							if (alreadyExists && !shadowColumns.contains(d.name)) {
								BigDecimal countST = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)", shadowTable, ""));
								if (BigDecimal.ZERO.compareTo(countST) < 0) {
									d.notNull = false;
								}
								missing.add(d);
							} else {
								// System columns that are kept go into extra, so the source loop
								// skips them and they are never dropped.
								extra.add(cName);
								obsolete.remove(cName);
							}
						}
					}
					// A source column already in the shadow table is left as is, even if its type
					// in the source differs. Only absent columns are added, always as nullable.
					while (resultSet.next()) {
						String name = resultSet.getString("COLUMN_NAME");
						obsolete.remove(name);
						if (extra.contains(name) || shadowColumns.contains(name)) {
							continue;
						}
						String type = resultSet.getString("TYPE_NAME").toUpperCase();
						int size = 0;
						// The length is kept only for types found inside this string. For example,
						// VARCHAR2 with size 100 becomes "VARCHAR2(100)", while DATE gets no
						// length. NUMBER keeps its precision but no scale.
						if ("VARCHAR-NVARCHAR2-VARCHAR2-NUMBER-CHAR".contains(type)) {
							size = resultSet.getInt("COLUMN_SIZE");
						}
						missing.add(new ColumnDef(name, type, size, false));
					}
					resultSet.close();
					// This also takes out system columns that were just queued in missing, which
					// the earlier loop left in obsolete.
					if (extraColumns != null) {
						// Remove colunas padrao que não estão mais na lista
						for (ColumnDef c : extraColumns) {
							obsolete.remove(c.name);
						}	
					}
					// Constroi query template para auditar a execucao da DDL
					NativeSql queryInstertLog = buildInsertLogQuery(jdbc, sourceTable, shadowTable, module);
					// Constroi DDL
					Statement stm = jdbc.getConnection().createStatement();
					if (alreadyExists) {
						// For example, Oracle produces "ALTER TABLE T_WF ADD ( A VARCHAR2(10),B
						// DATE )", while SQL Server produces the same list without parentheses.
						if (!missing.isEmpty()) {
							buf.append("ALTER TABLE ").append(shadowTable).append(" ADD ");
							if (isOracle) {
								buf.append(" (");
							}
							boolean isFirst = true;
							for (ColumnDef def: missing) {
								if (!isFirst) {
									buf.append(",");
								}
								buf.append(def.buildColumnScript(dialect));
								isFirst = false;
							}
							if (isOracle) {
								buf.append(" )");
							}
							executeAndRegistry(stm, queryInstertLog, buf.toString(), ADD_COLUMN);
						}
						// The buffer still holds the ADD text, so it is reset. Oracle gets "DROP
						// (X,Y )" and SQL Server gets "DROP COLUMN X,Y".
						if (!obsolete.isEmpty()) {
							buf.setLength(0);
							buf.append("ALTER TABLE ").append(shadowTable); 
							if (isOracle) {
								buf.append(" DROP (");
							} else {
								buf.append(" DROP COLUMN "); 
							}
							boolean isFirst = true;
							for (String column: obsolete) {
								if (!isFirst) {
									buf.append(",");
								}
								buf.append(column);
								isFirst = false;
							}
							if (isOracle) {
								buf.append(" )");
							}
							executeAndRegistry(stm, queryInstertLog, buf.toString(), DROP_COLUMN);
						}
					} else {
						// System columns come first, then all source columns, which are all in
						// missing because shadowColumns is empty for a new table. Their order
						// follows the HashSet.
						buf.append("CREATE TABLE ").append(shadowTable).append(" ( ");
						Collection<ColumnDef> cols = new ArrayList<ColumnDef>();
						if (extraColumns != null) {
							cols.addAll(extraColumns);
						}
						cols.addAll(missing);
						boolean isFirst = true;
						for (ColumnDef def: cols) {
							if (!isFirst) {
								buf.append(",");
							}
							buf.append(def.buildColumnScript(dialect));
							isFirst = false;
						}
						buf.append(" ) ");
						executeAndRegistry(stm, queryInstertLog, buf.toString(), CREATE_TABLE);
						// Nao criar indice na tabela fantasma a nao ser que seja workflow
						if (WORKFLOW_MODULE.equals(module)) {
							//Cria indice de PK
							buf.setLength(0);
							// Index names are the shadow table name plus "_I01" or "_I02". An
							// error creating either index is caught and does not undo the CREATE
							// TABLE, which has already run.
							buf.append(" CREATE INDEX ");
							buf.append(shadowTable).append("_I01 ");
							buf.append(" ON ").append(shadowTable);
							buf.append(" (SW_IDINSTPRN, SW_IDINSTTAR)");
							try {
								jdbc.getConnection().createStatement().executeUpdate(buf.toString());
							} catch (Exception e) {					}
							//Cria indice de ID Tarefa, para Buscar todo workflow
							buf.setLength(0);
							buf.append(" CREATE INDEX ");
							buf.append(shadowTable).append("_I02 ");
							buf.append(" ON ").append(shadowTable);
							buf.append(" (SW_IDTAREFA)");
							try {
								jdbc.getConnection().createStatement().executeUpdate(buf.toString());
							} catch (Exception e) {}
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

	public static Collection<DynamicVO> loadShadowVOs(
			EntityFacade dwfFacade, 
			JdbcWrapper jdbc, 
			EntityDAO dao, 
			Map<String, Object> extraFields, 
			FinderWrapper sourceFinder, 
			RecordVisibility visibility
			) throws Exception {
		return loadShadowVOs(dwfFacade, jdbc, dao, extraFields, sourceFinder, visibility, null, null);
		
	}
	
	/**
	 * Builds the merged record list. First come the source records found by the finder, tagged
	 * with extraFields. Then, in SW_SEQREGISTRO order, each shadow row either overlays its
	 * matching source record and moves it to the end, is appended as a new record, or, when marked
	 * deleted, removes the matching source record.
	 */
	public static Collection<DynamicVO> loadShadowVOs(
			EntityFacade dwfFacade, 
			JdbcWrapper jdbc, 
			EntityDAO dao, 
			Map<String, Object> extraFields, 
			FinderWrapper sourceFinder, 
			RecordVisibility visibility,
			String where,
			Map<String, Object> params) throws Exception {
		//VOs a serem carregados e funcionarão como fonte de merges
		Collection<DynamicVO> result = new ArrayList<DynamicVO>();
		// Indexes the finder results by primary key, so a shadow row can find the source record it
		// changes.
		HashMap<EntityPrimaryKey, DynamicVO> loadedRecords = new HashMap<EntityPrimaryKey, DynamicVO>();
		//Nao carrega registro da entidade principal quando parametros estiverem nulos
		if ((sourceFinder != null) && (sourceFinder.getWhere() != null)) {
			Object[] values = sourceFinder.getValues();
			if (values != null) {//Nao carrega registro da entidade principal quando parametros estiverem nulos
				boolean contemParamsNull = false;
			    for (int i = 0; i < values.length; i++) {
					if (values[i] == null) {
						contemParamsNull = true;
						break;
					}
				}
				if (!contemParamsNull) {
					for (DynamicVO vo: (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(sourceFinder)) {
						vo.setAceptTransientProperties(true);
						// extraFields must not be null. Each of its keys becomes a transient
						// property on every record.
						for (String ef: extraFields.keySet()) {
							vo.setProperty(ef,extraFields.get(ef));
						}
						loadedRecords.put((EntityPrimaryKey)vo.getPrimaryKey(), vo);
						result.add(vo);
					}
				}	
			}
		}
		
		//Carrega registros da tabela fantasma, para incluir especificos da instancia
		String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
		BigDecimal idinstprn = BigDecimalUtil.getBigDecimal(extraFields.get("SW_IDINSTPRN"));
		BigDecimal idinsttar = BigDecimalUtil.getBigDecimal(extraFields.get("SW_IDINSTTAR"));
		String idtarefa = (String)extraFields.get("SW_IDTAREFA");
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT * FROM ").appendSql(tableName).appendSql("_").appendSql(WORKFLOW_MODULE);
		query.appendSql(" WHERE ");
		// A null or empty reference selects rows whose SW_REFERENCIA IS NULL. For example, ""
		// gives that filter.
		if (StringUtils.getEmptyAsNull(StringUtils.getNullAsEmpty(extraFields.get("SW_REFERENCIA"))) != null) {
			query.appendSql(" SW_REFERENCIA = :SW_REFERENCIA ");
			query.setNamedParameter("SW_REFERENCIA", (String)extraFields.get("SW_REFERENCIA"));
		} else {
			query.appendSql(" SW_REFERENCIA IS NULL ");
		}
		query.appendSql(" AND SW_IDINSTPRN = :SW_IDINSTPRN ");
		query.setNamedParameter("SW_IDINSTPRN", idinstprn);
		// visibility must not be null. TASK filters by task id and INSTANCE_TASK by task instance.
		// EVERY adds no filter. PROCESS falls to the default, which keeps only process-scoped
		// rows, those with SW_IDINSTTAR 0.
		switch (visibility) {
		case TASK : query.appendSql(" AND SW_IDTAREFA = :SW_IDTAREFA ");
		query.setNamedParameter("SW_IDTAREFA", idtarefa);
		break;
		case INSTANCE_TASK : query.appendSql(" AND SW_IDINSTTAR = :SW_IDINSTTAR ");
		query.setNamedParameter("SW_IDINSTTAR", idinsttar);
		break;
		case EVERY : break;
		default  : query.appendSql(" AND SW_IDINSTTAR = :SW_IDINSTTAR ");
		query.setNamedParameter("SW_IDINSTTAR", BigDecimal.ZERO); //Busca somente escopo de processo (registros de variaveis)
		break;
		}
		// The extra condition is appended as raw SQL, so its named parameters must match the keys
		// in params.
		if (where != null) {
			query.appendSql(" AND ").appendSql(where);
			if (params != null) {
				for (String key : params.keySet()) {
					query.setNamedParameter(key, params.get(key));
				}
			}
		}
		query.appendSql(" ORDER BY SW_SEQREGISTRO ");
		ResultSet rs = query.executeQuery();
		while (rs.next()) {
			DynamicVO vo = buildVO(dao, rs);
			DbState state = DbState.fromString(rs.getString("SW_DBSTATE"));
			EntityPrimaryKey key = null;
			DynamicVO sourceVO = null;
			// If the key cannot be derived, key stays null, so no source record can be matched or
			// looked up.
			try {
				key = dao.getPrimaryKeyFromValueObject(vo);
				sourceVO = loadedRecords.get(key);
			} catch (Exception e) { }
			if (!(DbState.DELETE.equals(state) || DbState.FEITODELETED.equals(state))) {
				// A record that the finder did not load is fetched by key. If that fails, the
				// shadow row is used on its own.
				if ((sourceVO == null) && (key != null)) {
					try {
						sourceVO  = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO(dao.getEntity().getName(), key);
					} catch (Exception e) { }
				}
				if (sourceVO != null) {
					//Atualiza registro com valores que foram alterados
					Collection<String> camposAlterados = StringUtils.commaSeparetedToCollection(StringUtils.clobAsString(rs.getClob("SW_MODIFIED")));
					if (!camposAlterados.isEmpty()) {
						Iterator<VOProperty> it = sourceVO.iterator();
						while (it.hasNext()) {
							String fieldName = it.next().getName();
							if (camposAlterados.contains(fieldName)) {
								sourceVO.setProperty(fieldName, vo.getProperty(fieldName));
							} 
						}
					}
					// Removing and re-adding the record places it at the position of its shadow
					// row in the sequence.
					vo = sourceVO;
					result.remove(sourceVO);
				}
				vo.setAceptTransientProperties(true);
				// Each extraFields key is read from the shadow row, so each key must be a column
				// of the shadow table.
				for (String ef: extraFields.keySet()) {
					vo.setProperty(ef,rs.getObject(ef));
				}
				for (String ef: PKS.split(",")) {
					vo.setProperty(ef,rs.getObject(ef));
				}
				dao.populateDeattachedValueObject(vo, null, true, false, false, false);
				populateMergeOnRoot(dwfFacade, jdbc, vo, dao, extraFields, visibility);
				result.add(vo);
			} else {
				if (sourceVO != null) {
					result.remove(sourceVO);
					loadedRecords.remove(key);
				}
			}
		}
		NativeSql.releaseResources(query);
		return result;
	}
	

	/**
	 * For each reference whose "merge-on-root" parameter is "true", ignoring case, this loads the
	 * target entity's shadow rows with the same scope and no finder. It sets the first one as a
	 * property named after the relation, or after the target entity if the relation has no name.
	 * The call recurses through loadShadowVOs for nested references.
	 */
	private static void populateMergeOnRoot(EntityFacade dwfFacade, JdbcWrapper jdbc, DynamicVO vo, EntityDAO dao, Map<String, Object> extraFields, RecordVisibility visibility) throws Exception {
		for (EntityReference ref: dao.getEntity().getEntityReferences().values()) {
			if (Boolean.valueOf((String)ref.getParameter("merge-on-root"))) {
				String relationName = ref.getName();
				if (relationName == null) {
					relationName =  ref.getTargetEntity();
				}
				EntityDAO targetDao = DataDictionaryUtils.getDao(ref.getTargetEntity(), dwfFacade);
				Map<String, Object> params = null;
				String whereExtra = null;
				// When the record has a sequence, only the target row with the same SW_SEQREGISTRO
				// is read, pairing one to one.
				if (vo.containsProperty("SW_SEQREGISTRO")) { //Cenario de relacionamento um para um
					whereExtra = " SW_SEQREGISTRO = :SW_SEQREGISTRO ";
					params = new HashMap<String, Object>();
					params.put("SW_SEQREGISTRO", vo.getProperty("SW_SEQREGISTRO"));
				}
				Collection<DynamicVO> result = loadShadowVOs(dwfFacade, jdbc, targetDao, extraFields, null, visibility, whereExtra, params);
				Iterator<DynamicVO> it = result.iterator();
				if (it.hasNext()) {
					vo.setProperty(relationName, it.next());
				}
			}
		}
	}

	public static DynamicVO buildVO(EntityDAO dao, ResultSet rs) throws Exception {
		return buildVO(dao, rs, false, null);
	}

	@SuppressWarnings("unchecked")
	public static DynamicVO buildVO(EntityDAO dao, ResultSet rs, boolean preencheValoresNativo, HashSet<String> modified) throws Exception {
		Map<String, EntityPropertyDescriptor> fieldDescriptors = dao.getSQLProvider().getPersistentFieldsByName();
		DynamicVO vo = (DynamicVO)dao.getDefaultValueObjectInstance();
		if (preencheValoresNativo) {
			EntityMetaData entity = dao.getEntity();
			String entityName = entity.getName();
			EntityKey entityKey = entity.getEntityKey();
			entityKey.getMembers();
			boolean pkCompleta = true;
			for(EntityKeyMember km : entityKey.getMembers()) {
				String fieldName = km.getFieldName();
				EntityPropertyDescriptor descriptor = fieldDescriptors.get(fieldName);
				Object value = dao.getColumnFromResultSet(rs, descriptor, fieldName);
				vo.setProperty(fieldName, value);
				// Reading stops at the first null key member, and the members read so far stay set
				// on the vo.
				if (value == null) { // Se valor for null, nao precisa buscar os outros campos
					pkCompleta = false;
					break;
				}
			}
			if (pkCompleta) {
				try {
					DynamicVO sourceVO  = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, dao.getPrimaryKeyFromValueObject(vo));
					Iterator<VOProperty> it = sourceVO.iterator();
					while (it.hasNext()) {
						String fieldName = it.next().getName();
						EntityPropertyDescriptor descriptor = fieldDescriptors.get(fieldName);
						vo.setProperty(fieldName, sourceVO.getProperty(fieldName));
					}
				} catch (FinderException e) {	}
			}
		}
		for (EntityPropertyDescriptor descriptor: fieldDescriptors.values()) {
			EntityField field = descriptor.getField();
			String fieldName = field.getName();
			//Quando preencheValoresNativo, somente atualiza campos que tiveram atualizacao!
			if (preencheValoresNativo && (modified != null) && !modified.contains(fieldName)) {
				continue;
			}
			// tipo 3: campo de arquivo
			if (field.getType() == 3) {
				if (preencheValoresNativo) {
					vo.setProperty(field.getName(), dao.getColumnFromResultSet(rs, descriptor, fieldName));
				} else {
					// Outside native filling, a file field becomes JSON of its attachment info,
					// single for "A" and a list for "M". Any other presentation type leaves the
					// property unset.
					if ("A".equals(((Map<String, String>) field.getUserObject()).get("tipoApresentacao"))) {
						DatasetUtils.InformacoesAnexo anexo = DatasetUtils.buildInformacoesAnexo(rs, fieldName);
						vo.setProperty(field.getName(), anexo != null?JsonUtils.getGson().toJson(anexo):"");
					} else if ("M".equals(((Map<String, String>) field.getUserObject()).get("tipoApresentacao"))) {
						Collection<DatasetUtils.InformacoesAnexo> anexos = DatasetUtils.buildListInformacoesAnexo(rs, fieldName);
						vo.setProperty(field.getName(), anexos != null?JsonUtils.getGson().toJson(anexos):"");
					}
				}
			} else if (!field.isLazyLoad() || field.getType() == 4) {
				vo.setProperty(field.getName(), dao.getColumnFromResultSet(rs, descriptor, fieldName));
			}
		}
		return vo;
	}
	
	/**
	 * Returns the next sequence, MAX + 1, within the same reference, process instance and
	 * visibility scope. For example, stored sequences 1, 2 and 5 give 6. With no rows, MAX is
	 * null, so the result is 0. EVERY and PROCESS both fall to the process-scope default.
	 */
	public static BigDecimal getSequenciaRegistro(JdbcWrapper jdbc, String tableName, Map<String, Object> values, RecordVisibility visibility) throws Exception {
		BigDecimal sequencia = BigDecimal.ZERO;
		NativeSql query = null;
		try { //Obtem ultima sequencia
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("    MAX(SW_SEQREGISTRO) + 1 AS SW_SEQREGISTRO ");
			query.appendSql(" FROM ").appendSql(tableName);
			query.appendSql(" WHERE ");
			String referencia = StringUtils.getNullAsEmpty(values.get("SW_REFERENCIA"));
			if (StringUtils.getEmptyAsNull(referencia) != null) {
				query.appendSql(" SW_REFERENCIA = ? ");
				query.addParameter(values.get("SW_REFERENCIA"));
			} else {
				query.appendSql(" SW_REFERENCIA IS NULL ");
			}
			query.appendSql(" AND SW_IDINSTPRN = ? ");
			query.addParameter(values.get("SW_IDINSTPRN"));
			switch (visibility) {
				case TASK : query.appendSql(" AND SW_IDTAREFA = ? ");
				            query.addParameter(values.get("SW_IDTAREFA"));
				            break;
				case INSTANCE_TASK : query.appendSql(" AND SW_IDINSTTAR = ? ");
		                             query.addParameter(values.get("SW_IDINSTTAR")); 
		                             break;
        default : query.appendSql(" AND SW_IDINSTTAR = ? ");
	                  query.addParameter(BigDecimal.ZERO); //Busca somente escopo de processo (registros de variaveis)
	                  break;		                             
			}
			ResultSet rs = query.executeQuery();
			if (rs.next()) {
				sequencia = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SW_SEQREGISTRO"));
			}
		} finally {
			NativeSql.releaseResources(query);
		}
		return sequencia;		
	}
	
	/**
	 * Merges the earlier list with the new names. Null and empty entries are dropped, and the
	 * names are trimmed, upper-cased and deduplicated in sorted order. For example, previous
	 * "VALOR,descr" and new {"Descr","QTD"} give DESCR, QTD, VALOR.
	 */
	private static String buildModifiedList(String previousModified, Collection<String> modified) throws Exception {
		Collection<String> complete = new ArrayList<String>();
		if (previousModified != null) {
			complete.addAll(StringUtils.commaSeparetedToCollection(previousModified));	
		}
		complete.addAll(modified);
		TreeSet<String> list = new TreeSet<String>();
		for (String f: complete) {
			f = StringUtils.getEmptyAsNull(f);
			if (f != null) {
				list.add(f.trim().toUpperCase());
			}
		}
		return StringUtils.getCollectionCommaSeparated(list);
	}

	/**
	 * Este metodo cria uma instancia de Registro que por baixo dos panos, usara tabelas fantasmas/sombra para operacoes.
	 * 
	 * @param jdbc Wrapper para persistencia com o banco de dados
	 * @param entityName Nome da entidade. Sera usado para determinar o relacionamento com tabela fantasma.
	 * @param filter Filtro que sera aplicado na selepara a leitura em tabela fantasma.
	 * @param shadowVO Value object que correspondem ao registro que deseja-se carregar.
	 * @return
	 * @throws Exception
	 */
	public static Registro buildShadowRecord(JdbcWrapper jdbc, String entityName, Condition filter, DynamicVO shadowVO) throws Exception {
		return new ShadowRecord(jdbc, entityName, filter, shadowVO);
	}
	
	
	/**
	 * A Registro backed by shadow tables. setCampo collects typed values per entity. getCampo
	 * returns a collected value or falls back to the shadow VO it was given. save writes each
	 * entity's collected values into its "_WF" table.
	 */
	private static class ShadowRecord implements Registro {

		private JdbcWrapper jdbc;
		private EntityDAO dao;
		private DynamicVO vo;
		private EntityFacade dwfFacade;
		private String entityName;
		/**
		 * Maps an entity or reference name to its field values. Only setCampo fills it, and save
		 * writes one table per key.
		 */
		private Map<String, Map<String, Object>> valuesByEntity;
		private Condition filter;
		/**
		 * Maps a merge-on-root reference name to the root entity. Its keys are the only prefixes
		 * setCampo accepts.
		 */
		private Map<String, String> entityMergeOnRoot;
		
		private ShadowRecord(JdbcWrapper jdbc, String entityName, Condition filter, DynamicVO shadowVO) throws Exception {
			this.dwfFacade = EntityFacadeFactory.getDWFFacade();
			this.entityName = entityName;
			this.filter = filter;
			this.valuesByEntity = new HashMap<String, Map<String, Object>>();
			this.entityMergeOnRoot = new HashMap<String, String>();
			this.jdbc = jdbc;
			this.vo = shadowVO;
			dao = DataDictionaryUtils.getDao(entityName, dwfFacade);
			for (EntityReference ref: dao.getEntity().getEntityReferences().values()) {
				if (Boolean.valueOf((String)ref.getParameter("merge-on-root"))) {
					this.entityMergeOnRoot.put(ref.getName(), entityName);				
				}
			}
		}
		
		@Override
		public void save() {
			NativeSql querySave = null;
			try {
				// Each entity is checked for an existing row matching filter, then updated or
				// inserted. The same filter is used for every table, so its columns must exist in
				// each one.
				for (String entityName: valuesByEntity.keySet()) {
					EntityDAO entityDAO = DataDictionaryUtils.getDao(entityName, dwfFacade);
					EntityObject entityObject = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject());
					//Verifica se possui registro na tabela fantasma, para validacao de INSERT x UPDATE
					entityObject = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject());
					String tableName = entityObject.getTable() + "_" + WORKFLOW_MODULE;
					NativeSql query = null;
					String previousModified = null;
					boolean isUpdate = false;
					try {
						query = new NativeSql(jdbc);
						query.appendSql("SELECT SW_MODIFIED FROM ");
						query.appendSql(tableName);
						query.appendSql(" WHERE ");
						// The SQL already ends in WHERE, so apply adds no second WHERE.
						filter.apply("", query);
						ResultSet rs = query.executeQuery();
						isUpdate = rs.next();
						if (isUpdate) {
							previousModified = StringUtils.getEmptyAsNull(StringUtils.clobAsString(rs.getClob("SW_MODIFIED")));
						}
					} finally {
						NativeSql.releaseResources(query);
					}
					String modifiedFieldName = "SW_MODIFIED";
					Map<String, Object> modifiedValues = new HashMap<String, Object>();
					modifiedValues.putAll(valuesByEntity.get(entityName));
					// The names being written are merged into the list of fields changed so far,
					// which loadShadowVOs later uses to choose the overlaid fields.
					modifiedValues.put(modifiedFieldName, buildModifiedList(StringUtils.getEmptyAsNull(previousModified), modifiedValues.keySet()));
					// For a merge-on-root entity, the key fields and the SW_* columns other than
					// SW_MODIFIED are taken from the root entity's collected values. The root must
					// therefore have had fields set through setCampo.
					if (this.entityMergeOnRoot.containsKey(entityName)) { //Cenario onde os campos chaves estarao na entidade raiz.
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						EntityDAO refDao = dwfEntityFacade.getDAOInstance(entityName);
						EntityPropertyDescriptor[] pks = (refDao.getSQLProvider().getPkObjectUID()).getFieldDescriptors();
						String rootEntity = this.entityMergeOnRoot.get(entityName);
						for(EntityPropertyDescriptor pkEpd : pks) {
							EntityField pkField = pkEpd.getField();					
							modifiedValues.put(pkField.getName(), valuesByEntity.get(rootEntity).get(pkField.getName()));
						}
						boolean isOracle = jdbc.getDialect() == 0;
						Collection<ColumnDef> extraColumns = null;
						if (isOracle) {
							extraColumns = columnsModule.get(WORKFLOW_MODULE + ORACLE);
						} else {
							extraColumns = columnsModule.get(WORKFLOW_MODULE + SQL_SERVER);
						}
						if (extraColumns != null && !extraColumns.isEmpty()) {
							for (ColumnDef ec : extraColumns) {
								if (!modifiedFieldName.equals(ec.name)) {									
									modifiedValues.put(ec.name, valuesByEntity.get(rootEntity).get(ec.name));
								}
							}							
						}
					}
					querySave = buildQuerySave(jdbc, tableName, entityDAO, isUpdate, modifiedValues, filter);
					querySave.executeUpdate();
				}
			} catch (Exception e) {
				// Any failure is wrapped in an IllegalStateException registered under this error
				// code, with the original exception as its cause.
				IllegalStateException ile = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05943", new IllegalStateException("Erro ao tentar salvar registro nativo"));
				ile.initCause(e);
				throw ile;
			} finally {
				NativeSql.releaseResources(querySave);
			}
		}

		@Override
		public void remove() {
			//TODO: Verificar possibilidade de apagar registro em tabela fantasma
			System.out.println("**************************  OPERA\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdO N\u00ef\u00bf\u00bdO IMPLEMENTADA  ********************************");
		}

		@Override
		public void setCampo(String nomeCampo, Object valor) throws Exception {
			// A name with a dot is split at its last dot. For example, "ITENS.QTD" gives reference
			// ITENS and field QTD. A prefix that is not a merge-on-root reference drops the value.
			String nomeInstancia = this.entityName;
			int pointPos = nomeCampo.lastIndexOf(".");
			if (pointPos > -1) {
				nomeInstancia = nomeCampo.substring(0,  pointPos);
				nomeCampo = nomeCampo.substring(pointPos + 1);
				if (!entityMergeOnRoot.containsKey(nomeInstancia)) {
					return ;
				}
			}
			FieldMetadata metadata = DataDictionaryUtils.getFieldMetadata(nomeInstancia, nomeCampo);
			// Calculated fields are never stored.
			if ((metadata != null) && metadata.isCalculado()) {
				return;
			}
			if (valor != null) {
				// Strings are converted using the root entity's DAO, even for prefixed fields.
				// Other arrays are expected to be char[] and become Strings, unless the field is a
				// file, a multi-file field, or has presentation type "I".
				if ((valor instanceof String) && dao.containsProperty(nomeCampo)) {
					valor = dao.getFieldTypedValue((String)valor, nomeCampo);
				} else if (valor.getClass().isArray()){
					if ((!DatasetUtils.ehTipoArquivo(dao, nomeCampo)) && (!  DatasetUtils.ehTipoMultiploArquivo(dao, nomeCampo)) && 
							((metadata == null) || !"I".equals(metadata.getPresentationType()))) {
						valor = new String((char[])valor);
					}
				}
			}
			Map<String, Object> values = valuesByEntity.get(nomeInstancia);
			if (values == null) {
				values = new HashMap<String, Object>();
				valuesByEntity.put(nomeInstancia, values);
			}
			// Keeps the filter used by save in step when the caller changes one of the root
			// entity's key parameters.
			if (nomeInstancia.equals(entityName)) {
				filter.paramChanged(nomeCampo, valor);
			}
			values.put(nomeCampo, valor);
		}

		@Override
		public Object getCampo(String nomeCampo) {
			// A collected value wins, even when it is null, because containsKey is checked.
			// Otherwise, the field is read from the initial VO by its bare name, whatever the
			// prefix.
			String nomeInstancia = this.entityName;
			int pointPos = nomeCampo.lastIndexOf(".");
			if (pointPos > -1) {
				nomeInstancia = nomeCampo.substring(0,  pointPos);
				nomeCampo = nomeCampo.substring(pointPos + 1);
			}
			Object value = null;
			Map<String, Object> values = valuesByEntity.get(nomeInstancia);
			if ((values != null) && values.containsKey(nomeCampo)) {
				value = values.get(nomeCampo);
			} else if (vo != null) {
				value = vo.getProperty(nomeCampo);
			}
			return value;
		}
		
	}
	
	/**
	 * Representação de coluna em tabela
	 *
	 */
	public static class ColumnDef {
		public String name;
		public String type;
		public int size;
		public boolean notNull;
		public String defaultValue;
		
		public ColumnDef(String name, String type, int size, boolean notNull, String defaultValue) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.notNull = notNull;
			this.defaultValue = defaultValue;
		}

		public ColumnDef(String name, String type, int size, boolean notNull) {
			this(name, type, size, notNull, null);
		}
		
		/**
		 * The output depends only on the fields, and the dialect affects nothing here. For
		 * example, ("SW_IDTAREFA","VARCHAR2",100,true) gives "SW_IDTAREFA VARCHAR2(100) NOT NULL",
		 * and a CLOB with size 0 gets no length. defaultValue is inserted verbatim.
		 */
		public String buildColumnScript(int dialect) {
			StringBuffer buf = new StringBuffer();
			buf.append(name).append(" ").append(type);
			if (size > 0 ) {
				buf.append("(").append(size).append(")");
			}
			if (StringUtils.isNotEmpty(defaultValue)) {
				buf.append(" DEFAULT ").append(defaultValue);
			}
			if (notNull) {
				buf.append(" NOT NULL");
			}
			return buf.toString();
		}
	} 
	
	/**
	 * Estrutura / Objeto condicional
	 * 
	 *
	 */
	public static class Condition {
		//Expressao SQL
		public StringBuffer expression;
		//Parametros de expressao (TIPADOS)
		public Map<String, Object> params;
		//Campos extras de condicao (TIPADOS)
		public Map<String, Object> extraFields;
		
		public Condition() {
			this.expression = new StringBuffer();
			this.params = new HashMap<String, Object>();
			this.extraFields = new HashMap<String, Object>();
		}

		/**
		 * Only names already present in params are updated. extraFields are left unchanged.
		 */
		public void paramChanged(String nomeCampo, Object valor) {
			if (this.params.containsKey(nomeCampo)) {
				addParam(nomeCampo, valor);
			}
			
		}

		public Condition append(String expr) {
			this.expression.append(expr);				
			return this;
		}

		public void addParam(String name, Object value) {
			this.params.put(name, value);
		}

		public void addExtraField(String name, Object value) {
			this.extraFields.put(name, value);
		}
		
		public void apply(NativeSql query) {
			apply("", query);
		}

		/**
		 * Adds WHERE only when the query text has no "WHERE" anywhere, ignoring case. A non-empty
		 * expression is wrapped in parentheses, and the params are only bound. With no expression,
		 * it generates "NAME= :NAME" joined by AND. For example, {CODIGO=5, NOME=null} gives "
		 * CODIGO= :CODIGO".
		 */
		public void apply(String link, NativeSql query) {
			query.appendSql(link);
			if (query.toString().toUpperCase().indexOf("WHERE") == -1) {
				query.appendSql(" WHERE ");
			}
			boolean contemExpressao = !isEmpty();
			if (contemExpressao) {
				query.appendSql(" (").appendSql(expression.toString()).appendSql(") ");
			}
			// extraFields are copied into params permanently, so later applies and buildQuerySave
			// also see them.
			params.putAll(extraFields);
			boolean isFirt = true;
			for (String pName: params.keySet()) {
				Object value = params.get(pName);
				// A null parameter is neither bound nor turned into a condition.
				if (value == null) {
					continue;
				}
				query.setNamedParameter(pName, value);
				if (!contemExpressao) { //Gera condicao caso nao haja expressao. Desta forma fica possivel gerar automaticamente uma condicao rapida
					if (!isFirt) {
						query.appendSql(" AND ");
					} else {
						isFirt = false;
					}
					query.appendSql(" ").appendSql(pName).appendSql("= :").appendSql(pName);
				}
			}
		}

		public boolean isEmpty() {
			return expression.length() == 0;
		}
		
	}
	
	/**
	 * 	
	 * @param tableName
	 * @param sourceDao
	 * @param isUpdate
	 * @param modifiedValues
	 * @return
	 */
	public static NativeSql buildQuerySave(JdbcWrapper jdbc, String tableName, EntityDAO sourceDao, boolean isUpdate, Map<String, Object> modifiedValues, Condition filter) {
		StringBuffer fieldsList = new StringBuffer();
		StringBuffer valuesList = new StringBuffer();
		EntityMetaData entityMD = sourceDao.getEntity();
		EntityObject entityObject = entityMD.getEntityObject(entityMD.getMainObject());
		NativeSql query = new NativeSql(jdbc);
		Map <String, Object> params = new HashMap<String, Object>();
		if (!isUpdate) { //Prepara parametro anteriormente
			params.putAll(filter.params);
			params.putAll(filter.extraFields);
		}
		boolean ehOracle = sourceDao.isOracle();
		params.putAll(modifiedValues);
		for (Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			String fieldName = entry.getKey();
			query.setNamedParameter(fieldName, entry.getValue());
			EntityField field = entityObject.getField(fieldName);
			fieldsList.append(fieldName);
			// Only on Oracle, and only for a known date-only field of type 0, the value is wrapped
			// in TRUNC. For example, "DTENT = TRUNC(:DTENT) ".
			boolean dateOnly = ehOracle && (field != null) && field.isDateOnly() && (field.getType() == 0);
			if (isUpdate) {
				fieldsList.append(dateOnly?" = TRUNC(:":" = (:").append(fieldName).append(") ");
			} else {
				valuesList.append(dateOnly?" TRUNC(:":" (:").append(fieldName).append(") ");;
			}
			if (it.hasNext()) {
				fieldsList.append(',');
				if (!isUpdate) {
					valuesList.append(',');
				}
			} else {
				break;
			}
		}
		if (isUpdate) {
			query.appendSql(" UPDATE ");
			query.appendSql(tableName);
			query.appendSql(" SET ");
			query.appendSql(fieldsList.toString());
			query.appendSql(" WHERE ");
			filter.apply(query);
		} else {
			query.appendSql("INSERT INTO ");
			query.appendSql(tableName);
			query.appendSql(" ( ");
			query.appendSql(fieldsList.toString());
			query.appendSql(" ) VALUES ( ");
			query.appendSql(valuesList.toString());
			query.appendSql(" )");
		}
		return query;
	}
	
	/**
	 * Recebe o nome da instancia e valida se a tabela fantasma existe
	 * @param nomeInstancia
	 * @return
	 * @throws Exception
	 */
	public static boolean existsShadowTable(EntityFacade entityFacade, String nomeInstancia) throws Exception {
		// The shadow table's name is derived from the entity, and its existence is checked in the
		// data dictionary.
		return DataDictionaryUtils.tabelaExiste(buildShadowTable(entityFacade, nomeInstancia));
	}
	
	/**
	 * Recebe o nome da instancia e devolve o nome da tabela fantasma
	 * @param nomeInstancia
	 * @return
	 * @throws Exception
	 */
	public static String buildShadowTable(EntityFacade entityFacade, String nomeInstancia) throws Exception {
		// Returns only the name, the main object's table plus "_WF", and creates no table.
		EntityDAO dao = DataDictionaryUtils.getDao(nomeInstancia, entityFacade);
		return buildShadowTableName(dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable());
	}

	/** 
	 * Recebe o nome da tabela e devolve o nome da tabela fantasma
	 * @param tableName
	 * @return
	 */
	public static String buildShadowTableName(final String tableName) {
		// For example, "PEDIDO" gives "PEDIDO_WF".
		return new StringBuilder().append(tableName).append("_").append(WORKFLOW_MODULE).toString();
	}
}
