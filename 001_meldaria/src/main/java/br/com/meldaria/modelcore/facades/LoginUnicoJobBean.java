/*
 * Abstract session bean whose onSchedule hands each scheduled run to
 * LoginUnicoHelper.synchronizeUsers. It declares no lifecycle methods, so a concrete subclass must
 * supply them.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.loginunico.LoginUnicoHelper;

import javax.ejb.SessionBean;

public abstract class LoginUnicoJobBean implements SessionBean {

	private static final long serialVersionUID = 7072935360467389061L;

	public void onSchedule() throws Exception, MGEModelException {
		LoginUnicoHelper.synchronizeUsers();
	}
}
