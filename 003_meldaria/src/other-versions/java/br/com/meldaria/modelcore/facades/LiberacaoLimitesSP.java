/*
 * Remote component interface with fourteen void operations. Thirteen take only a ServiceContext
 * and so return results through it. The one exception is the overload of liberarNegarLimites that
 * takes direct arguments, which lets callers without a ServiceContext invoke the same action.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

public abstract interface LiberacaoLimitesSP extends EJBObject {
	public abstract void eliminarPendeciasNotasConfirmadas(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public abstract void listaGadgetsPorEventoLiberacao(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public abstract void getDadosRentabilidade(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInformacoesNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getTotaisFinanNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirDescontos(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This overload takes the BigDecimal code, a raw List of liberacoes and the liberar flag
	 * directly instead of reading them from a ServiceContext; the List is untyped, so callers must
	 * know what element type the bean expects.
	 */
	public abstract void liberarNegarLimites(BigDecimal codigo, List liberacoes, boolean liberar)
			throws MGEModelException, RemoteException;

	/**
	 * This is the only method in the interface that declares plain Exception instead of
	 * MGEModelException, so callers need a broader catch.
	 */
	public abstract void liberarSolicitacoes(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * This is the ServiceContext-driven form of the liberarNegarLimites overload above.
	 */
	public abstract void liberarNegarLimites(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void validarDescontosFincanceiros(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getResultadoOrcamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * ImpressaoNotasSP declares a method with this same name and signature.
	 */
	public abstract void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInformacoesProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInformacoesImpostos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
