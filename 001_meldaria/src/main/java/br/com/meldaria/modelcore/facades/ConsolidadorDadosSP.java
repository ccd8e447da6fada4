/*
 * Remote interface of the data-consolidation session bean: clients list running consolidations,
 * start one at once, invalidate one, or refresh its scheduled job, each through a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConsolidadorDadosSP extends EJBObject{
	
	void getInfoConsolidacoesEmAndamento(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void executarAgora(ServiceContext ctx) throws Exception, RemoteException ;
	
	public void invalidarConsolidacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void refreshJob(ServiceContext ctx) throws Exception, RemoteException;
	

}
