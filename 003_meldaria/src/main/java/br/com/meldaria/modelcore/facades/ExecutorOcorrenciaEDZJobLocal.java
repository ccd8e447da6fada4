/*
 * Local job interface whose single onSchedule hook may throw any Exception.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface ExecutorOcorrenciaEDZJobLocal extends EJBLocalObject {

	public abstract void onSchedule() throws Exception;

}
