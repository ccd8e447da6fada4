/*
 * Rebuilds a reporting table whose name must start with CND_ from a configured SQL query. The
 * query runs once per day, once per month or once over the whole range, its rows are staged in a
 * temporary table and then copied into the final table. The public processConsolidacao opens the
 * sessions, and setUpTables creates both tables from the query's zero-row shape. The private
 * processConsolidacao then loops over the periods, deletes the window being refreshed, moves the
 * staged rows and records the run time. When the query's data source is not the default, rows are
 * read there and batch-inserted locally, with column types mapped from JDBC metadata, and a static
 * registry of running jobs lets another caller flag a job as invalid to stop its loop.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsolidadorDadosHelper {
	private JdbcWrapper jdbcLocal;
	/**
	 * Null unless the configured data source differs from the default; each use of it is guarded
	 * by useExternalDataSource.
	 */
	private JdbcWrapper jdbcExterno;
	
	private DynamicVO consolidacao;
	private String tabela;
	/**
	 * Staging table name; the ## prefix makes it a SQL Server global temporary table, while on
	 * Oracle the CREATE GLOBAL TEMPORARY TABLE statement does that job.
	 */
	private String tabelaTmp;
	
	/**
	 * Templates filled by plain string replacement of ${TABLE}, ${QUERY} and ${INDEX}; the SQL
	 * Server form needs the derived-table alias X to select from a subquery.
	 */
	private static String CREATE_TABLE_ORACLE = "CREATE TABLE ${TABLE} AS (${QUERY})";
	private static String CREATE_TABLE_SQL_SERVER = "SELECT * INTO ${TABLE} FROM (${QUERY}) AS X";
	private static String CREATE_INDEX = "CREATE INDEX ${INDEX} ON ${TABLE} (DTREF)";
	/**
	 * Matched against TIPCONSOLIDACAO: the fixed type starts from DATAINICIAL and never prunes,
	 * while the variable type keeps only the last QTDMESESCONSOLIDAR months.
	 */
	private static final int CONFIGURACAO_CONSOLIDACAO_FIXA = 0;
	private static final int CONFIGURACAO_CONSOLIDACAO_VARIAVEL = 1;
	
	private final boolean isOracle;
	private final boolean useExternalDataSource; // Se a consulta roda em uma fonte de dados diferente da padrão

	public ConsolidadorDadosHelper(DynamicVO consolidacao) throws Exception {
		String query = new String(consolidacao.asClob("CONSULTA"));
		String dsName = consolidacao.asString("FONTEDADOS");
		
		// Case-insensitive and spanning line breaks: DTREF must appear as a whole word somewhere
		// after a SELECT and before a later FROM, since the index, deletes and pruning all filter
		// on it.
		if (!query.matches("(?si).*SELECT.*\\bDTREF\\b.*FROM.*")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05248", new Exception("Consulta deve conter coluna DTREF"));
		}
		if (!consolidacao.asString("TABELA").startsWith("CND_")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05249", new Exception("Nome da tabela deve iniciar com o prefixo 'CND_'"));
		}

		jdbcLocal = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		// Dialect code 0 is treated as Oracle; any other dialect takes the SQL Server branches
		// throughout the class.
		isOracle = jdbcLocal.getDialect() == 0;
		
		useExternalDataSource = !DataSourceDescriptor.isDefaultDs(dsName);
        jdbcExterno = useExternalDataSource ? EntityFacade.getJdbcWrapperFromOtherDataSource(dsName) : null;
		this.consolidacao = consolidacao;

		tabela = consolidacao.asString("TABELA");
		tabelaTmp = (isOracle ? "" : "##") +  tabela + "_TMP"; 
	}
	
	public void processConsolidacao() throws Exception {
		try {
			// Both sessions are opened before any DDL runs, and the finally closes them even when
			// setup or the period loop throws.
			jdbcLocal.openSession();
			if (useExternalDataSource) jdbcExterno.openSession();
			String query = new String(consolidacao.asClob("CONSULTA"));			
			setUpTables(query);
			processConsolidacao(query, consolidacao);
		} finally {
			JdbcWrapper.closeSession(jdbcLocal);
			if (useExternalDataSource) JdbcWrapper.closeSession(jdbcExterno);
		}
	}

	private void setUpTables(String query) throws Exception, SQLException {
		// A first run (no DHULTEXEC) always rebuilds both tables from the current query; later
		// runs create them only when the final table is missing from the database metadata.
		if (consolidacao.asTimestamp("DHULTEXEC") == null) {
			dropTable(tabela);
			dropTable(tabelaTmp);
			createTableTmp(query);
			createTable(query);
		} else {
			DatabaseMetaData dbm = jdbcLocal.getConnection().getMetaData();
			// getTables matches the name as given, so next() returning false means the final table
			// does not exist yet.
			ResultSet tables = dbm.getTables(null, null, tabela, null);
			if (!tables.next()) {
				createTableTmp(query);
				createTable(query);
			}
		}
		// On SQL Server the ## staging table does not outlive the session that created it, so it
		// is dropped and recreated on every run.
		if (!isOracle) {
			dropTable(tabelaTmp);
			createTableTmp(query);
		}
	}

	private void createTable(String query) throws Exception {
		String createTable = isOracle ? CREATE_TABLE_ORACLE : CREATE_TABLE_SQL_SERVER;
		String createIndex = CREATE_INDEX;
		// An external query cannot run against the local connection, so the final table copies the
		// column layout of the staging table built just before it; WHERE 1 <> 1 returns no rows.
		if (useExternalDataSource) {			
			query = "SELECT * FROM " + tabelaTmp + " WHERE 1 <> 1";
		} else {
			query = replaceParamsPeriodo(query);
		}
		
		// The index is named after the table with suffix _I01 and covers DTREF, the column used by
		// every delete in this class.
		createTable = createTable.replace("${TABLE}", tabela).replace("${QUERY}", query);
		createIndex = createIndex.replace("${INDEX}", tabela + "_I01").replace("${TABLE}", tabela);
		
		PreparedStatement stmTable = jdbcLocal.getConnection().prepareStatement(createTable);
		PreparedStatement stmIndex = jdbcLocal.getConnection().prepareStatement(createIndex);
		try {		
			stmTable.executeUpdate();
			stmIndex.executeUpdate();;
		} finally {
			stmTable.close();
			stmIndex.close();
		}	
	}

	private void createTableTmp(String query) throws Exception {
		// Only the structure is needed here, so the query is turned into a zero-row query before
		// it is executed.
		query = replaceParamsPeriodo(query);
		if (useExternalDataSource) {
			createTableTmpFromExternalDs(query);
		} else {
			if (isOracle) {
				// excecuteUpdate drops the old staging table first on Oracle, so this CREATE does
				// not fail when a previous definition remains.
				excecuteUpdate("CREATE GLOBAL TEMPORARY TABLE " + tabelaTmp + " AS " + query);
			} else {
				excecuteUpdate(CREATE_TABLE_SQL_SERVER.replace("${TABLE}", tabelaTmp).replace("${QUERY}", query));
			}
		}
	}

	private void createTableTmpFromExternalDs(String query) throws Exception {
		NativeSql sql = new NativeSql(jdbcExterno);
		String fields = "";
		try {
			sql.appendSql(query);
			// The zero-row query still returns full metadata, which supplies the column names and
			// types for the local staging table.
			ResultSet rs = sql.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			fields = getFieldsMetadata(md); 
		} finally {
			NativeSql.releaseResources(sql);
		}

		if (isOracle) {						
			excecuteUpdate("CREATE GLOBAL TEMPORARY TABLE " + tabelaTmp + " (" + fields + ")");
		} else {
			excecuteUpdate("CREATE TABLE " + tabelaTmp + " (" + fields + ")");							
		}
	}

	private void excecuteUpdate(String query) throws Exception {
		// Every statement passed here creates the staging table, so the Oracle path drops it
		// beforehand; the SQL Server path relies on setUpTables having dropped it.
		if (isOracle) {
			dropTable(tabelaTmp);
			PreparedStatement stm = jdbcLocal.getConnection().prepareStatement(query);
			try {
				stm.executeUpdate();;
			} finally {
				stm.close();
			}
		} else {
			Statement stm = jdbcLocal.getConnection().createStatement();
			try {
				stm.executeUpdate(query);
			} finally {
				stm.close();
			}			
		}
	}

	private String getFieldsMetadata(ResultSetMetaData md) throws Exception {
        // Needed because an Oracle source reports integer NUMBER columns as BigDecimal, which the
        // SQL Server branch then maps to integer types.
        boolean externalIsOrcl = "oracle".equalsIgnoreCase(jdbcExterno.getDatabaseVendor());

        StringBuffer fields = new StringBuffer();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			fields.append(i > 1 ? ", " : "").append(md.getColumnLabel(i)).append(" ");
			
			// The mapping works on the JDBC Java class name of each column, not on the source's
			// native type name, except in the final fallback.
			Class<?> type = Class.forName(md.getColumnClassName(i));
			if (isOracle) {
			    // Oracle
                if (BigInteger.class.isAssignableFrom(type)) {
                    fields.append("NUMBER(20,0)"); //- mapeamento não oficial, verificar
                    
                } else if ((BigDecimal.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type))) {
                // Precision and scale of 0 are treated as an unconstrained number (FLOAT);
                // otherwise they are clamped, e.g. precision 50 and scale 2 become NUMBER(38,2).
                if (md.getPrecision(i) == 0 && md.getScale(i) == 0) {
                    fields.append("FLOAT"); //- mapeamento não oficial, verificar
                } else {
                    int precision = md.getPrecision(i) < 1 ? 1 : (md.getPrecision(i) > 38 ? 38 : md.getPrecision(i));
                    int scale =  md.getScale(i) < -84 ? -84 : (md.getScale(i) > 127 ? 127 : md.getScale(i));
                    fields.append("NUMBER(").append(precision).append(",").append(scale).append(")");
                }

                } else if ((Double.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type))) {					
					fields.append("FLOAT"); //- mapeamento não oficial, verificar
				} else if (Date.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type) || Timestamp.class.isAssignableFrom(type)) {
					fields.append("DATE"); //- mapeamento não oficial, verificar
				} else if (Boolean.class.isAssignableFrom(type)) {
					fields.append("CHAR(1)");
				} else if (Clob.class.isAssignableFrom(type) || (String.class.isAssignableFrom(type) && md.getPrecision(i) > 255)) {
					fields.append("CLOB"); //- mapeamento não oficial, verificar
				} else if (String.class.isAssignableFrom(type)) {
					fields.append("VARCHAR2(").append(md.getPrecision(i)).append(")");
				} else if (Blob.class.isAssignableFrom(type)) {
					fields.append("BLOB");
				} else {
					// Unmapped types reuse the source type name with UNSIGNED removed, e.g. "INT
					// UNSIGNED" becomes "INT ".
					fields.append(md.getColumnTypeName(i).replace("UNSIGNED", ""));
				}					
			} else { // SQL Server
				if (Integer.class.isAssignableFrom(type) || BigInteger.class.isAssignableFrom(type) 
				|| externalIsOrcl && BigDecimal.class.isAssignableFrom(type)) {
				// A precision below 10 selects SMALLINT, e.g. NUMBER(5) from an Oracle source
				// becomes SMALLINT and NUMBER(10) becomes INT.
				fields.append(md.getPrecision(i)<10 ? "SMALLINT" : "INT"); //- mapeamento não oficial, verificar					
				} else if (Double.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type) || BigDecimal.class.isAssignableFrom(type)) {
					fields.append("FLOAT"); //- mapeamento não oficial, verificar
				} else if (Date.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type) || Timestamp.class.isAssignableFrom(type)) {
					fields.append("DATETIME"); //- mapeamento não oficial, verificar
				} else if (Boolean.class.isAssignableFrom(type)) {
					fields.append("CHAR(1)");
				} else if (Clob.class.isAssignableFrom(type) || (String.class.isAssignableFrom(type) && md.getPrecision(i) > 255)) {
					fields.append("TEXT"); //- mapeamento não oficial, verificar
				} else if (String.class.isAssignableFrom(type)) {
					if (md.getPrecision(i) == 1) {
						fields.append("CHAR(1)");
					} else {						
						fields.append("VARCHAR(").append(md.getPrecision(i)).append(")");
					}
				} else if (Blob.class.isAssignableFrom(type)) {
					fields.append("IMAGE");
				} else {
					fields.append(md.getColumnTypeName(i).replace("UNSIGNED", ""));
				}
			}
		}
		
		return fields.toString();
	}

	private void dropTable(String tableName) throws Exception {
		PreparedStatement stm = jdbcLocal.getConnection().prepareStatement("DROP TABLE " + tableName);
		try {
			// Any error is swallowed, so dropping a table that does not exist is a no-op; callers
			// use this to reset tables before creating them.
			stm.executeUpdate();
		} catch (Exception e) {	
		} finally {
			stm.close();
		}
	}

	private void processConsolidacao(String query, DynamicVO consolidacaoVO) throws Exception {
		long codConsolidacao = consolidacaoVO.asLong("CODCONSOLIDACAO");
		String agrupamento = consolidacaoVO.asString("TIPPROCESSAMENTO");
		Timestamp dtInicial = getDataInicial(consolidacaoVO);
		Timestamp dtFinal = TimeUtils.getNow();
		// Copy of the start so that advancing the loop never alters dtInicial, which is still
		// needed for the delete after the loop.
		Timestamp dtTemp = new Timestamp(dtInicial.getTime());
		NativeSql queryInsertTmp = buildQueryInsertTmp(query); 

		// Example for daily mode with a start three days before today: the loop runs four times,
		// each from a day's start to its end. In single mode it runs once.
		while (!dtTemp.after(dtFinal)) {
			// Checked before each period so that a job flagged through InfoConsolidacao stops
			// here, leaving the final table and DHULTEXEC untouched.
			if (InfoConsolidacao.getinstance().isInvalid(codConsolidacao)) {
				InfoConsolidacao.getinstance().removeConfig(codConsolidacao);
				return;
			}	
			queryInsertTmp.setNamedParameter("PERIODO.INI", new Timestamp(dtTemp.getTime()));
			// An unknown TIPPROCESSAMENTO makes buildFinalPeriod throw on the first pass, so the
			// loop never spins without advancing dtTemp.
			queryInsertTmp.setNamedParameter("PERIODO.FIN", buildFinalPeriod(dtTemp, consolidacaoVO));
			
			if (useExternalDataSource) {
				// The external query is re-executed with the new period parameters, and its rows
				// are copied into the local staging table.
				ResultSet rs = queryInsertTmp.executeQuery();
				insertTmpDataFromExternalDs(rs);
			} else {				
				// Batched with size 500 (see buildQueryInsertTmp), so some inserts may still be
				// queued until flushBatchTail below.
				queryInsertTmp.executeUpdate();
			}

			if ("U".equals(agrupamento)) {
				break; // única consolidação

			} else if ("D".equals(agrupamento)) {
				dtTemp = new Timestamp(TimeUtils.add(dtTemp.getTime(), 1, 5)); // próximo dia

			} else if ("M".equals(agrupamento)) {
				// Monthly periods keep the day-of-month of the start; only the variable type's
				// start is moved to the first day of a month.
				dtTemp = new Timestamp(TimeUtils.add(dtTemp.getTime(), 1, 2)); // próximo mês
			}
		}
		
		if (!useExternalDataSource) queryInsertTmp.flushBatchTail(); // Liberar últimos batches		

		// Removes the rows being recomputed before the staged rows are copied in, so the refreshed
		// window is not duplicated.
		excluirRegistrosConsolidacao(consolidacaoVO, dtInicial);
		transfereDadosDaTabelaTmp();
		if (consolidacaoVO.asInt("TIPCONSOLIDACAO") == CONFIGURACAO_CONSOLIDACAO_VARIAVEL) {
			limpaRegistrosAntigosConsolidacaoVariavel(consolidacaoVO);
		}

		// A flag raised after the loop ended still skips the DHULTEXEC update, so the next run is
		// treated like this one again.
		if (!InfoConsolidacao.getinstance().isInvalid(codConsolidacao)) {
			atualizaDataHoraUltimaExecucao(codConsolidacao);
		}
	}

	private NativeSql buildQueryInsertTmp(String query) {
		NativeSql queryInsertTmp = null;
		if (useExternalDataSource) {
			queryInsertTmp = new NativeSql(jdbcExterno);
			queryInsertTmp.appendSql(query);
		} else {
			queryInsertTmp = new NativeSql(jdbcLocal);
			// Statements are reused and grouped 500 at a time because this same INSERT ... SELECT
			// runs once per period.
			queryInsertTmp.setBatchUpdateSize(500);
			queryInsertTmp.setReuseStatements(true);
			queryInsertTmp.appendSql("INSERT INTO " + tabelaTmp + " " + query);
		}
		return queryInsertTmp;
	}

	private void transfereDadosDaTabelaTmp() throws Exception {
		NativeSql sql = new NativeSql(jdbcLocal);
		try {
			// SELECT * relies on the staging table having the same columns in the same order as
			// the final table, which holds because both are built from the same query shape.
			sql.appendSql("INSERT INTO " + tabela + " SELECT * FROM " + tabelaTmp);
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
			
	}

	private Timestamp buildFinalPeriod(Timestamp dtTemp, DynamicVO consolidacaoVO) throws Exception {
		if ("D".equals(consolidacaoVO.asString("TIPPROCESSAMENTO"))) {
			dtTemp = new Timestamp(TimeUtils.getDayEnd(dtTemp.getTime()));
		} else if ("M".equals(consolidacaoVO.asString("TIPPROCESSAMENTO"))) {
			// Último milissegundo antes do início do mês seguinte
			dtTemp = new Timestamp(TimeUtils.add(dtTemp.getTime(), 1, 2));
			dtTemp = new Timestamp(TimeUtils.add(dtTemp.getTime(), -1, 14));
		} else if ("U".equals(consolidacaoVO.asString("TIPPROCESSAMENTO"))) {
			// Single mode ignores dtTemp and ends the period at the end of the current day, so one
			// pass covers dtInicial up to today.
			dtTemp = new Timestamp(TimeUtils.getDayEnd(new java.util.Date().getTime()));
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05250", new Exception("Processamento não configurado corretamente. Valores possíveis: diário, mensal e único"));
		}
		
		return dtTemp;
	}

	private String replaceParamsPeriodo(String query) {
		// The bounds give an inverted range and the wrapper adds WHERE 1 <> 1, so the result keeps
		// the query's columns but never returns rows.
		query = query.replaceAll(":PERIODO.INI", "'31/12/2999'").replaceAll(":PERIODO.FIN", "'01/01/1900'");
		return "SELECT * FROM (" + query + ") x WHERE 1 <> 1";
	}
	
	private void insertTmpDataFromExternalDs(ResultSet rs) throws Exception {
		NativeSql sql = new NativeSql(jdbcLocal);
		ResultSetMetaData md = rs.getMetaData();
		StringBuffer paramFields = new StringBuffer();

		for (int i = 1; i <= md.getColumnCount(); i++) {
			// One named parameter per column label, in result order, which matches the staging
			// table's columns since both come from the same metadata.
			paramFields.append(i > 1 ? ", " : "").append(":").append(md.getColumnLabel(i));
		}

		sql.appendSql("INSERT INTO " + tabelaTmp + " VALUES (" + paramFields.toString() + ")");
		sql.setBatchUpdateSize(500);
		sql.setReuseStatements(true);

		while (rs.next()) {
			// Parameters are cleared per row so that no value from the previous row is carried
			// into the batch.
			sql.cleanParameters();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				sql.setNamedParameter(md.getColumnLabel(i), rs.getObject(md.getColumnLabel(i)));
			}
			sql.addBatch();
		}
		sql.flushBatchTail();
	}

	private Timestamp getDataInicial(DynamicVO consolidacaoVO) throws Exception {
		Timestamp dtInicial = null;
		if (consolidacaoVO.asTimestamp("DHULTEXEC") == null) {
			dtInicial = getDataPrimeiraExecucao(consolidacaoVO);
		} else {
			dtInicial = getDataInicialExecucao(consolidacaoVO);
		}
		// Every start is moved to the beginning of its day, so a daily period begins at midnight.
		return new Timestamp(TimeUtils.getDayStart(dtInicial.getTime()));
	}

	private Timestamp getDataInicialExecucao(DynamicVO consolidacaoVO) {
		// With no look-back months, the variable type recomputes its rolling window and the fixed
		// type restarts from DATAINICIAL.
		if (consolidacaoVO.asInt("QTDMESESRETROAGIR") < 1) {
			return (consolidacaoVO.asInt("TIPCONSOLIDACAO") == CONFIGURACAO_CONSOLIDACAO_VARIAVEL) ? getDataPrimeiraExecucaoConsolidacaoVariavel(consolidacaoVO) : consolidacaoVO.asTimestamp("DATAINICIAL");
		} else {
			Timestamp dataInicialExecucao = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), consolidacaoVO.asInt("QTDMESESRETROAGIR") * -1, 2));
			// The fixed type never goes earlier than DATAINICIAL; e.g. looking back 3 months with
			// DATAINICIAL one month ago returns DATAINICIAL.
			if (consolidacaoVO.asInt("TIPCONSOLIDACAO") == CONFIGURACAO_CONSOLIDACAO_FIXA && dataInicialExecucao.before(consolidacaoVO.asTimestamp("DATAINICIAL"))) {
				return consolidacaoVO.asTimestamp("DATAINICIAL");
			} else {
				return dataInicialExecucao;
			}
		}			
	}

	private Timestamp getDataPrimeiraExecucao(DynamicVO consolidacaoVO) {
		if (consolidacaoVO.asInt("TIPCONSOLIDACAO") == CONFIGURACAO_CONSOLIDACAO_VARIAVEL)  {
			return getDataPrimeiraExecucaoConsolidacaoVariavel(consolidacaoVO);
		} else if (consolidacaoVO.asTimestamp("DATAINICIAL") == null) {
			return new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -5, 1)); // Padrão se ela não estiver preenchida: 5 anos atrás
		} else {
			return consolidacaoVO.asTimestamp("DATAINICIAL");
		}
	}

	private Timestamp getDataPrimeiraExecucaoConsolidacaoVariavel(DynamicVO consolidacaoVO) {
		// Example: with QTDMESESCONSOLIDAR 12, the result is the first day of the month twelve
		// months before now.
		return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(TimeUtils.getNow().getTime(), consolidacaoVO.asInt("QTDMESESCONSOLIDAR") * -1, 2)));
	}
	
	private void excluirRegistrosConsolidacao(DynamicVO consolidacaoVO, Timestamp dtInicial) throws Exception {
		// A first run empties the table; later runs delete only from dtInicial onward, the same
		// window the loop has just rebuilt.
		if (consolidacaoVO.asTimestamp("DHULTEXEC") == null) {
			excluirRegistrosConsolidacao();
		} else {
			excluirRegistrosConsolidacao(dtInicial);
		}
	}
	
	private void excluirRegistrosConsolidacao(java.util.Date dtInicial) throws Exception {
		NativeSql deleteMGCsql = new NativeSql(jdbcLocal);
		deleteMGCsql.appendSql("DELETE FROM " + tabela + " WHERE DTREF >= :DTREF ");
		deleteMGCsql.setNamedParameter("DTREF", dtInicial);
		deleteMGCsql.executeUpdate();
	}

	private void excluirRegistrosConsolidacao() throws Exception {
		NativeSql deleteMGCsql = new NativeSql(jdbcLocal);
		deleteMGCsql.appendSql("DELETE FROM " + tabela);
		deleteMGCsql.executeUpdate();
	}
	
	private void limpaRegistrosAntigosConsolidacaoVariavel(DynamicVO consolidacaoVO) throws Exception {
		NativeSql deleteMGCsql = new NativeSql(jdbcLocal);
		try {
			deleteMGCsql.appendSql("DELETE FROM " + tabela + " WHERE DTREF < :DTREF ");
			// Same boundary as the variable type's start date, so after a run only the last
			// QTDMESESCONSOLIDAR months remain.
			deleteMGCsql.setNamedParameter("DTREF", getDataPrimeiraExecucaoConsolidacaoVariavel(consolidacaoVO));
			deleteMGCsql.executeUpdate();
		} finally {
			NativeSql.releaseResources(deleteMGCsql);
		}		
	}

	private void atualizaDataHoraUltimaExecucao(Long codConsolidacao) throws Exception {
		// Elapsed seconds since the registered startTime plus one, so a run under a second records
		// 1; it expects putConfig to have been called for this code.
		Long tempoProcessamentoMinutos = (TimeUnit.SECONDS.convert(System.currentTimeMillis() - InfoConsolidacao.getinstance().getConfig(codConsolidacao).startTime, TimeUnit.MILLISECONDS) + 1);
		NativeSql updateSql = new NativeSql(jdbcLocal);
		try {
			updateSql.appendSql("UPDATE TSICND SET DHULTEXEC = dbDate(), TEMPOPROCESSAMENTO = :TEMPOPROCESSAMENTO WHERE CODCONSOLIDACAO = :CODCONSOLIDACAO ");
			updateSql.setNamedParameter("CODCONSOLIDACAO", codConsolidacao);
			updateSql.setNamedParameter("TEMPOPROCESSAMENTO", tempoProcessamentoMinutos);
			updateSql.executeUpdate();
		} finally {
			NativeSql.releaseResources(updateSql);
		}
	}

	public static class InfoConsolidacao {

		/**
		 * One process-wide registry shared by all runs, keyed by CODCONSOLIDACAO and created
		 * lazily on the first getinstance call.
		 */
		private static InfoConsolidacao instance;
		private Map<Long, InfoExecucaoConsolidacao> info = new HashMap<>();

		public static InfoConsolidacao getinstance() {
			if (instance == null) {
				instance = new InfoConsolidacao();
			}
			return instance;
		}

		public void putConfig(long codConfig, InfoExecucaoConsolidacao config) {
			info.put(codConfig, config);
		}

		/**
		 * Only sets the flag; the running loop sees it on its next period and removes the entry
		 * itself.
		 */
		public void invalidate(long codConfig) {
			if (info.get(codConfig) != null) {
				info.get(codConfig).isInvalid.set(true);
			}
		}

		public boolean isInvalid(long codConfig) {
			InfoExecucaoConsolidacao i = info.get(codConfig);
			if (i != null) {
				return i.isInvalid.get();
			}
			return false;
		}

		public InfoExecucaoConsolidacao getConfig(long codConfig) {
			return info.get(codConfig);
		}

		public void removeConfig(long codConfig) {
			info.remove(codConfig);
		}

		public List<InfoExecucaoConsolidacao> getInfoConsolidacoes() {
			List<InfoExecucaoConsolidacao> infoList = new ArrayList<>();
			for (Long infoKey : info.keySet()) {
				// Each listed entry has tempoExecucao refreshed to seconds elapsed plus one before
				// it is returned.
				info.get(infoKey).tempoExecucao = (TimeUnit.SECONDS.convert(System.currentTimeMillis() - info.get(infoKey).startTime, TimeUnit.MILLISECONDS) + 1);
				infoList.add(info.get(infoKey));
			}
			return infoList;
		}

		public void putError(long codConfig, Exception e) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.close();

			// Stores the full stack trace text and marks the entry with status 1, the error state.
			info.get(codConfig).erro = baos.toString();
			info.get(codConfig).status = 1;
		}
	}

	public static class InfoExecucaoConsolidacao {

		long codConfig;
		String descricao;

		public InfoExecucaoConsolidacao(DynamicVO consolidacaoVO) {
			this.codConfig = consolidacaoVO.asLong("CODCONSOLIDACAO");
			this.descricao = consolidacaoVO.asString("DESCRICAO");
		}

		/**
		 * Set when the entry is built, which is the reference point for every elapsed-time value;
		 * transient keeps it out of Java serialization.
		 */
		public transient long startTime =  System.currentTimeMillis();
		public long tempoExecucao;
		public int status; // 0 = executando | 1 = erro
		public String erro;

		/**
		 * Atomic so that a flag set by invalidate is seen by the loop reading it through
		 * isInvalid.
		 */
		transient AtomicBoolean isInvalid = new AtomicBoolean(false);
	}

}
