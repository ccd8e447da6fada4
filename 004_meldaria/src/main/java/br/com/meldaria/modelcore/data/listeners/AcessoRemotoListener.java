/*
 * Guards and synchronizes remote-access consent records during persistence. Before an insert it
 * checks the environment, the single open session, the consent term, the limit date and the
 * database credentials, then fills audit fields, issues an access token and registers the consent
 * with the hub, storing the returned HASH and CODACR. Before an update it handles revocation and
 * ATIVO changes, which can reissue or revoke the token and stamp or clear the expiration, then
 * sends the edited consent with PUT. After a delete it revokes the token and notifies the hub. The
 * credential check parses host, port, service or instance and database from the JDBC URL for
 * Oracle or SQL Server, then opens a test connection.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.AcessoRemoto.AcessoRemotoConnection;
import br.com.meldaria.modelcore.AcessoRemoto.AcessoRemotoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.AcessoRemotoSPBean;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.RegexUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cranberry.project.TokenGenerator;

public class AcessoRemotoListener extends PersistenceEventAdapter {

    /**
     * Passed through toggleCharBits before each token build and revocation, so both calls use the
     * same transformed identifier.
     */
    private static final String REMOTE_ACCESS_ID = "";
    /**
     * Number of days added to the current local time to set the token expiry in buildAccessToken.
     */
    private static final int DAYS_TO_TOKEN_EXPIRATION = 15;
    /**
     * Written to VERSAO on every insert.
     */
    private static final int REMOTE_ACCESS_CURRENT_VERSION = 2;

    /**
     * Rejects the record when TERMODECIENCIA is present and its text equals the compared literal;
     * a null value passes. The ConnectionException is thrown with a bare Throwable as its cause.
     */
    private void validateATermOfScience(PersistenceEvent event) throws PersistenceException {
        DynamicVO vo = (DynamicVO) event.getVo();

        if (vo.getProperty("TERMODECIENCIA") != null) {
            if (vo.getProperty("TERMODECIENCIA").toString().equals("")) {
                AcessoRemotoConnection.ConnectionException error = null;
                Throwable e = new Throwable();
                error = new AcessoRemotoConnection.ConnectionException("Não é possível cadastrar ou editar um consentimento sem antes aceitar o Termo de Ciência.");
                error.initCause(e);
                throw error;
            }
        }
    }

    /**
     * Used by beforeDelete to block deletion when REVOGADO is present and its text equals the
     * compared literal. The method declares no checked exception, so ConnectionException must be
     * unchecked for this to compile.
     */
    private void validateRevokeBoolean(PersistenceEvent event) {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (vo.getProperty("REVOGADO") != null) {
            if (vo.getProperty("REVOGADO").toString().equals("")) {
                AcessoRemotoConnection.ConnectionException error = null;
                Throwable e = new Throwable();
                error = new AcessoRemotoConnection.ConnectionException("Não é possível remover um consentimento que já foi revogado.");
                error.initCause(e);
                throw error;
            }
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // The environment check comes first, so nothing else runs where remote access may not
        // start, including the hub call.
        if (!AcessoRemotoHelper.canStartRemoteAcess()) {
            throw (AcessoRemotoHelper.RemoteAccessInProductionExption) SKError.registry(TSLevel.ERROR, "CORE_E07904", new AcessoRemotoHelper.RemoteAccessInProductionExption(
                    "Não foi possível validar que o ambiente atual não é de produção, o acesso remoto não pode ser iniciado nesse ambiente, verifique as informações de registro de base e ambiente NFE"));
        }

        // Records the logged-in user name as the authorizer.
        AuthenticationInfo auth = AuthenticationInfo.getCurrent();
        vo.setProperty("USUARIOQUEAUTORIZOU", auth.getName());

        // This DATAAUTORIZACAO is later overwritten by updateDataSessionOpen with
        // TimeUtils.getNow().
        Timestamp dataAtual = new Timestamp(System.currentTimeMillis());
        vo.setProperty("DATAAUTORIZACAO", dataAtual);

        // Same test as in beforeUpdate and validateRevokeBoolean, used here to refuse a consent
        // that would be created already revoked.
        if (vo.getProperty("REVOGADO") != null) {
            if (vo.getProperty("REVOGADO").toString().equals("")) {
                AcessoRemotoConnection.ConnectionException error = null;
                Throwable e = new Throwable();
                error = new AcessoRemotoConnection.ConnectionException(
                        "Não foi possível cadastrar um consentimento já revogado inicialmente. Por favor, desabilite o parâmetro 'revogado' nessa mesma tela.");
                error.initCause(e);
                throw error;
            }
        }

        // Only one session may be open. A non-null result from validateUniqueSession identifies
        // the open session and is put in the message.
        JsonElement session = AcessoRemotoHelper.validateUniqueSession();
        if (session != null) {
            throw (MGEModelException) SKError
                    .registry(TSLevel.ERROR, "CORE_E07653", new MGEModelException("A sessão " + session + " encontra-se aberta, para prosseguir encerre-a."));
        }

        // All validations run before any token is issued. validateCredentialBD must also run
        // before SENHA is replaced below, because it tests the connection with the value as
        // entered.
        validateATermOfScience(event);
        validateLimitSession(event);
        validateCredentialBD(event);

        updateDataSessionOpen(vo);
        changeToActive(vo);

        // SENHA is replaced with the result of AcessoRemotoHelper.p after the plain value has
        // served the connection test.
        vo.setProperty("SENHA", AcessoRemotoHelper.p(vo.asString("SENHA")));

        // One random UUID is stored as TKNHASHID and embedded in the token kept in SENHAOM, and
        // the same id is later used to revoke it. If token creation fails, SENHAOM gets an empty
        // string and no exception is raised.
        String tknId = UUID.randomUUID().toString();
        vo.setProperty("TKNHASHID", tknId);
        vo.setProperty("SENHAOM", buildAccessToken(tknId));
        vo.setProperty("VERSAO", BigDecimal.valueOf(REMOTE_ACCESS_CURRENT_VERSION));

        // Registers the consent with the hub using POST. The response supplies the HASH and the
        // id.
        final AcessoRemotoSPBean.ResponseAccessConsent resp = AcessoRemotoSPBean
                .addAccessConsentsHUB(AcessoRemotoHelper.getAccessConsentCreateOrEdit(vo, true), "POST", true);

        vo.setProperty("HASH", resp.hash);

        // The hub-assigned id becomes CODACR, so the local record carries the remote identifier.
        BigDecimal id = BigDecimal.valueOf(resp.id.intValue());

        vo.setProperty("CODACR", id);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();

        // A REVOGADO change is accepted in one direction only. If the new text equals the compared
        // literal the change is refused; otherwise the expiration is stamped with the current
        // time.
        if (modifingFields.isModifing("REVOGADO")) {
            if (vo.getProperty("REVOGADO").toString().equals("")) {
                AcessoRemotoConnection.ConnectionException error = null;
                Throwable e = new Throwable();
                error = new AcessoRemotoConnection.ConnectionException("Não é possível desfazer a revogação de um consentimento.");
                error.initCause(e);
                throw error;
            }
            Timestamp dataAtual = new Timestamp(System.currentTimeMillis());
            vo.setProperty("DATADEEXPIRACAO", dataAtual);
        }

        // Kept so the hub PUT below receives whether ATIVO changed.
        boolean isModifyAtivo = modifingFields.isModifing("ATIVO");

        if (isModifyAtivo) {
            // This block repeats the insert-time environment and single-session checks. It then
            // resets USUARIOOM to "0", clears DATADEEXPIRACAO, replaces TKNHASHID and SENHAOM with
            // a fresh token, and re-validates DATAHORALIMITE.
            if (vo.getProperty("ATIVO").toString().equals("")) {
                if (!AcessoRemotoHelper.canStartRemoteAcess()) {
                    throw (AcessoRemotoHelper.RemoteAccessInProductionExption) SKError.registry(TSLevel.ERROR, "CORE_E07905", new AcessoRemotoHelper.RemoteAccessInProductionExption(
                            "Não foi possível validar que o ambiente atual não é de produção, o acesso remoto não pode ser iniciado nesse ambiente, verifique as informações de registro de base e ambiente NFE"));
                }
                JsonElement session = AcessoRemotoHelper.validateUniqueSession();
                if (session != null) {
                    throw (MGEModelException) SKError
                            .registry(TSLevel.ERROR, "CORE_E07653", new MGEModelException("A sessão " + session + " encontra-se aberta, para prosseguir encerre-a."));
                }

                final String codUsuStr = StringUtils.getNullAsEmpty(vo.getProperty("USUARIOOM"));

                // USUARIOOM is written only when its text form is not already "0".
                if (!"0".equals(codUsuStr)) {
                    vo.setProperty("USUARIOOM", "0");
                }

                updateDataSessionReopen(vo);
                updateAccessToken(vo);
                validateLimitSession(event);
            }
            // This block stamps DATADEEXPIRACAO with the current time, tears down the remote
            // connection and revokes the token whose id is in TKNHASHID at this point.
            if (vo.getProperty("ATIVO").toString().equals("")) {
                updateDataSessionClosed(vo);
                removeAccessToken(vo.asString("TKNHASHID"));
            }
        }

        // The consent term is checked on every update, whether or not ATIVO or REVOGADO changed.
        validateATermOfScience(event);

        final AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent = AcessoRemotoHelper.getAccessConsentCreateOrEdit(vo, true);

        // Sends the edited consent with PUT, passing isModifyAtivo where insert passes true. The
        // returned hash replaces HASH.
        final AcessoRemotoSPBean.ResponseAccessConsent resp = AcessoRemotoSPBean.addAccessConsentsHUB(responseAccessConsent, "PUT", isModifyAtivo);

        vo.setProperty("HASH", resp.hash);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Only the REVOGADO check guards deletion; the token and the hub are handled in
        // afterDelete.
        validateRevokeBoolean(event);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {

    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {

    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Token and hub cleanup happen only when the deleted record carried a CODACR. The token is
        // revoked before the hub call, and revocation errors are printed, not thrown.
        if (event.getEntityProperty("CODACR") != null) {
            removeAccessToken(vo.asString("TKNHASHID"));
            final AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent = AcessoRemotoHelper.getAccessConsentCreateOrEdit(vo, false);
            AcessoRemotoSPBean.removeAccessConsentsHUB(responseAccessConsent, "PUT");
        }
    }

    /**
     * DATAHORALIMITE must fall on today or later, comparing dates only. TimeUtils.getDifference
     * between it and now must be at least 15, which the message states as days. Both failures use
     * code CORE_E01192. The literal 15 here is separate from DAYS_TO_TOKEN_EXPIRATION.
     */
    private void validateLimitSession(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        Timestamp dtLimite = (Timestamp) vo.getProperty("DATAHORALIMITE");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int diff = com.meldaria.util.TimeUtils.getDifference(dtLimite, now);

        if (com.meldaria.util.TimeUtils.compareOnlyDates(dtLimite, now) < 0) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01192", new IllegalArgumentException("A data escolhida não pode ser menor do que a data corrente."));
        }
        if (diff < 15) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01192", new IllegalArgumentException("O período mínimo para a seção é de " + 15 + " dias."));
        }

    }

    /**
     * The database user must match InspetorUtils.getUserDbCliente() ignoring case, which needs
     * USUARIO to be non-null; a real connection is then opened with USUARIO and SENHA. Any
     * connection error is printed and replaced by an IllegalArgumentException without its cause,
     * and any opened connection is closed in finally.
     */
    private void validateCredentialBD(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        String usuario = (String) vo.getProperty("USUARIO");
        String senha = (String) vo.getProperty("SENHA");
        String url = getDataBaseUrl(event);
        Connection conn = null;

        if (!usuario.toUpperCase().equals(InspetorUtils.getUserDbCliente().toUpperCase())) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07991", new Exception("Usuário de banco de dados pertence a outro ambiente, o usuário esperado é " + InspetorUtils.getUserDbCliente()));
        }

        try {
            conn = testConnection(url, usuario, senha);
        } catch (Exception e) {
            System.out.println("Erro ao fazer teste de conexão com banco de dados, url JDBC " + InspetorUtils.getUrlConexao());
            e.printStackTrace();
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01192", new IllegalArgumentException("Usuário ou senha inválido para acesso ao Banco de Dados."));
        } finally {
            if (conn != null) {
                JdbcUtils.closeConnection(conn);
            }
        }
    }
    

    /**
     * Picks the URL parsers by database type. Oracle uses the service and the :SCHEMA: suffix;
     * otherwise SQL Server uses the instance name and DATABASENAME. A part that cannot be parsed
     * arrives as an empty string or null.
     */
    private Connection testConnection(String url, String usuario, String senha) throws Exception {
        Connection conn = null;
        String host = null;
        String port = null;
        String service = null;
        String databaseName = null;

        if (InspetorUtils.isOracleDb()) {
            host = getHost(url, "oracle");
            port = getPort(url, "oracle");
            service = getService(url);
            databaseName = getSchemaName(url);
            conn = JdbcUtils.buildConnection("oracle", host, port, service, usuario, senha, databaseName);
        } else {
            host = getHost(url, "sqlserver");
            port = getPort(url, "sqlserver");
            service = getInstanceName(url);
            databaseName = getDataBaseName(url);
            conn = JdbcUtils.buildConnection("sqlserver", host, port, service, usuario, senha, databaseName);
        }

        return conn;

    }

    public String getHost(String url, String dataBase) {
        String host = "";
        String regex = dataBase.equals("oracle") ? "(?<=@)(.*?)(?=/)" : "(?<=//)(.*?)(?=;)";
        List itens = RegexUtils.matcher(regex, url);

        if (itens.size() > 0) {
            String str = (String) itens.get(0);
            String[] s = str.split(":");
            host = s[0];
        }

        return host;
    }

    /**
     * Same extraction as the SQL Server branch of getHost.
     */
    public String getHostSqlServer(String url) {
        String host = "";
        String regex = "(?<=//)(.*?)(?=;)";
        List itens = RegexUtils.matcher(regex, url);

        if (itens.size() > 0) {
            String str = (String) itens.get(0);
            String[] s = str.split(":");
            host = s[0];
        }

        return host;
    }

    public String getPort(String url, String dataBase) {
        String port = "";
        String regex = dataBase.equals("oracle") ? "(?<=@)(.*?)(?=/)" : "(?<=//)(.*?)(?=;)";
        List itens = RegexUtils.matcher(regex, url);

        if (itens.size() > 0) {
            String str = (String) itens.get(0);
            String[] s = str.split(":");
            port = s[1];
        }

        return port;
    }

    /**
     * Returns the text after a '/' up to the next ':'. For example,
     * ...@dbhost:1521/ORCL:SCHEMA:APP yields ORCL. No match gives an empty string.
     */
    public String getService(String url) {
        String service = "";
        String regex = "(?<=/)(.*?)(?=:)";
        List itens = RegexUtils.matcher(regex, url);

        if (itens.size() > 0) {
            service = (String) itens.get(0);
        }

        return service;
    }

    /**
     * The pattern is anchored at the end of the URL, so only a trailing :SCHEMA:name with no
     * further ':' matches; otherwise null is returned.
     */
    public String getSchemaName(String url) {
        //Extrair o schema
        Pattern pattern = Pattern.compile(":SCHEMA:([^:]+)$");
        Matcher matcher = pattern.matcher(url);
        String service = null;

        if (matcher.find()) {
            service = matcher.group(1);
        }

        return service;
    }

    /**
     * The URL is upper-cased first, so the key matches in any case and the returned name is
     * upper-case. The value must be followed by ';', or null is returned.
     */
    public String getDataBaseName(String url) {
        String service = null;
        String regex = "(?<=;DATABASENAME=)(.*?)(?=;)";
        List itens = RegexUtils.matcher(regex, url.toUpperCase());

        if (itens.size() > 0) {
            service = (String) itens.get(0);
        }

        return service;
    }

    /**
     * The lookbehind alternation accepts either ';INSTANCENAME' or 'INSTANCE=' right before the
     * value, which runs to the next ';'. The URL is not upper-cased, so this match is
     * case-sensitive; no match returns null.
     */
    public String getInstanceName(String url) {
        String instanceName = null;
        String regex = "(?<=;INSTANCENAME|INSTANCE=)(.*?)(?=;)";
        List itens = RegexUtils.matcher(regex, url);

        if (itens.size() > 0) {
            instanceName = (String) itens.get(0);
        }

        return instanceName;
    }

    /**
     * Sets ATIVO to the same literal that beforeUpdate compares against.
     */
    private void changeToActive(DynamicVO vo) {
        updateFieldValue(vo, "ATIVO", "");
    }

    /**
     * Stamps DATADEEXPIRACAO, then builds the consent with false as the second argument and passes
     * it to destroyConnect.
     */
    private void updateDataSessionClosed(DynamicVO vo) throws Exception {
        updateFieldValue(vo, "DATADEEXPIRACAO", TimeUtils.getNow());

        final AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent = AcessoRemotoHelper.getAccessConsentCreateOrEdit(vo, false);

        AcessoRemotoHelper.destroyConnect(responseAccessConsent);
    }

    private void updateDataSessionReopen(DynamicVO vo) {
        updateFieldValue(vo, "DATADEEXPIRACAO", null);
    }

    private void updateDataSessionOpen(DynamicVO vo) {
        updateFieldValue(vo, "DATAAUTORIZACAO", TimeUtils.getNow());
    }


    private void updateFieldValue(DynamicVO vo, String fieldName, Object value) {
         vo.setProperty(fieldName, value);
    }

    /**
     * Generates a new UUID and its token together, so TKNHASHID and SENHAOM refer to the same
     * token. The previous token is not revoked here.
     */
    private void updateAccessToken(DynamicVO vo) {

        String tokenId = UUID.randomUUID().toString();
        String token = buildAccessToken(tokenId);
        updateFieldValue(vo, "TKNHASHID", tokenId);
        updateFieldValue(vo, "SENHAOM", token);
    }

    /**
     * Opens a JDBC session only to get the script domain for TokenGenerator and closes it in
     * finally. Expiry is now plus 15 days in the system default zone, converted to epoch millis; a
     * call at 10:00 local time gives a token expiring at 10:00 local fifteen days later. Any
     * exception is printed and an empty string is returned instead.
     */
    private String buildAccessToken(String remoteAccessId) {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            TokenGenerator tkg = TokenGenerator.get(jdbc.buildScriptDomain());
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime futureDate = now.plusDays(DAYS_TO_TOKEN_EXPIRATION);
            ZonedDateTime zonedDateTime = futureDate.atZone(ZoneId.systemDefault());
            long timestamp = zonedDateTime.toInstant().toEpochMilli();

            return tkg.buildToken(toggleCharBits(REMOTE_ACCESS_ID), remoteAccessId, new Timestamp(timestamp));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return "";
    }

    /**
     * Handles the session the same way as buildAccessToken. Revocation errors are printed and
     * swallowed, so callers continue. A null id raises a NullPointerException inside the try,
     * which the catch also swallows.
     */
    private void removeAccessToken(String remoteAccessId) {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            TokenGenerator tkg = TokenGenerator.get(jdbc.buildScriptDomain());

            tkg.revogateToken(toggleCharBits(REMOTE_ACCESS_ID), remoteAccessId.toString());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * XORs each char with 4 and then with 16, which is the same as XOR with 20, so applying it
     * twice returns the input. For example, 'A' (65) becomes 'U' (85).
     */
    private static String toggleCharBits(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i != cs.length; i++) {
            cs[i] ^= 4;
            cs[i] ^= 16;
        }
        return new String(cs);
    }

    /**
     * For Oracle the URL comes from InspetorUtils.getUrlConexao(); otherwise it comes from the
     * metadata of the event's own connection. Errors are printed and an empty string is returned,
     * and the parsers then find nothing.
     */
    private String getDataBaseUrl(PersistenceEvent event) {
        try {
            return InspetorUtils.isOracleDb() ? InspetorUtils.getUrlConexao() : event.getJdbcWrapper().getConnection().getMetaData().getURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
