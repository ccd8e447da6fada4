/*
 * Sends requests to a hub service through HubClient and turns the status codes into return values
 * or into exceptions registered through SKError at ERROR level. Each request carries an app key
 * and secret plus query parameters, among them the current database user and connection URL, which
 * buildClientInfo reads through a short-lived JapeSession and JDBC session and DbInfo URL-encodes.
 * requestSendData also posts a stream body with extra parameters. Every request method stores its
 * response in the shared response field and reads it back in its status switch, so calls on one
 * instance must not overlap.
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
import java.util.Iterator;
import java.util.Map;

public class AgentHubClient
{

    // Texts decoded at class load; not read by this class
    private static final String RESERVED_TEXT = AgentToReceive.decodeString("");

    private static final String SPARE_TEXT = AgentToReceive.decodeString("");

    private static final String EXTRA_TEXT = AgentToReceive.decodeString("");

    /**
     * Overwritten by each request method and read back later in that same method; no other code
     * shown here reads it between calls.
     */
    private HubClientResponse response;

    private static final String STORED_TEXT = AgentToReceive.decodeString("");

    private static final String CACHED_TEXT = AgentToReceive.decodeString("");

    private static final String KEPT_TEXT = AgentToReceive.decodeString("");

    private static final String HELD_TEXT = AgentToReceive.decodeString("");

    private static final String PRESET_TEXT = AgentToReceive.decodeString("");

    public String requestAgentList(String pathSuffix) throws Exception
    {
        // This value survives only if execution throws, and then the catch rethrows, so the switch
        // never sees this initial value.
        int responseCode = -1;
        try
        {
            HubClientRequest request = new HubClientRequest(AgentToReceive.decodeString(""), AgentToReceive.decodeString("") + pathSuffix);
            request.addQueryParameter(AgentToReceive.decodeString(""), SystemProperties.asString(AgentToReceive.decodeString("")));
            request.addQueryParameter(AgentToReceive.decodeString(""), encodeSystemProperty(AgentToReceive.decodeString("")));
            request.addQueryParameter(AgentToReceive.decodeString(""), encodeSystemProperty(AgentToReceive.decodeString("")));
            // Database metadata is read before the request is sent; a failure there aborts the
            // request through the catch below.
            AgentHubClient.DbInfo dbInfo = buildClientInfo();
            request.addQueryParameter(AgentToReceive.decodeString(""), dbInfo.getEncodedVendor());
            request.addQueryParameter(AgentToReceive.decodeString(""), dbInfo.getEncodedUrl());
            request.setAppKey(AgentToReceive.decodeString(""));
            request.setAppSecret(AgentToReceive.decodeString(""));
            this.response = new HubClient().execute(request);
            responseCode = this.response.getResponseCode();
         } catch (Exception e) {
            String message = e.getMessage();
            // Exceptions without a message get a fixed text so the registered error is never
            // blank; the original is kept as the cause.
            if ((message == null) || (message.isEmpty()))
               message = AgentToReceive.decodeString("");
            throw (Exception)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new Exception(message, e));
        }
        String result = null;
        switch (responseCode)
        {
        // Only a 200 with a readable body returns the raw body; if reading fails, the break leaves
        // the switch and the error text gets the same prefix as the other non-throwing cases.
        case 200:
            try {
                return this.response.getStringBody();
            } catch (Exception e) {
                e.printStackTrace();
                result = e.getLocalizedMessage();
                break;
            }
        case 204:
        case 304:
            result = AgentToReceive.decodeString("");
            break;
        case 400:
        {
            String body = this.response.getStringBody();
            // A missing body yields an empty detail rather than the text null.
            String detail = body != null ? AgentToReceive.decodeString("") + body + AgentToReceive.decodeString("") : "";
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString("") + detail)));
        }
        case 401:
            throw ((RuntimeException) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        // A conflict is not an error here: the body is returned, prefixed, to the caller.
        case 409:
            result = AgentToReceive.decodeString("") + this.response.getStringBody();
            break;
        default:
            result = AgentToReceive.decodeString("");
            System.out.println(AgentToReceive.decodeString(""));
            break;
        }
        // Reached for 204, 304, 409, unknown codes and a failed 200 body read; all of them return
        // text instead of throwing.
        return AgentToReceive.decodeString("") + result;
    }

    private DbInfo buildClientInfo() throws SQLException
    {
        // Both start null so the finally block can still run when JapeSession.open or the wrapper
        // lookup throws before they are assigned.
        JapeSession.SessionHandle handle = null;
        JdbcWrapper wrapper = null;
        AgentHubClient.DbInfo dbInfo = new AgentHubClient.DbInfo();
        try
        {
            handle = JapeSession.open();
            wrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            wrapper.openSession();
            dbInfo.vendor = wrapper.getDatabaseVendor();
            DatabaseMetaData metaData = wrapper.getConnection().getMetaData();
            dbInfo.urlConn = metaData.getURL();
            dbInfo.user = metaData.getUserName();
        } finally {
            // The JDBC session is closed before the JapeSession that encloses it, and both are
            // closed even if reading the metadata fails.
            JdbcWrapper.closeSession(wrapper);
            JapeSession.close(handle);
        }
        return dbInfo;
    }

    private String encodeSystemProperty(String name)
            throws UnsupportedEncodingException
    {
        // The parameter is reused to hold the property's value; an unset property yields null,
        // which is then passed on as the query value.
        name = System.getProperty(name);
        if (name == null)
            return null;
        return URLEncoder.encode(name, AgentToReceive.decodeString(""));
    }

    public boolean requestNotification(String agentPath, String subPath, String queryValue, String extraValue)
    {
        AgentRuntime.log(AgentToReceive.decodeString(""));
        int responseCode = -1;
        try {
            // The path puts agentPath first and subPath second, around fixed separators.
            HubClientRequest request = new HubClientRequest(AgentToReceive.decodeString(""), AgentToReceive.decodeString("") + agentPath + AgentToReceive.decodeString("") + subPath);
            // queryValue is sent twice, here and below, under two parameter names.
            request.addQueryParameter(AgentToReceive.decodeString(""), queryValue);
            request.setAppKey(AgentToReceive.decodeString(""));
            request.setAppSecret(AgentToReceive.decodeString(""));
            request.addQueryParameter(AgentToReceive.decodeString(""), extraValue);
            request.addQueryParameter(AgentToReceive.decodeString(""), queryValue);
            request.addQueryParameter(AgentToReceive.decodeString(""), buildClientInfo().getEncodedUrl());
            this.response = new HubClient().execute(request);
            responseCode = this.response.getResponseCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure before a response arrives, including reading the database info, is
            // reported as false rather than thrown.
            return false;
        }
        AgentRuntime.log(AgentToReceive.decodeString("") + responseCode);
        switch (responseCode)
        {
        case 200:
            try {
                // Boolean.parseBoolean gives true only for the text true in any letter case; any
                // other body, or null, gives false.
                return Boolean.parseBoolean(this.response.getStringBody());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        case 204:
        case 304:
            // Unlike requestAgentList, every status other than 200 throws here, and a 409 carries
            // the response body as its message.
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        case 401:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        case 409:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(this.response.getStringBody())));
        default:
            System.out.println(AgentToReceive.decodeString(""));
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        }
    }

    /**
     * The parameters come as subPath then agentPath, the reverse of the order they take in the
     * request path.
     */
    public InputStream requestAgent(String subPath, String agentPath, String queryValue)
    {
        AgentRuntime.log(AgentToReceive.decodeString("") + agentPath + AgentToReceive.decodeString("") + queryValue);
        int responseCode = -1;
        try {
            HubClientRequest request = new HubClientRequest(AgentToReceive.decodeString(""), AgentToReceive.decodeString("") + agentPath + AgentToReceive.decodeString("") + subPath);
            request.setAppKey(AgentToReceive.decodeString(""));
            request.setAppSecret(AgentToReceive.decodeString(""));
            request.addQueryParameter(AgentToReceive.decodeString(""), queryValue);
            request.addQueryParameter(AgentToReceive.decodeString(""), buildClientInfo().getEncodedUrl());
            this.response = new HubClient().execute(request);
            responseCode = this.response.getResponseCode();
            AgentRuntime.log(AgentToReceive.decodeString("") + responseCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // null covers a failure before a response and, below, a failure to open the body
            // stream, so callers must check for it.
            return null;
        }
        switch (responseCode)
        {
        case 200:
            try {
                // The response stream is returned as it is; reading it is left to the caller.
                return this.response.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        case 204:
        case 304:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        case 401:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        case 409:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(this.response.getStringBody())));
        default:
            System.out.println(AgentToReceive.decodeString(""));
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        }
    }

    public boolean requestSendData(String pathSuffix, String queryValue, String extraValue, Map<String, String> parameters, InputStream body)
    {
        int responseCode = -1;
        try {
            HubClientRequest request = new HubClientRequest(AgentToReceive.decodeString(""), AgentToReceive.decodeString("") + pathSuffix);
            request.addQueryParameter(AgentToReceive.decodeString(""), queryValue);
            request.addQueryParameter(AgentToReceive.decodeString(""), extraValue);
            // A null map throws inside the try and so ends as a false return; the overload below
            // supplies an empty map.
            Iterator iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // entries without a name are skipped
                if (StringUtils.getEmptyAsNull((String)entry.getKey()) == null)
                    continue;
                // Keys are trimmed and null values are sent as empty strings, so each named entry
                // becomes one parameter.
                request.addQueryParameter(((String)entry.getKey()).trim(), StringUtils.getNullAsEmpty((String)entry.getValue()));
            }

            request.addQueryParameter(AgentToReceive.decodeString(""), buildClientInfo().getEncodedUrl());
            // The method, stream body and content type are set only here; the other requests leave
            // them at HubClientRequest's defaults.
            request.setMethod(AgentToReceive.decodeString(""));
            request.setAppKey(AgentToReceive.decodeString(""));
            request.setAppSecret(AgentToReceive.decodeString(""));
            request.setInputStreamBody(body);
            request.setContentType(AgentToReceive.decodeString(""));
            this.response = new HubClient().execute(request);
            responseCode = this.response.getResponseCode();
        } catch (Exception e) {
            System.out.println(AgentToReceive.decodeString("") + e.getMessage());
            // The stack trace is printed only when agent logging is on, while the message line
            // above is printed every time.
            if (AgentRuntime.isLog())
                e.printStackTrace();
            return false;
        }
        switch (responseCode)
        {
        case 200:
            try {
                // As in requestNotification, only a 200 body reading true yields true.
                return Boolean.parseBoolean(this.response.getStringBody());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        case 204:
        case 304:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        case 401:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        case 409:
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(this.response.getStringBody())));
        default:
            System.out.println(AgentToReceive.decodeString(""));
            throw ((RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentToReceive.decodeString(""))));
        }
    }

    public boolean requestSendData(String pathSuffix, String queryValue, String extraValue, InputStream body)
    {
        // Sends no extra parameters; the empty map makes the loop above add nothing.
        return requestSendData(pathSuffix, queryValue, extraValue, new HashMap(), body);
    }

    // Connection details of the current database, URL-encoded for the hub requests
    private class DbInfo
    {
        /**
         * user and urlConn are sent together through getEncodedUrl, while vendor is sent on its
         * own.
         */
        String user;

        String vendor;

        String urlConn;

        public String getEncodedVendor()
        {
            return encode(this.vendor);
        }

        public String getEncodedUrl()
        {
            // A null user or URL is concatenated as the text null rather than failing.
            return encode(this.user + "" + this.urlConn);
        }

        private String encode(String value)
        {
            try
            {
                return URLEncoder.encode(value, "");
            } catch (UnsupportedEncodingException e) {
            }
            // If the charset is rejected, the value is sent unencoded instead of failing the
            // request.
            return value;
        }
    }
}
