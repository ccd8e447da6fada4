/*
 * Tracks login attempts for one user, recording each success, failure and block as a LogAcessos
 * row and locking the user after too many wrong passwords. The constructor reads four system
 * parameters. registrarSenhaErrada logs a failure, counts recent failures through
 * getTentativaLogin and, at the limit, logs a block and queues a notification e-mail.
 * validarBloqueioAcesso counts block events and throws with a readable message while the block
 * lasts. AcessoSistema carries the user, the client address and the agent that the logging reads.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ValidadorLogin {
    public static final String SUCESSO_LOGIN = "L";
    public static final String ACESSO_BLOQUEADO = "B";
    public static final String ACESSO_DESBLOQUEADO = "D";
    public static final String FALHA_LOGIN = "F";
    private AcessoSistema acessoSistema;
    /**
     * Holds CODUSU and SEQACESSO of the row written by registrarAcessoLogin; the failure and block
     * logs leave it unchanged.
     */
    private Object[] codigoAcesso;
    /**
     * Set only by registrarSenhaErrada: false on each counted failure, true once the limit is
     * reached.
     */
    private boolean usuarioBloqueado;
    /**
     * A value of zero or less turns off both the failure counting and the block check.
     */
    private int paramNumMaxTentativaAcesso;
    /**
     * Length of the failure-counting window, in minutes.
     */
    private int paramTmpTentAcesso;
    /**
     * Block length in days; zero or less means the block never expires on its own.
     */
    private int paramTempBlqAcesso;
    private String paramEmailParaAvisoRestricaoAcesso;

    public ValidadorLogin(AcessoSistema acessoSistema) throws Exception {
        this.acessoSistema = acessoSistema;
        this.inicializarParametros();
    }

    public AcessoSistema getAcessoSistema() {
        return this.acessoSistema;
    }

    public Object[] getCodigoAcesso() {
        return this.codigoAcesso;
    }

    public boolean isUsuarioBloqueado() {
        return this.usuarioBloqueado;
    }

    public void registrarAcessoLogin() throws Exception {
        this.registrarAcesso("L", true);
    }

    private void registrarAcessoFalhaLogin() throws Exception {
        this.registrarAcesso("F", false);
    }

    private void registrarAcessoBloqueado() throws Exception {
        this.registrarAcesso("B", false);
    }

    /**
     * Opens a JapeSession under the user's name and writes the log row inside its transaction; the
     * handle is closed in finally even if the write fails.
     */
    private void registrarAcesso(final String evento, final boolean gravarCodigoAcesso) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open(this.acessoSistema.getUsuarioVO().getNOMEUSU());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO logAcessoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LogAcessos");
                    logAcessoVO.setProperty("CODUSU", ValidadorLogin.this.acessoSistema.getUsuarioVO().getCODUSU());
                    logAcessoVO.setProperty("SEQACESSO", BigDecimal.valueOf(TimeUtils.getNow().toString().hashCode()));
                    logAcessoVO.setProperty("LOGIN", TimeUtils.getNow());
                    logAcessoVO.setProperty("IP", ValidadorLogin.this.acessoSistema.getIp());
                    logAcessoVO.setProperty("AGENTE", ValidadorLogin.this.acessoSistema.getUserAgent());
                    logAcessoVO.setProperty("EVENTO", evento);
                    logAcessoVO.setProperty("SESSIONID", JapeSession.getProperty("br.com.meldaria.login.sessionid"));
                    dwfEntityFacade.createEntity("LogAcessos", (EntityVO)logAcessoVO);
                    // Only a successful login asks for the key, so codigoAcesso points to the last
                    // successful access.
                    if (gravarCodigoAcesso) {
                        ValidadorLogin.this.codigoAcesso = new Object[]{logAcessoVO.asBigDecimal("CODUSU"), logAcessoVO.asBigDecimal("SEQACESSO")};
                    }

                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * The failure is logged before the count is queried. With a limit of 3, a count of 2 throws
     * the last-attempt warning, because 3 - 2 == 1. A count of 3 or more blocks the user, logs a
     * block event and queues the e-mail.
     */
    public void registrarSenhaErrada(AcessoSistema acessoSistema) throws Exception {
        this.registrarAcessoFalhaLogin();
        if (this.paramNumMaxTentativaAcesso <= 0) {
            return;
        }

        this.usuarioBloqueado = false;
        TentativaLogin login = this.getTentativaLogin("F");
        if (login.qtdTentativas >= this.paramNumMaxTentativaAcesso) {
            this.usuarioBloqueado = true;
            this.registrarAcessoBloqueado();
            this.enviarEmail();
        } else if (this.paramNumMaxTentativaAcesso - login.qtdTentativas == 1) {
            throw new IllegalArgumentException("Atenção: Você tem apenas mais uma tentativa para logar no sistema, na próxima seu usuário será bloqueado.");
        }

    }

    public void validarBloqueioAcesso() throws Exception {
        if (this.paramNumMaxTentativaAcesso <= 0) {
            return;
        }

        // Counts "B" events inside the window chosen by getTentativaLogin; a count of zero means
        // no block applies.
        TentativaLogin login = this.getTentativaLogin("B");
        if (login.qtdTentativas > 0) {
            Timestamp dtInicialDoBloqueioCorrente = login.dataEvento;
            Calendar calFinalBloq = new GregorianCalendar();
            // With no event date returned, the block is treated as starting now.
            if (dtInicialDoBloqueioCorrente == null) {
                dtInicialDoBloqueioCorrente = TimeUtils.getNow();
            }

            calFinalBloq.setTimeInMillis(dtInicialDoBloqueioCorrente.getTime());
            // Field 5 is Calendar.DAY_OF_MONTH, so this adds paramTempBlqAcesso days. A block at
            // 10:00 on day 1 with a 2-day setting runs until 10:00 on day 3.
            calFinalBloq.add(5, this.paramTempBlqAcesso);
            // A block with no end date, or one whose end is still in the future, rejects the
            // login. A block that has expired falls through without an exception.
            if (this.paramTempBlqAcesso <= 0 || calFinalBloq.getTimeInMillis() > System.currentTimeMillis()) {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                StringBuffer msg = new StringBuffer();
                msg.append("Usuário está bloqueado desde ").append(df.format(dtInicialDoBloqueioCorrente)).append(".");
                msg.append("\nFavor solicitar o desbloqueio ao administrador do sistema");
                if (this.paramTempBlqAcesso <= 0) {
                    msg.append(".");
                } else {
                    msg.append("\nou aguarde o desbloqueio automático programado para ").append(df.format(calFinalBloq.getTime())).append(".");
                }

                throw new IllegalArgumentException(msg.toString());
            }
        }

    }

    /**
     * Writes a "D" event with a fixed agent text and no IP. Unlike registrarAcesso, it opens no
     * JapeSession of its own and runs in the caller's context.
     */
    public static void desbloquearUsuario(BigDecimal codUsu) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO logAcessoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LogAcessos");
        logAcessoVO.setProperty("CODUSU", codUsu);
        logAcessoVO.setProperty("SEQACESSO", BigDecimal.valueOf(TimeUtils.getNow().toString().hashCode()));
        logAcessoVO.setProperty("LOGIN", TimeUtils.getNow());
        logAcessoVO.setProperty("AGENTE", "SISTEMA: ACESSO DESBLOQUEADO");
        logAcessoVO.setProperty("EVENTO", "D");
        dwfEntityFacade.createEntity("LogAcessos", (EntityVO)logAcessoVO);
    }

    /**
     * Chooses the window start, runs one of two SQL files with CODUSU, DTINI and EVENTO bound, and
     * reads NUMTENTATIVAS and DATAEVENTO from the first row. When no row comes back, the result
     * has a count of zero and a null date.
     */
    private ValidadorLogin.TentativaLogin getTentativaLogin(String evento) throws Exception {
        ValidadorLogin.TentativaLogin login = new ValidadorLogin.TentativaLogin();
        Timestamp dtInicio = null;
        Calendar cal = new GregorianCalendar();
        // Field 12 is Calendar.MINUTE: a 30-minute setting starts the window 30 minutes ago.
        // Without it, the block length in days is used. If both are unset, a fixed 1900 date makes
        // the window reach back over all recorded events.
        if (this.paramTmpTentAcesso > 0) {
            cal.add(12, -this.paramTmpTentAcesso);
            dtInicio = new Timestamp(cal.getTimeInMillis());
        } else if (this.paramTempBlqAcesso > 0) {
            cal.add(5, -this.paramTempBlqAcesso);
            dtInicio = new Timestamp(cal.getTimeInMillis());
        } else {
            dtInicio = TimeUtils.buildTimestamp("01/01/1900 00:00:00");
        }

        JdbcWrapper jdbcWrapper = null;
        ResultSet rsLogin = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            UsuarioVO usuarioVO = this.acessoSistema.getUsuarioVO();
            NativeSql sql = null;
            if ("B".equals(evento)) {
                sql = this.getSqlBloqueioAcesso(jdbcWrapper);
            } else {
                sql = this.getSqlTentativasAcesso(jdbcWrapper);
            }

            sql.setNamedParameter("CODUSU", usuarioVO.getCODUSU());
            sql.setNamedParameter("DTINI", dtInicio);
            sql.setNamedParameter("EVENTO", evento);
            // A placeholder comment in the loaded SQL text is replaced to cap the rows read at
            // paramNumMaxTentativaAcesso. Dialect 0 takes the ROWNUM form and any other dialect
            // takes the TOP form.
            if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                StringUtils.replaceString("/* ${MAX_LINES_ORACLE} */", " AND ROWNUM <= " + this.paramNumMaxTentativaAcesso + " ", sql.getSqlBuf(), false);
            } else {
                StringUtils.replaceString("/* ${MAX_LINES_SQLSERVER} */", " TOP " + this.paramNumMaxTentativaAcesso + " ", sql.getSqlBuf(), true);
            }

            rsLogin = sql.executeQuery();
            if (rsLogin.next()) {
                login.qtdTentativas = rsLogin.getInt("NUMTENTATIVAS");
                login.dataEvento = rsLogin.getTimestamp("DATAEVENTO");
            }
        } finally {
            // Both the result set and the JDBC session are closed even when the query fails.
            JdbcUtils.closeResultSet(rsLogin);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return login;
    }

    private NativeSql getSqlTentativasAcesso(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(this.getClass(), "ValidadorLogin_queTentativasAcesso.sql");
        return sql;
    }

    private NativeSql getSqlBloqueioAcesso(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(this.getClass(), "ValidadorLogin_queBloqueioAcesso.sql");
        return sql;
    }

    /**
     * Builds the e-mail text. The minutes phrase appears only when a window is set, and the days
     * phrase only when the block expires.
     */
    private String getMensagem() throws Exception {
        StringBuilder msg = new StringBuilder();
        UsuarioVO usuarioVO = this.acessoSistema.getUsuarioVO();
        msg.append("Usuário Bloqueado - Número Máximo de Tentativas de Acesso\n");
        msg.append("Usuário ").append(usuarioVO.getNOMEUSU()).append(" excedeu o limite de ");
        msg.append(this.paramNumMaxTentativaAcesso).append(" tentativa(s)");
        if (this.paramTmpTentAcesso > 0) {
            msg.append(" num período de ").append(this.paramTmpTentAcesso).append(" minuto(s)");
        }

        msg.append(" e seu acesso ao Sistema está bloqueado");
        if (this.paramTempBlqAcesso > 0) {
            msg.append(" por ").append(this.paramTempBlqAcesso).append(" dia(s).");
        } else {
            msg.append(".");
        }

        return msg.toString();
    }

    private void enviarEmail() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open(this.acessoSistema.getUsuarioVO().getNOMEUSU());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // The message is queued only when a notification address is configured. It
                    // goes into MSDFilaMensagem as a pending e-mail with at most 3 send tries.
                    if (ValidadorLogin.this.paramEmailParaAvisoRestricaoAcesso != null) {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
                        filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
                        filaVO.setCODMSG(null);
                        filaVO.setSTATUS("Pendente");
                        filaVO.setTIPOENVIO("E");
                        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                        filaVO.setMENSAGEM(ValidadorLogin.this.getMensagem().toCharArray());
                        filaVO.setEMAIL(ValidadorLogin.this.paramEmailParaAvisoRestricaoAcesso);
                        filaVO.setASSUNTO("Usuário Bloqueado");
                        dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
                    }
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Parameters are read once per instance, so a change to them takes effect only for validators
     * built afterwards.
     */
    private void inicializarParametros() throws Exception {
        this.paramNumMaxTentativaAcesso = MGECoreParameter.getParameterAsInt("num.max.tentativa.acesso");
        this.paramTmpTentAcesso = MGECoreParameter.getParameterAsInt("tmp.min.cont.tentativa.acesso");
        this.paramTempBlqAcesso = MGECoreParameter.getParameterAsInt("tmp.bloqueio.acesso");
        // An empty address setting becomes null here, which makes enviarEmail skip queuing the
        // message.
        this.paramEmailParaAvisoRestricaoAcesso = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("email.aviso.restricao.acesso"));
    }

    /**
     * Holds the first row of an attempt or block query: the event count and the event date.
     */
    private static class TentativaLogin {
        int qtdTentativas;
        Timestamp dataEvento;

        private TentativaLogin() {
        }
    }

    /**
     * Data for one access attempt. registrarAcesso reads the user, IP and user agent from it, and
     * the validator reads the user name and CODUSU.
     */
    public static class AcessoSistema {
        private UsuarioVO usuarioVO;
        private DynamicVO contatoVO;
        private String nomeUsuario;
        private String senha;
        private String hostName;
        private String ip;
        private String userAgent;
        private boolean validarSenha;
        private boolean login;
        private String authID;

        public UsuarioVO getUsuarioVO() {
            return this.usuarioVO;
        }

        public void setUsuarioVO(UsuarioVO usuarioVO) {
            this.usuarioVO = usuarioVO;
        }

        public DynamicVO getContatoVO() {
            return this.contatoVO;
        }

        public void setContatoVO(DynamicVO contatoVO) {
            this.contatoVO = contatoVO;
        }

        public String getNomeUsuario() {
            return this.nomeUsuario;
        }

        public void setNomeUsuario(String nomeUsuario) {
            this.nomeUsuario = nomeUsuario;
        }

        public String getSenha() {
            return this.senha;
        }

        public void setSenha(String senha) {
            this.senha = senha;
        }

        public String getHostName() {
            return this.hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public String getIp() {
            return this.ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getUserAgent() {
            return this.userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public boolean isValidarSenha() {
            return this.validarSenha;
        }

        public void setValidarSenha(boolean validarSenha) {
            this.validarSenha = validarSenha;
        }

        public boolean isLogin() {
            return this.login;
        }

        public void setLogin(boolean login) {
            this.login = login;
        }

        public String getAuthID() {
            return this.authID;
        }

        public void setAuthID(String authID) {
            this.authID = authID;
        }
    }
}
