/*
 * Static entry points over a PersistenceLogsRepository for persistence logs: queries by date and
 * entity, cleanup, trigger handling and whitelist management. processEvent opens a JapeSession and
 * saves each whitelisted record of a batch to TGLATS in one transaction, collecting the
 * transaction ids it saved. On non-Oracle databases it then deletes those ids from TEMP_TGLATS in
 * a second transaction. The whitelist is fetched from the console over HTTP, written to a CSV file
 * one entity per line, verified, and later loaded into the repository's in-memory set. The enabled
 * flag is cached in a static field that reloadParameters can overwrite.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.exception.EnablePersistenceLogsParamException;
import br.com.meldaria.modelcore.gateway.exception.EntidadeNotNullException;
import br.com.meldaria.modelcore.gateway.exception.RequestMustBeThroughGatewayException;
import br.com.meldaria.modelcore.gateway.exception.WhitelistMissingDataException;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogFinderDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogRecordTX;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.PersistenceLogDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.TriggerEntityDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.WhitelistLogsDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.WhitelistLogsResponseDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.repository.PersistenceLogsRepository;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.GatewayHelper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PersistenceLogsHelper {
	private static final Logger logger = Logger.getLogger(PersistenceLogsHelper.class.getName());

	private static PersistenceLogsRepository repository = new PersistenceLogsRepository();
	/**
	 * Cache of the LOGTABOPER parameter; null means not yet loaded. It is filled by
	 * isPersistenceLogsEnabled or set directly by reloadParameters.
	 */
	private static Boolean isPersistenceLogsEnabled;

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT_DB = "yyyy-MM-dd HH:mm:ss";

	public static final String ASYNC_TASK_ID = "PersistenceLogs";

	/**
	 * A finder with a null or empty entity list is rejected before any query, registering
	 * CORE_E07535.
	 */
	public static PersistenceLogDTO findLogsByDateAndEntities(LogFinderDTO logFinder) throws EntidadeNotNullException {
		if (logFinder.getEntidades() == null || logFinder.getEntidades().isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07535", new EntidadeNotNullException());
		}

		return repository.findLogs(logFinder);
	}

	public static void cleanLogs() {
		repository.deleteLogs();
	}

	public static void processEvent(LogRecordTX records) {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// Holds the transaction ids of records actually saved. Being a set, several records
			// from one transaction yield one id and one later delete.
			Set<Long> persistedLogs = new HashSet<>();

			saveLogs(hnd, records, persistedLogs);

			// On SQL Server the records come from TEMP_TGLATS; remove the ones already persisted
			if (isSqlServer()) {
				// Runs only after saveLogs, so only transaction ids whose save succeeded are
				// removed from the temp table.
				cleanTempTglatsSqlServer(hnd, persistedLogs);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao armazenar logs de persistencia na 'TGLATS'.", e);
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}

	private static boolean isSqlServer() {
		boolean isSqlServer = false;

		try {
			// Any database that is not Oracle counts as SQL Server here; if the check throws,
			// false is returned and the TEMP_TGLATS cleanup is skipped.
			isSqlServer = !InspetorUtils.isOracleDb();
		} catch (MGEModelException e) {
			logger.warning("Nao foi possivel capturar o tipo de banco de dados.");
		}

		return isSqlServer;
	}

	private static void cleanTempTglatsSqlServer(JapeSession.SessionHandle hnd, Set<Long> persistedLogs) throws Exception {
		// All deletes run inside one transaction. The first failure is logged and thrown out of
		// the lambda as a registered CanceledTransactionException (CORE_E07909), which ends the
		// loop.
		hnd.execWithTX(() -> {
			EntityFacade dwfEntityFacade = null;
			JdbcWrapper jdbc = null;

			try {
				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();

				for (Long transactionId : persistedLogs) {
					repository.deleteFromTempTglatsByTransactionId(transactionId, jdbc);
				}

			} catch (Exception e) {
				logger.log(Level.WARNING, "Erro ao excluir Logs da tabela 'TEMP_TGLATS'.", e);
				throw SKError.registry(TSLevel.ERROR, "CORE_E07909", new JapeSession.CanceledTransactionException());
			} finally {
				if (jdbc != null) {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	}

	private static void saveLogs(JapeSession.SessionHandle hnd, LogRecordTX records, Set<Long> persistedLogs) throws Exception {
		hnd.execWithTX(() -> {
			EntityFacade dwfEntityFacade = null;
			JdbcWrapper jdbc = null;

			try {
				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();

				// The forEach lambda needs an effectively final reference, so jdbc is copied here.
				JdbcWrapper finalJdbc = jdbc;
				records.getLogRecords().forEach((logRecord) -> {
					String entityName = repository.getEntityByTableName(logRecord.getTableName());

					// A record is saved only when its table maps to an entity and that entity is
					// on the whitelist. Otherwise it is skipped silently and its transaction id is
					// not recorded.
					if (entityName != null && repository.isEntityOnWhiteList(entityName)) {
						try {
							repository.saveLogs(entityName, logRecord, finalJdbc);
							persistedLogs.add(logRecord.getTransactionId());
						} catch (Exception e1) {
							logger.log(Level.WARNING, "Erro ao salvar logs na tabela 'TGLATS'.", e1);
						}
					}
				});

			} catch (Exception e) {
				logger.log(Level.WARNING, "Erro ao salvar logs na tabela 'TGLATS'.", e);
			} finally {
				if (jdbc != null) {
					JdbcWrapper.closeSession(jdbc);
				}
			}

		});
	}

	public static WhitelistLogsResponseDTO getWhitelistFromConsole() throws HttpConectionException {
		// GET /whitelist with an empty parameter list; Gson maps the response body onto the DTO.
		ConsoleConnection.HttpResponse response = ConsoleConnection.doGet("/whitelist", new ArrayList<>(), 0);
		return new Gson().fromJson(response.getResponseBody(), WhitelistLogsResponseDTO.class);
	}

	public static void buildWhitelistFile(WhitelistLogsResponseDTO whitelistResponseDTO) throws IOException, WhitelistMissingDataException, IOException {
		File folder = new File(SWRepositoryUtils.getBaseFolder(), "de30db8e-7856-4dcc-bf57-eba140f0f548/");
		File destino = new File(folder.getPath(), "e3c6beedeb76.csv");

		// createDirectories also creates any missing parent folders.
		if (!folder.exists()) {
			Files.createDirectories(folder.toPath());
		}

		// The whole CSV is built in memory first, so the file is opened only after every entity
		// name has been written.
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		PersistenceLogsHelper.setEntitiesOnOutputStream(whitelistResponseDTO, byteArrayOutput);

		OutputStream outputStream = new FileOutputStream(destino);

		// Hand-written try-with-resources. If writing fails, an error from close is added as
		// suppressed to the original. If writing succeeds, an error from close propagates.
		Throwable e = null;
		try {
			byteArrayOutput.writeTo(outputStream);
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (outputStream != null) {
				if (e != null) {
					try {
						outputStream.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					outputStream.close();
				}
			}
		}

		// Runs only after the stream is closed, so the check sees the complete file.
		checkWhitelistFileIntegrity(whitelistResponseDTO);
	}

	public static void updateWhitelistMemorySet() {
		repository.readCsvAndUpdateSet();
	}

	private static void setEntitiesOnOutputStream(WhitelistLogsResponseDTO whitelistResponseDTO, ByteArrayOutputStream byteArrayOutput) throws IOException {
		for (WhitelistLogsDTO whitelist : whitelistResponseDTO.getEntities()) {
			// One entity per line, each ending in a newline; entities A and B give "A\nB\n".
			String entity = whitelist.getEntity() + "\n";
			byteArrayOutput.write(entity.getBytes());
		}

		// Closing a ByteArrayOutputStream has no effect, so the buffer is still readable by
		// writeTo.
		byteArrayOutput.close();
	}

	private static void checkWhitelistFileIntegrity(WhitelistLogsResponseDTO whiteListDto) throws WhitelistMissingDataException {
		Set<String> entities = new HashSet<>();
		try {
			entities = repository.readWhitelistFromConsole();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Passes when every name in the repository's set appears in the response; extra names in
		// the response do not fail it.
		boolean containsAll = whiteListDto.getEntities().stream().map(WhitelistLogsDTO::getEntity).collect(Collectors.toList()).containsAll(entities);

		if (!containsAll) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07536", new WhitelistMissingDataException());
		}
	}

	public static void validateRequest() throws RequestMustBeThroughGatewayException, EnablePersistenceLogsParamException {

		boolean isLogEnabled = false;

		try {
			isLogEnabled = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.log.taboper");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Erro ao tentar capturar o parametro 'LOGTABOPER'.");
			e.printStackTrace();
		}

		String token = ServiceContext.getCurrent().getHttpRequest().getHeader("token");

		// The parameter is checked first: with it off and no token, CORE_E07537 is thrown, not
		// CORE_E07538. A parameter read error leaves it false.
		if (!isLogEnabled || token == null) {
			if (!isLogEnabled) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07537", new EnablePersistenceLogsParamException());
			}
			throw SKError.registry(TSLevel.ERROR, "CORE_E07538", new RequestMustBeThroughGatewayException());
		}

		// Reached only with the parameter on and a token header present.
		new GatewayHelper().verifyToken(token);
	}

	public static String getPkFormatForExistsSqlClause(String entity) throws MGEModelException {
		return repository.getPkFormatForQueryUsage(entity);
	}

	public static int countTotalItemsByEntityAndDate(String entity, Date dtalter) throws Exception {
		// A null date is passed on as a null Timestamp rather than being rejected.
		return repository.countTotalItems(entity, dtalter != null ? new Timestamp(dtalter.getTime()) : null);
	}

	public static int getTotalEntitiesOnWhitelist() {
		// Counts the repository's current in-memory whitelist, as last loaded by
		// updateWhitelistMemorySet.
		return repository.whiteList.size();
	}

	public static List<TriggerEntityDTO> getCurrentTriggers() {
		return repository.getCurrentTriggers();
	}

	public static boolean dropTrigger(String triggerName) {
		return repository.dropTrigger(triggerName);
	}

	public static boolean clearTriggerTable(List<String> triggersName) {
		// An empty list returns false without calling the repository.
		if (triggersName.isEmpty()) {
			return false;
		}
		return repository.clearTriggerTable(triggersName);
	}

	public static List<String> getTriggersByName(List<String> triggersName) {
		// An empty list returns a new empty list without querying.
		if (triggersName.isEmpty()) {
			return new ArrayList<>();
		}

		return repository.getTriggersByName(triggersName);
	}

	public static LogRecordTX getLogRecordsFromTemporaryTable() {
		return LogRecordTX.builder()
				.logRecords(repository.getLogRecordsFromTemporaryTable())
				.build();
	}

	public static boolean isPersistenceLogsEnabled() {
		// On error, false is returned but nothing is cached, so the next call reads the parameter
		// again.
		if (isPersistenceLogsEnabled == null) {
			try {
				isPersistenceLogsEnabled = queryParameterLogtaboper();
			} catch (Exception ignored) {
				return false;
			}
		}

		return isPersistenceLogsEnabled;
	}

	public static Long countLogRecordsFromTemporaryTableSqlServer(String currentTxId) {
		return repository.countLogRecordsFromTemporaryTableSqlServer(currentTxId);
	}

	public static Set<String> getWhiteList() {
		// Returns the repository's own set reference, so callers see later reloads and any changes
		// they make affect it.
		return repository.whiteList;
	}

	public static void reloadParameters(boolean statusLogtaboper) {
		// Overrides the cache, so later isPersistenceLogsEnabled calls return this value without
		// querying.
		isPersistenceLogsEnabled = statusLogtaboper;
	}

	/**
	 * Queries the repository on every call, bypassing the cached flag.
	 */
	public static boolean queryParameterLogtaboper() {
		return repository.queryParameterLogtaboper();
	}
}
