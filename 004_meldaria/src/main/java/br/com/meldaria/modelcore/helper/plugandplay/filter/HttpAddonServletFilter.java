/*
 * Wraps each HTTP request to an addon with telemetry. doFilter builds a Stamper from the request
 * and stores it in ServiceContext's inheritable thread-local. It then starts a
 * CustomizationTelemetry record keyed by the appkey plus either the serviceName parameter or the
 * request URI, and runs the rest of the chain. Finally it closes the record with an error flag.
 * The thread-local is cleared in finally, so the stamper does not outlive this request on the
 * thread.
 */
package br.com.meldaria.modelcore.helper.plugandplay.filter;

import br.com.meldaria.modelcore.telemetry.CustomizationTelemetry;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.Stamper;
import br.com.meldaria.ws.gateway.StamperFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class HttpAddonServletFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Método chamado ao receber uma solicitação no servidor.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        Stamper stamper = null;
        // A failure to create the Stamper is only printed; the request still proceeds, with an
        // empty appkey.
        try {
            stamper = StamperFactory.create((HttpServletRequest) request);
            if (stamper != null) {
                ServiceContext.getInheritableThreadLocalStamper().set(stamper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String serviceName = getServiceName(request);
        CustomizationTelemetry telemetry = new CustomizationTelemetry();
        String appkey = "";
        if (stamper != null) {
            appkey = stamper.getAppkey();
        }
        try {
            String requestUri = ((HttpServletRequest) request).getRequestURI();
            String contextPath = ((HttpServletRequest) request).getContextPath();
            boolean serviceNamePresent = serviceName != null;
            // Example: appkey "A" with serviceName "x" gives id "A|x"; with no serviceName
            // parameter and URI "/app/s" it gives "A|/app/s".
            String id = serviceNamePresent ? (appkey + "|" + serviceName) : (appkey + "|" + requestUri);
            telemetry.init(id,
                    serviceNamePresent ? CustomizationTelemetryActionType.SERVICE_ADDON :
                            CustomizationTelemetryActionType.SERVLET_ADDON,
                    requestUri + (serviceNamePresent ? serviceName : ""),
                    (serviceNamePresent ? "Execução Serviço do addon " : "Execução do Servlet do addon ") + contextPath,
                    null);
            filterChain.doFilter(request, response);
            telemetry.finish(false);
        } catch (Exception e) {
            // The record is closed with true before rethrowing, so the caller still receives the
            // original exception.
            telemetry.finish(true);
            throw (e);
        } finally {
            try {
                ServiceContext.getInheritableThreadLocalStamper().remove();
            } catch (Exception e) { }
        }
    }

    private String getServiceName(ServletRequest request) {
        try {
            // Only the first value of a repeated serviceName parameter is used. A missing
            // parameter or any failure returns null, which selects the servlet telemetry type.
            Object name = ((HttpServletRequest) request).getParameterMap().get("serviceName");
            if (name == null) {
                return null;
            }
            return ((String[]) name)[0];
        } catch (Exception e) { }
        return null;
    }

    public void destroy() {
    }
}
