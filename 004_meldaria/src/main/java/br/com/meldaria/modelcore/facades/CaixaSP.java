/*
 * Remote EJB interface of five operations, each taking only a ServiceContext and returning
 * nothing, so all input and output has to travel through that context. Callers must handle
 * MGEModelException for model failures and RemoteException for remote-call failures.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CaixaSP extends EJBObject {
	void abrirCaixa(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	void fecharCaixa(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	void getInformacoesCaixa(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	void fecharAbrirCaixa(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	void getUsaAberturaFechamentoCaixa(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
