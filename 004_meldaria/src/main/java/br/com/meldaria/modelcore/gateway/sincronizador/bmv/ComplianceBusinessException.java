/*
 * Warning-level business exception carrying a compliance message, thrown by
 * ComplianceRegistrosHelper when a movement or the whole environment is blocked.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.Level;

import java.util.Locale;

public class ComplianceBusinessException extends BusinessException {

    private static final long serialVersionUID = -9045834724892014788L;

    public ComplianceBusinessException(String message) {
        super(message, "0", Level.WARNING, Locale.getDefault().toString(), "meldaria");
    }

}
