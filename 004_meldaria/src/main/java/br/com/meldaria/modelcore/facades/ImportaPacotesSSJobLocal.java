/*
 * Local EJB view exposing a single onSchedule entry point.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface ImportaPacotesSSJobLocal extends EJBLocalObject {
	public void onSchedule() throws Exception;
}
