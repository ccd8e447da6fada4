/*
 * Remote EJB interface whose seven operations all take a ServiceContext and return void.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface CivilSP extends EJBObject {
	/**
	 * gerarPedido, totalizaNeg, rateioEntrada and desRateio declare plain Exception, not
	 * MGEModelException, so their callers must catch the broader type.
	 */
	public void gerarPedido(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void trocaFormula(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void calculoPrestacao(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void confirmarPrestacao(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void totalizaNeg(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void rateioEntrada(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void desRateio(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
