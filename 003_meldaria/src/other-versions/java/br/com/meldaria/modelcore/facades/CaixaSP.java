/*
 * Remote EJB interface of four void operations on a ServiceContext, reached through
 * CaixaSPHome.create(). Any result must travel back through the context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface CaixaSP extends EJBObject {
	public void abrirCaixa(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void fecharCaixa(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void getInformacoesCaixa(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void fecharAbrirCaixa(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
