/*
 * Gson adapter that writes and reads java.util.Date as a UTC string with minute precision. Both
 * directions use one shared SimpleDateFormat, which is not thread-safe, so both methods are
 * synchronized on the adapter.
 */
package br.com.meldaria.modelcore.evo.trial.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>{

    private final DateFormat dateFormatUTC;

    public GsonUTCDateAdapter() {
        // Seconds and milliseconds are dropped on serialize, so a date of 10:15:42 UTC comes back
        // from a round trip as 10:15:00.
        dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateFormatUTC.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            return dateFormatUTC.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            // A parse failure is registered under an error code and rethrown as
            // JsonParseException, the unchecked type Gson expects from a deserializer.
            throw (JsonParseException) SKError.registry(TSLevel.ERROR, "CORE_E06375", new JsonParseException(e));
        }
    }

}
