/*
 * Talks to a hub service through HubClient for four jobs: an update check, an agent download, a
 * data upload and an agent list query. Each request method builds a HubClientRequest from decoded
 * path and parameter names, attaches the app key and secret, adds database connection details
 * gathered by buildDbInfo, executes it and stores the result in the shared response field. The
 * status code is then mapped: 200 yields the result, while the other codes either throw a
 * registered RuntimeException or, in requestAgentList, become a returned message. Failures while
 * building or executing the request make the first three methods return false or null.
 */
package br.com.meldaria.agent;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AgentHubClient {

    /**
     * Resolved once when the class is initialized; these names are not referenced elsewhere in
     * this class.
     */
    private final static String licensePath = BaseAgentClassLoader.decodeString("");
    private final static String secretKey = Agent.unscramble("");

    private final static String hostParam = Agent.unscramble("");
    private final static String systemUserParam = BaseAgentClassLoader.decodeString("");
    private final static String tokenParam = Agent.unscramble("");
    private final static String appKeyParam = BaseAgentClassLoader.decodeString("");
    private final static String userParam = BaseAgentClassLoader.decodeString("");
    private final static String urlParam = Agent.unscramble("");
    /**
     * Holds the response of the latest request made by this instance; each request method
     * overwrites it and then reads the status and body from it in the switch that follows, so one
     * instance should run only one request at a time.
     */
    private HubClientResponse response;
    /**
     * Connection details filled in by buildDbInfo; its fields stay null until that method sets
     * them.
     */
    private class DbInfo {

        String user;
        String vendor;
        String urlConn;

        /**
         * Joins the user and the connection URL around the literal between them, then URL-encodes
         * the result.
         */
        public String getEncodedUrl() {
            return encode(user+""+urlConn);
        }

        public String getEncodedVendor() {
            return encode(vendor);
        }

        /**
         * On UnsupportedEncodingException the input is returned unencoded, so callers get raw text
         * instead of a failure.
         */
        private String encode(String s) {
            try {
                return URLEncoder.encode(s, "");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }
    }

    public boolean requestNotification(String host, String userNm, String version, String token) {
    	AgentRuntime.log(Agent.unscramble(""));
        boolean isUpdated = false;
        // Stays -1 only if execution throws, and in that case the method has already returned
        // false, so the switch below never sees -1.
        int responseCode = -1;

        try {

        	DbInfo dbInfo = null;
            final HubClientRequest hubReq = new HubClientRequest(BaseAgentClassLoader.decodeString(""),
                    Agent.unscramble("") + host + BaseAgentClassLoader.decodeString("")+ userNm);

            hubReq.addQueryParameter(Agent.unscramble(""), version);
            hubReq.setAppKey(BaseAgentClassLoader.decodeString(""));
            hubReq.setAppSecret(Agent.unscramble(""));

            hubReq.addQueryParameter(BaseAgentClassLoader.decodeString(""), token);

            hubReq.addQueryParameter(Agent.unscramble(""), version);

            // Opens a database session on every call; a SQLException from it is caught below and
            // turns into a false result.
            dbInfo = this.buildDbInfo();
            hubReq.addQueryParameter(BaseAgentClassLoader.decodeString(""), dbInfo.getEncodedUrl());

            // Faz a requisição para o Hub
            final HubClient hubClient = new HubClient();
            response = hubClient.execute(hubReq);

            responseCode = response.getResponseCode();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        AgentRuntime.log(Agent.unscramble("")
                + responseCode);
        switch (responseCode) {
            case 200:

                try {
                	// parseBoolean is true only for the text "true" in any letter case, so a body
                	// of "TRUE" gives true while "yes", an empty body or null gives false.
                	isUpdated = Boolean.parseBoolean(response.getStringBody());
                } catch (Exception e) {
                    isUpdated = false;
                    e.printStackTrace();
                }

                break;
            // Every code other than 200 throws, so the method returns normally only after a 200
            // response.
            case 204:
            case 304:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                        new RuntimeException(Agent.unscramble("")));
            case 401:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, Agent.unscramble(""),
                        new RuntimeException(BaseAgentClassLoader.decodeString("")));
            case 409:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                        new RuntimeException(response.getStringBody()));
            default:
                System.out.println(Agent.unscramble(""));
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                        new RuntimeException(Agent.unscramble("")));
        }

        return isUpdated;
    }

    /**
     * Returns the body stream of a 200 response; returns null when the request cannot be executed
     * or the stream cannot be obtained, and throws for every other status code.
     */
    public InputStream requestAgent(String host, String agent, String token) {

    	AgentRuntime.log(Agent.unscramble("")+ agent + BaseAgentClassLoader.decodeString("")
                + token);

    	int responseCode = -1;

    	try {

            final HubClientRequest hubReq = new HubClientRequest(Agent.unscramble(""),
                    BaseAgentClassLoader.decodeString("") + agent + Agent.unscramble("")+ host);
        	DbInfo dbInfo = null;

            hubReq.setAppKey(BaseAgentClassLoader.decodeString(""));
            hubReq.setAppSecret(Agent.unscramble(""));

            hubReq.addQueryParameter(BaseAgentClassLoader.decodeString(""), token);

            // A database lookup failure is caught below and makes the method return null.
            dbInfo = this.buildDbInfo();
            hubReq.addQueryParameter(Agent.unscramble(""), dbInfo.getEncodedUrl());

            // Faz a requisição para o Hub
            final HubClient hubClient = new HubClient();
            response = hubClient.execute(hubReq);

            responseCode = response.getResponseCode();

            AgentRuntime.log(BaseAgentClassLoader.decodeString("")
                         + responseCode);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

       switch (responseCode) {
            case 200:
                try {
                    return response.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            case 204:
            case 304:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, Agent.unscramble(""),
                        new RuntimeException(BaseAgentClassLoader.decodeString("")));
            case 401:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                        new RuntimeException(Agent.unscramble("")));
            // Only the 409 branch uses the hub's own body text as the exception message; the other
            // branches use fixed decoded messages.
            case 409:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, Agent.unscramble(""),
                        new RuntimeException(response.getStringBody()));
            default:
                System.out.println(BaseAgentClassLoader.decodeString(""));
                throw (RuntimeException) SKError.registry(TSLevel.ERROR,Agent.unscramble(""),
                        new RuntimeException(BaseAgentClassLoader.decodeString("")));
        }
    }

    /**
     * Delegates with an empty mutable map, so no extra query parameters are sent.
     */
    public boolean requestSendData(String queue, String agent, String token, InputStream file) {
        return this.requestSendData(queue, agent, token, new HashMap<>(), file);
    }

    /**
     * Uploads the stream as the request body, with the HTTP method and content type set
     * explicitly, and returns the boolean parsed from a 200 body.
     */
    public boolean requestSendData(String queue, String agent, String token, Map<String, String> params, InputStream file) {
    	int responseCode = -1;

    	HubClientRequest hubReq;
    	try {
            hubReq = new HubClientRequest(Agent.unscramble(""),
            		BaseAgentClassLoader.decodeString("") + queue);
			
	    	DbInfo dbInfo = null;
			
            hubReq.addQueryParameter(Agent.unscramble(""), agent);
            hubReq.addQueryParameter(BaseAgentClassLoader.decodeString(""), token);

	        // A null params map throws NullPointerException here, which the catch below turns into
	        // a false result.
	        for (Map.Entry<String, String> parm : params.entrySet()) {
	            // Entries whose key StringUtils.getEmptyAsNull maps to null are skipped; other
	            // keys are trimmed and null values are sent as empty text, so the entry " id "
	            // with a null value becomes parameter "id" with an empty value.
	            if (StringUtils.getEmptyAsNull(parm.getKey()) != null) {
	                hubReq.addQueryParameter(parm.getKey().trim(), StringUtils.getNullAsEmpty(parm.getValue()));
	            }
	        }
	
	        dbInfo = this.buildDbInfo();
	        hubReq.addQueryParameter(Agent.unscramble(""), dbInfo.getEncodedUrl());
	
	        hubReq.setMethod(BaseAgentClassLoader.decodeString(""));
	
	        hubReq.setAppKey(Agent.unscramble(""));
	        hubReq.setAppSecret(BaseAgentClassLoader.decodeString(""));
	
	        // The stream is handed to the request as is and is not closed by this method.
	        hubReq.setInputStreamBody(file);
	        hubReq.setContentType(Agent.unscramble(""));
	
	        // Faz a requisição para o Hub
	        HubClient hubClient = new HubClient();
	        response = hubClient.execute(hubReq);
	        responseCode = response.getResponseCode();
	        
    	} catch (Exception e){
    		// The message is always printed, while the stack trace is printed only when
    		// AgentRuntime.isLog is true.
    		System.out.println(BaseAgentClassLoader.decodeString("") + e.getMessage());
			if(AgentRuntime.isLog()) e.printStackTrace();
			return false;
    	}

        switch (responseCode) {
        case 200:
            try {
                return Boolean.parseBoolean(response.getStringBody());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        case 204:
        case 304:
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, Agent.unscramble(""),
                    new RuntimeException(BaseAgentClassLoader.decodeString("")));
        case 401:
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                    new RuntimeException(Agent.unscramble("")));
        case 409:
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, Agent.unscramble(""),
                    new RuntimeException(response.getStringBody()));
        default:
            System.out.println(BaseAgentClassLoader.decodeString(""));
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, Agent.unscramble(""),
                    new RuntimeException(BaseAgentClassLoader.decodeString("")));
        }
    }

    /**
     * Unlike the other request methods, a failure to execute the request throws a checked
     * Exception here, and only codes 400 and 401 throw at runtime; 200 returns the body, and every
     * other code returns a prefixed message.
     */
    public String requestAgentList(String url) throws Exception{
        int responseCode = -1;
        // This local shadows the field, which is why the HubClientResponse is always reached
        // through this.response below.
        String response = null;
        String message;

        try {
            final HubClientRequest hubReq = new HubClientRequest(BaseAgentClassLoader.decodeString(""),
                    Agent.unscramble("") +url);
            // encodeProperty returns null for an unset JVM system property, so that parameter may
            // be added with a null value.
            hubReq.addQueryParameter(BaseAgentClassLoader.decodeString(""), SystemProperties.asString(Agent.unscramble("")));
            hubReq.addQueryParameter(Agent.unscramble(""), this.encodeProperty(BaseAgentClassLoader.decodeString("")));
            hubReq.addQueryParameter(Agent.unscramble(""), this.encodeProperty(BaseAgentClassLoader.decodeString("")));

            DbInfo dbInfo = this.buildDbInfo();
            hubReq.addQueryParameter(BaseAgentClassLoader.decodeString(""), dbInfo.getEncodedVendor());
            hubReq.addQueryParameter(Agent.unscramble(""), dbInfo.getEncodedUrl());

            hubReq.setAppKey(BaseAgentClassLoader.decodeString(""));
            hubReq.setAppSecret(Agent.unscramble(""));

            // Faz a requisição para o Hub
            final HubClient hubClient = new HubClient();
            this.response = hubClient.execute(hubReq);
            responseCode = this.response.getResponseCode();

        } catch (Exception e) {
    	    // Falls back to a decoded message when the exception has none and keeps the original
    	    // exception as the cause of the registered one.
    	    if ((message = e.getMessage()) == null || message.isEmpty())
    	        message = BaseAgentClassLoader.decodeString("");
            throw (Exception) SKError.registry(TSLevel.ERROR,Agent.unscramble(""),
                    new Exception(message,e));
        }

        switch (responseCode) {
            case 200:
                try {
                    response = this.response.getStringBody();
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                    message = e.getLocalizedMessage();
                }
                break;
            case 204:
            case 304:
                message = BaseAgentClassLoader.decodeString("");
                break;
            case 400:
                String body = this.response.getStringBody();
                // A non-null 400 body is wrapped between decoded delimiters; a null body is
                // replaced by empty text before being appended to the message.
                body = (body != null) ? BaseAgentClassLoader.decodeString("")+body+Agent.unscramble("") : "";
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                        new RuntimeException(Agent.unscramble("")+body));
            case 401:
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
                        new RuntimeException(Agent.unscramble("")));
            case 409:
                // Inserting at index 0 of an empty builder is the same as appending, so the result
                // is the decoded prefix followed by the hub's body.
                message = new StringBuilder().insert(0, Agent.unscramble(""))
                        .append(this.response.getStringBody()).toString();
                break;
            default:
                message = BaseAgentClassLoader.decodeString("");
                System.out.println(Agent.unscramble(""));
                break;
        }
        // Every branch that neither returns nor throws ends here; a null message is appended as
        // the text "null".
        return new StringBuilder().insert(0, BaseAgentClassLoader.decodeString("")).append(message).toString();
    }

    /**
     * Opens a JapeSession and then a JDBC session, reads the vendor and the URL and user from the
     * connection metadata, and in the finally block closes both in reverse order, even when a read
     * fails.
     */
    private DbInfo buildDbInfo() throws SQLException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        DbInfo dbInfo = new DbInfo();

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            dbInfo.vendor = jdbc.getDatabaseVendor();
            final DatabaseMetaData connMeta = jdbc.getConnection().getMetaData();
            dbInfo.urlConn = connMeta.getURL();
            dbInfo.user = connMeta.getUserName();

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return dbInfo;
    }

    /**
     * Returns null when the system property is unset; otherwise the value is URL-encoded, and
     * unlike DbInfo.encode this lets UnsupportedEncodingException propagate.
     */
    private String encodeProperty(String property) throws UnsupportedEncodingException {
        final String prop = System.getProperty(property);
        if (prop == null)
            return null;

        return URLEncoder.encode(prop, BaseAgentClassLoader.decodeString(""));
    }

}
