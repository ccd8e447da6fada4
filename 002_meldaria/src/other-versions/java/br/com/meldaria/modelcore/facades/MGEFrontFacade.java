/*
 * Remote EJB interface of the front facade, obtained from the create methods of
 * MGEFrontFacadeHome. Its methods pass plain values, raw Maps and Collections, JDOM elements, menu
 * and authorization types, and EJB references. Every method declares RemoteException, which a
 * remote EJB interface requires, along with MGEModelException.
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

/** 
 * @remote 
 * @see #ping()
 * @see #setDadosUltimoAcesso(String ativador, String maquina)
 * @see #getAllMGEResourceAuthorization()
 * @see #getMGEResourceAuthorization(String resourceID)
 * @see #getAllMGEResourceAuthorization(BigDecimal codUsuario)
 * @see #getSystemMenuInfo()
 * @see #getSystemMenuInfo(BigDecimal codUsuario)
 * @see #getSystemMenuInfoLancador()
 * @see #getControleByResourceID(java.lang.String resourceID)
 * @see #writePathFromUniqueControle(br.com.meldaria.modelcore.util.SystemMenuInfo.Controle controle)
 * @see #getConfigAsXML(java.lang.String nuconfig)
 * @see #alterarSenhaUsuario(java.math.BigDecimal,java.lang.String,java.lang.String)
 * @see #alterarSenhaUsuario(java.math.BigDecimal,java.lang.String,java.lang.String,boolean)
 * @see #alterarSenhaUsuarioLogado(java.lang.String,java.lang.String)
 * @see #alterarSenhaUsuarioLogado(java.lang.String,java.lang.String,boolean)
 * @see #copiarConfiguracoes(java.math.BigDecimal,java.util.Collection,java.lang.String)
 * @see #getUsuarioLogado()
 * @see #registrarPC(String nomePC)
 **/
public interface MGEFrontFacade extends EJBObject {

	public void registrarPC(String nomePC) throws MGEModelException, RemoteException;
	/**
	 * Overload pair: this form adds the boolean informarChaveAcesso, and the three-argument form
	 * below leaves it out.
	 */
	public void alterarSenhaUsuario(BigDecimal codUsuario, String novaSenha, String chaveAcesso, boolean informarChaveAcesso) throws MGEModelException, RemoteException;
	public void alterarSenhaUsuario(BigDecimal codUsuario, String novaSenha, String chaveAcesso) throws MGEModelException, RemoteException;
	/**
	 * Same pair of overloads as above, but without a user code.
	 */
	public void alterarSenhaUsuarioLogado(String novaSenha, String chaveAcesso) throws MGEModelException, RemoteException;
	public void alterarSenhaUsuarioLogado(String novaSenha, String chaveAcesso, boolean informarChaveAcesso) throws MGEModelException, RemoteException;
	/**
	 * codUsuariosDestino is a raw Collection, so the compiler does not check the type of its
	 * elements; tipo is a free string.
	 */
	public void copiarConfiguracoes(BigDecimal codUsuarioOrigem, Collection codUsuariosDestino, String tipo) throws MGEModelException, RemoteException;
	public MGEAcesso getAcessos(String arquivoConfig) throws MGEModelException, RemoteException;
	/**
	 * Two overloads, one with a user code and one without; both return a raw Map.
	 */
	public Map getAllMGEResourceAuthorization(BigDecimal codUsuario) throws MGEModelException, RemoteException;
	public Map getAllMGEResourceAuthorization() throws MGEModelException, RemoteException;
	public AuthenticationInfo getAuthenticationInfo() throws MGEModelException, RemoteException;
	public Element getConfigAsXML(String nuconfig) throws MGEModelException,RemoteException;
	public SystemMenuInfo.Controle getControleByResourceID(String resourceID) throws MGEModelException, RemoteException;
	/**
	 * These three getters return plain EJBObject references, so callers must narrow or cast them
	 * to a specific remote interface before calling its methods.
	 */
	public EJBObject getDWFCrudFacade() throws MGEModelException, RemoteException;
	public EJBObject getDWFFacade() throws MGEModelException, RemoteException;
	public EJBObject getDWFFilterFacade() throws MGEModelException, RemoteException;
	public int getDatabaseType() throws MGEModelException, RemoteException;
	public Object getMGEParameter(String key) throws MGEModelException, RemoteException;
	public Boolean usuarioLogadoPodeExportarPDF() throws MGEModelException, RemoteException;
	public Boolean usuarioLogadoPodeImprimirPDF() throws MGEModelException, RemoteException;
	public Object getMGEParameterFromUserLog(String key) throws MGEModelException, RemoteException;
	public MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(String resourceID) throws MGEModelException, RemoteException;
	/**
	 * get, put and remove work on values keyed by String. The last create overload of
	 * MGEFrontFacadeHome takes a Map named modelSessionAttributes.
	 */
	public Object getModelSessionAttribute(String key) throws MGEModelException, RemoteException;
	/**
	 * The Class argument is raw and the result is a plain EJBObject that must be cast; the
	 * one-argument form leaves out useCache.
	 */
	public EJBObject getModuleFacade(Class interfaceFacade) throws MGEModelException,RemoteException;
    public EJBObject getModuleFacade(Class interfaceFacade, boolean useCache) throws MGEModelException,RemoteException;
	public Map getRegrasSenha() throws MGEModelException, RemoteException;
	/**
	 * Returns a raw Collection, so the element type is not checked at compile time.
	 */
	public Collection getStartupMenuItens() throws MGEModelException, RemoteException;
	/**
	 * Three menu lookups: one with no argument, one with a user code, and a Lancador variant.
	 */
	public SystemMenuInfo getSystemMenuInfo() throws MGEModelException, RemoteException;
	public SystemMenuInfo getSystemMenuInfo(BigDecimal codUsuario) throws MGEModelException, RemoteException;
	public SystemMenuInfo getSystemMenuInfoLancador() throws MGEModelException, RemoteException;
	public UsuarioVO getUsuarioLogado() throws MGEModelException, RemoteException;
	/**
	 * Takes no arguments and returns nothing, so a call either completes, which shows the remote
	 * object can be reached, or throws.
	 */
	public void ping() throws MGEModelException, RemoteException;
	public void putModelSessionAttribute(String key, Object value) throws MGEModelException, RemoteException;
	public void removeModelSessionAttribute(String key) throws MGEModelException, RemoteException;
	/**
	 * setDadosUltimoAcesso takes the activator and the machine name, the same pair passed as
	 * ativador and maquina to MGEFrontFacadeHome.create, while setUltimoAcesso takes only the
	 * machine name.
	 */
	public void setDadosUltimoAcesso(String ativador, String maquina) throws MGEModelException, RemoteException;	
	public void setUltimoAcesso(String maquina) throws MGEModelException, RemoteException;
	public void verificaChaveAcesso(BigDecimal nrounico, String chaveAcesso, BigDecimal codigoEmpresa) throws MGEModelException, RemoteException;
    /**
     * Takes a Controle of the type returned by getControleByResourceID and returns a String.
     */
    public String writePathFromUniqueControle(SystemMenuInfo.Controle controle) throws MGEModelException, RemoteException;
    
	/**
     * Informa que a sessão foi finalizada.
     * @throws MGEModelException
     * @throws RemoteException
     */
    public void registrarLogout() throws MGEModelException, RemoteException;
	/**
	 * Atualiza ip do log de acesso;
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public void atualizaIPLog() throws MGEModelException, RemoteException;
}
