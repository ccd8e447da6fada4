/*
 * Wraps each account-service endpoint in a static method that builds one request and hands it to
 * AccountConnection, returning its HttpResponse unchanged. POST and PUT calls send a Gson
 * JsonObject body. GET calls pass a one-element list holding a single map of query parameters, and
 * one of them also passes an Authorization header. Many requests add the fixed application_id 9
 * and the id from AccountHelper.getSasId(), and some add AccountHelper.ENVIRONMENT;
 * getApplications instead derives its environment from RegistroBaseHelper. The class keeps no
 * state besides a logger and a key constant, so the calls can be made in any order.
 */
package br.com.meldaria.modelcore.evo.account;

import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;

public class AccountCalls {
    /**
     * Query-parameter key, used only by updatePictureAccount to ask for the base64 form.
     */
    private static final String CONST_BASE_64 = "base64";
    /**
     * Used only by unlinkUserListByPartner, which logs both the incoming account map and the JSON
     * it builds.
     */
    private static Logger logger = Logger.getLogger(AccountCalls.class.getSimpleName());

    public static AccountConnection.HttpResponse createAccountDevice(JsonObject json) {
        // A null body is replaced by an empty object so the required fields can still be added. A
        // non-null object is modified in place, so the caller sees the added fields, and any
        // application_id or sas it already held is overwritten.
        if (json == null) {
            json = new JsonObject();
        }

        // insere o parâmetro obrigatório application_id
        json.addProperty("application_id", 9);
        json.addProperty("sas", AccountHelper.getSasId());

        // The request carries whatever the caller put in json plus the two fields added above.
        AccountConnection.HttpResponse response = AccountConnection.doPost("/invite-with-device", json);
        return response;
    }

    public static AccountConnection.HttpResponse admUserInvite(JsonObject json) {
        if (json == null) {
            json = new JsonObject();
        }

        // insere o parâmetro obrigatório application_id
        json.addProperty("application_id", 9);
        // Same body rules as createAccountDevice: the caller's object gains application_id 9 and
        // sas before it is posted to /users.
        json.addProperty("sas", AccountHelper.getSasId());

        AccountConnection.HttpResponse response = AccountConnection.doPost("/users", json);
        return response;
    }

    //Para API de cancelar vínculo de aplicação
    public static AccountConnection.HttpResponse cancelLinkAccount(JsonObject json) {
        if (json == null) {
            json = new JsonObject();
        }

        // insere o parâmetro obrigatório application_id
        json.addProperty("application_id", 9);
        // The caller supplies the user and application identifiers; this method only adds the
        // fixed application_id and the sas id.
        json.addProperty("sas", AccountHelper.getSasId());

        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/delete-roles-by-user-application",
                json);
        return response;
    }

    //Para API de token completo
    public static AccountConnection.HttpResponse getFullToken(String token) {
        // monta parâmetros GET da requisição
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        // All three parameters go into one map, so doGet receives a list with exactly one element.
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", token);
        // application_id is sent here as the string "9", while the POST bodies add it as the
        // number 9.
        param.put("application_id", String.valueOf(9));
        param.put("sas", AccountHelper.getSasId());
        params.add(param);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/get-full-token", params);
        return response;
    }

    public static AccountConnection.HttpResponse mergeAccount(JsonObject json) {
        // Unlike the methods above, no application_id or sas is added: the body is sent exactly as
        // the caller built it, or empty when it is null.
        if (json == null) {
            json = new JsonObject();
        }

        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/merge-accounts", json);
        return response;
    }

    public static AccountConnection.HttpResponse activateUserAccount(JsonObject json) {
        if (json == null) {
            json = new JsonObject();
        }

        // Same pass-through as mergeAccount: nothing is added to the caller's body.
        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/link-account", json);
        return response;
    }

    //Para API de verificacao de credencial
    public static AccountConnection.HttpResponse checkCredential(String username, String password) {
        // Username and password travel in the POST body, not as query parameters.
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("password", password);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/check_credential", json);
        return response;
    }

    //Para API de autenticação da account
    public static AccountConnection.HttpResponse authenticateAccount(String accountUsername, String accountPassword, BigDecimal codusu, String nomeusu) {
        // Builds the complete authentication body itself. authentication(JsonObject) posts to the
        // same path but adds nothing, so its caller must provide these fields.
        JsonObject json = new JsonObject();
        json.addProperty("application_id", 9);
        json.addProperty("environment", AccountHelper.ENVIRONMENT);
        json.addProperty("sas", AccountHelper.getSasId());
        json.addProperty("username", accountUsername);
        json.addProperty("password", accountPassword);
        // A null codusu or nomeusu is added by Gson as JSON null rather than being left out.
        json.addProperty("cod_usu", codusu);
        json.addProperty("nome_usu", nomeusu);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/authentication", json);
        return response;
    }

    public static AccountConnection.HttpResponse resetPassword(String username) {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);

        // Only the username is sent. The response is returned directly, without the local variable
        // the other methods use.
        return AccountConnection.doPost("/reset-password", json);
    }

    //Para API de verificacao de codigo
    public static AccountConnection.HttpResponse checkVerificationCode(String confirmCode, String accountId) {
        // The body keys are confirm_code and id, the same id key that sendCode and
        // resendConfirmCode use.
        JsonObject json = new JsonObject();
        json.addProperty("confirm_code", confirmCode);
        json.addProperty("id", accountId);

        return AccountConnection.doPost("/users/check-code", json);
    }

    public static AccountConnection.HttpResponse getAccountByEmailOrCpf(String value) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();

        // The field is fixed to username, so the value, whatever it holds, is always looked up
        // against that single field.
        parametersMap.put("field", "username");
        parametersMap.put("value", value);
        parametersMapList.add(parametersMap);

        return AccountConnection.doGet("/users/get-by", parametersMapList);
    }

    /**
     * Unlike getAccountByEmailOrCpf, the caller chooses the field name and the request carries a
     * bearer token.
     */
    public static AccountConnection.HttpResponse getAccountByEmail(String field, String value, String token) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();

        parametersMap.put("field", field);
        parametersMap.put("value", value);
        parametersMapList.add(parametersMap);

        //Insere o cabecalho de autenticacao
        Header authHeader = new Header("Authorization", "Bearer ".concat(token));
        Header[] headers = {authHeader};


        return AccountConnection.doGet("/users/get-by", headers, parametersMapList);
    }

    public static AccountConnection.HttpResponse getPartnersPlace(String accountId) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();
        parametersMap.put("user_id", accountId);
        // application_id here is 3, while getPartners queries the same path with 9.
        parametersMap.put("application_id", String.valueOf(3));
        parametersMapList.add(parametersMap);

        return AccountConnection.doGet("/partners/partners-by-user-application", parametersMapList);
    }

    public static AccountConnection.HttpResponse validateAccountSession(String token) {
        JsonObject json = new JsonObject();
        json.addProperty("token", token);

        // validateToken builds the identical body and posts it to the same path.
        AccountConnection.HttpResponse response = AccountConnection.doPost("/validate-session", json);
        return response;
    }

    public static AccountConnection.HttpResponse updatePictureAccount(String value) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();
        parametersMap.put("field", "username");
        parametersMap.put("value", value);
        // This is the same GET as getAccountByEmailOrCpf with base64=true added. No picture is
        // sent, so any update has to be done by the caller using the returned data.
        parametersMap.put(CONST_BASE_64, "true");
        parametersMapList.add(parametersMap);
        return AccountConnection.doGet("/users/get-by", parametersMapList);
    }

    public static AccountConnection.HttpResponse exchangeAccount(String token, String applicationId) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();

        // application_id comes from the caller rather than being fixed at 9.
        parametersMap.put("application_id", applicationId);
        parametersMap.put("token", token);
        parametersMapList.add(parametersMap);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/token-xchange", parametersMapList);
        return response;
    }

    public static AccountConnection.HttpResponse exchangeAccount(char[] accountToken, String applicationId) {
        // Converts the char array to a String and delegates to the String overload; a null array
        // throws NullPointerException in the String constructor.
        String token = new String(accountToken);
        return exchangeAccount(token, applicationId);
    }

    public static AccountConnection.HttpResponse getFullTokenAccount(String token) {
        // Sends the same three parameters to the same path as getFullToken; only the local
        // variable names differ.
        String applicationId = Integer.toString(9);
        String sasId = AccountHelper.getSasId();

        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();

        parametersMap.put("application_id", applicationId);
        parametersMap.put("token", token);
        parametersMap.put("sas", sasId);
        parametersMapList.add(parametersMap);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/get-full-token", parametersMapList);
        return response;
    }

    public static AccountConnection.HttpResponse getFullTokenAccount(char[] accountToken) {
        String token = new String(accountToken);
        return getFullTokenAccount(token);
    }

    public static AccountConnection.HttpResponse unlinkUserPartner(String accountId) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", accountId);
        json.addProperty("sas", AccountHelper.getSasId());
        json.addProperty("environment", AccountHelper.ENVIRONMENT);

        // Sent as PUT. user_id, sas and environment identify which link is removed.
        AccountConnection.HttpResponse response = AccountConnection.doPut("/users/unlinkuser-sas", json);
        return response;
    }

    public static AccountConnection.HttpResponse getApplications(AccountInfo accountInfo) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();
        // user_id and client_id are omitted when null rather than sent empty. accountInfo itself
        // must be non-null.
        if (accountInfo.getAccountId() != null) {
            parametersMap.put("user_id", accountInfo.getAccountId());
        }
        if (SASComm.getId() != null) {
            parametersMap.put("client_id", SASComm.getId());
        }
        // environment comes from getEnvironment, not from AccountHelper.ENVIRONMENT as in the
        // other calls.
        parametersMap.put("environment", getEnvironment());
        parametersMap.put("application_id", Integer.toString(9));
        parametersMapList.add(parametersMap);

        return AccountConnection.doGet("/applications/applications", parametersMapList);
    }

    private static String getEnvironment() {
        // Checks production first, then test, then training, and falls back to "teste" when none
        // of them is flagged. For example, isProducao false, isTeste false and isTreinamento true
        // gives "treinamento".
        return RegistroBaseHelper.isProducao() ? "producao" : RegistroBaseHelper.isTeste() ? "teste" : RegistroBaseHelper.isTreinamento() ? "treinamento" : "teste";
    }

    public static AccountConnection.HttpResponse getPartners(AccountInfo accountInfo) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();
        // Unlike getApplications, user_id is put even when getAccountId returns null.
        parametersMap.put("user_id", accountInfo.getAccountId());
        parametersMap.put("application_id", String.valueOf(9));
        parametersMapList.add(parametersMap);

        return AccountConnection.doGet("/partners/partners-by-user-application", parametersMapList);
    }

    public static AccountConnection.HttpResponse refreshTokenAccount(char[] oldToken) {
        String token = new String(oldToken);

        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();
        // The old token, converted from the char array, is the only query parameter; no
        // application_id or sas is sent.
        parametersMap.put("token", token);
        parametersMapList.add(parametersMap);

        return AccountConnection.doGet("/refresh-token", parametersMapList);
    }

    public static AccountConnection.HttpResponse sendCode(String accountId) {
        JsonObject json = new JsonObject();
        // sendCode and resendConfirmCode send the same {id} body to different paths.
        json.addProperty("id", accountId);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/send-code", json);
        return response;
    }

    public static AccountConnection.HttpResponse resendConfirmCode(String accountId) {
        JsonObject json = new JsonObject();
        json.addProperty("id", accountId);

        return AccountConnection.doPost("/users/resend-code", json);
    }

    public static AccountConnection.HttpResponse unlinkUserDevice(BigDecimal codusu, String accountId) {
        JsonObject json = new JsonObject();
        // The PUT body pairs the local cod_usu with the account user_id, plus sas and environment.
        json.addProperty("cod_usu", codusu);
        json.addProperty("user_id", accountId);
        json.addProperty("sas", AccountHelper.getSasId());
        json.addProperty("environment", AccountHelper.ENVIRONMENT);

        AccountConnection.HttpResponse response = AccountConnection.doPut("/devices/unlinkdevice-codusu", json);
        return response;
    }

    public static AccountConnection.HttpResponse validateToken(String token) {
        JsonObject json = new JsonObject();
        json.addProperty("token", token);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/validate-session", json);
        return response;
    }

    public static AccountConnection.HttpResponse accessSdQueues(String accountId) {
        JsonObject json = new JsonObject();
        // Only sas and user_id are sent; no application_id is added.
        json.addProperty("sas", AccountHelper.getSasId());
        json.addProperty("user_id", accountId);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/certificates/access-sd", json);
        return response;
    }

    public static AccountConnection.HttpResponse resendEmailUnlock(String username) {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/resend-email-unlock", json);
        return response;
    }

    public static AccountConnection.HttpResponse logoutAccount(String token) {
        JsonObject json = new JsonObject();
        json.addProperty("token", token);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/logout", json);
        return response;
    }

    public static AccountConnection.HttpResponse invalidateTokenAccount(JsonObject json) {
        if (json == null) {
            // Pass-through: no fields are added, so the caller must supply whatever identifies the
            // user and application.
            json = new JsonObject();
        }

        AccountConnection.HttpResponse response = AccountConnection.doPost("/invalidate-token-by-user-application",
                json);
        return response;
    }

    public static AccountConnection.HttpResponse invalidateToken(String token) {
        JsonObject json = new JsonObject();
        // Sends only the token, unlike invalidateTokenAccount, which forwards a caller-built body.
        json.addProperty("token", token);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/invalidate-token", json);
        return response;
    }

    public static AccountConnection.HttpResponse tokenZendesk(String token) {
        // monta parâmetros GET da requisição
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", token);
        params.add(param);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/token-zendesk", params);
        return response;
    }

    public static AccountConnection.HttpResponse getDevicesByUser(String accountId) {
        // monta parâmetros GET da requisição
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, String> param = new HashMap<String, String>();
        param.put("user_id", accountId);
        params.add(param);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/devices/get-devices-by-user", params);
        return response;
    }

    /**
     * Sent as PUT to /users, the same path admUserInvite posts to, with the caller's body
     * unchanged.
     */
    public static AccountConnection.HttpResponse updateAccount(JsonObject json) {
        if (json == null) {
            json = new JsonObject();
        }

        AccountConnection.HttpResponse response = AccountConnection.doPut("/users", json);
        return response;
    }

    public static AccountConnection.HttpResponse getCredentials(String token) {
        JsonObject json = new JsonObject();
        json.addProperty("token", token);

        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/get-credentials", json);
        return response;
    }

    public static AccountConnection.HttpResponse unlinkUserListByPartner(Map<Integer, String> accounts) {
        logger.log(Level.INFO, "[AccountUnlinkedUserPartnerJob] - unlinkUserListByPartner - accounts {0}", accounts);
        JsonObject json = new JsonObject();
        JsonArray jsonArray = new JsonArray();

        // Each map entry becomes an {id, email} object in the accounts array, in the map's
        // iteration order. An empty map sends an empty array, and a null map throws
        // NullPointerException at entrySet.
        for (Map.Entry<Integer, String> entry : accounts.entrySet()) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("id", entry.getKey());
            jsonObj.addProperty("email", entry.getValue());
            jsonArray.add(jsonObj);
        }

        json.addProperty("environment", AccountHelper.ENVIRONMENT);
        json.addProperty("sas", AccountHelper.getSasId());
        json.add("accounts", jsonArray);
        // The logged request includes every account's email, because the whole body is written at
        // INFO.
        logger.log(Level.INFO, "[AccountUnlinkedUserPartnerJob] - unlinkUserListByPartner -  Request] {0}", json);
        return AccountConnection.doPost("/users/unlink-user-list-by-partner", json);
    }

    /**
     * Builds the same accounts array as unlinkUserListByPartner, but sends it by PUT, without sas,
     * and with the number of expiration days.
     */
    public static AccountConnection.HttpResponse updatePassordExpiration(Map<Integer, String> accounts, Integer daysExpiredPass) {
        JsonObject json = new JsonObject();
        JsonArray jsonArray = new JsonArray();

        for (Map.Entry<Integer, String> entry : accounts.entrySet()) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("id", entry.getKey());
            jsonObj.addProperty("email", entry.getValue());
            jsonArray.add(jsonObj);
        }

        // A null daysExpiredPass is sent as JSON null.
        json.addProperty("days_expired_pass", daysExpiredPass);
        json.addProperty("environment", AccountHelper.ENVIRONMENT);
        json.add("accounts", jsonArray);
        AccountConnection.HttpResponse response = AccountConnection.doPut("/users/update-password-expiration", json);
        return response;
    }

    public static AccountConnection.HttpResponse getPasswordsSync(String accountId) {
        //monta parâmetros GET da requisição
        Map<String, String> parametersMap = new HashMap<String, String>();
        List<Map<String, String>> parametersMapList = new ArrayList<Map<String, String>>();
        // user_id is omitted when StringUtils.isEmpty reports it empty, and the request then
        // carries only sas.
        if (!StringUtils.isEmpty(accountId)) {
            parametersMap.put("user_id", accountId);
        }
        parametersMap.put("sas", AccountHelper.getSasId());

        parametersMapList.add(parametersMap);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/users/get-passwords-sync", parametersMapList);
        return response;
    }

    public static AccountConnection.HttpResponse addAccesDeadline(JsonObject json) {

        if (json == null) {
            json = new JsonObject();
        }

        // Pass-through POST: the caller's body, or an empty one, is sent without added fields.
        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/register-access-limit", json);
        return response;
    }

    public static AccountConnection.HttpResponse SavePasswordParameter(JsonObject json) {
        if (json == null) {
            json = new JsonObject();
        }

        // Pass-through like addAccesDeadline; only the path differs.
        AccountConnection.HttpResponse response = AccountConnection.doPost("/users/save_password_parameter", json);
        return response;
    }

    /**
     * Posts to the same path as authenticateAccount but adds no application_id, sas or
     * environment, so json must already contain them.
     */
    public static AccountConnection.HttpResponse authentication(JsonObject json) {
        if (json == null) {
            json = new JsonObject();
        }

        AccountConnection.HttpResponse response = AccountConnection.doPost("/authentication", json);
        return response;
    }
}
