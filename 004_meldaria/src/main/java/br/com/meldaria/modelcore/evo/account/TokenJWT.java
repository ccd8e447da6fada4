package br.com.meldaria.modelcore.evo.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * An account access token in JWT form (header.body.signature, each part Base64URL). Only the body
 * is read; the signature is not checked here.
 */
public class TokenJWT {

    private final String token;

    public TokenJWT(String token) {
        this.token = token;
    }

    public TokenJWT(char[] token) {
        this(token == null ? null : new String(token));
    }

    /**
     * The claims of the token body, for example "id", "email", "user_name" and "exp".
     */
    public JsonObject getBodyJson() throws UnsupportedEncodingException {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Token JWT inválido: corpo não encontrado.");
        }
        String body = new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8");
        return JsonParser.parseString(body).getAsJsonObject();
    }
}
