// Stand-in for br.com.meldaria.ws.HttpServiceBroker, the application server's servlet that dispatches service
// calls: the modules registered on this machine, whether the running call came directly (not through HTTP),
// and the service-call log settings.
package br.com.meldaria.ws;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public class HttpServiceBroker {

    /** Folder of the service-call logs; setting meldaria.swlog.folder, default ./logs. */
    public static final File SWLOG_SERVICEFOLDER = new File(System.getProperty("meldaria.swlog.folder", "logs"));
    /** Date part of the service-call log file names. */
    public static final SimpleDateFormat SWSERVICECALL_DTFORMAT = new SimpleDateFormat("yyyyMMdd");

    /** The broker of each module, by module name. */
    public static final Map<String, HttpServiceBroker> serviceProvidersCache = new ConcurrentHashMap<String, HttpServiceBroker>();

    private static final ThreadLocal<Boolean> DIRECT_CALL = new ThreadLocal<Boolean>();

    private final String module;
    private final ServletContext servletContext;

    /** A broker for the module, registered in serviceProvidersCache. */
    public HttpServiceBroker(String module, ServletContext servletContext) {
        this.module = module;
        this.servletContext = servletContext;
        serviceProvidersCache.put(module, this);
    }

    public String getModule() {
        return module;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /** Whether the call running on this thread was made directly, not through HTTP. */
    public static boolean isDirectCall() {
        return Boolean.TRUE.equals(DIRECT_CALL.get());
    }

    public static void setDirectCall(boolean direct) {
        if (direct) {
            DIRECT_CALL.set(Boolean.TRUE);
        } else {
            DIRECT_CALL.remove();
        }
    }

    /** What was measured of one service call. */
    public static class ExcecucaoServicoInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String serviceName;
        private final String resourceId;
        private final long tempoTotal;
        private final String operationInfo;
        private final String globalId;

        public ExcecucaoServicoInfo(String serviceName, String resourceId, long tempoTotal, String operationInfo,
                String globalId) {
            this.serviceName = serviceName;
            this.resourceId = resourceId;
            this.tempoTotal = tempoTotal;
            this.operationInfo = operationInfo;
            this.globalId = globalId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getResourceId() {
            return resourceId;
        }

        public long getTempoTotal() {
            return tempoTotal;
        }

        public String getOperationInfo() {
            return operationInfo;
        }

        public String getGlobalId() {
            return globalId;
        }
    }
}
