/*
 * Remote EJB view of a report service. Every operation takes a ServiceContext and returns void, so
 * request data and responses both travel through the context object. Most methods declare
 * MGEModelException with RemoteException. getDthoraServidor and testarLogin declare only
 * RemoteException. The two getRelatoriosPor lookups declare plain Exception, so callers must catch
 * more broadly there.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface VisualizadorRelatoriosSP extends EJBObject {

	public abstract void getAgendamentos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public abstract void getRelatoriosDisponiveisPorInstancia(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getDestinatarios(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getDestinatariosDefinidos(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	/**
	 * Declares only RemoteException, so an implementation cannot raise MGEModelException through
	 * this view.
	 */
	public abstract void getDthoraServidor(ServiceContext paramServiceContext)throws RemoteException;

	/**
	 * Declares plain Exception, as does getRelatoriosPorResourceID, so callers of either need a
	 * broad catch.
	 */
	public abstract void getRelatoriosPorEntidade(ServiceContext paramServiceContext)throws Exception, RemoteException;

	public abstract void getRelatoriosPorResourceID(ServiceContext paramServiceContext)throws Exception, RemoteException;

	public abstract void removerAgendamento(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void clonarAgendamento(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void executarAgendamentoManual(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void requisitarParametros(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void salvarAgendamento(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void exportPdfToDB(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void visualizarArquivo(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void visualizarRelatorio(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getLocalizacaoRelatorio(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void resolverConsulta(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	/**
	 * Declares only RemoteException, like getDthoraServidor, so failures must be reported through
	 * the context instead.
	 */
	public abstract void testarLogin(ServiceContext paramServiceContext) throws RemoteException;

	public abstract void getReportFiles(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void atualizarArquivos(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;
}
