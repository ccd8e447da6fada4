package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.ws.Level;
import br.com.meldaria.ws.RuntimeBusinessException;

import java.util.Locale;

/**
 * Unchecked counterpart. Codes starting with 'E' give ERROR, while other codes or null give
 * WARNING. An empty code throws at charAt(0). The label is "meldaria" when isMeldariaW, else "jiva".
 */
public class EstoqueBusinessRuntimeException extends RuntimeBusinessException {

	private static final long serialVersionUID = -101881248487079035L;
	
	public EstoqueBusinessRuntimeException(String message, String codigo) {
		super(message, codigo, (codigo != null)
				&& (codigo.charAt(0) == 'E') ? Level.ERROR : Level.WARNING,
				Locale.getDefault().toString(), ApplicationProfileManager
						.getInstance().isMeldariaW() ? "meldaria" : "jiva");
	}

	public EstoqueBusinessRuntimeException(Throwable e, String codigo) {
		super(e, codigo, (codigo != null)
				&& (codigo.charAt(0) == 'E') ? Level.ERROR : Level.WARNING,
				Locale.getDefault().toString(), ApplicationProfileManager
						.getInstance().isMeldariaW() ? "meldaria" : "jiva");
	}

}
