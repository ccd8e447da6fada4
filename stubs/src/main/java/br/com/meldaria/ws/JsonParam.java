// Replacement for br.com.meldaria.ws.JsonParam (outside platform code), written from its callers.
package br.com.meldaria.ws;

import java.math.BigDecimal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import br.com.meldaria.ws.transformer.json.Json2XMLParser;

/**
 * A named object of a JSON request body, read member by member. A member is a plain value or an object
 * holding the value in "$".
 */
public class JsonParam {

    private final String name;
    private final JsonObject json;

    public JsonParam(JsonObject body, String name) {
        this.name = name;
        JsonElement member = body == null ? null : body.get(name);
        this.json = member != null && member.isJsonObject() ? member.getAsJsonObject() : new JsonObject();
    }

    private JsonElement value(String member) {
        JsonElement value = json.get(member);
        if (value != null && value.isJsonObject()) {
            value = value.getAsJsonObject().get(Json2XMLParser.TEXT_PROPERTY);
        }
        return value == null || value.isJsonNull() ? null : value;
    }

    public String getString(String member) {
        JsonElement value = value(member);
        return value == null ? null : value.getAsString();
    }

    public String getRequiredString(String member) {
        String value = getString(member);
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException("Parâmetro obrigatório não informado: " + name + "." + member);
        }
        return value;
    }

    public BigDecimal getAsBigDecimal(String member) {
        String value = getString(member);
        return value == null || value.trim().length() == 0 ? null : new BigDecimal(value.trim());
    }
}
