/*
 * Remote EJB interface exposing ten operations, each taking a ServiceContext and returning
 * nothing, so a caller sees results only through that context or through side effects. Every
 * method declares MGEModelException for application errors and RemoteException, which remote calls
 * through EJBObject require.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EmpresaFinanceiroSP extends EJBObject {

	void resolveCombosH010(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getSequenciaNumeroLote(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void salvarSequenciaNumeroLote(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void copiarEventosReinf(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void testarImap(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getConfigNtAtiva(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void verificaCidadeAtendida(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void obterDadosEmpresaCertificado(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void consultarEstabilidade(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void obterUrlTpAmbiente(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
