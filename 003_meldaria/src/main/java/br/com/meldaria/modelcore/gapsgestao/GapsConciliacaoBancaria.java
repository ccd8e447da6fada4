/*
 * Checks whether bank reconciliation is lagging behind the postings in active bank accounts and,
 * when it is, queues a startup message for users and possibly emails the financial managers.
 * verificaFrequencia runs one aggregate query, reads the latest reconciliation time of the first
 * account returned, and compares the elapsed days with two MGECoreParameter thresholds. The
 * message bodies come from the two private builders. Delivery is left to GapGestaoUtil, which
 * receives the same JdbcWrapper.
 */
package br.com.meldaria.modelcore.gapsgestao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;

public class GapsConciliacaoBancaria implements VerificadorGAP {

    /**
     * Resource id of the reconciliation screen, passed along with the startup message.
     */
    private static final String CONCILIACAO_BANCARIA_RESOURCEID =
        "br.com.meldaria.fin.cad.conciliacaoBancaria";

    /**
     * Key under which both the startup message and the email are registered with GapGestaoUtil.
     */
    private static final String CONCILIACAO_BANCARIA = "CONCILIACAO_BANCARIA";

    @Override
    public void verificaFrequencia(JdbcWrapper jdbc) throws Exception {

        NativeSql queryConciliacaoBancaria = new NativeSql(jdbc);

        // For each account, the query returns the latest reconciliation time and the latest DTLANC
        // over its TGFMBC movements. Accounts with CLASSE 'Z' or ATIVA 'N' are left out.
        queryConciliacaoBancaria.appendSql(" SELECT ");
        queryConciliacaoBancaria.appendSql("     CTA.CODAGE, ");
        queryConciliacaoBancaria.appendSql("     BCO.NOMEBCO, ");
        queryConciliacaoBancaria.appendSql("     MBC.CODCTABCOINT, ");
        queryConciliacaoBancaria
            .appendSql("     MAX(MBC.DHCONCILIACAO) AS DHCONCILIACAO, ");
        queryConciliacaoBancaria.appendSql("     MAX(DTLANC) ");
        queryConciliacaoBancaria.appendSql(" FROM ");
        queryConciliacaoBancaria.appendSql("     TGFMBC MBC ");
        queryConciliacaoBancaria
            .appendSql("     INNER JOIN TSICTA CTA ON CTA.CODCTABCOINT = MBC.CODCTABCOINT ");
        queryConciliacaoBancaria
            .appendSql("     INNER JOIN TSIBCO BCO ON BCO.CODBCO = CTA.CODBCO ");
        queryConciliacaoBancaria.appendSql(" WHERE ");
        queryConciliacaoBancaria.appendSql(" \t CTA.CLASSE <> 'Z' ");
        queryConciliacaoBancaria.appendSql(" \t AND CTA.ATIVA <> 'N' ");
        queryConciliacaoBancaria.appendSql(" GROUP BY ");
        queryConciliacaoBancaria
            .appendSql("     MBC.CODCTABCOINT, BCO.NOMEBCO,CTA.CODAGE ");
        queryConciliacaoBancaria.appendSql(" HAVING  ");
        // Keeps only accounts with postings newer than their last reconciliation. If DHCONCILIACAO
        // is null on every movement of an account, its MAX is null, the comparison is not true,
        // and the account is not returned.
        queryConciliacaoBancaria.appendSql(" \t MAX (MBC.DHCONCILIACAO) < MAX (DTLANC) ");

        ResultSet rs = queryConciliacaoBancaria.executeQuery();

        // Only the first returned row is read; with no rows, nothing is sent.
        if (rs.next()) {
            int diasDesdeUltimaConciliacao =
                TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()),
                    rs.getTimestamp("DHCONCILIACAO"));
            int freqNotifColaborador = MGECoreParameter.getParameterAsInt("gaps.gestao.freq.esperado.conciliacao.bancaria");
            int diasParaNotificacao = MGECoreParameter.getParameterAsInt("gaps.dias.notif.gestor.conciliacao.bancaria");

            // A negative day count also triggers this block. Example: with expected frequency 7
            // and manager threshold 15, 10 days queues the user message but no email, while 20
            // days does both.
            if ((diasDesdeUltimaConciliacao > freqNotifColaborador) || (diasDesdeUltimaConciliacao < 0)) {
                // A non-positive frequency turns off the user message, yet the email below can
                // still go out.
                if (freqNotifColaborador > 0) {
                    String tituloMsg = "CONCILIAÇÃO BANCÁRIA";

                    GapGestaoUtil.addMsgInicializacao(CONCILIACAO_BANCARIA,
                        CONCILIACAO_BANCARIA_RESOURCEID, tituloMsg,
                        getMsgUsuarios(), freqNotifColaborador, jdbc);
                }

                if ((diasParaNotificacao > 0)
                    && (diasDesdeUltimaConciliacao >= diasParaNotificacao)) {

                    GapGestaoUtil.enviaEmail(
                        GapGestaoUtil.getEmailGestores("gaps.gestao.email.gestor.financeiro"),
                        CONCILIACAO_BANCARIA,
                        getMsgEmail(diasDesdeUltimaConciliacao), diasParaNotificacao, jdbc);
                }
            }
        }
    }

    private String getMsgEmail(int diasDesdeUltimoAcesso) {
        StringBuffer buf = new StringBuffer();
        buf.append("Olá, notamos que já faz algum tempo que não é feita a conciliação das contas bancárias da empresa. ");
        buf.append("A última vez  foi há ");
        buf.append(diasDesdeUltimoAcesso);
        buf.append(" dia(s). ");
        buf.append("Que tal conciliar suas contas com mais frequência? Essa é uma operação muito importante ");
        buf.append("para evitar perdas e prejuízos financeiro. ");
        buf.append("Acesse agora e evite surpresas!  ");
        buf.append("Menu do ");
        // The menu path names JivaW or MeldariaW depending on the active application profile.
        buf.append(ApplicationProfileManager.getInstance().isJivaW() ? "JivaW"
            : "MeldariaW");
        buf.append(": Financeiro >> Rotinas >> Conciliação Bancária");

        return buf.toString();
    }

    private String getMsgUsuarios() throws Exception {
        StringBuffer buf = new StringBuffer();
        // HTML body in which ${NOMEUSU} stays a literal placeholder, since this method substitutes
        // nothing.
        buf.append("<div class=\"mensagem\">Olá ${NOMEUSU}, deve estar super corrido pra você, né?! Já tem um tempinho que não é feita a ");
        buf.append("conciliação das contas bancárias. Essa é uma operação muito importante para ");
        buf.append("evitar perdas e prejuízos financeiros, até porquê sabemos que falhas ocorrem. ");
        buf.append("<p>Acesse pelo caminho: Financeiro >> Rotinas >> Conciliação Bancária</p></div> ");

        return buf.toString();
    }
}
