/*
 * Remote EJB interface for scheduler job control: pausing, resuming, and switching a job on or
 * off, each reading its parameters from the ServiceContext request.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface de acesso remoto para os Services Personalizados
 *
 */
public interface ControleJobSP extends EJBObject
{
  public void pauseJob(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void resumeJob(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void disableEnableJob(ServiceContext ctx) throws MGEModelException, RemoteException;
 
}
