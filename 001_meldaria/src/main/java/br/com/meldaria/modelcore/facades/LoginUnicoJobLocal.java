/*
 * Local EJB view that exposes onSchedule for the scheduled synchronization job.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface LoginUnicoJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception, MGEModelException;
}
