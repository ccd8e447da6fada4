/*
 * Local EJB view exposing the XML job bean's onSchedule to callers.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface ProcessamentoXMLJobLocal extends EJBLocalObject {

	public void onSchedule() throws Exception, MGEModelException;

}
