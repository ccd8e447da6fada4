/*
 * Local EJB view whose single onSchedule method may fail with MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface VerificadorGapsGestaoJobLocal extends EJBLocalObject {

	public void onSchedule() throws MGEModelException;
}
