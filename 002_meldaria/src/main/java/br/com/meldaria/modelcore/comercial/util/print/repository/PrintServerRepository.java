/*
 * Collects print server locations from three sources: active ServidorImpressao rows, the
 * CAMINHOSPS paths of PoolImpressoras rows parsed by PrintMappingParser, and the printer mapping
 * read from system parameters through PrintServerParametersRepository. findActivePrintServers
 * reads all three and merges them into one case-insensitive map keyed by server URI.
 * findActivePrintServer instead tries the sources one at a time for a given host and port and
 * stops at the first hit. Each database lookup opens its own JdbcWrapper session, releases it in
 * finally, and rethrows any failure as an SKError with its own error code. No state is kept
 * between calls, so every call queries again.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classe responsável por buscar os servidores de impressão.
 */
public class PrintServerRepository {

    /**
     * Verifica se existe algum servidor de impressão cadastrado no banco de dados.
     * 
     * @return true se houver ao menos um registro na TSISVP.
     */
    public boolean existsPrintServiceInDatabase() {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        NativeSql sql = null;
        
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            // An aggregate without GROUP BY returns exactly one row even for an empty table, so
            // the count alone decides the answer; the false default only applies if no row comes
            // back.
            sql.appendSql("SELECT COUNT(1) AS COUNT FROM TSISVP");

            rs = sql.executeQuery();

            boolean existsServicePrintInDatabase = false;

            if (rs.next()) {
                existsServicePrintInDatabase = rs.getLong(1) > 0;
            }

            return existsServicePrintInDatabase;
        } catch (Exception e) {
            // A failed connection or query is not reported as false: it is wrapped and rethrown as
            // an SKError with code CORE_E01609.
            throw SKError.registry(TSLevel.ERROR, "CORE_E01609", new IllegalStateException(e));
        } finally {
            // Runs on both the return path and the throw path, so the session is released however
            // the method exits.
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

    }
    
    /**
     * Método responsável por reunir os servidores de impressão ativos da tabela de servidores,
     * do pool de impressoras e dos parâmetros do sistema, nessa ordem de prioridade.
     * 
     * @return Mapa dos servidores de impressão indexados pela URI, sem distinção de maiúsculas.
     */
    public Map<String, PrintServerLocation> findActivePrintServers() {
        // All three sources are read before any merging, so a failure in either database lookup
        // throws before a map is built, while the parameters source gives an empty list instead of
        // throwing because getPrinterMapping catches its own errors.
        List<PrintServerLocation> printServersFromPrintServerTable = findActivePrintServersFromPrintServerTable();
        List<PrintServerLocation> printServersFromPrinterPool = findPrintServersFromPrinterPool();
        List<PrintServerLocation> printServerFromParameters = findPrintServersFromParameters();
        
        // CASE_INSENSITIVE_ORDER makes URIs that differ only in letter case share one key, so they
        // count as the same server when the sources are merged.
        Map<String, PrintServerLocation> printServers = new TreeMap<String, PrintServerLocation>(String.CASE_INSENSITIVE_ORDER);
        
        // Table entries go in with a plain put, so two table rows with the same URI leave only the
        // later one. The next two loops add only URIs not yet present, so on a clash the table
        // wins over the pool, and the pool wins over the parameters.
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
     * Método responsável por consultar todos os servidores de impressão ativos no banco de dados
     * e não em parâmetros.
     * 
     * @return Lista com os servidores ativos no banco, vazia se não houver nenhum.
     */
    private List<PrintServerLocation> findActivePrintServersFromPrintServerTable() {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        PrintServer printServer = null;
        List<PrintServerLocation> printServers = new ArrayList<PrintServerLocation>();
        Collection<DynamicVO> activePrintServices;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
            // Only rows whose ATIVO column equals "S" are returned.
            FinderWrapper finder = new FinderWrapper("ServidorImpressao", "this.ATIVO = ?", new Object[] {"S"});

            activePrintServices = dwfFacade.findByDynamicFinderAsVO(finder);
            PrintServerBuilder builder = new PrintServerBuilder();
            
            for (DynamicVO dynamicVO : activePrintServices) {
                // PrintServer is stored in a PrintServerLocation list, so the built object goes
                // straight into the result. A build failure on any row aborts the whole lookup
                // through the catch below, unlike the pool lookup, which skips bad rows.
                printServer = builder.build(dynamicVO);
                printServers.add(printServer);
            }

            return printServers;
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01610", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    /**
     * Reads every PoolImpressoras row without a filter and parses each CAMINHOSPS path into a
     * location with parsePrinterLocation. The list may repeat a URI when several printers share a
     * server; findActivePrintServers collapses such repeats by key.
     */
    private List<PrintServerLocation> findPrintServersFromPrinterPool() {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        List<PrintServerLocation> printServerLocations = new ArrayList<PrintServerLocation>();
        Collection<DynamicVO> printers;
        PrintServerLocation printServerLocation = null;
        String printerUri = null;
        
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("PoolImpressoras", null);

            printers = dwfFacade.findByDynamicFinderAsVO(finder);
            PrintMappingParser parser = new PrintMappingParser();
            
            for (DynamicVO dynamicVO : printers) {
                
                // The inner try keeps one unparsable path from stopping the scan: that row is
                // logged with its path and skipped. Only a failure of the query itself reaches the
                // outer catch and code CORE_E01611.
                try {
                    printerUri = dynamicVO.asString("CAMINHOSPS");
                    printServerLocation = parser.parsePrinterLocation(printerUri);
                    printServerLocations.add(printServerLocation);
                } catch (Exception e) {
                    PrintServiceLogger.getInstance().log("Não foi possível adicionar o servidor da impressora: " + printerUri, e);
                }
            }

            return printServerLocations;
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01611", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    /**
     * Takes the values of the parameter printer mapping as server locations, which compiles
     * because each PrinterLocation is a PrintServerLocation. When the parameters are missing or
     * invalid, getPrinterMapping returns an empty map, so this method returns an empty list.
     */
    private List<PrintServerLocation> findPrintServersFromParameters() {
        PrintServerParametersRepository parametersRepository = new PrintServerParametersRepository();
        Map<String, PrinterLocation> printerMap = parametersRepository.getPrinterMapping();
        List<PrintServerLocation> printerLocations = new ArrayList<PrintServerLocation>(printerMap.values());
        return printerLocations;
    }
    
    /**
     * Método responsável por localizar um servidor de impressão ativo, consultando a tabela de servidores,
     * o pool de impressoras e, por fim, os parâmetros do sistema.
     * 
     * @param host Url para qual a aplicação deve se conectar para a impressão.
     * @param port Porta para qual a aplicação deve se conectar para  impressão.
     * @return Servidor de impressão encontrado ou null se não existir.
     */
    public PrintServerLocation findActivePrintServer(String host, int port) {
        // A later source is consulted only while the result is still null. This gives the same
        // priority as findActivePrintServers: table first, then pool, then parameters.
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
     * Looks up active ServidorImpressao rows whose URL and PORTA equal the given host and port and
     * builds only the first row the finder returns; no match yields null.
     */
    private PrintServerLocation findActivePrintServerFromPrintServerTable(String host, int port) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        Collection<DynamicVO> activePrintServices;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("ServidorImpressao", "this.ATIVO = ? AND this.URL = ? AND this.PORTA = ?", 
                                                        new Object[] {"S", host, port});
            activePrintServices = dwfFacade.findByDynamicFinderAsVO(finder);
            
            if (activePrintServices.isEmpty()) {
                return null;
            }
    
            Iterator<DynamicVO> iterator = activePrintServices.iterator();
            DynamicVO next = iterator.next();
            
            PrintServerBuilder builder = new PrintServerBuilder();
            
            return builder.build(next);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01612", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    /**
     * Matches pool rows whose CAMINHOSPS starts with the URI that DefaultPrintServerLocation
     * builds from host and port, then parses only the first row returned; no match yields null.
     */
    private PrintServerLocation findPrintServerFromPrinterPool(String host, int port) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        List<PrintServerLocation> printServerLocations = new ArrayList<PrintServerLocation>();
        Collection<DynamicVO> printers = null;
        PrintServerLocation printServerLocation = null;
        String printerUri = null;
        // Built before the try only to produce the URI prefix used in the LIKE pattern.
        PrintServerLocation from = new DefaultPrintServerLocation(host, port);
        
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("PoolImpressoras", "this.CAMINHOSPS LIKE ?",
                    new Object[] {from.getPrintServerUri() + "%"});

            printers = dwfFacade.findByDynamicFinderAsVO(finder);
            PrintMappingParser parser = new PrintMappingParser();
            
            if (printers.isEmpty()) {
                return null;
            }
            
            Iterator<DynamicVO> iterator = printers.iterator();
            DynamicVO next = iterator.next();
            
            printerUri = next.asString("CAMINHOSPS");
            printServerLocation = parser.parsePrinterLocation(printerUri);
            return printServerLocation;
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01613", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    /**
     * Once some mapping entry points at the same server URI, this returns the location built from
     * host and port, not the mapping entry. A location that fails isValid returns null before the
     * parameters are read, and so does a search with no matching entry.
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
        
        Iterator<Map.Entry<String, PrinterLocation>> iterator = printerMap.entrySet().iterator();
        
        while(iterator.hasNext()) {
            printerLocation = iterator.next().getValue();
            // The check uses equals, so unlike the case-insensitive maps it is case sensitive: an
            // entry whose URI differs only in letter case does not match.
            printServerUri = printServerLocation.getPrintServerUri();
            printerPrintServerUri = printerLocation.getPrintServerUri();
            
            if(printServerUri.equals(printerPrintServerUri)) {
                return printServerLocation;
            }
        }
        
        return null;
    }
    
    /**
     * Método responsável por consultar um servidor de impressão no banco de dados, ativo ou não,
     * e não em parâmetros.
     * 
     * @param host Url para qual a aplicação deve se conectar para a impressão.
     * @param port Porta para qual a aplicação deve se conectar para  impressão.
     * @return Servidor de impressão encontrado ou null se não existir.
     */
    public PrintServerLocation findPrintServerFromPrintServerTable(String host, int port) {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        Collection<DynamicVO> activePrintServices;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
            // This filter has no ATIVO condition, unlike
            // findActivePrintServerFromPrintServerTable, so an inactive server with the same URL
            // and PORTA is found as well; only the first row returned is built.
            FinderWrapper finder = new FinderWrapper("ServidorImpressao", "this.URL = ? AND this.PORTA = ?", 
                    new Object[] {host, port});
            activePrintServices = dwfFacade.findByDynamicFinderAsVO(finder);
            
            if (activePrintServices.isEmpty()) {
                return null;
            }
    
            Iterator<DynamicVO> iterator = activePrintServices.iterator();
            DynamicVO next = iterator.next();
            
            PrintServerBuilder builder = new PrintServerBuilder();
            
            return builder.build(next);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01614", new IllegalStateException(e));
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
