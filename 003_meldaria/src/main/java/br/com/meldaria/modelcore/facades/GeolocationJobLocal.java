/*
 * Local job interface whose onSchedule hook, unlike those of the sibling local jobs, declares only
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface GeolocationJobLocal extends EJBLocalObject
{
	public abstract void onSchedule() throws MGEModelException;
}
