/*
 * Links local user rows in the Usuario entity (table TSIUSU) to a remote account service. It reads
 * claims from account tokens through TokenJWT, calls the remote service through AccountCalls and
 * AccountConnection, and writes the account id, token, expiry, email and photo back onto the user
 * row. The static initializer fixes the base URLs and environment labels once at class load; the
 * URL getters and createAccountDevice read them. Most writes open a JapeSession and join the
 * caller's transaction when one exists, otherwise they run inside execWithTX. A second path keeps
 * a local TSISUEIP credential cache: the async credential update fills it from the remote service,
 * and getNomeUsuByCredentials checks logins against it with a 24-hour sliding expiry.
 */
package br.com.meldaria.modelcore.evo.account;

import br.com.meldaria.fog.account.Analytics;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.account.exception.AccountDeviceException;
import br.com.meldaria.modelcore.evo.account.exception.AccountUserNotFoundException;
import br.com.meldaria.modelcore.evo.account.exception.NonUniqueUserFoundException;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.labs.util.AsyncLabsAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.api.client.util.Base64;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Crypter;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Holds only static members; the four base URL fields are reassigned only inside the static
 * initializer and never again in this class.
 */
public class AccountHelper {
    //*****URLS*****//

    private static String ACCOUNT_URL = "https://account.acme.example";
    /**
     * Each production URL has a dev counterpart. Only the static initializer reads the DEV_
     * values, copying them over the production fields when account.environment is dev.
     */
    private static String DEV_ACCOUNT_URL = "https://account-dev.acme.example";

    private static String LOGIN_ACCOUNT_URL = "https://login.acme.example";
    private static String DEV_LOGIN_ACCOUNT_URL = "https://login-dev.acme.example";
    private static String LOGIN_ACCOUNT_COMPONENT_URL = "https://account-login-component.acme.example";
    private static String DEV_LOGIN_ACCOUNT_COMPONENT_URL = "https://account-login-component-dev.acme.example";
    private static String INFO_ACCOUNT_COMPONENT_URL = "https://account-info-component.acme.example";
    private static String DEV_INFO_ACCOUNT_COMPONENT_URL = "https://account-info-component-dev.acme.example";
    //*****APPLICAÇÃO*****//

    public final static int APPLICATION_OM_ID = 9;
    public final static int APPLICATION_PLACE_ID = 3;

    //*****ACESSO*****//
    public final static int ROLE_OM_ID = 28;


    //*****MOBILIDADE*****//
    public static final String ENVIRONMENT;
    /**
     * ENVIRONMENT is PROD, TEST or TRAINING, taken from the first of isProducao, isTeste and
     * isTreinamento that holds, and it falls back to TEST when none does. It and BASE_NICKNAME are
     * fixed at class load and sent in every createAccountDevice payload.
     */
    public static final String BASE_NICKNAME;

    static {
        //*****URLS*****//
        String accountEnv = System.getProperty("account.environment", "prod");

        // The system property is compared case-insensitively, so DEV or Local also match. Any
        // other value, including the default prod, keeps the production URLs.
        if("dev".equalsIgnoreCase(accountEnv)){
            ACCOUNT_URL = DEV_ACCOUNT_URL;
            LOGIN_ACCOUNT_URL = DEV_LOGIN_ACCOUNT_URL;
            LOGIN_ACCOUNT_COMPONENT_URL = DEV_LOGIN_ACCOUNT_COMPONENT_URL;
            INFO_ACCOUNT_COMPONENT_URL = DEV_INFO_ACCOUNT_COMPONENT_URL;
        } else if ("local".equalsIgnoreCase(accountEnv)) {
            // All four base URLs point at the same local server on port 3000, so login, info and
            // account calls all reach one process.
            ACCOUNT_URL = "http://localhost:3000";
            LOGIN_ACCOUNT_URL = "http://localhost:3000";
            LOGIN_ACCOUNT_COMPONENT_URL = "http://localhost:3000";
            INFO_ACCOUNT_COMPONENT_URL = "http://localhost:3000";
        }

        //*****MOBILIDADE*****//
        ENVIRONMENT =  RegistroBaseHelper.isProducao() ? "PROD" : (RegistroBaseHelper.isTeste() ? "TEST" : (RegistroBaseHelper.isTreinamento() ? "TRAINING" : "TEST"));
        BASE_NICKNAME =  RegistroBaseHelper.getApelido();
    }

    /**
     * Keys a Crypter with the decimal text of codusu followed by nomeusu, so codusu 12 and nomeusu
     * ANA give the key 12ANA. Because BigDecimal.toString keeps the scale, 12.0 would give a
     * different key, and decrypt must receive the same pair.
     */
    public static String encrypt(BigDecimal codusu, String nomeusu, String what) throws Exception {
        Crypter	crypter = new Crypter(codusu + nomeusu);
        String encripted = crypter.encrypt(what);
        return encripted;
    }

    /**
     * Reverses encrypt only when codusu and nomeusu match the pair used to encrypt, because both
     * methods build the same concatenated Crypter key.
     */
    public static String decrypt(BigDecimal codusu, String nomeusu, String encrypted) throws Exception {
        Crypter crypter = new Crypter(codusu + nomeusu);
        String decrypted = crypter.decrypt(encrypted);
        return decrypted;
    }

    /**
     * A non-null account.sas.id system property takes precedence; only when it is absent does the
     * value come from SASComm.getId.
     */
    public static String getSasId() {
        String sasId = System.getProperty("account.sas.id");

        if (sasId == null) {
            //try real value
            sasId = SASComm.getId();
        }

        return sasId;
    }

    /**
     * Writes the account id, token, expiry and email onto the user row keyed by codusu, then syncs
     * the photo named by the token's picture claim.
     */
    public static void storeAccountInfo(final AccountInfo accountInfo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // If the caller already holds a transaction, the update runs inside it, so it commits
            // or rolls back with the caller's work; otherwise execWithTX wraps it in its own
            // transaction. Both branches set the same four columns, so a change to one branch must
            // be mirrored in the other.
            if (JapeSession.getCurrentSession().hasTransaction()) {
                JapeWrapper jape = JapeFactory.dao("Usuario");

                jape.prepareToUpdateByPK(accountInfo.getCodusu())
                        .set("ACCOUNTID", accountInfo.getAccountId())
                        .set("ACCOUNTTOKEN", accountInfo.getAccountToken())
                        .set("ACCOUNTDHEXPIRA", accountInfo.getTokenExpiration())
                        .set("ACCOUNTEMAIL", accountInfo.getAccountEmail())
                        .update();
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JapeWrapper jape = JapeFactory.dao("Usuario");

                        jape.prepareToUpdateByPK(accountInfo.getCodusu())
                                .set("ACCOUNTID", accountInfo.getAccountId())
                                .set("ACCOUNTTOKEN", accountInfo.getAccountToken())
                                .set("ACCOUNTDHEXPIRA", accountInfo.getTokenExpiration())
                                .set("ACCOUNTEMAIL", accountInfo.getAccountEmail())
                                .update();
                    }
                });
            }

            // The photo step runs after the update block and apart from it; a null or empty
            // picture claim skips it entirely.
            String namePhoto = getNamePhotoByToken(accountInfo.getAccountToken());

            if (!StringUtils.isEmpty(namePhoto)) {
                String storedNamePhoto = getCurrentNamePhoto(accountInfo.getCodusu());
                // The image is downloaded before the name comparison, so a network error raises
                // even when the stored name already matches. storeAccountPhoto is called only when
                // the names differ, e.g. stored a.png and token b.png.
                byte[] photo = getPhotoByName(namePhoto);
                if(!namePhoto.equals(storedNamePhoto)) {
                    storeAccountPhoto(accountInfo.getCodusu(), photo, namePhoto);
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves the image bytes together with the picture name in ACCOUNTNOMEFOTO, which lets a later
     * storeAccountInfo skip re-saving when the names match. It uses the same join-or-open
     * transaction rule as storeAccountInfo.
     */
    public static void storeAccountPhoto(final BigDecimal codusu, final byte[] pictureByte, final String picture) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            if (JapeSession.getCurrentSession().hasTransaction()) {
                JapeWrapper jape = JapeFactory.dao("Usuario");
                jape.prepareToUpdateByPK(codusu)
                        .set("FOTO", pictureByte)
                        .set("ACCOUNTNOMEFOTO", picture)
                        .update();
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JapeWrapper jape = JapeFactory.dao("Usuario");
                        jape.prepareToUpdateByPK(codusu)
                                .set("FOTO", pictureByte)
                                .set("ACCOUNTNOMEFOTO", picture)
                                .update();
                    }
                });
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Nulls the four account columns set by storeAccountInfo plus ACCOUNTPARTNER, which unlinks
     * the user locally; FOTO and ACCOUNTNOMEFOTO are left as they are.
     */
    public static void deleteAccountInfo(final BigDecimal codusu) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            if (JapeSession.getCurrentSession().hasTransaction()) {
                JapeWrapper jape = JapeFactory.dao("Usuario");

                jape.prepareToUpdateByPK(codusu)
                        .set("ACCOUNTID", null)
                        .set("ACCOUNTTOKEN", null)
                        .set("ACCOUNTDHEXPIRA", null)
                        .set("ACCOUNTEMAIL", null)
                        .set("ACCOUNTPARTNER", null)
                        .update();
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JapeWrapper jape = JapeFactory.dao("Usuario");

                        jape.prepareToUpdateByPK(codusu)
                                .set("ACCOUNTID", null)
                                .set("ACCOUNTTOKEN", null)
                                .set("ACCOUNTDHEXPIRA", null)
                                .set("ACCOUNTEMAIL", null)
                                .set("ACCOUNTPARTNER", null)
                                .update();
                    }
                });
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Resolves exactly one local user for the token. It queries with the token's id claim as
     * ACCOUNTID plus an IN list over the given emails, stores the token on that user and returns
     * its NOMEUSU.
     */
    public static String getUsers(List<String> emails, String token) throws Exception, NonUniqueUserFoundException, AccountUserNotFoundException {

        String nomeUsu = null;
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            String accountId = getIdByAccountToken(token);

            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryUsers = new NativeSql(jdbc);
            queryUsers.loadSql(AccountHelper.class, "AccountHelper_queUsers.sql");

            queryUsers.setNamedParameter("ACCOUNTID", accountId);
            String accountEmailsInClausule = SQLUtils.buildINClauseByValuesWithQuotes("ACCOUNTEMAIL", emails);
            StringUtils.replaceString("/*EMAILS_IN_CLAUSULE*/", accountEmailsInClausule, queryUsers.getSqlBuf(), true);
            ResultSet data = queryUsers.executeQuery();
            // Keyed by CODUSU, so one user returned by several rows counts once; only two or more
            // distinct CODUSU values count as ambiguous.
            Map<BigDecimal, String> mapUsers = new HashMap<>();
            while (data.next()) {
                mapUsers.put(data.getBigDecimal("CODUSU"), data.getString("NOMEUSU"));
            }

            // Zero users and more than one user both abort before anything is written. The
            // non-unique exception carries the CODUSU-to-NOMEUSU map and the token.
            if (mapUsers.isEmpty()) {
                throw (AccountUserNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E06173", new AccountUserNotFoundException(token));
            }

            if (mapUsers.size() > 1) {
                throw (NonUniqueUserFoundException) SKError.registry(TSLevel.ERROR, mapUsers.toString(), new NonUniqueUserFoundException(mapUsers, token));
            }

            // The token is stored on the user row only when exactly one user matched, and that
            // user's NOMEUSU becomes the result.
            updateStoreAccountInfo(token, mapUsers.keySet());

            Iterator<Map.Entry<BigDecimal, String>> iteUser = mapUsers.entrySet().iterator();

            nomeUsu = iteUser.next().getValue();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return nomeUsu;
    }

    public static void updateStoreAccountInfo(String token, BigDecimal codUsu) throws Exception {
        updateStoreAccountInfo(token, Arrays.asList(codUsu));
    }

    /**
     * Decodes the token once, then stores it with its id claim and email claim (an empty string
     * when the email is absent or JSON null) on every CODUSU in the list. Each storeAccountInfo
     * call opens its own session and may download a photo.
     */
    public static void updateStoreAccountInfo(String token, Collection<BigDecimal> userList) throws Exception {
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();

        String accountEmail = (body.get("email") == null || body.get("email").isJsonNull()) ? "" : body.get("email").getAsString();
        String userId = body.get("id").getAsString();
        for (BigDecimal codUsu : userList) {
            AccountInfo accountInfo = new AccountInfo(codUsu, null, userId, token.toCharArray(), accountEmail);
            storeAccountInfo(accountInfo);
        }
    }

    /**
     * Reads NOMEUSU by primary key and returns it through toString, so the row must exist and the
     * column must be non-null.
     */
    public static String getNomeUsuByCodUsu(final BigDecimal codUsu) throws Exception {
        JapeSession.SessionHandle hnd = null;
        String nomeUsu = null;
        try {
            hnd = JapeSession.open();
            JapeWrapper jape = JapeFactory.dao("Usuario");
            DynamicVO usuarioVO = jape.findByPK(codUsu);
            nomeUsu = usuarioVO.getProperty("NOMEUSU").toString();
        } finally {
            JapeSession.close(hnd);
        }
        return nomeUsu;
    }

    /**
     * Returns true when at least one TSIUSU row has ACCOUNTEMAIL equal to the email; the
     * comparison applies no case folding.
     */
    public static boolean hasUserLinkedAccountEmail(String email) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        boolean result = false;

        try
        {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queryUsers = new NativeSql(jdbc);
            queryUsers.appendSql(" SELECT COUNT(1) FROM TSIUSU WHERE ACCOUNTEMAIL = :EMAIL ");
            queryUsers.setNamedParameter("EMAIL", email);

            ResultSet rs = queryUsers.executeQuery();

            if(rs.next() && rs.getInt(1) > 0)
                result = true;

        }
        finally
        {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }

    /**
     * Reads INTERNO by primary key through toString, so the row must exist and the column must be
     * non-null. getEncodedInternalPassword builds on this value.
     */
    public static String getInterno(final BigDecimal codUsu) throws Exception {
        JapeSession.SessionHandle hnd = null;
        String interno = null;

        try {
            hnd = JapeSession.open();
            JapeWrapper jape = JapeFactory.dao("Usuario");
            DynamicVO usuarioVO = jape.findByPK(codUsu);
            interno = usuarioVO.getProperty("INTERNO").toString();
        } finally {
            JapeSession.close(hnd);
        }
        return interno;
    }

    public static boolean isValidEmail(String email) {
        boolean isEmailIdValid = false;
        if (email != null && email.length() > 0) {
            String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(email);
            if (matcher.matches()) {
                isEmailIdValid = true;
            }
        }
        return isEmailIdValid;
    }

    /**
     * Returns null when no user name matches. The lookup in getDataUser ignores case and spaces
     * around the argument and uses only the first matching row.
     */
    public static BigDecimal getCodUsuByNomeUsu(String nomeUsu)throws Exception {

        BigDecimal codUsu = null;
        JsonObject data = getDataUser(nomeUsu);
        if(!data.entrySet().isEmpty()) {
            codUsu = data.get("codUsu").getAsBigDecimal();
        }

        return codUsu;
    }


    /**
     * Maps a device id to a local CODUSU through the remote device lookup, using only the first
     * entry of the returned data array.
     */
    public static BigDecimal getCodUsuByDevice(String deviceId, String accountToken) throws Exception, AccountDeviceException {

        BigDecimal codUsu = null;
        TokenJWT dataToken = new TokenJWT(accountToken);
        JsonObject body = dataToken.getBodyJson();

        String accountIdToken = body.get("id").getAsString();

        Map<String, String> parametersMap = new HashMap<>();
        List<Map<String, String>> parametersMapList = new ArrayList<>();

        parametersMap.put("field", "id");
        parametersMap.put("value", deviceId);

        parametersMapList.add(parametersMap);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/devices/get-by", parametersMapList);

        if(response.isOk()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonArray data = json.get("data").getAsJsonArray();
            String accountId = data.get(0).getAsJsonObject().get("user_id").getAsString();
            Boolean deviceActive = data.get(0).getAsJsonObject().get("active").getAsBoolean();

            // The device must belong to the same account as the token's id claim and must be
            // active. For example, a token with id u1 and a device with user_id u2 is rejected
            // even if the device is active. The returned codusu comes from the remote record, not
            // from a local query.
            if(accountIdToken.equals(accountId) && deviceActive)
                codUsu = data.get(0).getAsJsonObject().get("codusu").getAsBigDecimal();
            else
                throw (AccountDeviceException) SKError.registry(TSLevel.ERROR, "CORE_E06512", new AccountDeviceException("Device invlido para este Acme ID."));
        }
        else {
            // Any non-OK response from the device lookup is reported as a device-not-found error.
            throw (AccountDeviceException) SKError.registry(TSLevel.ERROR, "CORE_E06511", new AccountDeviceException("Device no encontrado no Acme ID."));
        }

        return codUsu;
    }

    /**
     * Returns the primary email first (an empty string when the claim is absent or JSON null),
     * followed by each entry of secondary_emails in order. The secondary_emails claim must be a
     * JSON array.
     */
    public static List<String> getEmailsByAccountToken(String token) throws com.google.gson.JsonSyntaxException, UnsupportedEncodingException{
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();

        String email =  (body.get("email") == null || body.get("email").isJsonNull()) ? "" : body.get("email").getAsString();
        JsonArray secondaryEmails = body.get("secondary_emails").getAsJsonArray();

        List<String> listEmails = new ArrayList<String>();

        listEmails.add(email);

        for(JsonElement data : secondaryEmails) {
            listEmails.add(data.getAsString());
        }

        return listEmails;
    }

    public static String getNameByAccountToken(String token) throws com.google.gson.JsonSyntaxException, UnsupportedEncodingException{
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();

        String userName = body.get("user_name").getAsString();

        return userName;
    }

    /**
     * Walks every partner but keeps only the last company_name, so partners A then B give B; an
     * empty partners array gives null.
     */
    public static String getPartnerByAccountToken(String token) throws com.google.gson.JsonSyntaxException, UnsupportedEncodingException{
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();

        String companyName = null;

        JsonArray partners = body.get("partners").getAsJsonArray();

        for(JsonElement data : partners) {
            companyName = data.getAsJsonObject().get("company_name").getAsString();
        }

        return companyName;
    }

    /**
     * Reads the id claim, which the rest of this class stores as ACCOUNTID and compares against
     * device records.
     */
    public static String getIdByAccountToken(String token) throws com.google.gson.JsonSyntaxException, UnsupportedEncodingException{
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();

        String accountId = body.get("id").getAsString();

        return accountId;
    }

    /**
     * The developer claim is read as a string, so both a JSON boolean true and the string true
     * count; any other value, such as false or 1, gives false.
     */
    public static boolean getIsDeveloperToken(String token) throws com.google.gson.JsonSyntaxException, UnsupportedEncodingException{
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();

        String developerId = body.get("developer").getAsString();

        return developerId.equals("true");
    }

    /**
     * Decodes the base64 payload and saves it with its picture name through storeAccountPhoto, so
     * the same transaction rule applies.
     */
    public static void pictureAccount(BigDecimal codusu, String picture, String pictureBase64) throws Exception {
        byte[] pictureByte = Base64.decodeBase64(pictureBase64);

        AccountHelper.storeAccountPhoto(codusu, pictureByte, picture);
    }

    /**
     * Sends the stored token for refresh and persists the outcome. On OK, data.access_token
     * replaces the token on accountInfo and on the row. On forbidden, the token is set to null and
     * saved, which drops the local token. Other statuses change nothing, and the response is
     * returned so the caller can branch on its status.
     */
    public static AccountConnection.HttpResponse refreshToken(AccountInfo accountInfo) throws Exception {
        char[] oldToken = accountInfo.getAccountToken();
        AccountConnection.HttpResponse response = AccountCalls.refreshTokenAccount(oldToken);
        if (response.isOk()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonObject data = json.get("data").getAsJsonObject();

            char[] newToken = data.get("access_token").getAsString().toCharArray();
            accountInfo.setAccountToken(newToken);

            storeAccountInfo(accountInfo);
        } else if(response.isForbidden()){
            accountInfo.setAccountToken(null);
            storeAccountInfo(accountInfo);
        }

        return response;
    }

    /**
     * Fetches the remote account photo and saves only FOTO through storePhoto, so ACCOUNTNOMEFOTO
     * keeps its previous name.
     */
    public static void pullAccountPhoto(AccountInfo accountInfo) throws MGEModelException {
        byte[] picture = AccountHelper.getAccountPhoto(accountInfo.getAccountId());
        AccountHelper.storePhoto(accountInfo.getCodusu(), picture);
    }

    /**
     * Builds the in-memory link from a Usuario row, passing CODUSU, NOMEUSU, ACCOUNTID, the
     * ACCOUNTTOKEN column read with asClob, and ACCOUNTEMAIL in constructor order.
     */
    public static AccountInfo createAccountInfo(DynamicVO usuarioVO) {
        return new AccountInfo(
                usuarioVO.asBigDecimal("CODUSU"),
                usuarioVO.asString("NOMEUSU"),
                usuarioVO.asString("ACCOUNTID"),
                usuarioVO.asClob("ACCOUNTTOKEN"),
                usuarioVO.asString("ACCOUNTEMAIL"));
    }

    public static void log(String string) {
        System.out.println("[AccountHelper] " + string);
    }

    /**
     * The prefix is joined into the format string, so any percent sign in the message must be
     * escaped as %% or String.format throws.
     */
    public static void log(String string, Object... args) {
        System.out.println(String.format("[AccountHelper] " + string, args));
    }

    /**
     * Clears the account columns through deleteAccountInfo; no value of accountInfo other than its
     * CODUSU is used.
     */
    public static void updateAccountInfo(AccountInfo accountInfo) throws Exception {
        deleteAccountInfo(accountInfo.getCodusu());
    }

    /**
     * The local link is cleared only after the remote partner unlink returns OK. On any other
     * status the row keeps its account data, and the response is returned for the caller to
     * inspect.
     */
    public static AccountConnection.HttpResponse unlinkAccountPartner(AccountInfo accountInfo) throws Exception {
        AccountConnection.HttpResponse response = AccountCalls.unlinkUserPartner(accountInfo.getAccountId());

        if(response.isOk()) {
            deleteAccountInfo(accountInfo.getCodusu());
        }

        return response;
    }

    /**
     * Follows the same order as unlinkAccountPartner, but the remote call receives both the CODUSU
     * and the account id.
     */
    public static AccountConnection.HttpResponse unlinkUserDevice(AccountInfo accountInfo) throws Exception {
        AccountConnection.HttpResponse response = AccountCalls.unlinkUserDevice(accountInfo.getCodusu(), accountInfo.getAccountId());

        if(response.isOk()) {
            deleteAccountInfo(accountInfo.getCodusu());
        }

        return response;
    }

    /**
     * Any status other than OK, including server errors, is treated as an invalid token.
     */
    public static boolean validateToken(String token) {
        AccountConnection.HttpResponse response = AccountCalls.validateToken(token);

        boolean isValid = false;
        if (response.isOk()) {
            isValid =  true;
        }
        return isValid;
    }

    /**
     * Returns the FOTO blob as asBlob gives it, and rethrows any failure through
     * MGEModelException.throwMe; getCurrentPhotoBase64 treats a null result as no photo.
     */
    public static byte[] getCurrentPhoto(BigDecimal codusu) throws MGEModelException {
        byte[] photo = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JapeWrapper jape = JapeFactory.dao("Usuario");
            DynamicVO dynamicVO = jape.findByPK(codusu);
            photo = dynamicVO.asBlob("FOTO");

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return photo;
    }

    public static String getCurrentPhotoBase64(BigDecimal codusu) throws MGEModelException {
        byte[] photo = getCurrentPhoto(codusu);
        if (photo != null) {
            return Base64.encodeBase64String(photo);
        }

        return null;
    }

    /**
     * Asks the remote users lookup for the account by id with base_64 set to true, then decodes
     * the picture-base-64 field. The body is parsed as returned, so it must hold
     * data.picture-base-64 as a string.
     */
    public static byte[] getAccountPhoto(String accountId) {
        Map<String, String> parametersMap = new HashMap<>();
        List<Map<String, String>> parametersMapList = new ArrayList<>();

        parametersMap.put("field", "id");
        parametersMap.put("value", accountId);
        parametersMap.put("base_64", "true");

        parametersMapList.add(parametersMap);

        AccountConnection.HttpResponse response = AccountConnection.doGet("/users/get-by", parametersMapList);

        JsonParser jsonParser = new JsonParser();
        String picture = jsonParser.parse(response.getResponseBody()).getAsJsonObject().get("data").getAsJsonObject().get("picture-base-64").getAsString();
        byte[] pictureBin = Base64.decodeBase64(picture);
        return pictureBin;
    }

    /**
     * Always opens its own transaction with execWithTX, without the hasTransaction check used by
     * storeAccountPhoto, and updates only FOTO.
     */
    public static void storePhoto(final BigDecimal codusu, final byte[] picture) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JapeWrapper jape = JapeFactory.dao("Usuario");
                    jape.prepareToUpdateByPK(codusu).set("FOTO", picture).update();
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Loads the Usuario row by primary key and converts it through createAccountInfo; failures are
     * rethrown through MGEModelException.throwMe.
     */
    public static AccountInfo getAccountInfo(final BigDecimal codUsu) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        AccountInfo accountInfo = null;
        try {
            hnd = JapeSession.open();
            JapeWrapper jape = JapeFactory.dao("Usuario");
            DynamicVO usuarioVO = jape.findByPK(codUsu);
            accountInfo = createAccountInfo(usuarioVO);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return accountInfo;
    }

    /**
     * Returns at once when there is no account info or no token; otherwise it queues a background
     * task named AccountRefreshToken that calls refreshToken. The task reads
     * authInfo.getAccountInfo again when it runs, and its exceptions are printed, never passed
     * back to the caller.
     */
    public static void doRefreshTokenAsync(final AuthenticationInfo authInfo) throws Exception {
        char[] tokenAccountInfo = authInfo.getAccountInfo() != null
                ? authInfo.getAccountInfo().getAccountToken() != null
                ? authInfo.getAccountInfo().getAccountToken() : null : null;

        if (tokenAccountInfo == null) {
            return;
        }

        AsyncLabsAction.AsyncLabsTask t = new AsyncLabsAction.AsyncLabsTask("AccountRefreshToken", false, false);
        t.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountHelper.refreshToken(authInfo.getAccountInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AsyncLabsAction.addTask(t);
    }

    /**
     * Returns the refreshed data.access_token, or null on any non-OK status; unlike refreshToken,
     * nothing is stored.
     */
    public static String updateToken(String accountToken) throws Exception {
        char[] oldToken = accountToken.toCharArray();
        String newToken = null;

        AccountConnection.HttpResponse response = AccountCalls.refreshTokenAccount(oldToken);

        if (response.isOk()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonObject data = json.get("data").getAsJsonObject();
            newToken = data.get("access_token").getAsString();
        }

        return newToken;
    }

    /**
     * Parses the response the same way as updateToken but calls the full-token endpoint; it
     * returns null on a non-OK status and stores nothing.
     */
    public static String getFullTokenAccount(String accountToken) throws Exception {
        char[] oldToken = accountToken.toCharArray();
        String newToken = null;

        AccountConnection.HttpResponse response = AccountCalls.getFullTokenAccount(oldToken);

        if (response.isOk()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonObject data = json.get("data").getAsJsonObject();
            newToken = data.get("access_token").getAsString();
        }

        return newToken;
    }

    /**
     * Returns the base URL that the static initializer chose from the account.environment
     * property; the three getters below work the same way.
     */
    public static String getAccountEnvironmentUrl() {
        return ACCOUNT_URL;
    }

    public static String getLoginAccountEnvironmentUrl() {
        return LOGIN_ACCOUNT_URL;
    }

    public static String getLoginAccountComponentEnvironmentUrl() {
        return LOGIN_ACCOUNT_COMPONENT_URL;
    }

    public static String getInfoAccountComponentEnvironmentUrl() {
        return INFO_ACCOUNT_COMPONENT_URL;
    }

    /**
     * Returns the picture claim as text, or null when the claim is JSON null. storeAccountInfo
     * uses this value both as the stored photo name and as the download URL.
     */
    public static String getNamePhotoByToken(char[] token) throws Exception {
        TokenJWT dataToken = new TokenJWT(token);
        JsonObject body = dataToken.getBodyJson();
        String namePhoto = null;

        if(!body.get("picture").isJsonNull()) {
            namePhoto = body.get("picture").getAsString();
        }

        return namePhoto;
    }

    /**
     * Reads ACCOUNTNOMEFOTO, the picture name saved beside FOTO, which storeAccountInfo compares
     * with the token's picture claim.
     */
    public static String getCurrentNamePhoto(BigDecimal codusu) throws Exception {
        String namePhoto = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            JapeWrapper jape = JapeFactory.dao("Usuario");
            DynamicVO dynamicVO = jape.findByPK(codusu);
            namePhoto = dynamicVO.asString("ACCOUNTNOMEFOTO");
        } finally {
            JapeSession.close(hnd);
        }
        return namePhoto;
    }

    /**
     * Treats the name as a URL and downloads it over HTTPS using a TLSv1.2 context built with the
     * default key and trust managers. Because of the cast to HttpsURLConnection, a non-https URL
     * fails with a ClassCastException.
     */
    public static byte[] getPhotoByName(String namePhoto) throws Exception {
        URL imageUrl = new URL(namePhoto);

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection conn = (HttpsURLConnection) imageUrl.openConnection();
        conn.setSSLSocketFactory(sslContext.getSocketFactory());

        InputStream is = conn.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies the stream in chunks of up to 1024 bytes until read returns -1. For example, a
        // 2500-byte image may arrive as 1024, 1024 and 452 bytes, though a single read may return
        // fewer.
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, read);
        }

        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Reads the global switch first; a null auth, a B2B session or a SUP session each then turn
     * the feature off for that user.
     */
    public static boolean isAccountEnabled(AuthenticationInfo auth) throws Exception {
        return
                isAccountEnabled()
                        && auth != null
                        && !auth.isB2B()
                        && !auth.isSUP();
    }

    /**
     * The parameter value is cast to boolean, so it must be stored as a Boolean; a null value
     * throws when unboxed.
     */
    public static boolean isAccountEnabled() throws Exception {
        return (boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account");
    }

    /**
     * Registers a device for the user on the remote service. The payload carries role ROLE_OM_ID,
     * the name OM, the email claim (empty when absent or null), the user code and name, the
     * environment labels from the static initializer, the caller's URL and the token itself.
     */
    public static void createAccountDevice(String accountToken, BigDecimal codUsu, String nomeUsu, String environmentUrl) throws Exception{

        TokenJWT dataToken = new TokenJWT(accountToken);
        JsonObject body = dataToken.getBodyJson();

        String accountEmail = (body.get("email") == null || body.get("email").isJsonNull()) ? "" : body.get("email").getAsString();

        JsonObject json = new JsonObject();
        json.addProperty("role_id", ROLE_OM_ID);
        json.addProperty("email", accountEmail);
        json.addProperty("cod_usu", codUsu);
        // nomeUsu is re-encoded through ISOtoUTF8 before it is sent, so non-ASCII letters reach
        // the service as several characters each.
        json.addProperty("nome_usu", AccountHelper.ISOtoUTF8(nomeUsu));
        json.addProperty("name", "OM");
        json.addProperty("environment", ENVIRONMENT);
        json.addProperty("base_nickname", BASE_NICKNAME);
        json.addProperty("environment_url", environmentUrl);
        json.addProperty("token", accountToken);

        AccountConnection.HttpResponse response = AccountCalls.createAccountDevice(json);

        // On failure, a response.message in the JSON body becomes the error text; otherwise a
        // generic permission error is raised. The body is always parsed as JSON first, so a
        // non-JSON error body raises a parse exception instead.
        if(!response.isOk()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonResult = jsonParser.parse(response.getResponseBody()).getAsJsonObject();

            if(jsonResult.has("response")){
                JsonObject jsonResponse = jsonResult.get("response").getAsJsonObject();

                if(jsonResponse.has("message")) {
                  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06514", new Exception(jsonResponse.get("message").getAsString()));
                }
            }

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06515", new Exception("No foi possvel atribuir permisso para o usurio"));
        }
    }

    /**
     * Returns true only when the matched user has both a non-empty ACCOUNTID and a non-empty
     * ACCOUNTTOKEN; when no user matches, both values stay null and the result is false.
     */
    private static boolean hasLinkedAccount(final String nomeUsu) throws Exception {
        boolean hasLinked = false;
        String accountId = null;
        String accountToken = null;

        JsonObject data = getDataUser(nomeUsu);

        if(!data.entrySet().isEmpty()) {
            accountId = (data.get("accountId") == null || data.get("accountId").isJsonNull()) ? "" : data.get("accountId").getAsString();
            accountToken = (data.get("accountToken") == null || data.get("accountToken").isJsonNull()) ? "" : data.get("accountToken").getAsString();
        }

        if(StringUtils.getEmptyAsNull(accountId) != null && StringUtils.getEmptyAsNull(accountToken) != null) {
            hasLinked = true;
        }

        return hasLinked;
    }

    /**
     * Returns an empty JsonObject when no row matches, which callers detect with
     * entrySet().isEmpty(); otherwise only the first row is copied.
     */
    private static JsonObject getDataUser(String nomeUsu) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        JsonObject dataUser = new JsonObject();

        try{
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryUsers = new NativeSql(jdbc);
            queryUsers.appendSql(" SELECT ");
            queryUsers.appendSql("    CODUSU, ACCOUNTID, ACCOUNTTOKEN	");
            queryUsers.appendSql(" FROM ");
            queryUsers.appendSql("    TSIUSU ");
            queryUsers.appendSql(" WHERE ");
            // UPPER on the column and TRIM(UPPER) on the parameter make the match case-insensitive
            // and ignore spaces around the argument; for example, ' ana ' matches NOMEUSU ANA.
            queryUsers.appendSql(" 	  UPPER(NOMEUSU) = TRIM(UPPER(:NOMEUSU)) ");
            queryUsers.setNamedParameter("NOMEUSU", nomeUsu);

            ResultSet data = queryUsers.executeQuery();

            if(data.next()) {
                dataUser.addProperty("codUsu", data.getBigDecimal("CODUSU"));
                dataUser.addProperty("accountId", data.getString("ACCOUNTID"));
                dataUser.addProperty("accountToken", data.getString("ACCOUNTTOKEN"));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return dataUser;
    }

    /**
     * Uses the same guard and queueing pattern as doRefreshTokenAsync, but the queued task pulls
     * the remote login credentials into the local TSISUEIP cache.
     */
    public static void doUpdateCredentialsMeldariaIdAsync(final AuthenticationInfo authInfo) throws Exception {
        char[] token =
            authInfo.getAccountInfo() != null
                ? authInfo.getAccountInfo().getAccountToken() != null
                    ? authInfo.getAccountInfo().getAccountToken() : null : null;

        if (token == null) {
            return;
        }

        AsyncLabsAction.AsyncLabsTask t = new AsyncLabsAction.AsyncLabsTask("UpdateCredentialsMeldariaId", false, false);
        t.setTaskBody(new Runnable() {
          @Override
          public void run() {
            try {
              AccountHelper.updateCredentialsMeldariaId(authInfo.getAccountInfo());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        AsyncLabsAction.addTask(t);
    }

    /**
     * Pulls the remote credentials for the token and upserts them into TSISUEIP, stamping CPOD
     * with the current time. A null or non-OK response leaves the cache untouched.
     */
    private static void updateCredentialsMeldariaId(AccountInfo accountInfo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        String token = new String(accountInfo.getAccountToken());

        AccountConnection.HttpResponse response =  AccountCalls.getCredentials(token);

        if (response != null && response.isOk()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonObject data = json.get("data").getAsJsonObject();

            String cpoi = data.get("identification_number").getAsString();//NOMEUSU
            String cpoe = data.get("email").getAsString();//EMAIL
            String cpop = data.get("password").getAsString();//SENHA
            String cpou = data.get("id").getAsString();//ACCOUNTID

            // Looks up an existing cache row by email or by identification number, whichever
            // matches first.
            Map<String, String> credentials = credentialsUser(cpoe, cpoi);

            try {
                hnd = JapeSession.open();
                hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                // An existing row is updated under its stored CPOU rather than the remote id, so a
                // row found by email keeps its key while taking the new identification number,
                // email and password. With no existing row, a new one is inserted under the remote
                // id.
                if(!credentials.isEmpty()) {
                    NativeSql updateCredential = new NativeSql(jdbc);
                    updateCredential.appendSql(" UPDATE TSISUEIP SET CPOI = :CPOI, CPOE = :CPOE, CPOP = :CPOP, CPOD = :CPOD WHERE CPOU = :CPOU ");
                    updateCredential.setNamedParameter("CPOU", credentials.get("cpou"));
                    updateCredential.setNamedParameter("CPOI", cpoi);
                    updateCredential.setNamedParameter("CPOE", cpoe);
                    updateCredential.setNamedParameter("CPOP", cpop);
                    updateCredential.setNamedParameter("CPOD", TimeUtils.getNow());
                    updateCredential.executeUpdate();

                } else {
                    NativeSql insertCredential = new NativeSql(jdbc);
                    insertCredential.appendSql(" INSERT INTO TSISUEIP (CPOU, CPOI, CPOE, CPOP, CPOD) VALUES (:CPOU, :CPOI, :CPOE, :CPOP, :CPOD) ");
                    insertCredential.setNamedParameter("CPOU", cpou);
                    insertCredential.setNamedParameter("CPOI", cpoi);
                    insertCredential.setNamedParameter("CPOE", cpoe);
                    insertCredential.setNamedParameter("CPOP", cpop);
                    insertCredential.setNamedParameter("CPOD", TimeUtils.getNow());
                    insertCredential.executeUpdate();
                }
            } finally {
                JapeSession.close(hnd);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Returns false for an empty map without calling BCrypt; otherwise it passes the plain
     * password and the stored CPOP value to BCrypt.check.
     */
    private static Boolean checkPassword(Map<String, String> credentials, String cpop) throws Exception {
        Boolean isValid = false;
        if(!credentials.isEmpty() && BCrypt.check(cpop, credentials.get("cpop"))) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Credentials stay valid for 24 hours after CPOD. For example, a stamp of day 1 at 10:00
     * expires once the current time passes day 2 at 10:00; exactly that instant is still valid,
     * because compareTo then returns 0.
     */
    private static Boolean expiredCredentials(Timestamp credentialDhExpira) {
        Boolean isExpired = false;

        Calendar calDhExpira = Calendar.getInstance();
        calDhExpira.setTime(credentialDhExpira);
        calDhExpira.add(Calendar.HOUR_OF_DAY, 24);

        Calendar calDateNow = Calendar.getInstance();
        calDateNow.setTime(TimeUtils.getNow());

        /*
         * Caso a DHEXPIRA seja anterior a data atual as credenciais la salvas serO invalidas
         */
        if(calDhExpira.compareTo(calDateNow) == -1) {
            isExpired = true;
        }

        return isExpired;
    }

    /**
     * Looks up one cache row matching the email or the identification number and returns its five
     * columns as strings; an empty map means no match. When several rows match, only the first row
     * read is used.
     */
    private static Map<String, String> credentialsUser(String cpoe, String cpoi) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        Map<String, String> credentials = new HashMap<String, String>();
        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql dataCredential = new NativeSql(jdbc);
            dataCredential.appendSql(" SELECT CPOE, CPOI, CPOP, CPOU, CPOD FROM TSISUEIP WHERE CPOE = :CPOE OR CPOI = :CPOI");
            dataCredential.setNamedParameter("CPOE", cpoe);
            dataCredential.setNamedParameter("CPOI", cpoi);

            ResultSet data = dataCredential.executeQuery();
            if(data.next()) {
                credentials.put("cpoe", data.getString("CPOE"));
                credentials.put("cpoi", data.getString("CPOI"));
                credentials.put("cpop", data.getString("CPOP"));
                credentials.put("cpou", data.getString("CPOU"));
                credentials.put("cpod", data.getString("CPOD"));
            }
            return credentials;
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Logs in against the cache, trying the same login string as both email and identification
     * number. The checks run in order: unknown login, expired cache, wrong password, and each
     * raises its own registered error.
     */
    public static String getNomeUsuByCredentials(String accountUser, String accountPassword) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        String nomeUsu = null;
        Collection<DynamicVO> usuariosVO = null;
        Map<BigDecimal, String> mapUsers = new HashMap<>();

        String cpou = accountUser;
        String cpop = accountPassword;
        String cpoe = cpou;
        String cpoi = cpou;

        Map<String, String> credentials = credentialsUser(cpoe, cpoi);

        if(!credentials.isEmpty()) {
            // CPOD comes back as a string, so Timestamp.valueOf needs it in yyyy-mm-dd hh:mm:ss
            // form or it throws IllegalArgumentException.
            Timestamp credentialDhExpira = Timestamp.valueOf(credentials.get("cpod"));

            if(expiredCredentials(credentialDhExpira)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07367", new Exception("Suas credenciais de usu\u00e1rio/senha expiraram."));
            }

            if (checkPassword(credentials, cpop)) {
                try {
                    hnd = JapeSession.open();

                    String accountId = credentials.get("cpou");

                    JapeWrapper jape = JapeFactory.dao("Usuario");

                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                    // Local users are found by using the cached CPOU as ACCOUNTID. More than one
                    // user raises NonUniqueUserFoundException with a null token, and zero users
                    // leave nomeUsu null.
                    usuariosVO = jape.find("ACCOUNTID = ?", new Object[] { accountId });

                    if (usuariosVO != null) {
                        if (usuariosVO.size() > 1) {
                            for (DynamicVO usuarioVO : usuariosVO) {
                                mapUsers.put(usuarioVO.asBigDecimal("CODUSU"), usuarioVO.asString("NOMEUSU"));
                            }

                            throw (NonUniqueUserFoundException) SKError.registry(TSLevel.ERROR, mapUsers.toString(), new NonUniqueUserFoundException(mapUsers, null));
                        }

                        for (DynamicVO usuarioVO : usuariosVO) {
                            nomeUsu = usuarioVO.asString("NOMEUSU");
                        }

                        // After the password check passes, the row is rewritten with its own
                        // values and a fresh CPOD, so each login restarts the 24-hour window
                        // checked by expiredCredentials.
                        NativeSql updateCredential = new NativeSql(jdbc);
                        updateCredential.appendSql(" UPDATE TSISUEIP SET CPOI = :CPOI, CPOE = :CPOE, CPOP = :CPOP, CPOD = :CPOD WHERE CPOU = :CPOU ");
                        updateCredential.setNamedParameter("CPOU", credentials.get("cpou"));
                        updateCredential.setNamedParameter("CPOI", credentials.get("cpoi"));
                        updateCredential.setNamedParameter("CPOE", credentials.get("cpoe"));
                        updateCredential.setNamedParameter("CPOP", credentials.get("cpop"));
                        updateCredential.setNamedParameter("CPOD", TimeUtils.getNow());
                        updateCredential.executeUpdate();
                    }

                } finally {
                    JapeSession.close(hnd);
                    JdbcWrapper.closeSession(jdbc);
                }
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07368", new Exception("Senha inv\u00e1lida."));
            }
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07366", new Exception("Nome de usu\u00e1rio inv\u00e1lido."));
        }

        return nomeUsu;
    }

    /**
     * Encodes the text as UTF-8 and reads those bytes back as ISO-8859-1, so each non-ASCII
     * character becomes one char per UTF-8 byte: João turns into JoÃ£o, while pure ASCII is
     * unchanged. Both charsets must be supported by every Java platform, so the catch does not
     * trigger in practice.
     */
    public static String ISOtoUTF8(final String str) {
        try {
            return new String(str.getBytes("UTF-8"),"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Returns true only for non-null info whose account id is non-null; an empty-string id still
     * counts as present.
     */
    public static boolean isAccountId(AccountInfo accountInfo) throws Exception {
        if (accountInfo != null && accountInfo.getAccountId() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the partner list of the account found for the email, not the id itself. The result
     * is null when either remote call returns a non-OK status.
     */
    public static JsonArray getAccountIdByEmail(String email, String token) {
        AccountConnection.HttpResponse response = AccountCalls.getAccountByEmail("email", email, token);

        if (response.isOk()) {
            JsonParser jsonParser = new JsonParser();

            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonObject data = json.get("data").getAsJsonObject();

            // A missing id claim in the response is passed on as null to the partner lookup.
            String id = data.get("id") != null ? data.get("id").getAsString() : null;
            JsonArray partners = getPartnersById(id);

            return partners;
        }

        return null;
    }

    private static JsonArray getPartnersById(String id) {
        AccountConnection.HttpResponse response = AccountCalls.getPartnersPlace(id);

        if (response.isOk()) {
            JsonParser jsonParser = new JsonParser();

            JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
            JsonArray data = json.get("data").getAsJsonArray();

            return data;
        }

        return null;
    }

    /**
     * Base64-decodes the value and hands the resulting bytes to Analytics.decode.
     */
    public static String decodeAnalyticsUser(String usuario) {
        String sorteado = Analytics.decode(Base64.decodeBase64(usuario));
        return sorteado;
    }

    /**
     * Reads INTERNO for the user and passes its bytes, in the platform default charset, to
     * Analytics.encode; getInterno needs the row and the column to exist.
     */
    public static String getEncodedInternalPassword(BigDecimal codUsu) throws Exception {
        String password = getInterno(codUsu);
        String sorteado = Analytics.encode(password.getBytes());
        return sorteado;
    }

    /**
     * Maps a local password-rule key to its remote field name, e.g. TAMMINSENHA to minimum_size.
     * Keys are matched case-sensitively, and any unknown key returns an empty string.
     */
    public static String getParameterNameByKey(String key) {
        String name = "";

        if(key.equals("QTDMAXREPSEQ"))
            name = "count_repeated_number";

        if(key.equals("TIPDIG4"))
            name = "special_character";

        if(key.equals("TIPDIG3"))
            name = "count_number";

        if(key.equals("TIPDIG2"))
            name = "lowercase_letter";

        if(key.equals("TIPDIG1"))
            name = "uppercase_letter";

        if(key.equals("TAMMINSENHA"))
            name = "minimum_size";

        if(key.equals("QTDDIGSEQNOME"))
            name = "restricted_digit";

        return name;
    }

    /**
     * Saves the sync-password parameter for user code zero inside its own transaction, wrapping
     * any failure in MGEModelException.
     */
    public static void changeParameterState(final String value) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    MGECoreParameter.saveParameterByUser("br.com.meldaria.mge.sync.param.pass", value, BigDecimal.ZERO);
                }});
        } catch(Exception e){
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns null when the habvaltipousu parameter is off, which makes both validaUsuario methods
     * accept any user.
     */
    private static BigDecimal validateTypeUser(String nomeUsu) throws Exception {
        boolean habvaltipousu = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.modelcore.habvaltipousu");
        BigDecimal typeUser = null;

        if (habvaltipousu) {
            typeUser = getTypeUserByNomeUsu(nomeUsu);
        }

        return typeUser;
    }

    /**
     * Rejects users whose TIPOUSU is 0. Because getTypeUserByNomeUsu also returns 0 for an unknown
     * name, an unknown user is rejected here whenever the check is on.
     */
    public static void validaUsuarioIntegracao(String nomeUsu) throws Exception {
        BigDecimal type = validateTypeUser(nomeUsu);

        if ((type != null) && (BigDecimal.ZERO.compareTo(type) == 0)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07369", new Exception("Usu\u00e1rio informado n\u00e3o tem permiss\u00e3o de acesso"));
        }
    }

    /**
     * Rejects only users whose TIPOUSU is 1; unknown names come back as 0 and pass.
     */
    public static void validaUsuarioInterface(String nomeUsu) throws Exception {
        BigDecimal type = validateTypeUser(nomeUsu);

        if ((type != null) && (BigDecimal.ONE.compareTo(type) == 0)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07370", new Exception("Usu\u00e1rio informado n\u00e3o tem permiss\u00e3o de acesso"));
        }
    }

    /**
     * Upper-cases and trims the argument to match NOMEUSU; a missing row maps to 0 rather than
     * null.
     */
    private static BigDecimal getTypeUserByNomeUsu(String nomeUsu) throws Exception {
        JapeSession.SessionHandle hnd = null;
        BigDecimal typeUser = null;

        try {
            hnd = JapeSession.open();
            JapeWrapper jape = JapeFactory.dao("Usuario");
            DynamicVO usuarioVO = jape.findOne(" UPPER(NOMEUSU) = ? ",
                new Object[]{(nomeUsu != null ? nomeUsu.toUpperCase().trim() : nomeUsu)});

            String tipoUsuario = usuarioVO == null ? null : usuarioVO.getProperty("TIPOUSU").toString();
            typeUser = tipoUsuario == null ? BigDecimal.ZERO : new BigDecimal(tipoUsuario);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return typeUser;
    }

    /**
     * Posts the application id, user name and password as JSON and returns the raw response
     * without inspecting its status.
     */
    public static AccountConnection.HttpResponse authentication(int applicationId, String userName, String password)
            throws Exception {

        JsonObject json = new JsonObject();
        json.addProperty("application_id", applicationId);
        json.addProperty("username", userName);
        json.addProperty("password", password);

        AccountConnection.HttpResponse response = AccountCalls.authentication(json);

        return response;
    }

    /**
     * Returns true when the value matches the isValidEmail pattern or eleven digits grouped
     * 3-3-3-2 with optional dots and dash, e.g. 123.456.789-09 or 12345678909. Only the shape is
     * checked; the digits are not validated.
     */
    public static boolean isEmailOrCPF(String nomeUsu) {
        boolean isAuthId = false;
        if (nomeUsu != null && nomeUsu.length() > 0) {
            String expressionEmail = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
            String expressionCPF = "^([0-9]{3})\\.?([0-9]{3})\\.?([0-9]{3})\\-?([0-9]{2})$";
            Pattern patternEmail = Pattern.compile(expressionEmail, Pattern.CASE_INSENSITIVE);
            Matcher matcherEmail = patternEmail.matcher(nomeUsu);

            Pattern patternCPF = Pattern.compile(expressionCPF, Pattern.CASE_INSENSITIVE);
            Matcher matcherCPF = patternCPF.matcher(nomeUsu);

            if (matcherEmail.matches() || matcherCPF.matches()) {
                isAuthId = true;
            }
        }
        return isAuthId;
    }

    /**
     * Filters TSIUSU by ACCOUNTID, so the argument must be an account id. It returns CODUSU mapped
     * to NOMEUSU for every linked user, or an empty map when there are none.
     */
    public static Map<BigDecimal, String> getUsersByAccountEmail(String accountId) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        Map<BigDecimal, String> mapUsers = new HashMap<>();
        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryUsers = new NativeSql(jdbc);
            queryUsers.appendSql(" SELECT ");
            queryUsers.appendSql("    CODUSU, NOMEUSU	");
            queryUsers.appendSql(" FROM ");
            queryUsers.appendSql("    TSIUSU ");
            queryUsers.appendSql(" WHERE ");
            queryUsers.appendSql(" 	ACCOUNTID = :ACCOUNTID  ");

            queryUsers.setNamedParameter("ACCOUNTID", accountId);

            ResultSet data = queryUsers.executeQuery();

            while (data.next()) {
                mapUsers.put(data.getBigDecimal("CODUSU"), data.getString("NOMEUSU"));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return mapUsers;
    }
}
