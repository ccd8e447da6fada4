package br.com.meldaria.modelcore.evo.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The account linked to a user: the user code and name, the account id and e-mail and the access
 * token (kept as char[], as stored in TSIUSU.ACCOUNTTOKEN).
 */
public class AccountInfo {

    private final BigDecimal codusu;
    private final String nomeusu;
    private final String accountId;
    private char[] accountToken;
    private final String accountEmail;

    public AccountInfo(BigDecimal codusu, String nomeusu, String accountId, char[] accountToken, String accountEmail) {
        this.codusu = codusu;
        this.nomeusu = nomeusu;
        this.accountId = accountId;
        this.accountToken = accountToken;
        this.accountEmail = accountEmail;
    }

    public BigDecimal getCodusu() {
        return codusu;
    }

    public String getNomeusu() {
        return nomeusu;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public char[] getAccountToken() {
        return accountToken;
    }

    public void setAccountToken(char[] accountToken) {
        this.accountToken = accountToken;
    }

    /**
     * The token as text, or null when there is none.
     */
    public String getAccountTokenAsString() {
        return accountToken == null ? null : new String(accountToken);
    }

    /**
     * When the token expires (its "exp" claim, in seconds), or null when there is no token or the
     * token has no expiration.
     */
    public Timestamp getTokenExpiration() throws UnsupportedEncodingException {
        if (accountToken == null) {
            return null;
        }
        JsonObject body = new TokenJWT(accountToken).getBodyJson();
        JsonElement exp = body.get("exp");
        if (exp == null || exp.isJsonNull()) {
            return null;
        }
        return new Timestamp(exp.getAsLong() * 1000L);
    }
}
