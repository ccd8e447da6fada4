/*
 * Remote EJB business interface created through the create overloads of MGEFrontFacadeHome; every
 * method can fail with RemoteException as well as MGEModelException. Besides its own queries and
 * updates, it hands out further remote facades typed only as EJBObject. It also offers a
 * String-keyed attribute store through getModelSessionAttribute, putModelSessionAttribute and
 * removeModelSessionAttribute. Collections and Maps come back as raw types, so their element types
 * are set by the implementation, not by these signatures.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.SystemMenuInfo;

import com.meldaria.util.MGEAcesso;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBObject;

import org.jdom.Element;

public abstract interface MGEFrontFacade extends EJBObject {
	/**
	 * Takes and returns nothing, so the caller learns only whether the remote call completes or
	 * throws.
	 */
	public abstract void ping() throws MGEModelException, RemoteException;

	public abstract void registrarPC(String paramString) throws MGEModelException, RemoteException;

	public abstract UsuarioVO getUsuarioLogado() throws MGEModelException, RemoteException;

	public abstract AuthenticationInfo getAuthenticationInfo() throws MGEModelException, RemoteException;

	public abstract SystemMenuInfo getSystemMenuInfo() throws MGEModelException, RemoteException;

	public abstract SystemMenuInfo getSystemMenuInfoLancador() throws MGEModelException, RemoteException;

	/**
	 * Same return type as the no-argument getSystemMenuInfo; passing the BigDecimal is the only
	 * thing that selects this overload.
	 */
	public abstract SystemMenuInfo getSystemMenuInfo(BigDecimal paramBigDecimal)
			throws MGEModelException, RemoteException;

	/**
	 * Typed only as EJBObject, so the caller must narrow or cast the result to the concrete remote
	 * interface before calling its methods. The same holds for the two getters below and for both
	 * getModuleFacade forms.
	 */
	public abstract EJBObject getDWFFacade() throws MGEModelException, RemoteException;

	public abstract EJBObject getDWFCrudFacade() throws MGEModelException, RemoteException;

	public abstract EJBObject getDWFFilterFacade() throws MGEModelException, RemoteException;

	public abstract Collection getStartupMenuItens() throws MGEModelException, RemoteException;

	public abstract void alterarSenhaUsuario(BigDecimal paramBigDecimal, String paramString1, String paramString2)
			throws MGEModelException, RemoteException;

	public abstract void alterarSenhaUsuarioLogado(String paramString1, String paramString2)
			throws MGEModelException, RemoteException;

	public abstract void alterarSenhaUsuarioLogado(String paramString1, String paramString2, boolean paramBoolean)
			throws MGEModelException, RemoteException;

	/**
	 * Four-argument form; the other alterarSenhaUsuario overload is the same without the trailing
	 * boolean, just as the two alterarSenhaUsuarioLogado forms differ only by it.
	 */
	public abstract void alterarSenhaUsuario(BigDecimal paramBigDecimal, String paramString1, String paramString2,
			boolean paramBoolean) throws MGEModelException, RemoteException;

	public abstract void copiarConfiguracoes(BigDecimal paramBigDecimal, Collection paramCollection,
			String paramString) throws MGEModelException, RemoteException;

	public abstract Map getAllMGEResourceAuthorization(BigDecimal paramBigDecimal)
			throws MGEModelException, RemoteException;

	/**
	 * Takes no argument, unlike the overload above that takes a BigDecimal; both return a raw Map.
	 */
	public abstract Map getAllMGEResourceAuthorization() throws MGEModelException, RemoteException;

	public abstract MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(String paramString)
			throws MGEModelException, RemoteException;

	public abstract SystemMenuInfo.Controle getControleByResourceID(String paramString)
			throws MGEModelException, RemoteException;

	/**
	 * Returns a bare int; the values it can take are not defined by this interface.
	 */
	public abstract int getDatabaseType() throws MGEModelException, RemoteException;

	public abstract String writePathFromUniqueControle(SystemMenuInfo.Controle paramControle)
			throws MGEModelException, RemoteException;

	public abstract Object getModelSessionAttribute(String paramString) throws MGEModelException, RemoteException;

	public abstract void putModelSessionAttribute(String paramString, Object paramObject)
			throws MGEModelException, RemoteException;

	/**
	 * Takes only the key, matching the String key parameter of the get and put methods above.
	 */
	public abstract void removeModelSessionAttribute(String paramString) throws MGEModelException, RemoteException;

	public abstract Map getRegrasSenha() throws MGEModelException, RemoteException;

	public abstract void setUltimoAcesso(String paramString) throws MGEModelException, RemoteException;

	public abstract Object getMGEParameterFromUserLog(String paramString) throws MGEModelException, RemoteException;

	public abstract Object getMGEParameter(String paramString) throws MGEModelException, RemoteException;

	public abstract EJBObject getModuleFacade(Class paramClass) throws MGEModelException, RemoteException;

	/**
	 * The boolean is the only difference from the single-argument getModuleFacade.
	 */
	public abstract EJBObject getModuleFacade(Class paramClass, boolean paramBoolean)
			throws MGEModelException, RemoteException;

	public abstract void verificaChaveAcesso(BigDecimal paramBigDecimal1, String paramString,
			BigDecimal paramBigDecimal2) throws MGEModelException, RemoteException;

	public abstract MGEAcesso getAcessos(String paramString) throws MGEModelException, RemoteException;

	public abstract Element getConfigAsXML(String paramString) throws MGEModelException, RemoteException;

	/**
	 * Returns a boxed Boolean, so code that unboxes it directly throws NullPointerException if
	 * null comes back.
	 */
	public abstract Boolean usuarioLogadoPodeImprimirPDF() throws MGEModelException, RemoteException;

	public abstract Boolean usuarioLogadoPodeExportarPDF() throws MGEModelException, RemoteException;

	public abstract void registrarLogout() throws MGEModelException, RemoteException;

	public abstract void atualizaIPLog() throws MGEModelException, RemoteException;
}
