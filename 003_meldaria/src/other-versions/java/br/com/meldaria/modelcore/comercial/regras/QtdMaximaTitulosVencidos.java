/*
 * Before a note header is inserted or updated, blocks V, P and L notes whose operation type has a
 * nonzero ATUALFIN when the partner has too many overdue titles. Otherwise it clears the note's
 * approval requests for event 22. The check is skipped while a complementary note is being
 * confirmed, or while confirming a note whose operation type equals the fiscal-coupon parameter.
 * It counts the partner's unsettled titles with RECDESP 1 and PROVISAO N, whose title type enables
 * the limit and that fall due before today. It then compares that count, and the delay of the
 * oldest due date, with the partner's QTDMAXTITVENCIDOS and TOLERINADIMP.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class QtdMaximaTitulosVencidos extends br.com.meldaria.modelcore.comercial.RegraAdapter {

    public QtdMaximaTitulosVencidos() {
    }

    @Override
    public void beforeInsert(final br.com.meldaria.modelcore.comercial.ContextoRegra ctx) throws Exception {
        this.validar(ctx);
    }

    @Override
    public void beforeUpdate(final br.com.meldaria.modelcore.comercial.ContextoRegra ctx) throws Exception {
        this.validar(ctx);
    }

    private void validar(final br.com.meldaria.modelcore.comercial.ContextoRegra ctx) throws Exception {
        // Both session flags default to false, so a session that never set them runs the full
        // check.
        boolean confirmando = br.com.meldaria.jape.core.JapeSession
                .getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = br.com.meldaria.jape.core.JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento",
                false);
        if (confirmando) {
            if (ehNotaComplemento) {
                return;
            }
        }

        final br.com.meldaria.jape.vo.DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        if (confirmando) {
            // A missing parameter becomes zero. Because CODTIPOPER zero is excluded by the next
            // test, a zero parameter never causes a skip.
            int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
                    .getParameter("com.top.impressao.cupomfiscal")).intValue();
            if (cabVO.asInt("CODTIPOPER") != 0) {
                if (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
                    return;
                }
            }

        }
        br.com.meldaria.jape.EntityFacade dwfEntityFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory
                .getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Fills the header VO's references so that TipoOperacao and Parceiro can be read below as
        // nested VOs.
        dao.populateDeattachedValueObject(cabVO, null, true);
        br.com.meldaria.jape.vo.DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
        // This is a substring search over "V,P,L". Any other movement type skips the check and
        // clears the event 22 request at the end.
        if ("V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
            if (tipoOperacaoVO.asInt("ATUALFIN") != 0) {
                int total = 0;
                int limite = 0;
                int atraso = 0;

                // With no partner, or a partner whose QTDMAXTITVENCIDOS is null, nothing is
                // checked and no request is cleared.
                if (cabVO.asInt("CODPARC") != 0) {
                    br.com.meldaria.jape.vo.DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
                    if (parceiroVO.getProperty("QTDMAXTITVENCIDOS") != null) {

                        limite = parceiroVO.asInt("QTDMAXTITVENCIDOS");
                        br.com.meldaria.jape.dao.JdbcWrapper jdbcWrapper = null;
                        // The JDBC session is closed in finally, whether or not the query throws.
                        try {
                            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                            br.com.meldaria.jape.sql.NativeSql sql = new br.com.meldaria.jape.sql.NativeSql(jdbcWrapper);

                            StringBuffer queQuantTitVenc = new StringBuffer();
                            queQuantTitVenc.append(
                                    "SELECT COUNT(1) AS QTDVENCIDOS, MIN(FIN.DTVENC) AS DTVENC ");
                            queQuantTitVenc.append("FROM TGFFIN FIN ");
                            queQuantTitVenc.append(", TGFTIT TIT ");
                            queQuantTitVenc.append("WHERE FIN.CODPARC = ? ");
                            queQuantTitVenc.append("AND FIN.CODTIPTIT = TIT.CODTIPTIT ");
                            queQuantTitVenc.append("AND TIT.VALIDAQTDMAXTITVENCIDOS = 'S' ");
                            queQuantTitVenc.append("AND FIN.DHBAIXA IS NULL ");
                            queQuantTitVenc.append("AND RECDESP = 1 ");
                            queQuantTitVenc.append("AND PROVISAO = 'N' ");
                            queQuantTitVenc.append("AND FIN.DTVENC < ? ");

                            // The same timestamp bounds the due-date filter and measures the
                            // delay, so both use one instant.
                            java.sql.Timestamp dtHoje = new java.sql.Timestamp(TimeUtils.getToday());
                            sql.addParameter(cabVO.asBigDecimal("CODPARC"));
                            sql.addParameter(dtHoje);

                            java.sql.ResultSet rset = sql.executeQuery(queQuantTitVenc);

                            // An aggregate without GROUP BY returns one row. When no title
                            // matches, MIN(DTVENC) is null and the delay stays 0.
                            if (rset.next()) {
                                total = rset.getInt("QTDVENCIDOS");
                                atraso = rset.getObject("DTVENC") == null ? 0
                                        : TimeUtils.getDifference(dtHoje, rset.getTimestamp("DTVENC"));
                            }
                        } finally {

                            JdbcWrapper.closeSession(jdbcWrapper);
                        }

                        boolean apagarSolicitacaoEvento = true;
                        String mensagem = null;
                        // Example with limit 3 and tolerance 10. Four overdue titles block
                        // whatever the delay. Exactly three block only when the delay exceeds 10.
                        // Zero to two titles pass and clear the request.
                        if (total > 0) {
                            if (total > limite) {
                                apagarSolicitacaoEvento = false;
                                mensagem = new StringBuilder("Parceiro com ").append(total)
                                        .append(" título(s) vencido(s) no Financeiro. Seu limite é de ").append(limite)
                                        .append(". Maior atraso é ").append(atraso).append(". A tolerância é ")
                                        .append(parceiroVO.asInt("TOLERINADIMP")).toString();
                                // The exception leaves the hook carrying the count, limit, delay
                                // and tolerance, and no request is cleared.
                                throw new IllegalStateException(mensagem);
                            } else if (total == limite && atraso > parceiroVO.asInt("TOLERINADIMP")) {
                                apagarSolicitacaoEvento = false;
                                mensagem = new StringBuilder("Parceiro com ").append(total)
                                        .append(" título(s) vencido(s) no Financeiro. Seu limite é de ").append(limite)
                                        .append(". Maior atraso é ").append(atraso).append(". A tolerância é ")
                                        .append(parceiroVO.asInt("TOLERINADIMP")).toString();
                                total = atraso;
                                limite = parceiroVO.asInt("TOLERINADIMP");
                                throw new IllegalStateException(mensagem);
                            }
                        }
                        // só apaga se passou de tudo
                        if (apagarSolicitacaoEvento) {
                            // Reached only when the count stayed within both rules, because each
                            // failing case throws first.
                            LiberacaoAlcadaHelper.apagaSolicitacoEvento(22, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                        }
                    }
                }
            } else {
                // An operation type with ATUALFIN zero skips the count and clears any event 22
                // request for the note.
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(22, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        } else {
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(22, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
        }

    }
}
