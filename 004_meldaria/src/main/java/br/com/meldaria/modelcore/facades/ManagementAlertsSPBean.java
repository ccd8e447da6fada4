/*
 * Answers whether an alert's query returns any rows. executeCriteria reads the base64 ciphertext
 * from the request's criteria field and a base64 AES key from alertId. It decrypts the SQL and
 * refuses it if the words update, insert or delete appear. It then runs the SQL on a JDBC
 * connection and replies with a JSON hasData flag. The Jape session and the JDBC session are both
 * closed in the finally block, even when decryption, the word check or the query throws.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.ejb.SessionBean;
import javax.xml.bind.DatatypeConverter;

public class ManagementAlertsSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    /**
     * If the criteria or alertId field is missing, Gson's get returns null and getAsString fails
     * before any session opens.
     */
    public void executeCriteria(ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        String encryptedCriteria = ctx.getJsonRequestBody().get("criteria").getAsString();
        String key = ctx.getJsonRequestBody().get("alertId").getAsString();
        String dsName = null;
        String criteria = null;
        Boolean hasData = false;
        try {
            Statement st;
            ResultSet rs;

            // The session is opened first so the finally block has a handle to close whichever
            // later step fails.
            hnd = JapeSession.open();

            // Decryption has to come first because the word check only works on plaintext SQL.
            criteria = decryptCriteria(encryptedCriteria, key);
            criteria = legitimatizeCriteria(criteria);

            jdbc = (dsName == null) ? EntityFacadeFactory.getDWFFacade().getJdbcWrapper() : EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
            jdbc.openSession();

            st = jdbc.getConnection().createStatement();
            rs = st.executeQuery(criteria);

            // One next() call is enough because only whether a row exists matters: a query
            // yielding 0 rows gives false, and one yielding 5 rows gives true.
            if (rs.next()) {
                hasData = true;
            }
            JsonObject response = new JsonObject();
            response.addProperty("hasData", hasData);
            ctx.setJsonResponse(response);

        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Empty criteria are registered under CORE_E03689 and thrown as IllegalArgumentException. A
     * key that does not decode to 16, 24 or 32 bytes makes init throw, and ciphertext the cipher
     * cannot decrypt makes doFinal throw.
     */
    private String decryptCriteria(String encryptedCriteria, String key) throws Exception {
        if (StringUtils.isEmpty(encryptedCriteria)) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03689", new IllegalArgumentException("Instrução inválida ou vazia!"));

        byte[] decodeEncryptedCriteria = DatatypeConverter.parseBase64Binary(encryptedCriteria);
        byte[] decodedKey = DatatypeConverter.parseBase64Binary(key); // decode the base64 encoded string
        SecretKeySpec secretKey = new SecretKeySpec(decodedKey, "AES"); // rebuild key using SecretKeySpec

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decodeDecryptedCriteria = cipher.doFinal(decodeEncryptedCriteria);
        // The bytes become text with the platform default charset, so non-ASCII SQL depends on the
        // server's locale.
        return new String(decodeDecryptedCriteria);
    }

    /**
     * The \b boundaries match only whole words. "DELETE FROM t" is rejected, and so is "select *
     * from t where x = 'update'". A column named updated_at passes, because the trailing letters
     * keep the word going.
     */
    private String legitimatizeCriteria(String criteria) throws Exception {
        Pattern hasInsertOrDeleteOrUpdateInCriteria = Pattern.compile("\\bupdate\\b|\\binsert\\b|\\bdelete\\b", Pattern.CASE_INSENSITIVE + Pattern.MULTILINE + Pattern.DOTALL + Pattern.UNICODE_CASE);
        Matcher match = hasInsertOrDeleteOrUpdateInCriteria.matcher(criteria);

        if (match.find()) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03690", new IllegalArgumentException("Permitido apenas a execução de consultas, a instrução possui 'UPDATE' ou 'INSERT' ou 'DELETE' e tais comandos não são permitidos."));
        return criteria;
    }

}
