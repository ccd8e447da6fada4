/*
 * Carries one authenticated user's session data: identity and group IDs, client network and device
 * details, cashier and PC-access flags, a free-form property map and a lazily loaded user record.
 * A static ThreadLocal binds one instance to the running thread. makeCurrent sets it, getCurrent
 * and getCurrentOrNull read it, and unregistry clears it; makeCurrent also tags the flight
 * recorder with the user ID. Authorization checks go through MGEAuthorization with this object as
 * the subject. The class is Serializable, but the user record is transient and is fetched again on
 * demand after deserialization.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationInfo implements Serializable {

    /**
     * This field is static and shared by every instance, yet each thread sees only the value it
     * set. That value stays until unregistry or the next makeCurrent on the same thread, so a
     * reused thread keeps the previous user unless it is cleared.
     */
    private static ThreadLocal current = new ThreadLocal();
    private String appName;
    private String name;
    private String locale;
    private String ipRequest;
    private String clientIP;
    private String clientMAC;
    private String clientName;
    private BigDecimal userID;
    private BigDecimal groupID;
    private Integer authenticationID;
    private BigDecimal codParc;
    private boolean admin;
    private boolean userIsCaixa;
    private boolean caixaAbertoSessaoAnterior;
    private boolean clientIdentified;
    private BigDecimal codContato;
    private String nomeContato;
    private String nomeParceiro;
    private String email;
    private String aparelho;
    private String aparelhoId;
    private String infoPC;
    private boolean acessoExigeLiberacao;
    private boolean acessoPCLiberado;
    private boolean acessoPCPendente;
    /**
     * The setter keeps the caller's array reference and the getter hands back that same reference,
     * so a change made to the array by either side is seen by both.
     */
    private Object[] codigoAcesso;
    private String cpf;
    private BigDecimal cargaHoraria;
    private boolean sqlMonitorOn;
    private boolean alteraSenha;
    private boolean bloqMovContaPDV;
    /**
     * Transient, so it is left out of serialization; getUsuVO fills it again from the entity
     * facade whenever it is null.
     */
    private transient UsuarioVO usuVO;
    private String loginUnicoToken;

    /**
     * Created only in the constructor, as a HashMap, and no setter replaces it, so it is non-null
     * for any constructed object. Keys are free-form and are not checked.
     */
    private Map<String, Object> properties;

    /**
     * Stays 0 until setUserSessionTimeout is called; this class gives 0 no special meaning of its
     * own.
     */
    private int userSessionTimeout = 0;

    public String getLoginUnicoToken() {
        return loginUnicoToken;
    }

    public void setLoginUnicoToken(String loginUnicoToken) {
        this.loginUnicoToken = loginUnicoToken;
    }

    public boolean isBloqMovContaPDV() {
        return bloqMovContaPDV;
    }

    public void setBloqMovContaPDV(boolean bloqMovContaPDV) {
        this.bloqMovContaPDV = bloqMovContaPDV;
    }

    public void setAcessoPCPendente(boolean acessoPCPendente) {
        this.acessoPCPendente = acessoPCPendente;
    }

    public void setAcessoExigeLiberacao(boolean acessoExigeLiberacao) {
        this.acessoExigeLiberacao = acessoExigeLiberacao;
    }

    public void setCodigoAcesso(Object[] codigoAcesso) {
        this.codigoAcesso = codigoAcesso;
    }

    public void setAcessoPCLiberado(boolean b) {
        acessoPCLiberado = b;
    }

    public boolean isAcessoPCLiberado() {
        return acessoPCLiberado;
    }

    public boolean isAcessoPCPendente() {
        return acessoPCPendente;
    }

    public String getInfoPC() {
        return infoPC;
    }

    public void setInfoPC(String infoPC) {
        this.infoPC = infoPC;
    }

    public String getAparelhoId() {
        return aparelhoId;
    }

    public void setAparelhoId(String aparelho) {
        this.aparelhoId = aparelho;
    }

    public String getAparelho() {
        return aparelho;
    }

    public BigDecimal getCargaHoraria() {
        return cargaHoraria;
    }

    public void setCargaHoraria(BigDecimal cargaHoraria) {
        this.cargaHoraria = cargaHoraria;
    }

    public void setAparelho(String aparelho) {
        this.aparelho = aparelho;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    /**
     * The only constructor. Name, user, group and authentication IDs have no setters, so they are
     * fixed here; every other field starts as null or false.
     */
    public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, Integer authenticationID) {
        this.userID = userID;
        this.groupID = groupID;
        this.name = name;
        this.authenticationID = authenticationID;
        properties = new HashMap();
        userSessionTimeout = 0;
    }

    public boolean isAlteraSenha() {
        return alteraSenha;
    }

    public void setAlteraSenha(boolean alteraSenha) {
        this.alteraSenha = alteraSenha;
    }

    public int getUserSessionTimeout() {
        return userSessionTimeout;
    }

    public void setUserIsCaixa(boolean userIsCaixa) {
        this.userIsCaixa = userIsCaixa;
    }

    public boolean userIsCaixa() {
        return userIsCaixa;
    }

    public void setLocale(String l) {
        locale = l;
    }

    public String getLocale() {
        return locale;
    }

    public String getIpRequest() {
        return ipRequest;
    }

    public void setIpRequest(String ipRequest) {
        this.ipRequest = ipRequest;
    }

    public String getClientMAC() {
        return clientMAC;
    }

    public void setClientMAC(String clientMAC) {
        this.clientMAC = clientMAC;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setCodParc(BigDecimal codParc) {
        this.codParc = codParc;
    }

    public BigDecimal getCodParc() {
        return codParc;
    }

    public String getNomeParceiro() {
        return nomeParceiro;
    }

    public BigDecimal getCodContato() {
        return codContato;
    }

    public void setCodContato(BigDecimal codContato) {
        this.codContato = codContato;
    }

    public void setNomeContato(String nomeContato) {
        this.nomeContato = nomeContato;
    }

    public String getNomeContato() {
        return nomeContato;
    }

    public void setNomeParceiro(String nomeParceiro) {
        this.nomeParceiro = nomeParceiro;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Object[] getCodigoAcesso() {
        return codigoAcesso;
    }

    public boolean isAcessoExigeLiberacao() {
        return acessoExigeLiberacao;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isAdmin() {
        return admin;
    }

    public BigDecimal getGroupID() {
        return groupID;
    }

    public Integer getAuthenticationID() {
        return authenticationID;
    }

    /**
     * Binds this instance to the current thread, replacing any instance already bound. It also
     * adds the user ID as an operation property of the flight-recorder singleton, under a fixed
     * key.
     */
    public void makeCurrent() {
        current.set(this);
        SnkFlightRecorder snkflightrecorder = SnkFlightRecorder.getSingleton();
        snkflightrecorder.addOperationProperty(new Object[]{PermissaoAgenteInfo.K(""), userID});
    }

    /**
     * Clears the current thread's binding. Afterwards getCurrentOrNull returns null and getCurrent
     * throws.
     */
    public static void unregistry() {
        current.set(null);
    }

    public static AuthenticationInfo getCurrentOrNull() {
        return (AuthenticationInfo) current.get();
    }

    /**
     * Use this where a user must be present. With nothing bound, it builds an
     * IllegalStateException and registers it with SKError at ERROR level. It then throws what
     * registry returns, cast back to IllegalStateException.
     */
    public static AuthenticationInfo getCurrent() {
        AuthenticationInfo information = (AuthenticationInfo) current.get();
        if (information == null) {
            IllegalStateException illegalstateexception =
                    new IllegalStateException(ArquivoUpload.K(""));
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.K(""), illegalstateexception);
        } else {
            return information;
        }
    }

    public BigDecimal getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public boolean isClientIdentified() {
        return clientIdentified;
    }

    public void setClientIdentified(boolean clientIdentified) {
        this.clientIdentified = clientIdentified;
    }

    public String getappName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setSqlMonitorOn(boolean sqlMonitorOn) {
        this.sqlMonitorOn = sqlMonitorOn;
    }

    public boolean isSqlMonitoOn() {
        return sqlMonitorOn;
    }

    public void setCaixaAbertoSessaoAnterior(boolean caixaAbertoSessaoAnterior) {
        this.caixaAbertoSessaoAnterior = caixaAbertoSessaoAnterior;
    }

    public boolean caixaAbertoSessaoAnterior() {
        return caixaAbertoSessaoAnterior;
    }

    public String getClientIP() {
        return clientIP;
    }

    /**
     * Loads the permission set for this user and resourceId through MGEAuthorization, then asks it
     * for the one permission code. Any load error propagates to the caller.
     */
    public boolean checkAuthorization(String resourceId, int permission) throws Exception {
        return MGEAuthorization.load(this, resourceId).getPermissao(permission);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Returns the value previously stored under key, or null if there was none; the HashMap
     * accepts null keys and values.
     */
    public Object setProperty(String key, Object value) {
        return properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setUserSessionTimeout(int userSessionTimeout) {
        this.userSessionTimeout = userSessionTimeout;
    }

    public UsuarioVO getUsuVO() {
        // The first call loads the user record by userID through the DWF facade and caches it. The
        // same happens on the first call after setUsuVO(null) or after deserialization.
        if (usuVO == null)
            try {
                usuVO =
                        (UsuarioVO) EntityFacadeFactory.getDWFFacade()
                                .findEntityByPrimaryKeyAsVO(ArquivoUpload.K(""), userID, UsuarioVO.class);
            } catch (Exception ex) {
                // A lookup failure is wrapped in an IllegalStateException, registered with SKError
                // and thrown. usuVO stays null, so the next call tries the lookup again.
                throw (IllegalStateException) SKError
                        .registry(TSLevel.ERROR, PermissaoAgenteInfo.K(""), new IllegalStateException(ex));
            }
        return usuVO;
    }

    /**
     * Lets a caller supply an already loaded record so that getUsuVO skips the lookup; passing
     * null forces a reload on the next access.
     */
    public void setUsuVO(UsuarioVO usuVO) {
        this.usuVO = usuVO;
    }

}
