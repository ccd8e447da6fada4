/*
 * Checks how long ago the synthetic cash flow screen was last opened, as returned by
 * GapGestaoUtil.getUltimaExecucaoFromTSIAVI. When that gap exceeds configured thresholds, it
 * notifies users and financial managers. The decision rules match the bank reconciliation check,
 * except that the elapsed time comes from access history instead of a query over movements.
 */
package br.com.meldaria.modelcore.gapsgestao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class GapsFluxoCaixaSintetico implements VerificadorGAP {

    /**
     * Resource id looked up in the access history and attached to the startup message.
     */
    private static final String FLUXO_CAIXA_RESOURCEID =
        "br.com.meldaria.fin.fluxo.caixa.sintetico";

    private static final String FLUXO_CAIXA = "FLUXO_CAIXA";

    @Override
    public void verificaFrequencia(JdbcWrapper jdbc) throws Exception {

        // -1 quando a tela nunca foi acessada
        int diasDesdeUltimoAcesso = -1;
        // A null result means no recorded access, so the day count stays -1.
        Timestamp ultimoAcesso =
            GapGestaoUtil.getUltimaExecucaoFromTSIAVI(jdbc,
                FLUXO_CAIXA_RESOURCEID);

        if (ultimoAcesso != null) {
            diasDesdeUltimoAcesso =
                TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()),
                    ultimoAcesso);
        }

        int freqNotifColaborador = MGECoreParameter.getParameterAsInt("gaps.gestao.freq.esperado.fluxo.caixa");
        int diasParaNotificacao = MGECoreParameter.getParameterAsInt("gaps.dias.notif.gestor.fluxo.caixa");

        // The -1 of a never-opened screen always passes this test, so the user message is queued
        // whenever the frequency is positive.
        if ((diasDesdeUltimoAcesso > freqNotifColaborador)
            || (diasDesdeUltimoAcesso < 0)) {
            if (freqNotifColaborador > 0) {
                String tituloMsg = "FLUXO DE CAIXA";

                GapGestaoUtil.addMsgInicializacao(FLUXO_CAIXA,
                    FLUXO_CAIXA_RESOURCEID, tituloMsg, getMsgUsuarios(
                        diasDesdeUltimoAcesso, ultimoAcesso),
                        freqNotifColaborador, jdbc);
            }

            // The email needs a positive threshold and a day count at least that large, so a
            // never-opened screen (-1) never produces an email. For example, a threshold of 30
            // sends it at 30 days or more.
            if ((diasParaNotificacao > 0)
                && (diasDesdeUltimoAcesso >= diasParaNotificacao)) {

                GapGestaoUtil.enviaEmail(
                    GapGestaoUtil.getEmailGestores("gaps.gestao.email.gestor.financeiro"),
                    FLUXO_CAIXA, getMsgEmail(diasDesdeUltimoAcesso),
                    diasParaNotificacao, jdbc);
            }
        }
    }

    private String getMsgEmail(int diasDesdeUltimoAcesso) {
        StringBuffer buf = new StringBuffer();
        buf.append("Olá, notamos que já faz algum tempo que o fluxo de caixa da empresa não é consultado. ");
        buf.append("O último acesso a ele foi há ");
        buf.append(diasDesdeUltimoAcesso);
        buf.append(" dia(s).");
        buf.append("Não deixe de acessar! Essa é uma análise gerencial muito importante pra sua empresa, ");
        buf.append(" pois permite evitar atrasos com fornecedores, altas taxas de juros e até mesmo ");
        buf.append("empréstimo sem planejamento. ");
        buf.append("Acesse agora e evite surpresas! ");
        buf.append("Menu do ");
        // Chooses the product name shown in the menu path from the application profile.
        buf.append(ApplicationProfileManager.getInstance().isJivaW() ? "JivaW"
            : "MeldariaW");
        buf.append(": Financeiro >> Relatórios>> Fluxo de Caixa");

        return buf.toString();
    }

    private String getMsgUsuarios(int diasDesdeUltimoAcesso,
        Timestamp ultimoAcesso) {
        StringBuffer buf = new StringBuffer();
        // HTML body with the literal ${NOMEUSU} placeholder; its text is the same for every call.
        buf.append("<div class=\"mensagem\">Olá ${NOMEUSU}! Hummmm... já tem um tempinho que não acessa o \"Fluxo de Caixa\"! ");
        buf.append("Ele te ajuda a evitar atrasos com fornecedores, ");
        buf.append("altas taxas de juros e até mesmo empréstimo sem planejamento. ");
        buf.append("<p>Acesse pelo caminho: Financeiro >> Relatórios >> Gerenciais >> Fluxo de Caixa</p></div> ");

        return buf.toString();
    }
}
