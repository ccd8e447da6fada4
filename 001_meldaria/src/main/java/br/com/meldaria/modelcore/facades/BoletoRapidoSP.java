package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import net.sf.jasperreports.engine.JRException;

/**
 * Remote EJB interface for the fast-boleto operations: statement, invalidation, status update,
 * contract, account creation and history. Each operation takes a ServiceContext carrying the
 * request and returns nothing. Besides RemoteException and MGEModelException, the contract
 * operation can raise a JasperReports JRException, and account creation declares a general
 * Exception.
 */
public abstract interface BoletoRapidoSP extends EJBObject
{
  public abstract void extratoBoletoRapido(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void invalidarBoletoRapido(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void atualizarStatusBoletoRapido(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getContratoBoletoRapido(ServiceContext paramServiceContext)
    throws MGEModelException, JRException, RemoteException;

  public abstract void criarContaBoletoRapido(ServiceContext paramServiceContext)
    throws MGEModelException, Exception, RemoteException;

  public abstract void getHistoricoBoletoRapido(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
