package br.com.meldaria.modelcore.comercial.nfse;

import java.time.LocalDateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

/**
 * Turns the JSON of the NFS-e microservice's answers and of the bundled rejection list into the
 * objects that hold them; date-times come as ISO text.
 */
public class ObjectParser {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString()))
            .create();

    private ObjectParser() {
    }

    public static <T> T objectFromJson(JsonElement json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
