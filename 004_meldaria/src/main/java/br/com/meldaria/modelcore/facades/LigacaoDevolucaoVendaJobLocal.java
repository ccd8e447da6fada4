/*
 * Local client view whose single method matches onSchedule on LigacaoDevolucaoVendaJobBean.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface LigacaoDevolucaoVendaJobLocal extends EJBLocalObject
{
	public void onSchedule() throws Exception;

	
}
