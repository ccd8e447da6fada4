/*
 * Local EJB view with a single onSchedule entry point that may throw Exception.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface AvisosSistemaJobLocal extends EJBLocalObject {

	void onSchedule() throws Exception;

}
