package br.com.meldaria.modelcore.gateway.persistencelogs.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.entity.enuns.PersistenceEventTypeEnum;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.EntityDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogEntryDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogEntryPkDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogFinderDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogRecord;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.PersistenceLogDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.TriggerEntityDTO;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PersistenceLogsRepository {

	private static final Logger logger = Logger.getLogger(PersistenceLogsRepository.class.getName());
	private static final String PK = "pk";
	private static final String DTALTER = "DTALTER";
	private static final String ENTIDADE = "ENTIDADE";
	private static final String EVENTO = "EVENTO";
	private static final Map<String, String> entitiesTableName = new HashMap<>();

	/** Limite maximo de registros por pagina */
	public static final Integer MAX_ROWS = 200;

	public static final String WHITELIST_FOLDER = "de30db8e-7856-4dcc-bf57-eba140f0f548/";
	public static final String WHITELIST_FILE = "e3c6beedeb76.csv";

	public Set<String> whiteList = new HashSet<>();


	public PersistenceLogsRepository() {
		// Every new instance reads the whitelist again, which includes a TSIPAR query for the base
		// folder.
		readCsvAndUpdateSet();
	}

	public void readCsvAndUpdateSet() {
		// The console file takes precedence. The default resource is read only when that file does
		// not exist.
		try {
			Set<String> wl = readWhitelistFromConsole();
			// Pruning and then adding replaces the contents while keeping the same Set instance.
			// If the default resource cannot be read, temp is empty and the whitelist ends up
			// empty.
			clearWhitelist(wl);
			whiteList.addAll(wl);
		} catch (FileNotFoundException ignored) {
			logger.log(Level.INFO, "Whitelist do console nao existe. Lendo whitelist default.");
			Set<String> temp = new HashSet<>();
			try (Scanner scanner = new Scanner(this.getClass().getResourceAsStream("white_list.csv"))) {
				while (scanner.hasNextLine()) {
					temp.add(scanner.nextLine());
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Erro ao ler whitelist default de entidades para log.");
				e.printStackTrace();
			}

			clearWhitelist(temp);
			whiteList.addAll(temp);
		}
	}

	/**
	 * Removemos entidades que nao estao na lista do temp, mas ainda estao na lista atual do no container.
	 *
	 * @param temp nova whitelist.
	 */
	private void clearWhitelist(Set<String> temp) {
		Iterator<String> iterator= whiteList.iterator();
		while (iterator.hasNext()) {
			String entity = iterator.next();
			if (!temp.contains(entity)) {
				iterator.remove();
			}
		}
	}


	/**
	 * Obtem a chave primaria como esta sendo armazenada na tabela TGLATS
	 *
	 * @param entity a entidade para a qual o formato pk será obtido
	 * @return o formato da chave primaria como esta sendo armazenada na tabela TGLATS
	 * @throws MGEModelException
	 */
	public String getPkFormatForQueryUsage(String entity) throws MGEModelException {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		String pkFormat = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.resetSqlBuf();
			// Page 0 with size 1 ordered by DTALTER reads a single row. pkFormat stays null when
			// no row exists for the entity.
			nativeSql.appendSql(paginateQuery(NativeSql.loadSQLFromResource(this.getClass(), "selectPKFromTGLATS.sql"), 0, 1, DTALTER));
			nativeSql.setNamedParameter(ENTIDADE, entity);
			ResultSet result = nativeSql.executeQuery();

			while (result.next()) {
				pkFormat = result.getString(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return buildPkAsIsInLogTable(pkFormat);
	}

	/**
	 * Constroi um trecho de SQL mantendo os valores da PK como estao armazenados na tabela de log.
	 *
	 * @param pkFormat a PK com seu valor e nomes das colunas.
	 * @return o trecho SQL utilizando apenas as colunas da entidade e nao a tabela de log.
	 */
	private String buildPkAsIsInLogTable(String pkFormat) throws MGEModelException {
		Map<String, Object> result = getPk(pkFormat, false);
		StringBuilder builder = new StringBuilder();
		boolean isOracle = InspetorUtils.isOracleDb();
		String concatDb = isOracle ? " || " : " + ";

		// Builds a SQL expression that rebuilds the "column:value;column:value" text stored in the
		// log table from the entity's own columns. For "NUNOTA:5;SEQUENCIA:1" on Oracle it gives
		// 'NUNOTA:' || NUNOTA || ';' || 'SEQUENCIA:' || SEQUENCIA. The separator goes only between
		// entries, so the result has no trailing ';'.
		int i = 0;
		for (Map.Entry<String, Object> pk : result.entrySet()) {
			String finalPk = pk.getKey();
			// On SQL Server "+" between a string and a number is not concatenation, so numeric
			// columns are cast to VARCHAR first. Oracle's || converts implicitly.
			if (pk.getValue() instanceof Long && !isOracle) {
				finalPk = " CONVERT(VARCHAR(50)," + finalPk + " ) ";
			} else if (pk.getValue() instanceof Date) {
				// Both formats produce "yyyy-MM-dd HH:mm:ss", the same text that getPk recognises
				// and parses back as a date.
				if (isOracle) {
					finalPk = " TO_CHAR(" + finalPk + ", 'YYYY-MM-DD HH24:MI:SS') ";
				} else {
					finalPk = " CONVERT(VARCHAR(21), " + finalPk + ", 120) ";
				}
			}
			builder.append(" '" + pk.getKey() + ":'" + concatDb + finalPk);
			if (result.size() > 1 && i < result.size() - 1) {
				builder.append(concatDb + "';'" + concatDb);
			}
			i++;
		}

		return builder.toString();
	}

	public Set<String> readWhitelistFromConsole() throws FileNotFoundException {
		File folder = new File(getBaseFolder(), WHITELIST_FOLDER);
		File whiteList = new File(folder, WHITELIST_FILE);
		Set<String> entities = new HashSet<>();

		try (Scanner scanner = new Scanner(whiteList)) {
			while (scanner.hasNextLine()) {
				entities.add(scanner.nextLine());
			}
		}

		return entities;
	}

	public File getBaseFolder() {
		String path = null;
		try {
			// queryParameterOnTsipar rethrows database errors, so they are caught here. A missing
			// parameter returns null texto and also falls back to the repository folder.
			path = queryParameterBaseFolder();
		} catch (Exception e) {
			// Falha ao consultar o parametro: segue com a pasta base padrao.
			logger.log(Level.WARNING, "Erro ao consultar parametro FREPBASEFOLDER no banco de dados. Prosseguindo para utilizar SWRepositoryUtils.", e);
		}
		if (path != null) {
			return new File(path);
		}
		return SWRepositoryUtils.getBaseFolder();
	}

	/**
	 * Operacao para salvar (merge) o log de persistencia de uma entidade.
	 *
	 * @param entity    nome da entidade.
	 * @param logRecord registro com a chave primaria e o evento.
	 * @param jdbc      conexao a ser utilizada.
	 */
	public void saveLogs(String entity, LogRecord logRecord, JdbcWrapper jdbc) {
		// The session belongs to the caller: only the statement resources are released here, never
		// the JdbcWrapper.
		NativeSql nativeSql = null;
		try {
			nativeSql = new NativeSql(jdbc);

			nativeSql.resetSqlBuf();
			nativeSql.appendSql(NativeSql.loadSQLFromResource(this.getClass(), "queryMergePersistenceLogs.sql"));

			// The SQL resource holds blocks for both databases. The block for the connected one is
			// uncommented and the other one removed.
			if (InspetorUtils.isOracleDb()) {
				nativeSql.removeSQLComment("ORACLE");
				nativeSql.removeSQLBlock("SQLSERVER");
			} else {
				nativeSql.removeSQLComment("SQLSERVER");
				nativeSql.removeSQLBlock("ORACLE");
			}

			nativeSql.setNamedParameter(ENTIDADE, entity);
			nativeSql.setNamedParameter(PK.toUpperCase(), logRecord.getPrimaryKey());
			nativeSql.setNamedParameter(EVENTO, logRecord.getEvent().name());

			nativeSql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
		}
	}

	/**
	 * Devolve um PersistenceLogDTO contendo uma lista de registros de logs.
	 *
	 * @param logFinder os parametros para busca de logs.
	 * @return PersistenceLogDTO contendo uma lista de registros de logs.
	 */
	public PersistenceLogDTO findLogs(LogFinderDTO logFinder) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		int totalPages = -1;
		List<LogEntryDTO> logs = new ArrayList<>();

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			StringBuilder query = new StringBuilder();
			setUpQuery(query, nativeSql, logFinder);

			result = nativeSql.executeQuery();
			boolean gotTotalPages = false;
			while (result.next()) {
				// TOTAL_PAGES is the same on every row of the page, so only the first row is read.
				// totalPages stays -1 when the page is empty or the query fails.
				if (!gotTotalPages) {
					totalPages = (int) Math.ceil(result.getDouble("TOTAL_PAGES"));
					gotTotalPages = true;
				}
				logs.add(buildLogDTO(result));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return PersistenceLogDTO.builder()
				.registros(logs)
				.totalPaginas(totalPages)
				.build();
	}

	/**
	 * Verifica se uma entidade esta na whitelist. Entidades com prefixo AD_ sao sempre aceitas.
	 *
	 * @param entityName nome da entidade.
	 * @return se sim ou nao.
	 */
	public boolean isEntityOnWhiteList(String entityName) {
		// The AD_ prefix check ignores case, but the whitelist lookup is case-sensitive.
		if (entityName.toUpperCase().startsWith("AD_")) {
			return true;
		}
		return whiteList.contains(entityName);
	}

	/**
	 * Deleta os logs mais antigos que a quantidade de dias do parametro de idade maxima (padrao 3 dias).
	 */
	public void deleteLogs() {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		try {
			String hourPicker;

			if (InspetorUtils.isOracleDb()) {
				hourPicker = "SYSDATE";
			} else {
				hourPicker = "GETDATE()";
			}

			BigDecimal totalDays = (BigDecimal) MGECoreParameter.getParameter("br.com.meldaria.log.taboper.maxage");
			// Subtracting an integer from SYSDATE or GETDATE() subtracts days on both databases.
			// The parameter's fraction is dropped by toBigInteger, so 2.9 becomes 2. Without the
			// parameter the cutoff is 3 days.
			String deleteScript = "DELETE FROM TGLATS WHERE DTALTER < (" + hourPicker + " -" + ((totalDays == null) ? "3" : totalDays.toBigInteger()) + ")";

			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();
			nativeSql.appendSql(deleteScript);
			nativeSql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Método responsavel por adicionar parametros ao sql.
	 *
	 * @param query     StringBuilder.
	 * @param nativeSql {@link NativeSql}.
	 * @param logFinder os parametros para busca de logs.
	 * @throws Exception Exceção
	 */
	private void setUpQuery(StringBuilder query, NativeSql nativeSql, LogFinderDTO logFinder) throws Exception {
		query.append(NativeSql.loadSQLFromResource(this.getClass(), "selectFromTGLATS.sql"));
		query.append(buildInClause(logFinder.getEntidades()));

		// Page size is capped at MAX_ROWS (200). A request for 500 returns at most 200 rows.
		Integer maxRows = logFinder.getSize() <= MAX_ROWS ? logFinder.getSize() : MAX_ROWS;
		nativeSql.appendSql(paginateQuery(query.toString(), logFinder.getPage(), maxRows, DTALTER));
		// Passed as a double so the page count is computed in SQL with a fractional division,
		// which the ceil above then rounds up.
		nativeSql.setNamedParameter("TOTAL_ITENS_PER_PAGE_DOUBLE", (double) maxRows);
		// A null date is still bound, so the named parameter always exists in the query.
		nativeSql.setNamedParameter(DTALTER, logFinder.getDhAlter() != null ? new Timestamp(logFinder.getDhAlter().getTime()) : null);
	}

	/**
	 * Injeta na query a paginação dada de acordo com o banco de dados conectado.
	 *
	 * @param sql      consulta a ser modificada.
	 * @param page     valor da página.
	 * @param size     a quantidade de registros por página.
	 * @param orderBy  a ordenação da página.
	 * @return a query modificada.
	 * @throws MGEModelException Exceção
	 */
	private String paginateQuery(String sql, int page, int size, String orderBy) throws MGEModelException {
		return paginateQuery(sql, page, size, orderBy, "TGLATS");
	}

	/**
	 * Injeta na query a paginação dada de acordo com o banco de dados conectado.
	 *
	 * @param sql      consulta a ser modificada.
	 * @param page     valor da página.
	 * @param size     a quantidade de registros por página.
	 * @param orderBy  a ordenação da página.
	 * @param mainTable o nome da tabela principal no FROM.
	 * @return a query modificada.
	 * @throws MGEModelException Exceção
	 */
	private String paginateQuery(String sql, int page, int size, String orderBy, String mainTable) throws MGEModelException {
		if (InspetorUtils.isOracleDb()) {
			sql = injectOrderBy(sql, orderBy);
			sql = injectPaginationOrcl(sql, page, size);
		} else {
			sql = injectPaginationMSSql(sql, orderBy, page, size, mainTable);
		}
		return sql;
	}

	/**
	 * Injeta ORDER BY na query.
	 *
	 * @param sqlCommand consulta a ser modificada.
	 * @param orderBy    a coluna a ser ordenada.
	 * @return a query modificada.
	 */
	private String injectOrderBy(String sqlCommand, String orderBy) {
		if (!StringUtils.isEmpty(orderBy)) {
			sqlCommand = new StringBuffer(sqlCommand).append(" ORDER BY ").append(orderBy).toString();
		}
		return sqlCommand;
	}

	/**
	 * Injeta a paginacao necessaria na query Oracle.
	 *
	 * @param sqlCommand   a initial sql command to be on pagination process
	 * @param pageOffset   an offset of query
	 * @param pageSize     the page size
	 * @return a new sql command based on <code>sqlCommand<code> already injected by pagination statements
	 */
	private String injectPaginationOrcl(String sqlCommand, int pageOffset, int pageSize) {
		StringBuffer buf = new StringBuffer(sqlCommand);
		// Page is zero-based and becomes a row offset. For page 2 with size 50 the offset is 100,
		// the inner query keeps ROWNUM < 151 and the outer keeps NUM__ >= 101, giving rows 101 to
		// 150. ROWNUM is applied after the ORDER BY already appended by injectOrderBy, so the
		// slice follows that order.
		int offset = (pageOffset * pageSize);

		buf.insert(0, "SELECT * FROM (SELECT d.*, ROWNUM AS NUM__ FROM (");
		buf.append(") d WHERE ROWNUM < (").append(offset + pageSize + 1).append(") ");
		buf.append(") d WHERE NUM__ >= (").append(offset + 1).append(") ");

		return buf.toString();
	}

	/**
	 * Injeta a paginacao necessaria na query MSSQL.
	 *
	 * @param sqlCommand   um comando sql inicial para estar em processo de paginacao.
	 * @param orderBy      a ordenacao da query.
	 * @param pageOffset   offset da query.
	 * @param pageSize     o tamanho das paginas.
	 * @param mainTable    o nome da table principa no FROM.
	 * @return um novo comando sql com base na <code>sqlCommand<code> já injetada pelo segmento de paginacao.
	 */
	private String injectPaginationMSSql(String sqlCommand, String orderBy, int pageOffset, int pageSize, String mainTable) {
		StringBuffer buf = new StringBuffer(sqlCommand);
		// Same window as the Oracle version: page 2, size 50 gives NUM__ from 101 up to but not
		// including 151.
		int offset = (pageOffset * pageSize);

		StringBuffer sqlFirstPart = new StringBuffer("SELECT * FROM (SELECT ");
		sqlFirstPart.append(mainTable);
		sqlFirstPart.append(".*, ROW_NUMBER() OVER ( ORDER BY ");

		// ROW_NUMBER() requires an ORDER BY, so "( SELECT NULL )" fills it when no order is given.
		// Row order is then not fixed between calls.
		if (StringUtils.isEmpty(orderBy)) {
			sqlFirstPart.append(" ( SELECT NULL ) ");
		} else {
			sqlFirstPart.append(orderBy);
		}

		sqlFirstPart.append(") AS NUM__ FROM (");

		buf.insert(0, sqlFirstPart);
		// The derived table is aliased with mainTable so that the "mainTable.*" written into the
		// outer select resolves against it.
		buf.append(") AS ");
		buf.append(mainTable);
		buf.append(" ) AS f ");

		buf.append(" WHERE NUM__ >= ").append(offset + 1);
		buf.append(" AND NUM__ < ").append(offset + pageSize + 1);
		buf.append(" ORDER BY NUM__ ");

		return buf.toString();
	}

	/**
	 * Constroi o objeto DTO a ser consumido pela UI
	 *
	 * @param result O ResultSet do acesso a base de dados
	 * @return o LogEntryDTO do registro atual
	 * @throws JsonSyntaxException
	 * @throws SQLException
	 */
	private LogEntryDTO buildLogDTO(ResultSet result) throws JsonSyntaxException, SQLException {
		Timestamp dtAlter = result.getTimestamp(DTALTER);
		String entity = result.getString(ENTIDADE);
		PersistenceEventTypeEnum event = PersistenceEventTypeEnum.valueOf(result.getString(EVENTO));

		try {
			// Rows written in the older JSON layout hold a "pk" array. Any value that is not such
			// JSON throws here, and reading falls through to the "column:value" parser below.
			JsonObject pkLegacy = JsonUtils.convertStringToJsonObject(result.getString(PK.toUpperCase()));
			if (!pkLegacy.isJsonNull() && !pkLegacy.get(PK).isJsonNull()) {
			    return getPkLegacyFormat(pkLegacy, dtAlter, entity, event);
		    }
		} catch (Exception ignore) {
			//Skipar, pois nao eh formato legado
		}

		Map<String, Object> pk = getPk(result.getString(PK.toUpperCase()), Boolean.TRUE);
		List<LogEntryPkDTO> entries = pk.entrySet()
				.stream()
				.map(entry -> LogEntryPkDTO.builder()
						.nomeColumnPk(entry.getKey()).valorPk(entry.getValue()).build()
				).collect(Collectors.toList());
		return LogEntryDTO.builder()
				.dtAlter(dtAlter)
				.entidade(entity)
				.evento(event)
				.pk(entries)
				.build();

	}

	/**
	 * Le todas as pks no formato legado
	 *
	 * @param pkLegacy O JSON com o formato legado
	 * @param dtAlter A data de alteracao
	 * @param entity A entidade onde ocorreu o evento
	 * @param event O evento
	 * @return o LogEntryDTO com as pks lidas
	 */
	public LogEntryDTO getPkLegacyFormat(JsonObject pkLegacy, Timestamp dtAlter, String entity, PersistenceEventTypeEnum event) {
		List<LogEntryPkDTO> entries = new ArrayList<>();
		pkLegacy.getAsJsonArray(PK).forEach(element -> {
			JsonObject body = element.getAsJsonObject();
			LogEntryPkDTO logPk = new LogEntryPkDTO();
			logPk.setNomeColumnPk(body.get("nomeColumnPk").getAsString());
			if (body.get("valorPk").isJsonPrimitive()) {
				JsonPrimitive primitive = body.getAsJsonPrimitive("valorPk");
				if (primitive.isString()) {
					try {
						logPk.setValorPk(isDate(primitive.getAsString()) ? dateToRFC(stringToDate(primitive.getAsString())) : primitive.getAsString());
					} catch (ParseException e) {
					}
				} else if (primitive.isBoolean()) {
					logPk.setValorPk(primitive.getAsBoolean());
				} else if (primitive.isNumber()) {
					// Numeric values are read as long.
					logPk.setValorPk(primitive.getAsLong());
				} else {
					logPk.setValorPk(primitive.getAsJsonObject());
				}
			} else {
				JsonObject obj = body.getAsJsonObject("valorPk");
				// For an object value, each entry overwrites the previous one, so only the last
				// value is kept.
				for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
					logPk.setValorPk(entry.getValue());
				}
			}
			entries.add(logPk);
		});
		return LogEntryDTO.builder()
				.dtAlter(dtAlter)
				.entidade(entity)
				.evento(event)
				.pk(entries)
				.build();
	}

	/**
	 * Converte uma String em Date, tentando os formatos suportados
	 *
	 * @param date A String com a data
	 * @return A data convertida
	 * @throws ParseException
	 */
	public Date stringToDate(String date) throws ParseException {
		// The formats are tried in order. If none matches, the last attempt throws the unchecked
		// DateTimeParseException, not ParseException.
		try {
            SimpleDateFormat defaultPattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return defaultPattern.parse(date);
		} catch (ParseException e) {
			try {
                SimpleDateFormat usPattern = new SimpleDateFormat("MMM dd, yyyy, HH:mm:ss a", Locale.US);
                return usPattern.parse(date);
			} catch (ParseException e2) {
				return Date.from(ZonedDateTime.parse(date, DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz uuuu").withLocale(Locale.US))
						.toInstant());
			}
		}
	}

	/**
	 * Constroi um map com as PKs e valores no formato pk-valor
	 *
	 * @param pkColumn as PKs no formato coluna1:valor1;coluna2:valor2
	 * @param returnRFCDate se datas devem ser devolvidas como String RFC em vez de Date
	 * @return o map de coluna para valor
	 */
	public Map<String, Object> getPk(String pkColumn, boolean returnRFCDate) {
		// LinkedHashMap keeps the stored column order, which buildPkAsIsInLogTable depends on to
		// rebuild the text in the same sequence.
		Map<String, Object> keys = new LinkedHashMap<>();
        // Each segment is split at its first ':' only, so values may contain colons, as time
        // values do. Every segment must contain a ':'; without one, substring(0, -1) throws.
        // "CODEMP:1;NOME:ABC" yields {CODEMP=1L, NOME="ABC"}.
        for (String pk : pkColumn.split(";")) {
			String key = pk.substring(0, pk.indexOf(":"));
			String rawValue = pk.substring(pk.indexOf(":") + 1);
			Object finalValue = rawValue;
			if (isDate(rawValue)) {
				try {
					if (returnRFCDate) {
						finalValue = dateToRFC(stringToDate(rawValue));
					} else {
					    finalValue = stringToDate(rawValue);
                    }
				} catch (ParseException ignored) {}
			} else {
				try {
					// Values that are neither dates nor whole numbers stay as strings. A value
					// beyond the long range also stays a string.
					finalValue = Long.parseLong(rawValue);
                } catch (NumberFormatException ignored) {
					//Skip cast para long, nao eh numero
				}
			}
			keys.put(key, finalValue);
		}
		return keys;
	}

    /**
     * The date is formatted without a zone, in the JVM default time zone.
     */
    private String dateToRFC(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return formatter.format(date);
    }

    /**
	 * Test se uma determina String eh uma data
	 *
	 * @param value A String a ser testada
	 * @return Se sim ou nao
	 */
	private boolean isDate(String value) {
		// The three patterns correspond to the three formats accepted by stringToDate. find()
		// accepts a match anywhere in the value, not only the whole string.
		Pattern defaultSql = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
		Pattern defaultDate = Pattern.compile("([A-Za-z0-9]+( [A-Za-z0-9]+)+):[A-Za-z0-9]+:([A-Za-z0-9]+( [A-Za-z0-9]+)+)", Pattern.CASE_INSENSITIVE);
		Pattern lastPattern = Pattern.compile("[A-Za-z0-9]+ [0-9]+, [0-9]+, ([A-Za-z0-9]+(:[A-Za-z0-9]+)+) [A-Za-z0-9]+", Pattern.CASE_INSENSITIVE);
		return defaultSql.matcher(value).find() || defaultDate.matcher(value).find() || lastPattern.matcher(value).find();
	}

	/**
	 * Constroi uma clausula IN a partir de uma lista de nomes de entidades objetos DTO.
	 *
	 * @param entities uma lista de todas as entidades.
	 * @return uma clausula IN no formato ENTIDADE IN ('ENTIDADE1', 'ENTIDADE2'...)
	 */
	private String buildInClause(List<EntityDTO> entities) {
		return SQLUtils.buildINClauseByValuesWithQuotes(ENTIDADE, entities.stream().map(entity -> entity.getNome()).collect(Collectors.toList()));
	}

	public int countTotalItems(String entity, Timestamp dtalter) throws Exception {
		String query = NativeSql.loadSQLFromResource(this.getClass(), "countFromTGLATS.sql");
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		int total = 0;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql(query);

			nativeSql.setNamedParameter(ENTIDADE, entity);
			nativeSql.setNamedParameter(DTALTER, dtalter);

			ResultSet result = nativeSql.executeQuery();
			while (result.next()) {
				// Returns 0 when the count query yields no row or fails.
				total = result.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return total;
	}

	public List<TriggerEntityDTO> getCurrentTriggers() {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		List<TriggerEntityDTO> triggerEntityDTOS = new ArrayList<>();

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql("SELECT NOMETRIGGER, ENTIDADE FROM TGLTRG");
			ResultSet result = nativeSql.executeQuery();
			while (result.next()) {
				triggerEntityDTOS.add(
						TriggerEntityDTO.builder().triggerName(result.getString("NOMETRIGGER")).entityName(result.getString("ENTIDADE")).build());
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao buscar dados na tabela 'TGLTRG'.", e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return triggerEntityDTOS;
	}


	/**
	 * Returns false on any failure, which is logged rather than thrown.
	 */
	public boolean dropTrigger(String triggerName) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		boolean success = false;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql("DROP TRIGGER " + triggerName);
			nativeSql.executeUpdate();
			success = true;
		} catch (Exception e) {
			logger.log(Level.WARNING, String.format("Erro ao droppar trigger '%s'.", triggerName), e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return success;
	}


	public boolean clearTriggerTable(List<String> triggersName) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		boolean success = false;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			// Deletes only the listed trigger names. Success reports that the statement ran, not
			// how many rows were removed.
			nativeSql.appendSql("DELETE FROM TGLTRG WHERE " + SQLUtils.buildINClauseByValuesWithQuotes("NOMETRIGGER", triggersName));
			nativeSql.executeUpdate();
			success = true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao limpar tabela 'TGLTRG'.", e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return success;
	}

	public List<String> getTriggersByName(List<String> triggersName) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		List<String> triggers = new ArrayList<>();

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.resetSqlBuf();
			nativeSql.appendSql(NativeSql.loadSQLFromResource(this.getClass(), "selectTriggers.sql"));

			if (InspetorUtils.isOracleDb()) {
				nativeSql.removeSQLComment("ORACLE");
				nativeSql.removeSQLBlock("SQLSERVER");
			} else {
				nativeSql.removeSQLComment("SQLSERVER");
				nativeSql.removeSQLBlock("ORACLE");
			}

			// The IN clause is appended right after the loaded SQL, so that SQL must end where a
			// condition is expected. The column name differs per database.
			nativeSql.appendSql(SQLUtils.buildINClauseByValuesWithQuotes(InspetorUtils.isOracleDb() ? "TRIGGER_NAME" : "SO.NAME", triggersName));
			ResultSet result = nativeSql.executeQuery();
			while (result.next()) {
				triggers.add(result.getString("TRIGGER_NAME"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return triggers;
	}

	public List<LogRecord> getLogRecordsFromTemporaryTable() {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		List<LogRecord> logRecords = new ArrayList<>();


		try {
			boolean isSqlServer = !InspetorUtils.isOracleDb();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql("SELECT NOMETAB , PK ,EVENTO, MAX(DTALTER) AS DTALTER " + (isSqlServer ? ",TRANSACTIONID" : ""));
			nativeSql.appendSql(" FROM TEMP_TGLATS");
			// On SQL Server only rows of the current transaction are read. On Oracle every row in
			// TEMP_TGLATS is returned and transactionId is null.
			if (isSqlServer) {
				nativeSql.appendSql(" WHERE TRANSACTIONID = CURRENT_TRANSACTION_ID() ");
			}
			// Grouping merges repeated events for the same table, key and event, keeping the
			// latest DTALTER.
			nativeSql.appendSql(" GROUP BY NOMETAB , PK ,EVENTO " + (isSqlServer ? ",TRANSACTIONID" : ""));
			ResultSet result = nativeSql.executeQuery();

			while (result.next()) {
				logRecords.add(LogRecord.builder().tableName(result.getString("NOMETAB")).primaryKey(result.getString("PK"))
						.event(PersistenceEventTypeEnum.valueOf(result.getString(EVENTO))).date(result.getTimestamp(DTALTER))
						.transactionId(isSqlServer ? result.getLong("TRANSACTIONID") : null).build());
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao buscar dados da tabela 'TEMP_TGLATS'.", e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return logRecords;
	}


	public String getEntityByTableName(String tableName) {

		// The cache is static, so it is shared by all instances. A table with no entity is stored
		// as null, which looks the same as absent, so it is queried again on every call.
		String entityName = entitiesTableName.get(tableName);
		if (entityName != null) {
			return entityName;
		}

		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql(NativeSql.loadSQLFromResource(this.getClass(), "selectNomeInstancia.sql"));
			nativeSql.setNamedParameter("TABLE_NAME", tableName);
			ResultSet result = nativeSql.executeQuery();

			if (result.next()) {
				entityName = result.getString("NOMEINSTANCIA");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao buscar dados da tabela 'TDDINS'.", e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		entitiesTableName.put(tableName, entityName);
		return entityName;

	}

	public void deleteFromTempTglatsByTransactionId(Long transactionId, JdbcWrapper jdbc) {
		NativeSql nativeSql = null;

		try {
			// Runs on the caller's connection and leaves it open, like saveLogs.
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql("DELETE FROM TEMP_TGLATS WHERE TRANSACTIONID = :TXID");
			nativeSql.setNamedParameter("TXID", transactionId);

			nativeSql.executeUpdate();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao limpar tabela 'TEMP_TGLATS'.", e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
		}
	}

	/**
	 * Returns 0 when there is no row or the query fails.
	 */
	public Long countLogRecordsFromTemporaryTableSqlServer(String currentTxId) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		long total = 0;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql("SELECT COUNT(1) FROM TEMP_TGLATS WHERE TRANSACTIONID = :TXID");
			nativeSql.setNamedParameter("TXID", currentTxId);
			ResultSet resultSet = nativeSql.executeQuery();

			if (resultSet.next()) {
				total = resultSet.getLong(1);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro buscar id da transacao atual.", e);
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return total;
	}

	public boolean queryParameterLogtaboper() {
		return queryParameterOnTsipar("LOGTABOPER").logico;
	}

	public String queryParameterBaseFolder() {
		return queryParameterOnTsipar("FREPBASEFOLDER").texto;
	}

	/**
	 * Returns logico false and texto null when the key has no row. Unlike the other readers here,
	 * a database failure is rethrown as IllegalStateException.
	 */
	public Parameter queryParameterOnTsipar(String parameterName) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		Parameter parameter = new Parameter();

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();

			nativeSql.appendSql("SELECT LOGICO, TEXTO FROM TSIPAR WHERE CHAVE = :PARAMETER");
			nativeSql.setNamedParameter("PARAMETER", parameterName);
			ResultSet resultSet = nativeSql.executeQuery();

			if (resultSet.next()) {
				// Only "S" counts as true. Any other value, or null, is false.
				parameter.logico = "S".equals(resultSet.getString("LOGICO"));
				parameter.texto = resultSet.getString("TEXTO");
			}
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07874", new IllegalStateException(e));
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return parameter;
	}

	class Parameter {
		public boolean logico;
		public String texto;
	}
}
