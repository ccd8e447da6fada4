package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AtualizacaoDadosFreteHelper;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.CalculoFreteProporcional;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.CalculoPisCofins;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Reacts after Financeiro rows are deleted, inserted or updated. Most steps are switched on or off
 * by JapeSession properties that the calling operation sets before persisting.
 */
public class FinanceiroListener extends PersistenceEventAdapter {
    public static final String NOME_INSTANCIA_RATEIO = "RateioRecDesp";
    public static final String NOME_PROPRIEDADE_OLD_NUFIN = "Financeiro.old.NUFIN";
    public static final String NOME_PROPRIEDADE_OLD_NOSSONUM = "Financeiro.old.NOSSONUM";
    private static final String NOME_PROPRIEDADE_DUPLICAR_RATEIO = "Financeiro.duplicar.rateio";
    private static final String PODEEXCLUIR_DEVCHEQUE = "Financeiro.podeExcluir.DevCheque";
    private static final String PODEEXCLUIR_BPO = "Financeiro.podeExcluir.BPO";
    private static final String NOME_PROPRIEDADE_NAO_VALIDAR_VENDA = "Financeiro.naoValidar.VendaDireta";
    private static final String LIMITE_FINANCEIRO_CLIENT_EVENT = "br.com.meldaria.mgefin.financeiro.LibLimite";
    private static final String NUMERACAO_FINANCEIRO_CLIENT_EVENT = "br.com.meldaria.mgefin.avisa.validacao.numero.financeiro";
    private static final int VAL_LIM_CRED_NAO_VALIDA = 0;
    private static final int VAL_LIM_CRED_RECEBER_PROV_MENSAL = 2;
    private static final int VAL_LIM_CRED_RECEBER_PROV = 4;
    private static final int COD_MOD_DOC_CTE = 57;
    private static final int BILHETE_ELETRONICO = 63;
    private static final int COD_MOD_DOC_CTE_OS = 67;
    private static final String NOTAS_DELETADAS_FRETE_NOTA_FIN = "br.com.meldaria.mgefin.notas.deletadas.FreteNotaFinanceiro";
    private static final String ALTERANDO_VENC_BOLETO_AGRUPADO = "br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado";
    private static final String ALTEROU_FINANCEIRO = "br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta";
    private static final String DTREFERENCIA = "DTREFERENCIA";
    private CalculoFreteProporcional calculoFreteProporcional = null;
    public static final String MENSAGEM_METAS_CLIENT_EVENT = "br.com.meldaria.mgefin.mensagem.metas";
    private static final String NUMOCORRENCIAS = "NUMOCORRENCIAS";
    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
    	@SuppressWarnings("unchecked")
		List<BigDecimal> notas = (List<BigDecimal>) JapeSession.getProperty(NOTAS_DELETADAS_FRETE_NOTA_FIN, null);
    	if (notas !=  null && !notas.isEmpty()) {
    		AtualizacaoDadosFreteHelper atualizacaoDadosFreteHelper = new AtualizacaoDadosFreteHelper(EntityFacadeFactory.getDWFFacade());
    		atualizacaoDadosFreteHelper.addDadosFreteNota(notas);
    		atualizacaoDadosFreteHelper.atualizarDadosFreteNota();

        	atualizacaoDadosFreteHelper.atualizarPendentePedidoFrete(notas, "S");
        }

        DynamicVO financeiroVO = (DynamicVO) event.getVo();

        // Only titles with IDUNICO are linked to a quick boleto.
        if (financeiroVO.asBigDecimal("IDUNICO") != null) {
            BoletoRapidoHelper.atualizaBoletoExcluido(event.getJdbcWrapper(), financeiroVO);
        }

        // A TGFRAF record kept in the session is copied to TGFRAF_EXC only when no TGFRAF row
        // remains for the deleted title and no TGFRAF_EXC row exists yet for that NUFIN and
        // SEQUENCIA. A repeated delete therefore never inserts a second copy.
        DynamicVO registroAltfinanceiroVO = (DynamicVO) JapeSession.getProperty("possui.registro.tgfraf", null);
        if (registroAltfinanceiroVO != null) {
            BigDecimal registrosAltfinanceiro = NativeSql.getBigDecimal("COUNT(1)", "TGFRAF", "NUFIN = ?", new Object[] {financeiroVO.asBigDecimal("NUFIN")});
            BigDecimal registrosAltfinanceiroEXC = NativeSql.getBigDecimal("COUNT(1)", "TGFRAF_EXC", "NUFIN = ? AND SEQUENCIA = ?",
                    new Object[] {registroAltfinanceiroVO.asBigDecimal("NUFIN"), registroAltfinanceiroVO.asBigDecimal("SEQUENCIA")});
            if (registrosAltfinanceiro.intValue() == 0 && registrosAltfinanceiroEXC.intValue() == 0) {
                NativeSql sql = null;
                try {
                    sql = new NativeSql(event.getJdbcWrapper());
                    sql.loadSql(getClass(), "insertTGFRAF_EXC.sql");
                    sql.setNamedParameter("NUFIN", registroAltfinanceiroVO.asBigDecimal("NUFIN"));
                    sql.setNamedParameter("SEQUENCIA", registroAltfinanceiroVO.asBigDecimal("SEQUENCIA"));
                    sql.setNamedParameter("NUREMESSA", registroAltfinanceiroVO.asBigDecimal("NUREMESSA"));
                    sql.setNamedParameter("CODUSU", registroAltfinanceiroVO.asBigDecimal("CODUSU"));
                    sql.setNamedParameter("DTALTER", registroAltfinanceiroVO.asTimestamp("DTALTER"));
                    sql.setNamedParameter("CAMPO", registroAltfinanceiroVO.asString("CAMPO"));
                    sql.setNamedParameter("STATUS", registroAltfinanceiroVO.asString("STATUS"));
                    sql.setNamedParameter("OCORRENCIA", registroAltfinanceiroVO.asString("OCORRENCIA"));
                    sql.setNamedParameter("TIPO", registroAltfinanceiroVO.asString("TIPO"));
                    sql.setNamedParameter("VALORENVIADO", registroAltfinanceiroVO.asString("VALORENVIADO"));
                    sql.setNamedParameter("TIPOENVIO", registroAltfinanceiroVO.asString("TIPOENVIO"));
                    sql.setNamedParameter("DTEXC", TimeUtils.getNow());
                    sql.executeUpdate();
                } finally {
                    NativeSql.releaseResources(sql);
                }
            }
        }

        // Pix cancellation is queued for every deleted title unless the session is in Pix
        // conciliation.
        boolean conciliacaoPix = JapeSession.getPropertyAsBoolean("br.com.meldaria.conciliacao.pix", false);
        if (!conciliacaoPix) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), financeiroVO, "C");
        }
        boolean isDesvinculacaoVerba = JapeSession.getPropertyAsBoolean("br.com.meldaria.desvincular.verba", false);

        // A null NUVERBA counts as zero, so only positive values reach the budget helper. Verba
        // unlinking skips this step.
        if (!isDesvinculacaoVerba && BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("NUVERBA")).compareTo(BigDecimal.ZERO) > 0) {
            GestaoVerbaHelper.alterarStatusVerbaFechada(financeiroVO.asBigDecimal("NUVERBA"));
        }
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        log((DynamicVO) event.getVo(), "FinanceiroListener.afterInsert.inicio: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        DynamicVO vo = (DynamicVO) event.getVo();
        // CODTIPOPER 0 means no operation type, so the lookup is skipped. The type is found by
        // code plus DHTIPOPER because both form its key.
        if (vo.asInt("CODTIPOPER") != 0) {
            DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao",
                    new Object[] {vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DHTIPOPER")});

            // PIS/COFINS is computed only for movement type "I" with both taxes flagged.
            if ("I".equals(topVO.asString("TIPMOV")) && topVO.asBoolean("TEMPIS") && topVO.asBoolean("TEMCOFINS")) {
                CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
                CalculoPisCofins.calcularImpostos(params);
            }
        }
        String oldNuFin = (String) JapeSession.getProperty(NOME_PROPRIEDADE_OLD_NUFIN);
        // Rateio duplication needs the property to be exactly the string "true" and an old NUFIN.
        // The NUFIN is stored as a string and converted back before the lookup.
        boolean duplicarRateio = "true".equals((String) JapeSession.getProperty(NOME_PROPRIEDADE_DUPLICAR_RATEIO));
        if (duplicarRateio && oldNuFin != null) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            FinanceiroVO financeiroOrigemVO =
                    (FinanceiroVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] {BigDecimalUtil.valueOf(oldNuFin)}, FinanceiroVO.class);
            DynamicVO financeiroDuplicadoVO = (DynamicVO) event.getVo();
            FinanceiroUtils.duplicarRateio(financeiroOrigemVO, financeiroDuplicadoVO);
        }

        // Runs after the rateio copy so that later steps see the duplicated apportionment.
        atualizacaoCompromisso((DynamicVO) event.getVo());
        CalculoValorPresente.calculaValorPresente((DynamicVO) event.getVo(), null);
        incluirAlterarConhecimentoFrete(event);
        log((DynamicVO) event.getVo(), "FinanceiroListener.afterInsert.fim: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
    }

	@Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
    	log((DynamicVO) event.getVo(), "FinanceiroListener.afterUpdate.inicio: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        DynamicVO vo = (DynamicVO) event.getVo();

        atualizacaoCompromisso(vo);
        limparTGFRAF(event);
        incluirAlterarConhecimentoFrete(event);
        ModifingFields modifingFields = event.getModifingFields();
        // This block runs when either session flag is set. The finally clause removes only the
        // first flag, so a later update in the same session does not re-enter through it.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta", false)
                || JapeSession.getPropertyAsBoolean("BaixaFinanceiroSPBean.isConfirm", false)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
            NativeSql sqlParam = new NativeSql(jdbc);

            ResultSet rs = null;
            NativeSql queUpdateTgffin = null;
            try {
                // Only titles that already had a bank account are handled. That old account must
                // be API-enabled (IDAPIBANCO set, STATUSAPI "S"), and the account or NOSSONUM must
                // be changing in this update.
                if (modifingFields.getOldValue("CODCTABCOINT") != null) {
                    JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
                    DynamicVO oldConta = contaDAO.findOne("CODCTABCOINT  = ?", new Object[] {modifingFields.getOldValue("CODCTABCOINT")});

                    if (oldConta != null && oldConta.asBigDecimal("IDAPIBANCO") != null && "S".equals(oldConta.asString("STATUSAPI"))
                            && (modifingFields.isModifing("CODCTABCOINT") || modifingFields.isModifing("NOSSONUM"))) {
                        // Takes the latest TGFHBA row for the title, the one with the highest ID.
                        sqlParam.appendSql("SELECT * FROM TGFHBA H WHERE ID = (SELECT MAX(ID) FROM TGFHBA WHERE NUFIN = :NUFIN )");
                        sqlParam.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
                        rs = sqlParam.executeQuery();

                        if (rs.next()) {
                            
                            // A row already marked "X" is left alone. With no bank status the row
                            // is still unsent, so it is just marked "X" in place. Otherwise a new
                            // "X" row is created with the bank fields cleared.
                            if (!"X".equals(rs.getString("TIPOENVIO"))) {
                                String statusBoletoHba = rs.getString("STATUSBANCO");

                                if (statusBoletoHba == null) {
                                    JapeWrapper hbaDAO = JapeFactory.dao("ControleTituloFinanceiro");
                                    ((FluidUpdateVO) hbaDAO.prepareToUpdateByPK(new Object[] {rs.getString("ID")}).set("TIPOENVIO", "X")).update();
                                } else {
                                    DynamicVO hbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");
                                    hbaVO.setProperty("NUFIN", vo.asBigDecimal("NUFIN"));
                                    hbaVO.setProperty("NOSSONUM", rs.getString("NOSSONUM"));
                                    hbaVO.setProperty("STATUS", "A");
                                    hbaVO.setProperty("STATUSENVIO", "A");
                                    hbaVO.setProperty("TIPOENVIO", "X");
                                    hbaVO.setProperty("DHALTER", TimeUtils.getNow());
                                    hbaVO.setProperty("DHENVIOAPI", null);
                                    hbaVO.setProperty("STATUSBANCO", null);
                                    hbaVO.setProperty("MSGERRO", null);
                                    // The old account's API id is recorded only when the account
                                    // changes. A NOSSONUM-only change leaves the default value.
                                    if (modifingFields.isModifing("CODCTABCOINT")) {
                                        hbaVO.setProperty("IDAPIBANCO", oldConta.asBigDecimal("IDAPIBANCO"));
                                    }
                                    dwfFacade.createEntity("ControleTituloFinanceiro", (EntityVO) hbaVO);
                                }
                            }

                            // All alteration records of the title are deleted first. That is why
                            // the new record below can always use SEQUENCIA 1 without colliding.
                            JapeWrapper ocorrenciaDAO = JapeFactory.dao("RegistroAlteracaoFinanceiro");
                            ocorrenciaDAO.deleteByCriteria("NUFIN = ?", new Object[] {vo.asBigDecimal("NUFIN")});

                            JapeWrapper alteracaoFinanceiroDAO = JapeFactory.dao("ConfRegAlteracaoFinanceiro");
                            // A fresh alteration record is created only when the new account has
                            // alteration settings in ConfRegAlteracaoFinanceiro. In that case
                            // NOSSONUM is also cleared directly in TGFFIN.
                            if (vo.asBigDecimal("CODCTABCOINT") != null) {
                                @SuppressWarnings("unchecked")
								Collection<DynamicVO> tgfcraf = (Collection<DynamicVO>) alteracaoFinanceiroDAO.find("CODCTABCOINT  = ?",
                                        new Object[] {vo.asBigDecimal("CODCTABCOINT")});
                                if (tgfcraf != null && !tgfcraf.isEmpty()) {
                                    DynamicVO rafVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RegistroAlteracaoFinanceiro");
                                    rafVO.setProperty("NUFIN", vo.asBigDecimal("NUFIN"));
                                    rafVO.setProperty("SEQUENCIA", new BigDecimal(1));
                                    rafVO.setProperty("NUREMESSA", null);
                                    rafVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                                    rafVO.setProperty("DTALTER", TimeUtils.getNow());
                                    rafVO.setProperty("CAMPO", " ");
                                    rafVO.setProperty("STATUS", "A");
                                    rafVO.setProperty("OCORRENCIA", "01");
                                    rafVO.setProperty("TIPO", "E");
                                    rafVO.setProperty("TIPOENVIO", "B");
                                    rafVO.setProperty("VALORENVIADO", null);
                                    dwfFacade.createEntity("RegistroAlteracaoFinanceiro", (EntityVO) rafVO);

                                    queUpdateTgffin = new NativeSql(jdbc);
                                    queUpdateTgffin.appendSql("UPDATE TGFFIN SET NOSSONUM=null WHERE NUFIN=:NUFIN");
                                    queUpdateTgffin.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
                                    queUpdateTgffin.executeUpdate();
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in this block is printed and not rethrown, so the update still
                // proceeds.
                e.printStackTrace();
            } finally {
                JapeSession.removeProperty("br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta");
                JdbcUtils.closeResultSet(rs);
                NativeSql.releaseResources(sqlParam);
                NativeSql.releaseResources(queUpdateTgffin);
                // Closes the session of the wrapper taken from the facade above, not the event's
                // wrapper.
                JdbcWrapper.closeSession(jdbc);
            }
        }

        /*
         * Avisa a régua de cobrança quando o financeiro estiver sendo baixado.
         */
        boolean baixando = (boolean) JapeSessionContext.getProperty("mov.financeiro.baixando", false);

        final BigDecimal codRegua = vo.asBigDecimal("CODREGUA");

        // The collection rule is notified only for titles that have a CODREGUA while being
        // settled.
        if (baixando && codRegua != null) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("NUFIN", vo.asBigDecimal("NUFIN"));
            MessageBroadcaster.getSingleton().sendMessage(new Message("baixatitulos", "regua.cobranca", map, null));
        }

        // The proportional freight recalculation and the freight note creation exclusive of each
        // other. While settling, an amount change on a title with tax items takes the
        // recalculation branch only.
        boolean alterandoVlrDesdob = (boolean) JapeSessionContext.getProperty("alteracao.vlrdesdob", false);
        
        if(alterandoVlrDesdob && CalculoFreteProporcional.existeImpostoItemFinanceiro(vo.asBigDecimal("NUFIN"))) {
            CalculoFreteProporcional calculoFreteProporcional = new CalculoFreteProporcional(EntityFacadeFactory.getDWFFacade(),
            		vo.asBigDecimal("NUFIN"), event.getJdbcWrapper());
            calculoFreteProporcional.calcularProporcao();
        }else if (baixando) {
        	criarFreteNotaFinanceiro(EntityFacadeFactory.getDWFFacade(), vo, event.getJdbcWrapper());
        }

        // The origin title of a renegotiation has NURENEG set and no DESDOBRAMENTO. All its tax
        // items are removed.
        boolean isTituloOrigemRenegociacao = !StringUtils.isEmpty(vo.asBigDecimal("NURENEG")) && StringUtils.isEmpty(vo.asString("DESDOBRAMENTO"));

        if (isTituloOrigemRenegociacao) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins(vo);
            CalculoPisCofins.removeTodosItensImposto(params);
        }
        log((DynamicVO) event.getVo(), "FinanceiroListener.afterUpdate.fim: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        ModifingFields modifiedFields = event.getModifingFields();
        boolean renegociacao = JapeSession.getPropertyAsBoolean("mov.financeiro.renegociacao", false);
        boolean conciliacaoPix = JapeSession.getPropertyAsBoolean("br.com.meldaria.conciliacao.pix", false);
        boolean baixandoManual = JapeSession.getPropertyAsBoolean("BaixaFinanceiroSPBean.baixarTitulo", false);

        // Only the first matching case is queued. A renegotiation with RECDESP zero queues a
        // cancel "C". A change to due date, partner or amounts queues a revision "R" with the
        // changed fields. A manual settlement queues "C". Pix conciliation suppresses the first
        // two cases but not the third.
        if (!conciliacaoPix && renegociacao && BigDecimal.ZERO.compareTo(vo.asBigDecimal("RECDESP")) == 0) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), vo, "C");
        } else if (!conciliacaoPix && modifiedFields.isModifingAny("DTVENC,CODPARC,VLRDESDOB,ABATIMENTO,VLRDESC")) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), vo, "R", modifiedFields);
        } else if (baixandoManual) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), vo, "C");
        }

        // A positive NUVERBA with a due date or amount change updates the budget status, except
        // while settling.
        if (BigDecimalUtil.getValueOrZero(vo.asBigDecimal("NUVERBA")).compareTo(BigDecimal.ZERO) > 0
                && (modifingFields.isModifing("DTVENC") || modifingFields.isModifing("VLRDESDOB")) && !baixando) {
            GestaoVerbaHelper.alterarStatusVerbaFechada(vo.asBigDecimal("NUVERBA"));
        }

        // The deduction is recalculated on every update, whatever changed.
        FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) event.getVo()).wrapInterface(FinanceiroVO.class);
        OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
        impHelpper.recalculaDeducao();
        // Settlement is broadcast on every settled update, independent of CODREGUA.
        if (baixando) {

            HashMap<String, Object> dataMessage = new HashMap<>();
            dataMessage.put("NUFIN", vo.asBigDecimal("NUFIN"));
            sendMessageToBroadcaster(dataMessage);
        }
    }
 

}
