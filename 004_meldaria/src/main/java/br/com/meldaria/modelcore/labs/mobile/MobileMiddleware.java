/*
 * Registers and removes device ids for users in the UsuarioFirebaseMessaging entity, and sends
 * push notifications to those devices through a mobile middleware hub. loginFCM and logoutFCM
 * write that entity inside a JapeSession transaction. sendPush builds one JSON payload with
 * "notification" and "data" parts, finds the user's devices registered for an app, and passes each
 * one to doSendPush. doSendPush posts through doPost and deletes the device row when the hub
 * reports a failed delivery. The public methods catch and print exceptions from their database and
 * hub calls instead of passing them on.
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
import org.apache.commons.lang.StringEscapeUtils;

public class MobileMiddleware
{

  /**
   * Base hub path for every HubClientRequest; doPost adds the relative path after it.
   */
  private static final String MOBILE_MIDDLEWARE_HUB = "mobilemiddleware/";

  private static final String APP_KEY = "YOUR_APP_KEY";

  private static final String APP_SECRET = "YOUR_APP_SECRET";

  /**
   * Holds the charset chosen by the latest doPost call that had a body; it is read only in that
   * method, right after being set.
   */
  private static String ENCODING;

  /**
   * Registra usuario no FCM.
   *
   * @param codUsu
   * @param tipoAparelho {"android","ios"}
   * @param idAparelho
   * @param appCode
   */
  public static void loginFCM(final BigDecimal codUsu, final String tipoAparelho, final String idAparelho, final String appCode)
  {

    // All four inputs are required, and the platform must be exactly "android" or "ios"
    // (case-sensitive). If any check fails, the call does nothing.
    if (codUsu != null && StringUtils.isNotEmpty(idAparelho) && StringUtils.isNotEmpty(appCode) && ("android".equals(tipoAparelho)
      || "ios".equals(tipoAparelho)))
    {
      JapeSession.SessionHandle hnd = null;
      try
      {
        // The handle is closed in the finally whether or not the transaction block succeeds.
        hnd = JapeSession.open();
        hnd.execWithTX(new JapeSession.TXBlock()
        {

          @Override
          public void doWithTx() throws Exception
          {
            JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");

            // Create-or-update keyed by device id. A new device gets a row that includes its app
            // code. For a known device, platform, user and registration time are overwritten but
            // CODAPP is left unchanged.
            if (fcmDAO.findOne("CODFCM = ?", idAparelho) == null)
            {
              fcmDAO.create().set("CODFCM", idAparelho).set(   "PLATAFORMA", tipoAparelho).set("CODAPP", appCode).set("CODUSU", codUsu)
                .set("DHREGISTRO", TimeUtils.getNow()).save();
            }
            else
            {
              fcmDAO.prepareToUpdateByPK(idAparelho).set("PLATAFORMA", tipoAparelho).set("CODUSU", codUsu).set("DHREGISTRO", TimeUtils.getNow())
                .update();
            }
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
         JapeSession.close(hnd);
      }
    }
  }

  /**
   * Remove usuario no FCM.
   *
   * @param idAparelho
   * @throws Exception
   */
  public static void logoutFCM(final String idAparelho) throws Exception
  {

    // A null or empty device id makes this call do nothing.
    if (StringUtils.isNotEmpty(idAparelho))
    {
      JapeSession.SessionHandle hnd = null;
      try
      {
        hnd = JapeSession.open();
        hnd.execWithTX(new JapeSession.TXBlock()
        {

          @Override
          public void doWithTx() throws Exception
          {
            JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");
            // Deletes by primary key; loginFCM's prepareToUpdateByPK(idAparelho) shows that the
            // key is the device id.
            fcmDAO.delete(idAparelho);
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        JapeSession.close(hnd);
      }
    }
  }

  /**
   * Dispara push para diversos usuários
   *
   * @param codApp
   * @param releasers
   * @param title
   * @param body
   * @param parameters
   */
  public static void sendPush(String codApp, ArrayList<BigDecimal> releasers, String title, String body, Map<String, String> parameters)
    throws Exception
  {
    // Calls the single-user overload once per user, in list order, with the same title, body and
    // parameters.
    for (BigDecimal releaser : releasers)
    {
      sendPush(codApp, releaser, title, body, parameters);
    }
  }

  /**
   * Dispara push para um usuário
   *
   * @param codApp
   * @param releaser
   * @param title
   * @param body
   * @param parameters
   */
  public static void sendPush(String codApp, BigDecimal releaser, String title, String body, Map<String, String> parameters) throws Exception
  {

    JsonObject requestBody = new JsonObject();
    JsonObject notification = new JsonObject();

    notification.addProperty("title", title);
    // A null body becomes an empty string, and HTML entities are turned back into characters, e.g.
    // "&amp;" becomes "&".
    body = StringEscapeUtils.unescapeHtml(StringUtils.getNullAsEmpty(body));
    notification.addProperty("body", body);

    requestBody.add("notification", notification);

    JsonObject data = new JsonObject();
    // The user code always goes into "data". Caller parameters are added after it, so a parameter
    // named "codusu" replaces it. The parameters map must not be null because isEmpty is called on
    // it.
    data.addProperty("codusu", releaser);
    if (!parameters.isEmpty())
    {
      for (Map.Entry<String, String> parameter : parameters.entrySet())
      {
        data.addProperty(parameter.getKey(), parameter.getValue());
      }
    }
    requestBody.add("data", data);

    JapeSession.SessionHandle hnd = null;
    try
    {
      JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");

      // Every device row for this user and app. With zero rows, nothing is sent.
      Collection<DynamicVO> dynamicVOs = fcmDAO.find("CODAPP = ? AND CODUSU = ?", codApp, releaser);

      Iterator<DynamicVO> it = dynamicVOs.iterator();

      while (it.hasNext())
      {
        DynamicVO vo = it.next();
        // The same requestBody is reused and "to" is overwritten for each device. doSendPush reads
        // "to" back to find the failed device, so each post must finish before the next overwrite.
        requestBody.addProperty("to", vo.asString("CODFCM"));
        doSendPush(codApp, vo.asString("PLATAFORMA"), requestBody);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      JapeSession.close(hnd);
    }

  }

  /**
   * Dispara a notificação na aplicação mobile a partir do montageiro
   *
   * @param codApp
   * @param platform Plataforma
   * @param requestBody
   */
  private static void doSendPush(String codApp, String platform, JsonObject requestBody)
  {
    try
    {
      // The path has the form notification/<app>/<platform>, e.g. "notification/APP1/android".
      HubClientResponse response = doPost("notification/" + codApp + "/" + platform, requestBody, null);
      if (response.getResponseCode().intValue() == 200)
      {
        JsonObject responseBody = new JsonParser().parse(response.getStringBody()).getAsJsonObject();
        // Only a 200 response whose "failure" equals 1 counts as a failed delivery; the target
        // device row is then deleted. Other statuses are ignored. A reply without "failure"
        // throws, and the outer catch prints it.
        if (responseBody.get("failure").getAsInt() == 1)
        {
          JapeSession.SessionHandle hnd = null;
          try
          {
            JapeWrapper fcmDAO = JapeFactory.dao("UsuarioFirebaseMessaging");
            if (fcmDAO.findOne("CODFCM = ?", requestBody.get("to").getAsString()) != null)
            {
              fcmDAO.delete(requestBody.get("to").getAsString());
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            JapeSession.close(hnd);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Executa chamada Post na montageiro de mobile
   *
   * @param url Url de chamada diferente da base
   * @param requestBody Objeto JSON corpo da solicitação
   * @param headers Cabeçalhos adicionais da solicitação
   * @return Objteo de resposta do mobile hub
   */
  private static HubClientResponse doPost(String url, JsonObject requestBody, Header[] headers) throws Exception
  {
    // The request combines the hub base path with the relative path; the app key and secret go on
    // every call.
    HubClientRequest request = new HubClientRequest(MOBILE_MIDDLEWARE_HUB, url);
    request.setAppKey(APP_KEY);
    request.setAppSecret(APP_SECRET);
    request.setMethod(HubClientRequest.Methods.POST);
    request.setContentType(HubClientRequest.ContentType.JSON);
    HubClient hc = new HubClient();

    // Extra headers are copied by name, and a later header with the same name replaces an earlier
    // one. A null array adds none.
    if (headers != null)
    {
      for (Header header : headers)
      {
        request.getHeaders().put(header.getName(), header.getValue());
      }
    }

    if (requestBody != null)
    {
      String bodyStr = new GsonBuilder().setPrettyPrinting().create().toJson(requestBody);

      // ISO-8859-1 is used when every character fits in it; otherwise UTF-8 is used. For example,
      // "ação" keeps ISO-8859-1, while a character outside Latin-1 forces UTF-8.
      if(Charset.forName("ISO-8859-1").newEncoder().canEncode(bodyStr)){
        ENCODING = "ISO-8859-1";
      }else{
        ENCODING = "UTF-8";
      }
      InputStream stream = new ByteArrayInputStream(bodyStr.getBytes(ENCODING));
      request.setInputStreamBody(stream);
    }

    // The hub response is returned as is; callers check the status themselves.
    return hc.execute(request);
  }
}
