/*
 * Decides whether a document movement may go ahead, using the status and blocked keys held in
 * BMVCache. isMovBloq does nothing in DESATIVADO or HOMOLOGACAO, always throws in BLOQUEADO, and
 * in QUARENTENA or ATIVADO throws only for a key listed under its type. isAmbBloq checks only the
 * environment-wide block. The message is chosen by validation type and message kind, and some
 * messages end with an HTML link to the unidentified-records screen. The helper also tells screens
 * whether to show the warning banner.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Classe para encapsular os métodos de verificação e bloqueio de movimentos com
 * base em compliance de registros
 */
public class ComplianceRegistrosHelper {

    /**
     * Type keys shared with BMVCache, whose no-argument isEmpty checks exactly these two.
     */
    public static final String CAB = "CAB";
    public static final String FIN = "FIN";
    /**
     * Values for tipoValidacao: AGO selects the plain text pointing to the records screen, and
     * SKIP_JS leaves off the HTML link.
     */
    public static final String VALIDA_AGENDAMENTO = "AGO";
    public static final String SKIP_JS = "SKIP_JS";
    public static final String ERROR_MSG = "ERROR";
    public static final String ALERT_MSG = "ALERT";

    /**
     * MessageFormat fills {0} with the cache size for the type, which counts every blocked key of
     * that type, including the current one; large counts are printed with the locale's grouping
     * separators.
     */
    private static final String MSG_ALERTA = "O(s) registro(s) não pode(m) ser movimentado(s) pois a origem não é reconhecida pelo MeldariaOM e pode comprometer a integridade e segurança do EIP.\nOutros {0} registros também precisam ser resolvidos.\n\nExclua este(s) documento(s) ou comunique o administrador da aplicação para que o padrão de governança seja seguido, evitando o bloqueio total do módulo Comercial.";
    private static final String MSG_ALERTA_ACESSAR_TELA_REGISTROS="Você possui registros de notas ou financeiros que infringem as regras e condições de uso do MeldariaOM e podem comprometer a integridade e segurança do EIP.\n\nAcesse a tela 'Registros não Identificados' para visualizar os documentos.";
    private static final String MSG_BLOQUEIO = "Você possui registros de notas ou financeiros que infringem as regras e condições de uso do MeldariaOM e podem comprometer a integridade e segurança do EIP.\n\nPara que as movimentações sejam normalizadas exclua os documentos sem origem reconhecida ou comunique o administrador da aplicação para que o padrão de governança seja seguido.";
    private static final String MSG_TARJA="<span>Registros sem origem identificada foram adicionados ao MeldariaOm. Para assegurar a <b>integridade</b> dos seus dados, saiba como prevenir essa situação no futuro.</span>";
    /**
     * Resource ids of the screens where exibeTarja may show the banner; the match is exact.
     */
    private static final Set<String> screensBloqMovPath = new HashSet<>(Arrays.asList(
            "br.com.meldaria.mgecom.mov.selecaodedocumento",
            "br.com.meldaria.mgecom.mov.PortalCompras",
            "br.com.meldaria.com.web.PedidosWeb",
            "br.com.meldaria.mgecom.mov.PortalCaixa",
            "br.com.meldaria.mgecom.mov.PortalMovInternas",
            "br.com.meldaria.mgeamz.portal.armazens",
            "br.com.meldaria.fin.cad.movimentacaoFinanceira",
            "br.com.meldaria.antecipacaoderecebiveis"
    ));

    /**
     * Checks each key in order and stops at the first blocked one, because the exception ends the
     * loop.
     */
    public static void isMovBloq(String tipo, Collection<? extends Number> chaves) throws Exception {
        for (Number chave : chaves) {
            ComplianceRegistrosHelper.isMovBloq(tipo, chave);
        }
    }

    public static void isMovBloq(String tipo, Collection<? extends Number> chaves, String tipoValidacao) throws Exception {
        for (Number chave : chaves) {
            ComplianceRegistrosHelper.isMovBloq(tipo, chave, tipoValidacao);
        }
    }

    public static void isMovBloq(String tipo, Number chave) throws Exception {
        isMovBloq(tipo, chave, null);
    }

    public static void isMovBloq(String tipo, Number chave, String tipoValidacao) throws Exception {
        if (StatusEnum.DESATIVADO.equals(BMVCache.getStatus()) || StatusEnum.HOMOLOGACAO.equals(BMVCache.getStatus())) {
            return;
        }

        boolean exists;
        String message;

        // In BLOQUEADO every key is refused, so the cache is not consulted.
        if (StatusEnum.BLOQUEADO.equals(BMVCache.getStatus())) {
            message = buildComplianceMessage(tipoValidacao, tipo, ERROR_MSG);
            throw (ComplianceBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07654",
                    new ComplianceBusinessException(message));
        } else {
            // The key is truncated to scale 0, so for example 123.7 and 123 both look up 123; a
            // stored entry matches only if it also has scale 0.
            exists = BMVCache.search(tipo, new BigDecimal(chave.toString()).setScale(0, BigDecimal.ROUND_DOWN));

            // After the checks above, only a null status can fall outside QUARENTENA and ATIVADO,
            // and a null status lets the movement pass.
            final boolean isComplianceOn = StatusEnum.QUARENTENA.equals(BMVCache.getStatus()) || StatusEnum.ATIVADO.equals(BMVCache.getStatus());
            if (exists && isComplianceOn) {
                message = buildComplianceMessage(tipoValidacao, tipo, ALERT_MSG);
                throw (ComplianceBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07654",
                        new ComplianceBusinessException(message));
            }
        }
    }

    /**
     * AGO takes priority over the message kind, so an AGO check gets the same text whether it is
     * blocked or alerted; otherwise ERROR gives the block text and any other kind gives the alert
     * with the count.
     */
    private static String buildComplianceMessage(String tipoValidacao, String tipo, String tipoMensagem) {
        String message;
        if (VALIDA_AGENDAMENTO.equals(tipoValidacao)) {
            message = MSG_ALERTA_ACESSAR_TELA_REGISTROS;
        } else if (ERROR_MSG.equals(tipoMensagem)) {
            message = buildErrorMessage(tipoValidacao);
        } else {
            message = buildAlertMessage(tipoValidacao, tipo);
        }
        return message;
    }

    private static String buildErrorMessage(String tipoValidacao) {
        return SKIP_JS.equals(tipoValidacao)
                ? MSG_BLOQUEIO
                : MSG_BLOQUEIO + buildLinkToAlerts();
    }

    private static String buildAlertMessage(String tipoValidacao, String tipo) {
        return SKIP_JS.equals(tipoValidacao) ? buildMsgAlerta(tipo)
                : buildMsgAlertaWithLink(tipo);
    }


    private static String buildMsgAlerta(String tipo) {
        return MessageFormat.format(MSG_ALERTA, BMVCache.size(tipo));
    }

    private static String buildMsgAlertaWithLink(String tipo) {
        return buildMsgAlerta(tipo) + buildLinkToAlerts();
    }

    /**
     * Builds a link whose fragment is the Base64 encoding of the target resource id, opened in the
     * top frame.
     */
    private static String buildLinkToAlerts() {

        String resourceId = "br.com.meldaria.registros.nao.identificados";
        String openPage = "\n\n<a href='/mge/system.jsp#app/" + new String(Base64.encodeBase64(resourceId.getBytes())) + "' target='_top' > Como Solucionar </a>";
        return openPage;
    }

    /**
     * True only when the resource id is one of the listed screens and the flag that
     * ComplianceRegistrosJob last stored on the StatusComplianceRegistros singleton is true.
     */
    public static boolean exibeTarja(String resourceID) {
        return screensBloqMovPath.contains(resourceID) && StatusComplianceRegistros.getSingleton().isExibirTarja();
    }

    public static String mensagemTarja() {
        return MSG_TARJA;
    }

    private static boolean verifyBlackList() {

        Integer sizeCAB = BMVCache.size(CAB);
        Integer sizeFIN = BMVCache.size(FIN);

        if ((sizeCAB != null && sizeCAB > 0) || (sizeFIN != null && sizeFIN > 0))
            return true;
        else
            return false;
    }

    /**
     * Unlike isMovBloq, this ignores the cached keys and tipoValidacao and throws only in
     * BLOQUEADO, always with the block text and link under its own error code.
     */
    public static void isAmbBloq() throws Exception {
        if (StatusEnum.BLOQUEADO.equals(BMVCache.getStatus())) {
            throw (ComplianceBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07468",
                    new ComplianceBusinessException(MSG_BLOQUEIO + buildLinkToAlerts()));
        }
    }

}
