/*
 * Holds one authenticated user's session data: ids, contact and device details, access flags and a
 * free-form property map. A static ThreadLocal binds an instance to the current thread.
 * makeCurrent stores it and records the user id with the flight recorder when one exists.
 * getCurrent reads the binding back and fails when nothing is bound, getCurrentOrNull returns null
 * instead, and unregistry clears it. The user entity is loaded from userID the first time getUsuVO
 * is called. Permission checks are delegated to MGEAuthorization with this instance.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationInfo implements Serializable {

	private String cpf;
	private boolean acessoExigeLiberacao;
	private boolean clientIdentified;
	private boolean appMeldaria;
	private String clientName;
	private Integer authenticationID;
	private boolean sqlMonitorOn;
	/**
	 * Created empty by the constructor and filled through setProperty.
	 */
	private Map<String, Object> properties;
	/**
	 * Transient, so after deserialization it is null and getUsuVO loads it again from userID.
	 */
	private transient UsuarioVO usuVO;
	private String appName;
	private boolean userIsCaixa;
	private int userSessionTimeout;
	/**
	 * Starts true and changes only through setValid.
	 */
	private boolean valid = true;
	private boolean acessoPCLiberado;
	private String clientMAC;
	private boolean admin;
	private BigDecimal codContato;
	private String loginUnicoToken;
	private boolean acessoPCPendente;
	private BigDecimal codParc;
	private String email;
	private AccountInfo accountInfo;
	private boolean mobileLogin;
	private String clientIP;
	private boolean alteraSenha;
	private String name;
	private String locale;
	private String aparelhoId;
	private BigDecimal cargaHoraria;
	private String nomeParceiro;
	private boolean bloqMovContaPDV;
	private BigDecimal groupID;
	private String infoPC;
	private Object[] codigoAcesso;
	/**
	 * A raw ThreadLocal shared by all instances. Each thread sees only the instance it last made
	 * current, and that binding stays until unregistry or another makeCurrent on the same thread.
	 */
	private static ThreadLocal current = new ThreadLocal();
	private boolean caixaAbertoSessaoAnterior;
	/**
	 * Set only by the constructor. makeCurrent, isSUP and getUsuVO all read it.
	 */
	private BigDecimal userID;
	private String aparelho;
	private String nomeContato;
	private String ipRequest;
	
	public void setNomeContato(String param) {this.nomeContato = param;}
	public void setClientMAC(String param) {this.clientMAC = param;}
	public void setCpf(String param) {this.cpf = param;}
	public void setLoginUnicoToken(String param) {this.loginUnicoToken = param;}
	public void setInfoPC(String param) {this.infoPC = param;}
	public void setAppName(String param) {this.appName = param;}
	public void setUserIsCaixa(boolean param) {this.userIsCaixa = param;}
	public void setCaixaAbertoSessaoAnterior(boolean param) {this.caixaAbertoSessaoAnterior = param;}
	public void setAcessoExigeLiberacao(boolean param) {this.acessoExigeLiberacao = param;}
	public void setAcessoPCLiberado(boolean param) {this.acessoPCLiberado = param;}
	public void setClientIP(String param) {this.clientIP = param;}
	public void setAcessoPCPendente(boolean param) {this.acessoPCPendente = param;}
	public void setClientName(String param) {this.clientName = param;}
	public void setIsAppMeldaria(boolean param) {this.appMeldaria = param;}
	public void setAparelho(String param) {this.aparelho = param;}
	public void setAparelhoId(String param) {this.aparelhoId = param;}    
	public void setEmail(String param) {this.email = param;}
	public void setAlteraSenha(boolean value) {this.alteraSenha = value;}
	public void setAdmin(boolean value) {this.admin = value;}
	public void setMobileLogin(boolean mobileLogin) {this.mobileLogin = mobileLogin;}
	public void setLocale(String locale) {this.locale = locale;}
	public void setClientIdentified(boolean clientIdentified) {this.clientIdentified = clientIdentified;}
	public void setNomeParceiro(String nomeParceiro) {this.nomeParceiro = nomeParceiro;}
	public void setSqlMonitorOn(boolean sqlMonitorOn) {this.sqlMonitorOn = sqlMonitorOn;}
	
	public void setAccountInfo(AccountInfo info) { this.accountInfo = info; };
	public void setBloqMovContaPDV(boolean param) {this.bloqMovContaPDV = param;}
	public void setCodContato(BigDecimal param) {this.codContato = param;}
	/**
	 * The array is stored as given, so later changes by the caller show through getCodigoAcesso.
	 */
	public void setCodigoAcesso(Object[] param) {this.codigoAcesso = param;}
	public void setUserSessionTimeout(int userSessionTimeout) {this.userSessionTimeout = userSessionTimeout;}
	public void setUsuVO(UsuarioVO param) {this.usuVO = param;}
	public void setValid(boolean value) {this.valid = value;}
	public void setCodParc(BigDecimal value) {this.codParc = value;}
	public void setCargaHoraria(BigDecimal param) {this.cargaHoraria = param;}
	public void setIpRequest(String param) {this.ipRequest = param;}
	
	
	public boolean isValid() {return this.valid;}
	public boolean isAdmin() {return this.admin;};
	public boolean isAlteraSenha() {return this.alteraSenha;}
	public boolean isMobileLogin() {return this.mobileLogin;}
	public boolean isAcessoExigeLiberacao() {return acessoExigeLiberacao;}
	public boolean isAppMeldaria() {return appMeldaria;}
	public boolean isAcessoPCLiberado() {return acessoPCLiberado;}
	public boolean isAcessoPCPendente() {return acessoPCPendente;}
	/**
	 * True whenever a contact code is set, whatever its value.
	 */
	public boolean isB2B() {
		if (codContato != null) { return true; }
		return false;
	}
	public boolean isBloqMovContaPDV() {return bloqMovContaPDV;}
	public boolean isClientIdentified() {return clientIdentified;}
	public boolean isSqlMonitoOn() {return sqlMonitorOn;}
	public boolean isSUP() {
		// Compares intValue, which truncates, so a userID of 0.5 also counts as zero. A null
		// userID throws NullPointerException here.
		if (userID.intValue() == 0) { return true; }
		return false;    
	}
	public boolean caixaAbertoSessaoAnterior() {return caixaAbertoSessaoAnterior;}
	public boolean userIsCaixa() {return userIsCaixa;}
	
	public BigDecimal getUserID() {return userID;}
	public BigDecimal getGroupID() {return groupID;}    
	public BigDecimal getCodParc() {return codParc;}
	public BigDecimal getCodContato() {return codContato;}
	public BigDecimal getCargaHoraria() {return cargaHoraria;}
	
	/**
	 * Loads the user once and caches it in usuVO. Later calls return the cached value until
	 * setUsuVO replaces it.
	 */
	public UsuarioVO getUsuVO() {
		if (this.usuVO == null) {
			try {
				// The entity name comes from decodeWithCallerName, which keys on this class and on
				// getUsuVO's name. Renaming this method or moving this call changes the decoded
				// value.
				this.usuVO = (UsuarioVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(AuthenticationException.decodeWithCallerName(""), userID, UsuarioVO.class);
			} catch (Exception e) {
				// A failed lookup is rethrown as a registered error that wraps an
				// IllegalStateException, and usuVO stays null.
				throw SKError.registry(TSLevel.ERROR,
			            AgentContext.unscramble(""), new IllegalStateException(e));
			}
		}
		return this.usuVO;
	}
	
	public Object[] getCodigoAcesso() {return codigoAcesso;}
	public Map<String, Object> getProperties() {return properties;}
	
	public String getName() {return name;}
	public String getEmail() {return email;}
	public String getCpf() {return cpf;}
	public String getLocale() {return this.locale;}
	public String getAparelho() {return aparelho;}
	public String getAparelhoId() {return aparelhoId;}
	public String getInfoPC() {return this.infoPC;}
	public String getLoginUnicoToken() {return  this.loginUnicoToken;}
	public String getNomeParceiro() {return  this.nomeParceiro;}
	public String getappName() {return  this.appName;} //nome do aplicativo
	public String getClientIP() {return this.clientIP;}
	public String getClientMAC() {return this.clientMAC;}
	public String getClientName() {return this.clientName;}
	public String getNomeContato() {return this.nomeContato;}
	public String getIpRequest() {return this.ipRequest;}
	
	public AccountInfo getAccountInfo() {return this.accountInfo;};
	public Integer getAuthenticationID() {return this.authenticationID;}
	public int getUserSessionTimeout() {return userSessionTimeout;}
	
	/**
	 * Throws a registered AuthenticationException when the calling thread has no bound instance.
	 * Its first decoded text is keyed on getCurrent's name.
	 */
	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo authInfo = (AuthenticationInfo) current.get();
		if (authInfo == null) {
			throw SKError.registry(TSLevel.ERROR,
		            AuthenticationException.decodeWithCallerName(""), new AuthenticationException(AgentContext.unscramble("")));
		}
		return authInfo;
	}
	
	/**
	 * For callers that must handle the case where no user is bound to the thread.
	 */
	public static AuthenticationInfo getCurrentOrNull() {
		AuthenticationInfo authInfo = (AuthenticationInfo) current.get();
		return authInfo;
	}
	
	/**
	 * Clears only the calling thread's binding.
	 */
	public static void unregistry() {
		current.set(null);
	}
	
	/**
	 * groupID and authenticationID are set only here; neither has a setter. The session timeout
	 * starts at 0.
	 */
	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, Integer authenticationID) {
		this.userID = userID;
		this.groupID = groupID;
		this.name = name;
		this.authenticationID = authenticationID;
		this.properties = new HashMap<String, Object>();
		this.userSessionTimeout = 0;
	}
	
	/**
	 * The binding is set before the recorder is consulted. When the recorder singleton is null,
	 * only the thread binding happens.
	 */
	public void makeCurrent() {
		current.set(this);
		SnkFlightRecorder recorder = SnkFlightRecorder.getSingleton();
		if (recorder != null) {
			recorder.addOperationProperty(AgentContext.unscramble(""), userID);
		}
	}
	
	/**
	 * Returns the value previously stored under the key, or null when there was none.
	 */
	public Object setProperty(String key, Object value) {
		return this.properties.put(key, value);
	}
	
	public Object getProperty(String key) {
		return properties.get(key);
	}
	
	/**
	 * Loads the authorization for this user and resource on every call, then reads the permission
	 * at permIndex. Any exception from loading propagates to the caller.
	 */
	public boolean checkAuthorization(String resourceID, int permIndex) throws Exception {
		return MGEAuthorization.load(this, resourceID).getPermissao(permIndex);
	}
	
}
