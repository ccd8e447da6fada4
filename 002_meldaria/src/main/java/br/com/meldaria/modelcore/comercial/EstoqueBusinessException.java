/*
 * Checked stock business exception that supplies the default locale and a product label to the
 * base class. Through the message constructor, a code starting with 'E' gives ERROR, and any other
 * code or null gives WARNING.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.Level;

import java.util.Locale;

public class EstoqueBusinessException extends BusinessException
{
	private static final long serialVersionUID = -101881248487079035L;

	public EstoqueBusinessException(String message, String codigo)
	{
		// charAt(0) fails on an empty code, so callers must pass null or a non-empty code.
		super(message, codigo, (codigo != null) && (codigo.charAt(0) == 'E') ? Level.ERROR : Level.WARNING, Locale.getDefault().toString(), ApplicationProfileManager.getInstance().isMeldariaW() ? "meldaria" : "jiva");
	}

	public EstoqueBusinessException(Throwable e, String codigo)
	{
		super(e, codigo, (codigo != null) && (codigo.charAt(0) == 'E') ? Level.WARNING : Level.WARNING, Locale.getDefault().toString(), ApplicationProfileManager.getInstance().isMeldariaW() ? "meldaria" : "jiva");
	}
}
