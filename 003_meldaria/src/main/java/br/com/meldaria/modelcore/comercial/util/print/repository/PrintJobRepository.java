/*
 * Stores print jobs through the entity facade and reads them back with native SQL. save and update
 * write a PrintJob's fields into a "TrabalhoImpressao" value object. They then call
 * syncPrintJobWithVO, so the caller's object ends up holding what the VO holds, including NUJPR.
 * Every finder opens a JdbcWrapper session, queries TSIJPR joined to TSIUSU, and turns each row
 * into a PrintJob with PrintConversionService; in finally it closes the result set and then the
 * session. Any exception from save, update or a finder reaches the caller wrapped in an
 * IllegalStateException.
 */
package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrintServerLocation;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so instances hold no state between calls, and each method gets its own facade or
 * JDBC session.
 */
public class PrintJobRepository {
	public PrintJobRepository() {
		super();
	}

	/**
	 * Inserts a new row with every mapped field except DHULTENV, then copies the stored values
	 * back into printJob. Job status, document type and taste must be non-null: their toString
	 * calls would otherwise fail, and that failure arrives wrapped in IllegalStateException.
	 */
	public void save(PrintJob printJob) {
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO printJobVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("TrabalhoImpressao");
			printJobVO.setProperty("IDGRUPOJOB", printJob.getIdGrupoJob());
			printJobVO.setProperty("DESCRIPTION", printJob.getDescription());
			// Enums are stored as their toString text, and syncPrintJobWithVO reads them back with
			// valueOf. The two must agree, or the sync after the write throws.
			printJobVO.setProperty("JOBSTATUS", printJob.getJobStatus().toString());
			printJobVO.setProperty("MSGERRO", printJob.getMsgStatus());
			printJobVO.setProperty("TIPODOC", printJob.getDocType().toString());
			printJobVO.setProperty("IDDOC", printJob.getIdDoc());
			printJobVO.setProperty("MIMETYPE", printJob.getDocTaste().toString());
			printJobVO.setProperty("FILENAME", printJob.getFileName());
			printJobVO.setProperty("CODUSU", printJob.getUserId());
			printJobVO.setProperty("PRINTERURI", printJob.getPrinterUri());
			printJobVO.setProperty("PRINTSERVERURI", printJob.getPrintServerUri());
			printJobVO.setProperty("ORIGINALPRINTER", printJob.getOriginalPrinter());
			printJobVO.setProperty("COPIES", printJob.getCopies());
			printJobVO.setProperty("NUMTENTATIVAS", new BigDecimal(printJob.getRetryNumber()));
			printJobVO.setProperty("JOBID", printJob.getJobId());

			// createEntity must run before the sync, because NUJPR is read from the VO only after
			// the entity exists.
			entityFacade.createEntity("TrabalhoImpressao", (EntityVO) printJobVO);

			syncPrintJobWithVO(printJob, printJobVO);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Loads the existing entity by printJob's NUJPR, merges a field map into its value object, and
	 * writes the VO back. A null NUJPR, or no matching row, ends in IllegalStateException.
	 */
	public void update(PrintJob printJob) {
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("TrabalhoImpressao",
					printJob.getNujpr());
			DynamicVO printJobVO = (DynamicVO) entity.getValueObject();
			Map<String, Object> map = new HashMap<>();
			map.put("IDGRUPOJOB", printJob.getIdGrupoJob());
			map.put("DESCRIPTION", printJob.getDescription());
			map.put("JOBSTATUS", printJob.getJobStatus().toString());
			map.put("MSGERRO", printJob.getMsgStatus());
			map.put("TIPODOC", printJob.getDocType().toString());
			map.put("IDDOC", printJob.getIdDoc());
			map.put("MIMETYPE", printJob.getDocTaste().toString());
			map.put("FILENAME", printJob.getFileName());
			map.put("CODUSU", printJob.getUserId());
			map.put("PRINTERURI", printJob.getPrinterUri());
			map.put("PRINTSERVERURI", printJob.getPrintServerUri());
			map.put("ORIGINALPRINTER", printJob.getOriginalPrinter());
			map.put("COPIES", printJob.getCopies());
			map.put("NUMTENTATIVAS", new BigDecimal(printJob.getRetryNumber()));

			// JOBID and DHULTENV are added to the map only when present, so a null in printJob
			// leaves the stored value unchanged rather than clearing it.
			if (printJob.getJobId() != null) {
				map.put("JOBID", printJob.getJobId());
			}

			if (printJob.getDhUltEnv() != null) {
				// The last-send date is converted through its millisecond value, so the Timestamp
				// holds the same instant.
				Timestamp timestamp = new Timestamp(printJob.getDhUltEnv().getTime());
				map.put("DHULTENV", timestamp);
			}

			// The map is merged into the VO first, and that VO is then handed to the entity with
			// setValueObject. Skipping the second step would leave the entity unchanged.
			ValueObjectManager.getSingleton().updateValueObject(printJobVO, map);
			entity.setValueObject((EntityVO) printJobVO);
			syncPrintJobWithVO(printJob, printJobVO);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sincroniza um PrintJob com um VO.
	 * 
	 * @param printJob   - PrintJob
	 * @param printJobVO - o VO de print job
	 */
	public void syncPrintJobWithVO(PrintJob printJob, DynamicVO printJobVO) {
		// Copies back every column written by save and update except DHULTENV. If JOBSTATUS,
		// TIPODOC or MIMETYPE is null or not a constant name, valueOf throws and no later field is
		// copied.
		printJob.setNujpr(printJobVO.asBigDecimal("NUJPR"));
		printJob.setJobStatus(PrintJobStatus.valueOf(printJobVO.asString("JOBSTATUS")));
		printJob.setDocType(DocType.valueOf(printJobVO.asString("TIPODOC")));
		printJob.setDocTaste(DocTaste.valueOf(printJobVO.asString("MIMETYPE")));
		printJob.setJobId(printJobVO.asString("JOBID"));

		printJob.setIdGrupoJob(printJobVO.asString("IDGRUPOJOB"));
		printJob.setDescription(printJobVO.asString("DESCRIPTION"));
		printJob.setMsgStatus(printJobVO.asString("MSGERRO"));
		printJob.setIdDoc(printJobVO.asString("IDDOC"));
		printJob.setFileName(printJobVO.asString("FILENAME"));
		printJob.setUserId(printJobVO.asBigDecimal("CODUSU"));
		printJob.setPrinterUri(printJobVO.asString("PRINTERURI"));
		printJob.setPrintServerUri(printJobVO.asString("PRINTSERVERURI"));
		printJob.setOriginalPrinter(printJobVO.asString("ORIGINALPRINTER"));
		printJob.setCopies(printJobVO.asBigDecimal("COPIES"));
		// A null NUMTENTATIVAS becomes zero here, so the retry count is never null after a sync.
		printJob.setRetryNumber(printJobVO.asBigDecimalOrZero("NUMTENTATIVAS").intValue());

	}

	/**
	 * Encontra os jobs de impressão que estão habilitados para serem enfileirados.
	 * 
	 * @param printServer - Servidor de impressão do qual queremos uma listagem ded
	 *                    jobs que podem ser enviados para fila.
	 * @return uma Collection de PrintJob em status passíveis de serem enviados para
	 *         a fila de processamento.
	 */
	public Collection<PrintJob> findEligibleJobsToEnqueue(PrintServerLocation printServer) {
		// Returns the jobs for one print server whose status is in the four literals below. A row
		// whose conversion fails is logged and skipped, and the remaining rows are still returned.
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
			sql.appendSql(
					"P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
			sql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
			// The inner join drops any job whose CODUSU has no TSIUSU row. The same column list
			// and join appear in the other inline queries, so a column change must be repeated in
			// each.
			sql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			// These status strings are literals, so they must match the PrintJobStatus names
			// stored by save and update.
			sql.appendSql(
					"WHERE P.PRINTSERVERURI = :PRINTSERVERURI AND P.JOBSTATUS IN ('PENDENTE','ENFILEIRADO','ENVIANDO','REENFILEIRADO_POR_ERRO')");
			// printServer must be non-null, since its URI is read before the query runs.
			sql.setNamedParameter("PRINTSERVERURI", printServer.getPrintServerUri());
			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				try {
					// Only a ConversionException is caught per row. Any other exception leaves the
					// loop and aborts the whole call.
					job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
					jobs.add(job);
				} catch (ConversionException e) {
					PrintServiceLogger.getInstance()
							.log(new StringBuilder(
									"O trabalho de impressão não pode ser enfileirado pois não foi possível recuperar seus dados. Detalhes: ")
									.append(job).toString(),
									e);
					// Se não conseguir converter o objeto, o mesmo não será enfileirado.
				}
			}
			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// The result set is closed before its session. Both calls also run when setup failed
			// and the variables are still null.
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Encontra todos os documentos que estão em estado de processamento e no
	 * web-service e necessitam de atualização.
	 * 
	 * @param codusu - o usuário para o qual deveremos filtrar
	 * @return uma Collection de PrintJob em status passíveis de serem atualizados
	 */
	public Collection<PrintJob> findJobsToUpdateStatus(BigDecimal codusu) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			List<PrintJobStatus> processingStatus = PrintJobStatus.getProcessingStatus();
			// The enum constants are turned into their toString text, because the IN clause
			// compares against the stored strings.
			List<String> status = new ArrayList<>();
			for (PrintJobStatus printJobStatus : processingStatus) {
				status.add(printJobStatus.toString());
			}
			// The clause text built here is placed straight after WHERE, so it must form a
			// complete condition on its own.
			String inClause = SQLUtils.buildINClauseByValues("P.JOBSTATUS", status, 1000, true);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
			sql.appendSql(
					"P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
			sql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
			sql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			sql.appendSql("WHERE ");
			sql.appendSql(inClause);
			// No user filter is added when codusu is null, and 0 also matches every user through
			// the "0 = :CODUSU" branch. For example, codusu 0 returns all users' processing jobs,
			// while codusu 15 returns only rows with CODUSU 15.
			if (codusu != null) {
				sql.appendSql(" AND (0 = :CODUSU OR P.CODUSU = :CODUSU)");
				sql.setNamedParameter("CODUSU", codusu);
			}
			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				// Unlike findEligibleJobsToEnqueue, a conversion failure here is not caught per
				// row, so one bad row makes the whole call throw.
				job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
				jobs.add(job);
			}
			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * encontra todos os documentos que estão sem localização registrada.
	 * 
	 * @param codUsuLogado - o usuário para o qual deveremos filtrar
	 * 
	 * @return uma Collection de PrintJob em status passíveis de serem atualizados
	 */
	public Collection<PrintJob> findJobsWithoutPrinterLocation(BigDecimal codUsuLogado) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			// The SQL text is loaded from a resource resolved against this class, and its named
			// parameter must be CODUSU to match the binding below.
			sql.loadSql(getClass(), "queFindJobsWithoutPrinterLocation.sql");
			// codUsuLogado is bound as given. What a null or zero value selects depends on the
			// loaded SQL.
			sql.setNamedParameter("CODUSU", codUsuLogado);

			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
				jobs.add(job);
			}

			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Encontra jobs de impressão pendentes em uma impressora específica.
	 * 
	 * @param codUsuLogado - o código do usuário logado, para evitar misturar
	 *                     impressões de vários usuários diferentes
	 * @param printerName  - o nome da impressora em que estamos interessados
	 * @param docType      - o tipo de documento
	 * @param transactionId- o id de transação
	 * @return uma lista de print jobs pendentes
	 */
	public Collection<PrintJob> findPendingPrintJobs(BigDecimal codUsuLogado, String printerName, DocType docType,
			String transactionId) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.loadSql(getClass(), "queFindPendingPrintJobsByPrinterNameAndDoctypeAndTransactionId.sql");
			sql.setNamedParameter("CODUSU", codUsuLogado);
			sql.setNamedParameter("ORIGINALPRINTER", printerName);
			// docType must be non-null, since its toString is bound as TIPODOC.
			sql.setNamedParameter("TIPODOC", docType.toString());
			sql.setNamedParameter("IDGRUPOJOB", transactionId);

			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
				jobs.add(job);
			}

			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Encontra jobs de impressão pendentes em uma impressora específica.
	 * 
	 * @param codUsuLogado - o código do usuário logado, para evitar misturar
	 *                     impressões de vários usuários diferentes
	 * @param printerName  - o nome da impressora em que estamos interessados
	 * @param docType      - o tipo de documento
	 * @return uma lista de print jobs pendentes
	 */
	public Collection<PrintJob> findPendingPrintJobs(BigDecimal codUsuLogado, String printerName, DocType docType) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			// This resource takes three parameters, CODUSU, ORIGINALPRINTER and TIPODOC, bound
			// below by those names.
			sql.loadSql(getClass(), "queFindPendingPrintJobsByPrinterNameAndDoctype.sql");
			sql.setNamedParameter("CODUSU", codUsuLogado);
			sql.setNamedParameter("ORIGINALPRINTER", printerName);
			sql.setNamedParameter("TIPODOC", docType.toString());

			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
				jobs.add(job);
			}

			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Encontra vários jobs por id.
	 * 
	 * @param jobIds - Uma coleção de Jobids para procurar.
	 * @return - uma coleção de print jobs.
	 */
	public Collection<PrintJob> findJobsByJobIds(Collection<BigDecimal> jobIds) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The IN clause is built before the query and appended after WHERE, so the jobIds
			// values end up as the only filter.
			String inClause = SQLUtils.buildINClauseByValues("P.NUJPR", jobIds, 1000, true);
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
			sql.appendSql(
					"P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
			sql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
			sql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			sql.appendSql("WHERE ");
			sql.appendSql(inClause);

			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
				jobs.add(job);
			}

			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Procurar um job de impressão por NUJPR.
	 * 
	 * @param nujpr - NUJPR
	 * @return job de impressão, ou nulo
	 */
	public PrintJob findPrintJobByNujpr(BigDecimal nujpr) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
			sql.appendSql(
					"P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
			sql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
			sql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			sql.appendSql("WHERE P.NUJPR = :NUJPR ");
			sql.setNamedParameter("NUJPR", nujpr);

			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob printJob = null;
			// Reads at most the first row. Because NUJPR is the key used for
			// findEntityByPrimaryKey, a single match is expected.
			if (rs.next()) {
				printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
			}

			return printJob;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Usado pela impressão na origem para recuperar os jobs com rotas locais
	 * configuradas.
	 * 
	 * @param transactionIds - os ids de transação para procurar.
	 * @return - uma lista de print jobs pendentes.
	 */
	public Collection<PrintJob> findLocalPrintJobs(Collection<String> transactionIds) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The IN clause filters on the group-job id, which findPendingPrintJobs binds from its
			// transactionId argument.
			String inClause = SQLUtils.buildINClauseByValues("P.IDGRUPOJOB", transactionIds, 1000, true);
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
			sql.appendSql(
					"P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
			sql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
			sql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			sql.appendSql("WHERE ");
			sql.appendSql(inClause);
			sql.appendSql(" AND P.PRINTSERVERURI = :PRINTSERVERURI ");
			// Only two statuses are accepted here, a narrower set than findEligibleJobsToEnqueue
			// uses.
			sql.appendSql(" AND P.JOBSTATUS IN('PENDENTE', 'ENVIANDO') ");
			// The configuration parameter picks the row order. When true, rows sort by TIPODOC
			// descending and then IDDOC ascending; otherwise they sort by NUJPR.
			if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.depois.boletos")) {
				sql.appendSql(" ORDER BY P.TIPODOC DESC, P.IDDOC ASC ");
			} else {
				sql.appendSql(" ORDER BY P.NUJPR ");
			}

			// The server URI is a fixed literal rather than an argument, so callers cannot choose
			// another server.
			sql.setNamedParameter("PRINTSERVERURI", "LOCAL:0");

			rs = sql.executeQuery();
			Collection<PrintJob> jobs = new ArrayList<>();
			PrintJob job = null;
			while (rs.next()) {
				job = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
				jobs.add(job);
			}

			return jobs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
