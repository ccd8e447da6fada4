/*
 * Remote EJB view of a workspace service covering screen configuration, profile photo, menu items,
 * shortcuts and wallpapers. All methods but getUsuarioByID take a ServiceContext and return void,
 * passing data in and out through it. getUsuarioByID instead takes a BigDecimal id and returns a
 * DynamicVO directly. Most methods declare MGEModelException. openItemMenu and
 * invokeSignatureManager declare plain Exception, so callers of those two need a wider catch.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface WorkspaceSP extends EJBObject {

	public abstract void atualizarConfiguracaoTela(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	public abstract void atualizarFotoPerfil(ServiceContext sctx) throws MGEModelException, RemoteException;

	public abstract void closeItemMenu(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	/**
	 * The only method here with a typed argument and result, so it can be called without building
	 * a ServiceContext.
	 */
	public abstract DynamicVO getUsuarioByID(BigDecimal paramBigDecimal)throws MGEModelException, RemoteException;

	public abstract void getWallpapers(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getAbertasRecentemente(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getMaisUtilizadas(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getStartupData(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getDesktopShortcuts(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getConfiguracaoTela(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	/**
	 * Declares plain Exception, unlike the menu queries around it that declare MGEModelException.
	 */
	public abstract void openItemMenu(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getItensMenu(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getItensMenuDashboard(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getItensMenuAtLevel(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void findItensMenu(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void findItensMenuV2(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void getBloqueioControle(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void saveHtml5PopUpChoice(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;

	public abstract void changeHtml5ScreenConfig(ServiceContext paramServiceContext)throws MGEModelException, RemoteException;
	
	/**
	 * Like openItemMenu, declares plain Exception instead of MGEModelException.
	 */
	public abstract void invokeSignatureManager(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void enviarRelatorioErro(ServiceContext ctx)throws MGEModelException, RemoteException;

}
