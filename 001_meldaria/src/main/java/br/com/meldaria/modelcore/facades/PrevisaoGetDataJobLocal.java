/*
 * Local EJB view whose one method, onSchedule, starts the scheduled prediction data job.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface PrevisaoGetDataJobLocal extends EJBLocalObject {

	void onSchedule() throws MGEModelException, Exception;

}
