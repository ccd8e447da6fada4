/*
 * Blocks, or sends for approval, the saving of a sales-type note when the partner has more overdue
 * titles than the partner's own limit, on both insert and update. validar loads the header's
 * operation type and partner. It counts the partner's open receivable titles that are overdue
 * after a grace period and compares that count with QTDMAXTITVENCIDOS. Over the limit it either
 * throws or builds a release request for event 22 through LiberacaoAlcadaHelper, keeping pending
 * ones in the instance field. Within the limit, or when the note is out of scope, any earlier
 * event-22 request for the note is deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Esta regra valida a quantidade máxima de títulos vencidos no financeiro do parceiro. Caso o parceiro da nota possua mais de 'x'  títulos vencidos ( onde 'x' é a quantidade máxima de títulos vencidos definida no cadastro do parceiro) o sistema não permite a gravação da nota, ou solicita liberação quando há liberação de limites com usuário liberador. Esta regra é executada para nota de saída (TIPMOV = V, P ou L) e que tenha a operação com o atributo 'Atualiza Financeiro' (ATUALFIN) diferente de zero.
 */
public class QtdMaximaTitulosVencidos extends RegraAdapter {
    /**
     * Created on first use and holds only requests that processarLiberacao left pending; it stays
     * null when no validation on this instance needed a release.
     */
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validar(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validar(ctx);
    }

    /**
     * The early returns (complement note being confirmed, fiscal-coupon TOP, no partner, no limit)
     * leave any existing event-22 request untouched, unlike the out-of-scope branch at the end,
     * which deletes it.
     */
    private void validar(ContextoRegra ctx) throws Exception {

        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

        if(confirmando && ehNotaComplemento) {
            return;
        }

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();


        // Quando a nota está sendo confirmada, se for daí tiver TOP de impressão do cupom fiscal, a validação não é feita
        if(confirmando) {
            // A missing parameter becomes 0, and the nonzero check below stops a TOP code of 0
            // from matching it.
            int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

            if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
                return;
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Fills the detached header with its related records so that TipoOperacao and Parceiro can
        // be read from it next.
        dao.populateDeattachedValueObject(cabVO, null, true);
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

        // The check runs only when TIPMOV is V, P or L and the operation's ATUALFIN is nonzero;
        // otherwise the else branch at the end clears the event-22 request.
        if (!(("V,P,L".indexOf(cabVO.asString("TIPMOV")) == -1) || (tipoOperacaoVO.asInt("ATUALFIN") == 0))) {
            int total = 0;
            int limite = 0;
            int atraso = 0;

            if (cabVO.asInt("CODPARC") == 0) return;

            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
            // A null limit means no check runs at all, while a limit of 0 is still checked.
            if (parceiroVO.getProperty("QTDMAXTITVENCIDOS") == null) return;
            limite = parceiroVO.asInt("QTDMAXTITVENCIDOS");

            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);
                StringBuffer queQuantTitVenc = new StringBuffer();

                // Counts open (DHBAIXA null), receivable (RECDESP 1), non-provisional titles whose
                // title type opts into this check, and returns their earliest due date to measure
                // the longest delay.
                queQuantTitVenc.append("SELECT COUNT(1) AS QTDVENCIDOS, MIN(FIN.DTVENC) AS DTVENC ");
                queQuantTitVenc.append("FROM TGFFIN FIN ");
                queQuantTitVenc.append(", TGFTIT TIT ");
                queQuantTitVenc.append("WHERE FIN.CODPARC = ? ");
                queQuantTitVenc.append("AND FIN.CODTIPTIT = TIT.CODTIPTIT ");
                queQuantTitVenc.append("AND TIT.VALIDAQTDMAXTITVENCIDOS = 'S' ");
                queQuantTitVenc.append("AND FIN.DHBAIXA IS NULL ");
                queQuantTitVenc.append("AND RECDESP = 1 ");
                queQuantTitVenc.append("AND PROVISAO = 'N' ");
                queQuantTitVenc.append("AND FIN.DTVENC < ? ");

                Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

                int diasCarenciaTolerancia;

                // Grace days come from the partner's TOLERINADIMP when per-partner tolerance is
                // enabled, otherwise from the global grace-days parameter.
                if(MGECoreParameter.getParameterAsBoolean("com.usa.tolerancia.inadimplencia")) {
                    diasCarenciaTolerancia = parceiroVO.asInt("TOLERINADIMP");
                } else {
                    BigDecimal diasCarencia = (BigDecimal) MGECoreParameter.getParameter("com.dias.carencia.atraso");
                    diasCarenciaTolerancia = diasCarencia.intValue();
                }

                // Subtrai os dias de carência da data atual para obter a data máxima dos títulos vencidos (campo 5 = dia do mês).
                sql.addParameter(cabVO.asBigDecimal("CODPARC"));
                // Example: with 5 grace days the cutoff is today minus 5, so a title due 6 days
                // ago is counted, while one due 3 days ago is not.
                sql.addParameter(new Timestamp(TimeUtils.add(dtHoje.getTime(),(-1 * diasCarenciaTolerancia),5)));

                ResultSet rset = sql.executeQuery(queQuantTitVenc);
                if (rset.next()) {
                    total = rset.getInt("QTDVENCIDOS");
                    // With no matching title, COUNT gives 0 and MIN gives null, so atraso stays 0;
                    // otherwise it is TimeUtils.getDifference between today and the oldest due
                    // date.
                    atraso = rset.getObject("DTVENC") == null ? 0 : TimeUtils.getDifference(dtHoje, rset.getTimestamp("DTVENC"));
                }
            } finally {
                // Runs even when the query throws, so the JDBC session is released either way.
                JdbcWrapper.closeSession(jdbcWrapper);
            }

            // Stays true unless the limit is exceeded, so a note that is back within the limit has
            // its earlier event-22 request removed.
            boolean apagarSolicitacaoEvento = true;
            boolean usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
            boolean eventoTemUsuarioLiberador = LiberacaoAlcadaHelper.eventoTemUsuarioLiberador(22);

            // Example: limit 2 with 3 overdue titles fails; limit 3 with 3 passes, because only a
            // count strictly above the limit fails.
            if (total > 0 && total > limite) {
                apagarSolicitacaoEvento = false;

                // With release disabled or no releasing user for event 22, the save fails with a
                // message giving the count, the limit, the longest delay and the partner's
                // tolerance.
                if(!usaLiberacaoLimites || !eventoTemUsuarioLiberador) {
                    String mensagem =
                            "Parceiro com " + total +
                                    " título(s) vencido(s) no Financeiro. Seu limite é de " + limite +
                                    ". Maior atraso é " + atraso + ". A tolerância é " + parceiroVO.asInt("TOLERINADIMP");
                    throw new IllegalStateException(mensagem);
                } else {
                    BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();
                    // The request records the limit and the overdue count, passed twice, for event
                    // 22 against this note in TGFCAB, with the logged-in user as requester.
                    LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimalOrZero("NUNOTA"), "TGFCAB",
                            22, BigDecimal.ZERO, "", new BigDecimal(limite),
                            new BigDecimal(total), new BigDecimal(total), BigDecimal.ZERO, codUsuLogado);

                    liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));

                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);

                    // Only requests still pending after processing are kept, and the save itself
                    // is not stopped in this branch.
                    if(liberacao.isPendente()) {
                        if(this.liberacoesSolicitadas == null)
                            this.liberacoesSolicitadas = new ArrayList<>();

                        this.liberacoesSolicitadas.add(liberacao);
                    }
                }
            }

            if(apagarSolicitacaoEvento) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(22,
                        cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        } else {
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(22,
                    cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
        }
    }
}
