/*
 * Registry of platform services keyed by name, each entry pairing an implementing class with
 * readable descriptions of its arguments and results. The private constructor fills the registry
 * with four fixed descriptors, and getInstance hands out the lazily created shared instance.
 * Callers look a service up by name and get a fresh PlatformService whose set method has been fed
 * each config entry; they then call execute themselves. The argument and return descriptions are
 * documentation only, and lookupService never checks the config against them.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.platform.services.ConfirmacaoNotaService;
import br.com.meldaria.platform.services.FaturamentoService;
import br.com.meldaria.platform.services.ReportServices;
import br.com.meldaria.platform.services.SimulacaoFreteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlatformServiceFactory {
    /**
     * Created on the first getInstance call and reused after that; nothing here resets it.
     */
    private static PlatformServiceFactory singleton;
    
    /**
     * TreeMap keeps descriptors sorted by name, so listServices yields confirmacao, faturamento,
     * report, then simulacaofrete.
     */
    private Map<String, ServiceDescriptor> serviceDescriptors = new TreeMap<String, ServiceDescriptor>();
    
    /**
     * Runs only through getInstance. Each descriptor is built, given its argument and return
     * descriptions, then stored under its own name, so a later put with the same name would
     * replace the earlier entry.
     */
    private PlatformServiceFactory() {
        
        ServiceDescriptor sd;
        
        // Report Service
        sd = new ServiceDescriptor(
                "@core:report.service"
              , "Servi\u00e7o para impress\u00e3o de relat\u00f3rios"
              , ReportServices.class);
        // Every argument registered in this constructor is marked required, but lookupService
        // never enforces that flag.
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("codemp", "BigDecimal", "C\u00f3d. da empresa",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("nurfe",  "BigDecimal", "Nro.\u00fanico do relat\u00f3rio",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("report.params",  "Map<String, Object>", "Par\u00e2metros para execu\u00e7\u00e3o do relat\u00f3rio",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("printer.name", "String", "Nome local da impressora",  true));
        serviceDescriptors.put(sd.name, sd);
        
        // Simula\u00e7\u00e3o de frete
        sd = new ServiceDescriptor(
        		"@core:simulacaofrete.service"
            	, "Servi\u00e7o para simula\u00e7\u00e3o de frete"
                , SimulacaoFreteService.class);
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTA",  "BigDecimal", "Nro. \u00fanico nota",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODPARCTRANSP",  "BigDecimal", "Transportadora",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODUSUAUTHINFO",  "BigDecimal", "C\u00f3d. usu\u00e1rio para autentica\u00e7\u00e3o",  true));
        // Return entries reuse the type text as their name and are marked not required; toString
        // prints only their type and description.
        sd.addReturnDescription(new ServiceDescriptor.ArgumentDescription("Map<String, Object>", "Map<String, Object>", "Mapa contendo as seguintes informa\u00e7\u00f5es: CODPARCTRANSP, VLRFRETE",  false));
        serviceDescriptors.put(sd.name, sd);
        
        // Faturamento
        sd = new ServiceDescriptor(
                "@core:faturamento.service"
            	, "Servi\u00e7o para faturamento de pedidos"
                , FaturamentoService.class);
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTA",  "BigDecimal", "Nro. \u00fanico nota",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTACOLLECTION",  "Collection", "Lista de Nro. \u00fanico nota",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODTIPOPER",  "BigDecimal", "TOP para faturamento",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("DTENTRADASAIDA",  "Timestamp", "Data de entrada/sa\u00edda",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("HRENTRADASAIDA",  "Timestamp", "Hora de entrada/sa\u00edda",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("DTFATURAMENTO",  "Timestamp", "Data de faturamento",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("SERIE",  "String", "S\u00e9rie",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODUSUAUTHINFO",  "BigDecimal", "C\u00f3d. usu\u00e1rio para autentica\u00e7\u00e3o",  true));
        sd.addReturnDescription(new ServiceDescriptor.ArgumentDescription("Collection<BigDecimal>", "Collection<BigDecimal>", "Cole\u00e7\u00e3o de notas faturadas",  false));
        serviceDescriptors.put(sd.name, sd);
        
        // Confirma\u00e7\u00e3o
        sd = new ServiceDescriptor(
                "@core:confirmacao.nota.service"
            	, "Servi\u00e7o para confirma\u00e7\u00e3o de notas/pedidos"
                , ConfirmacaoNotaService.class);
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTA",  "BigDecimal", "Nro. \u00fanico nota",  true));
        sd.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODUSUAUTHINFO",  "BigDecimal", "C\u00f3d. usu\u00e1rio para autentica\u00e7\u00e3o",  true));
        sd.addReturnDescription(new ServiceDescriptor.ArgumentDescription("Map<String, Object>", "Map<String, Object>", "Mapa contendo as seguintes informa\u00e7\u00f5es: STATUSNOTA",  false));
        serviceDescriptors.put(sd.name, sd);
             
    }
    
    /**
     * Read-only view over the live map values: callers cannot add or remove services through it,
     * though each descriptor's lists can still be reached.
     */
    public Collection<ServiceDescriptor> listServices() {
        return Collections.unmodifiableCollection(serviceDescriptors.values());
    }
    
    /**
     * Synchronized so that two concurrent first calls cannot build two registries; later calls
     * just return the stored instance.
     */
    public synchronized static PlatformServiceFactory getInstance() {
        if (singleton == null) {
            singleton = new PlatformServiceFactory();
        }
        
        return singleton;
    }
    
    /**
     * Returns a new instance on every call and never caches one. An unknown name throws
     * IllegalArgumentException quoting that name, and a null name makes TreeMap.get throw
     * NullPointerException.
     */
    public PlatformService lookupService(String serviceName, Map<String,Object> config) {
        ServiceDescriptor sd = serviceDescriptors.get(serviceName);
        PlatformService ps = null;
        
        if (sd != null) {
            try {
                // Needs an accessible no-argument constructor. Instantiation failures, and a
                // ClassCastException when the class does not implement PlatformService, both
                // surface as IllegalStateException.
                ps = (PlatformService) sd.endPointClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            
            // A null config skips configuration. Otherwise each entry goes to set in the map's
            // iteration order; for example, {NUNOTA=10, CODUSUAUTHINFO=5} makes two set calls
            // before the instance is returned.
            if (config != null) {
                Map.Entry<String,Object> entry;
                for (Iterator<Map.Entry<String,Object>> ite = config.entrySet().iterator(); ite.hasNext();) {
                    entry = ite.next();
                    ps.set(entry.getKey(), entry.getValue());
                }
                
                return ps;
            } else {
                return ps;
            }
            
        } else {
            throw new IllegalArgumentException("N\u00e3o existe um servi\u00e7o dispon\u00edvel para essa solicita\u00e7\u00e3o: '" + serviceName + "'");
        }
    }
    
    
    /**
     * Same as passing a null config: the returned service has received no set calls.
     */
    public PlatformService lookupService(String serviceName) {
        return lookupService(serviceName, null);
    }

    /**
     * Only the enclosing factory can construct descriptors, since the constructor is private and
     * the add methods are package-private.
     */
    public static class ServiceDescriptor {
        private String name;
        private String description;
        private List<ArgumentDescription> args;
        private List<ArgumentDescription> returns;
        /**
         * Raw Class; lookupService instantiates it reflectively and casts the instance to
         * PlatformService.
         */
        private Class endPointClass;
        
        private ServiceDescriptor(String name, String description, Class endPointClass) {
            this.name = name;
            this.description = description;
            this.args = new ArrayList<ArgumentDescription>();
            this.returns = new ArrayList<ArgumentDescription>();
            this.endPointClass = endPointClass;
        }
        
        public String getName() {
            return name;
        }
        
        public String getDescription() {
            return description;
        }
        
        /**
         * Keeps insertion order, which toString follows, and does not reject duplicates.
         */
        void addArgumentDescription(ArgumentDescription ad) {
            args.add(ad);
        }
        
        /**
         * Returns the descriptor's own list rather than a copy.
         */
        public List<ArgumentDescription> getArgs() {
            return args;
        }
        
        void addReturnDescription(ArgumentDescription ad) {
            returns.add(ad);
        }
        
        public List<ArgumentDescription> getReturns() {
            return returns;
        }
        
        /**
         * Builds a multi-line listing: a header, then a counted argument block or a no-arguments
         * line, then the same for returns. For the report service this gives "Arguments: [4]"
         * followed by four name/type/description/required blocks, then the no-returns line, since
         * that service registers no returns.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Service: ").append(name);
            buf.append("\nDescription: ").append(description);
            
            if (!args.isEmpty()) {
                buf.append("\nArguments: [").append(args.size()).append("]\n");
                for (ArgumentDescription ad : args) {
                    buf.append("\nName: ").append(ad.name);
                    buf.append("\nType: ").append(ad.type);
                    buf.append("\nDescription: ").append(ad.description);
                    buf.append("\nRequired: ").append(ad.required);
                    buf.append("\n");
                }
            } else {
                buf.append("\n No arguments");
            }
            
            if (!returns.isEmpty()) {
                buf.append("\nReturns: [").append(returns.size()).append("]\n");
                for (ArgumentDescription ad : returns) {
                    buf.append("\nType: ").append(ad.type);
                    buf.append("\nDescription: ").append(ad.description);
                    buf.append("\n");
                }
            } else {
                buf.append("\n No retunrs");
                buf.append("\n");
            }
            
            
            return buf.toString();
        }
        
        /**
         * Value holder for one argument or result; its fields are set only in the constructor and
         * have no setters.
         */
        public static class ArgumentDescription {
            private String name;
            private String type;
            private String description;
            /**
             * Within the factory only toString reads this flag, and lookupService ignores it.
             */
            private boolean required;
            
            public ArgumentDescription(String name, String type, String description, boolean required) {
                this.name = name;
                this.type = type;
                this.description = description;
                this.required = required;
            }
            
            public String getName() {
                return name;
            }
            
            public String getType() {
                return type;
            }
            
            public String getDescription() {
                return description;
            }
            
            public boolean isRequired() {
                return required;
            }
            
        }
    }
}
