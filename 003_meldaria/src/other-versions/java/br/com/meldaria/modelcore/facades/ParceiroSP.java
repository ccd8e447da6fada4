/*
 * Remote EJB interface of fifteen operations, each taking only a ServiceContext, returning nothing
 * and declaring MGEModelException and RemoteException. Request data and any reply therefore have
 * to travel through the context or through side effects.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ParceiroSP extends EJBObject {
	public abstract void sugereParcMatriz(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Returns void, so a repeated value it finds can only be reported through the context or by
	 * throwing MGEModelException.
	 */
	public abstract void verificaExistenciaCpfInscEstRepetido(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void arterarSelecaoParceiros(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	/**
	 * Has no password parameter; whatever it changes has to be read from the ServiceContext.
	 */
	public abstract void alteraSenhaContato(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Named as a getter but void, so the looked-up data can only be handed back by writing into
	 * the ServiceContext; the same holds for getDadosParaTransferirEdz, getTipoEndereco and
	 * getUFCidade.
	 */
	public abstract void getOcorrenciaEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getDadosParaTransferirEdz(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void agendarConsultaEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void atualizaDados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void atualizaSituacaoCadastroSefaz(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void importaDadosCadastroSefaz(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void getTipoEndereco(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getUFCidade(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void importarDadosSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void importarDadosReceitaFederal(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	/**
	 * Same signature as importarDadosReceitaFederal, so a client picks between the two by name
	 * alone, not by overload resolution.
	 */
	public abstract void importarDadosReceitaFederalToJson(ServiceContext ctx)
			throws MGEModelException, RemoteException;
}
