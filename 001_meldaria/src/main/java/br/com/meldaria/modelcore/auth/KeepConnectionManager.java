package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.modelcore.facades.KeepConnectionSP;
import br.com.meldaria.modelcore.facades.KeepConnectionSPBean;
import br.com.meldaria.modelcore.facades.KeepConnectionSPHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;

import com.meldaria.util.ServiceLocator;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilitário para integração do KeepConnection com o fluxo de autenticação.
 * Esta classe permite tentar autologin quando o usuário não está mais na sessão.
 */
public class KeepConnectionManager {

    private static final String keepConnectionKey = AgentResultSetProxy.decodeString("");

    /**
     * Tenta realizar autologin usando keep connection quando o usuário não está na sessão.
     *
     * @param request HttpServletRequest atual
     * @return MGEFrontFacade se o autologin foi bem-sucedido, null caso contrário
     */
    public static MGEFrontFacade tryAutoLogin(HttpServletRequest request) {
        KeepConnectionSP keepConnectionSP = null;

        try {

            // Extrair token do header
            String token = extractToken(request);
            if (token == null) {
                return null;
            }

            // Validar token
            keepConnectionSP =
                    ((KeepConnectionSPHome) ServiceLocator.getHome(AgentResultSetProxy.decodeString(""), KeepConnectionSPHome.class))
                            .create();

            KeepConnectionSPBean.KeepConnectionInfo info = keepConnectionSP.validateKeepConnection(token);
            if (info == null) {
                // Token inválido
                return null;
            }

            // Obter informações do request para criar MGEFrontFacade
            String hostname = request.getRemoteHost();
            String ip = request.getRemoteAddr();

            // Criar MGEFrontFacade usando criação direta
            MGEFrontFacade mgeFacade =
                    ((MGEFrontFacadeHome) ServiceLocator.getHome(AgentResultSetProxy.decodeString(""), MGEFrontFacadeHome.class)).create(info.getNomeUsu(), null,
                            hostname, ip, false);

            mgeFacade.setUltimoAcesso(info.getNomeUsu());

            // Obter informações do usuário
            AuthenticationInfo authInfo = mgeFacade.getAuthenticationInfo();

            // Configurar dados do aparelho
            authInfo.setAparelho(info.getAparelho());
            authInfo.setAparelhoId(info.getAparelhoID());
            authInfo.setAppName(info.getAppName());

            // Adicionar à sessão
            request.getSession().setAttribute(AgentResultSetProxy.decodeString(""), authInfo);
            request.getSession().setAttribute(AgentResultSetProxy.decodeString(""), mgeFacade);

            // Atualizar keep connection
            keepConnectionSP.updateKeepConnection(token);

            return mgeFacade;

        } catch (Exception e) {
            // Falha silenciosa
            e.printStackTrace();
        } finally {
            if (keepConnectionSP != null) {
                try {
                    keepConnectionSP.remove();
                } catch (Exception e) {
                    // Ignorar erro
                }
            }
        }
        return null;
    }

    /**
     * Cria um keep connection para um usuário (método auxiliar).
     *
     * @param userId ID do usuário
     * @param params Parâmetros adicionais
     * @return Token do keep connection
     * @throws Exception
     */
    public static String createKeepConnection(BigDecimal userId, Map<String, String> params)
            throws Exception {
        KeepConnectionSP keepConnectionSP = null;

        try {
            keepConnectionSP =
                    ((KeepConnectionSPHome) ServiceLocator.getHome(AgentResultSetProxy.decodeString(""), KeepConnectionSPHome.class))
                            .create();

            return keepConnectionSP.createKeepConnection(userId, params);
        } finally {
            if (keepConnectionSP != null) {
                keepConnectionSP.remove();
            }
        }
    }

    /**
     * Extrai o token do header da requisição.
     *
     * @param request HttpServletRequest
     * @return Token ou null
     */
    private static String extractToken(HttpServletRequest request) {
        String header = request.getHeader(AgentResultSetProxy.decodeString(""));
        if (header != null && header.startsWith(AgentResultSetProxy.decodeString(""))) {
            return header.replace(AgentResultSetProxy.decodeString(""), "");
        }
        return null;
    }

    /**
     * Destrói um keep connection (logout).
     *
     * @param request HttpServletRequest
     * @throws Exception
     */
    public static void destroyKeepConnection(HttpServletRequest request) throws Exception {
        KeepConnectionSP keepConnectionSP = null;

        try {
            keepConnectionSP =
                    ((KeepConnectionSPHome) ServiceLocator.getHome(AgentResultSetProxy.decodeString(""), KeepConnectionSPHome.class))
                            .create();

            String token = extractToken(request);
            if (token != null) {
                keepConnectionSP.destroyKeepConnection(token);
            }
        } finally {
            if (keepConnectionSP != null) {
                keepConnectionSP.remove();
            }
        }
    }
}
