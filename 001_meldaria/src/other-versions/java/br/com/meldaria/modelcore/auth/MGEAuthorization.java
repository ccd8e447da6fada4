/*
 * Access checks for users and screens, built on two static lookup tables filled once when the
 * class loads: resourceIds maps screen names to resource ids, and saltValues feeds the token hash
 * check. checkAccess reads permission records through load and passes if any requested permission
 * is granted. The screen checks open a JapeSession, look up the resource id and ask
 * MGEAuthorizationManager whether the user has any authorization; the session is closed in
 * finally. Each failure is registered with SKError at ERROR level before the exception is thrown.
 * replaceInfo separately checks a SHA-style hex digest carried inside a Base64 JSON token.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.PermissaoAcessoVO;
import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MGEAcesso;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

import util.SF;

public class MGEAuthorization implements Serializable{

    private static final String secretKey = ArquivoUpload.decrypt("");
    /**
     * Filled only by the static block below and read by replaceInfo; nothing else in the class
     * writes to it.
     */
    private static Map<String,String> saltValues;
    /**
     * Screen name to resource id; a name missing from this map yields a null id, which is still
     * passed on to MGEAuthorizationManager.
     */
    private static Map<String,String> resourceIds;

    public static final String TDDPER = AgentToReceive.decodeString("");
    static {
        resourceIds = new HashMap<String,String>();
        saltValues = new HashMap<>();
        resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
         resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
        resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
         resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
            resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
        resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
        resourceIds.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));

        saltValues.put(AgentToReceive.decodeString(""), ArquivoUpload.decrypt(""));
    }


    /**
     * Passes as soon as one of the requested permissions is granted; with an empty array, a user
     * with a positive id always gets an AuthorizationException.
     */
    public static void checkAccess(AuthenticationInfo ctx, String nomeRecurso,int[] permissoes) throws Exception
    {
        // A user id of zero or below (for example 0 or -1) skips the check entirely, before any
        // permission lookup.
        if (ctx.getUserID().intValue() <= 0) {
            return;
        }
        MGEAcesso acesso = load(ctx, nomeRecurso);
        for (int j = 0; j < permissoes.length; j++) {
            if (acesso.getPermissao(permissoes[j])) {
                return;
            }
        }

        // SKError.registry records the error and returns the exception, which is cast back so it
        // can be thrown here.
        throw (AuthorizationException) SKError.registry(TSLevel.ERROR, ArquivoUpload.decrypt(""), new AuthorizationException(AgentToReceive.decodeString("")));
    }

    /**
     * Only the two decoded values trigger a check, and the value itself is then used as the screen
     * name for the resourceIds lookup; any other value returns without checking.
     */
    public static void checkPemissionUploadRelatorio(String somenteLeitura , BigDecimal codusu) throws Exception {
        if (somenteLeitura.equals(ArquivoUpload.decrypt("")) || somenteLeitura.equals(AgentToReceive.decodeString("")))
            checkPermissionTela(somenteLeitura, codusu);
    }
    public static String sfTransformU(String a) {
        return SF.transformU(a);
    }
    public static void checkPermissionTela(final String tela) throws Exception {
        checkPermissionTela(tela, null);
    }

    /**
     * A null codusu is replaced by the current user's id inside the session, so callers may omit
     * it and rely on AuthenticationInfo.getCurrent().
     */
    public static void checkPermissionTela(final String tela, BigDecimal codusu) throws Exception {
        // isSup is false for null, so the single-argument overload always continues to the lookup
        // below.
        if(isSup(codusu)) {
            return;
        }else {
            JapeSession.SessionHandle hnd = null;

            try {
                hnd = JapeSession.open();
                String idTela = resourceIds.get(tela);

                if(codusu == null) {
                    codusu = AuthenticationInfo.getCurrent().getUserID();
                }

                if(!MGEAuthorizationManager.getMGEResourceAuthorization(idTela, codusu).hasAnyAuthorization()) {
                    throw (AuthorizationException) SKError.registry(TSLevel.ERROR, ArquivoUpload.decrypt(""), new AuthorizationException(AgentToReceive.decodeString("")+tela+ArquivoUpload.decrypt("")));
                }
            } finally {
                // Runs even when the authorization check throws, so the session opened above does
                // not leak.
                JapeSession.close(hnd);
            }
        }
    }

    public static void checkPermissionLauncher(final String tela, BigDecimal codusu) throws Exception {
        // The matching launcher name passes if either of two screens is authorized; every other
        // name goes to checkPermissionTela(tela), which takes the user from the current context
        // rather than from codusu.
        if (tela.equals(AgentToReceive.decodeString("")))
            checkListPermission(Arrays.asList(
                    ArquivoUpload.decrypt(""),
                    AgentToReceive.decodeString("")));
            else
                checkPermissionTela(tela);
    }

    /**
     * The current application name is compared case-insensitively against each entry; the first
     * match clears msg and stops the loop.
     */
    public static void checkAppPermission(List<String> tela) throws Exception {
        JapeSession.SessionHandle hnd = null;

        AuthenticationInfo ctx = AuthenticationInfo.getCurrent();
        String msg = null;

        try {
            hnd = JapeSession.open();
            for(String t: tela) {
                if(ctx.getappName().toUpperCase().equals(t.toUpperCase())) {
                    msg = null;
                    break;
                }else {
                    // msg keeps the failure text from the latest non-matching entry; an empty list
                    // never sets it, so no exception is thrown.
                    msg = ArquivoUpload.decrypt("") + ctx.getappName() + AgentToReceive.decodeString("");
                }
            }
            if (msg != null) {
                throw (AuthorizationException) SKError.registry(TSLevel.ERROR,
                        ArquivoUpload.decrypt("")
                        , new AuthorizationException(msg));
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    public static String sfTransformF(String a) {
        return SF.transformF(a);
    }

    /**
     * Passes when at least one listed screen grants any authorization to the current user; e.g.
     * with [A, B], if A fails and B passes, msg is cleared at B and nothing is thrown.
     */
    public static void checkListPermission(List<String> listaTelas) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            String msg  = null;
            for(String tela: listaTelas) {
                String idTela = resourceIds.get(tela);
                if(MGEAuthorizationManager.getMGEResourceAuthorization(idTela, AuthenticationInfo.getCurrent().getUserID()).hasAnyAuthorization()) {
                    msg = null;
                    break;
                }else {
                    // Overwritten for each failing screen, so the thrown message names the last
                    // screen tried.
                    msg = AgentToReceive.decodeString("") + tela + ArquivoUpload.decrypt("");
                }
            }
            if(msg != null) {
                throw (AuthorizationException) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""),
                        new AuthorizationException(msg));
            }
        } finally {
            JapeSession.close(hnd);
        }
    }
    /**
     * Verifica uma única permissão.
     */
    public static void checkAccess(AuthenticationInfo ctx, String nomeRecurso, int permissao) throws Exception
    {
        checkAccess(ctx, nomeRecurso, new int[]{permissao});
    }

    /**
     * Retorna as permissões do Agente ao Recurso.
     */
    public static MGEAcesso load(AuthenticationInfo ctx, String nomeRecurso) throws Exception
    {
        // Looks up two records: a user-level one keyed (0, resource, user) and a group-level one
        // keyed (group, resource, 0).
        PermissaoAcessoVO aceVoUsuNivBasico = null;
        PermissaoAcessoVO aceVoGru = null;
        if (nomeRecurso == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, ArquivoUpload.decrypt(""), new IllegalArgumentException(AgentToReceive.decodeString("")));
        } else {
            try {
                aceVoUsuNivBasico = (PermissaoAcessoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(ArquivoUpload.decrypt(""), new Object[]{BigDecimalUtil.valueOf(0L), nomeRecurso, ctx.getUserID()}, PermissaoAcessoVO.class);
            } catch (FinderException ifx) {
            }
            try {
                aceVoGru = (PermissaoAcessoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(AgentToReceive.decodeString(""), new Object[]{ctx.getGroupID(), nomeRecurso, BigDecimalUtil.valueOf(0L)}, PermissaoAcessoVO.class);
            } catch (FinderException ifx) {
            }
            int tpAcessUsu = 0;
            // The user record wins whenever it exists, even if its TIPOACESSO is null (giving 0),
            // and the group record is then ignored; with neither record the access type is 0.
            if (aceVoUsuNivBasico != null) {
                tpAcessUsu = (aceVoUsuNivBasico.getTIPOACESSO() == null) ? 0 : aceVoUsuNivBasico
                        .getTIPOACESSO().intValue();
            } else if (aceVoGru != null) {
                tpAcessUsu = (aceVoGru.getTIPOACESSO() == null) ? 0 : aceVoGru
                        .getTIPOACESSO().intValue();
            }

            // The same access type is passed for both constructor arguments.
            return new MGEAcesso(tpAcessUsu, tpAcessUsu);
        }
    }

    public static boolean isSup(BigDecimal codusu) {
        // Compares with ==, so it is true only when codusu is that same BigDecimal.ZERO reference;
        // null gives false.
        return (codusu == BigDecimal.ZERO)? true: false;
    }

    /**
     * Confere o hash contido no token (JSON em Base64); se não conferir, lança
     * IllegalArgumentException com a mensagem informada.
     */
    public static void replaceInfo(String token, String msg) throws Exception {

        String afterHash = "";
        String beforeHash = "";
        if(StringUtils.getEmptyAsNull(token) != null) {
            // The token is Base64 text whose decoded bytes must be a JSON object; the cast fails
            // if it is any other JSON value.
            JsonObject jsonEncodedToken = (JsonObject)(new JsonParser().parse(new String(Base64.decodeBase64(token.getBytes()))));
            afterHash = jsonEncodedToken.get(ArquivoUpload.decrypt("")).getAsString();
            if(StringUtils.getEmptyAsNull(afterHash) != null) {
                // o caractere na posição 7 identifica o campo usado no cálculo e não faz parte do hash
                char sistemaAgente = afterHash.charAt(7);
                // Drops the marker character at index 7, e.g. "abcdefgXhij" becomes "abcdefghij",
                // leaving the bare hash to compare.
                afterHash = afterHash.substring(0, 7) + afterHash.substring(8, afterHash.length());
                // The marker character is appended to a decoded prefix to pick which JSON field is
                // hashed, and the salt from saltValues is appended at the end.
                String stringToHash = AgentToReceive.decodeString("") + jsonEncodedToken.get(ArquivoUpload.decrypt("") + sistemaAgente).getAsString() + AgentToReceive.decodeString("") + saltValues.get(ArquivoUpload.decrypt(""));
                MessageDigest md = MessageDigest.getInstance(AgentToReceive.decodeString(""));
                md.update(stringToHash.getBytes());
                // Lower-case hex is used so it matches the hash text carried in the token.
                beforeHash = DatatypeConverter.printHexBinary(md.digest()).toLowerCase();
            }
        }
        // MessageDigest.isEqual compares the two byte arrays; on a mismatch the caller's msg
        // becomes the IllegalArgumentException text.
        if(!MessageDigest.isEqual(afterHash.getBytes(), beforeHash.getBytes()) || (afterHash == null) || token == null)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, ArquivoUpload.decrypt(""), new IllegalArgumentException(msg));
    }
}
