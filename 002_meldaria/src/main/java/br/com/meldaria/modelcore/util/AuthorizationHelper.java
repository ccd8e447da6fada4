/*
 * Authenticates users and answers authorization questions about them. getUserAuthenticate finds
 * the user by network name (when LDAP or single sign-on is configured), by login name, or by a
 * contact's e-mail and hashed access password. It then checks the company's simultaneous-access
 * limit, the expiry date, scheduled maintenance and the allowed time window, hands the password
 * check to validarSenha and returns a LoginResult. horarioPermitido compares the current minute of
 * day with the user's workload intervals, loaded per weekday and cached in the HTTP session when a
 * ServiceContext exists. The two listing methods run native SQL on a JdbcWrapper the caller
 * supplies.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.naming.AuthenticationException;

import org.cranberry.project.TokenGenerator;

public class AuthorizationHelper {

    /**
     * Shortcut for non-interactive authentication: no host or IP, password checked, and isLogin
     * false, so there is no block check, no failed-attempt counting, no e-mail contact login and
     * no access registration; only the user VO is returned.
     */
    public static UsuarioVO getUserAuthenticate(String nomeUsuario, String senha) throws Exception {
        return getUserAuthenticate(nomeUsuario, senha, null, null, true, false).getUsuarioVO();
    }

    /**
     * Returns true when the current time falls inside one of the user's workload intervals for
     * today, widened by TOLERANCIAACESSO minutes on each side. User code 0 is always allowed, and
     * so is any user with neither CODCARGAACESSO nor the default parameter. Example: interval 480
     * to 1080 (08:00 to 18:00) with tolerance 10 allows minutes 470 through 1090 inclusive.
     */
    public static boolean horarioPermitido(UsuarioVO vo) {
        if (vo.getCODUSU().intValue() == 0)
            return true;

        // The user's own workload code wins; the global default parameter is read only when it is
        // null.
        BigDecimal cargaHoraria = ((DynamicVO) vo).asBigDecimal("CODCARGAACESSO");
        try {
            if (cargaHoraria == null)
                cargaHoraria = (BigDecimal) MGECoreParameter.getParameter("global.acesso.carga.horaria.padrao");
        } catch (Exception e) {
            // A failure reading the parameter is registered under CORE_E01427 and rethrown
            // unchecked, so callers get an IllegalStateException wrapping the cause.
            IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01427", new IllegalStateException(e));
            e.printStackTrace();
            throw illegalException;
        }

        // No workload configured anywhere means no time restriction.
        if (cargaHoraria == null)
            return true;

        // The calendar uses the JVM default time zone, so the window is evaluated in server local
        // time; DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is used directly as DIASEM.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Tolerancia na hora de acesso permitida
        int tolerancia = ((DynamicVO) vo).asBigDecimalOrZero("TOLERANCIAACESSO").intValue();

        // Obtêm o dia da semana dentro do calendário
        int diaSemana = cal.get(Calendar.DAY_OF_WEEK);

        // Obtém as cargas horárias do dia, com cache na sessão http
        ArrayList<CargaHoraria> itens = getCargaHorariaPorDia(cargaHoraria, diaSemana);

        // Verifica se o horário atual está em algum intervalo, considerando a tolerância
        int agoraMinutos = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // agoraMinutos is minutes since midnight (0 to 1439), and both interval bounds are
        // inclusive after applying the tolerance.
        for (CargaHoraria ch : itens) {
            if (agoraMinutos >= ch.inicio - tolerancia && agoraMinutos <= ch.fim + tolerancia)
                return true;
        }

        // Neighbouring days matter only when the tolerance window crosses midnight; with tolerance
        // 0 the method returns false right after today's intervals.
        if (tolerancia > 0) {
            // Verifica se a tolerância está próximo da meia noite, se sim, verificamos as
            // cargas horarias do dia anterior e proximo dia também.

            // Tolerancia no inicio do dia, se possui, significa resvar do dia anterior
            int inicioDaTolerancia = agoraMinutos - tolerancia;
            // Example: at 00:05 (5) with tolerance 15, inicioDaTolerancia is -10, so yesterday's
            // intervals are checked and any ending at 1430 (23:50) or later allows access.
            if (inicioDaTolerancia < 0) {
                // Weekday wraps backwards: Sunday (1) looks at Saturday (7).
                itens = getCargaHorariaPorDia(cargaHoraria, diaSemana == 1 ? 7 : diaSemana - 1);
                int toleranciaNoFimDoDia = (24 * 60) + inicioDaTolerancia;
                for (CargaHoraria ch : itens) {
                    if (ch.fim >= toleranciaNoFimDoDia)
                        return true;
                }
            }

            // Tolerancia no fim do dia, resvala no proximo dia
            int fimDaTolerancia = agoraMinutos + tolerancia;
            // Example: at 23:55 (1435) with tolerance 15, fimDaTolerancia is 1450, so tomorrow's
            // intervals starting at 10 (00:10) or earlier allow access; exactly 1440 does not
            // trigger this check.
            if (fimDaTolerancia > (24 * 60)) {
                // Weekday wraps forwards: Saturday (7) looks at Sunday (1).
                itens = getCargaHorariaPorDia(cargaHoraria, diaSemana == 7 ? 1 : diaSemana + 1);
                int toleranciaNoInicioDoDia = fimDaTolerancia - (24 * 60);
                for (CargaHoraria ch : itens) {
                    if (ch.inicio <= toleranciaNoInicioDoDia)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Loads the intervals of one workload code for one weekday, converting each ENTRADA and SAIDA
     * to minutes. Results are cached in the HTTP session under a key built from both values, e.g.
     * code 3 on Tuesday gives "CargaHoraria:3DiaSemana:3"; without a ServiceContext every call
     * queries the database. A day with no rows is cached as an empty list, so it is not reloaded
     * and grants nothing by itself.
     */
    private static ArrayList<CargaHoraria> getCargaHorariaPorDia(BigDecimal cargaHoraria, int diaSemana) {
        String chSessionKey = String.format("CargaHoraria:%sDiaSemana:%s", cargaHoraria.intValue(), diaSemana);

        ServiceContext serviceCtx = ServiceContext.getCurrent();
        // Verifica se já foi carregado nesta sessão
        ArrayList<CargaHoraria> itens = null;
        if (serviceCtx != null)
            itens = (ArrayList<CargaHoraria>) serviceCtx.getHttpSessionAttributes().get(chSessionKey);
        if (itens == null) {
            // Opens its own JapeSession, closed in finally even when the query or conversion
            // fails.
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();

                // Carrega os horários da carga horaria no dia da semana
                Collection<DynamicVO> itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("CargaHoraria", "this.CODCARGAHOR = ? AND this.DIASEM = ?", new Object[] { cargaHoraria, diaSemana }));

                // Transforma numa coleção pra facilitar as consultas
                itens = new ArrayList<>();
                for (DynamicVO itemVO : itensVO) {
                    CargaHoraria ch = new CargaHoraria();
                    ch.inicio = TimeUtils.time2Minutes(itemVO.asBigDecimal("ENTRADA")).intValue();
                    ch.fim = TimeUtils.time2Minutes(itemVO.asBigDecimal("SAIDA")).intValue();

                    itens.add(ch);
                }

                // Guarda no cache dessa sessão
                if (serviceCtx != null)
                    serviceCtx.putHttpSessionAttribute(chSessionKey, itens);
            } catch (Exception e) {
                // Query failures are registered under the same CORE_E01427 code and rethrown as
                // IllegalStateException.
                IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01427", new IllegalStateException(e));
                e.printStackTrace();
                throw illegalException;
            } finally {
                JapeSession.close(hnd);
            }
        }
        return itens;
    }

    /**
     * Loads the user by primary key inside its own JapeSession and JDBC session and delegates to
     * the VO overload; code 0 returns true without touching the database. Any failure comes back
     * as an IllegalStateException registered under CORE_E01427.
     */
    public static boolean horarioPermitido(BigDecimal codUsu) {
        if (codUsu.intValue() == 0)
            return true;

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            UsuarioVO vo = (UsuarioVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu }, UsuarioVO.class);

            return horarioPermitido(vo);
        } catch (Exception e) {
            IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01427", new IllegalStateException(e));
            e.printStackTrace();
            throw illegalException;
        } finally {
            // Sessions are closed in reverse order of opening, JDBC first, then Jape.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Packs the loose arguments into an AcessoSistema so both overloads share one authentication
     * path.
     */
    public static AuthorizationHelper.LoginResult getUserAuthenticate(String nomeUsuario, String senha, String hostName, String ip, boolean validarSenha, boolean isLogin) throws Exception {
        ValidadorLogin.AcessoSistema acessoSistema = new ValidadorLogin.AcessoSistema();
        acessoSistema.setHostName(hostName);
        acessoSistema.setIp(ip);
        acessoSistema.setSenha(senha);
        acessoSistema.setNomeUsuario(nomeUsuario);
        acessoSistema.setValidarSenha(validarSenha);
        acessoSistema.setLogin(isLogin);
        return getUserAuthenticate(acessoSistema);
    }

    /**
     * Checks run in a fixed order: user lookup, simultaneous-access limit, expiry date, scheduled
     * maintenance, time window, then password; the first failure throws, so password errors
     * surface only after the other checks pass. Everything runs inside one JapeSession closed in
     * finally.
     */
    public static AuthorizationHelper.LoginResult getUserAuthenticate(ValidadorLogin.AcessoSistema acessoSistema) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            UsuarioVO usuarioVO = null;
            DynamicVO contatoVO = null;

            I18nManager i18n = I18nManager.getInstance();

            JdbcWrapper jdbc = null;

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            String msgErro = null;
            // msgErro is the translated generic invalid user/password text, reused for an unknown
            // user, bad contact credentials and a wrong password.
            msgErro = i18n.getDescricao(jdbc, "messagemErro", "Usu\u00e1rio/Senha inv\u00e1lido.");

            String senha = acessoSistema.getSenha();

            Collection<?> usuarios = null;
            LoginConfiguration loginConfig = LoginConfiguration.getConfiguration();

            // Com LDAP ou single sign-on configurado, busca pelo usuário de rede
            // (exceto para o SUP)
            if (!acessoSistema.getNomeUsuario().toUpperCase().equals("SUP") && loginConfig != null && (loginConfig.isLoginLdap() || loginConfig.isSingleSingOn())) {
                // Matches USUREDE, falling back to NOMEUSU, case-insensitively, and skips users
                // flagged IGNORALDAP; SUP never takes this path.
                usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "upper( nullValue(this.USUREDE, this.NOMEUSU) ) = ? AND nullValue(IGNORALDAP, 'N') = 'N'", new Object[] { acessoSistema.getNomeUsuario().toUpperCase() }));
            }
            // A match by network name marks the attempt for LDAP authentication; otherwise the
            // lookup repeats by NOMEUSU alone and the LDAP flag is not set here.
            if (usuarios != null && !usuarios.isEmpty()) {
                acessoSistema.setAutenticaLdap(true);
            } else {
                usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?", new Object[] { acessoSistema.getNomeUsuario().toUpperCase() }));
            } // caso nenhum usuário for encontrado
            // No user found: only an interactive login with an "@" in the name may continue as a
            // contact; everything else fails with CORE_E01428.
            if (usuarios.isEmpty()) {

                // No login, um contato pode acessar com o email e a senha de acesso
                if (acessoSistema.isLogin() && acessoSistema.getNomeUsuario().indexOf("@") > -1) {
                    // The contact's password is hashed with MD5 over its ISO-8859-1 bytes and
                    // compared, as upper-case hex, with SENHAACESSO of the contact whose EMAIL
                    // matches ignoring case.
                    MessageDigest md = MessageDigest.getInstance("MD5");

                    // An empty or null password is rejected under CORE_E01429 before hashing.
                    if (StringUtils.getEmptyAsNull(senha) == null)
                        throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "CORE_E01429", new IllegalAccessException(msgErro));

                    byte[] textoMD5 = md.digest(senha.getBytes("ISO-8859-1"));
                    // From here senha holds the hash, not the typed text.
                    senha = StringUtils.toHexString(textoMD5).toUpperCase();

                    Collection<?> contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "upper(this.EMAIL) = ? and upper(this.SENHAACESSO) = ?", new Object[] { acessoSistema.getNomeUsuario().toUpperCase(), senha }));

                    // Zero or several matching contacts both fail with the generic message.
                    if (contatos.isEmpty() || contatos.size() > 1) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));
                    }
                    contatoVO = (DynamicVO) contatos.iterator().next();
                    // A contact with CODUSU 0 is rejected as having no linked user.
                    if (contatoVO.asInt("CODUSU") == 0) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01430", new IllegalArgumentException("N\u00e3o existe usu\u00e1rio vinculado a este contato, verifique."));
                    }
                    usuarioVO = (UsuarioVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { contatoVO.asBigDecimal("CODUSU") }, UsuarioVO.class);
                    // The contact's access password already matched, so validarSenha does nothing
                    // for this login.
                    acessoSistema.setValidarSenha(false);
                } else {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));
                }
            } else {
                // When several users match, the first one returned by the finder is used.
                usuarioVO = (UsuarioVO) ((DynamicVO) usuarios.iterator().next()).wrapInterface(UsuarioVO.class);
            }

            // Verificação da quantidade de usuários simultaneos conectados ao sistema
            DynamicVO empresaVO = ((DynamicVO) usuarioVO).asDymamicVO("Empresa");
            // QTDACESSOS of zero or less means no limit for the company.
            if (empresaVO != null) {
                int qtdPermitida = empresaVO.asInt("QTDACESSOS");
                if (qtdPermitida > 0) {
                    verificaAcessosSimultaneos(empresaVO.asBigDecimal("CODEMP"), qtdPermitida);
                }
            }

            String locale = usuarioVO.getLOCALE();

            // Access ends once DTLIMACESSO is before now; for locale en_US the message is
            // translated (CORE_E01431), otherwise a fixed Portuguese text is used (CORE_E05636).
            if (usuarioVO.getDTLIMACESSO() != null && usuarioVO.getDTLIMACESSO().before(new Date())) {
                if (locale.equals("en_US")) {
                    String msgException = i18n.getDescricao(jdbc, "msgUserExpirou", "Usu\u00e1rio expirou.");
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01431", new Exception(msgException));
                } else {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05636", new Exception("Usu\u00e1rio expirou."));
                }
            }

            if (ManutencaoProgramadaUtil.impedirLogin(usuarioVO.getCODUSU())) {
                ManutencaoProgramadaUtil.ManutencaoProgramadaInfo ppInfo = ManutencaoProgramadaUtil.getManutencaoAtiva();
                // previsaoRetorno adds the minute difference between the stop time and now to the
                // downtime; when that sum is negative the message shows tempoIndisponivel alone.
                long previsaoRetorno = TimeUtils.getDifferenceInMinutes(ppInfo.dhParada, TimeUtils.getNow(), false) + ppInfo.tempoIndisponivel.longValue();

                StringBuffer msg = new StringBuffer("Uma Manuten\u00e7\u00e3o Programada est\u00e1 agendada para 10 minutos ou menos, n\u00e3o ser\u00e1 poss\u00edvel realizar o login.").append("\n");
                msg.append("Retorno previsto em: ").append(previsaoRetorno < 0L ? ppInfo.tempoIndisponivel : Long.valueOf(previsaoRetorno)).append(" minutos.");

                throw (ManutencaoProgramadaException) SKError.registry(TSLevel.ERROR, "CORE_E01432", new ManutencaoProgramadaException(msg.toString()));
            }

            // Time-window check uses the VO overload, so the HTTP-session cache of workload
            // intervals applies.
            if (!horarioPermitido(usuarioVO))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01433", new Exception("Fora do hor\u00e1rio de acesso previsto para esse usu\u00e1rio."));

            // Contact and user are stored before building the validator, which reads them from
            // acessoSistema.
            acessoSistema.setContatoVO(contatoVO);
            acessoSistema.setUsuarioVO(usuarioVO);

            ValidadorLogin validador = new ValidadorLogin(acessoSistema);

            // Throws on a wrong password or blocked access; nothing after it runs then.
            validarSenha(senha, validador, acessoSistema, usuarioVO, loginConfig, msgErro, i18n, jdbc);

            JdbcWrapper.closeSession(jdbc);

            // Only interactive logins are recorded, and not when the caller keeps an existing
            // connection; the result's codigoAcesso comes from the validator afterwards.
            if (acessoSistema.isLogin() && !acessoSistema.getHasKeepIdConnection())
                validador.registrarAcessoLogin();

            return new AuthorizationHelper.LoginResult(usuarioVO, contatoVO, validador.getCodigoAcesso());
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Serializable because lists of it are stored as HTTP session attributes; inicio and fim are
     * minutes since midnight.
     */
    private static class CargaHoraria implements Serializable {
        private int inicio;

        private int fim;
    }

    /**
     * Does nothing when validarSenha is false. For login attempts it first checks the access
     * block. SUP may then pass with a valid remote-access token; otherwise users not marked for
     * LDAP are compared with INTERNO, and LDAP users are validated against the directory. Every
     * failure throws IllegalArgumentException.
     */
    private static void validarSenha(String senha, ValidadorLogin validador, ValidadorLogin.AcessoSistema acessoSistema, UsuarioVO usuarioVO, LoginConfiguration loginConfig, String msgErroPadrao, I18nManager i18n, JdbcWrapper jdbc)
            throws Exception {
        if (acessoSistema.isValidarSenha()) {
            if (acessoSistema.isLogin()) {
                validador.validarBloqueioAcesso();
            }
            // Se for login remoto com acesso do SUP, valide o acesso remoto e não a senha
            // do supervisor
            if (usuarioVO.getCODUSU().intValue() == 0) {
                // For SUP, a remote-access token is accepted only while valid; an expired or bad
                // token falls through to the normal password check with a token-specific error
                // message.
                TokenGenerator tkg = TokenGenerator.get(jdbc.buildScriptDomain());

                if (tkg.isRemoteAccessToken(senha)) {
                    if (tkg.isTokenValid(senha))
                        return;
                    msgErroPadrao = "Token de login expirado ou inv\u00e1lido.";
                }
            }

            if (!acessoSistema.isAutenticaLdap()) {
                String interno = usuarioVO.getINTERNO();
                // A null INTERNO is treated as the formatted empty password.
                if (interno == null)
                    interno = PasswordFormat.format("");

                if (StringUtils.getEmptyAsNull(senha) != null && senha.charAt(0) == '\u00a4') {
                    senha = senha.substring(1);
                    if (!interno.equals(senha))
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErroPadrao));
                } else if (interno.length() == 10) {
                    // A 10-character INTERNO is compared with PasswordFormat.format of the typed
                    // password.
                    if (!PasswordFormat.format(senha).equals(interno))
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErroPadrao));
                } else {

                    // Other stored values are compared with PasswordFormat.getSenhaHexMD5 of user
                    // name and password; only this local branch counts failed login attempts and
                    // may report that the user was blocked.
                    String senhaHex = PasswordFormat.getSenhaHexMD5(usuarioVO.getNOMEUSU(), senha);
                    String msg = msgErroPadrao;

                    if (!interno.equals(senhaHex)) {
                        if (acessoSistema.isLogin()) {
                            validador.registrarSenhaErrada(acessoSistema);

                            if (validador.isUsuarioBloqueado())
                                msg = "N\u00famero m\u00e1ximo de tentativas excedido, seu us\u00faario foi bloqueado.";
                        }
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01434", new IllegalArgumentException(msg));
                    }
                }
            } else {
                // The generic LDAP failure message replaces the local one and is refined below by
                // the directory's error text.
                msgErroPadrao = i18n.getDescricao(jdbc, "messagemErroLDAPGenerico", "[LDAP] Falha na autentifica\u00e7\u00e3o.");
                AuthenticateLDAP authLdap = new AuthenticateLDAP(loginConfig);
                try {
                    // An empty or null GRUPOREDE falls back to the configuration's default network
                    // group.
                    String grupoRedeUsu = (usuarioVO.getGRUPOREDE() == null || usuarioVO.getGRUPOREDE().isEmpty()) ? loginConfig.getGrupoRedePadrao() : usuarioVO.getGRUPOREDE();
                    authLdap.validateUserLdap(acessoSistema.getNomeUsuario(), grupoRedeUsu, senha);
                } catch (AuthenticationException authEx) {
                    // The message is matched on the markers "data 533" and "data 52e": the first
                    // selects the blocked/disabled text, the second the invalid-credentials text
                    // and, on login, counts a failed attempt.
                    String causaErro = authEx.getMessage() == null ? "" : authEx.getMessage().trim().toLowerCase();

                    if (causaErro.contains("data 533")) {
                        msgErroPadrao = i18n.getDescricao(jdbc, "messagemErroLDAPBloqueio", "[LDAP] Usu\u00e1rio bloqueado / desabilitado.");
                    } else if (causaErro.contains("data 52e")) {
                        msgErroPadrao = i18n.getDescricao(jdbc, "messagemErroLDAPCredenciaisInvalidas", "[LDAP] Usu\u00e1rio / Senha inv\u00e1lida.");

                        if (acessoSistema.isLogin()) {
                            validador.registrarSenhaErrada(acessoSistema);

                            if (validador.isUsuarioBloqueado())
                                msgErroPadrao = "N\u00famero m\u00e1ximo de tentativas excedido, seu us\u00faario foi bloqueado.";
                        }
                    }
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05709", new IllegalArgumentException(msgErroPadrao, authEx));
                } catch (Exception ne) {
                    // Errors without an IOException in their cause chain fail under CORE_E05710;
                    // with one, the typed password is compared literally with INTERNO instead.
                    if (!ExceptionIterator.isCausedBy(ne, IOException.class))
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05710", new IllegalArgumentException(msgErroPadrao, ne));
                    String interno = usuarioVO.getINTERNO();
                    if (!interno.equals(senha))
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErroPadrao));
                }
            }
        }
    }

    /**
     * Runs two queries on TSIPUE: first the distinct PERFIL values of codUsu, then every distinct
     * user holding any of them, codUsu itself included when it has a profile. The caller owns
     * jdbc; only the statements are released here.
     */
    public static Collection<BigDecimal> getUsuariosParaAcesso(JdbcWrapper jdbc, String resourceID, BigDecimal codUsu) throws Exception {
        Collection<String> groupsAccess = new ArrayList<>();
        Collection<BigDecimal> users = new ArrayList<>();

        NativeSql queryPermissao = new NativeSql(jdbc);
        queryPermissao.appendSql(" SELECT distinct ");
        queryPermissao.appendSql("       PUE.PERFIL ");
        queryPermissao.appendSql(" FROM ");
        queryPermissao.appendSql("       TSIPUE PUE ");
        queryPermissao.appendSql(" WHERE ");
        queryPermissao.appendSql("		 PUE.CODUSU = :CODUSU ");
        queryPermissao.setNamedParameter("CODUSU", codUsu);

        ResultSet rs = queryPermissao.executeQuery();
        while (rs.next()) {
            String access = rs.getString("PERFIL");

            groupsAccess.add(access);
        }
        // Each result set is closed before its NativeSql resources are released.
        rs.close();

        NativeSql.releaseResources(queryPermissao);

        NativeSql queryUsuarios = new NativeSql(jdbc);
        queryUsuarios.appendSql(" SELECT distinct ");
        queryUsuarios.appendSql("       PUE.CODUSU ");
        queryUsuarios.appendSql(" FROM ");
        queryUsuarios.appendSql("       TSIPUE PUE ");
        queryUsuarios.appendSql(" WHERE ");
        queryUsuarios.appendSql("		PUE.PERFIL IN (:PERFIL) ");
        // The collected profiles are bound as a list for the IN clause.
        queryUsuarios.setNamedParameter("PERFIL", groupsAccess);

        rs = queryUsuarios.executeQuery();
        while (rs.next()) {
            BigDecimal user = rs.getBigDecimal("CODUSU");
            users.add(user);
        }
        rs.close();

        NativeSql.releaseResources(queryUsuarios);

        return users;
    }

    /**
     * Lists users allowed by TDDPER rows for resourceID. Rows with CODUSU 0 are group grants,
     * others individual grants; the SQL drops users whose DTLIMACESSO has passed and inactive
     * groups. Group members are evaluated first, combining their individual grant (or "800" when
     * none) with the group grant through MGEAuthorizationManager.getDominio; remaining
     * individually granted users are evaluated with group "0". Each user code appears at most
     * once.
     */
    public static Collection<BigDecimal> getUsuariosComAcesso(JdbcWrapper jdbc, String resourceID) throws Exception {
        Map<BigDecimal, String> groupsAccess = new HashMap<>();
        Map<BigDecimal, String> usersAccess = new HashMap<>();
        NativeSql queryPermissao = new NativeSql(jdbc);

        queryPermissao.appendSql(" SELECT ");
        queryPermissao.appendSql("       PER.ACESSO, ");
        queryPermissao.appendSql("       PER.CODGRUPO, ");
        queryPermissao.appendSql("       PER.CODUSU ");
        queryPermissao.appendSql(" FROM ");
        queryPermissao.appendSql("       TDDPER PER ");
        queryPermissao.appendSql(" WHERE ");
        queryPermissao.appendSql("       IDACESSO = :RESOURCEID ");
        // Usuarios com acesso expirado não possuem permissões
        queryPermissao.appendSql("       AND NOT EXISTS( ");
        queryPermissao.appendSql("       	SELECT 1 FROM TSIUSU USU WHERE ");
        // PER.CODUSU <> 0 keeps group rows from ever matching the expiry subquery, so group grants
        // are not removed by it.
        queryPermissao.appendSql("       		PER.CODUSU <> 0");
        queryPermissao.appendSql("       		AND USU.CODUSU = PER.CODUSU ");
        // A null DTLIMACESSO becomes today, which is not before today, so users without a limit
        // keep their permissions.
        queryPermissao.appendSql("       		AND nullValue(USU.DTLIMACESSO, dbDate()) < dbDate()");
        queryPermissao.appendSql("       ) ");
        // Grupos inativos não possuem permissões
        queryPermissao.appendSql("       AND (PER.CODGRUPO = 0 OR NOT EXISTS( ");
        // Rows with CODGRUPO 0 pass; otherwise the row is dropped when its group exists with ATIVO
        // other than 'S'.
        queryPermissao.appendSql("       	SELECT 1 FROM TSIGRU GRU WHERE ");
        queryPermissao.appendSql("              GRU.CODGRUPO = PER.CODGRUPO ");
        queryPermissao.appendSql("              AND GRU.ATIVO <> 'S') ");
        queryPermissao.appendSql("       ) ");
        queryPermissao.setNamedParameter("RESOURCEID", resourceID);

        ResultSet rs = queryPermissao.executeQuery();
        while (rs.next()) {
            BigDecimal group = rs.getBigDecimal("CODGRUPO");
            BigDecimal user = rs.getBigDecimal("CODUSU");
            String access = rs.getString("ACESSO");
            // Sem usuário: acesso por grupo
            if (user.compareTo(BigDecimal.ZERO) == 0) {

                // Acessos por grupo devem ser priorizados
                if (group.compareTo(BigDecimal.ZERO) != 0)
                    groupsAccess.put(group, access);
                // Rows with both CODUSU and CODGRUPO 0 carry no grant and are skipped.
                continue;
            }

            // Repeated users or groups keep the ACESSO of the last row read, since HashMap.put
            // overwrites.
            usersAccess.put(user, access);
        }

        NativeSql.releaseResources(queryPermissao);

        Collection<BigDecimal> users = new ArrayList<>();

        // Prioridade está com o acesso por grupo - Todos os usuários que possuem um
        // grupo
        NativeSql queryUsersFromGroup = new NativeSql(jdbc);
        // The same statement is reused for every group; only CODGRUPO changes between executions.
        queryUsersFromGroup.setReuseStatements(true);
        queryUsersFromGroup.appendSql(" SELECT ");
        queryUsersFromGroup.appendSql("       USU.CODUSU ");
        queryUsersFromGroup.appendSql(" FROM ");
        queryUsersFromGroup.appendSql("       TSIUSU USU ");
        queryUsersFromGroup.appendSql(" WHERE ");
        queryUsersFromGroup.appendSql("       USU.CODUSU <> 0 ");
        // Membership is through the user's main CODGRUPO or an extra group in TSIGPU; user 0 is
        // never listed.
        queryUsersFromGroup.appendSql("       AND (USU.CODGRUPO = :CODGRUPO ");
        queryUsersFromGroup.appendSql("         OR EXISTS (SELECT 'X' ");
        queryUsersFromGroup.appendSql("          FROM TSIGPU GPU ");
        queryUsersFromGroup.appendSql("       WHERE GPU.CODUSU = USU.CODUSU ");
        queryUsersFromGroup.appendSql("       AND GPU.CODGRUPO = :CODGRUPO))");

        for (BigDecimal codGroup : groupsAccess.keySet()) {
            String groupAccess = groupsAccess.get(codGroup);
            queryUsersFromGroup.setNamedParameter("CODGRUPO", codGroup);

            rs = queryUsersFromGroup.executeQuery();
            while (rs.next()) {
                BigDecimal codUsu = rs.getBigDecimal("CODUSU");
                // A user already admitted through an earlier group is not evaluated again.
                if (users.contains(codUsu)) {
                    continue;
                }

                String acessoUsuario = usersAccess.get(codUsu);

                if (acessoUsuario == null) {
                    // Members without an individual grant are evaluated with the fixed value
                    // "800".
                    acessoUsuario = "800";
                }

                MGEAuthorizationManager.Dominio dominioVisualiza = MGEAuthorizationManager.getDominio(acessoUsuario, Arrays.asList(new String[] { groupAccess }), 4, true);
                // && binds tighter than ||: admitted when the combined domain grants permission,
                // or when it comes from a group whose own domain grants permission.
                if (dominioVisualiza.permissao || dominioVisualiza.grupo && dominioVisualiza.dominioGrupo.permissao)
                    users.add(codUsu);
            }
            rs.close();
        }

        // Users admitted via a group are skipped; the rest are judged only on their individual
        // ACESSO.
        for (BigDecimal codUsu : usersAccess.keySet()) {
            if (users.contains(codUsu)) {
                continue;
            }

            MGEAuthorizationManager.Dominio dominioVisualiza = MGEAuthorizationManager.getDominio(usersAccess.get(codUsu), Arrays.asList(new String[] { "0" }), 4, true);
            if (dominioVisualiza.permissao)
                users.add(codUsu);
        }

        NativeSql.releaseResources(queryUsersFromGroup);

        return users;
    }

    /**
     * Counts how many user codes in the thread's logged-in list belong to codEmp, building one
     * single-row SELECT per user joined with UNION ALL and summing the 1/0 flags. Throws
     * CORE_E01435 once the count reaches the limit: with limit 5 and 5 logged-in users of that
     * company, a new login is refused. A missing or empty list returns at once.
     */
    private static void verificaAcessosSimultaneos(BigDecimal codEmp, int permitidos) throws Exception {

        Collection<BigDecimal> loggedUsers = (Collection<BigDecimal>) ThreadProperties.getThreadProperty("br.com.meldaria.core.usuarios.logados.em.sessoes");

        if (loggedUsers == null || loggedUsers.isEmpty()) {
            return;
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;

        try {

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql queryUsuLogados = new NativeSql(jdbc);
            queryUsuLogados.appendSql(" SELECT SUM(X.LOGADO) FROM( ");
            boolean first = true;
            for (BigDecimal user : loggedUsers) {
                if (!first) {
                    queryUsuLogados.appendSql(" UNION ALL ");
                }
                queryUsuLogados.appendSql(" SELECT CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END AS LOGADO FROM TSIUSU WHERE CODUSU = ");
                // Each user code is appended as a whole number; duplicate codes in the list are
                // each counted.
                queryUsuLogados.appendSql(String.valueOf(user.longValue()));
                first = false;
            }
            queryUsuLogados.appendSql(" ) X ");
            queryUsuLogados.setNamedParameter("CODEMP", codEmp);

            ResultSet resultSetLogadosPermitidos = queryUsuLogados.executeQuery();
            int usuLogados = 0;

            if (resultSetLogadosPermitidos.next()) {
                usuLogados = resultSetLogadosPermitidos.getInt(1);
            }

            resultSetLogadosPermitidos.close();

            // The message uses the singular form when the limit is 1 and the plural otherwise.
            if (usuLogados >= permitidos) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01435", new Exception("N\u00famero m\u00e1ximo de acessos simult\u00e2neos atingido (Somente " + permitidos + ((permitidos > 1) ? " s\u00e3o permitidos)." : " \u00e9 permitdo).")));
            }
        } finally {
            // Only the JDBC session opened here is closed; the caller's JapeSession stays open.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Immutable result of an authentication: the user, the contact used for e-mail login (null
     * otherwise) and the access code from ValidadorLogin.
     */
    public static class LoginResult {
        private UsuarioVO usuarioVO;

        private DynamicVO contatoVO;

        private Object[] codigoAcesso;

        public LoginResult(UsuarioVO usuarioVO, DynamicVO contatoVO) {
            // Leaves codigoAcesso null.
            this(usuarioVO, contatoVO, null);
        }

        public LoginResult(UsuarioVO usuarioVO, DynamicVO contatoVO, Object[] codigoAcesso) {
            this.usuarioVO = usuarioVO;
            this.contatoVO = contatoVO;
            this.codigoAcesso = codigoAcesso;
        }

        public UsuarioVO getUsuarioVO() {
            return this.usuarioVO;
        }

        public DynamicVO getContatoVO() {
            return this.contatoVO;
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public Object[] getCodigoAcesso() {
            return this.codigoAcesso;
        }
    }
}
