/*
 * Local job interface that exposes its schedule configuration as a String and an onSchedule entry
 * point.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public abstract interface LimpadorTabelasJobLocal extends EJBLocalObject {
	public abstract String getScheduleConfig() throws Exception;

	public abstract void onSchedule() throws Exception;
}
