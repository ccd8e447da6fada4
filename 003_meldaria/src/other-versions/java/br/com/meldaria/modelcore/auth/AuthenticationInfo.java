/*
 * Holds the identity, flags and client details of one authenticated user, and binds an instance to
 * the running thread. Callers build it with name, user ID, group ID and authentication ID, fill
 * the remaining fields through setters, then call makeCurrent so that getCurrent and
 * getCurrentOrNull can reach it anywhere on that thread; unregistry clears the binding.
 * checkAuthorization passes the instance to MGEAuthorization.load, which chooses the user-level or
 * group-level permission record for a module. The user entity is loaded lazily by user ID and is
 * excluded from serialization.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.MGEAcesso;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationInfo implements Serializable {
   /**
    * Raw per-thread holder, so every read casts. Each thread sees only the instance it set itself,
    * and the value stays until unregistry runs on that same thread. A later task on a reused
    * thread therefore sees the earlier user unless unregistry was called.
    */
   private static ThreadLocal current = new ThreadLocal();
   private BigDecimal codContato;
   private BigDecimal codParc;
   private BigDecimal groupID;
   private BigDecimal userID;
   private BigDecimal cargaHoraria;
   private Integer authenticationID;
   private String name;
   private String nomeContato;
   private String nomeParceiro;
   private String locale;
   private String email;
   /**
    * The setter stores this array and the getter returns it as given, so callers share and can
    * change the same array.
    */
   private Object[] codigoAcesso;
   private boolean isAdmin;
   private boolean alteraSenha;
   private boolean isCaixa;
   private boolean caixaAbertoSessaoAnterior;
   /**
    * Created once in the constructor and never replaced. It is a plain HashMap with no
    * synchronization, so null keys and values are accepted.
    */
   private Map<String, Object> properties;
   private int userSessionTimeout;
   private String ipRequest;
   /**
    * Transient, so after deserialization this is null and getUsuVO loads it again on demand.
    */
   private transient UsuarioVO usuVO;
   private boolean sqlMonitorIsOn;
   private boolean acessoExigeLiberacao;
   private boolean acessoPCLiberado;
   private boolean acessoPCPendente;
   private boolean clientIdentified;
   private boolean bloqMovContaPDV;
   private String infoPC;
   private String clientIP;
   private String clientName;
   private String clientMAC;
   private String aparelho;
   private String aparelhoId;
   private String appName;

   /**
    * Fields not set here keep their Java defaults (null or false) until a setter runs. The
    * property map starts empty and the session timeout starts at 0.
    */
   public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, Integer authenticationID) {
      this.userID = userID;
      this.groupID = groupID;
      this.name = name;
      this.authenticationID = authenticationID;
      this.properties = new HashMap();
      this.userSessionTimeout = 0;
   }

   /**
    * Calls load on every invocation; nothing is cached here. Exceptions from load propagate,
    * including IllegalArgumentException when moduleId is null.
    */
   public boolean checkAuthorization(String moduleId, int option) throws Exception {
      MGEAcesso acess = MGEAuthorization.load(this, moduleId);
      return acess.getPermissao(option);
   }

   public Integer getAuthenticationID() {
      return this.authenticationID;
   }

   /**
    * Returns null if makeCurrent was never called on this thread, or if unregistry was called
    * after it.
    */
   public static AuthenticationInfo getCurrentOrNull() {

      return (AuthenticationInfo)current.get();
   }
   
   /**
    * Same lookup as getCurrentOrNull, but a missing binding throws IllegalStateException, so
    * callers need no null check.
    */
   public static AuthenticationInfo getCurrent() {

      AuthenticationInfo result = (AuthenticationInfo)current.get();
      if (result == null) {
         throw new IllegalStateException("AuthenticationInfo: Não existe informação de autenticação disponível neste processo.");
      }
      return result;
   }

   public BigDecimal getCodContato() {
      return this.codContato;
   }

   public BigDecimal getCodParc() {
      return this.codParc;
   }

   public BigDecimal getGroupID() {
      return this.groupID;
   }

   public String getName() {
      return this.name;
   }

   public String getNomeContato() {
      return this.nomeContato;
   }

   public String getNomeParceiro() {
      return this.nomeParceiro;
   }

   public BigDecimal getUserID() {
      return this.userID;
   }

   public boolean isAlteraSenha() {
      return this.alteraSenha;
   }

   public boolean isAdmin() {
      return this.isAdmin;
   }  
   
   public boolean userIsCaixa() {   
	   return this.isCaixa;      
   }
   
   public boolean caixaAbertoSessaoAnterior() {
      return this.caixaAbertoSessaoAnterior;
   }

   public void makeCurrent() {
      current.set(this);
      SnkFlightRecorder.getSingleton().addOperationProperty(new Object[]{"@op.userid", this.userID});
   }

   public void setAdmin(boolean isAdmin) {
      this.isAdmin = isAdmin;
   }

   /**
    * Static; clears the binding only for the calling thread. It does not touch the flight-recorder
    * property set by makeCurrent.
    */
   public static void unregistry() {
      current.set(null);
   }

   public void setCodContato(BigDecimal codContato) {
      this.codContato = codContato;
   }

   public void setCodParc(BigDecimal codParc) {
      this.codParc = codParc;
   }

   public void setNomeContato(String nomeContato) {
      this.nomeContato = nomeContato;
   }

   public void setNomeParceiro(String nomeParceiro) {
      this.nomeParceiro = nomeParceiro;
   }

   public void setAlteraSenha(boolean alteraSenha) {
      this.alteraSenha = alteraSenha;
   }

   public void setLocale(String locale) {
      this.locale = locale;
   }

   public String getLocale() {
      return this.locale;
   }
   
   public void setUserIsCaixa(boolean isCaixa) {
      this.isCaixa = isCaixa;
   }

   public void setCaixaAbertoSessaoAnterior(boolean caixaIsOpen) {
      this.caixaAbertoSessaoAnterior = caixaIsOpen;
   }

   /**
    * Returns the live map itself, so changes made through it change this instance.
    */
   public Map<String, Object> getProperties() {
      return this.properties;
   }

   public Object getProperty(String name) {
      return this.properties.get(name);
   }

   /**
    * Returns the previous value, or null. Null covers both an absent key and a key that was mapped
    * to null.
    */
   public Object setProperty(String name, Object value) {
      return this.properties.put(name, value);
   }

   public int getUserSessionTimeout() {
      return this.userSessionTimeout;
   }

   public void setUserSessionTimeout(int userSessionTimeout) {
      this.userSessionTimeout = userSessionTimeout;
   }

   public String getIpRequest() {
      return this.ipRequest;
   }

   public void setIpRequest(String ipRequest) {
      this.ipRequest = ipRequest;
   }

   public String getEmail() {
      return this.email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public Object[] getCodigoAcesso() {
      return this.codigoAcesso;
   }

   public void setCodigoAcesso(Object[] codigoAcesso) {
      this.codigoAcesso = codigoAcesso;
   }

   /**
    * Loads the "Usuario" entity by user ID on first use and caches it. On failure the field stays
    * null, the error is wrapped in IllegalStateException, and the next call tries again.
    */
   public UsuarioVO getUsuVO() {
      if (this.usuVO == null) {
         try {
            this.usuVO = (UsuarioVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", this.userID, UsuarioVO.class);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }

      return this.usuVO;
   }

   /**
    * Passing null clears the cache, so the next getUsuVO call reloads from the facade.
    */
   public void setUsuVO(UsuarioVO usuVO) {
      this.usuVO = usuVO;
   }

   public boolean isSqlMonitoOn() {
      return this.sqlMonitorIsOn;
   }

   public void setSqlMonitorOn(boolean b) {
      this.sqlMonitorIsOn = b;
   }

   public void setAcessoExigeLiberacao(boolean b) {
      this.acessoExigeLiberacao = b;
   }

   public boolean isAcessoExigeLiberacao() {
      return this.acessoExigeLiberacao;
   }

   public boolean isAcessoPCLiberado() {
      return this.acessoPCLiberado;
   }

   public void setAcessoPCLiberado(boolean acessoPCLiberado) {
      this.acessoPCLiberado = acessoPCLiberado;
   }

   public String getClientIP() {
      return this.clientIP;
   }

   public void setClientIP(String clientIP) {
      this.clientIP = clientIP;
   }

   public String getClientName() {
      return this.clientName;
   }

   public void setClientName(String clientName) {
      this.clientName = clientName;
   }

   public String getClientMAC() {
      return this.clientMAC;
   }

   public void setClientMAC(String clientMAC) {
      this.clientMAC = clientMAC;
   }

   public String getInfoPC() {
      return this.infoPC;
   }

	public String getAparelho() {
		return this.aparelho;
	}

	public String getAparelhoId() {
		return this.aparelhoId;
	}

	public String getappName() {
		return this.appName;
	}

	public void setAparelho(String aparelho) {
		this.aparelho = aparelho;
	}

	public void setAparelhoId(String aparelhoId) {
		this.aparelhoId = aparelhoId;
	}

	public void setAppName(String appname) {
		this.appName = appname;
	}

	public void setInfoPC(String infoPC) {
      this.infoPC = infoPC;
   }

   public boolean isAcessoPCPendente() {
      return this.acessoPCPendente;
   }

   public void setAcessoPCPendente(boolean acessoPCPendente) {
      this.acessoPCPendente = acessoPCPendente;
   }

   public boolean isClientIdentified() {
      return this.clientIdentified;
   }

   public void setClientIdentified(boolean clientIdentified) {
      this.clientIdentified = clientIdentified;
   }

   public boolean isBloqMovContaPDV() {
      return this.bloqMovContaPDV;
   }

   public void setBloqMovContaPDV(boolean bloqMovContaPDV) {
      this.bloqMovContaPDV = bloqMovContaPDV;
   }

   public BigDecimal getCargaHoraria() {
      return this.cargaHoraria;
   }

   public void setCargaHoraria(BigDecimal cargaHoraria) {
      this.cargaHoraria = cargaHoraria;
   }
}
