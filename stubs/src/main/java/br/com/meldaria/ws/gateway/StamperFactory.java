// Replacement for br.com.meldaria.ws.gateway.StamperFactory (outside platform code), written from its callers.
package br.com.meldaria.ws.gateway;

import javax.servlet.http.HttpServletRequest;

public class StamperFactory {

    public static final String APPKEY = "appkey";

    /** A stamper for the application key the request carries (header or parameter "appkey"), or null. */
    public static Stamper create(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String appkey = request.getHeader(APPKEY);
        if (appkey == null || appkey.trim().length() == 0) {
            appkey = request.getParameter(APPKEY);
        }
        if (appkey == null || appkey.trim().length() == 0) {
            return null;
        }
        return new Stamper(appkey.trim());
    }
}
