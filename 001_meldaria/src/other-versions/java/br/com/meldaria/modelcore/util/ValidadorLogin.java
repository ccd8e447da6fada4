/*
 * Keeps a per-user lockout over repeated failed logins, storing each event as a row of the
 * LogAcessos entity and reading those rows back to make decisions. The constructor loads four
 * system parameters once, and registrarSenhaErrada and validarBloqueioAcesso compare counts from
 * getTentativaLogin against them. When the maximum-attempts parameter is zero or negative, both
 * methods return without doing anything. A failed password writes an F event and, once the count
 * reaches the limit, also writes a B event and queues a warning e-mail. validarBloqueioAcesso then
 * throws while the latest block is still within its period, and registrarAcessoLogin records the
 * key of a successful login in codigoAcesso.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
    /**
     * These one-letter codes go into the EVENTO column, and getTentativaLogin passes one of them
     * as the EVENTO query parameter.
     */
    public static final String SUCESSO_LOGIN      = "L";
    public static final String ACESSO_BLOQUEADO   = "B";
    public static final String ACESSO_DESBLOQUEADO = "D";
    public static final String FALHA_LOGIN        = "F";

    /**
     * Every write and query in this class reads the user's name or code from this wrapper, so its
     * usuarioVO must be set before any method runs.
     */
    private AcessoSistema      acessoSistema;

    /**
     * Null until registrarAcessoLogin succeeds, then holds the CODUSU and SEQACESSO of the row
     * just created; failure and block events never set it.
     */
    private Object[]           codigoAcesso;
    /**
     * Reset to false at the start of each counted failure, so it only reports the outcome of the
     * latest registrarSenhaErrada call.
     */
    private boolean            usuarioBloqueado;

    /**
     * Limit of failed attempts that triggers a block; zero or negative turns the lockout off.
     */
    private int                paramNumMaxTentativaAcesso;
    /**
     * Length in minutes of the window in which failures are counted; zero or negative falls back
     * to the block period.
     */
    private int                paramTmpTentAcesso;
    /**
     * Block length in days; zero or negative makes a block last until desbloquearUsuario is
     * called.
     */
    private int                paramTempBlqAcesso;
    /**
     * Destination of the block warning, or null when the parameter is empty.
     */
    private String             paramEmailParaAvisoRestricaoAcesso;

    /*
     * CONTRUCTORS ***************************************************************
     */

    public ValidadorLogin(AcessoSistema acessoSistema) throws Exception {
        this.acessoSistema = acessoSistema;
        // Parameters are read only here, so a change to them is not seen by an instance that
        // already exists.
        inicializarParametros();
    }

    /**
     * @return the acessoSistema
     */
    public AcessoSistema getAcessoSistema() {
        return acessoSistema;
    }

    /**
     * @return the codigoAcesso
     */
    public Object[] getCodigoAcesso() {
        return codigoAcesso;
    }

    /**
     * @return the usuarioBloqueado
     */
    public boolean isUsuarioBloqueado() {
        return usuarioBloqueado;
    }

    public void registrarAcessoLogin() throws Exception {
        // Only the success event passes true, so only a successful login fills codigoAcesso.
        registrarAcesso(SUCESSO_LOGIN, true);
    }

    private void registrarAcessoFalhaLogin() throws Exception {
        registrarAcesso(FALHA_LOGIN, false);
    }

    private void registrarAcessoBloqueado() throws Exception {
        registrarAcesso(ACESSO_BLOQUEADO, false);
    }

    /**
     * Registra o acesso do usuário informado no acesso do sistema
     * 
     * @param evento
     * @param gravarCodigoAcesso
     * @throws Exception
     */
    private void registrarAcesso(final String evento,
            final boolean gravarCodigoAcesso) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // The session is opened in the user's name and the insert runs inside execWithTX, so
            // the log row is written in its own transaction.
            hnd = JapeSession.open(acessoSistema.getUsuarioVO().getNOMEUSU());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory
                            .getDWFFacade();
                    DynamicVO logAcessoVO = (DynamicVO) dwfEntityFacade
                            .getDefaultValueObjectInstance("LogAcessos");

                    logAcessoVO.setProperty("CODUSU", acessoSistema
                            .getUsuarioVO().getCODUSU());
                    // The key is the int hashCode of the current time's text form, so it can be
                    // negative and is not taken from a sequence.
                    logAcessoVO.setProperty("SEQACESSO",
                            (BigDecimal) BigDecimal.valueOf(TimeUtils.getNow().toString().hashCode()));
                    logAcessoVO.setProperty("LOGIN", TimeUtils.getNow());
                    logAcessoVO.setProperty("IP", acessoSistema.getIp());
                    logAcessoVO.setProperty("AGENTE", acessoSistema
                            .getUserAgent());
                    logAcessoVO.setProperty("EVENTO", evento);
                    logAcessoVO.setProperty("SESSIONID", JapeSession
                            .getProperty("br.com.meldaria.login.sessionid"));

                    dwfEntityFacade.createEntity("LogAcessos",
                            (EntityVO) logAcessoVO);
                    if (gravarCodigoAcesso) {
                        // The pair is read back from the value object after createEntity,
                        // converted to BigDecimal, and written to the outer instance's field from
                        // inside the anonymous block.
                        codigoAcesso = new Object[] {
                                (BigDecimal) logAcessoVO.asBigDecimal("CODUSU"),
                                (BigDecimal) logAcessoVO
                                        .asBigDecimal("SEQACESSO") };
                    }
                }
            });
        } catch (Exception e) {
            // Any failure inside the block is rethrown through MGEModelException.throwMe, and the
            // finally block still closes the handle.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void registrarSenhaErrada(AcessoSistema acessoSistema)
            throws Exception {
        // The failure is written before counting, so the count that follows includes this attempt.
        // With a limit of 3, the second failure gives 3 - 2 = 1 and throws the last-chance
        // warning, and the third reaches the limit and blocks the user.
        registrarAcessoFalhaLogin();
        if (paramNumMaxTentativaAcesso <= 0) {
            return;
        }
        // Cleared only after the disabled check, so with the lockout off the flag keeps whatever
        // value it had before.
        usuarioBloqueado = false;
        // Verifica total de tentativas de acesso com falha do usuário
        TentativaLogin login = getTentativaLogin(FALHA_LOGIN);
        if (login.qtdTentativas >= paramNumMaxTentativaAcesso) {
            usuarioBloqueado = true;
            // The block event is written before the e-mail is queued, so a block is already logged
            // even if queuing the e-mail fails.
            registrarAcessoBloqueado();
            enviarEmail();
        } else if ((paramNumMaxTentativaAcesso - login.qtdTentativas) == 1) {
            // The last-chance warning is raised as an exception even though nothing was blocked,
            // so the caller receives it as an error message.
            throw (IllegalArgumentException) SKError
                    .registry(
                            TSLevel.ERROR,
                            "CORE_E05420",
                            new IllegalArgumentException(
                                    "Aten\u00e7\u00e3o: Voc\u00ea tem apenas mais uma tentativa para logar no sistema, na pr\u00f3xima seu usu\u00e1rio ser\u00e1 bloqueado."));
        }
    }

    public void validarBloqueioAcesso() throws Exception {
        if (paramNumMaxTentativaAcesso <= 0) {
            return;
        }
        // Counts block events in the current window; zero means no block is in force and access is
        // allowed without further checks.
        TentativaLogin login = getTentativaLogin(ACESSO_BLOQUEADO);
        if (login.qtdTentativas > 0) {
            Timestamp dtInicialDoBloqueioCorrente = login.dataEvento;
            // se data do bloqueio anterior ultrapassou o período
            // parametrizado para o bloqueio, libera o acesso
            Calendar calFinalBloq = new GregorianCalendar();
            // When the query returns no date, the block is measured from the current time, so its
            // end lands a full period ahead.
            if (dtInicialDoBloqueioCorrente == null) {
                dtInicialDoBloqueioCorrente = TimeUtils.getNow();
            }
            calFinalBloq
                    .setTimeInMillis(dtInicialDoBloqueioCorrente.getTime());
            // The block period is added in calendar days. For example, a block at 10/03 14:00 with
            // 2 days ends at 12/03 14:00, and any check before then throws.
            calFinalBloq.add(Calendar.DAY_OF_MONTH, paramTempBlqAcesso);
            // A non-positive block period always counts as still blocked, and the message then
            // omits the automatic release time.
            if (paramTempBlqAcesso <= 0
                    || calFinalBloq.getTimeInMillis() > System
                            .currentTimeMillis()) {
                // usuário ainda bloqueado
                SimpleDateFormat df = new SimpleDateFormat(
                        "dd/MM/yyyy HH:mm");
                StringBuffer msg = new StringBuffer();
                msg
                        .append("Usu\u00e1rio est\u00e1 bloqueado desde ")
                        .append(
                                df.format(dtInicialDoBloqueioCorrente))
                        .append(".");
                msg.append("\nFavor solicitar o desbloqueio ao administrador do sistema");
                if (paramTempBlqAcesso <= 0) {
                    msg.append(".");
                } else {
                    msg
                            .append(
                                    "\nou aguarde o desbloqueio autom\u00e1tico programado para ")
                            .append(df.format(calFinalBloq.getTime()))
                            .append(".");
                }

                // The message states when the block began and, when a period is set, when it ends;
                // it is registered through SKError before being thrown.
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05421",
                        new IllegalArgumentException(msg.toString()));
            }
        }
    }

    /**
     * @param codUsu
     */
    public static void desbloquearUsuario(BigDecimal codUsu) throws Exception {
        // Static and opens no session or transaction of its own, so it writes within whatever
        // context the caller provides. The row has no IP or session id, and a fixed AGENTE text
        // marks it as made by the system.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO logAcessoVO = (DynamicVO) dwfEntityFacade
                .getDefaultValueObjectInstance("LogAcessos");
        logAcessoVO.setProperty("CODUSU", codUsu);
        logAcessoVO.setProperty("SEQACESSO", (BigDecimal) BigDecimal.valueOf(TimeUtils.getNow().toString().hashCode()));
        logAcessoVO.setProperty("LOGIN", TimeUtils.getNow());
        logAcessoVO.setProperty("AGENTE", "SISTEMA: ACESSO DESBLOQUEADO");
        logAcessoVO.setProperty("EVENTO", ACESSO_DESBLOQUEADO);
        dwfEntityFacade.createEntity("LogAcessos", (EntityVO) logAcessoVO);
    }

    /**
     * Retorna a quantidade de tentativas de acesso para o usuário logado
     * 
     * @return {@link TentativaLogin}
     * @throws Exception
     *             Caso ocorra algum erro.
     */
    private TentativaLogin getTentativaLogin(String evento) throws Exception {
        // Defaults to zero attempts and a null date when the query returns no row.
        TentativaLogin login = new TentativaLogin();

        // montar sql para retornar o total de tentativas de acesso nos ultimos
        // n
        // minutos
        // data inicial do período
        Timestamp dtInicio = null;
        Calendar cal = new GregorianCalendar();
        // The start of the window comes from the minutes parameter, then the block days, then a
        // fixed early date. For example, with 30 minutes at 10:00 the window starts at 09:30, and
        // with only 2 block days it starts two days back.
        if (paramTmpTentAcesso > 0) {
            cal.add(Calendar.MINUTE, -paramTmpTentAcesso);
            dtInicio = new Timestamp(cal.getTimeInMillis());
        } else if (paramTempBlqAcesso > 0) {
            cal.add(Calendar.DAY_OF_MONTH, -paramTempBlqAcesso);
            dtInicio = new Timestamp(cal.getTimeInMillis());
        } else {
            // usuário bloqueado indefinidamente
            dtInicio = TimeUtils.buildTimestamp("01/01/1900 00:00:00");
        }

        JdbcWrapper jdbcWrapper = null;
        ResultSet rsLogin = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            UsuarioVO usuarioVO = acessoSistema.getUsuarioVO();

            NativeSql sql = null;
            // Block lookups use the block query, and every other event uses the attempts query;
            // both are loaded from resources next to this class.
            if (ACESSO_BLOQUEADO.equals(evento)) {
                sql = getSqlBloqueioAcesso(jdbcWrapper);
            }
            else {
                sql = getSqlTentativasAcesso(jdbcWrapper);
            }
            
            // Each query must declare the CODUSU, DTINI and EVENTO named parameters, because all
            // three are set whichever file was loaded.
            sql.setNamedParameter("CODUSU", usuarioVO.getCODUSU());
            sql.setNamedParameter("DTINI", dtInicio);
            sql.setNamedParameter("EVENTO", evento);

            // dialeto 0: Oracle
            if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                // The row limit is written into the SQL text from the maximum-attempts parameter,
                // as a ROWNUM condition here or a TOP clause otherwise. If the matching
                // placeholder is absent from the resource, the text stays unchanged.
                StringUtils
                        .replaceString("/* ${MAX_LINES_ORACLE} */", " AND ROWNUM <= "
                                + paramNumMaxTentativaAcesso + " ", sql
                                .getSqlBuf(), false);
            } else {
                StringUtils.replaceString("/* ${MAX_LINES_SQLSERVER} */",
                        " TOP " + paramNumMaxTentativaAcesso + " ", sql.getSqlBuf(), true);
            }
            
            rsLogin = sql.executeQuery();
            // Only the first row is read, so both queries must return NUMTENTATIVAS and DATAEVENTO
            // in that row.
            if (rsLogin.next()) {
                login.qtdTentativas = rsLogin.getInt("NUMTENTATIVAS");
                login.dataEvento = rsLogin.getTimestamp("DATAEVENTO");
            }
        } finally {
            // The result set and then the JDBC session are closed even when the query fails.
            JdbcUtils.closeResultSet(rsLogin);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return login;
    }
    
    private NativeSql getSqlTentativasAcesso(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        // loadSql resolves the file name relative to this class.
        sql.loadSql(this.getClass(), "ValidadorLogin_queTentativasAcesso.sql");
        return sql;
    }
    
    private NativeSql getSqlBloqueioAcesso(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(this.getClass(), "ValidadorLogin_queBloqueioAcesso.sql");
        return sql;
    }

    private String getMensagem() throws Exception {
        // Built for the e-mail body. With a limit of 3, a window of 30 and a block of 2, it reads
        // "...excedeu o limite de 3 tentativa(s) num período de 30 minuto(s) e seu acesso ao
        // Sistema está bloqueado por 2 dia(s)."
        StringBuilder msg = new StringBuilder();
        UsuarioVO usuarioVO = acessoSistema.getUsuarioVO();
        msg.append("Usu\u00e1rio Bloqueado - N\u00famero M\u00e1ximo de Tentativas de Acesso\n");
        msg.append("Usu\u00e1rio ").append(usuarioVO.getNOMEUSU()).append(
                " excedeu o limite de ");
        msg.append(paramNumMaxTentativaAcesso).append(" tentativa(s)");
        if (paramTmpTentAcesso > 0) {
            msg.append(" num per\u00edodo de ").append(paramTmpTentAcesso).append(
                    " minuto(s)");
        }
        msg.append(" e seu acesso ao Sistema est\u00e1 bloqueado");
        if (paramTempBlqAcesso > 0) {
            msg.append(" por ").append(paramTempBlqAcesso).append(" dia(s).");
        } else {
            msg.append(".");
        }
        return msg.toString();
    }

    /**
     * Envia e-mail para o parâmetro email.aviso.restricao.acesso
     * 
     * @throws Exception
     *             Caso ocorra algum erro.
     */
    private void enviarEmail() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open(acessoSistema.getUsuarioVO().getNOMEUSU());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // With no address configured, the session and transaction are still opened but
                    // nothing is queued.
                    if (paramEmailParaAvisoRestricaoAcesso != null) {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory
                                .getDWFFacade();
                        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade
                                .getDefaultValueObjectInstance(
                                        "MSDFilaMensagem",
                                        MSDFilaMensagemVO.class);

                        // The message is queued rather than sent: the entry is marked Pendente
                        // with up to 3 send attempts, and it is addressed to the configured
                        // address.
                        filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
                        filaVO.setCODMSG(null);
                        filaVO.setSTATUS("Pendente");
                        filaVO.setTIPOENVIO("E");
                        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                        // getMensagem runs inside the transaction and reads the parameter fields
                        // as they were loaded by the constructor.
                        filaVO.setMENSAGEM(getMensagem().toCharArray());
                        filaVO
                                .setEMAIL(paramEmailParaAvisoRestricaoAcesso);
                        filaVO.setASSUNTO("Usu\u00e1rio Bloqueado");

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

    private void inicializarParametros() throws Exception {
        paramNumMaxTentativaAcesso = MGECoreParameter
                .getParameterAsInt("num.max.tentativa.acesso");
        paramTmpTentAcesso = MGECoreParameter
                .getParameterAsInt("tmp.min.cont.tentativa.acesso");
        paramTempBlqAcesso = MGECoreParameter
                .getParameterAsInt("tmp.bloqueio.acesso");
        // An empty parameter becomes null, which is what makes enviarEmail skip queuing.
        paramEmailParaAvisoRestricaoAcesso = StringUtils
                .getEmptyAsNull((String) MGECoreParameter
                        .getParameter("email.aviso.restricao.acesso"));
    }

    // ***************************************************************************/
    // /
    // / CLASSES INTERNAS
    // /
    // ***************************************************************************/

    /**
     * Wrapper interno para os dados do acesso do sistema.
     */
    public static class AcessoSistema {

        /**
         * Of these fields, this class only reads usuarioVO, ip and userAgent; the rest are carried
         * for callers.
         */
        private UsuarioVO  usuarioVO;
        private DynamicVO  contatoVO;
        private String     nomeUsuario;
        private String     senha;
        private String     hostName;
        private String     ip;
        private String     userAgent;
        private boolean    validarSenha;
        private boolean    login;
        private String     authID;
        private boolean    autenticaLdap;

        /**
         * @return the usuarioVO
         */
        public UsuarioVO getUsuarioVO() {
            return usuarioVO;
        }

        /**
         * @param usuarioVO
         *            the usuarioVO to set
         */
        public void setUsuarioVO(UsuarioVO usuarioVO) {
            this.usuarioVO = usuarioVO;
        }

        /**
         * @return the contatoVO
         */
        public DynamicVO getContatoVO() {
            return contatoVO;
        }

        /**
         * @param contatoVO
         *            the contatoVO to set
         */
        public void setContatoVO(DynamicVO contatoVO) {
            this.contatoVO = contatoVO;
        }

        /**
         * @return the nomeUsuario
         */
        public String getNomeUsuario() {
            return nomeUsuario;
        }

        /**
         * @param nomeUsuario
         *            the nomeUsuario to set
         */
        public void setNomeUsuario(String nomeUsuario) {
            this.nomeUsuario = nomeUsuario;
        }

        /**
         * @return the senha
         */
        public String getSenha() {
            return senha;
        }

        /**
         * @param senha
         *            the senha to set
         */
        public void setSenha(String senha) {
            this.senha = senha;
        }

        /**
         * @return the hostName
         */
        public String getHostName() {
            return hostName;
        }

        /**
         * @param hostName
         *            the hostName to set
         */
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        /**
         * @return the ip
         */
        public String getIp() {
            return ip;
        }

        /**
         * @param ip
         *            the ip to set
         */
        public void setIp(String ip) {
            this.ip = ip;
        }

        /**
         * @return the userAgent
         */
        public String getUserAgent() {
            return userAgent;
        }

        /**
         * @param userAgent
         *            the userAgent to set
         */
        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * @return the validarSenha
         */
        public boolean isValidarSenha() {
            return validarSenha;
        }

        /**
         * @param validarSenha
         *            the validarSenha to set
         */
        public void setValidarSenha(boolean validarSenha) {
            this.validarSenha = validarSenha;
        }

        /**
         * @return the login
         */
        public boolean isLogin() {
            return login;
        }

        /**
         * @param login
         *            the login to set
         */
        public void setLogin(boolean login) {
            this.login = login;
        }

        /**
         * @return the authID
         */
        public String getAuthID() {
            return authID;
        }

        /**
         * @param authID
         *            the authID to set
         */
        public void setAuthID(String authID) {
            this.authID = authID;
        }

        /**
         * @return the autenticaLdap
         */
        public boolean isAutenticaLdap() {
            return autenticaLdap;
        }

        /**
         * @param autenticaLdap
         *            the autenticaLdap to set
         */
        public void setAutenticaLdap(boolean autenticaLdap) {
            this.autenticaLdap = autenticaLdap;
        }
    }

    /**
     * Wrapper interna para dados sobre tentativas de acesso do usuário
     */
    private static class TentativaLogin {
        /**
         * Filled from the first row of the query: the number of matching events and the date of
         * the event used as the block start.
         */
        int       qtdTentativas;
        Timestamp dataEvento;
    }
}
