/*
 * Remote EJB interface with nine operations on financial settlement, among them baixarTitulo and
 * estornarTitulo on a title plus several recalculation steps and a CMC7 entry per title type. Each
 * takes the ServiceContext carrying request and response and may raise MGEModelException or, as a
 * remote call, RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BaixaFinanceiroSP extends EJBObject {
	void getParameterImpressao(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void baixarTitulo(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void estornarTitulo(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void montaDadosBaixa(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void recalculaValores(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void informarCMC7ParaTipoTitulo(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getDetalhesOutrosImpostosMensais(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void recalculaOutrosImpostos(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void recalcularOutrosImpostosVlrMinimo(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
