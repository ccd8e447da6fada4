/*
 * Checks and summarizes print jobs with status 'PENDENTE' in table TSIJPR. The count methods
 * answer whether any matching job exists, and the find methods group matching jobs per original
 * printer and document type. Jobs can be narrowed by user code (zero means every user), by
 * transaction ids matched against IDGRUPOJOB, or by a multimap from document type to printer
 * names. Each query method opens its own JDBC session through the facade, builds SQL with
 * NativeSql, binds CODUSU and releases the result set and session in finally. The public find
 * methods add the user's accessible printer locations from PrinterRepository into one
 * PendingPrintingJobData.
 */
package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrinter;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrinterLocation;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds no fields: every method obtains and closes its own session, so no state is carried between
 * calls.
 */
public class PendingPrintJobRepository {

    public boolean hasPendingPrinting(BigDecimal codusu) {
        // The cast is needed because a bare null would match the String, Multimap and Collection
        // overloads alike; a null collection means no transaction filter is applied.
        return hasPendingPrinting(codusu, (Collection<String>) null);
    }

    public boolean hasPendingPrinting(BigDecimal codusu, String transactionId) {
        // The list always has size one, even for a null id, so the overload below still appends
        // the IDGRUPOJOB condition.
        List<String> transactionIds = Lists.newArrayList(transactionId);
        return hasPendingPrinting(codusu, transactionIds);
    }

    /**
     * Keys are matched against TIPODOC and values against ORIGINALPRINTER, and both are inlined as
     * escaped literals rather than bound as parameters.
     */
    public boolean hasPendingPrinting(BigDecimal codusu, Multimap<String, String> groups) {

        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql("SELECT COUNT(1) FROM TSIJPR P ");
            // The "0 = :CODUSU" alternative lets a codusu of zero disable the user filter and
            // count pending jobs of every user.
            sql.appendSql("WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU) ");

            if (groups != null && groups.size() > 0) {
                sql.appendSql(" AND ( ");
                Map<String, Collection<String>> groupAsMap = groups.asMap();
                for (Entry<String, Collection<String>> entry : groupAsMap.entrySet()) {
                    for (String printerName : entry.getValue()) {
                        // Each pair becomes one parenthesized conjunction followed by OR, e.g. key
                        // A with printers P1 and P2 yields (TIPODOC='A' AND ORIGINALPRINTER='P1')
                        // OR (TIPODOC='A' AND ORIGINALPRINTER='P2') OR.
                        sql.appendSql(new StringBuilder(" (P.TIPODOC = '").append(escapeSqlLiteral(entry.getKey())).append("' AND P.ORIGINALPRINTER = '").append(escapeSqlLiteral(printerName)).append("') OR ").toString());
                    }
                }

                // The always-false term closes the trailing OR, so the loop needs no special case
                // for its last element and the disjunction keeps the same meaning.
                sql.appendSql(" (0 = 1) ");
                sql.appendSql(" ) ");
            }
            sql.setNamedParameter("CODUSU", codusu);

            rs = sql.executeQuery();
            // COUNT yields a single row; the result is true only when that count is above zero.
            return (rs.next() && rs.getLong(1) > 0);

        } catch (Exception e) {
            // Any failure, SQLException included, is rethrown unchecked, and the finally block
            // still releases the result set and session.
            throw new IllegalStateException(e);
        } finally {
            // The result set is closed before its session is released.
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public boolean hasPendingPrinting(BigDecimal codusu, Collection<String> transactionIds) {

        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql("SELECT COUNT(1) FROM TSIJPR P ");
            sql.appendSql("WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU)");

            // With a null or empty collection the query counts all pending jobs for the user
            // filter alone.
            if (transactionIds != null && transactionIds.size() > 0) {
                String inClause = SQLUtils.buildINClauseByValues("P.IDGRUPOJOB", transactionIds, 1000, true);
                // The leading space matters because the WHERE text above ends without one.
                sql.appendSql(new StringBuilder(" AND ").append(inClause).toString());
            }

            sql.setNamedParameter("CODUSU", codusu);

            rs = sql.executeQuery();
            return (rs.next() && rs.getLong(1) > 0);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Combines two independent lookups for the same codusu: grouped pending jobs and the printer
     * locations the user can reach.
     */
    public PendingPrintingJobData findPendingPrintingDataByCodusuAndTransactionIds(BigDecimal codusu, Collection<String> transactionIds) {

        PrinterRepository printerRepository = new PrinterRepository();

        Collection<PendingPrinter> pendingPrinters = new ArrayList<>();
        PendingPrintingJobData pendingJobData = new PendingPrintingJobData();
        pendingJobData.setCodusu(codusu);

        // The empty list created above is replaced by the query result.
        pendingPrinters = findPendingPrinterByCodusuAndTransactionIds(codusu, transactionIds);
        pendingJobData.setPendingPrinterNames(pendingPrinters);

        Collection<PrinterLocation> printerLocationsAccessibleToTheUser = printerRepository.findPrinterLocationsAccessibleToTheUser(codusu);
        pendingJobData.setPrinterLocationsAccessibleToTheUser(printerLocationsAccessibleToTheUser);

        return pendingJobData;
    }

    /**
     * Always passes a one-element list, which is the only size that makes the private query apply
     * its transaction filter.
     */
    public PendingPrintingJobData findPendingPrintingDataByCodusuAndTransactionId(BigDecimal codusu, String transactionId) {

        List<String> transactionIds = new ArrayList<>();
        transactionIds.add(transactionId);

        return findPendingPrintingDataByCodusuAndTransactionIds(codusu, transactionIds);
    }

    private Collection<PendingPrinter> findPendingPrinterByCodusuAndTransactionIds(BigDecimal codusu, Collection<String> transactionIds) {

        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql("SELECT P.ORIGINALPRINTER, P.TIPODOC, COUNT(*) as JOBCOUNT ");
            // The inner join with TSIUSU drops jobs whose CODUSU has no user row, which the COUNT
            // queries above do not do.
            sql.appendSql(" FROM TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            sql.appendSql(" WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU) ");
            // The IDGRUPOJOB condition is appended only for exactly one id; for an empty list, a
            // null or two or more ids, the query covers every pending job under the user filter.
            if (transactionIds != null && transactionIds.size() == 1) {
                String inClause = SQLUtils.buildINClauseByValues("P.IDGRUPOJOB", transactionIds, 1000, true);
                sql.appendSql(new StringBuilder("AND ").append(inClause).toString());
            }
            // Produces one row per printer and document type pair, so a printer holding two
            // document types appears twice, ordered by printer name.
            sql.appendSql(" GROUP BY P.ORIGINALPRINTER, P.TIPODOC ");
            sql.appendSql(" ORDER BY P.ORIGINALPRINTER ");
            sql.setNamedParameter("CODUSU", codusu);

            rs = sql.executeQuery();

            Collection<PendingPrinter> pendingPrinters = new ArrayList<>();

            PendingPrinter pendingPrinter = null;
            while (rs.next()) {
                pendingPrinter = new PendingPrinter();
                pendingPrinter.setOriginalPrinterName(rs.getString("ORIGINALPRINTER"));
                pendingPrinter.setPrintJobCount(rs.getLong("JOBCOUNT"));
                // valueOf fails for a TIPODOC text that is not a DocType constant name, and the
                // catch below turns that into IllegalStateException.
                pendingPrinter.setDocType(DocType.valueOf(rs.getString("TIPODOC")));
                pendingPrinters.add(pendingPrinter);
            }

            return pendingPrinters;

        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Same assembly as the transaction variant, but pending printers are narrowed by the document
     * type to printer groups.
     */
    public PendingPrintingJobData findPendingPrintingDataByPrintGroups(BigDecimal codusu, Multimap<String, String> groups) {

        PrinterRepository printerRepository = new PrinterRepository();

        Collection<PendingPrinter> pendingPrinters = new ArrayList<>();
        PendingPrintingJobData pendingJobData = new PendingPrintingJobData();
        pendingJobData.setCodusu(codusu);

        pendingPrinters = findPendingPrintersByPrintGroups(codusu, groups);
        pendingJobData.setPendingPrinterNames(pendingPrinters);

        Collection<PrinterLocation> printerLocationsAccessibleToTheUser = printerRepository.findPrinterLocationsAccessibleToTheUser(codusu);
        pendingJobData.setPrinterLocationsAccessibleToTheUser(printerLocationsAccessibleToTheUser);

        return pendingJobData;
    }

    private Collection<PendingPrinter> findPendingPrintersByPrintGroups(BigDecimal codusu, Multimap<String, String> groups) {

        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql("SELECT P.ORIGINALPRINTER, P.TIPODOC, COUNT(*) as JOBCOUNT ");

            sql.appendSql(" FROM TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
            sql.appendSql(" WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU) ");

            // Without groups no filter is added, so every pending job for the user filter is
            // summarized.
            if (groups != null && groups.size() > 0) {
                sql.appendSql(" AND ( ");
                Map<String, Collection<String>> groupAsMap = groups.asMap();
                for (Entry<String, Collection<String>> entry : groupAsMap.entrySet()) {
                    for (String printerName : entry.getValue()) {
                        sql.appendSql(new StringBuilder(" (P.TIPODOC = '").append(escapeSqlLiteral(entry.getKey())).append("' AND P.ORIGINALPRINTER = '").append(escapeSqlLiteral(printerName)).append("') OR ").toString());
                    }
                }

                // Same always-false terminator as in the count query, closing the final OR.
                sql.appendSql(" (0 = 1) ");
                sql.appendSql(" ) ");
            }

            sql.appendSql(" GROUP BY P.ORIGINALPRINTER, P.TIPODOC ");
            sql.appendSql(" ORDER BY P.ORIGINALPRINTER ");
            sql.setNamedParameter("CODUSU", codusu);

            rs = sql.executeQuery();

            Collection<PendingPrinter> pendingPrinters = new ArrayList<>();

            PendingPrinter pendingPrinter = null;
            while (rs.next()) {
                pendingPrinter = new PendingPrinter();
                pendingPrinter.setOriginalPrinterName(rs.getString("ORIGINALPRINTER"));
                pendingPrinter.setPrintJobCount(rs.getLong("JOBCOUNT"));
                pendingPrinter.setDocType(DocType.valueOf(rs.getString("TIPODOC")));

                pendingPrinters.add(pendingPrinter);
            }

            return pendingPrinters;

        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // String.valueOf turns a null key or printer name into the text "null" rather than
        // throwing; a value such as A'B becomes A''B.
        return String.valueOf(value).replace("'", "''");
    }

}
