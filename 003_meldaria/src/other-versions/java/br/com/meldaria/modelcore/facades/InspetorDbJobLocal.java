/*
 * Local job interface that pairs a String schedule configuration getter with the onSchedule entry
 * point.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface InspetorDbJobLocal extends EJBLocalObject {
	public abstract String getScheduleConfig() throws Exception;

	public abstract void onSchedule() throws Exception, MGEModelException;
}
