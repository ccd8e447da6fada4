/*
 * Remote interface of the LiberacaoLimitesSP session. Almost every operation takes the
 * ServiceContext that carries the request and the response; one overload instead works on a given
 * nucab and list directly. Every method declares RemoteException, as EJB remote methods require.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

public interface LiberacaoLimitesSP extends EJBObject {
	void eliminarPendeciasNotasConfirmadas(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void listaGadgetsPorEventoLiberacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getDadosRentabilidade(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getInformacoesNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getTotaisFinanNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	void incluirDescontos(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * The only method here without a ServiceContext: it takes the nucab, the list of limit
	 * releases and the negar flag, and the flag chooses between the two actions.
	 */
	void liberarNegarLimites(BigDecimal nucab, List liberacoesLimites, boolean negar) throws MGEModelException,
			RemoteException;

	/**
	 * Declares the broad Exception rather than MGEModelException, so callers must handle any
	 * checked exception.
	 */
	void liberarSolicitacoes(ServiceContext ctx) throws Exception, RemoteException;

	void liberarNegarLimites(ServiceContext ctx) throws MGEModelException, RemoteException;

	void validarDescontosFincanceiros(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getResultadoOrcamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getInformacoesProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getInformacoesImpostos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void editarObservacao(ServiceContext ctx)  throws MGEModelException, RemoteException;
}
