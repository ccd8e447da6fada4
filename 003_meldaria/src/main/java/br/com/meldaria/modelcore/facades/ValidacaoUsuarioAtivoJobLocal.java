/*
 * Local EJB interface for callers in the same JVM, so neither method declares RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface ValidacaoUsuarioAtivoJobLocal
		extends EJBLocalObject
{
	void onSchedule()
			throws Exception, MGEModelException;

	String getScheduleConfig()
			throws Exception;
}
