/*
 * Stores print jobs in the TrabalhoImpressao entity and reads them back from table TSIJPR, joined
 * with TSIUSU, as PrintJob objects. save and update copy PrintJob fields into a DynamicVO through
 * the EntityFacade, then call syncPrintJobWithVO so the caller's PrintJob matches what the VO
 * holds. The find methods build or load native SQL, bind named parameters, and turn each ResultSet
 * row into a PrintJob with PrintConversionService. Every method gets its facade from
 * EntityFacadeFactory.getDWFFacade() and keeps no state between calls. Every method turns a
 * failure into an IllegalStateException registered with SKError under its own CORE code.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class PrintJobRepository {

    /**
     * Creates a new TrabalhoImpressao row from printJob, starting from the facade's default value
     * object so columns not set here keep their defaults. A null job status, doc type or doc taste
     * fails at its toString() call; like any other exception, it is wrapped in
     * IllegalStateException, passed to SKError.registry with CORE_E05539, and the returned value
     * is thrown. NUJPR and DHULTENV are not set here.
     */
    public void save(PrintJob printJob) {
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            DynamicVO printJobVO = (DynamicVO) facade.getDefaultValueObjectInstance("TrabalhoImpressao");
            printJobVO.setProperty("IDGRUPOJOB", printJob.getIdGrupoJob());
            printJobVO.setProperty("DESCRIPTION", printJob.getDescription());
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
            // The retry count is wrapped in a BigDecimal because the VO stores NUMTENTATIVAS as a
            // numeric column, and syncPrintJobWithVO later reads it back with asBigDecimalOrZero.
            printJobVO.setProperty("NUMTENTATIVAS", new BigDecimal(printJob.getRetryNumber()));
            printJobVO.setProperty("JOBID", printJob.getJobId());

            facade.createEntity("TrabalhoImpressao", (EntityVO) printJobVO);
            // Runs after createEntity so that printJob, including its NUJPR, is overwritten with
            // what the VO holds once the entity exists.
            syncPrintJobWithVO(printJob, printJobVO);
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05539", new IllegalStateException(e));
        }
    }

    /**
     * Loads the stored row by printJob.getNujpr() and overwrites its columns from printJob, so the
     * job must already carry the key set by save or by a find method. The same null rules as save
     * apply to status, doc type and doc taste, with errors reported under CORE_E05540.
     */
    public void update(PrintJob printJob) {

        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity entity = facade.findEntityByPrimaryKey("TrabalhoImpressao", printJob.getNujpr());
            DynamicVO printJobVO = (DynamicVO) entity.getValueObject();

            // Collects the new column values in a map that ValueObjectManager applies to the
            // loaded VO in one call. Unlike the other keys, JOBID and DHULTENV go in only when
            // non-null.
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
            if (printJob.getJobId() != null) {
                map.put("JOBID", printJob.getJobId());
            }
            if (printJob.getDhUltEnv() != null) {
                // DHULTENV is stored as java.sql.Timestamp, so the date is rebuilt from its
                // millisecond value; for example, a date at epoch millis 1000 becomes a Timestamp
                // at 1000 ms.
                Timestamp dhUltEnv = new Timestamp(printJob.getDhUltEnv().getTime());
                map.put("DHULTENV", dhUltEnv);
            }

            // The order matters: the map is applied to the VO first, then the changed VO is handed
            // back to the entity, and only then is printJob resynced from it.
            ValueObjectManager.getSingleton().updateValueObject(printJobVO, map);
            entity.setValueObject((EntityVO) printJobVO);
            syncPrintJobWithVO(printJob, printJobVO);
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05540", new IllegalStateException(e));
        }
    }

    /**
     * Copies every mapped column of the VO back into printJob, overwriting its fields. The three
     * enum fields use valueOf, so a stored text that is null or not an exact constant name throws
     * NullPointerException or IllegalArgumentException. From save or update, that exception is
     * wrapped like any other failure.
     */
    public void syncPrintJobWithVO(PrintJob printJob, DynamicVO printJobVO) {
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
        // A null NUMTENTATIVAS is read through asBigDecimalOrZero and then narrowed to int with
        // intValue(), so any fractional part is dropped.
        printJob.setRetryNumber(printJobVO.asBigDecimalOrZero("NUMTENTATIVAS").intValue());
    }

    /**
     * Returns the jobs of one print server whose status is one of four queue states, for
     * enqueueing. The INNER JOIN on TSIUSU leaves out jobs whose CODUSU has no user row.
     */
    public Collection<PrintJob> findEligibleJobsToEnqueue(PrintServerLocation printServerLocation) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
            nativeSql.appendSql("P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
            nativeSql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
            nativeSql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            nativeSql.appendSql("WHERE P.PRINTSERVERURI = :PRINTSERVERURI AND P.JOBSTATUS IN ('PENDENTE','ENFILEIRADO','ENVIANDO','REENFILEIRADO_POR_ERRO')");
            // The server URI is bound as a named parameter rather than concatenated into the SQL
            // text.
            nativeSql.setNamedParameter("PRINTSERVERURI", printServerLocation.getPrintServerUri());

            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                // A row that fails conversion is logged and skipped, so one bad row does not stop
                // the rest of the list. Other exceptions leave the loop and end in CORE_E05541.
                try {
                    printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                    printJobs.add(printJob);
                } catch (ConversionException e) {
                    PrintServiceLogger.getInstance().log("O trabalho de impressão não pode ser enfileirado pois não foi possível recuperar seus dados. Detalhes: " + printJob, e);
                }
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05541", new IllegalStateException(e));
        } finally {
            // The result set is closed before the session, and both run on success and on failure;
            // each close starts from null, so it also runs when the query was never reached.
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns jobs whose status is in PrintJobStatus.getProcessingStatus(), optionally limited to
     * one user. The status names are turned into strings and built into an IN clause on
     * P.JOBSTATUS, which is appended as the entire WHERE condition.
     */
    public Collection<PrintJob> findJobsToUpdateStatus(BigDecimal codusu) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            List<PrintJobStatus> processingStatus = PrintJobStatus.getProcessingStatus();
            List<String> status = new ArrayList<>();
            for (PrintJobStatus printJobStatus : processingStatus) {
                status.add(printJobStatus.toString());
            }

            String inClause = SQLUtils.buildINClauseByValues("P.JOBSTATUS", status, 1000, true);

            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
            nativeSql.appendSql("P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
            nativeSql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
            nativeSql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            nativeSql.appendSql("WHERE ");
            nativeSql.appendSql(inClause);

            // With codusu null no user filter is added. With codusu 0, the check "0 = 0" is true
            // and every user's jobs match. With codusu 5, only rows with P.CODUSU 5 match. The
            // same named parameter is bound once for both uses.
            if (codusu != null) {
                nativeSql.appendSql(" AND (0 = :CODUSU OR P.CODUSU = :CODUSU)");
                nativeSql.setNamedParameter("CODUSU", codusu);
            }


            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                // Unlike findEligibleJobsToEnqueue, a ConversionException here is not caught per
                // row; it aborts the whole query and is reported as CORE_E05542.
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                printJobs.add(printJob);
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05542", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Runs the SQL stored in the resource queFindJobsWithoutPrinterLocation.sql, loaded relative
     * to this class, with only CODUSU bound to the logged-in user code. Any failure is reported as
     * CORE_E05543.
     */
    public Collection<PrintJob> findJobsWithoutPrinterLocation(BigDecimal codUsuLogado) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.loadSql(this.getClass(), "queFindJobsWithoutPrinterLocation.sql");
            nativeSql.setNamedParameter("CODUSU", codUsuLogado);

            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                printJobs.add(printJob);
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05543", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Loads the pending-jobs query for a printer name, doc type and transaction group from a
     * class-relative SQL resource. The transaction id is bound to IDGRUPOJOB and the printer name
     * to ORIGINALPRINTER. A null docType fails at toString() and is reported as CORE_E05544.
     */
    public Collection<PrintJob> findPendingPrintJobs(BigDecimal codUsuLogado,
                                                     String printerName,
                                                     DocType docType,
                                                     String transactionId) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.loadSql(this.getClass(), "queFindPendingPrintJobsByPrinterNameAndDoctypeAndTransactionId.sql");
            nativeSql.setNamedParameter("CODUSU", codUsuLogado);
            nativeSql.setNamedParameter("ORIGINALPRINTER", printerName);
            nativeSql.setNamedParameter("TIPODOC", docType.toString());
            nativeSql.setNamedParameter("IDGRUPOJOB", transactionId);

            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                printJobs.add(printJob);
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05544", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Same lookup as the four-argument overload without the transaction id: it loads a separate
     * SQL resource, binds three parameters, and shares error code CORE_E05544.
     */
    public Collection<PrintJob> findPendingPrintJobs(BigDecimal codUsuLogado,
                                                     String printerName,
                                                     DocType docType) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.loadSql(this.getClass(), "queFindPendingPrintJobsByPrinterNameAndDoctype.sql");
            nativeSql.setNamedParameter("CODUSU", codUsuLogado);
            nativeSql.setNamedParameter("ORIGINALPRINTER", printerName);
            nativeSql.setNamedParameter("TIPODOC", docType.toString());

            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                printJobs.add(printJob);
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05544", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns jobs whose NUJPR is in the given collection, with the IN clause built by SQLUtils as
     * the whole WHERE condition. The result keeps the database row order, not the order of jobIds.
     * Errors are reported as CORE_E05545.
     */
    public Collection<PrintJob> findJobsByJobIds(Collection<BigDecimal> jobIds) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            String inClause = SQLUtils.buildINClauseByValues("P.NUJPR", jobIds, 1000, true);

            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
            nativeSql.appendSql("P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
            nativeSql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
            nativeSql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            nativeSql.appendSql("WHERE ");
            nativeSql.appendSql(inClause);

            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                printJobs.add(printJob);
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05545", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Looks up one job by primary key; only the first row is converted, and null is returned when
     * no row matches, including when the job's user has no TSIUSU row. Errors are reported as
     * CORE_E05546.
     */
    public PrintJob findPrintJobByNujpr(BigDecimal nujpr) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
            nativeSql.appendSql("P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
            nativeSql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
            nativeSql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            nativeSql.appendSql("WHERE P.NUJPR = :NUJPR ");
            nativeSql.setNamedParameter("NUJPR", nujpr);
            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            if (rs.next()) {
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
            }
            return printJob;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05546", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns the jobs of the given transaction groups that are bound to the literal print server
     * URI "LOCAL:0" and still have status PENDENTE or ENVIANDO. Errors are reported as
     * CORE_E05547.
     */
    public Collection<PrintJob> findLocalPrintJobs(Collection<String> transactionIds) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            // The IN clause built here over P.IDGRUPOJOB is followed by further AND conditions, so
            // it must form a complete boolean expression on its own.
            String inClause = SQLUtils.buildINClauseByValues("P.IDGRUPOJOB", transactionIds, 1000, true);

            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT P.NUJPR, P.JOBID, P.IDGRUPOJOB, P.DESCRIPTION, P.JOBSTATUS, P.MSGERRO, P.TIPODOC, ");
            nativeSql.appendSql("P.IDDOC, P.MIMETYPE, P.FILENAME, P.CODUSU, P.DHINC, P.DHULTENV, P.PRINTERURI, P.ORIGINALPRINTER, ");
            nativeSql.appendSql("P.COPIES, P.NUMTENTATIVAS, P.PRINTSERVERURI, U.NOMEUSU ");
            nativeSql.appendSql("FROM  TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            nativeSql.appendSql("WHERE ");
            nativeSql.appendSql(inClause);
            nativeSql.appendSql(" AND P.PRINTSERVERURI = :PRINTSERVERURI ");
            nativeSql.appendSql(" AND P.JOBSTATUS IN('PENDENTE', 'ENVIANDO') ");

            // The ordering depends on the boolean parameter "imprimir.danfe.depois.boletos". When
            // it is true, rows sort by TIPODOC descending and then IDDOC ascending; otherwise they
            // sort by NUJPR, which is insertion order when keys increase. The list is built in
            // that order.
            if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.depois.boletos")) {
                nativeSql.appendSql(" ORDER BY P.TIPODOC DESC, P.IDDOC ASC ");
            } else {
                nativeSql.appendSql(" ORDER BY P.NUJPR ");
            }
            // Bound after the ORDER BY text is appended; a named parameter only needs to be set
            // before executeQuery.
            nativeSql.setNamedParameter("PRINTSERVERURI", "LOCAL:0");

            rs = nativeSql.executeQuery();
            Collection<PrintJob> printJobs = new ArrayList<>();
            PrintJob printJob = null;
            while (rs.next()) {
                printJob = PrintConversionService.getInstance().convert(rs, ResultSet.class, PrintJob.class);
                printJobs.add(printJob);
            }

            return printJobs;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05547", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
