/*
 * Implements "keep connection" auto-login on top of KeepConnectionSP beans obtained through
 * ServiceLocator. A token is created for a user, read back from a request header, validated to
 * rebuild a logged-in MGEFrontFacade session, and later destroyed. Every method creates its own
 * KeepConnectionSP and calls remove on it in finally. tryAutoLogin turns every failure into a null
 * result, while the create and destroy methods let exceptions propagate. Some names and keys come
 * from decodeWithCallerClass, which keys on the calling class and method, so moving those calls
 * between methods changes the decoded values.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.facades.KeepConnectionSP;
import br.com.meldaria.modelcore.facades.KeepConnectionSPBean;
import br.com.meldaria.modelcore.facades.KeepConnectionSPHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;

import com.meldaria.util.ServiceLocator;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class KeepConnectionManager {
    /**
     * Read once when the class loads, from a system property with a decoded default, so changing
     * the property later does not affect running code.
     */
    private static final boolean mobileLoginEnabled;

    static {
        mobileLoginEnabled = Boolean.parseBoolean(System.getProperty(AuthenticationServiceContext.decodeWithCallerClass(""), LicenseAppTasksStore.decodeString("")));
    }

    private static final String sessionAttributeKey = LicenseAppTasksStore.decodeString("");

    /**
     * Returns null when there is no token, when validation returns no info, or when any exception
     * occurs (its stack trace is printed). Otherwise it returns the new facade after storing it in
     * the HTTP session.
     */
    public static MGEFrontFacade tryAutoLogin(HttpServletRequest request) {
        MGEFrontFacade sessionFacade = null;
        KeepConnectionSP keepConnection = null;
        try {
            String keepId = getKeepConnectionToken(request);
            if (keepId == null) {
                return null;
            }
            KeepConnectionSPHome conHome = (KeepConnectionSPHome) ServiceLocator.getHome(LicenseAppTasksStore.decodeString(""), KeepConnectionSPHome.class);
            keepConnection = conHome.create();
            KeepConnectionSPBean.KeepConnectionInfo keepConnectionInfo = keepConnection.validateKeepConnection(keepId);
            if (keepConnectionInfo == null) {
                return null;
            } else {
                String host = request.getRemoteHost();
                String ip = request.getRemoteAddr();

                MGEFrontFacadeHome mgeFrontHome = ((MGEFrontFacadeHome) ServiceLocator.getHome(AuthenticationServiceContext.decodeWithCallerClass(""), MGEFrontFacadeHome.class));

                Map<String, Object> autologinProps = new HashMap<String, Object>();

                autologinProps.put(LicenseAppTasksStore.decodeString(""), keepConnectionInfo.getKeepID());

                // chegou aqui é porque o token e correto
                sessionFacade = mgeFrontHome.create(keepConnectionInfo.getNomeUsu(), null, host, ip, false, null, autologinProps);

                // The last-access update uses the user name taken from the validated token.
                sessionFacade.setUltimoAcesso(keepConnectionInfo.getNomeUsu());

                AuthenticationInfo authenticationInfo = sessionFacade.getAuthenticationInfo();
                authenticationInfo.setAparelho(keepConnectionInfo.getAparelho());
                authenticationInfo.setAparelhoId(keepConnectionInfo.getAparelhoID());
                authenticationInfo.setAppName(keepConnectionInfo.getAppName());
                // equals is called on the decoded constant, so a null getAps value gives false.
                authenticationInfo.setIsAppMeldaria(AuthenticationServiceContext.decodeWithCallerClass("").equals(keepConnectionInfo.getAps()));
                // Only ever sets the flag to true and never clears a value already set.
                if (mobileLoginEnabled) {
                    authenticationInfo.setMobileLogin(true);
                }

                // Both the AuthenticationInfo and the facade go into the HTTP session.
                // getSession() creates a session when the request has none.
                request.getSession().setAttribute(LicenseAppTasksStore.decodeString(""), authenticationInfo);
                request.getSession().setAttribute(AuthenticationServiceContext.decodeWithCallerClass(""), sessionFacade);
                keepConnection.updateKeepConnection(keepId); // atualiza o tempo - keepalive

                // Broadcasting is best effort. Its failures are ignored, so the login already
                // stored in the session and the refreshed token both stand.
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put(LicenseAppTasksStore.decodeString(""), request);
                    params.put(AuthenticationServiceContext.decodeWithCallerClass(""), authenticationInfo);
                    MessageBroadcaster.getSingleton().sendMessage(new Message(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), params, null));

                } catch (Exception e) {
                    // supress
                }

                return sessionFacade;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Failures from remove are ignored so that they cannot replace the result already
            // chosen in the try block.
            try {
                if (keepConnection != null) {
                    keepConnection.remove();
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * The bean is created even when the request carries no token. In that case nothing is
     * destroyed, and exceptions still propagate after remove.
     */
    public static void destroyKeepConnection(HttpServletRequest request) throws Exception {
        KeepConnectionSP keepConnection = null;
        try {
            KeepConnectionSPHome conHome = (KeepConnectionSPHome) ServiceLocator.getHome(AuthenticationServiceContext.decodeWithCallerClass(""), KeepConnectionSPHome.class);
            keepConnection = conHome.create();
            String keepId = getKeepConnectionToken(request);
            if (keepId != null) {
                keepConnection.destroyKeepConnection(keepId);
            }
        } finally {
            if (keepConnection != null) {
                keepConnection.remove();
            }
        }
    }

    /**
     * Returns null when the header is missing or does not start with the text from
     * decodeWithCallerClass. Otherwise the token is the header value with every occurrence of a
     * second decoded text removed by replace, not only a leading one.
     */
    private static String getKeepConnectionToken(HttpServletRequest request) {
        String authHd = request.getHeader(LicenseAppTasksStore.decodeString(""));
        if (authHd != null && authHd.startsWith(AuthenticationServiceContext.decodeWithCallerClass(""))) {
            String sessionBody = authHd.replace(LicenseAppTasksStore.decodeString(""), "");
            return sessionBody;
        }
        return null;
    }

    /**
     * Returns the token produced by the bean. The bean is removed in finally, whether or not
     * creation throws.
     */
    public static String createKeepConnection(BigDecimal userKey, Map<String, String> properties) throws Exception {
        KeepConnectionSP keepConnection = null;
        try {
            KeepConnectionSPHome conHome = (KeepConnectionSPHome) ServiceLocator.getHome(AuthenticationServiceContext.decodeWithCallerClass(""), KeepConnectionSPHome.class);
            keepConnection = conHome.create();

            String keepToken = keepConnection.createKeepConnection(userKey, properties);

            return keepToken;

        } finally {
            if (keepConnection != null) {
                keepConnection.remove();
            }
        }
    }
}
