/*
 * The remote interface for the scheduled-action service, whose methods match
 * ScheduledActionsSPBean. Each method takes a ServiceContext and writes its answer as XML into the
 * context body instead of returning it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Local interface para facade que centraliza os métodos de configuração e execução das ações agendadas.
 */
public interface ScheduledActionsSP extends EJBObject {
	  
	public void getAcoesAgendamento(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void listRegisteredJobs(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void listAllRegisteredJobs(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void listRunningJobs(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void validateCronExpression(ServiceContext servicecontext) 
		throws MGEModelException, RemoteException;
	
	/**
	 * The bean answers with an active element holding S when no EstatisticasJob record exists for
	 * the jobid, and otherwise holding that record's ATIVO value.
	 */
	public void isActiveJob(ServiceContext servicecontext)
	throws MGEModelException, RemoteException;

	
}
