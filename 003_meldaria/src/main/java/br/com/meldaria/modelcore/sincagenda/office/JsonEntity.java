package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Base for objects mapped by Gson. Every subclass inherits the "error" member of a server reply.
 */
public abstract class JsonEntity {

    /**
     * Define um formato de DateTime que não tenha informações sobre timezone, e que
     * assume que as definições de data já estejam limpas de qualquer informação 
     * sobre timezone.
     */
    public final static String DATEFORMAT_TIMECLEAR = "yyyy-MM-dd'T'00:00:00.0000000";

    /**
     * Formato legível para Display
     */
    public static final String DATEFORMAT_DISPLAY = "dd/MM/yyyy HH:mm:ss";
    
    /**
     * Formato de data e hora sem informação de timezone
     */
    public static final String DATEFORMAT_TIME_NOZONE = "yyyy-MM-dd'T'HH:mm:ss.0000000";
    
    /**
     * Formato apenas com a data
     */
    public static final String DATEFORMAT_ONLYDATE = "yyyy-MM-dd";
    
    /**
     * Filled only when the reply contains an "error" object, otherwise null.
     */
    @SerializedName("error")
    private ResponseError responseError;

    public ResponseError getResponseError() {
        return responseError;
    }

    /**
     * Cria uma nova instancia de <code>Gson</code>
     * 
     * @return nova instancia de <code>Gson</code>
     */
    public static Gson buildGson() {
        return buildGson(false);
    }

    /**
     * Cria uma nova instancia de <code>Gson</code>, com formatação para ser amigável à leitura
     * 
     * @return nova instancia de <code>Gson</code>
     */
    public static Gson buildPrettyGson() {
        return buildGson(true);
    }

    /**
     * Builds a new Gson on each call with no custom adapters. Dates stay plain strings and enums
     * use constant names. Pretty printing only adds whitespace to the output.
     */
    private static Gson buildGson(boolean prettyFormat) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        if (prettyFormat) {
            gsonBuilder.setPrettyPrinting();
        }
        return gsonBuilder.create();
    }

    /**
     * Erro retornado na resposta do servidor
     */
    public static class ResponseError {
        @SerializedName("code")
        private String code;
        
        @SerializedName("message")
        private String message;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
