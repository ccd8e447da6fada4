package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads print service settings from MGECoreParameter. Every getter swallows lookup failures and
 * returns a fallback (null, 0, false or an empty map), so callers never see an exception from
 * here.
 */
public class PrintServerParametersRepository {
    /**
     * A port of 0 stands for missing or unreadable. getPrinterMapping treats a configured 0 the
     * same as an absent port.
     */
    private static final int INVALID_PORT=0;

    private static final String MGE_PRINT_SERVER_ACTIVE = "mge.print.server.active";
    private static final String MGE_PRINT_SERVER_PRINTER_MAPPING = "mge.print.server.printer.mapping";
    private static final String MGE_PRINT_SERVER_PORT = "mge.print.server.port";
    private static final String MGE_PRINT_SERVER_URL = "mge.print.server.url";
    private static final String MGE_PRINT_SERVER_ACTIVE_LOG = "mge.print.server.active.log";
    private PrintMappingParser parser;


    public PrintServerParametersRepository(){
        parser = new PrintMappingParser();
    }

    /**
     * Recupera o host do servidor de impressão
     * @return uma string com o host do servidor de impressão
     */
    public String getDefaultHost() {
        try{
            // A value that is not a String throws ClassCastException, which is caught, so the
            // method returns null.
            return (String)MGECoreParameter.getParameter(MGE_PRINT_SERVER_URL);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Recupera a porta dohost servidor de impressão.
     * 
     * @return um inteiro com a porta.
     */
    public int getDefaultPort() {
        int defaultPort=INVALID_PORT;

        try{
            defaultPort= MGECoreParameter.getParameterAsInt(MGE_PRINT_SERVER_PORT);
            return defaultPort;
        }catch(Exception e){
            return INVALID_PORT;
        }
    }

    /**
     * Recupera o mapeamento de impressoras (incluindo a porta) configurada para o serviço de impressão.
     * 
     * @return um mapa cuja chave é a rota e valor é o PrinterLocation
     * correspondente
     */
    public Map<String,PrinterLocation> getPrinterMapping(){
        // Returns an empty map when the mapping text, host or port is missing, when parsing yields
        // nothing, or when anything throws. The empty maps here compare keys case-insensitively. A
        // non-empty map is the parser's own, so its key matching depends on the parser.
        try{
            String rawPrinterMappings;
            
            rawPrinterMappings= (String)MGECoreParameter.getParameter(MGE_PRINT_SERVER_PRINTER_MAPPING); 
            
            if(StringUtils.isEmpty(rawPrinterMappings)){
                return new TreeMap<String,PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }

            String defaultHost = getDefaultHost();

            if(defaultHost==null){
                return new TreeMap<String,PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }

            int defaultPort=getDefaultPort();

            if(defaultPort==INVALID_PORT){
                return new TreeMap<String,PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }
            

            Map<String,PrinterLocation> printerMapping = parser.parseRawPrinterMapping(rawPrinterMappings,defaultHost, defaultPort); 

            if(printerMapping.size()==0){
                return new TreeMap<String,PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
            }

            return printerMapping;
        }catch(Exception e){
            return new TreeMap<String,PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * Recupera a localizacao da impressora a partir do nome da rota.
     * 
     * @param routedName - nome da rota
     * @return a localizacao da impressora alvo
     */
    public PrinterLocation getMappingByRouteName(String routedName){
        // The mapping is re-read and re-parsed on every call. An unknown route returns null.
        Map<String,PrinterLocation> printerMapping = getPrinterMapping();
        return printerMapping.get(routedName);
    }

    /**
     * verifica se o mapeamento das impressoras existe.
     * 
     * @return um boolean indicando se o mapemento existe ou nao.
     */
    public boolean existsPrinterMapping(){
        Map<String,PrinterLocation> printerMapping = getPrinterMapping();
        if(printerMapping!=null){
            return true;
        }
        return false;
    }


    /**
     * Verifica se o servico de impressao esta ativo.
     * 
     * @return um boolean indicando se o servico esta ativo ou nao.
     */
    public boolean isPrintServiceActive(){
        try {
            // A missing or unreadable parameter counts as inactive.
            return MGECoreParameter.getParameterAsBoolean(MGE_PRINT_SERVER_ACTIVE);
        } catch (Exception e) {}

        return false;
    }
    
    
    /**
     * Recupera o numero maximo de tentativas de impressao.
     * 
     * @return um inteiro com o valor configurado.
     */
    public int getMaxRetryNumber(){
        try {
            // A missing or unreadable parameter returns 0, which callers cannot tell apart from a
            // configured 0.
            return MGECoreParameter.getParameterAsInt("mge.print.server.max.job.retry");
        } catch (Exception e) {}

        return 0;
    }
    
    /**
     * Recupera o tempo entre as tentativas de impressao.
     * 
     * @return o tempo configurado.
     */
    public int getRetryTime(){
        try {
            return MGECoreParameter.getParameterAsInt("mge.print.server.job.retry.time");
        } catch (Exception e) {}

        return 0;
    }
    
     /**
     * Se deve gerar logs do servico de impressao.
     * 
     * @return um boolean indicando se esta ativo.
     */
    public boolean isActiveLog(){
        try {
            return MGECoreParameter.getParameterAsBoolean(MGE_PRINT_SERVER_ACTIVE_LOG);
        } catch (Exception e) {}

        return false;
    }
}
