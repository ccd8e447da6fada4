/*
 * Reads print-server settings from system parameters through MGECoreParameter. Every getter
 * catches any exception and returns null, 0, false or an empty map instead of throwing.
 * getPrinterMapping parses the mapping parameter with PrintMappingParser, passing it the default
 * host and port. The route lookup and the existence check both rebuild that map on every call.
 */
package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;

public class PrintServerParametersRepository {

    /**
     * Port 0 stands for both an unreadable port and an unusable one, and getPrinterMapping gives
     * up when it sees it.
     */
    private static final int INVALID_PORT = 0;
    private static final String MGE_PRINT_SERVER_ACTIVE = "mge.print.server.active";
    private static final String MGE_PRINT_SERVER_PRINTER_MAPPING = "mge.print.server.printer.mapping";
    private static final String MGE_PRINT_SERVER_PORT = "mge.print.server.port";
    private static final String MGE_PRINT_SERVER_URL = "mge.print.server.url";
    private static final String MGE_PRINT_SERVER_ACTIVE_LOG = "mge.print.server.active.log";

    private PrintMappingParser parser;

    public PrintServerParametersRepository() {
        parser = new PrintMappingParser();
    }
    
    public String getDefaultHost() {
        try {
            return (String) MGECoreParameter.getParameter(MGE_PRINT_SERVER_URL);
        } catch (Exception e) {
            return null;
        }
    }

    public int getDefaultPort() {
        int defaultPort = INVALID_PORT;
        try {
            defaultPort = MGECoreParameter.getParameterAsInt(MGE_PRINT_SERVER_PORT);
            return defaultPort;
        } catch (Exception e) {
            return INVALID_PORT;
        }
    }

    /**
     * Returns an empty case-insensitive map if the mapping text is empty, if the default host is
     * null or empty, or if the default port is 0 or unreadable. It does the same if parsing yields
     * no entries or anything throws. Only a non-empty parser result is returned as is.
     */
    public Map<String, PrinterLocation> getPrinterMapping() {
        try {
            String rawPrinterMappings = (String) MGECoreParameter.getParameter(MGE_PRINT_SERVER_PRINTER_MAPPING);

            if (StringUtils.isEmpty(rawPrinterMappings)) {
                return new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }
            
            String defaultHost = getDefaultHost();

            if (StringUtils.getEmptyAsNull(defaultHost) == null) {
                return new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }

            int defaultPort = getDefaultPort();

            if (defaultPort == INVALID_PORT) {
                return new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }

            Map<String, PrinterLocation> printerMapping = parser.parseRawPrinterMapping(rawPrinterMappings,
                    defaultHost, defaultPort);
            
            if (printerMapping.size() != 0) {
                return printerMapping;
            } else {
                return new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }

        } catch (Exception e) {
            return new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * Parses the whole mapping from parameters again, then looks up routedName. A name with no
     * entry gives null, and whether the lookup ignores case depends on the map the parser returns.
     */
    public PrinterLocation getMappingByRouteName(String routedName) {
        Map<String, PrinterLocation> printerMapping = getPrinterMapping();
        return printerMapping.get(routedName);
    }

    /**
     * True only when the rebuilt mapping has at least one entry, so any of the empty-map cases in
     * getPrinterMapping make this false.
     */
    public boolean existsPrinterMapping() {
        Map<String, PrinterLocation> printerMapping = getPrinterMapping();
        return printerMapping != null && !printerMapping.isEmpty();
    }
    
    public boolean isPrintServiceActive() {
        try {
            return MGECoreParameter.getParameterAsBoolean(MGE_PRINT_SERVER_ACTIVE);
        } catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Returns 0 both when the parameter is 0 and when it cannot be read, so callers cannot tell
     * the two apart.
     */
    public int getMaxRetryNumber() {
        try {
            return MGECoreParameter.getParameterAsInt("mge.print.server.max.job.retry");
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Same rule as getMaxRetryNumber: a value of 0 and a failed read both give 0.
     */
    public int getRetryTime() {
        try {
            return MGECoreParameter.getParameterAsInt("mge.print.server.job.retry.time");
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * False when the parameter is off and also when it cannot be read.
     */
    public boolean isActiveLog() {
        try {
            return MGECoreParameter.getParameterAsBoolean(MGE_PRINT_SERVER_ACTIVE_LOG);
        } catch(Exception e) {
            return false;
        }
    }

}
