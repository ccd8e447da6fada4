/*
 * Remote interface with fourteen void operations, each taking only a ServiceContext, so every
 * result goes back through that context or arrives as a thrown exception. The first five declare
 * plain Exception and the other nine declare MGEModelException. That split decides what a caller
 * must catch for each call, on top of the RemoteException that every remote method carries.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenteOnLineSP extends EJBObject {

	/**
	 * Declares plain Exception, as do the next four operations, so callers cannot narrow their
	 * catch to MGEModelException for any of these five.
	 */
	public void getResultadosGerais(final ServiceContext ctx) throws Exception, RemoteException;

	public void getCicloOperacional(final ServiceContext ctx) throws Exception, RemoteException;

	public void getLivrosFiscais(final ServiceContext ctx) throws Exception, RemoteException;

	public void getPISCOFINS(final ServiceContext ctx) throws Exception, RemoteException;

	public void getVendedores(final ServiceContext ctx) throws Exception, RemoteException;

	public void atualizarCustosProdutosSemCusto(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getConfig(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDashboardsPersonalizados(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveAcessoGrupo(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getMargemContribuicao(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getPontoEquilibrio(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDistribuicaoGF(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDetalhamentoGF(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getControleAcessoGrupo(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
