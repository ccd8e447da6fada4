/*
 * Registers mobile devices for push notifications and sends notifications to them through a hub
 * service. loginFCM and logoutFCM keep one UsuarioFirebaseMessaging row per device token (CODFCM),
 * each inside its own Jape transaction. sendPush builds a JSON payload with a notification block
 * and a data block. It then looks up every token registered for an app and user, and posts the
 * payload once per token through doSendPush and doPost. When the hub answers 200 with a failure
 * count of 1, doSendPush deletes that token's row.
 */
package br.com.meldaria.modelcore.labs.mobile;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Header;

public class MobileMiddleware {

    private static final String MOBILE_MIDDLEWARE_HUB = "mobilemiddleware/";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Charset that the most recent doPost picked to turn its body into bytes.
     */
    private static String ENCODING;

    public static void loginFCM(final BigDecimal codUsu, final String tipoAparelho, final String idAparelho, final String appName){
        // Does nothing unless a user, a device id and an app name are present and the platform is
        // exactly android or ios, with case counted.
        if (codUsu != null && StringUtils.isNotEmpty(idAparelho) && StringUtils.isNotEmpty(appName) && ("android".equals(tipoAparelho) || "ios".equals(tipoAparelho))){
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");
                        // Upsert keyed by device token. A new token is inserted with its app. An
                        // existing token gets a new user, platform and timestamp, but its CODAPP
                        // stays unchanged.
                        if (fcmDAO.findOne("CODFCM = ?", new Object[] { idAparelho }) == null){
                            fcmDAO.create()
                                    .set("CODFCM", idAparelho)
                                    .set("PLATAFORMA", tipoAparelho)
                                    .set("CODAPP", appName)
                                    .set("CODUSU", codUsu)
                                    .set("DHREGISTRO", TimeUtils.getNow())
                                    .save();
                        } else {
                            fcmDAO.prepareToUpdateByPK(new Object[] { idAparelho })
                                    .set("PLATAFORMA", tipoAparelho)
                                    .set("CODUSU", codUsu)
                                    .set("DHREGISTRO", TimeUtils.getNow())
                                    .update();
                        }
                    }
                });
            } catch (Exception e) {
                // Failures are only printed; the caller is not told that the registration failed.
                e.printStackTrace();
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    public static void logoutFCM(final String idAparelho) throws Exception {
        if (StringUtils.isNotEmpty(idAparelho)){
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");
                        // Deletes by primary key, which is the token itself, the same key loginFCM
                        // updates by.
                        fcmDAO.delete(new Object[] { idAparelho });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    public static void sendPush(String codApp, ArrayList<BigDecimal> releasers, String title, String body, Map<String, String> parameters) throws Exception {
        // Sends to each user in turn; a user with no registered tokens gets no post.
        for (BigDecimal releaser : releasers) {
            sendPush(codApp, releaser, title, body, parameters);
        }
    }

    public static void sendPush(String codApp, BigDecimal releaser, String title, String body, Map<String, String> parameters) throws Exception {
        JsonObject requestBody = new JsonObject();

        JsonObject notification = new JsonObject();
        notification.addProperty("title", title);
        notification.addProperty("body", body);
        requestBody.add("notification", notification);

        JsonObject data = new JsonObject();
        // addProperty replaces an existing member, so a parameter keyed codusu overrides this
        // value.
        data.addProperty("codusu", releaser);
        // parameters must be non-null; an empty map leaves codusu as the only data entry.
        if (!parameters.isEmpty()) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                data.addProperty(parameter.getKey(), parameter.getValue());
            }
        }
        requestBody.add("data", data);

        JapeSession.SessionHandle hnd = null;
        try {
            JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");
            // Finds every token this user registered for codApp, matched against the CODAPP stored
            // when each token was first registered.
            Collection<DynamicVO> dynamicVOs = fcmDAO.find("CODAPP = ? AND CODUSU = ?", new Object[] { codApp, releaser });
            for (Iterator<DynamicVO> it = dynamicVOs.iterator(); it.hasNext();) {
                DynamicVO vo = (DynamicVO) it.next();
                // The same requestBody is reused. Each pass overwrites "to" with the current token
                // before posting, and doSendPush reads back that token when it has to delete.
                requestBody.addProperty("to", vo.asString("CODFCM"));
                doSendPush(codApp, vo.asString("PLATAFORMA"), requestBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    private static void doSendPush(String codApp, String platform, JsonObject requestBody) {
        try {
            // The hub path carries the app and the platform; for example, platform android gives
            // notification/<codApp>/android.
            HubClientResponse response = doPost("notification/" + codApp + "/" + platform, requestBody, null);
            if (response.getResponseCode() == 200) {
                JsonObject responseBody = new JsonParser().parse(response.getStringBody()).getAsJsonObject();
                // Only a failure count of exactly 1 removes the token. If the failure member is
                // missing, get returns null, and the resulting exception is caught by the outer
                // handler.
                if (responseBody.get("failure").getAsInt() == 1){
                    // the device token was rejected, so its registration is removed
                    JapeSession.SessionHandle hnd = null;
                    try {
                        JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");
                        // Checks that the token taken from "to" still has a row before deleting
                        // it.
                        if (fcmDAO.findOne("CODFCM = ?", new Object[] { requestBody.get("to").getAsString() }) != null){
                            fcmDAO.delete(new Object[] { requestBody.get("to").getAsString() });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        JapeSession.close(hnd);
                    }
                }
            }
        } catch (Exception e) {
            // Network, parse and response-shape errors are printed here, so sendPush's loop goes
            // on to the next token.
            e.printStackTrace();
        }
    }

    private static HubClientResponse doPost(String url, JsonObject requestBody, Header[] headers) throws Exception {
        // The request is sent under the mobilemiddleware/ hub prefix, followed by the given
        // relative url.
        HubClientRequest request = new HubClientRequest(MOBILE_MIDDLEWARE_HUB, url);
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setMethod(HubClientRequest.Methods.POST);
        request.setContentType(HubClientRequest.ContentType.JSON);

        HubClient hc = new HubClient();

        // Headers are optional; each one given is copied into the request's header map.
        if (headers != null) {
            for (Header header : headers) {
                request.getHeaders().put(header.getName(), header.getValue());
            }
        }

        if (requestBody != null) {
            // The body is sent as pretty-printed JSON text.
            String bodyStr = new GsonBuilder().setPrettyPrinting().create().toJson(requestBody);
            // ISO-8859-1 is used when every character of the body fits it, otherwise UTF-8. For
            // example, a body with only accented Latin letters stays ISO-8859-1, while one with an
            // emoji switches to UTF-8.
            if (Charset.forName("ISO-8859-1").newEncoder().canEncode(bodyStr))
                ENCODING = "ISO-8859-1";
            else
                ENCODING = "UTF-8";
            InputStream stream = new ByteArrayInputStream(bodyStr.getBytes(ENCODING));
            request.setInputStreamBody(stream);
        }

        // The response is returned whatever its status; doSendPush checks the code itself.
        HubClientResponse response = hc.execute(request);
        return response;
    }

}
