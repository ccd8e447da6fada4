/*
 * Finds print server locations from three sources: active rows of the ServidorImpressao entity,
 * printer paths in the PoolImpressoras entity parsed into locations, and a printer mapping read
 * through PrintServerParametersRepository. findActivePrintServers merges all three into one map
 * keyed by print server URI, and findActivePrintServer(host, port) queries the same sources in the
 * same order and stops at the first match. Each database lookup opens a JdbcWrapper session,
 * closes it in finally, and rethrows any exception as IllegalStateException.
 * existsPrintServiceInDatabase is a separate check that counts the rows of TSISVP.
 */
package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServerBuilder;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintServer;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.print.DefaultPrintServerLocation;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrintServerRepository {

    /**
     * Returns true only when the count query yields a row whose first column is above zero, so an
     * empty TSISVP gives false. Any failure, including a missing table, surfaces as
     * IllegalStateException rather than false.
     */
    public boolean existsPrintServiceInDatabase() {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) AS COUNT FROM TSISVP");

            rs = sql.executeQuery();

            boolean existsServicePrintInDatabase = false;
            if (rs.next()) {
                // COUNT(1) normally returns exactly one row, so the rs.next() guard only matters
                // if the driver returns none, in which case the result stays false.
                existsServicePrintInDatabase = rs.getLong(1) > 0L;
            }

            return existsServicePrintInDatabase;
        } catch(Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Precedence is table first, then pool, then parameters. Table entries are added with a plain
     * put, so among duplicate table URIs the last one wins. Pool and parameter entries are added
     * only when no entry exists for their URI, so the first one wins. For example, if the table
     * and the pool both yield the same URI, the table's PrintServer is kept and the pool's
     * location is dropped.
     */
    public Map<String, PrintServerLocation> findActivePrintServers() {
        List<PrintServerLocation> printServersFromPrintServerTable = findActivePrintServersFromPrintServerTable();
        List<PrintServerLocation> printServersFromPrinterPool = findPrintServersFromPrinterPool();
        List<PrintServerLocation> printServerFromParameters = findPrintServersFromParameters();

        // The case-insensitive comparator makes URIs that differ only in letter case collide as
        // one key. It also makes iteration follow alphabetical order ignoring case, not the order
        // of the sources.
        Map<String, PrintServerLocation> printServers = new TreeMap<String, PrintServerLocation>(String.CASE_INSENSITIVE_ORDER);

        for(PrintServerLocation printServerLocation : printServersFromPrintServerTable) {
            printServers.put(printServerLocation.getPrintServerUri(), printServerLocation);
        }

        for(PrintServerLocation printServerLocation : printServersFromPrinterPool) {
            if(!printServers.containsKey(printServerLocation.getPrintServerUri())) {
                printServers.put(printServerLocation.getPrintServerUri(), printServerLocation);
            }
        }

        for(PrintServerLocation printServerLocation : printServerFromParameters) {
            if(!printServers.containsKey(printServerLocation.getPrintServerUri())) {
                printServers.put(printServerLocation.getPrintServerUri(), printServerLocation);
            }
        }

        return printServers;
    }

    /**
     * Loads every ServidorImpressao with ATIVO = "S" through the facade finder and converts each
     * value object with a single PrintServerBuilder. The resulting PrintServer objects are stored
     * as PrintServerLocation. With no active rows the list is empty.
     */
    private List<PrintServerLocation> findActivePrintServersFromPrintServerTable() {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        PrintServer printServer = null;
        List<PrintServerLocation> printServers = new ArrayList<PrintServerLocation>();

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("ServidorImpressao", "this.ATIVO = ?", new Object[] {"S"});
            Collection<DynamicVO> activePrintServices = dwfFacade.findByDynamicFinderAsVO(finder);

            PrintServerBuilder builder = new PrintServerBuilder();

            // A builder failure on any row aborts the whole lookup through the outer catch, unlike
            // the pool lookup, which skips bad rows.
            for(DynamicVO dynamicVO : activePrintServices) {
                printServer = builder.build(dynamicVO);
                printServers.add(printServer);
            }

            return printServers;
        } catch(Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * A null criteria string loads every PoolImpressoras row with no filter. Each CAMINHOSPS path
     * is parsed into the location of the server that owns that printer.
     */
    private List<PrintServerLocation> findPrintServersFromPrinterPool() {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        List<PrintServerLocation> printServerLocations = new ArrayList<PrintServerLocation>();
        PrintServerLocation printServerLocation = null;
        String printerUri = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("PoolImpressoras", null);
            Collection<DynamicVO> printers = dwfFacade.findByDynamicFinderAsVO(finder);

            PrintMappingParser parser = new PrintMappingParser();
            for(DynamicVO dynamicVO : printers) {
                // The per-row try means one unparsable path is logged and skipped while the other
                // rows are still returned. Only failures of the finder itself reach the outer
                // catch.
                try {
                    printerUri = dynamicVO.asString("CAMINHOSPS");
                    printServerLocation = parser.parsePrinterLocation(printerUri);

                    printServerLocations.add(printServerLocation);
                } catch(Exception e) {
                    PrintServiceLogger.getInstance().log("Não foi possível adicionar o servidor da impressora: " + printerUri, e);
                }
            }

            return printServerLocations;
        } catch(Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Opens no database session of its own. Only the values of the parameter mapping are kept and
     * its keys are discarded, so the merge in findActivePrintServers sees one entry per mapped
     * printer.
     */
    private List<PrintServerLocation> findPrintServersFromParameters() {
        PrintServerParametersRepository parametersRepository = new PrintServerParametersRepository();
        Map<String, PrinterLocation> printerMap = parametersRepository.getPrinterMapping();

        List<PrintServerLocation> printerLocations = new ArrayList<PrintServerLocation>(printerMap.values());

        return printerLocations;
    }

    /**
     * Each fallback runs only when the previous source returned null. When none of the three
     * matches, the result is null rather than an exception.
     */
    public PrintServerLocation findActivePrintServer(String host, int port) {
        PrintServerLocation printServerLocation = findActivePrintServerFromPrintServerTable(host, port);
        if(printServerLocation == null) {
            printServerLocation = findPrintServerFromPrinterPool(host, port);
        }
        if(printServerLocation == null) {
            printServerLocation = findPrintServerFromParameters(host, port);
        }
        return printServerLocation;
    }

    /**
     * Requires ATIVO = "S" together with an exact URL and PORTA match, with the port passed as an
     * Integer. If several rows match, only the first one from the collection's iterator is built;
     * the others are ignored.
     */
    private PrintServerLocation findActivePrintServerFromPrintServerTable(String host, int port) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("ServidorImpressao", "this.ATIVO = ? AND this.URL = ? AND this.PORTA = ?", new Object[] {"S", host, Integer.valueOf(port)});
            Collection<DynamicVO> activePrintServices = dwfFacade.findByDynamicFinderAsVO(finder);

            if(activePrintServices.isEmpty()) {
                return null;
            }

            Iterator<DynamicVO> iterator = activePrintServices.iterator();
            DynamicVO next = iterator.next();

            PrintServerBuilder builder = new PrintServerBuilder();
            return builder.build(next);
        } catch(Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The host and port are turned into a server URI by DefaultPrintServerLocation and used as a
     * LIKE prefix. Any printer whose CAMINHOSPS starts with that URI counts as a match. The return
     * value is parsed from the first matching printer's path, not the local from object. A parse
     * failure here is not caught per row and becomes IllegalStateException.
     */
    private PrintServerLocation findPrintServerFromPrinterPool(String host, int port) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        List<PrintServerLocation> printServerLocations = new ArrayList<PrintServerLocation>();
        PrintServerLocation printServerLocation = null;
        String printerUri = null;
        PrintServerLocation from = new DefaultPrintServerLocation(host, port);

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("PoolImpressoras", "this.CAMINHOSPS LIKE ?", new Object[] {from.getPrintServerUri() + "%"});
            Collection<DynamicVO> printers = dwfFacade.findByDynamicFinderAsVO(finder);

            PrintMappingParser parser = new PrintMappingParser();

            // The empty check comes before any use of the iterator, so iterator.next() never runs
            // on an empty result.
            if(printers.isEmpty()) {
                return null;
            }

            Iterator<DynamicVO> iterator = printers.iterator();
            DynamicVO next = iterator.next();

            printerUri = next.asString("CAMINHOSPS");
            printServerLocation = parser.parsePrinterLocation(printerUri);

            return printServerLocation;
        } catch(Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The validity check returns null before any parameters are loaded, so an invalid host or port
     * costs no lookup. On a match, the method returns the location built from host and port, not
     * the mapped PrinterLocation.
     */
    private PrintServerLocation findPrintServerFromParameters(String host, int port) {
        PrintServerLocation printServerLocation = new DefaultPrintServerLocation(host, port);
        if(!printServerLocation.isValid()) {
            return null;
        }

        PrintServerParametersRepository parametersRepository = new PrintServerParametersRepository();
        Map<String, PrinterLocation> printerMap = parametersRepository.getPrinterMapping();

        PrinterLocation printerLocation = null;
        String printServerUri = null;
        String printerPrintServerUri = null;

        for(Map.Entry<String, PrinterLocation> entry : printerMap.entrySet()) {
            printerLocation = entry.getValue();
            printServerUri = printServerLocation.getPrintServerUri();
            printerPrintServerUri = printerLocation.getPrintServerUri();

            // This is a case-sensitive String.equals comparison. A URI differing only in case
            // therefore matches in findActivePrintServers but not here.
            if(printServerUri.equals(printerPrintServerUri)) {
                return printServerLocation;
            }
        }

        return null;
    }

    /**
     * Same lookup as the active variant but without the ATIVO filter, so inactive servers are also
     * returned. findActivePrintServer does not call this method.
     */
    public PrintServerLocation findPrintServerFromPrintServerTable(String host, int port) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("ServidorImpressao", "this.URL = ? AND this.PORTA = ?", new Object[] {host, Integer.valueOf(port)});
            Collection<DynamicVO> activePrintServices = dwfFacade.findByDynamicFinderAsVO(finder);

            if(activePrintServices.isEmpty()) {
                return null;
            }

            Iterator<DynamicVO> iterator = activePrintServices.iterator();
            DynamicVO next = iterator.next();

            PrintServerBuilder builder = new PrintServerBuilder();

            return builder.build(next);
        } catch(Exception e) {
            throw new IllegalStateException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
