/*
 * Remote EJB contract for menu configuration services: enabling, disabling, copying, restoring and
 * removing menu items, building the menu, exporting and importing modules, blocking controls and
 * handling global preference settings. Almost every operation takes a ServiceContext, reads its
 * request and writes its response. They throw MGEModelException, or plain Exception for
 * getProcessosPublicados and importarModulo, together with the RemoteException that EJBObject
 * methods declare.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import org.jdom.Element;

public interface ConfiguracaoMenuSP extends EJBObject {

	public void ativarItemMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getProcessosPublicados(ServiceContext ctx) throws Exception, RemoteException;

	public void copiarItemMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desativarItemMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This overload takes a code and returns the global preference configuration directly as a
	 * JDOM Element, rather than writing it into a ServiceContext response as the overload below
	 * does.
	 */
	public Element getConfigPrefGlobal(BigDecimal codigo)
			throws MGEModelException, RemoteException;

	public void getConfigPrefGlobal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirAlterarItemMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getLocalizacaoLancador(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void alterarDescricaoMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void montarMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void exportarModulo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void importarModulo(ServiceContext ctx) throws Exception, RemoteException;

	public void removerItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void restaurarItemMenu(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarNovoItemRaiz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarConfigPrefGlobal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void bloquearDesbloquearControle(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desbloquearControleByResourceID(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void bloquearControleByResourceID(ServiceContext ctx) throws MGEModelException, RemoteException;

}
