// Replacement for br.com.meldaria.ws.RuntimeBusinessException (outside platform code), written from its callers.
package br.com.meldaria.ws;

/** Unchecked form of {@link BusinessException}. */
public class RuntimeBusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final Level level;
    private final String locale;
    private final String product;

    public RuntimeBusinessException(String message, String code, Level level, String locale, String product) {
        super(message);
        this.code = code;
        this.level = level;
        this.locale = locale;
        this.product = product;
    }

    public RuntimeBusinessException(Throwable cause, String code, Level level, String locale, String product) {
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
