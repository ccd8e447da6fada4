/*
 * Business exception whose constructors fill in the severity level, the default locale as a
 * string, and a module name from the application profile ("meldaria" when isMeldariaW() is true,
 * else "jiva"). Callers pass only a message or a cause, plus a code.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.Level;

import java.util.Locale;

public class RegistroBaseBusinessException extends BusinessException {

    private static final long serialVersionUID = -101080208080009030L;

    public RegistroBaseBusinessException(String message, String code) {
        // A code whose first character is 'E' gives ERROR. Any other code, or null, gives WARNING.
        // For example, "E12" is ERROR and "A12" is WARNING.
        super(message, code, code != null && code.charAt(0) == 'E' ? Level.ERROR : Level.WARNING, Locale.getDefault().toString(), ApplicationProfileManager.getInstance().isMeldariaW() ? "meldaria" : "jiva");
    }

    public RegistroBaseBusinessException(Throwable e, String code) {
        super(e, code, code != null && code.charAt(0) == 'E' ? Level.WARNING : Level.WARNING, Locale.getDefault().toString(), ApplicationProfileManager.getInstance().isMeldariaW() ? "meldaria" : "jiva");
    }
}
