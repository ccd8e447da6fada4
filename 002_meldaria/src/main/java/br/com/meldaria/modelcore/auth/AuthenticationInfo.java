/*
 * Holds the identity and session attributes of a logged-in user and binds one instance to the
 * current thread, so code without a reference can reach it. makeCurrent stores the instance in a
 * thread-local and reports the user ID to the flight recorder when one exists. getCurrent reads
 * the binding back and raises an error when nothing is bound, getCurrentOrNull returns null
 * instead, and unregistry clears the binding. Most other members are plain accessors; the user
 * record is fetched lazily by user ID on first request, and a free-form property map carries extra
 * values.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.oem.model.OEMResult;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationInfo implements Serializable {
	private String name;
	private BigDecimal userID;
	private BigDecimal codContato;
	private BigDecimal groupID;
	private Integer authenticationID;
	/**
	 * Created empty by the constructor. getProperties hands out this same map, so entries put
	 * through it are visible to getProperty and setProperty.
	 */
	private Map<String, Object> properties;
	private int userSessionTimeout;
	private Object[] codigoAcesso;

	private BigDecimal codParc;
	private String appName;
	private String nomeParceiro;
	private String nomeContato;
	/**
	 * Transient, so it is not serialized and is null after deserialization; getUsuVO then loads it
	 * again by userID.
	 */
	private transient UsuarioVO usuVO;
	private String cpf;
	private BigDecimal cargaHoraria;
	private String clientIP;
	private String clientMAC;
	private String ipRequest;
	private String clientName;
	private boolean caixaAbertoSessaoAnterior;
	/**
	 * The only flag that starts true; only setValid changes it.
	 */
	private boolean valid = true;
	/**
	 * One ThreadLocal shared by every instance, holding at most one instance per thread. A binding
	 * stays until unregistry or another makeCurrent on that thread, so a pooled thread keeps its
	 * last user unless it is cleared.
	 */
	private static ThreadLocal current = new ThreadLocal();

	private boolean acessoExigeLiberacao;
	private boolean acessoPCPendente;
	private boolean acessoPCLiberado;
	private boolean userIsCaixa;
	private boolean sqlMonitorOn;
	private boolean admin;
	private boolean alteraSenha;
	private String aparelho;
	private String aparelhoId;
	private String locale;
	private boolean clientIdentified;
	private String email;
	private boolean bloqMovContaPDV;
	private boolean mobileLogin;
	private boolean isAppMeldaria;
	private String loginUnicoToken;
	private String infoPC;
	private AccountInfo accountInfo;

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setNomeContato(String nomeContato) {
		this.nomeContato = nomeContato;
	}

	public void setClientIdentified(boolean clientIdentified) {
		this.clientIdentified = clientIdentified;
	}

	public String getLocale() {
		return this.locale;
	}

	public void setMobileLogin(boolean mobileLogin) {
		this.mobileLogin = mobileLogin;
	}

	public boolean isAdmin() {
		return this.admin;
	}

	public boolean caixaAbertoSessaoAnterior() {
		return this.caixaAbertoSessaoAnterior;
	}

	public static void unregistry() {
		current.set(null);
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Integer getAuthenticationID() {
		return this.authenticationID;
	}

	public int getUserSessionTimeout() {
		return this.userSessionTimeout;
	}

	public void setClientMAC(String clientMAC) {
		this.clientMAC = clientMAC;
	}

	public boolean isAcessoPCLiberado() {
		return this.acessoPCLiberado;
	}

	public void setAlteraSenha(boolean alteraSenha) {
		this.alteraSenha = alteraSenha;
	}

	public void setUserIsCaixa(boolean userIsCaixa) {
		this.userIsCaixa = userIsCaixa;
	}

	/**
	 * Loads the MGEAuthorization for this user and the given function name, then returns its
	 * permission flag for the action code. Any exception from loading propagates to the caller.
	 */
	public boolean checkAuthorization(String funcName, int acao) throws Exception {
		return MGEAuthorization.load(this, funcName).getPermissao(acao);
	}

	public void setInfoPC(String infoPC) {
		this.infoPC = infoPC;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public void setCodContato(BigDecimal codContato) {
		this.codContato = codContato;
	}

	public boolean isAcessoPCPendente() {
		return this.acessoPCPendente;
	}

	public String getAparelho() {
		return this.aparelho;
	}

	public String getIpRequest() {
		return this.ipRequest;
	}

	public String getNomeContato() {
		return this.nomeContato;
	}

	public void makeCurrent() {
		// The thread binding is set before the recorder call, so it is already in place even if
		// that call throws.
		current.set(this);
		SnkFlightRecorder sfr = SnkFlightRecorder.getSingleton();
		// The recorder is optional; without a singleton the user is bound but not recorded.
		if (sfr != null)
			sfr.addOperationProperty(new Object[] { OEMResult.decryptString(""), this.userID });
	}

	public void setUserSessionTimeout(int i) {
		this.userSessionTimeout = i;
	}

	public String getNomeParceiro() {
		return this.nomeParceiro;
	}

	public String getClientMAC() {
		return this.clientMAC;
	}

	public String getName() {
		return this.name;
	}

	public BigDecimal getCargaHoraria() {
		return this.cargaHoraria;
	}

	public boolean isMobileLogin() {
		return this.mobileLogin;
	}

	public void setLoginUnicoToken(String loginUnicoToken) {
		this.loginUnicoToken = loginUnicoToken;
	}

	public String getClientName() {
		return this.clientName;
	}

	public BigDecimal getCodParc() {
		return this.codParc;
	}

	public boolean userIsCaixa() {
		return this.userIsCaixa;
	}

	public String getClientIP() {
		return this.clientIP;
	}

	public boolean isClientIdentified() {
		return this.clientIdentified;
	}

	public void setNomeParceiro(String nomeParceiro) {
		this.nomeParceiro = nomeParceiro;
	}

	public AccountInfo getAccountInfo() {
		return this.accountInfo;
	}

	/**
	 * True exactly when a contact code is set; a null contact code gives false.
	 */
	public boolean isB2B() {
		return this.codContato != null;
	}

	public BigDecimal getCodContato() {
		return this.codContato;
	}

	public String getCpf() {
		return this.cpf;
	}

	public String getAparelhoId() {
		return this.aparelhoId;
	}

	public void setAcessoPCPendente(boolean acessoPCPendente) {
		this.acessoPCPendente = acessoPCPendente;
	}

	public BigDecimal getUserID() {
		return this.userID;
	}

	public void setCodigoAcesso(Object[] codigoAcesso) {
		this.codigoAcesso = codigoAcesso;
	}

	/**
	 * Compares intValue of userID to zero, which drops any fraction, so 0 and 0.00 both give true.
	 * Requires userID to be non-null.
	 */
	public boolean isSUP() {
		return this.userID.intValue() == 0;
	}

	/**
	 * Returns the previous value for the key, or null when there was none, as Map.put does.
	 */
	public Object setProperty(String key, Object value) {
		return this.properties.put(key, value);
	}

	public boolean isAlteraSenha() {
		return this.alteraSenha;
	}

	public String getappName() {
		return this.appName;
	}

	public void setAparelho(String aparelho) {
		this.aparelho = aparelho;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setAcessoPCLiberado(boolean acessoPCLiberado) {
		this.acessoPCLiberado = acessoPCLiberado;
	}

	public Object[] getCodigoAcesso() {
		return this.codigoAcesso;
	}

	public void setIpRequest(String ipRequest) {
		this.ipRequest = ipRequest;
	}

	public Object getProperty(String key) {
		return this.properties.get(key);
	}

	public void setUsuVO(UsuarioVO usuVO) {
		this.usuVO = usuVO;
	}

	public boolean isAcessoExigeLiberacao() {
		return this.acessoExigeLiberacao;
	}

	public boolean isValid() {
		return this.valid;
	}

	public BigDecimal getGroupID() {
		return this.groupID;
	}

	public void setSqlMonitorOn(boolean sqlMonitorOn) {
		this.sqlMonitorOn = sqlMonitorOn;
	}

	/**
	 * Only the name and the three IDs come from the caller. The session timeout starts at 0, the
	 * property map starts empty, and every boolean starts false except valid.
	 */
	public AuthenticationInfo(String aName, BigDecimal aUserID, BigDecimal aGroupID, Integer aAuthenticationID) {
		this.userID = aUserID;
		this.groupID = aGroupID;
		this.name = aName;
		this.authenticationID = aAuthenticationID;
		this.properties = new HashMap();
		this.userSessionTimeout = 0;
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public void setAcessoExigeLiberacao(boolean acessoExigeLiberacao) {
		this.acessoExigeLiberacao = acessoExigeLiberacao;
	}

	public void setAparelhoId(String aparelhoId) {
		this.aparelhoId = aparelhoId;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo ai = (AuthenticationInfo) current.get();
		// With no binding on this thread, the new exception is registered through
		// SKError.registry, and the value it returns is cast and thrown.
		if (ai == null)
			throw ((AuthenticationException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new AuthenticationException(OEMResult.decryptString(""))));
		return ai;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isSqlMonitoOn() {
		return this.sqlMonitorOn;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLoginUnicoToken() {
		return this.loginUnicoToken;
	}

	public String getEmail() {
		return this.email;
	}

	public Map<String, Object> getProperties() {
		return this.properties;
	}

	public void setBloqMovContaPDV(boolean pBloqMovContaPDV) {
		this.bloqMovContaPDV = pBloqMovContaPDV;
	}

	public void setCargaHoraria(BigDecimal pCargaHoraria) {
		this.cargaHoraria = pCargaHoraria;
	}

	public void setCaixaAbertoSessaoAnterior(boolean caixaAbertoSessaoAnterior) {
		this.caixaAbertoSessaoAnterior = caixaAbertoSessaoAnterior;
	}

	public boolean isBloqMovContaPDV() {
		return this.bloqMovContaPDV;
	}

	public UsuarioVO getUsuVO() {
		// The first call with no cached record looks it up through the DWF facade, using userID as
		// the primary key, and caches it. Later calls return the cached record. A lookup failure
		// is wrapped in IllegalStateException, registered with SKError and thrown, and the cache
		// stays null so the next call tries again.
		if (this.usuVO == null)
			try {
				this.usuVO = ((UsuarioVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(PermissaoAgenteInfo.decryptLiteral(""), this.userID, UsuarioVO.class));
			} catch (Exception ex) {
				throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, OEMResult.decryptString(""), new IllegalStateException(ex)));
			}
		return this.usuVO;
	}

	/**
	 * Unlike getCurrent this never throws, so callers must handle null themselves.
	 */
	public static AuthenticationInfo getCurrentOrNull() {
		return (AuthenticationInfo) current.get();
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public boolean isAppMeldaria() {
		return this.isAppMeldaria;
	}

	public String getInfoPC() {
		return this.infoPC;
	}

	public void setIsAppMeldaria(boolean isAppMeldaria) {
		this.isAppMeldaria = isAppMeldaria;
	}
}
