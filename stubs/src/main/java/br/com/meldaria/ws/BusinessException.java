// Replacement for br.com.meldaria.ws.BusinessException (outside platform code), written from its callers.
package br.com.meldaria.ws;

/** A rule of the business refused the operation; the message is meant for the user. */
public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final Level level;
    private final String locale;
    private final String product;

    public BusinessException(String message) {
        this(message, null, Level.ERROR, null, null);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
        this.code = null;
        this.level = Level.ERROR;
        this.locale = null;
        this.product = null;
    }

    public BusinessException(Throwable cause) {
        this(cause, null, Level.ERROR, null, null);
    }

    public BusinessException(String message, String code, Level level, String locale, String product) {
        super(message);
        this.code = code;
        this.level = level;
        this.locale = locale;
        this.product = product;
    }

    public BusinessException(Throwable cause, String code, Level level, String locale, String product) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = code;
        this.level = level;
        this.locale = locale;
        this.product = product;
    }

    public String getCode() {
        return code;
    }

    public Level getLevel() {
        return level;
    }

    public String getLocale() {
        return locale;
    }

    public String getProduct() {
        return product;
    }
}
