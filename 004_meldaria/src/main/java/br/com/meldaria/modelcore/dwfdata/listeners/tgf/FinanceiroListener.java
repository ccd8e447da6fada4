/*
 * Guards and propagates changes to financial title records through the persistence framework's
 * event hooks. beforeInsert, beforeUpdate and beforeDelete validate the value object, normalize
 * its fields and throw registered errors to veto the write. afterInsert, afterUpdate and
 * afterDelete run follow-up work on taxes, freight, PIX charges, bank-slip control rows and budget
 * allocations. Which checks apply depends on session flags set by the calling routine: central,
 * settlement, renegotiation, reversal, compensation, card receipt and others. Some state passes
 * from a before hook to its after hook through session keys, such as the change-log row and
 * freight note list kept by beforeDelete and the write-off clearing flags set by tratarAbatimento.
 */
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
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CompromissoHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaAgrupadaHelper;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import java.sql.SQLException;
import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.PersistenceException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;
import java.util.ArrayList;
import java.util.Date;
import org.jdom.Element;
import com.meldaria.util.XMLUtils;
import br.com.meldaria.modelcore.financeiro.util.DesdobDuplicata;
import br.com.meldaria.ws.ServiceCanceledException;
import com.meldaria.util.Base64Impl;
import org.jdom.Document;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import java.util.Iterator;
import java.util.Map;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.SQLUtils;
import java.io.CharArrayReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.parameter.client.ListBuilder;

/**
 * Only the six before/after hooks are overridden. The rest is private helpers shared by the
 * insert, update and delete paths, plus two public helpers (existeFreteNotaFinanceiro and
 * deletaLinhaTFPIRB) and the public nested types IcmsFrete and EventoPix. The freight calculator
 * field is the only instance state written by the hooks.
 */
public class FinanceiroListener extends PersistenceEventAdapter {
    public static final String NOME_INSTANCIA_RATEIO = "RateioRecDesp";
    /**
     * Session key holding, as a String, the NUFIN of the title being duplicated. isTituloDuplicado
     * treats any value here as a duplication. beforeInsert parses it into a BigDecimal to reload
     * the origin title, and afterInsert uses it to copy the origin's apportionment.
     */
    public static final String NOME_PROPRIEDADE_OLD_NUFIN = "Financeiro.old.NUFIN";
    /**
     * Session key for the origin title's slip number during duplication. beforeInsert clears the
     * copy's NOSSONUM only when it still equals this value, so a number typed for the copy is
     * kept.
     */
    public static final String NOME_PROPRIEDADE_OLD_NOSSONUM = "Financeiro.old.NOSSONUM";
    /**
     * Session flag compared with the string "true", not a Boolean. On duplication it sets RATEADO
     * to "S" in beforeInsert and makes afterInsert copy the origin's apportionment onto the new
     * title.
     */
    private static final String NOME_PROPRIEDADE_DUPLICAR_RATEIO = "Financeiro.duplicar.rateio";
    /**
     * Must hold "S" for beforeDelete to reverse a returned-cheque expense, and for
     * cancelarDevolucaoCheque to accept deleting a title that came from a cheque return.
     * cancelarDevolucaoCheque reads it as a required property, so that path needs the key to exist
     * in the session.
     */
    private static final String PODEEXCLUIR_DEVCHEQUE = "Financeiro.podeExcluir.DevCheque";
    private static final String PODEEXCLUIR_BPO = "Financeiro.podeExcluir.BPO";
    /**
     * When set, validarVendaDireta returns without checking direct-sale contracts.
     */
    private static final String NOME_PROPRIEDADE_NAO_VALIDAR_VENDA = "Financeiro.naoValidar.VendaDireta";
    /**
     * Client event that carries the XML of pending limit and goal approvals built by
     * LiberacaoAlcadaHelper. The insert or update still proceeds after the event is added.
     */
    private static final String LIMITE_FINANCEIRO_CLIENT_EVENT = "br.com.meldaria.mgefin.financeiro.LibLimite";
    /**
     * Client event through which validaNumero reports a duplicate document number as a warning,
     * for number-validation modes that do not throw.
     */
    private static final String NUMERACAO_FINANCEIRO_CLIENT_EVENT = "br.com.meldaria.mgefin.avisa.validacao.numero.financeiro";
    /**
     * Credit-limit validation modes. validarGrupoLimeteDeCredito tests the same numbers as
     * literals: 0 skips the check, 2 and 4 count provisional titles in the debt, and 2 also
     * restricts the debt to the month of DTNEG.
     */
    private static final int VAL_LIM_CRED_NAO_VALIDA = 0;
    private static final int VAL_LIM_CRED_RECEBER_PROV_MENSAL = 2;
    private static final int VAL_LIM_CRED_RECEBER_PROV = 4;
    /**
     * Transport document model codes. validaChaveCte and validarCidadeInicioFimCTe compare against
     * the same three values written as literals.
     */
    private static final int COD_MOD_DOC_CTE = 57;
    private static final int BILHETE_ELETRONICO = 63;
    private static final int COD_MOD_DOC_CTE_OS = 67;
    /**
     * Session key for the list of NUNOTA values whose freight-note links were removed by
     * atualizaDadosFreteDevidoRemocaoFinanceiro during beforeDelete. afterDelete reads it to
     * refresh freight data for those notes.
     */
    private static final String NOTAS_DELETADAS_FRETE_NOTA_FIN = "br.com.meldaria.mgefin.notas.deletadas.FreteNotaFinanceiro";
    /**
     * Re-entrancy guard for tratarAlteracoesBoleto. It stays true while a due date is propagated
     * to the other titles of a grouped slip, so the nested updates return early instead of asking
     * the client again.
     */
    private static final String ALTERANDO_VENC_BOLETO_AGRUPADO = "br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado";
    /**
     * Set by beforeUpdate once the client confirms changing the account or slip number of an
     * API-registered slip. afterUpdate records the slip cancellation when it sees it and always
     * removes it in its finally block.
     */
    private static final String ALTEROU_FINANCEIRO = "br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta";
    private static final String DTREFERENCIA = "DTREFERENCIA";
    /**
     * Reassigned on every call of criarFreteNotaFinanceiro. afterUpdate's value-change path
     * declares a local calculator with the same name instead of using this field.
     */
    private CalculoFreteProporcional calculoFreteProporcional = null;
    public static final String MENSAGEM_METAS_CLIENT_EVENT = "br.com.meldaria.mgefin.mensagem.metas";
    private static final String NUMOCORRENCIAS = "NUMOCORRENCIAS";
    /**
     * Runs after a title is removed. It refreshes freight data for the notes collected in
     * beforeDelete and notifies the fast-slip helper. It archives the change-log row saved by
     * beforeDelete, queues a PIX cancellation unless PIX reconciliation is running, and updates
     * the status of a linked budget allocation.
     */
    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
    	@SuppressWarnings("unchecked")
		List<BigDecimal> notas = (List<BigDecimal>) JapeSession.getProperty(NOTAS_DELETADAS_FRETE_NOTA_FIN, null);
    	if (notas !=  null && !notas.isEmpty()) {
    		AtualizacaoDadosFreteHelper atualizacaoDadosFreteHelper = new AtualizacaoDadosFreteHelper(EntityFacadeFactory.getDWFFacade());
    		atualizacaoDadosFreteHelper.addDadosFreteNota(notas);
    		atualizacaoDadosFreteHelper.atualizarDadosFreteNota();

        	// The same note list is then marked as pending for freight orders with "S", after the
        	// freight values were added and recalculated above.
        	atualizacaoDadosFreteHelper.atualizarPendentePedidoFrete(notas, "S");
        }

        DynamicVO financeiroVO = (DynamicVO) event.getVo();

        // Only titles with an IDUNICO have a fast-slip record to report. beforeDelete makes the
        // same call for renegotiated titles, so those are reported from both hooks.
        if (financeiroVO.asBigDecimal("IDUNICO") != null) {
            BoletoRapidoHelper.atualizaBoletoExcluido(event.getJdbcWrapper(), financeiroVO);
        }

        // Holds the first RegistroAlteracaoFinanceiro row that beforeDelete found for a title on
        // an API-enabled account. Its fields supply every column of the archive row written below.
        DynamicVO registroAltfinanceiroVO = (DynamicVO) JapeSession.getProperty("possui.registro.tgfraf", null);
        if (registroAltfinanceiroVO != null) {
            BigDecimal registrosAltfinanceiro = NativeSql.getBigDecimal("COUNT(1)", "TGFRAF", "NUFIN = ?", new Object[] {financeiroVO.asBigDecimal("NUFIN")});
            BigDecimal registrosAltfinanceiroEXC = NativeSql.getBigDecimal("COUNT(1)", "TGFRAF_EXC", "NUFIN = ? AND SEQUENCIA = ?",
                    new Object[] {registroAltfinanceiroVO.asBigDecimal("NUFIN"), registroAltfinanceiroVO.asBigDecimal("SEQUENCIA")});
            // The archive insert needs both counts to be zero: no TGFRAF row left for the title,
            // and no TGFRAF_EXC row for the same NUFIN and SEQUENCIA. Because of the second count,
            // a repeated run does not archive the same row twice.
            if (registrosAltfinanceiro.intValue() == 0 && registrosAltfinanceiroEXC.intValue() == 0) {
                NativeSql sql = null;
                try {
                    sql = new NativeSql(event.getJdbcWrapper());
                    // The statement text is loaded from a resource next to this class. The named
                    // parameters set below must match its placeholders.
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
                    // DTEXC stamps the moment of archiving, while DTALTER keeps the original
                    // change time.
                    sql.setNamedParameter("DTEXC", TimeUtils.getNow());
                    sql.executeUpdate();
                } finally {
                    NativeSql.releaseResources(sql);
                }
            }
        }

        // "C" is the same letter as EventoPix.CANCELAMENTO. During PIX reconciliation no
        // cancellation is queued, because that flow handles the charge itself.
        boolean conciliacaoPix = JapeSession.getPropertyAsBoolean("br.com.meldaria.conciliacao.pix", false);
        if (!conciliacaoPix) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), financeiroVO, "C");
        }
        boolean isDesvinculacaoVerba = JapeSession.getPropertyAsBoolean("br.com.meldaria.desvincular.verba", false);

        // A positive NUVERBA links the title to a budget allocation, whose closed status is
        // recomputed after the delete. The unlinking routine sets its own session flag to skip
        // this step.
        if (!isDesvinculacaoVerba && BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("NUVERBA")).compareTo(BigDecimal.ZERO) > 0) {
            GestaoVerbaHelper.alterarStatusVerbaFechada(financeiroVO.asBigDecimal("NUVERBA"));
        }
    }

    /**
     * Runs after a title is stored. For financial TOPs with both PIS and COFINS it computes those
     * taxes, and on duplication it copies the origin's apportionment. It then updates goal
     * commitments and present value and, when the session asks for it, apportions the freight over
     * several notes. The log calls at both ends record the due date together with a stack trace.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        log((DynamicVO) event.getVo(), "FinanceiroListener.afterInsert.inicio: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        DynamicVO vo = (DynamicVO) event.getVo();
        // CODTIPOPER zero means no TOP, so the lookup by code and version timestamp is skipped.
        if (vo.asInt("CODTIPOPER") != 0) {
            DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao",
                    new Object[] {vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DHTIPOPER")});

            // The tax calculation needs TIPMOV "I" and both TEMPIS and TEMCOFINS. Other TOPs leave
            // PIS/COFINS untouched on insert.
            if ("I".equals(topVO.asString("TIPMOV")) && topVO.asBoolean("TEMPIS") && topVO.asBoolean("TEMCOFINS")) {
                CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
                CalculoPisCofins.calcularImpostos(params);
            }
        }
        String oldNuFin = (String) JapeSession.getProperty(NOME_PROPRIEDADE_OLD_NUFIN);
        boolean duplicarRateio = "true".equals((String) JapeSession.getProperty(NOME_PROPRIEDADE_DUPLICAR_RATEIO));
        // Both values come from the duplication routine. The origin is reloaded by its primary key
        // as a typed FinanceiroVO, and its apportionment lines are recreated for the new row,
        // which already has its own NUFIN at this point.
        if (duplicarRateio && oldNuFin != null) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            FinanceiroVO financeiroOrigemVO =
                    (FinanceiroVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] {BigDecimalUtil.valueOf(oldNuFin)}, FinanceiroVO.class);
            DynamicVO financeiroDuplicadoVO = (DynamicVO) event.getVo();
            FinanceiroUtils.duplicarRateio(financeiroOrigemVO, financeiroDuplicadoVO);
        }

        // atualizacaoCompromisso acts only when goals exist and the title is an expense
        // provisional title of financial origin with a non-zero value. The null modifying fields
        // tell calculaValorPresente that this is a fresh insert.
        atualizacaoCompromisso((DynamicVO) event.getVo());
        CalculoValorPresente.calculaValorPresente((DynamicVO) event.getVo(), null);
        // Returns at once unless the session property efetuar.rateio is "S". Otherwise it requires
        // the list of notes and may throw when that list is missing.
        incluirAlterarConhecimentoFrete(event);
        log((DynamicVO) event.getVo(), "FinanceiroListener.afterInsert.fim: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
    }

	/**
	 * Runs after an update. It updates commitments, clears unsent write-off log rows and
	 * apportions freight. If beforeUpdate flagged a change to an API-registered slip, it records
	 * the slip cancellation and resets the change-log. It then notifies the collection rule and
	 * settlement listeners during settlement, recalculates freight proportions, drops PIS/COFINS
	 * of renegotiation origins, queues a PIX revision or cancellation, and recalculates deductions
	 * for other taxes.
	 */
	@Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
    	log((DynamicVO) event.getVo(), "FinanceiroListener.afterUpdate.inicio: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        DynamicVO vo = (DynamicVO) event.getVo();

        atualizacaoCompromisso(vo);
        // Consumes the two clearing flags that tratarAbatimento left during beforeUpdate, then
        // resets them to false.
        limparTGFRAF(event);
        incluirAlterarConhecimentoFrete(event);
        ModifingFields modifingFields = event.getModifingFields();
        // Entered when beforeUpdate raised the slip-change flag, or when a settlement confirmation
        // is running. The finally block removes only the slip-change flag, so a later update in
        // the same session does not repeat this work.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta", false)
                || JapeSession.getPropertyAsBoolean("BaixaFinanceiroSPBean.isConfirm", false)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // These queries use a JDBC wrapper taken from the facade rather than the event's
            // wrapper. It is closed in the finally block together with the statements.
            JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
            NativeSql sqlParam = new NativeSql(jdbc);

            ResultSet rs = null;
            NativeSql queUpdateTgffin = null;
            try {
                // Only titles that had a bank account before the update are examined. The old
                // account decides whether the slip was registered through a bank API.
                if (modifingFields.getOldValue("CODCTABCOINT") != null) {
                    JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
                    DynamicVO oldConta = contaDAO.findOne("CODCTABCOINT  = ?", new Object[] {modifingFields.getOldValue("CODCTABCOINT")});

                    // Requires the old account to have an API id and STATUSAPI "S", and requires
                    // the account or the slip number to be changing in this update.
                    if (oldConta != null && oldConta.asBigDecimal("IDAPIBANCO") != null && "S".equals(oldConta.asString("STATUSAPI"))
                            && (modifingFields.isModifing("CODCTABCOINT") || modifingFields.isModifing("NOSSONUM"))) {
                        // Takes the newest TGFHBA row of the title, the one with the highest ID.
                        sqlParam.appendSql("SELECT * FROM TGFHBA H WHERE ID = (SELECT MAX(ID) FROM TGFHBA WHERE NUFIN = :NUFIN )");
                        sqlParam.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
                        rs = sqlParam.executeQuery();

                        if (rs.next()) {
                            
                            // Rows written by this block carry TIPOENVIO "X". When the newest row
                            // already has "X", no new cancellation row is made, but the change-log
                            // reset below still runs.
                            if (!"X".equals(rs.getString("TIPOENVIO"))) {
                                String statusBoletoHba = rs.getString("STATUSBANCO");

                                // Without a bank status, the existing control row is switched to
                                // "X" in place. With a status, a new control row is created for
                                // the old slip number with status "A". It takes the old account's
                                // API id only when the account itself changed.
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
                                    if (modifingFields.isModifing("CODCTABCOINT")) {
                                        hbaVO.setProperty("IDAPIBANCO", oldConta.asBigDecimal("IDAPIBANCO"));
                                    }
                                    dwfFacade.createEntity("ControleTituloFinanceiro", (EntityVO) hbaVO);
                                }
                            }

                            // Every change-log row of the title is deleted. If the new account has
                            // change-log configuration, a single fresh entry row is then written
                            // (sequence 1, occurrence "01", type "E", send type "B") for the
                            // current user.
                            JapeWrapper ocorrenciaDAO = JapeFactory.dao("RegistroAlteracaoFinanceiro");
                            ocorrenciaDAO.deleteByCriteria("NUFIN = ?", new Object[] {vo.asBigDecimal("NUFIN")});

                            JapeWrapper alteracaoFinanceiroDAO = JapeFactory.dao("ConfRegAlteracaoFinanceiro");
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

                                    // NOSSONUM is cleared by direct SQL after the new log row
                                    // exists. This happens only on the path where a fresh entry
                                    // row was written.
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
                // Any failure in this block is printed and swallowed, so the rest of afterUpdate
                // still runs.
                e.printStackTrace();
            } finally {
                JapeSession.removeProperty("br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta");
                JdbcUtils.closeResultSet(rs);
                NativeSql.releaseResources(sqlParam);
                NativeSql.releaseResources(queUpdateTgffin);
                JdbcWrapper.closeSession(jdbc);
            }
        }

        /*
         * Avisa a régua de cobrança quando o financeiro estiver sendo baixado.
         */
        boolean baixando = (boolean) JapeSessionContext.getProperty("mov.financeiro.baixando", false);

        // The collection rule is notified only while the title is being settled, and only when it
        // has a CODREGUA. The message carries just the NUFIN.
        final BigDecimal codRegua = vo.asBigDecimal("CODREGUA");

        if (baixando && codRegua != null) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("NUFIN", vo.asBigDecimal("NUFIN"));
            MessageBroadcaster.getSingleton().sendMessage(new Message("baixatitulos", "regua.cobranca", map, null));
        }

        // beforeUpdate sets this context flag when VLRDESDOB changes. If the title also has tax
        // items, freight proportions are recalculated. Otherwise, during a settlement, the
        // freight-note link is rebuilt by criarFreteNotaFinanceiro.
        boolean alterandoVlrDesdob = (boolean) JapeSessionContext.getProperty("alteracao.vlrdesdob", false);
        
        if(alterandoVlrDesdob && CalculoFreteProporcional.existeImpostoItemFinanceiro(vo.asBigDecimal("NUFIN"))) {
            CalculoFreteProporcional calculoFreteProporcional = new CalculoFreteProporcional(EntityFacadeFactory.getDWFFacade(),
            		vo.asBigDecimal("NUFIN"), event.getJdbcWrapper());
            calculoFreteProporcional.calcularProporcao();
        }else if (baixando) {
        	criarFreteNotaFinanceiro(EntityFacadeFactory.getDWFFacade(), vo, event.getJdbcWrapper());
        }

        // A title with NURENEG but no DESDOBRAMENTO is treated as a renegotiation origin, and all
        // its PIS/COFINS items are removed. beforeDelete handles the opposite case, where
        // DESDOBRAMENTO is present.
        boolean isTituloOrigemRenegociacao = !StringUtils.isEmpty(vo.asBigDecimal("NURENEG")) && StringUtils.isEmpty(vo.asString("DESDOBRAMENTO"));

        if (isTituloOrigemRenegociacao) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins(vo);
            CalculoPisCofins.removeTodosItensImposto(params);
        }
        log((DynamicVO) event.getVo(), "FinanceiroListener.afterUpdate.fim: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        ModifingFields modifiedFields = event.getModifingFields();
        // Only the first matching branch runs. A renegotiation that leaves RECDESP at zero cancels
        // the PIX charge. A change to due date, partner, value, abatement or discount requests a
        // revision ("R") with the changed fields. A manual settlement cancels. During PIX
        // reconciliation the first two are skipped, but the manual-settlement branch still runs.
        boolean renegociacao = JapeSession.getPropertyAsBoolean("mov.financeiro.renegociacao", false);
        boolean conciliacaoPix = JapeSession.getPropertyAsBoolean("br.com.meldaria.conciliacao.pix", false);
        boolean baixandoManual = JapeSession.getPropertyAsBoolean("BaixaFinanceiroSPBean.baixarTitulo", false);

        if (!conciliacaoPix && renegociacao && BigDecimal.ZERO.compareTo(vo.asBigDecimal("RECDESP")) == 0) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), vo, "C");
        } else if (!conciliacaoPix && modifiedFields.isModifingAny("DTVENC,CODPARC,VLRDESDOB,ABATIMENTO,VLRDESC")) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), vo, "R", modifiedFields);
        } else if (baixandoManual) {
            PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), vo, "C");
        }

        // The allocation status is recomputed only when due date or value changed outside a
        // settlement, mirroring the check afterDelete makes.
        if (BigDecimalUtil.getValueOrZero(vo.asBigDecimal("NUVERBA")).compareTo(BigDecimal.ZERO) > 0
                && (modifingFields.isModifing("DTVENC") || modifingFields.isModifing("VLRDESDOB")) && !baixando) {
            GestaoVerbaHelper.alterarStatusVerbaFechada(vo.asBigDecimal("NUVERBA"));
        }

        // Deductions for other taxes are recalculated on every update, through a typed
        // FinanceiroVO view of the same value object.
        FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) event.getVo()).wrapInterface(FinanceiroVO.class);
        OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
        impHelpper.recalculaDeducao();
        // Settlement listeners get the NUFIN on the financeiro.baixado topic.
        // sendMessageToBroadcaster ignores send failures.
        if (baixando) {

            HashMap<String, Object> dataMessage = new HashMap<>();
            dataMessage.put("NUFIN", vo.asBigDecimal("NUFIN"));
            sendMessageToBroadcaster(dataMessage);
        }
    }
 


	/**
	 * Verifica se existe uma linha na TGFFNF para a NUFIN informada, ai exclui
	 * o antigo registro e reprocessa
	 * 
	 * @param dwfEntityFacade
	 * @param vo
	 * @param jdbc
	 * @throws Exception
	 */
	private void criarFreteNotaFinanceiro(final EntityFacade dwfEntityFacade, final DynamicVO vo, final JdbcWrapper jdbc) throws Exception {
		// Rows created here always have TIPFRETE "N".
		String cifIncluso = "N";
		final BigDecimal nufin = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("NUFIN"));
		final BigDecimal nunota = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("NUNOTA"));
		NativeSql incFreteNotaFin = null;
		// Needs a positive title number and a positive note number. A zero or null in either skips
		// the whole rebuild, including the proportional calculation.
		if (nufin.compareTo(BigDecimal.ZERO) > 0 && nunota.compareTo(BigDecimal.ZERO) > 0) {

			// An existing link for the same NUFIN and NUNOTA pair is removed first, so the insert
			// below does not create a second row for the pair.
			if (existeFreteNotaFinanceiro(nufin, nunota)) {
				excluirFreteNotaFinanceiro(nufin, nunota, dwfEntityFacade);
			}
			try {
				incFreteNotaFin = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				// Batch mode with a flush right after a single addBatch sends the one insert
				// immediately.
				incFreteNotaFin.setReuseStatements(true);
				incFreteNotaFin.setBatchUpdateSize(1000);
				// INSERT…SELECT writes a row only when the title's TOP version is a financial
				// movement with one of the three transport document models. When no row qualifies,
				// nothing is inserted, but the proportional calculation below still runs.
				incFreteNotaFin.appendSql("INSERT INTO TGFFNF(NUNOTA, NUFIN, VLRFRETE, TIPFRETE) ");
				incFreteNotaFin.appendSql("SELECT :NUNOTA, NUFIN, :VLRFRETE, :TIPFRETE ");
				incFreteNotaFin.appendSql("FROM TGFFIN FIN ");
				incFreteNotaFin.appendSql("WHERE FIN.NUFIN = :NUFIN");
				// Só inclui quando a TOP do financeiro é de movimento financeiro
				// com modelo de documento de conhecimento de transporte.
				incFreteNotaFin.appendSql(" AND EXISTS (SELECT 1 FROM TGFTOP TPO ");
				incFreteNotaFin.appendSql(" \t\t\t \tWHERE TPO.TIPMOV = '" + ComercialUtils.TipoMovimentoEnum.Financeiro.getValue() + "'");
				incFreteNotaFin.appendSql(" \t\t\t \t\t  AND TPO.CODMODDOC IN ( ");
				incFreteNotaFin.appendSql(" \t\t\t \t\t  " + ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rod_de_Cargas.getValue());
				incFreteNotaFin.appendSql(" , \t\t\t \t\t  " + ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Eletronico_Outros_Servicos.getValue());
				incFreteNotaFin.appendSql(" , \t\t\t \t\t  " + ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue());
				incFreteNotaFin.appendSql(" \t\t\t\t\t  ) ");
				incFreteNotaFin.appendSql(" \t\t\t\tAND FIN.CODTIPOPER = TPO.CODTIPOPER ");
				incFreteNotaFin.appendSql("\t\t\t\tAND FIN.DHTIPOPER = TPO.DHALTER");
				incFreteNotaFin.appendSql("\t\t\t)");
				incFreteNotaFin.setNamedParameter("NUFIN", nufin);
				incFreteNotaFin.setNamedParameter("NUNOTA", nunota);
				// VLRFRETE takes the title's split value.
				incFreteNotaFin.setNamedParameter("VLRFRETE", vo.asBigDecimal("VLRDESDOB"));
				incFreteNotaFin.setNamedParameter("TIPFRETE", cifIncluso);
				incFreteNotaFin.addBatch();
				incFreteNotaFin.flushBatchTail();
			} finally {
				NativeSql.releaseResources(incFreteNotaFin);
			}

			// # Processa o cálculo proporcional #
			calculoFreteProporcional = new CalculoFreteProporcional(dwfEntityFacade, vo.asBigDecimal("NUFIN"), jdbc);

			calculoFreteProporcional.verificaAliquotaCST();

			calculoFreteProporcional.calcularProporcao();

		}
	}

	/**
	 * Public helper that is true when TGFFNF has at least one row for the pair. A null count from
	 * the query is read as zero, which gives false.
	 */
	public static boolean existeFreteNotaFinanceiro(final BigDecimal nufin, final BigDecimal nunota) throws Exception {
		final BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(" COUNT(1) ", "TGFFNF", " NUFIN = ? AND NUNOTA = ?", new Object[] { nufin, nunota }));
		return count.compareTo(BigDecimal.ZERO) != 0;
	}

	/**
	 * Deletes every FreteNotaFinanceiro row that matches both keys, through the facade rather than
	 * raw SQL.
	 */
	private void excluirFreteNotaFinanceiro(final BigDecimal nufin, final BigDecimal nunota, final EntityFacade dwfEntityFacade) throws Exception {
		final FinderWrapper finder = new FinderWrapper("FreteNotaFinanceiro", " NUFIN = ? AND NUNOTA = ?", new Object[] { nufin, nunota });
		dwfEntityFacade.removeByCriteria(finder);
	}

	/**
	 * Best-effort notification. Any exception from the broadcaster is swallowed, so a messaging
	 * failure never aborts the settlement.
	 */
	private void sendMessageToBroadcaster(final HashMap<String, Object> dataMessage) {
		try {
			MessageBroadcaster.getSingleton().sendMessage(new Message("baixa", "financeiro.baixado", dataMessage, null));
		} catch (final Exception e) {
			// NOSONAR - Não faz nada
		}
	}

	/**
	 * Deletes unsent change-log rows (NUREMESSA null) for the fields that tratarAbatimento marked.
	 * For example, with only the cancellation flag set, the filter becomes CAMPO IN
	 * ('ABATIMENTOCAN'), and with both set it covers both fields.
	 */
	private void limparTGFRAF(final PersistenceEvent event) throws Exception {
		final boolean limparRAFAbatimento = JapeSession.getPropertyAsBoolean("limpar.tgfraf.abatimento", false);
		final boolean limparRAFAbatimentoCan = JapeSession.getPropertyAsBoolean("limpar.tgfraf.abatimento.cancelado", false);

		if (limparRAFAbatimento || limparRAFAbatimentoCan) {
			final String campo = limparRAFAbatimento && limparRAFAbatimentoCan ? "'ABATIMENTO','ABATIMENTOCAN'"
					: limparRAFAbatimento ? "'ABATIMENTO'" : "'ABATIMENTOCAN'";

			EntityFacadeFactory.getDWFFacade().removeByCriteria(
					new FinderWrapper("RegistroAlteracaoFinanceiro", String.format("this.NUFIN=? AND this.CAMPO IN (%s) AND NUREMESSA IS NULL", campo),
							new Object[] { ((DynamicVO) event.getVo()).asBigDecimal("NUFIN") }));
		}

		// Both flags are reset whether or not anything was removed, so the next update in the same
		// session starts from false.
		JapeSession.putProperty("limpar.tgfraf.abatimento", false);
		JapeSession.putProperty("limpar.tgfraf.abatimento.cancelado", false);
	}

	/**
	 * Public helper that deletes the title's TFPIRB rows with the given JDBC wrapper and releases
	 * the statement in finally. It is used twice by beforeDelete, unconditionally and again on the
	 * editing path.
	 */
	public void deletaLinhaTFPIRB(BigDecimal nuFin, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPIRB WHERE NUFIN=:NUFIN");
			sql.setNamedParameter("NUFIN", nuFin);
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

    /**
     * Veto and cleanup gate for deleting a title. It first refuses titles still linked to cashier
     * occurrences and keeps the change-log row for afterDelete. Next comes a chain of checks whose
     * exemptions depend on which routine is deleting; any failure throws a registered error. The
     * surviving delete then removes dependent rows: partner apportionment, transfers, cheque
     * returns, INSS and tax rows, freight settlements, remittance rows and freight-note links.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO financeiroVO = (DynamicVO) event.getVo();

        // NUMOCORRENCIAS has to be cleared through an update first. That update runs
        // validaNumOcorrencias, which unlinks the occurrences.
        if (financeiroVO.getProperty("NUMOCORRENCIAS") != null) {
            throw (MGEModelException) SKError
                    .registry(TSLevel.ERROR, "", new MGEModelException(
                            "Não permitido a exclusão sem antes limpar o campo de 'Nr. da Ocorrência Caixa'!"));
        }

        // STATUSAPI is read through the joined ContaBancaria path of the value object. Only the
        // first change-log row found is kept, because afterDelete archives a single row.
        if ("S".equals(financeiroVO.asString("ContaBancaria.STATUSAPI"))) {
            // guarda na sessão o registro de alteração do financeiro, se existir
            Collection<?> registroAltfinanceiro = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")}));

            if (!registroAltfinanceiro.isEmpty()) {
                PersistentLocalEntity rafEntity = (PersistentLocalEntity) registroAltfinanceiro.iterator().next();
                JapeSession.putProperty("possui.registro.tgfraf", (DynamicVO) rafEntity.getValueObject());
            }

        }

        // Runs before any check, so the TFPIRB rows go even if a later check refuses the delete
        // and the transaction is not rolled back.
        this.deletaLinhaTFPIRB(financeiroVO.asBigDecimal("NUFIN"), event.getJdbcWrapper());

        // Reversing a returned-cheque expense needs the session permission "S", an expense
        // (RECDESP -1) and a positive NUDEV. The reversal unsettles the row before it is removed.
        final boolean podeExcluirDevCheque = "S".equals(JapeSession.getPropertyAsString("Financeiro.podeExcluir.DevCheque"));
        Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
        Boolean isFromGeradorItensProducaParaTerceiro = JapeSession.getPropertyAsBoolean("mgeprod.nota.retorno.itens.producao.para.terceiro", false);
        if (podeExcluirDevCheque && financeiroVO.asInt("RECDESP") == -1 && financeiroVO.asInt("NUDEV") > 0) {
            this.estornoDespesaDevCheque(financeiroVO);
        }

        // A settled title passes only in the provisional-order case: negative NUFIN, a NUNOTA
        // present and an order that is not partially invoiced. Anything else throws CORE_E02380.
        // In the allowed case, a task is scheduled to regenerate the order's financial provision.
        if (financeiroVO.asTimestamp("DHBAIXA") != null && (!ItemFaturadoHelper.podeAlterarPedidoProvisionado(financeiroVO.asBigDecimal("NUNOTA")))) {
            if ((financeiroVO.asLong("NUFIN") >= 0) || (BigDecimalUtil.isEmpty(financeiroVO.asBigDecimal("NUNOTA")))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02380",
                        new MGEModelException("Este lançamento já foi baixado." +
                                "Não pode ser excluído!"));
            }

            if (ItemFaturadoHelper.pedidoParcFaturado(financeiroVO.asBigDecimal("NUNOTA"), true)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02380",
                        new MGEModelException("Este lançamento já foi baixado." +
                                "Não pode ser excluído!"));
            }

            // The key includes NUNOTA, so the provision task is scheduled once per order in a
            // session, even when several titles of the order are deleted.
            String chave = "permite.alterar.pedido.com.provisao.baixada_" + financeiroVO.asBigDecimal("NUNOTA");
            Boolean permite = JapeSession.getPropertyAsBoolean(chave, Boolean.FALSE);

            if (!permite) {
                // The task runs only after the current transaction succeeds, in a new session and
                // transaction of its own. Its failures are printed and do not affect the completed
                // delete.
                TXManagerUtil.addOnSucessListener(new Runnable() {
                    @Override
                    public void run() {
                        JapeSession.SessionHandle hnd = null;
                        try {
                            hnd = JapeSession.open();
                            hnd.execWithTX(new JapeSession.TXBlock() {
                                @Override
                                public void doWithTx() throws Exception {
                                    CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                                    centralFinanceiro.execProvisaoFin(financeiroVO.asBigDecimal("NUNOTA"));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            JapeSession.close(hnd);
                        }
                    }
                });
                JapeSession.putProperty(chave, Boolean.TRUE);
            }
        }

        // Origin flags default to FALSE, so an unset flag means the related check applies. Some
        // come from the session context and others from the session, and callers must set each in
        // the matching store.
        boolean chamadoPelasCentrais = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();

        boolean chamadoPeloFinanceiro = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.fin.FinanceiroListener", Boolean.FALSE)).booleanValue();

        boolean chamadoPelaRenegociacao = ((Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE)).booleanValue();

        boolean chamadoPeloAdiantamento = ((Boolean) JapeSession.getProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.FALSE)).booleanValue();

        boolean chamadoPelaCompensacaoFinanceira = ((Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE)).booleanValue();

        boolean chamadoPeloAutorizadorAssincrono = ((Boolean) JapeSession.getProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", Boolean.FALSE)).booleanValue();

        boolean ehEstorno = ((Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE)).booleanValue();

        boolean ehRenegociacao = ((Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE)).booleanValue();

        // This flag is stored as the string "true", not as a Boolean.
        boolean ehMovFinEdicao = ((String) JapeSession.getProperty("mov.financeiro.edicao", "false")).equals("true");
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);

        if (ehMovFinEdicao) {
            final boolean paramVerTitRenegociados = MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");

            // When the renegotiated-titles view is enabled, RECDESP zero marks a renegotiated
            // title, which the editing screen cannot delete.
            if (paramVerTitRenegociados && financeiroVO.asBigDecimal("RECDESP") != null && financeiroVO.asInt("RECDESP") == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02381",
                        new Exception("Não é possível efetuar essa operação com títulos renegociados."));
            }

            this.deletaLinhaTFPIRB(financeiroVO.asBigDecimal("NUFIN"), event.getJdbcWrapper());
        }

        // A reversal removes the title's PIS/COFINS items before the row is deleted.
        if (ehEstorno) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
            CalculoPisCofins.excluirImpostos(params);
        }

        // Required property, so a session without a logged user fails here.
        BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
        String desdobDupl = financeiroVO.asString("DESDOBDUPL");

        // DESDOBDUPL "ZZ" marks an advance or loan. Outside renegotiation, reversal and the
        // advance routine, only financial compensation may delete it, and not even compensation
        // when a freight settlement of type "C" exists for the title.
        if (!ehRenegociacao && !ehEstorno && "ZZ".equals(desdobDupl) && !chamadoPeloAdiantamento) {
            if (!chamadoPelaCompensacaoFinanceira) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02382",
                        new MGEModelException("Adiantamento/Empréstimo não pode ser excluído por esta tela!"));
            }

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> acertos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'C'",
                    new Object[]{financeiroVO.asBigDecimal("NUFIN")}));

            if (!acertos.isEmpty()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02382",
                        new MGEModelException("Adiantamento/Empréstimo não pode ser excluído por esta tela!"));
            }
        }

        // Payroll-origin agreement titles (ORIGEM "P", DESDOBRAMENTO "CV") are refused here
        // whatever routine is running.
        if (("P".equals(financeiroVO.asString("ORIGEM"))) && ("CV".equals(financeiroVO.asString("DESDOBRAMENTO")))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02383",
                    new MGEModelException("Títulos do tipo Convênio (Origem=Pessoal/Desdobramento=CV) só podem ser excluídos pela Rotina de lançamento de Convênios no Módulo Pessoal."));
        }

        // Titles linked to an import process (a FinanComercioExterior row) are refused unless
        // compensation, renegotiation, the central, the advance routine or a reversal is deleting
        // them.
        if ((!chamadoPelaCompensacaoFinanceira) && (!chamadoPelaRenegociacao) && (!chamadoPelasCentrais) && (!chamadoPeloAdiantamento) && (!ehEstorno)
                && (existeLigacaoImportacao(financeiroVO.asBigDecimal("NUFIN")))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02384",
                    new MGEModelException("Títulos originados por lançamentos de despesas no Processo de Importação só poderão ser excluídos no Processo de Importação que o originou."));
        }

        // Applies outside renegotiation, reversal, PDV web and the third-party production return.
        // A note-linked title must go through the central unless an exempt routine runs or
        // DESDOBDUPL is "K" or "F". A renegotiated title (NURENEG not zero) is refused in every
        // case here.
        if ((!chamadoPelaRenegociacao) && (!ehEstorno) && (!isFromPDVWeb) && (!isFromGeradorItensProducaParaTerceiro)) {
            if ((!chamadoPelasCentrais) && (!chamadoPelaCompensacaoFinanceira) && (!chamadoPeloAutorizadorAssincrono) && (financeiroVO.asInt("NUNOTA") != 0) && (!"K".equals(desdobDupl))
                    && (!"F".equals(desdobDupl))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02385",
                        new MGEModelException("Este lançamento pertence a uma nota.\nDeve ser excluído pela Central!"));
            }

            if (financeiroVO.asInt("NURENEG") != 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02386",
                        new MGEModelException("Este lançamento foi renegociado." +
                                "Não pode ser excluído!"));
            }
        }

        // Skipped for the central, reversal, compensation and card receipt. Direct-sale contract
        // titles are refused, and titles with cash movements need a user whose manager types
        // include "F".
        if ((!chamadoPelasCentrais) && (!ehEstorno) && !chamadoPelaCompensacaoFinanceira && !ehRecebimentoComCartao) {
            this.validarVendaDireta(financeiroVO, desdobDupl);

            if ((UsuarioUtil.getTiposDeGerente(codUsu).indexOf("F") < 0)
                    && (CaixaHelper.existeMovimentoCaixa("F", financeiroVO.asBigDecimal("NUFIN")))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02387",
                        new MGEModelException("Este lançamento possui movimentações de caixa. Pode ser excluído somente pelo Gerente Financeiro!"));
            }
        }

        // The card-receipt helper is given the renegotiation flag, so it can exempt that routine.
        RecebimentoComCartaoHelper.validarExclusaoFinanceiro(financeiroVO, ehRenegociacao);

        // A receivable of a partner apportionment is refused. An expense removes the
        // apportionment's receivable titles, provided none of them is settled.
        excluirRateioParceiro(financeiroVO, event.getJdbcWrapper());

        // The cheque-return checks run before cancelarDevolucaoCheque. A reconciled expense or a
        // commission therefore stops the delete before any return is undone.
        validarCancelamentoDevolucaoCheque(financeiroVO, event.getJdbcWrapper());

        // Removes the transfer rows that reference this title as receivable, expense or origin,
        // and the receivable and expense titles named in them.
        excluirBPOs(financeiroVO, event.getJdbcWrapper());

        cancelarDevolucaoCheque(financeiroVO);

        boolean defazLoteFdic = ((Boolean) JapeSession.getProperty("br.com.meldaria.desfaz.lote.fdic", Boolean.FALSE)).booleanValue();

        // Titles from FDIC lot generation can only be deleted by the lot's undo routine, which
        // sets the desfaz flag.
        if ((financeiroVO.asBigDecimal("IDLOTEFDIC") != null) && (!defazLoteFdic)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02388",
                    new MGEModelException("Título originado por 'Geração de Lote FDIC' só pode ser excluído 'Consulta Lote FDIC' botão desfazer."));
        }

        // Must run before the tax rows are removed just below, because it sums this title's INSS
        // tax rows to reverse the partner's accumulated RPA amount.
        this.RemoveRegistroInssRPA(financeiroVO);

        FinderWrapper delIMF = new FinderWrapper("ImpostoFinanceiro", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
        delIMF.setMaxResults(-1);

        EntityFacadeFactory.getDWFFacade().removeByCriteria(delIMF);

        excluirAcertoFrete(financeiroVO, event.getJdbcWrapper());

        CalculoValorPresente.validaExclusaoFinanceiro(financeiroVO);

        // When the account's TGFCRAF configuration has an exclusion occurrence, the title's
        // remittance rows are removed. With no configuration the query yields null and they stay.
        String ocorrenciaExclusao = (String) NativeSql.getColumnValue("OCORRENCIA_EXCLUSAO", "TGFCRAF", "CODCTABCOINT=?", new Object[]{financeiroVO.asBigDecimal("CODCTABCOINT")}, event.getJdbcWrapper());

        if (ocorrenciaExclusao != null) {

            FinderWrapper delRCI = new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
            delRCI.setMaxResults(-1);

            EntityFacadeFactory.getDWFFacade().removeByCriteria(delRCI);

        }

        // The remittance link check runs only when the JDBC wrapper reports dialect 1. It refuses
        // titles still listed in TGFRCI.
        if (event.getJdbcWrapper().getDialect() == 1) {
            this.validarLigacaoFinanceiroRemessa(event);
        }

        // For CT-e expense titles, removes the freight-note links and leaves the note numbers in
        // the session for afterDelete.
        atualizaDadosFreteDevidoRemocaoFinanceiro(event.getJdbcWrapper(), financeiroVO);

        if (chamadoPelaRenegociacao){
            BaixaAgrupadaHelper.excluirAcertoOrdemCarga(event.getJdbcWrapper(), financeiroVO.asBigDecimal("NUFIN"));
        }

        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            RastreabilidadeChequeUtil.registrarExclusao(financeiroVO);
        }

        // Renegotiated titles (RECDESP 0) with an IDUNICO are reported here; afterDelete reports
        // every title with an IDUNICO again.
        if (ehRenegociacao && financeiroVO.asInt("RECDESP") == 0 && financeiroVO.asBigDecimal("IDUNICO") != null) {
            BoletoRapidoHelper.atualizaBoletoExcluido(event.getJdbcWrapper(), financeiroVO);
        }

        // ICMS-ST divergence records are unlinked instead of blocking the delete.
        this.desvincularFinanceiroApuracaoDivergenciaICMSST(financeiroVO);

        CompromissoHelper.validarExclusaoFinanceiroReal(financeiroVO);

        this.validarAntecipacao(financeiroVO);

        // Renegotiated installments, which have both NURENEG and DESDOBRAMENTO, lose their
        // PIS/COFINS items. afterUpdate covers the origins without DESDOBRAMENTO.
        boolean isTituloRenegociado = !StringUtils.isEmpty(financeiroVO.asBigDecimal("NURENEG")) &&
                !StringUtils.isEmpty(financeiroVO.asString("DESDOBRAMENTO"));

        if (isTituloRenegociado) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins(financeiroVO);
            CalculoPisCofins.removeTodosItensImposto(params);
        }

        if (!ehEstorno) {
            GestaoVerbaHelper.validarVinculoDestinacao(financeiroVO.asBigDecimal("NUFIN"), "msgErrAlterarValorDestinacaoDespesa");
        }

        // Last check: an active PIX on any title of the same note blocks the delete.
        this.validaRecebimentoPix(financeiroVO.asBigDecimal("NUNOTA"));
    }

    /**
     * Counts PIX rows of every title of the note, not only this one, on a JDBC session opened here
     * and closed in finally. A null NUNOTA matches no rows. The business error thrown inside the
     * try is caught by the generic handler, so callers receive it wrapped in a RuntimeException
     * registered as CORE_E07512.
     */
    private void validaRecebimentoPix(BigDecimal nuNota) {
        JdbcWrapper jdbc = null;
        BigDecimal result = BigDecimal.ZERO;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Bloqueia a exclusão se a nota tiver Pix dos tipos T, A ou P com status diferente de 'X'.
            NativeSql sqlContaFinanceiroComPixCancelado = new NativeSql(jdbc);
            // Types T, A and P with any status other than X count as active.
            sqlContaFinanceiroComPixCancelado.appendSql("SELECT COUNT(1) AS QTD FROM TGFPIX P, TGFFIN F");
            sqlContaFinanceiroComPixCancelado.appendSql(" WHERE F.NUFIN = P.NUFIN");
            sqlContaFinanceiroComPixCancelado.appendSql(" AND F.NUNOTA = ?");
            sqlContaFinanceiroComPixCancelado.appendSql(" AND TIPOPIX IN ( 'T', 'A', 'P' )  AND STATUS <> 'X' ");
            sqlContaFinanceiroComPixCancelado.addParameter(nuNota);

            ResultSet rs = sqlContaFinanceiroComPixCancelado.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal(1);

                if (result.compareTo(BigDecimal.ZERO) > 0) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, null,
                            new MGEModelException("Não é possível a exclusão de TEF por essa rotina. \n" + "Proceda com a devolução da venda."));
                }
            }

        } catch (SQLException e) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07512", new RuntimeException(e));
        } catch (Exception e) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07512", new RuntimeException(e));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    // Reverses the INSS withholding (RPA) accumulated for the partner in the month of the title
    private void RemoveRegistroInssRPA(DynamicVO FinanVO) throws Exception {
        DynamicVO inssRPAVO = null;
        PersistentLocalEntity inssRPAEntity = null;
        NativeSql qryImp = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The competence is the first day of the DTNEG month. It is formatted with DateUtil.DATA
        // and parsed back with the dd/MM/yyyy pattern, so both layouts must agree for the InssRPA
        // key (CODPARC plus competence) to be built.
        String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(FinanVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);

        try {
            qryImp = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
            qryImp.setReuseStatements(true);
            qryImp.appendSql("SELECT SUM(IMF.VALOR) AS VALOR, SUM(IMF.BASE) AS BASE ");
            qryImp.appendSql("FROM TGFIMF IMF ");
            qryImp.appendSql("INNER JOIN TGFIMC IMC ON (IMC.CODIMP = IMF.CODIMP) ");
            // Sums the title's values and bases for tax codes of type 5 that have an INSS cap
            // above zero. An aggregate returns one row even when nothing matches, with null sums
            // that are then read as zero.
            qryImp.appendSql("WHERE IMF.NUFIN = :NUFIN AND IMC.TIPOIMPOSTO = :TIPOIMPOSTO AND IMC.VLRMAXINSS > 0");
            qryImp.setNamedParameter("NUFIN", FinanVO.asBigDecimal("NUFIN"));
            qryImp.setNamedParameter("TIPOIMPOSTO", 5);
            ResultSet rset = qryImp.executeQuery();

            if (rset.next()) {
                inssRPAEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("InssRPA", new Object[] {FinanVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime())});
                inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();

                if (inssRPAVO != null) {
                    // Example: accumulated VLRIMP 300 and this title's 300 or more deletes the
                    // competence record. This title's 120 instead leaves VLRIMP at 180, and BASE
                    // is reduced by the title's base in the same way.
                    if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR")).compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {
                        JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");
                        inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] {FinanVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime())});
                    } else {
                        inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASE"))));
                        inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"))));
                        inssRPAEntity.setValueObject((EntityVO) inssRPAVO);
                    }
                }
            }
        } catch (FinderException fe) {
            inssRPAVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("InssRPA");
        }
    }

    /**
     * Clears the settlement date, value and TOP of the title being deleted and saves them through
     * its entity, so the row is unsettled before the framework removes it.
     */
    private void estornoDespesaDevCheque(DynamicVO financeiroVO) throws Exception, PersistenceException {
        EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity financeiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { financeiroVO

                        .asBigDecimalOrZero("NUFIN") });
        financeiroVO.setProperty("DHBAIXA", null);
        financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        financeiro.setValueObject((EntityVO) financeiroVO);
    }

    private void excluirAcertoFrete(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {

        // Unless the parameter allows it, a title that is a pending partial-settlement balance (a
        // TGFFRE row with TIPACERTO "P") cannot be deleted. The message tells the user to reverse
        // the original title.
        if (!MGECoreParameter.getParameterAsBoolean("wms.permite.exclusao.financeiro.pendencia.baixa.parcial")) {
            NativeSql queTemAcertoBaixaParcial = new NativeSql(jdbc);
            queTemAcertoBaixaParcial.appendSql("SELECT * FROM TGFFRE WHERE NUFIN = :NUFIN AND TIPACERTO = 'P'");
            ResultSet rset = null;

            try {
                queTemAcertoBaixaParcial.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
                rset = queTemAcertoBaixaParcial.executeQuery();

                if (rset.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02389", new Exception("O t\u00edtulo de financeiro com n\u00famero \u00danico " + financeiroVO.asBigDecimal("NUFIN") + " n\u00e3o pode ser exclu\u00eddo por ser uma pend\u00eancia de baixa parcial. Para exclu\u00ed-lo, estorne o t\u00edtulo original."));
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }
        }

        // Once allowed, every AcertoFrete row of the title is removed, whatever its type.
        EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") }));
    }

    /**
     * Each linked ICMS-ST divergence record gets NUFIN set to null and is saved, so the record
     * stays but no longer points to the deleted title.
     */
    private void desvincularFinanceiroApuracaoDivergenciaICMSST(DynamicVO finVO) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finderApuracaoDivergencia = new FinderWrapper("ApuracaoDivergenciaICMSST", "this.NUFIN = ?",
                new Object[]{finVO.asBigDecimal("NUFIN")});

        Collection<DynamicVO> apuDivICMSSTCollection = dwf.findByDynamicFinderAsVO(finderApuracaoDivergencia);

        for (DynamicVO vo : apuDivICMSSTCollection) {
            vo.setProperty("NUFIN", null);
            dwf.saveEntity("ApuracaoDivergenciaICMSST", (EntityVO) vo);
        }
    }

    /**
     * Validates and normalizes a new title before it is written. It fills defaults (ORIGEM, DHMOV,
     * DTENTSAI, DTVENCINIC, TOP version) and clears fields that a duplicate must not inherit. It
     * computes other taxes and runs the TOP restriction, credit group, goal, number, cost center,
     * nature, CT-e, contact and construction-work checks, each gated by session flags. Any
     * registered error thrown here aborts the insert.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        ComplianceRegistrosHelper.isAmbBloq();

        ajustaHistoricoVazio(event);

        DynamicVO vo = (DynamicVO) event.getVo();

        log(vo, "FinanceiroListener.beforeInsert.inicio: " + vo.asTimestamp("DTVENC"));

        RegistroBaseHelper.validaRegistroCarencia();

        ApplicationProfileManager.getInstance().validaLicencaEmpresa(
                    vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());

        // Origin flags default to FALSE. processando.baixa.agrupada counts as set whenever the key
        // exists in the session, whatever value it holds.
        boolean ehCentral = (Boolean) JapeSessionContext
                .getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
        boolean renegociacao = (Boolean) JapeSession.getProperty(
                "mov.financeiro.renegociacao", Boolean.FALSE);
        boolean ehBaixaAgrupada = JapeSession.getProperties().containsKey(
                "processando.baixa.agrupada");
        boolean ehEdi = (Boolean) JapeSessionContext.getProperty(
                "br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE);
        boolean ehMovFinEdicao = ((String) JapeSession.getProperty(
                "mov.financeiro.edicao", "false")).equals("true");
        boolean utilizaMGECivil = ((Boolean) MGECoreParameter.getParameter(
                "fin.utiliza.sankhyacivil")).booleanValue();
        boolean ehCompensacao = (Boolean) JapeSession.getProperty(
                "br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);
        boolean baixando = (Boolean) JapeSessionContext.getProperty(
                "mov.financeiro.baixando", Boolean.FALSE);
        boolean permiteDuplicarFin = (Boolean) MGECoreParameter
                .getParameter("mge.fin.permite.duplicar.financeiro");
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean(
                "br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);
        boolean usaParcAdmFin = ((Boolean) MGECoreParameter.getParameter(
                "fin.usa.parceiro.adm.tef")).booleanValue();

        // When the renegotiated-titles view is enabled, the editing screen may not create a title
        // with RECDESP zero.
        if (ehMovFinEdicao) {
            boolean paramVerTitRenegociados = MGECoreParameter
                    .getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");
            if (paramVerTitRenegociados) {
                if ((vo.asBigDecimal("RECDESP") != null)
                        && (vo.asInt("RECDESP") == 0)) {
                    throw (Exception) SKError
                            .registry(
                                    TSLevel.ERROR,
                                    "CORE_E02390",
                                    new Exception(
                                    "Não é possível inserir um título com  RECDESP igual a zero."));
                }
            }
        }

        validaTipoCheque(vo);

        // With both a CMC7 account and a bank code, the account is cut at the position configured
        // for that bank and padded with zeros to 10 characters. beforeUpdate repeats this when
        // CONTA_CMC7 changes.
        String conta = StringUtils.getNullAsEmpty(vo.asString("CONTA_CMC7"));
        BigDecimal codBanco = vo.asBigDecimal("CODBCO_CMC7");
        if ((!"".equals(conta)) && (codBanco != null)) {
            vo.setProperty("CONTA_CMC7", StringUtils.stringZero(
                    FinanceiroUtils.getStrConta(conta,
                            FinanceiroUtils.getPosCtaCmc7(codBanco)), 10));
        }

        if (vo.asString("ORIGEM") == null) {
            vo.setProperty("ORIGEM", "F");
        }
        
        // IDUNICO is cleared on every insert, so a copied title does not keep the source's
        // fast-slip link.
        vo.setProperty("IDUNICO", null);

        // Copying a record drops the collection rule. The copy is then refused when the
        // duplication parameter is off or when the source is an advance or loan (DESDOBDUPL "ZZ").
        boolean isCopyingRecord = JapeSession
                .getPropertyAsBoolean("is.copying.record", false);
        if (isCopyingRecord) {
            vo.setProperty("CODREGUA", null);
        }

        if ((isCopyingRecord) && (!permiteDuplicarFin)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02391",
                    new MGEModelException(
                    "A duplicação do título não é permitida pelo parâmetro PERDUPLFIN."));
        }

        if ((isCopyingRecord) && ("ZZ".equals(vo.asString("DESDOBDUPL")))) {
            throw (MGEModelException) SKError
                    .registry(
                            TSLevel.ERROR,
                            "CORE_E02392",
                            new MGEModelException(
                            I18nServerSideBundle
                            .getString("msgAdiantamentoEmprestimoNaoDuplicado",
                            FinanceiroListener.class)));
        }

        boolean baixandoParcialComOutrosImpostosJaCalculados = JapeSession.getPropertyAsBoolean(
                "BaixaHelper.baixa.parcial.com.pendencia", Boolean.FALSE);

        // A duplication is detected through the old NUFIN session key, not through
        // is.copying.record. A duplicate is forced to ORIGEM "F" before the tax decision below.
        boolean isTituloDuplicado = isTituloDuplicado();
        if (isTituloDuplicado) {
            vo.setProperty("ORIGEM", "F");
        }

        // Other taxes are computed for non-provisional titles of financial origin when the session
        // allows the calculation. They are also computed for stock-origin titles unless a partial
        // settlement already carries them. The result replaces the ImpostoFinanceiro collection.
        if (((!vo.asBoolean("PROVISAO")) && ("F".equals(vo.asString("ORIGEM"))) && (devoCalcularOutrosImpostos()))
                || (("E".equals(vo.asString("ORIGEM"))) && (!baixandoParcialComOutrosImpostosJaCalculados))) {
            OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(
                    (FinanceiroVO) vo.wrapInterface(FinanceiroVO.class));
            Collection impostos = impHelpper.calcularOutrosImpostos();

            vo.setProperty("ImpostoFinanceiro", impostos);
        }

        // A duplicate starts unsettled and unlinked. Settlement data, bank movement, note,
        // renegotiation, compensation, return, card, abatement, cheque, anticipation and PIX links
        // are cleared. Interest, fine and exchange-variation values are zeroed, and the title is
        // marked unauthorized.
        if (isTituloDuplicado) {
            vo.setProperty("DHMOV", new Timestamp(new Date().getTime()));
            vo.setProperty("DHBAIXA", null);

            vo.setProperty("VLRBAIXA", null);
            vo.setProperty("CODUSUBAIXA", null);

            vo.setProperty("CODTIPOPERBAIXA", null);
            vo.setProperty("DHTIPOPERBAIXA", null);

            vo.setProperty("CODEMPBAIXA", null);
            vo.setProperty("NUBCO", null);
            vo.setProperty("NUNOTA", null);
            vo.setProperty("NURENEG", null);
            vo.setProperty("NUCOMPENS", null);
            vo.setProperty("NUDEV", null);
            vo.setProperty("RECEBCARTAO", null);
            vo.setProperty("ABATIMENTO", null);
            vo.setProperty("ABATIMENTOCAN", null);
            vo.setProperty("NUCHQ", null);
            vo.setProperty("NUANTBANC", null);

            vo.setProperty("EMVPIX", null);

            if (!utilizaMGECivil) {
                vo.setProperty("VLRVARCAMBIAL", BigDecimalUtil.ZERO_VALUE);
            }
            vo.setProperty("VLRJUROEMBUT", BigDecimalUtil.ZERO_VALUE);

            vo.setProperty("VLRMULTAEMBUT", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("VLRMULTANEGOC", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("VLRJURONEGOC", BigDecimalUtil.ZERO_VALUE);

            vo.setProperty("VLRMULTALIB", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("VLRJUROLIB", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("DTBAIXAPREV", null);
            vo.setProperty("AUTORIZADO", "N");
            vo.setProperty("VLRCHEQUE", null);
            vo.setProperty("TPAGNFCE", null);

            vo.setProperty("NUMDUPL", null);

            // The slip number is cleared only when it still equals the origin's number.
            String nossoNum = StringUtils.getNullAsEmpty(JapeSession.getPropertyAsString("Financeiro.old.NOSSONUM"));
            if(nossoNum.equals(vo.asString("NOSSONUM"))) {
                vo.setProperty("NOSSONUM", null);
            }

            if ("true".equals((String) JapeSession
                    .getProperty("Financeiro.duplicar.rateio"))) {
                vo.setProperty("RATEADO", "S");
            } else {
                vo.setProperty("RATEADO", "N");
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // The old NUFIN string is parsed to reload the origin. A TOP code different from the
            // origin's, or any insert from the editing screen, clears DHTIPOPER so that the
            // version lookup below fills it again.
            BigDecimal baseNuFin = new BigDecimal(
                    (String) JapeSession.getProperty("Financeiro.old.NUFIN"));
            DynamicVO baseFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", baseNuFin);
            if ((baseFinVO.asInt("CODTIPOPER") != vo.asInt("CODTIPOPER"))
                    || (ehMovFinEdicao)) {
                vo.setProperty("DHTIPOPER", null);
            }

            // MONIOCOREM becomes "S" only for receivables on a monitored account, one with a
            // TGFCRAF row. Otherwise it becomes null here, while beforeUpdate writes "N" in the
            // same situation.
            if ((vo.getProperty("CODCTABCOINT") != null) && (vo.getProperty("MONIOCOREM") != null)) {
                BigDecimal contaMonitorada = NativeSql.getBigDecimal(
                        "COUNT(1)", "TGFCRAF", "CODCTABCOINT=?", new Object[]{
                                    vo.asBigDecimal("CODCTABCOINT")
                                });

                vo.setProperty("MONIOCOREM",
                        (contaMonitorada.intValue() > 0)
                                && (vo.asInt("RECDESP") > 0) ? "S" : null);
            }
        }

        // A non-zero settlement TOP must be returned by the finder for this user, or the insert
        // fails with a restriction message. The DHALTER of the first row returned becomes
        // DHTIPOPERBAIXA.
        if (vo.asLong("CODTIPOPERBAIXA") != 0L) { // Fazendo as validações de restrição de exceção
            Collection e = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{vo.asBigDecimal("CODTIPOPERBAIXA")}));
            // Verificando se a TOP está liberada.
            if (e.isEmpty()) {
                throw (IllegalStateException) SKError
                        .registry(
                                TSLevel.ERROR,
                                "CORE_E02393",
                                new IllegalStateException(
                                "Usuário logado não pode usar a TOP ( "
                                + vo.asLong("CODTIPOPERBAIXA")
                                + " ). Verifique as configurações de Restrições/Exceções e as regras da Central de Certificação."));
            }
            DynamicVO topVO = (DynamicVO) e.iterator().next();
            vo.setProperty("DHTIPOPERBAIXA", topVO.asTimestamp("DHALTER"));
        }

        // A missing DHTIPOPER is filled with the TOP version in force on DTNEG. If no version
        // exists on or before that date, the insert is aborted.
        if ((vo.getProperty("CODTIPOPER") != null)
                && (vo.getProperty("DHTIPOPER") == null)) {
            Timestamp dhAlterTop = getDHAlterTipoOperacao(vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DTNEG"), event.getJdbcWrapper());
            if (dhAlterTop == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02394",
                        new Exception("Tipo de operação '"
                        + vo.getProperty("CODTIPOPER")
                        + "' não encontrada para a data "
                        + vo.asTimestamp("DTNEG")));
            }
            vo.setProperty("DHTIPOPER", dhAlterTop);
        }

        if (vo.asTimestamp("DHMOV") == null) {
            vo.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
        }

        // Negative values are refused here. Zero is handled by setValorDesdobramento, and only
        // during settlement.
        if (vo.asDouble("VLRDESDOB") < 0.0D) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02395",
                    new IllegalArgumentException(
                    "Erro interno: O valor do desdobramento não pode ser negativo."));
        }

        if (vo.getProperty("DTVENC") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02396",
                    new Exception("A data de vencimento deve ser informada."));
        }

        // The due date is stored without a time of day, so later comparisons work on dates alone.
        vo.setProperty("DTVENC", TimeUtils.clearTime(vo.asTimestamp("DTVENC")));

        // Null modifying fields make the value count as changed, so on insert VLRDESDOB is always
        // rounded to two places.
        setValorDesdobramento(vo, baixando, null);

        // The credit group check is skipped for the central, and also when the element name
        // carries the non-embedded interest and fine installment marker.
        if(!ehCentral && precisaValidarGrupoLimiteCredito(vo,null)) {
            validarGrupoLimeteDeCredito(vo, event.getJdbcWrapper());
        }

        // Inserts from the editing screen must pass the entry/exit date rules. Other inserts
        // default DTENTSAI to DTNEG when it is empty.
        if (ehMovFinEdicao) {
            validaDataEntradaSaida(vo);
        } else if (vo.getProperty("DTENTSAI") == null) {
            vo.setProperty("DTENTSAI", vo.getProperty("DTNEG"));
        }

        // TOP restrictions and goal approvals apply to inserts that come from neither the central
        // nor EDI, and are not stock-origin card receipts. The last argument relaxes the TOP check
        // during renegotiation, settlement or compensation.
        if ((!ehCentral) && (!ehEdi) && ((!ehRecebimentoComCartao) || (!"E".equals(vo.asString("ORIGEM"))))) {
            BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext
                    .getRequiredProperty("usuario_logado");

            if (vo.asString("ORIGEM") == null) {
                vo.setProperty("ORIGEM", "F");
            }

            if (vo.asInt("CODTIPOPER") != 0) {
                RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(vo,
                        usuarioLogado, (renegociacao) || (baixando)
                                || (ehCompensacao));
            }

            if (vo.asInt("CODTIPOPERBAIXA") != 0) {
                RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(vo
                        .asBigDecimal("CODTIPOPER"), vo
                        .asBigDecimal("CODTIPOPERBAIXA"));

                RestricaoTopUtil.validarRestricaoExcecaoFinanceiroBaixa(vo,
                        usuarioLogado);
            }

            // Goal approvals are not requested during settlement. Pending approvals go to the
            // client as an event, and the insert still continues.
            if (!baixando) {
                Collection<LiberacaoSolicitada> libs = new ArrayList();
                libs.addAll(validarMetas(null, vo, event.getJdbcWrapper()));

                if (!libs.isEmpty()) {
                    ServiceContext
                            .getCurrent()
                            .addClientEvent(
                            "br.com.meldaria.mgefin.financeiro.LibLimite",
                            LiberacaoAlcadaHelper
                            .buildXMLLiberacoesPendentes(libs));
                }
            }
        }

        // DTVENCINIC keeps the first due date of the title when the caller left it empty.
        if (vo.getProperty("DTVENCINIC") == null) {
            vo.setProperty("DTVENCINIC", vo.getProperty("DTVENC"));
        }

        validarContaExclusivaEmpresa(vo);

        // From the editing screen, a title of financial origin with a TOP needs TIPMOV "I", and
        // its document number is then checked for duplicates.
        if ((ehMovFinEdicao)
                && (vo.asInt("CODTIPOPER") != 0)
                && ((vo.asString("ORIGEM") == null) || ("F".equals(vo
                .asString("ORIGEM"))))) {
            DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("TipoOperacao",
                    new Object[]{vo.asBigDecimal("CODTIPOPER"),
                        vo.asTimestamp("DHTIPOPER")});
            if (!"I".equals(topVO.asString("TIPMOV"))) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02397",
                        new IllegalStateException(
                        "A TOP deve ser do tipo Financeiro!"));
            }
            validaNumero(vo, topVO, event.getJdbcWrapper());
        }

        BigDecimal nuNota = vo.asBigDecimal("NUNOTA");

        // Titles linked to a note copy the vehicle and the service invoice number from the note
        // header. A NUNOTA without a header row would fail the lookup.
        if (nuNota != null) {
            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            vo.setProperty("CODVEICULO", cabVO.asBigDecimal("CODVEICULO"));
            vo.setProperty("NUMNFSE", cabVO.asString("NUMNFSE"));
        }        

        // Compensation skips the mandatory cost center and nature checks.
        if (!ehCompensacao) {
            validaCentroResultado(vo);
            validaNatureza(vo);
        }

        // On insert the reference key length is always checked, so true is passed.
        validaChaveCte(vo, true, event.getJdbcWrapper());

        validaContato(vo);

        // Outside settlement, compensation and grouped settlement, the card fee is recalculated. A
        // previous non-zero CARTAODESC is kept when the recalculation yields zero.
        if ((!baixando) && (!ehCompensacao) && (!ehBaixaAgrupada)) {
            BigDecimal cartaoDescAnt = vo
                    .asBigDecimalOrZero("CARTAODESC");
            FinanceiroUtils.calculaTaxaTipoNegociacao(vo);
            if ((vo.asBigDecimalOrZero("CARTAODESC").compareTo(BigDecimal.ZERO) == 0)
                    && (cartaoDescAnt.compareTo(BigDecimal.ZERO) > 0)) {
                vo.setProperty("CARTAODESC", cartaoDescAnt);
            }
        }

        validarCidadeInicioFimCTe(event.getJdbcWrapper(), vo);

        validarDadosObra(vo);

        // With the parameter on, a seller marked inactive is replaced by code zero.
        if (MGECoreParameter
                .getParameterAsBoolean("mge.core.ignorar.vendedor.duplicar.faturar.doc.portais")) {
            if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("CODVEND")) != 0) {
                DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory
                        .getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor",
                        new Object[]{vo.asBigDecimalOrZero("CODVEND")});
                if ("N".equals(vendedorVO.asString("ATIVO"))) {
                    vo.setProperty("CODVEND", BigDecimal.ZERO);
                }
            }
        }

        // Installment titles start unauthorized.
        boolean ehParcelamento = (Boolean) JapeSession.getProperty(
                "mov.financeiro.parcelamento", Boolean.FALSE);
        if (ehParcelamento) {
            vo.setProperty("AUTORIZADO", "N");
        }

        // In card receipts with the administrator-partner parameter, the partner becomes the title
        // type's TEF partner when that type has a positive one.
        if ((ehRecebimentoComCartao) && (usaParcAdmFin) && (vo.asBigDecimal("CODTIPTIT") != null)) {
            BigDecimal codParcTef = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODPARCTEF", "TGFTIT", "CODTIPTIT = ?", new Object[]{vo.asBigDecimal("CODTIPTIT")}));

            if (codParcTef.compareTo(BigDecimal.ZERO) > 0) {
                vo.setProperty("CODPARC", codParcTef);
            }
        }

        // Unless the parameter allows free editing, DTREFERENCIA is moved to the first day of its
        // month; for example, the 17th becomes the 1st.
        if (vo.containsProperty("DTREFERENCIA")) {
            Timestamp dtRef = vo.asTimestamp("DTREFERENCIA");
            boolean paramPermEdicaoDtRef = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.edicao.periodo.ref");
            if ((dtRef != null) && (!paramPermEdicaoDtRef)) {
                vo.setProperty("DTREFERENCIA", new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())));
            }
        }

        JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
        DynamicVO contaApi = null;
        if (vo.getProperty("CODCTABCOINT") != null) {
            // The certification rules are bypassed only for this account lookup. The flag is reset
            // in finally, so a failing lookup does not leave it on.
            try {
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
                contaApi = contaDAO.findOne("CODCTABCOINT  = ?", new Object[]{vo.getProperty("CODCTABCOINT")});
            } finally {
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE);
            }

            // A renegotiated title with an account starts without a PIX code and without a print
            // stamp.
            if (renegociacao) {
                vo.setProperty("EMVPIX", null);
                vo.setProperty("DH_IMPRESSAO", null);
            }
        }

        log(vo, "FinanceiroListener.beforeInsert.fim: " + vo.asTimestamp("DTVENC"));
        // Runs last, so the fiscal indicators copied from the title type match the final
        // CODTIPTIT.
        tratarTipoTituloF525(vo);
    }

    /**
     * An empty TIPMARCCHEQ becomes "I". For receivables (RECDESP 1), any value other than "B" or
     * "I" is also replaced by "I", while expenses keep any non-empty value.
     */
    private void validaTipoCheque(DynamicVO vo) {
        if ((StringUtils.isEmpty(vo.asString("TIPMARCCHEQ")))
                || ((vo.asInt("RECDESP") == 1)
                && (!"B".equals(vo.asString("TIPMARCCHEQ")))
                && (!"I".equals(vo.asString("TIPMARCCHEQ"))))) {
            vo.setProperty("TIPMARCCHEQ", "I");
        }
    }

    /**
     * Wraps the collection's toString form, for example "[a, b]", as the text of a mensagensMeta
     * element.
     */
    public static Element buildXMLMensagemMetas(Collection<String> mensagens)
            throws Exception {
        Element msgMetas = new Element("mensagensMeta");
        msgMetas.addContent(mensagens.toString());
        return msgMetas;
    }

	/**
	 * Rounds VLRDESDOB to two places when it changed, which is always the case on insert. During
	 * settlement it refuses a zero value unless a parameter accepts it. A null VLRDESDOB returns
	 * at once and is left untouched.
	 */
	private void setValorDesdobramento(DynamicVO vo, boolean baixando, ModifingFields modifingFields) throws Exception {
		boolean processaFatCartaoCredito = JapeSession.getPropertyAsBoolean("processa.fatura.cartao.credito", Boolean.FALSE);
		
		if(vo.getProperty("VLRDESDOB") == null) {
			return;
		}
		
		boolean vlrDesdobWasModified = modifingFields == null || modifingFields.isModifing("VLRDESDOB");
		BigDecimal roundedVlrDesdob = BigDecimalUtil.getRounded(vo.asBigDecimal("VLRDESDOB"), 2);
		
		// In credit-card invoice processing a zero is accepted and stored. For example 0.004
		// rounds to 0.00, counts as zero here, and is written back rounded.
		if(processaFatCartaoCredito && roundedVlrDesdob.doubleValue() == 0 && vlrDesdobWasModified) {
			
			vo.setProperty("VLRDESDOB", roundedVlrDesdob);
			return;
			
		} else if(baixando) {// Estah sendo baixado
			boolean paramAceitaValorBaixaIgualZero = MGECoreParameter.getParameterAsBoolean("mgefin.aceita.valor.baixa.igual.zero");

			// Both checks must pass. VLRDESDOB 0 with VLRBAIXA 50 clears the first, but still
			// fails the second when VLRALIBERAR is 0.
			if(!paramAceitaValorBaixaIgualZero) {
				//Desdobramento de vlr zero e vlrbaixa zero -> throw exception
				//Desdobramento de vlr zero e vlrbaixa não zero -> ok baixar
				if(roundedVlrDesdob.doubleValue() == 0 &&
						(vo.asBigDecimal("VLRBAIXA") == null || vo.asBigDecimal("VLRBAIXA").doubleValue() == 0)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02398", new IllegalArgumentException("Erro interno: O valor do desdobramento não pode ser zero."));
				}
				
				//Desdobramento de vlr zero e vlrAliberar zero -> throw exception
				//Desdobramento de vlr zero e vlrAliberar não zero -> ok baixar
				if(roundedVlrDesdob.doubleValue() == 0 && vo.asDouble("VLRALIBERAR") == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02398", new IllegalArgumentException("Erro interno: O valor do desdobramento não pode ser zero."));
				}			
			}
			
		}

		// Outside settlement this is the only effect, and an unchanged value on update is not
		// rewritten.
		if(vlrDesdobWasModified) {
			vo.setProperty("VLRDESDOB", roundedVlrDesdob);			
		}
	}

	/**
	 * Looks for another title with the same NUMNOTA (zero when empty), excluding this NUFIN,
	 * within the same DESDOBRAMENTO and company. VALNUM "N" or an empty VALNUM skips the search
	 * entirely.
	 */
	private void validaNumero(DynamicVO finVO, DynamicVO topVO, JdbcWrapper jdbc) throws Exception {
		String valNum = topVO.asString("VALNUM");
		if(!"N".equals(valNum) && !StringUtils.isEmpty(valNum)) {
			NativeSql queValNum = new NativeSql(jdbc);
			queValNum.appendSql(" SELECT DHMOV FROM TGFFIN ");
			queValNum.appendSql(" WHERE NUMNOTA = :NUMNOTA ");
			queValNum.setNamedParameter("NUMNOTA",finVO.asBigDecimalOrZero("NUMNOTA"));
			if(!BigDecimalUtil.isEmpty(finVO.asBigDecimal("NUFIN"))) {
				queValNum.appendSql(" AND NUFIN <> :NUFIN ");
				queValNum.setNamedParameter("NUFIN",finVO.asBigDecimal("NUFIN"));
			}
			// VALNUM "5" ignores the partner, and every other mode requires the same partner.
			if(!"5".equals(valNum)) {
				queValNum.appendSql(" AND CODPARC =  :CODPARC");
				queValNum.setNamedParameter("CODPARC",finVO.asBigDecimalOrZero("CODPARC"));
			}
			// Modes E, 3, S and 1 also compare the series. An empty series matches only rows whose
			// series is NULL.
			if("E,3,S,1".indexOf(valNum) != -1) {
				if(StringUtils.isEmpty(finVO.asString("SERIENOTA"))) {
					queValNum.appendSql(" AND SERIENOTA IS NULL ");
				} else {				
					queValNum.appendSql(" AND SERIENOTA = :SERIENOTA ");
					queValNum.setNamedParameter("SERIENOTA",finVO.asString("SERIENOTA"));
				}
			}
			if(StringUtils.isEmpty(finVO.asString("DESDOBRAMENTO"))) {
				queValNum.appendSql(" AND DESDOBRAMENTO IS NULL ");
			} else {
				queValNum.appendSql(" AND DESDOBRAMENTO = :DESDOBRAMENTO ");
				queValNum.setNamedParameter("DESDOBRAMENTO",finVO.asString("DESDOBRAMENTO"));
			}
			
			if(!BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODEMP"))) {
				queValNum.appendSql(" AND CODEMP = :CODEMP ");
				queValNum.setNamedParameter("CODEMP",finVO.asBigDecimal("CODEMP"));
			}

			ResultSet rset = queValNum.executeQuery();
			if (rset.next()) {
				if (rset.getTimestamp("DHMOV")!=null) {

					String msg = "Já existe um lançamento com este número no dia "+TimeUtils.formataDDMMYY(rset.getTimestamp("DHMOV"));

					// A found title with a DHMOV is fatal for modes 1 to 4 and only a warning
					// event otherwise. For example, mode "3" throws, while mode "E" compares the
					// series and just warns.
					if("1-2-3-4".indexOf(valNum)>-1){
						throw SKError.registry(TSLevel.ERROR, "CORE_E02399", new IllegalStateException(msg));
					} else {
						Element response = new Element("response");
			            XMLUtils.setAttibuteValue(response, "mensagem", msg);
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.avisa.validacao.numero.financeiro", response);
					}
				}
			}
		}
	}

	/**
	 * Applies to titles with a TOP and ORIGEM "E" or "F". For models 57, 67 and 63 on a financial
	 * TOP, an empty key is refused when the company generates D100 entry records. Other models
	 * must leave both keys empty, except during cheque returns. A given key must have at least 44
	 * characters, and the reference key is checked only when the flag says it is changing.
	 */
	private void validaChaveCte(DynamicVO vo, boolean modificandoChaveCteRef, JdbcWrapper jdbc) throws Exception {
		BigDecimal codTipOper = vo.asBigDecimalOrZero("CODTIPOPER");
		String chaveCTE = StringUtils.getEmptyAsNull(vo.asString("CHAVECTE"));
		String chaveCTERef = StringUtils.getEmptyAsNull(vo.asString("CHAVECTEREF"));
		
		if((codTipOper.intValue() != 0) && 
			(vo.asString("ORIGEM") != null && "E-F".indexOf(vo.asString("ORIGEM")) >= 0)) {
			
			// The first TOP row returned for the code is used, whatever its version.
			Collection<DynamicVO> topsVo = (EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTipOper)));
			
			if(!topsVo.isEmpty()) {
				DynamicVO topVo = topsVo.iterator().next();
				
				if(topVo.asBigDecimalOrZero("CODMODDOC").intValue() == 57 || 
				   topVo.asBigDecimalOrZero("CODMODDOC").intValue() == 67 || 
				   topVo.asBigDecimalOrZero("CODMODDOC").intValue() == 63) { 
					
					if("I".equals(topVo.asString("TIPMOV"))) {
						if(chaveCTE == null) {
							// The key is required only when TGFEFR says the company generates
							// block D record D100 for entries.
							NativeSql query = new NativeSql(jdbc);
							query.appendSql("SELECT 1 ");
							query.appendSql("FROM TGFEFR " );
							query.appendSql("WHERE CODEMP = :CODEMP ");
							query.appendSql("AND BLOCO = 'D' ");
							query.appendSql("AND REGISTRO = 'D100' ");
							query.appendSql("AND GERARREGISTRO = 'S' ");
							query.appendSql("AND GERARENTRADA = 'S'");
							query.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
						
							ResultSet rset = null;
							try {
								rset = query.executeQuery();
								if(rset.next()) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E02402", new IllegalArgumentException("Modelo 57, 63 e 67 exigem que se informe a Chave CT-e com 44 caracteres."));
								}
							} finally {
								JdbcUtils.closeResultSet(rset);
							}
						}
					}
					
				} else {
					boolean ehDevolucaoCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.FALSE);
					
					if(!ehDevolucaoCheque) {
					
						if (chaveCTE != null) {
							throw SKError.registry(TSLevel.ERROR,"CORE_E02400", new IllegalArgumentException("Não pode informar Chave CT-e para \"Modelo do Documento\" diferente de 57 ou 67."));
						}
					
						if (chaveCTERef != null) {
							throw SKError.registry(TSLevel.ERROR,"CORE_E02401", new IllegalArgumentException("Não pode informar Chave CT-e de Referência para \"Modelo do Documento\" diferente de 57 ou 67."));
						}
						
					}
					
				}
				
				if(chaveCTE != null && chaveCTE.length() < 44) {
					throw SKError.registry(TSLevel.ERROR,"CORE_E02403", new IllegalArgumentException("O valor informado no campo Chave CT-e não deve ser inferior a 44 caracteres."));
				}
				
				if(modificandoChaveCteRef && chaveCTERef != null && chaveCTERef.length() < 44) {
					throw SKError.registry(TSLevel.ERROR,"CORE_E02404", new IllegalArgumentException("O valor informado no campo Chave CT-e de Referência não deve ser inferior a 44 caracteres."));
				}
			}
		}
		
    }

	private boolean ehFrete(DynamicVO vo) throws Exception {
		if("F".equals(vo.asString("DESDOBDUPL")) && "F".equals(vo.asString("ORIGEM"))) {
			return true;
		} else if("E".equals(vo.asString("ORIGEM")) && vo.asInt("NUNOTA") == 0) {
			return true;	
		} else { 
			return false;
		}
	}

	/**
	 * Outside the anticipation routine, a title with NUANTBANC is blocked unless it is the
	 * anticipation's original title and the anticipation status is neither "N" nor "A". It is
	 * called from both beforeDelete and beforeUpdate.
	 */
	private void validarAntecipacao(DynamicVO finVO) throws Exception {
    	boolean origem =  (Boolean) JapeSession.getProperty("mgefin.antecipacao.recebiveis", Boolean.FALSE);
		
		if(origem == false && finVO.asBigDecimal("NUANTBANC") != null) {
			DynamicVO antecipacao = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("AntecipacaoRecebiveis", new Object[] {finVO.asBigDecimal("NUANTBANC")});
			
			if(finVO.asBigDecimalOrZero("NUFIN").compareTo(antecipacao.asBigDecimalOrZero("NUFINTITORI")) != 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação com títulos Antecipados."));
			}
			
			if("N".equals(antecipacao.asString("STATUSANT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação porque esse título já foi Antecipado e não pago."));
			}
			
			if("A".equals(antecipacao.asString("STATUSANT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação com títulos Antecipados."));
			}
		}
	}

	private void validaNatureza(DynamicVO vo) throws Exception {
    	validaCentroResultadoNatureza(vo, "CODNAT", (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro"));
	}

	private void validaCentroResultado(DynamicVO vo) throws Exception {
		validaCentroResultadoNatureza(vo, "CODCENCUS", (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro"));
	}

	/**
	 * A zero code fails when the parameter is on. For a stock-origin title with an exemption list,
	 * the note's TIPMOV is looked up and fails only when absent from the list. For example, list
	 * "V,D" with TIPMOV "C" fails and TIPMOV "V" passes. A note without TIPMOV passes.
	 */
	private void validaCentroResultadoNatureza(DynamicVO vo, String campo, boolean parametro) throws Exception {
		if (parametro) {
            if (vo.asInt(campo)==0) {
                String tipMovsSemValidacao = MGECoreParameter.getParameterAsString("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");
                String msgErro = String.format("Erro no financeiro. O %s deve ser informado. O parâmetro '%s' está ligado.", ("CODCENCUS".equals(campo)) ? "Centro de Resultado" : "Natureza", ("CODCENCUS".equals(campo)) ? "EXIGCRCFR" : "EXIGNATCFR");
                if (StringUtils.isNotEmpty(tipMovsSemValidacao) && "E".equals(vo.asString("ORIGEM"))) {
                    String tipMov = NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", vo.asBigDecimal("NUNOTA"));
                    if (StringUtils.isNotEmpty(tipMov) && tipMovsSemValidacao.indexOf(tipMov) == -1) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E07910", new Exception(msgErro));
                    }
                } else {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E07910", new Exception(msgErro));
                }
            }
        }
	}

	/**
	 * A contact that does not exist for the partner is cleared silently, without failing the
	 * write.
	 */
	private void validaContato(DynamicVO finVO) throws Exception {
		
		if(finVO.asBigDecimal("CODCONTATO") != null) {
			try {
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato", new Object[]{finVO.asBigDecimalOrZero("CODPARC"), finVO.asBigDecimalOrZero("CODCONTATO")});
			}catch(Exception e) {
				finVO.setProperty("CODCONTATO",null);
			}
		}
	}

	/**
	 * A whitespace-only HISTORICO becomes null. For event type 4 the modified fields are marked
	 * for reevaluation, so the change made here is taken into account.
	 */
	private void ajustaHistoricoVazio(PersistenceEvent event) {
		DynamicVO vo = (DynamicVO) event.getVo();
		String historico = vo.asString("HISTORICO");
		if(historico != null && "".equals(historico.trim())) {
			vo.setProperty("HISTORICO", null);
			if(event.getType() == 4) {
				event.getModifingFields().setReavaliate(true);
			}
		}
	}

    /**
     * Snapshot of the ICMS base and value before an update. beforeUpdate stores it in the session
     * so that incluirAlterarConhecimentoFrete apportions only the difference, reading the private
     * fields directly.
     */
    public class IcmsFrete {
        private BigDecimal icmsFrete;
        private BigDecimal baseIcmsFrete;

        public IcmsFrete(BigDecimal baseIcmsFrete, BigDecimal icmsFrete) {
            this.icmsFrete = icmsFrete;
            this.baseIcmsFrete = baseIcmsFrete;
        }
    }

    /**
     * Validates and adjusts an update of a title. After the environment, licence and abatement
     * steps, a session flag can skip every remaining check. The rest compares old and new values:
     * it handles bank API slip changes and locks fields of renegotiated, stock, payroll, import,
     * settled, FDIC, agreement and advance titles. It also refreshes TOP versions, taxes, cash
     * movements and rounding, and leaves flags in the session for afterUpdate.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ComplianceRegistrosHelper.isAmbBloq();
        log((DynamicVO) event.getVo(), "FinanceiroListener.beforeUpdate.inicio: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        ajustaHistoricoVazio(event);
        DynamicVO newVO = (DynamicVO) event.getVo();
        RegistroBaseHelper.validaRegistroCarencia();
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(newVO
                .asBigDecimal("CODEMP"), event.getJdbcWrapper());
        // Runs before the ignore-validation exit, because it also sets the flags that limparTGFRAF
        // consumes after the update.
        tratarAbatimento(event);
        boolean ignoreValidation = ((Boolean) JapeSessionContext.getProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE)).booleanValue();
        Boolean isFromPdvWeb = Boolean.valueOf(JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false));
        // With mov.financeiro.ignoraValidacao set, nothing after this point runs, including
        // rounding, due date normalization and cash movements.
        if (ignoreValidation) {
            return;
        }
        DynamicVO oldVO = (DynamicVO) event.getOldVO();
        ModifingFields modifingFields = event.getModifingFields();
        // NUMOCORRENCIAS may only be cleared, and clearing it unlinks the listed occurrences.
        if (modifingFields.isModifing("NUMOCORRENCIAS")) {
            validaNumOcorrencias(newVO, oldVO);
        }

        // Settled status is read from the old row, so the update that settles the title is not
        // treated as an edit of a settled title.
        boolean tituloBaixado = (oldVO.asTimestamp("DHBAIXA") != null);
        boolean proibeAltParcFinEstoque = ((Boolean) MGECoreParameter.getParameter("fin.proibe.alteracao.parceiro.fin.nota")).booleanValue();
        boolean ehCentral = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();
        boolean baixando = ((Boolean) JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE)).booleanValue();
        boolean renegociacao = ((Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE)).booleanValue();
        boolean ehEstorno = ((Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE)).booleanValue();
        boolean ehTransferenciaTitulos = ((Boolean) JapeSession.getProperty("mov.financeiro.transferencia.titulos", Boolean.FALSE)).booleanValue();
        boolean carregandoBaixaAutomatica = ((Boolean) JapeSessionContext.getProperty("carregando.baixa.automatica", Boolean.FALSE)).booleanValue();
        boolean validarAlteracaoCampos = ((Boolean) JapeSession.getProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.TRUE)).booleanValue();
        boolean ehEdi = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE)).booleanValue();
        boolean ehMovFinEdicao = ((String) JapeSession.getProperty("mov.financeiro.edicao", "false")).equals("true");
        boolean ehParcelamento = ((Boolean) JapeSession.getProperty("mov.financeiro.parcelamento", Boolean.FALSE)).booleanValue();
        boolean utilizaMGECivil = ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")).booleanValue();
        boolean ehDevolucaoCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.FALSE);
        boolean ehExcLibOrc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.excluir.lib.neg.orcamentarias", Boolean.FALSE);
        boolean ehRecalculoJurosMulta = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.FALSE);
        boolean ehCompensacao = ((Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE)).booleanValue();
        boolean ehImpressaoBoleto = ((Boolean) JapeSession.getProperty("br.com.meldaria.mgecore.impressao.boletos", Boolean.FALSE)).booleanValue();
        boolean ignorarParametroAlteraFin = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.FALSE);
        boolean ehBaixaDespesaComCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.baixa.despesa.com.cheque", Boolean.FALSE);
        boolean ehCompensacaoDevolucaoCreditoDebito = JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", Boolean.FALSE.booleanValue());
        boolean ehDocumentoComplementarConferencia = JapeSession.getPropertyAsBoolean("br.com.meldaria.documento.complementar.fila.conferencia", Boolean.FALSE.booleanValue());
        boolean ehArredondamentoFinanceiro = JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.arredondamento.financeiro", Boolean.FALSE.booleanValue());
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", Boolean.FALSE.booleanValue());
        boolean alteraTopTituloBaixado = ((Boolean) MGECoreParameter.getParameter("permite.troca.top.mov.financeiro.baixado")).booleanValue();
        boolean ehGeracaoNumRemessa = JapeSession.getPropertyAsBoolean("mov.financeiro.remessa", Boolean.FALSE);
        boolean chamadoPeloAdiantamento = ((Boolean) JapeSession.getProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.FALSE)).booleanValue();
        boolean usaParcAdmFin = ((Boolean) MGECoreParameter.getParameter("fin.usa.parceiro.adm.tef")).booleanValue();
        boolean chamadoPelaMovFinanceira = JapeSession.getPropertyAsBoolean("br.com.mgefin.oriundo.da.mov.financeira", Boolean.FALSE);
        boolean permiteAlterarAdEmp = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mgefin.permite.alterar.adiant.emprest");
        boolean solicitacaoAlteracaoFinanceira = JapeSession.getPropertyAsBoolean("solicitacao.alteracao.titulo.financeiro", Boolean.FALSE);
        JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
        DynamicVO oldConta = null;
        DynamicVO newConta = null;
        // The old account is looked up with certification rules bypassed. The new account is
        // looked up only when the account really changes to a non-null value.
        if (modifingFields.getOldValue("CODCTABCOINT") != null) {
            try {
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
                oldConta = contaDAO.findOne("CODCTABCOINT  = ?", new Object[] {modifingFields.getOldValue("CODCTABCOINT")});
            } finally {
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE);
            }
            if (modifingFields.isModifing("CODCTABCOINT") && modifingFields.getNewValue("CODCTABCOINT") != null) {
                newConta = contaDAO.findOne("CODCTABCOINT  = ?", new Object[] {modifingFields.getNewValue("CODCTABCOINT")});
                Boolean isNewContaApi = Boolean.valueOf(!(newConta == null || newConta.asBigDecimal("IDAPIBANCO") == null || !"S".equals(newConta.asString("STATUSAPI"))));
                Boolean isOldContaApi = Boolean.valueOf(!(oldConta == null || oldConta.asBigDecimal("IDAPIBANCO") == null || !"S".equals(oldConta.asString("STATUSAPI"))));
                // Moving from a non-API account to an API account (IDAPIBANCO set and STATUSAPI
                // "S") clears the digitable line, bar code, slip number and PIX code, so the slip
                // can be registered again.
                if (!isOldContaApi.booleanValue() && isNewContaApi.booleanValue()) {
                    newVO.setProperty("LINHADIGITAVEL", null);
                    newVO.setProperty("CODIGOBARRA", null);
                    newVO.setProperty("NOSSONUM", null);
                    newVO.setProperty("EMVPIX", null);
                }
            }
        }
        // Changing the account or slip number of an API-registered slip needs confirmation. If the
        // client listens to the alert event and no confirmation is stored, the event is sent and
        // the update is cancelled. On the confirmed retry the slip data is cleared and afterUpdate
        // is told to record the cancellation.
        if (solicitacaoAlteracaoFinanceira && modifingFields.getOldValue("CODCTABCOINT") != null && oldVO
                .asString("NOSSONUM") != null && oldConta.asBigDecimal("IDAPIBANCO") != null && "S".equals(oldConta
                .asString("STATUSAPI")) && (modifingFields.isModifing("CODCTABCOINT") || modifingFields.isModifing("NOSSONUM"))) {
            ServiceContext ctx = ServiceContext.getCurrent();
            boolean isRegistred = ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.financeiro.alert.mudanca.titulo");
            Object isConfirm = JapeSession.getProperty("br.com.meldaria.financeiro.alert.mudanca.titulo.confirmacao");
            if (ctx != null && isRegistred) {
                if (isConfirm == null) {
                    Element eventContent = new Element("CAMPOS");
                    eventContent.setAttribute("CONTA", modifingFields.isModifing("CODCTABCOINT") ? "S" : "N");
                    eventContent.setAttribute("NOSSONUMERO", modifingFields.isModifing("NOSSONUM") ? "S" : "N");
                    ctx.addClientEvent("br.com.meldaria.financeiro.alert.mudanca.titulo", eventContent);
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E07108", new ServiceCanceledException());
                }
                newVO.setProperty("LINHADIGITAVEL", null);
                newVO.setProperty("CODIGOBARRA", null);
                newVO.setProperty("NOSSONUM", null);
                newVO.setProperty("EMVPIX", null);
                JapeSession.putProperty("br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta", Boolean.TRUE);
            }
        }
        // From the editing screen, renegotiated titles (old RECDESP 0) cannot be changed when the
        // renegotiated view is on. Titles with NURENEG may not change RECDESP, value or provision.
        if (ehMovFinEdicao &&
                MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados") &&
                oldVO.asBigDecimal("RECDESP") != null &&
                oldVO.asInt("RECDESP") == 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação com títulos renegociados."));
        }
        if (ehMovFinEdicao &&
                oldVO.asInt("NURENEG") != 0 &&
                (modifingFields.isModifing("RECDESP") || modifingFields
                        .isModifing("VLRDESDOB") || modifingFields.isModifing("PROVISAO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02408", new Exception("Títulos Renegociados não podem ter Receita/Despesa ou Provisão ou Valor do Desdobramento alterados."));
        }
        // Checks for manual edits. They are skipped during settlement, central, renegotiation,
        // reversal, title transfer, automatic settlement loading, EDI and budget release removal.
        if (!baixando && !ehCentral && !renegociacao && !ehEstorno &&
                !ehTransferenciaTitulos && !carregandoBaixaAutomatica && !ehEdi &&
                !ehExcLibOrc) {
            if (!tituloBaixado && !ehCompensacao &&
                    modifingFields.isModifing("CODTIPTIT")) {
                FinanceiroUtils.calculaTaxaTipoNegociacao(newVO);
            }
            // With limit approval enabled, changes to discount, fine waiver and interest waiver
            // each add an approval request. Expense titles of financial origin also revalidate
            // goals when a goal-relevant field changes. All requests go to the client in one
            // event.
            boolean usaLiberacaoLimites = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
            if (usaLiberacaoLimites) {
                BigDecimal codUsu = getAuthenticationInfo().getUserID();
                Collection<LiberacaoSolicitada> libs = new ArrayList<>();
                if (modifingFields.isModifing("VLRDESC")) {
                    FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(newVO, codUsu);
                    if (descontoLib != null &&
                            descontoLib.getLiberacaoSolicitada() != null)
                        libs.add(descontoLib.getLiberacaoSolicitada());
                }
                if (modifingFields.isModifing("VLRMULTALIB")) {
                    FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta(newVO, codUsu);
                    if (multaLib != null &&
                            multaLib.getLiberacaoSolicitada() != null)
                        libs.add(multaLib.getLiberacaoSolicitada());
                }
                if (modifingFields.isModifing("VLRJUROLIB")) {
                    FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro(newVO, codUsu);
                    if (juroLib != null &&
                            juroLib.getLiberacaoSolicitada() != null)
                        libs.add(juroLib.getLiberacaoSolicitada());
                }
                if (ehMovFinEdicao && "F".equals(newVO.asString("ORIGEM")) &&
                        modifingFields.isModifing("PROVISAO"))
                    CompromissoHelper.validarAlteracaoProvisao(newVO);
                if (!ehGeracaoNumRemessa &&
                        "F".equals(newVO.asString("ORIGEM")) &&
                        newVO.asInt("RECDESP") == -1 &&
                        modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODCENCUS,CODNAT,CODPROJ,CODPARC,CODVEND,DTNEG,DTVENC,DHMOV,RECDESP,VLRDESDOB,VLRVENDOR"))
                    libs.addAll(validarMetas(modifingFields, newVO, event.getJdbcWrapper()));
                if (!libs.isEmpty())
                    ServiceContext.getCurrent().
                            addClientEvent("br.com.meldaria.mgefin.financeiro.LibLimite", LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libs));
            }
            // Skipped for many routines (PDV web, card, central, installments, cheque return,
            // interest recalculation, slip printing, and others). Stock-origin titles lock core
            // fields, plus partner, title type, nature and cost center when the parameters say so.
            // Payroll-origin titles lock a fixed set of fields.
            if (!isFromPdvWeb.booleanValue() && !ehRecebimentoComCartao && !ehCentral &&
                    !ehParcelamento && !ehDevolucaoCheque && !ehRecalculoJurosMulta && !ehImpressaoBoleto && !ehBaixaDespesaComCheque && !ignorarParametroAlteraFin && !ehCompensacaoDevolucaoCreditoDebito && !ehDocumentoComplementarConferencia && !ehArredondamentoFinanceiro)
                if ("E".equals(newVO.asString("ORIGEM"))) {
                    boolean proibeAltTitNatCtRes = MGECoreParameter.getParameterAsBoolean("mgefin.proibe.alteracao.tipo.titulo.natureza.centro.resultado");
                    StringBuffer buf = new StringBuffer();
                    buf.append("Nos movimentos originados do estoque não é possível alterar os campos:\n");
                    StringBuffer validationFields = new StringBuffer("VLRDESDOB,CODTIPOPER,DTNEG,RECDESP,CODEMP,PROVISAO,CODMOEDA,VLRMOEDA");
                    validationFields.append(proibeAltParcFinEstoque ? ",CODPARC" : "");
                    validationFields.append(proibeAltTitNatCtRes ? ",CODTIPTIT,CODNAT,CODCENCUS" : "");
                    boolean exceptionLauncher = false;
                    boolean fieldsModify = modifingFields.isModifingAny(validationFields
                            .toString());
                    // On a stock title, a change of NUMNOTA also locks unless the old DESDOBDUPL
                    // is "F".
                    if ((!"F".equals(oldVO.asString("DESDOBDUPL")) && oldVO
                            .asInt("NUMNOTA") != newVO.asInt("NUMNOTA")) || fieldsModify) {
                        buf.append(
                                "Valor do Desdobramento, TOP, Data de Negociação,");
                        buf.append("Receita/Despesa, Empresa, ");
                        buf.append(proibeAltParcFinEstoque ? "Parceiro, " : "");
                        buf.append(proibeAltTitNatCtRes ? "Tipo de título, Natureza, Centro de Resultado, " : "");
                        buf.append("Provisão, Cód. e Valor da Moeda");
                        exceptionLauncher = true;
                    }
                    // Entry/exit dates may still change on a CT-e expense imported through the XML
                    // portal.
                    boolean dtEntSaiModify = modifingFields.isModifing("DTENTSAI");
                    DynamicVO topVO = newVO.asDymamicVO("TipoOperacao");
                    boolean isFinCte = isFinanceiroCte(newVO, topVO, event.getJdbcWrapper());
                    if (!isFinCte && dtEntSaiModify) {
                        buf.append(exceptionLauncher ? ", Datas de Entrada e Saída" : "Datas de Entrada e Saída");
                        exceptionLauncher = true;
                    }
                    if (exceptionLauncher) {
                        buf.append(".");
                        throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02409", new PersistenceException(buf
                                .toString()));
                    }
                } else if ("P".equals(newVO.asString("ORIGEM")) &&
                        modifingFields.isModifingAny("NUMNOTA,VLRDESDOB,CODTIPOPER,DTNEG,DTENTSAI,RECDESP,CODEMP,PROVISAO")) {
                    StringBuffer buf = new StringBuffer("Nos movimentos originados da Folha não é possível alterar os campos:");
                    buf.append("Valor do Desdobramento, TOP, Datas de Entrada e Saída, Data de Negociação,");
                    buf.append("Número da Nota, Receita/Despesa, Empresa e Provisão.");
                    throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E02409", new PersistenceException(buf
                            .toString()));
                }
        }
        // Import-process titles edited from the screen cannot change key fields. A receivable also
        // cannot change its due date.
        if (ehMovFinEdicao && (modifingFields.isModifingAny("CODEMP,CODPARC,DTNEG,NUMNOTA,VLRDESDOB,CODTIPOPER,RECDESP") ||
                (oldVO.asBigDecimalOrZero("RECDESP").intValue() == 1 &&
                        modifingFields.isModifing("DTVENC"))) && existeLigacaoImportacao(newVO.asBigDecimal("NUFIN"))) {
            StringBuffer buf = new StringBuffer("Nos movimentos originados do Processo de Importação não é possível alterar os campos:\n");
            buf.append("Valor do Desdobramento, TOP, Data de Negociação, Vencimento, ");
            buf.append("Número da Nota, Receita/Despesa e Empresa.");
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02409", new PersistenceException(buf
                    .toString()));
        }
        if (!baixando)
            RecebimentoComCartaoHelper.validarAlteracaoFinanceiro(newVO, modifingFields);
        if (!baixando && !ehCompensacao && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mgefin.recalcular.taxa.administradora")) {
            BigDecimal cartaoDescAnt = newVO.asBigDecimalOrZero("CARTAODESC");
            FinanceiroUtils.calculaTaxaTipoNegociacao(newVO);
            if (newVO.asBigDecimalOrZero("CARTAODESC").compareTo(BigDecimal.ZERO) == 0 && cartaoDescAnt.compareTo(BigDecimal.ZERO) > 0)
                newVO.setProperty("CARTAODESC", cartaoDescAnt);
        }
        // VLRDESDOB stays editable on a settled title only in the provisional-order case: the
        // order is not otherwise editable, NUFIN is negative, a note exists and the order is not
        // partially invoiced.
        boolean permiteAlterarVlrDesdob = false;
        if (tituloBaixado && !ItemFaturadoHelper.podeAlterarPedidoProvisionado(newVO.asBigDecimal("NUNOTA")) && newVO.asLong("NUFIN") < 0L &&
                !BigDecimalUtil.isEmpty(newVO.asBigDecimal("NUNOTA")) &&
                !ItemFaturadoHelper.pedidoParcFaturado(newVO.asBigDecimal("NUNOTA")))
            permiteAlterarVlrDesdob = true;
        // On settled titles, each listed field is locked. A parameter can release CODTIPTIT, and
        // the provisional case releases VLRDESDOB. VLRVARCAMBIAL is refused only when
        // isValorLiquidoModified is true, so a change from null to 0 with no other value field
        // touched passes.
        if (tituloBaixado && !ehEstorno && !ehTransferenciaTitulos && validarAlteracaoCampos) {
            boolean permiteAlterarTipTitBaixado = MGECoreParameter.getParameterAsBoolean("altera.tipo.titulo.baixados");
            String[] camposNaoAlteraveis = {"CODTIPTIT", "CODCTABCOINT", "VLRDESDOB",
                "DTNEG", "CODEMP", "DTVENC", "CODPARC", "NOSSONUM", "VLRINSS", "DHMOV", "VLRVARCAMBIAL", "VLRVENDOR",
                "VLRIRF", "VLRISS", "VLRDESC", "VLRMULTA", "TIPMULTA", "VLRJURO", "TIPJURO", "DESPCART", "ISSRETIDO",
                "VLRCHEQUE", "IRFRETIDO", "INSSRETIDO", "CARTAODESC",
                "VLRMOEDA", "VLRMOEDABAIXA", "VLRMULTALIB", "VLRJUROLIB", "DTBAIXAPREV", "PROVISAO"};
            for (String campo : camposNaoAlteraveis) {
                if (modifingFields.isModifing(campo) && (
                        !permiteAlterarTipTitBaixado || !"CODTIPTIT".equals(campo)) && (
                        !permiteAlterarVlrDesdob || !"VLRDESDOB".equals(campo)) && (
                        !"VLRVARCAMBIAL".equals(campo) || isValorLiquidoModified(modifingFields)))
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02411", new Exception("O campo \"" + campo + "\" não pode ser alterado em títulos baixados!"));
            }
        }
        FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) event.getVo()).wrapInterface(FinanceiroVO.class);
        boolean baixandoParcialComOutrosImpostosJaCalculados = JapeSession.getPropertyAsBoolean("BaixaHelper.baixa.parcial.com.pendencia", Boolean.FALSE);
        // A change to value, TOP, company or partner recalculates other taxes. The RPA INSS entry
        // is reversed and minimum-value taxes removed before the new tax collection is set.
        if (modifingFields.isModifingAny("VLRDESDOB,CODTIPOPER,CODEMP,CODPARC") && (
                devoCalcularOutrosImpostos() || ("E".equals(finVO.getORIGEM()) && !baixandoParcialComOutrosImpostosJaCalculados))) {
            OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
            RemoveRegistroInssRPA(finVO);
            impHelpper.removerImpostoValorMinimo();
            finVO.setProperty("ImpostoFinanceiro", impHelpper.calcularOutrosImpostos());
        }
        // A new settlement TOP must be returned by the finder for this user. If it exists but is
        // hidden, the message names its latest version; if it does not exist at all, another error
        // reports it missing.
        if (modifingFields.isModifing("CODTIPOPERBAIXA") && !ehEstorno) {
            DynamicVO vo = (DynamicVO) event.getVo();
            BigDecimal topBaixa = (BigDecimal) vo.getProperty("CODTIPOPERBAIXA");
            Collection<DynamicVO> topsVo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {topBaixa }));
            BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            if (topsVo.isEmpty()) {
                NativeSql queTop = new NativeSql(event.getJdbcWrapper());
                queTop.appendSql("SELECT TGFTOP.CODTIPOPER, TGFTOP.DESCROPER ");
                queTop.appendSql("FROM TGFTOP ");
                queTop.appendSql("WHERE TGFTOP.CODTIPOPER = :CODTIPOPER AND ");
                queTop.appendSql("TGFTOP.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = TGFTOP.CODTIPOPER) ");
                queTop.setNamedParameter("CODTIPOPER", topBaixa);
                ResultSet rset = queTop.executeQuery();
                if (rset.next())
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02413", new Exception("Usuário '" + usuarioLogado + "' não pode usar a TOP '" + rset
                            .getBigDecimal("CODTIPOPER") + " - " + rset
                            .getString("DESCROPER") + "'. Verifique as configurações de Restrições/Exceções e as regras da Central de Certificação."));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02412", new Exception("Tipo de operação '" + topBaixa + "' não encontrada."));
            }
            DynamicVO topVo = topsVo.iterator().next();
            vo.setProperty("DHTIPOPERBAIXA", topVo.asTimestamp("DHALTER"));
            if (vo.asInt("CODTIPOPERBAIXA") != 0) {
                RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(vo
                        .asBigDecimal("CODTIPOPER"), vo
                        .asBigDecimal("CODTIPOPERBAIXA"));
                RestricaoTopUtil.validarRestricaoExcecaoFinanceiroBaixa(vo, usuarioLogado);
            }
            modifingFields.setReavaliate(true);
        }
        // A change to any of these fields looks up the TOP version valid on DTNEG again. The
        // restriction check is then rerun, and also applies to the central when its parameter is
        // on.
        if (modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODPARC,CODVEND,CODCENCUS,CODNAT,SERIENOTA")) {
            DynamicVO vo = (DynamicVO) event.getVo();
            Timestamp dhAlterTop = getDHAlterTipoOperacao(vo
                    .asBigDecimal("CODTIPOPER"), vo.asTimestamp("DTNEG"), event
                    .getJdbcWrapper());
            if (dhAlterTop == null)
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02414", new Exception("Tipo de operação '" + vo.getProperty("CODTIPOPER") + "' não encontrada para a data " + vo
                        .asTimestamp("DTNEG")));
            vo.setProperty("DHTIPOPER", dhAlterTop);
            modifingFields.setReavaliate(true);
            boolean validaCentral = MGECoreParameter.getParameterAsBoolean("valida.restricao.excessao.alteracao.financeiro.central");
            if ((!ehCentral || validaCentral) && !renegociacao && vo
                    .asInt("CODTIPOPER") != 0 && !ehEdi)
                RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(vo, (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
        }
        if (newVO.asDouble("VLRDESDOB") < 0.0D)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02415", new IllegalArgumentException("Erro interno: O valor do desdobramento não pode ser negativo."));
        if (newVO.getProperty("DTVENC") == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02416", new Exception("A data de vencimento deve ser informada."));
        newVO.setProperty("DTVENC", TimeUtils.clearTime(newVO.asTimestamp("DTVENC")));
        modifingFields.setReavaliate(true);
        // The credit group check runs only when value or title type changed, outside central,
        // renegotiation, settlement, reversal and automatic loading, and only when CARTA is not
        // among the modified keys.
        if (!ehCentral && !renegociacao && !baixando && !ehEstorno && !carregandoBaixaAutomatica && !modifingFields.containsKey("CARTA") &&
                precisaValidarGrupoLimiteCredito(newVO, modifingFields))
            validarGrupoLimeteDeCredito(newVO, event.getJdbcWrapper());
        // During a manual settlement the bank account must be usable by the user, except for
        // compensation of returns, PIX TEF titles and compensation across accounts. A cash
        // movement is then written, through the card path when RECEBCARTAO is set with no
        // VLRBAIXA.
        if (baixando && !carregandoBaixaAutomatica) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            boolean financeiroTipoPixTEF = ehPixTEF(newVO);
            if (!JapeSession.getPropertyAsBoolean("com.compensacao.devolucao", Boolean.FALSE.booleanValue()) && !financeiroTipoPixTEF &&
                    !JapeSession.getPropertyAsBoolean("compensar.contas.diferentes", Boolean.FALSE)) {
                CaixaHelper.validarContaBancaria(newVO.asBigDecimal("CODCTABCOINT"), codUsuLogado);
            }
            if (newVO.asBoolean("RECEBCARTAO") && newVO
                    .asBigDecimal("VLRBAIXA") == null) {
                RecebimentoComCartaoHelper.gravarMovimentoCaixaRecebimentoCartao(finVO);
            } else {
                CaixaHelper.gravarMovimentoCaixa(
                        newVO.asBigDecimal("NUFIN"),
                        newVO.asBigDecimal("RECDESP"),
                        newVO.asBigDecimal("NUBCO"),
                        "F",
                        newVO.asBigDecimal("VLRBAIXA"), codUsuLogado);
            }
        }
        // Rounding runs after the cash movement has used VLRBAIXA, and only rewrites VLRDESDOB
        // when it changed.
        setValorDesdobramento(newVO, baixando, modifingFields);
        if (!ehEstorno) {
            validarContaExclusivaEmpresa(newVO);
        }
        CalculoValorPresente.calculaValorPresente(newVO, modifingFields);
        DynamicVO topVOPisAndCofis = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] {newVO
                .asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHTIPOPER"), });
        // PIS/COFINS is recalculated when a non-stock title's values or nature change on the
        // editing screen, when NURENEG changes, and when a non-stock title is settled. It is
        // recalculated in every case for financial TOPs that carry both taxes.
        if ((ehMovFinEdicao && modifingFields.isModifingAny("VLRDESDOB,CODNAT,VLRDESC,VLRJURO,VLRMULTA") && !"E".equals(newVO.asString("ORIGEM"))) || modifingFields
                .isModifing("NURENEG") || (baixando &&
                !"E".equals(newVO.asString("ORIGEM"))) || ("I".equals(topVOPisAndCofis
                .asString("TIPMOV")) && topVOPisAndCofis.asBoolean("TEMPIS") &&
                topVOPisAndCofis.asBoolean("TEMCOFINS"))) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
            CalculoPisCofins.calcularImpostos(params);
        }
        if (ehMovFinEdicao && newVO.asInt("CODTIPOPER") != 0 && "F".equals(newVO
                .asString("ORIGEM"))) {
            DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] {newVO
                    .asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHTIPOPER"), });
            if (!"I".equals(topVO.asString("TIPMOV")) && modifingFields
                    .isModifing("CODTIPOPER"))
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02417", new IllegalStateException("A TOP deve ser do tipo Financeiro!"));
            if (modifingFields.isModifingAny("NUMNOTA,CODPARC,SERIENOTA,DESDOBRAMENTO,CODEMP")) {
                validaNumero(newVO, topVO, event.getJdbcWrapper());
            }
        }
        // Without a currency, and outside the civil module and reversal, VLRMOEDABAIXA is zeroed.
        if (newVO.asInt("CODMOEDA") == 0 && !utilizaMGECivil &&
                !ehEstorno) {
            newVO.setProperty("VLRMOEDABAIXA", BigDecimalUtil.ZERO_VALUE);
        }
        if (utilizaMGECivil && ehMovFinEdicao) {
            if (modifingFields.isModifing("CODMOEDA"))
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02418", new IllegalStateException("Utilize Módulo Civil para Troca de Fórmula e Moeda!"));
            if (modifingFields.isModifing("VLRMOEDA"))
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02419", new IllegalStateException("Não é possível alterar o campo Vlr Moeda!Sistema utilizando MGECivil."));
        }
        if (!ehCompensacao) {
            validaCentroResultado(newVO);
            validaNatureza(newVO);
        }
        // A partner change on a stock title is refused when the parameter forbids it, unless
        // VENDAMAIS is "S". The contact is then checked against the new partner.
        if (modifingFields.isModifing("CODPARC")) {
            if (!"S".equals(newVO.asString("VENDAMAIS")) && "E".equals(newVO
                    .asString("ORIGEM")) && MGECoreParameter.getParameterAsBoolean("fin.proibe.alteracao.parceiro.fin.nota"))
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02420", new IllegalArgumentException("Não é possível alterar o parceiro de movimentos originados do estoque."));
            validaContato(newVO);
            modifingFields.setReavaliate(true);
        }
        if (modifingFields.isModifingAny("CODTIPOPER,CHAVECTE,CHAVECTEREF"))
            validaChaveCte(newVO, modifingFields
                    .isModifingAny("CHAVECTEREF"), event
                    .getJdbcWrapper());
        // PDD changes are refused on advances or loans that have a freight settlement of type "C",
        // and on titles whose PDD was already accounted.
        boolean recuperandoCtbzFinanceiroPdd = Boolean.valueOf((String) JapeSessionContext.getProperty("recuperando.ctbz.financeiro.pdd", "false")).booleanValue();
        if (!recuperandoCtbzFinanceiroPdd && modifingFields.isModifing("PDD")) {
            if ("ZZ".equals(StringUtils.getNullAsEmpty(newVO.asString("DESDOBDUPL")))) {
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                Collection<DynamicVO> acertos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'C'", new Object[] {newVO.asBigDecimal("NUFIN")}));
                if (!acertos.isEmpty()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02421", new Exception("Não pode alterar PDD de Adiantamento/Empréstimo."));
                }
            }
            if (FinanceiroUtils.isFinPddContabilizado(newVO
                    .asBigDecimalOrZero("NUFIN"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02422", new Exception("PDD não pode ser alterado. Este título já foi contabilizado."));
            }
        }
        // FDIC lot titles that are not expenses keep their value, partner and due date.
        if (newVO.asBigDecimal("IDLOTEFDIC") != null && newVO.asInt("RECDESP") != -1) {
            if (modifingFields.isModifing("VLRDESDOB"))
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02423", new IllegalStateException("Não é possível alterar o campo VLRDESDOB!Financeiro de lote FDIC."));
            if (modifingFields.isModifing("CODPARC"))
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02424", new IllegalStateException("Não é possível alterar o campo CODPARC!Financeiro de lote FDIC."));
            if (modifingFields.isModifing("DTVENC"))
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02425", new IllegalStateException("Não é possível alterar o campo DTVENC!Financeiro de lote FDIC."));
        }
        // Payroll agreement titles may only have HISTORICO changed, on its own, except during
        // settlement or reversal.
        if ("P".equals(newVO.asString("ORIGEM")) && "CV".equals(newVO
                .asString("DESDOBRAMENTO")) && !baixando && !ehEstorno && (modifingFields
                .size() > 1 || !modifingFields.isModifing("HISTORICO")))
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02426", new MGEModelException("Títulos do tipo Convênio (Origem=Pessoal/Desdobramento=CV) só podem ser alterados pela Rotina de lançamento de Convênios no Módulo Pessoal."));
        validaTipoCheque(newVO);
        if (modifingFields.isModifing("CODTIPTIT")) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            FinanceiroUtils.validaRestricaoTipoTitulo(codUsuLogado, oldVO
                    .asBigDecimal("CODTIPTIT"), newVO
                    .asBigDecimal("CODTIPTIT"));
        }
        if (modifingFields.isModifingAny("CODTIPOPER,DTNEG,CODCIDINICTE,CODCIDFIMCTE")) {
            validarCidadeInicioFimCTe(event.getJdbcWrapper(), newVO);
        }
        if (modifingFields.isModifingAny("OBRACONSTCIVIL,CODOBRA")) {
            validarDadosObra(newVO);
        }
        // For fast-slip titles: a due date or discount change updates the slip, and other value
        // changes remove it. A renegotiated title with RECDESP 0 is also marked as renegotiated.
        if (newVO.asBigDecimal("IDUNICO") != null && !baixando) {
            if (modifingFields.isModifingAny("DTVENC,VLRDESC"))
                BoletoRapidoHelper.atualizarBoleto(newVO.asBigDecimal("NUFIN"));
            else if (modifingFields.isModifingAny("CODPARC,CODEMP,VLRDESDOB,CODCTABCOINT,CODMOEDA,VLRDESC"))
                BoletoRapidoHelper.removerBolUpdValores(event.getJdbcWrapper(), newVO);
            if (renegociacao && newVO.asInt("RECDESP") == 0)
                BoletoRapidoHelper.atualizaBoletoRenegociado(event.getJdbcWrapper(), newVO);
        }
        // When the account changes, the monitoring flag is recomputed: "S" for receivables on a
        // TGFCRAF account, "N" otherwise.
        if (modifingFields.isModifing("CODCTABCOINT") && newVO
                .getProperty("MONIOCOREM") != null) {
            BigDecimal contaMonitorada = NativeSql.getBigDecimal("COUNT(1)", "TGFCRAF", "CODCTABCOINT=?", new Object[] {newVO.asBigDecimal("CODCTABCOINT")});
            newVO.setProperty("MONIOCOREM", (contaMonitorada.intValue() > 0 && newVO
                    .asInt("RECDESP") > 0) ? "S" : "N");
        }
        // With cheque tracking, a CODBARRA change on a tracked cheque records an exclusion when
        // cheque rows exist. A NOSSONUM change records an exclusion and drops the tracking link.
        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            if (modifingFields.isModifing("CODBARRA") && newVO
                    .asBoolean("CHEQUERASTREADO_CMC7")) {
                Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Cheque", "this.NUFIN = ?", new Object[] {newVO.asBigDecimal("NUFIN")}));
                if (!vos.isEmpty()) {
                    RastreabilidadeChequeUtil.registrarExclusao(newVO);
                }
            } else if (modifingFields.isModifing("NOSSONUM") && newVO
                    .asBoolean("CHEQUERASTREADO_CMC7")) {
                RastreabilidadeChequeUtil.registrarExclusao(newVO);
                modifingFields.setReavaliate(true);
                newVO.setProperty("CHEQUERASTREADO_CMC7", null);
                newVO.setProperty("NUCHQ", null);
            }
            // A Base64-encoded CMC7 XML in the session supplies the cheque date and value as
            // transient properties before the cheque is registered.
            String cmc7 = JapeSession.getPropertyAsString("br.com.meldaria.mgefin.alterando.CMC7.movfin");
            if (cmc7 != null) {
                cmc7 = new String(Base64Impl.decode(cmc7));
                Document cmc7Document = XMLUtils.buildDocumentFromString(cmc7);
                Element dadosCmc7Elem = cmc7Document.getRootElement();
                modifingFields.setReavaliate(true);
                newVO.setAceptTransientProperties(true);
                newVO.setProperty("DTCHEQUE_CMC7", XMLUtils.getAttributeAsTimestamp(dadosCmc7Elem, "DTCHEQUE_CMC7"));
                newVO.setProperty("VLRCHEQUE_CMC7", XMLUtils.getAttributeAsBigDecimalOrZero(dadosCmc7Elem, "VLRCHEQUE_CMC7"));
                RastreabilidadeChequeUtil.registrarCheque(newVO);
            }
        }
        if (modifingFields.isModifing("CONTA_CMC7")) {
            String conta = StringUtils.getNullAsEmpty(newVO.asString("CONTA_CMC7"));
            BigDecimal codBanco = newVO.asBigDecimal("CODBCO_CMC7");
            if (!"".equals(conta) && codBanco != null)
                newVO.setProperty("CONTA_CMC7", StringUtils.stringZero(FinanceiroUtils.getStrConta(conta, FinanceiroUtils.getPosCtaCmc7(codBanco)), 10));
        }
        // The pre-update ICMS base and value are kept for the freight apportionment that
        // afterUpdate may run.
        boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
        if (isRatICMSFretCTE) {
            IcmsFrete icmsFrete = new IcmsFrete(oldVO.asBigDecimal("BASEICMS"), oldVO.asBigDecimal("VLRICMS"));
            JapeSession.putProperty("icms.frete.antes.atualizacao", icmsFrete);
        }
        // The editing screen validates entry/exit dates. Elsewhere DTENTSAI defaults to DTNEG only
        // when the budget date parameter is on.
        if (ehMovFinEdicao) {
            validaDataEntradaSaida(newVO);
        } else if ((newVO.getProperty("DTENTSAI") == null) && MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
            newVO.setProperty("DTENTSAI", newVO.getProperty("DTNEG"));
        }
        // Grouped-slip handling applies only to manual edits.
        if (!baixando && !renegociacao && !ehEstorno && !ehRecebimentoComCartao && !ehCompensacaoDevolucaoCreditoDebito && !ehCompensacao && !ehEdi) {
            tratarAlteracoesBoleto(event);
        }
        validarAntecipacao(newVO);
        if (ehEstorno) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
            CalculoPisCofins.excluirImpostos(params);
        }
        // Changing the TOP of a settled, non-provisional title from the editing screen needs the
        // permitting parameter.
        if (ehMovFinEdicao && !alteraTopTituloBaixado && tituloBaixado && "N".equals(oldVO.asString("PROVISAO")) && modifingFields.isModifing("CODTIPOPER")) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06818", new IllegalStateException("Não é permitido alterar a TOP de um titulo já baixado. Em caso de dúvidas contate o administrador do sistema! "));
        }
        // The context flag makes afterUpdate recalculate freight proportions for this value
        // change.
        if (modifingFields.isModifing("VLRDESDOB")) {
            if (!baixando) {
                GestaoVerbaHelper.validarVinculoDestinacao(newVO.asBigDecimal("NUFIN"), "msgErrAlterarValorDestinacaoDespesa");
            }
            JapeSessionContext.putProperty("alteracao.vlrdesdob", Boolean.TRUE);
        }
        // Advance and loan titles edited from the financial movement screen lock these fields
        // unless a parameter allows it. Only the first changed field in this order is reported.
        if (!chamadoPeloAdiantamento && DesdobDuplicata.ADIANTAMENTO_EMPRESTIMO.equals(DesdobDuplicata.fromString(oldVO
                .asString("DESDOBDUPL"))) && chamadoPelaMovFinanceira && !permiteAlterarAdEmp) {
            if (modifingFields.isModifing("VLRDESDOB")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06819", new IllegalStateException("Valor Desdobramento não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODTIPOPER")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06820", new IllegalStateException("TOP não pode ser alterada p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("DTNEG")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06821", new IllegalStateException("Dt.Negociação não pode ser alterada p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("RECDESP")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06822", new IllegalStateException("Campo Receita/Despesa não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("PROVISAO")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06823", new IllegalStateException("Campo Provisão não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("DESDOBDUPL")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06824", new IllegalStateException("Campo Desdob.Duplicata não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODVEICULO")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06825", new IllegalStateException("Cód.Veículo não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("NUMDUPL")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06826", new IllegalStateException("Número Duplicata não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODPARC")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06827", new IllegalStateException("Parceiro não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODCENCUS")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06828", new IllegalStateException("C.Resultado não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODNAT")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06829", new IllegalStateException("Natureza não pode ser alterada p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODPROJ")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06830", new IllegalStateException("Projeto não pode ser alterado p/Adiantamento/Empréstimo."));
            }
        }
        // Same TEF partner substitution as on insert.
        if (ehRecebimentoComCartao && usaParcAdmFin &&
                newVO.asBigDecimal("CODTIPTIT") != null) {
            BigDecimal codParcTef = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODPARCTEF", "TGFTIT", "CODTIPTIT = ?", new Object[] {newVO
                        .asBigDecimal("CODTIPTIT") }));
            if (codParcTef.compareTo(BigDecimal.ZERO) > 0) {
                newVO.setProperty("CODPARC", codParcTef);
            }
        }
        log((DynamicVO) event.getVo(), "FinanceiroListener.beforeUpdate.fim: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        if (modifingFields.isModifing("CODTIPTIT")) {
            tratarTipoTituloF525(newVO);
        }
        // Outside settlement, reversal and compensation flows, an authorized expense whose due
        // date or net value changes needs a new authorization.
        if (!baixando && !ehEstorno && !ehCompensacaoDevolucaoCreditoDebito) {
            if (!ehCompensacao) {
                validaSolicitaLiberacaoNovaAutorizacao(newVO, modifingFields);
            }
        }
        // A title with a PIX code cannot change its account unless the old account has slip type
        // "R" and API type "B".
        if (oldConta != null &&
                (!"R".equals(oldConta.asString("TIPOBOLETO")) || !"B".equals(oldConta.asString("TIPOAPIBOLETO"))) &&
                StringUtils.isNotEmpty(newVO.asString("EMVPIX")) && modifingFields.isModifingAny("CODCTABCOINT")) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07293", new PersistenceException("Há uma cobrança Pix vinculada ao título [" + newVO
                    .asBigDecimal("NUFIN") + "] e, por isso, a Conta não pode ser alterada. Caso haja necessidade, este título deve ser renegociado."));
        }
        if (newVO.containsProperty("DTREFERENCIA")) {
            Timestamp dtRef = newVO.asTimestamp("DTREFERENCIA");
            boolean paramPermEdicaoDtRef = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.edicao.periodo.ref");
            if (dtRef != null && !paramPermEdicaoDtRef) {
                newVO.setProperty("DTREFERENCIA", new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())));
            }
        }
        // Changing RECDESP of an allocation-linked title goes through the allocation restriction.
        if (BigDecimalUtil.getValueOrZero(newVO.asBigDecimal("NUVERBA")).compareTo(BigDecimal.ZERO) > 0 && modifingFields.isModifing("RECDESP")) {
            GestaoVerbaHelper.restringirAlterarFinanceiro(newVO.asBigDecimal("NUVERBA"));
        }
    }

    /**
     * Example: an authorized expense whose VLRDESC changes has each TGFFIN release with event 24
     * reset (DHLIB null, VLRLIBERADO 0), and AUTORIZADO becomes "N".
     */
    private void validaSolicitaLiberacaoNovaAutorizacao(DynamicVO finVO, ModifingFields modifingFields) throws Exception {
        if ("S".equals(finVO.asString("AUTORIZADO")) && finVO.asInt("RECDESP") == -1 && (modifingFields.isModifing("DTVENC") || isValorLiquidoModified(modifingFields))) {
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND EVENTO = 24", new Object[]{finVO.asBigDecimal("NUFIN")});
            Collection<PersistentLocalEntity> liberacoesEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

            for (PersistentLocalEntity entity : liberacoesEntity) {
                DynamicVO liberacaoVO = (DynamicVO) entity.getValueObject();
                liberacaoVO.setProperty("DHLIB", null);
                liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
                entity.setValueObject((EntityVO) liberacaoVO);
            }

            finVO.setProperty("AUTORIZADO", "N");
        }
    }

    /**
     * VLRVARCAMBIAL counts only when its value really differs with null read as zero. Otherwise
     * any change flag on the listed value fields counts. For example, VLRVARCAMBIAL going from
     * null to 0 alone gives false.
     */
    private boolean isValorLiquidoModified(ModifingFields modifingFields) {
        if (modifingFields.isModifing("VLRVARCAMBIAL") && BigDecimalUtil.getValueOrZero((BigDecimal) modifingFields.getNewValue("VLRVARCAMBIAL")).compareTo(BigDecimalUtil.getValueOrZero((BigDecimal) modifingFields.getOldValue("VLRVARCAMBIAL"))) != 0) {
            return true;
        } else {
            return modifingFields.isModifingAny("VLRDESDOB,VLRMULTA,VLRJURO,VLRVENDOR,VLRDESC,DESPCART,VLRIRF,VLRISS,VLRINSS,CARTAODESC,VLRMULTANEGOC,VLRJURONEGOC,VLRMULTALIB,VLRJUROLIB");
        }
    }

    /**
     * The installment marker in the element name disables the check and is cleared, so it affects
     * one call only. On insert (null fields) the check is needed; on update it is needed only when
     * VLRDESDOB or CODTIPTIT changed.
     */
    private boolean precisaValidarGrupoLimiteCredito(DynamicVO finVO, ModifingFields modifingFields) {
        if(finVO.getElementName() != null && finVO.getElementName().contains("PARCELAMENTO_JUROS_MULTA_NAO_EMBUTIDOS")){
            finVO.setElementName(null);
            return false;
        }

        return modifingFields == null || modifingFields.isModifingAny("VLRDESDOB,CODTIPTIT");
    }

    /**
     * Turns a reduction of the net value into ABATIMENTO for titles already sent in an entry
     * remittance, and shrinks or clears ABATIMENTO when the value rises. The net value is
     * VLRDESDOB minus VLRDESC, or VLRDESDOB alone when the account monitors the discount. It reads
     * the TGFRAF history to learn what was already sent, and records which unsent log rows
     * limparTGFRAF must delete after the update.
     */
    private void tratarAbatimento(PersistenceEvent event) throws Exception {
        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields == null || modifingFields.isModifingAny("VLRDESDOB,VLRDESC")) {
            DynamicVO finVO = (DynamicVO) event.getVo();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // When the account monitors VLRDESC (TGFCRAF joined with TGFOAF), discount changes are
            // reported on their own. The discount is not subtracted, and a discount-only change
            // returns early.
            boolean monitorandoDesconto = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF C, TGFOAF O", "C.NUCRAF = O.NUCRAF AND C.CODCTABCOINT = ? AND NOMECAMPO='VLRDESC'", new Object[]{finVO.asBigDecimal("CODCTABCOINT")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            BigDecimal oldVlrDesdob = modifingFields.isModifing("VLRDESDOB") ? (BigDecimal) modifingFields.getOldValue("VLRDESDOB") : finVO.asBigDecimal("VLRDESDOB");
            BigDecimal newVlrDesdob = modifingFields.isModifing("VLRDESDOB") ? (BigDecimal) modifingFields.getNewValue("VLRDESDOB") : finVO.asBigDecimal("VLRDESDOB");
            if (!monitorandoDesconto) {
                oldVlrDesdob = oldVlrDesdob.subtract(modifingFields.isModifing("VLRDESC") ? (BigDecimal) modifingFields.getOldValue("VLRDESC") : finVO.asBigDecimal("VLRDESC"));
                newVlrDesdob = newVlrDesdob.subtract(modifingFields.isModifing("VLRDESC") ? (BigDecimal) modifingFields.getNewValue("VLRDESC") : finVO.asBigDecimal("VLRDESC"));
            } else if (modifingFields.isModifing("VLRDESC") && !modifingFields.isModifing("VLRDESDOB")) {
                return;
            }

            // Example: value 1000 with discount 0 lowered to 900 gives oldMinusNew 100, a
            // reduction. Raising it back gives -100.
            BigDecimal oldMinusNew = oldVlrDesdob.subtract(newVlrDesdob);
            boolean limparRAFAbatimento = false;
            boolean limparRAFAbatimentoCan = false;
            // True when an ABATIMENTOCAN row was sent after the last sent ABATIMENTO row.
            boolean ultimoEnvioFoiDeAbatimentoCan = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTOCAN' AND NUREMESSA IS NOT NULL AND SEQUENCIA > (SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE NUREMESSA IS NOT NULL AND CAMPO='ABATIMENTO' AND NUFIN=?)", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            // True when the latest ABATIMENTOCAN row has not been sent yet.
            boolean temAbatimentoCanPendente = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTOCAN' AND NUREMESSA IS NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTOCAN' AND NUFIN=?)", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            // True when the latest ABATIMENTO row has been sent.
            boolean enviouAbatimento = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUFIN=?)", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            if (oldMinusNew.compareTo(BigDecimal.ZERO) > 0) {
                // A reduction becomes an abatement only after an entry row (TIPO "E") went out in
                // a remittance. Before that it changes nothing here.
                boolean remessaEntradaEnviada = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND TIPO='E' AND NUREMESSA IS NOT NULL", new Object[]{finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
                if (remessaEntradaEnviada) {
                    if (ultimoEnvioFoiDeAbatimentoCan && !enviouAbatimento) {
                        finVO.setProperty("ABATIMENTO", finVO.asBigDecimalOrZero("ABATIMENTO").add(BigDecimalUtil.getRounded(oldMinusNew, 2)));
                    } else if (enviouAbatimento && finVO.getProperty("ABATIMENTO") != null) {
                        // A sent abatement is replaced: the old amount becomes the cancellation.
                        // For example, ABATIMENTO 50 already sent plus a further 30 reduction
                        // gives ABATIMENTOCAN 50 and ABATIMENTO 80.
                        finVO.setProperty("ABATIMENTOCAN", finVO.asBigDecimal("ABATIMENTO"));
                        finVO.setProperty("ABATIMENTO", finVO.asBigDecimalOrZero("ABATIMENTO").add(BigDecimalUtil.getRounded(oldMinusNew, 2)));
                    } else {
                        BigDecimal novoAbatimento = finVO.asBigDecimalOrZero("ABATIMENTO").add(BigDecimalUtil.getRounded(oldMinusNew, 2));
                        // When the new abatement equals a pending cancellation, the two cancel
                        // out. Both unsent rows are marked for removal, ABATIMENTO returns to the
                        // last sent value and ABATIMENTOCAN is emptied.
                        if (temAbatimentoCanPendente && novoAbatimento.compareTo(finVO.asBigDecimalOrZero("ABATIMENTOCAN")) == 0) {
                            limparRAFAbatimentoCan = true;
                            limparRAFAbatimento = true;
                            String strVlrUltimoAbatimentoEnviado = (String) NativeSql.getColumnValue("VALORENVIADO", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND NUFIN=? )", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper());
                            if (strVlrUltimoAbatimentoEnviado != null) {
                                BigDecimal vlrUltimoAbatimentoEnviado = new BigDecimal(strVlrUltimoAbatimentoEnviado);
                                finVO.setProperty("ABATIMENTO", vlrUltimoAbatimentoEnviado);
                            }

                            finVO.setProperty("ABATIMENTOCAN", null);
                        } else {
                            finVO.setProperty("ABATIMENTO", novoAbatimento);
                        }
                    }
                }
            } else if (finVO.getProperty("ABATIMENTO") != null && finVO.asBigDecimal("ABATIMENTO").compareTo(BigDecimal.ZERO) != 0) {
                // The value went up or stayed the same on a title with an abatement, so the
                // increase is taken off it. For example, ABATIMENTO 80 and a 30 increase gives 50.
                // With nothing sent, an increase larger than the abatement is refused.
                BigDecimal abatimentoMenosEstorno = BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("ABATIMENTO").subtract(oldMinusNew.abs()), 2);
                if (enviouAbatimento) {
                    finVO.setProperty("ABATIMENTOCAN", finVO.asBigDecimalOrZero("ABATIMENTO"));
                    if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) == 0) {
                        finVO.setProperty("ABATIMENTO", (Object) null);
                        limparRAFAbatimento = true;
                    } else {
                        finVO.setProperty("ABATIMENTO", abatimentoMenosEstorno);
                    }
                } else if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) < 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02427", new Exception("Não é possível aumentar o valor do título"));
                } else if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) == 0) {
                    finVO.setProperty("ABATIMENTO", (Object) null);
                    limparRAFAbatimento = true;
                } else {
                    // If the reduced abatement equals the last sent value, the unsent change is
                    // dropped, together with any pending cancellation.
                    finVO.setProperty("ABATIMENTO", abatimentoMenosEstorno);
                    String strVlrUltimoAbatimentoEnviado = (String) NativeSql.getColumnValue("VALORENVIADO", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND NUFIN=? )", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper());
                    if (strVlrUltimoAbatimentoEnviado != null) {
                        BigDecimal vlrUltimoAbatimentoEnviado = new BigDecimal(strVlrUltimoAbatimentoEnviado);
                        if (vlrUltimoAbatimentoEnviado.compareTo(abatimentoMenosEstorno) == 0) {
                            limparRAFAbatimento = true;
                            if (temAbatimentoCanPendente) {
                                limparRAFAbatimentoCan = true;
                                finVO.setProperty("ABATIMENTOCAN", null);
                            }
                        }
                    }
                }
            }

            // Both flags are stored even when false, so limparTGFRAF acts on this update's
            // decision only.
            JapeSession.putProperty("limpar.tgfraf.abatimento", limparRAFAbatimento);
            JapeSession.putProperty("limpar.tgfraf.abatimento.cancelado", limparRAFAbatimentoCan);
            modifingFields.setReavaliate(true);
        }
    }

    /**
     * True only for expense titles with a CT-e key whose TOP model is 57 and whose NUFIN exists in
     * the XML import portal. Models 67 and 63 do not count here.
     */
    private boolean isFinanceiroCte(DynamicVO financeiroVO, DynamicVO topVO, JdbcWrapper jdbc) throws Exception {
        boolean isFinCte = false;
        String chaveCTE = financeiroVO.asString("CHAVECTE");
        boolean finDesp = financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == -1;
        if (StringUtils.isNotEmpty(chaveCTE) && finDesp && topVO != null) {

            boolean modDocCte = topVO.asBigDecimalOrZero("CODMODDOC").intValue() == 57;
            boolean existeNoPortal = FinanceiroUtils.existeRegistroPortalImportacaoXML(jdbc, financeiroVO.asBigDecimal("NUFIN"));
            return modDocCte && existeNoPortal;
        }

        return isFinCte;
    }

    /**
     * Returns the approval requests for goal budgets of expense titles of financial origin, and an
     * empty list when reevaluation is off or a compensation settlement runs. On insert it returns
     * early if the TOP has no goal setup. On a goal-relevant update, an existing approval that was
     * approved, rejected or is in progress blocks the change.
     */
    private Collection<LiberacaoSolicitada> validarMetas(ModifingFields modifingFields, DynamicVO finVO, JdbcWrapper jdbcWrapper) throws Exception {
        Collection<LiberacaoSolicitada> liberacoes = new ArrayList();
        boolean reavaliarMetas = JapeSession.getPropertyAsBoolean("mov.financeiro.reavaliar.liberacao.metas", Boolean.TRUE);
        boolean compensacaoFinanceira = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.baixando.financeiro.compensacao", Boolean.FALSE);
        if (reavaliarMetas && !compensacaoFinanceira) {
            if ("F".equals(finVO.asString("ORIGEM")) && finVO.asInt("RECDESP") == -1 && Metas.temMetas()) {
                if (modifingFields == null || !modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODCENCUS,CODNAT,CODPROJ,CODPARC,CODVEND,DTNEG,DTVENC,DHMOV,RECDESP,VLRDESDOB,VLRVENDOR")) {
                    NativeSql sql = new NativeSql(jdbcWrapper);
                    sql.loadSql(Metas.class, "Metas_queTGMTME.sql");
                    sql.setNamedParameter("CODTIPOPER", finVO.asBigDecimal("CODTIPOPER"));
                    ResultSet rset = sql.executeQuery();
                    if (!rset.next()) {
                        return liberacoes;
                    }
                } else {
                    Metas.StatusAprovacao resultAprovacao = Metas.getStatusAprovacao(finVO.asBigDecimal("NUFIN"), "F");
                    String status = resultAprovacao.statusAprovacao;
                    String nomeLiberador = resultAprovacao.nomeLiberador;
                    if ("A".equals(status)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02428", new IllegalStateException("Solicitação de liberação de Orçamento já foi aprovada.título não pode ser alterado."));
                    }

                    if ("R".equals(status)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02429", new IllegalStateException(String.format("Solicitação de liberação de Orçamento foi reprovada por %s.", nomeLiberador)));
                    }

                    if ("E".equals(status)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02430", new IllegalStateException(String.format("Solicitação de liberação de Orçamento está em andamento, financeiro não pode ser alterado.Aguardando: %s", nomeLiberador)));
                    }
                }

                // A value parked in VLRALIBERAR is moved back into VLRDESDOB before validation.
                // For example, VLRALIBERAR 500 with VLRDESDOB 0 becomes VLRDESDOB 500 and
                // VLRALIBERAR 0.
                if (finVO.asDouble("VLRALIBERAR") != 0.0 && finVO.asDouble("VLRDESDOB") == 0.0) {
                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRALIBERAR"));
                    finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
                }

                FinanceiroUtils.ResultadoValidacaoMetas validacaoMetas = FinanceiroUtils.validarMetas(finVO, true);
                liberacoes.addAll(validacaoMetas.getLiberacoes());
                // With requests pending, update fields are marked for reevaluation. With none, a
                // leftover VLRALIBERAR is zeroed once VLRDESDOB holds a value.
                if (!liberacoes.isEmpty()) {
                    if (modifingFields != null) {
                        modifingFields.setReavaliate(true);
                    }
                } else if (finVO.asDouble("VLRALIBERAR") != 0.0 && finVO.asDouble("VLRDESDOB") != 0.0) {
                    finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
                }
            }

            return liberacoes;
        } else {
            return liberacoes;
        }
    }

    private boolean existeLigacaoImportacao(BigDecimal nuFin) throws Exception {
        Collection<DynamicVO> finanComercioExtVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("FinanComercioExterior", "this.NUFIN = ?", nuFin));
        if (!finanComercioExtVOs.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An exclusive account that belongs to a company may only be used by that company. During
     * settlement with account substitution, CODEMPBAIXA is compared instead of CODEMP. A null
     * company field passes.
     */
    private void validarContaExclusivaEmpresa(DynamicVO financeiroVO) throws Exception {
        if (financeiroVO.asInt("CODCTABCOINT") == 0) {
            return;
        }
        DynamicVO contaBancariaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                .findEntityByPrimaryKeyAsVO("ContaBancaria", financeiroVO.asBigDecimal("CODCTABCOINT"));
        if (contaBancariaVO.asBigDecimal("CODEMP") != null) {
            boolean baixando = (Boolean)JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE);
            boolean paramSubstContaBaixa = (Boolean) MGECoreParameter.getParameter("fin.substitui.conta.bancaria");

            if (contaBancariaVO.asBoolean("EXCLUSIVA")) {
                String nameProperty = baixando && paramSubstContaBaixa ? "CODEMPBAIXA" : "CODEMP";
                if (financeiroVO.getProperty(nameProperty) != null &&
                        financeiroVO.asInt(nameProperty) != contaBancariaVO.asInt("CODEMP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02431", new Exception("Conta Bancária '" + contaBancariaVO.asInt("CODCTABCOINT") + "' exclusiva da empresa " + contaBancariaVO.asBigDecimal("CODEMP")));
                }
            }
        }
    }

    /**
     * Undoes a cheque return when its receivable title is deleted. Titles that the helper flags as
     * coming from a return need the DevCheque permission in the session. For the first return row
     * it removes the return, unsettles and deletes the expense, and restores the original title's
     * type while clearing its NUDEV. If the expense was settled in an unreconciled bank movement,
     * it then removes a related receivable or the movement itself.
     */
    private void cancelarDevolucaoCheque(DynamicVO financeiroVO) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        if (FinanceiroHelper.validarExclusaoDevolucaoCheque(financeiroVO.asBigDecimal("NUFIN"))&&
				! "S".equals((String) JapeSession.getRequiredProperty("Financeiro.podeExcluir.DevCheque"))
        ) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02432", new MGEModelException("Este lançamento tem origem em devolução de cheque e não pode ser excluído por esta opção!"));
        }
        FinderWrapper finderTGFMDC = new FinderWrapper("DevolucaoCheque", "this.NUFINREC = ?",
                financeiroVO.asBigDecimal("NUFIN"));

        Collection<DynamicVO> devolucoesCheques = entityFacade.findByDynamicFinderAsVO(finderTGFMDC);

        if (!devolucoesCheques.isEmpty()) {
            Iterator<DynamicVO> it = devolucoesCheques.iterator();
            DynamicVO devolucaoChequeVO = it.next();

            entityFacade.removeByCriteria(finderTGFMDC);

            FinderWrapper finderPesqTGFMBC = new FinderWrapper("Financeiro",
                    "this.NUFIN = ? and MovimentoBancario->CONCILIADO = ?",
                    new Object[] { devolucaoChequeVO.asBigDecimal("NUFINDESP"), "N" });

            Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO(finderPesqTGFMBC);

            BigDecimal nuBco = null;

            // nuBco stays zero when the expense's bank movement is reconciled or missing, and the
            // method then ends after restoring the original title.
            if (financeiros.isEmpty()) {
                nuBco = BigDecimal.ZERO;
            } else {
                nuBco = ((DynamicVO) financeiros.iterator().next()).asBigDecimal("NUBCO");
            }

            PersistentLocalEntity finDespEntity = entityFacade.findEntityByPrimaryKey("Financeiro",
                    devolucaoChequeVO.asBigDecimal("NUFINDESP"));

            DynamicVO finDespVO = (DynamicVO) finDespEntity.getValueObject();
            finDespVO.setProperty("NUBCO", null);
            finDespVO.setProperty("DHBAIXA", null);
            finDespVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
            finDespVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
            // The settlement TOP code is zeroed and its date set to a fixed timestamp before the
            // expense is deleted.
            finDespVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998"));
            finDespEntity.setValueObject((EntityVO) finDespVO);

            deleteFinanceiro(devolucaoChequeVO.asBigDecimal("NUFINDESP"));

            PersistentLocalEntity finOrigEntity = entityFacade.findEntityByPrimaryKey("Financeiro",
                    devolucaoChequeVO.asBigDecimal("NUFINORIG"));

            DynamicVO finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
            finOrigVO.setProperty("NUDEV", null);
            finOrigVO.setProperty("CODTIPTIT", devolucaoChequeVO.asBigDecimal("CODTIPTIT"));
            finOrigEntity.setValueObject((EntityVO) finOrigVO);

            if (nuBco.intValue() == 0) {
                return;
            }

            // Takes a NUFIN settled in the same bank movement. A positive one points to another
            // return, whose receivable is deleted; otherwise the movement itself is removed.
            BigDecimal nufinBaixadoMesmoNUBCO = NativeSql.getBigDecimal("NUFIN", "TGFFIN", "NUBCO = ?",
                    nuBco);

            if (BigDecimalUtil.getValueOrZero(nufinBaixadoMesmoNUBCO).intValue() > 0) {

                finderTGFMDC = new FinderWrapper("DevolucaoCheque", "this.NUFINDESP = ?",
                        nufinBaixadoMesmoNUBCO);

                Collection<DynamicVO> devolucoesChequesMultipla = entityFacade
                        .findByDynamicFinderAsVO(finderTGFMDC);

                if (!devolucoesChequesMultipla.isEmpty()) {
                    Iterator<DynamicVO> itM = devolucoesChequesMultipla.iterator();
                    DynamicVO devolucaoChequeVOMultipla = itM.next();

                    deleteFinanceiro(devolucaoChequeVOMultipla.asBigDecimal("NUFINREC"));
                }
            } else {
                deleteMovimentoBancario(nuBco);
            }
        }
    }

    /**
     * Removes through the entity; a title that no longer exists is ignored.
     */
    private void deleteFinanceiro(BigDecimal nuFin) throws Exception {
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity finEntity = entityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
            finEntity.remove();
        } catch (FinderException e) {
            // registro inexistente: nada a remover
        }
    }

    /**
     * Removes the bank movement through its entity; a missing one is ignored.
     */
    private void deleteMovimentoBancario(BigDecimal nuBco) throws Exception {
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity mbcEntity = entityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[] { nuBco });
            mbcEntity.remove();
        } catch (FinderException e) {
            // registro inexistente: nada a remover
        }
    }

    /**
     * The context value is a string. "true" in any letter case enables the calculation, any other
     * value disables it, and a missing value enables it.
     */
    private boolean devoCalcularOutrosImpostos() {
        return Boolean.valueOf((String) JapeSessionContext.getProperty("calcular.outros.impostos", "true"));
    }

    /**
     * Collects every TGFFRP transfer in which the title is receivable, expense or origin. It
     * removes each Repasse by its four-part key, skipping missing ones, then removes each distinct
     * non-zero receivable and expense title. The map keys merge titles that appear in several
     * rows.
     */
    private void excluirBPOs(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT NUFINREC, NUFINDESP, NUFINORIG, NUCND");
            sql.appendSql(" FROM TGFFRP");
            sql.appendSql(" WHERE NUFINREC = :NUFIN");
            sql.appendSql(" OR NUFINDESP = :NUFIN");
            sql.appendSql(" OR NUFINORIG = :NUFIN");
            sql.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));

            ResultSet rset = sql.executeQuery();

            Map finToRemove = new HashMap();

            Collection repasseToRemove = new ArrayList();

            while (rset.next()) {
                finToRemove.put(rset.getBigDecimal("NUFINREC"), null);
                finToRemove.put(rset.getBigDecimal("NUFINDESP"), null);
                repasseToRemove.add(new Object[] { rset.getBigDecimal("NUFINORIG"), rset.getBigDecimal("NUFINREC"),
                        rset.getBigDecimal("NUFINDESP"), rset.getBigDecimal("NUCND") });
            }

            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

            for (Iterator ite = repasseToRemove.iterator(); ite.hasNext();) {
                try {
                    PersistentLocalEntity repasseEntity = dwfEntity.findEntityByPrimaryKey("Repasse", (Object[]) ite.next());
                    repasseEntity.remove();
                } catch (FinderException e) {
                    // repasse inexistente: nada a remover
                }
            }

            for (Iterator ite = finToRemove.keySet().iterator(); ite.hasNext();) {
                BigDecimal nuFin = (BigDecimal) ite.next();
                if (nuFin.intValue() != 0) {
                    PersistentLocalEntity finEntity = dwfEntity.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
                    finEntity.remove();
                }
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * When the title belongs to a partner apportionment, a receivable is refused. For an expense,
     * none of the apportionment's receivables may be settled, and all of them are then removed.
     * Only the first row is used to find NURATEIO.
     */
    private void excluirRateioParceiro(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        Collection rateiosParceiro = entityFacade.findByDynamicFinder(
                new FinderWrapper("RateiosParceiro", "this.NUFIN = ?",
                        new Object[] { financeiroVO.asBigDecimal("NUFIN") }));

        if (!rateiosParceiro.isEmpty()) {
            if (financeiroVO.asBigDecimal("RECDESP").intValue() == 1) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02434", new MGEModelException("Este laçamento pertence a um Rateio de Valor por Parceiros."
						+ "Não pode ser excluído nesta tela!"));
            }

            DynamicVO rateioParceiro = (DynamicVO) rateiosParceiro.iterator().next();

            if (temTitulosBaixados(rateioParceiro.asBigDecimal("NURATEIO"), jdbc)) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02433", new MGEModelException("Existe lançamento (rateio por parceiros) já baixado."
						+ "Não pode ser excluído!"));
            }

            FinderWrapper delFinRateio = new FinderWrapper("Financeiro",
                    "this.NUFIN IN(SELECT NUFIN FROM TGFRAP WHERE NURATEIO = ? AND RECDESP = 1)",
                    new Object[] { rateioParceiro.asBigDecimal("NURATEIO") });

            entityFacade.removeByCriteria(delFinRateio);

        }
    }

    private AuthenticationInfo getAuthenticationInfo() throws Exception {
        return ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo"));
    }

    /**
     * Returns the DHALTER of the TOP version in force on the date, the latest one whose date part
     * is on or before it. A null date means now, and null is returned when no version exists by
     * then. For example, versions on the 1st and 20th and a title dated the 10th yield the 1st.
     */
    private Timestamp getDHAlterTipoOperacao(BigDecimal codTop, Timestamp dataContexto, JdbcWrapper jdbc)
            throws Exception {

        if (dataContexto == null) {
            dataContexto = TimeUtils.getNow();
        }

        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT TP.DHALTER FROM TGFTOP TP WHERE TP.CODTIPOPER = :CODTIPOPER AND");
        sql.appendSql("  TP.DHALTER = ");
        sql.appendSql("  ( ");
        sql.appendSql("    SELECT MAX(TP2.DHALTER) ");
        sql.appendSql("    \tFROM TGFTOP TP2 ");
        sql.appendSql("    \tWHERE ");
        sql.appendSql("      \t   TP2.CODTIPOPER = :CODTIPOPER AND");
        sql.appendSql("      \t   onlydate(TP2.DHALTER) <= onlydate(:DT)");
        sql.appendSql("   )");

        sql.setNamedParameter("CODTIPOPER", codTop);
        sql.setNamedParameter("DT", dataContexto);

        ResultSet rset = sql.executeQuery();

        if (rset.next()) {
            return rset.getTimestamp(1);
        }
        return null;
    }

    private boolean isTituloDuplicado() {
        return JapeSession.getProperty("Financeiro.old.NUFIN") != null;
    }

    /**
     * True when any receivable of the apportionment has a settlement date.
     */
    private boolean temTitulosBaixados(BigDecimal nuRateio, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;

        try {
            NativeSql titulosBaixadosSql = new NativeSql(jdbc);
            titulosBaixadosSql.appendSql(" SELECT");
            titulosBaixadosSql.appendSql(" \tFIN.NUFIN");
            titulosBaixadosSql.appendSql(" FROM");
            titulosBaixadosSql.appendSql(" \tTGFFIN FIN,");
            titulosBaixadosSql.appendSql(" \tTGFRAP RAP");
            titulosBaixadosSql.appendSql(" WHERE FIN.RECDESP = 1");
            titulosBaixadosSql.appendSql(" \tAND FIN.DHBAIXA IS NOT NULL");
            titulosBaixadosSql.appendSql(" \tAND FIN.NUFIN = RAP.NUFIN");
            titulosBaixadosSql.appendSql(" \tAND RAP.NURATEIO = :NURATEIO");
            titulosBaixadosSql.setNamedParameter("NURATEIO",nuRateio);
            rset = titulosBaixadosSql.executeQuery();

            return rset.next();
        } finally {
            if (rset != null) {
                rset.close();
            }
        }
    }

    /**
     * True when the expense's bank movement is marked reconciled ("S").
     */
    private boolean temTitulosConciliados(BigDecimal nufinDesp, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;

        try {
            NativeSql conciliadosSql = new NativeSql(jdbc);
            conciliadosSql.appendSql(" SELECT FIN.NUBCO");
            conciliadosSql.appendSql(" FROM TGFFIN FIN,");
            conciliadosSql.appendSql(" \tTGFMBC MBC");
            conciliadosSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
            conciliadosSql.appendSql(" \tAND MBC.NUBCO = FIN.NUBCO");
            conciliadosSql.appendSql(" \tAND MBC.CONCILIADO = 'S'");
            conciliadosSql.setNamedParameter("NUFIN", nufinDesp);

            rset = conciliadosSql.executeQuery();

            return rset.next();
        } finally {
            if (rset != null) {
                rset.close();
            }
        }
    }

    /**
     * For each cheque return whose receivable is this title, the delete is refused when the
     * return's expense is reconciled. It is also refused when the expense or the receivable has a
     * commission record with NUNOTAORIG 0.
     */
    private void validarCancelamentoDevolucaoCheque(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception,
            Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        Collection chequesDevolvidos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "DevolucaoCheque", "this.NUFINREC = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") }));

        for (Iterator ite = chequesDevolvidos.iterator(); ite.hasNext();) {
            DynamicVO chequeDevolvido = (DynamicVO) ite.next();

            BigDecimal nufinDesp = chequeDevolvido.asBigDecimal("NUFINDESP");

            if (temTitulosConciliados(nufinDesp, jdbc)) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02435", new MGEModelException("Título de despesa gerado pela devolução de cheque já está conciliado."
						+ "Não pode ser excluído!"));
            }

            Collection comissoesDesp = entityFacade.findByDynamicFinder(new FinderWrapper("ValorComissaoVendedor",
                    "this.NUFINORIG = ? AND this.NUNOTAORIG = 0", new Object[] { nufinDesp }));

            if (!comissoesDesp.isEmpty())
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02436", new MGEModelException("Título de despesa gerado pela devolução de cheque possui lançamento de comissão."
						+ "Não pode ser excluído!"));

            Collection comissoesRec = entityFacade.findByDynamicFinder(new FinderWrapper("ValorComissaoVendedor",
                    "this.NUFINORIG = ? AND this.NUNOTAORIG = 0", new Object[] { chequeDevolvido
                    .asBigDecimal("NUFINREC") }));

            if (!comissoesRec.isEmpty())
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02437", new MGEModelException("Título de receita gerado pela devolução de cheque possui lançamento de comissão."
						+ "Não pode ser excluído!"));
        }
    }

    private Collection<BigDecimal> validarExclusaoBPO(DynamicVO financeiroVO) throws Exception {
		Collection<BigDecimal> bpos = FinanceiroHelper.getBPOsExclusao(financeiroVO
				.asBigDecimal("NUFIN"));
		if(bpos.size() > 0 && ! "S".equals((String)JapeSession.getRequiredProperty("Financeiro.podeExcluir.BPO"))) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02438", new MGEModelException("Este lançamento foi criado pelo \"Rateio para BPO\" e não "
					+ "pode ser excluído!"));
		}
		return bpos;
    }

	/**
	 * Validaçao de grupo de limite credito para todos os financeiros da tgffin contendo
	 * recdesp = 1 , validaçao com base no padrao de parametros : "Usa liberação de Limite de Crédito" e
	 * "Validacao_limete_credito".
	 *
	 * @param financeiroVO  Instancia de um registro da TGFFIN.
	 * @param jdbc 		 Conexão.
	 *
	 * @throws Exception
	 */
	private void validarGrupoLimeteDeCredito(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
		// Parameter value 0 disables the check. Values 2 and 4 count provisional titles in the
		// debt, and 2 also restricts the debt to the month of DTNEG.
		int validacaoLimiteCredito = ((BigDecimal) MGECoreParameter.getParameter("com.validacao.limite.credito")).intValue();

		boolean ehRenegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		boolean ignorarValidacaoLimiteCreditoRemessa = JapeSession.getPropertyAsBoolean("mov.financeiro.remessa", Boolean.FALSE);
		boolean ignorarValidacaoGrupoLimiteDeCredito = MGECoreParameter.getParameterAsBoolean("mgefin.ignorar.validacao.limite.credito.renegociacao");
		// Renegotiations are validated unless the ignore parameter is on. Remittance runs and
		// non-receivables are never validated.
		boolean validar = (!ehRenegociacao || (ehRenegociacao && !ignorarValidacaoGrupoLimiteDeCredito));
		if (validar &&
				//se for remessa, nao validar limite de credito
				!ignorarValidacaoLimiteCreditoRemessa &&
				(Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite") && 
				(financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 1) && validacaoLimiteCredito != 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			//VLRDESDOB + VLRVENDOR
			BigDecimal vlrDesdobVlrVendor = financeiroVO.asBigDecimalOrZero("VLRDESDOB").add(financeiroVO.asBigDecimalOrZero("VLRVENDOR"));
			BigDecimal codParc = financeiroVO.asBigDecimal("CODPARC");

			// With the limit kept by head office, the head-office partner's groups and debt are
			// used instead of the title's partner.
			if ((Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz")) {
				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
				codParc = parceiroVO.asBigDecimal("CODPARCMATRIZ");
			}

			NativeSql sqlGrupoLimCredFin = new NativeSql(jdbc);
			sqlGrupoLimCredFin.loadSql(this.getClass(), "queGrupoLimCredFin.sql");
			sqlGrupoLimCredFin.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
			sqlGrupoLimCredFin.setReuseStatements(true);
			desconsiderarTitulosEmRenegociacao(sqlGrupoLimCredFin);

			if (validacaoLimiteCredito == 2 || validacaoLimiteCredito == 4) {
				sqlGrupoLimCredFin.setNamedParameter("PROVISAO", "S");
			} else {
				sqlGrupoLimCredFin.setNamedParameter("PROVISAO", "N");
			}

			if (validacaoLimiteCredito == 2) {
				Timestamp dtNeg = financeiroVO.asTimestamp("DTNEG");
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(dtNeg.getTime());

				// Example: DTNEG on the 15th gives DTNEG01 = DTNEG minus 15 days, the last day of
				// the previous month, and DTNEG31 = DTNEG plus one day. How the window is applied
				// is defined in the SQL resource.
				sqlGrupoLimCredFin.setNamedParameter("DTNEG01", new Timestamp(TimeUtils.add(dtNeg.getTime(), -calendar.get(Calendar.DATE), Calendar.DAY_OF_MONTH)));
				sqlGrupoLimCredFin.setNamedParameter("DTNEG31", new Timestamp(TimeUtils.add(dtNeg.getTime(), 1, Calendar.DATE)));
			} else {
				// Other modes use a wide fixed window, so the debt is not limited by date in
				// practice.
				sqlGrupoLimCredFin.setNamedParameter("DTNEG01", new Timestamp(new GregorianCalendar(2000, 1, 1).getTimeInMillis()));
				sqlGrupoLimCredFin.setNamedParameter("DTNEG31", new Timestamp(new GregorianCalendar(2100, 12, 1).getTimeInMillis()));
			}

			NativeSql sqlTemGrupoLimCredFin = new NativeSql(jdbc);
			sqlTemGrupoLimCredFin.loadSql(this.getClass(), "queTemGrupoLimCredFin.sql");
			sqlTemGrupoLimCredFin.setNamedParameter("CODPARC", codParc);
			sqlTemGrupoLimCredFin.setNamedParameter("CODTIPTIT", financeiroVO.asBigDecimal("CODTIPTIT"));

			ResultSet rsTemGrupoLimCredFin = sqlTemGrupoLimCredFin.executeQuery();
			// The check runs once per credit group of the partner and title type, and the first
			// group that overflows throws. For example, limit 10,000, debt 9,500 and a title of
			// 800 give excedente 300, and the message reports a total of 10,300.
			while (rsTemGrupoLimCredFin.next()) {
				sqlGrupoLimCredFin.setNamedParameter("CODPARC", codParc);
				sqlGrupoLimCredFin.setNamedParameter("GRUPOLIMCRED", rsTemGrupoLimCredFin.getString("GRUPOLIMCRED"));

				ResultSet rsGrupoLimCred = sqlGrupoLimCredFin.executeQuery();
				if (rsGrupoLimCred.next()) {
					BigDecimal excedente = BigDecimalUtil.getValueOrZero(rsGrupoLimCred.getBigDecimal("DEBITO")).add(vlrDesdobVlrVendor).subtract(BigDecimalUtil.getValueOrZero(rsTemGrupoLimCredFin.getBigDecimal("LIMCRED")));

					if (excedente.doubleValue() > 0.0) {
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02439", new PersistenceException("Grupo: " + rsTemGrupoLimCredFin.getString("GRUPOLIMCRED") + " Lim.: " + BigDecimalUtil.toCurrency(rsTemGrupoLimCredFin.getBigDecimal("LIMCRED")) + " Total: " + BigDecimalUtil.toCurrency(rsTemGrupoLimCredFin.getBigDecimal("LIMCRED").add(excedente))));
					}
				}
			}
		}
	}

	/**
	 * Em uma renegociação, exclui os títulos de origem da consulta usada na validação do grupo de limite de crédito.
	 */
	private void desconsiderarTitulosEmRenegociacao(NativeSql sqlGrupoLimCredFin) {
		boolean ehRenegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		@SuppressWarnings("unchecked")
		Collection<BigDecimal> financeirosDeOrigem = (Collection<BigDecimal>) JapeSession.getProperty("mov.financeiro.renegociacao.titulos.originais", null);
		if (ehRenegociacao && CollectionUtils.isNotEmpty(financeirosDeOrigem)) {
			StringBuffer sb = new StringBuffer();
			sb.append(" AND ");
			sb.append(SQLUtils.buildNOTINClauseByValues("FIN.NUFIN", financeirosDeOrigem));
			sb.append(" ");
			// Replaces the placeholder comment in the loaded SQL with a NOT IN over the origin
			// titles. Their debt is then not counted alongside the new installments.
			StringUtils.replaceString("/* ${ehRenegociacao} */", sb.toString(), sqlGrupoLimCredFin.getSqlBuf(), false);
		}
	}

	/**
	 * Validaçao de Vendas diretas, através da PermissaoAcesso codpermissao = 467107 e tipoacesso <> 0.
	 *
	 * @param financeiroVO
	 * 			Instancia de um registro da TGFFIN.
	 * @param desdobDupl
	 * 			Desdobramento da duplicata da cabeçalho da nota.
	 *
	 * @throws Exception
	 */
	private void validarVendaDireta(DynamicVO financeiroVO, String desdobDupl) throws Exception {
		boolean chamadoPelasCentrais = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE); 
		boolean naoValidarVendaDireta = JapeSession.getPropertyAsBoolean("Financeiro.naoValidar.VendaDireta", Boolean.FALSE);

		if ((chamadoPelasCentrais) || (naoValidarVendaDireta)) {
			return;
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Any access permission row with code 467107 and non-zero access turns the check on for
		// everyone, not just the current user.
		Collection permissao = entityFacade.findByDynamicFinder(
				new FinderWrapper("PermissaoAcesso", "this.PERMISSAO = 467107 AND this.TIPOACESSO <> 0"));
		if (!permissao.isEmpty()) {
			if (("F".equals(financeiroVO.asString("ORIGEM")))
					&& (StringUtils.getEmptyAsNull(desdobDupl) != null)
					&& (financeiroVO.asInt("NUMCONTRATO") != 0)) {
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR, "CORE_E02440",
								new MGEModelException("Este lançamento pertence a um contrato de Venda Direta."
										+"Deve ser excluído pela Central!"));
			}
		}
	}//fim do validarVendaDireta

	/**
	 * Atualiza o compromisso das metas do tipo financeiro.
	 *
	 * @param finVO Instancia de um registro da TGFFIN.
	 * @throws Exception
	 */
	private void atualizacaoCompromisso(DynamicVO finVO) throws Exception {
		// Only expense provisional titles of financial origin with a non-zero value, and only when
		// goals exist, update the commitment.
		if (Metas.temMetas() && finVO.asInt("RECDESP") == -1 && "F".equals(finVO.asString("ORIGEM"))
				&& "S".equals(finVO.asString("PROVISAO"))
				&& finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() != 0) {
			new Metas().atualizarCompromissoFin(finVO);
		}
	}

	/**
	 * Método que verifica se existe ligação do financeiro com remessa. Caso exista, não permitir a exclusão.<br>
	 * 1) Consultar via sql varrendo a tabela TGFRCI se existe ligação com o financeiro.<br>
	 * 2) Se obtiver retorno do sql lançar exceção válida para este caso.
	 * @param event
	 * @throws Exception
	 */
	private void validarLigacaoFinanceiroRemessa(PersistenceEvent event) throws Exception {
		DynamicVO financeiroVO = (DynamicVO) event.getVo();

		NativeSql queTGFRCI = null;
		ResultSet rset = null;
		
		try {
			queTGFRCI = new NativeSql(event.getJdbcWrapper());
			queTGFRCI.appendSql("SELECT 1 FROM TGFRCI WHERE NUFIN = ?");
			queTGFRCI.addParameter(financeiroVO.asBigDecimal("NUFIN"));

			rset = queTGFRCI.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02441", 
						new Exception("O título de número Único "+financeiroVO.asBigDecimal("NUFIN")
				+" possui ligação com remessa. Para continuar com a exclusão do título serão necessário desvinculá-lo da remessa, pela tela Movimentação Financeira."));
			}

		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFRCI);
		}
	}

	/**
	 * Método que chama a frente para atualizar os dados do Frete Devido em Livros, quando for removido um 
	 * 					lançamento de nota de frete devido
	 * @param jdbc
	 * @param financeiroVO
	 * @throws Exception
	 */
	private void atualizaDadosFreteDevidoRemocaoFinanceiro(JdbcWrapper jdbc, DynamicVO financeiroVO) throws Exception {

		// The TOP comes from the value object's related entity. Titles that are not
		// portal-imported CT-e expenses are left alone.
		DynamicVO topVO = financeiroVO.asDymamicVO("TipoOperacao");
		if (isFinanceiroCte(financeiroVO, topVO, jdbc)) {
			FinderWrapper finderFretesNotaFin = new FinderWrapper("FreteNotaFinanceiro", "this.NUFIN = ?",new Object[] { financeiroVO.asBigDecimal("NUFIN") });
			finderFretesNotaFin.setOrderBy("this.NUNOTA");
			Collection<?> fretesNotaFinEntities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderFretesNotaFin);		   

			List<BigDecimal> notas = new ArrayList<BigDecimal>();

			if (!fretesNotaFinEntities.isEmpty()) {
				Iterator<?> ite = fretesNotaFinEntities.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity freteNotaEntity = (PersistentLocalEntity) ite.next();
					DynamicVO freteNotaFinVO = (DynamicVO) freteNotaEntity.getValueObject();

					notas.add(freteNotaFinVO.asBigDecimalOrZero("NUNOTA"));
					// Each link is removed as its NUNOTA is collected, in note-number order.
					freteNotaEntity.remove();
				}
			}
			if (!notas.isEmpty()) {
				// The list is stored only when it has notes, which is what afterDelete's non-empty
				// check expects.
				JapeSession.putProperty("br.com.meldaria.mgefin.notas.deletadas.FreteNotaFinanceiro", notas);
			}
		}
	}

	private void validarCidadeInicioFimCTe(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Titles negotiated before this fixed cutoff date skip the city validation.
		Timestamp dat01012018 = new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2018").getTime()); 
		if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTNEG"), dat01012018) < 0) {
			return;
		}
		DynamicVO topVO = null;
		// The TOP is taken by its exact version when DHTIPOPER is set, and otherwise as the first
		// row for the code.
		if (finVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimal.ZERO) > 0) {
			if (finVO.asTimestamp("DHTIPOPER") != null) {
				topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao",
						new Object[] { finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER") });
			} else {
				Collection tops = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
								new Object[] { finVO.asBigDecimal("CODTIPOPER") }));
				if (!tops.isEmpty()) {
					topVO = (DynamicVO) tops.iterator().next();
				}
			}
		}
		// No TOP, or model 8, skips the check.
		if ((topVO == null) || (topVO.asInt("CODMODDOC") == 8)) {
			return;
		}
		// Financial TOPs that update fiscal books with "E" and use a transport model need both
		// cities. Other TOPs must leave both empty.
		if (("E".equals(topVO.asString("ATUALLIVFIS")) && "I".equals(topVO.asString("TIPMOV"))) && ((topVO.asInt("CODMODDOC") == 57) || (topVO.asInt("CODMODDOC") == 67) || (topVO.asInt("CODMODDOC") == 63))) {
			if ((finVO.asBigDecimal("CODCIDINICTE") == null) || (finVO.asBigDecimal("CODCIDFIMCTE") == null)) {
				boolean validarCidadeCte = true;
				String chaveCTe = finVO.asString("CHAVECTE");
				boolean gerarTitulosRenegFrete = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");
				// Missing cities can be filled from the imported CT-e XML, where cMunIni and
				// cMunFim are matched to CODMUNFIS. Both must resolve before the title is
				// considered valid.
				if (StringUtils.isNotEmpty(chaveCTe)) {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					Collection<?> ctesImportados = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ?", new Object[] { chaveCTe }));
					if (!ctesImportados.isEmpty()) {
						DynamicVO cteXmlVO = (DynamicVO) ctesImportados.iterator().next();
						SAXBuilder sax = new SAXBuilder();
						// Bloqueia a resolução de entidades e DTDs externos do XML importado
						sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
						sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						Document cteDoc = sax.build(new CharArrayReader(cteXmlVO.asClob("XML")));
						Element cteElement = cteDoc.getRootElement();
						String codMunicipioInicio = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunIni");
						String codMunicipioFim = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunFim");
						if ((StringUtils.isNotEmpty(codMunicipioInicio)) && (StringUtils.isNotEmpty(codMunicipioFim))) {
							Collection<?> municipiosIni = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Cidade", "this.CODMUNFIS = ?", new Object[] { codMunicipioInicio }));
							Collection<?> municipiosFim = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Cidade", "this.CODMUNFIS = ?", new Object[] { codMunicipioFim }));
							if ((!municipiosIni.isEmpty()) && (!municipiosFim.isEmpty())) {
								DynamicVO munIniVO = (DynamicVO) municipiosIni.iterator().next();
								DynamicVO munFimVO = (DynamicVO) municipiosFim.iterator().next();
								finVO.setProperty("CODCIDINICTE", munIniVO.asBigDecimal("CODCID"));
								finVO.setProperty("CODCIDFIMCTE", munFimVO.asBigDecimal("CODCID"));
								validarCidadeCte = false;
							}
						}
					}
				}
				//Se o lançamento for de uma renegociação, dispensa a validação das cidades
				if (validarCidadeCte && finVO.asBigDecimalOrZero("NURENEG").compareTo(BigDecimal.ZERO) != 0){
					if(!gerarTitulosRenegFrete){
						validarCidadeCte = false;						
					}
				}
				if (validarCidadeCte) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02443", new Exception("As informações de \"Cód. Cid. Inicio CT-e\" e \"Cód. Cid. Fim CT-e\" são obrigatórias para este título."));
				}				
			}
		} else if ((finVO.asBigDecimal("CODCIDINICTE") != null) || (finVO.asBigDecimal("CODCIDFIMCTE") != null)){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02442", new Exception("As informações de \"Cód. Cid. Inicio CT-e\" e \"Cód. Cid. Fim CT-e\" não são permitidas para este título."));
		}
	}

	private void validarDadosObra(DynamicVO financeiroVO) throws Exception {
		// OBRACONSTCIVIL and CODOBRA must be filled together or left empty together.
		if ((financeiroVO.asBigDecimal("OBRACONSTCIVIL") != null) && (StringUtils.isEmpty(financeiroVO.asString("CODOBRA")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02445", new Exception("O Cód. da Obra deve ser informado quando o campo Obra de Construção Civil estiver informado."));
		}
		if ((StringUtils.isNotEmpty(financeiroVO.asString("CODOBRA"))) && (financeiroVO.asBigDecimal("OBRACONSTCIVIL") == null)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02444", new Exception("A Obra de Construção Civil deve ser informada quando o campo Cód. da Obra estiver informado."));
		}
	}

    /**
     * Quando o rateio estiver habilitado na sessão, rateia o valor do frete (e, se configurado,
     * a base e o valor do ICMS do frete) entre as notas informadas, por valor, peso ou M3.
     */
    private void incluirAlterarConhecimentoFrete(PersistenceEvent event)
            throws Exception {

        String efetuarRateio = (String) JapeSession.getProperty("efetuar.rateio");

        if (!"S".equals(efetuarRateio)) {
            return;
        }

        // The note list is a parameter string turned into numbers by ListBuilder. The basis
        // defaults to "V" (value); "P" means weight and any other value means M3.
        String listaNuNotas = (String) JapeSession.getProperty("lista.nunotas.frete.multiplas.notas");
        String ratearPor = (String) JapeSession.getProperty("ratear.por.frete.multiplas.notas", "V");
        boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
        DynamicVO vo = (DynamicVO) event.getVo();
        // ICMS snapshot from beforeUpdate. On insert it is absent, so the whole ICMS is
        // apportioned.
        IcmsFrete objIcmsFrete = (IcmsFrete) JapeSession.getProperty("icms.frete.antes.atualizacao", null);
        if (listaNuNotas == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02446", new Exception("Erro interno: 'lista.nunotas.frete.multiplas.notas' está vazio!"));
        }

        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // Opens its own JDBC session and closes it in finally.
            jdbc.openSession();

            Collection<BigDecimal> colNuNotas = ListBuilder.buildNumericListFromParameter(listaNuNotas);

            CACHelper cacHelper = new CACHelper();
            Collection<CACHelper.NotasConhecimentoFrete> notas = new ArrayList<>();

            BigDecimal nufinFrete = vo.asBigDecimal("NUFIN");
            BigDecimal vlrFrete = vo.asBigDecimal("VLRDESDOB");
            BigDecimal baseIcmsFrete = vo.asBigDecimalOrZero("BASEICMS");
            BigDecimal icmsFrete = vo.asBigDecimalOrZero("VLRICMS");
            BigDecimal baseIcmsFreteOld = objIcmsFrete != null ? BigDecimalUtil.getValueOrZero(objIcmsFrete.baseIcmsFrete) : BigDecimal.ZERO;
            BigDecimal icmsFreteOld = objIcmsFrete != null ? BigDecimalUtil.getValueOrZero(objIcmsFrete.icmsFrete) : BigDecimal.ZERO;
            double baseIcmsFreteRateado = 0;
            double icmsFreteRateado = 0;
            double vlrFreteRateado = 0;
            double totFreteRateado = 0;
            double totalNota = 0;
            double totalPeso = 0;
            double totalM3 = 0;

            DynamicVO notaVO;
            // The first pass sums value, weight and M3 over all notes; the for header adds each
            // note's M3 after the body.
            for (Iterator iterator = colNuNotas.iterator(); iterator.hasNext(); totalM3 += notaVO.asBigDecimalOrZero("M3").doubleValue()) {
                BigDecimal nunota = (BigDecimal) iterator.next();
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                totalNota += notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue();
                totalPeso += notaVO.asBigDecimalOrZero("PESO").doubleValue();
            }

            // Zero weight or zero M3 totals are refused before any division by them.
            if ("P".equals(ratearPor) && totalPeso == (double) 0.0F) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02447", new EstoqueBusinessException("Não é possível ratear o frete por peso, pois nenhuma nota selecionada possui peso informado.", "WEST000037"));
            }

            if ("M".equals(ratearPor) && totalM3 == (double) 0.0F) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02448", new EstoqueBusinessException("Não é possível ratear o frete por Mês, pois nenhuma nota selecionada possui Mês informado.", "WEST000038"));
            }

            for (Iterator notasIterator = colNuNotas.iterator(); notasIterator.hasNext(); totFreteRateado += vlrFreteRateado) {
                BigDecimal nunota = (BigDecimal) notasIterator.next();
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                if ("V".equals(ratearPor)) {
                    // Each note's share is the freight times its part of the total, rounded to
                    // cents.
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota)), 2);
                    if (isRatICMSFretCTE) {
                        // ICMS shares use the new amount minus the pre-update amount, so an update
                        // apportions only the change.
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() - baseIcmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() - icmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota), 2);
                    }
                } else if ("P".equals(ratearPor)) {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() - baseIcmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() - icmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso), 2);
                    }
                } else {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() - baseIcmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() - icmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3), 2);
                    }
                }

                CACHelper.NotasConhecimentoFrete nota = new CACHelper.NotasConhecimentoFrete();
                nota.nunota = nunota;
                nota.vlrfrete = BigDecimal.valueOf(vlrFreteRateado);
                if (isRatICMSFretCTE) {
                    nota.baseIcmsFrete = BigDecimal.valueOf(baseIcmsFreteRateado);
                    nota.icmsFrete = BigDecimal.valueOf(icmsFreteRateado);
                }
                notas.add(nota);
            }

            // Diferença de arredondamento do rateio fica na primeira nota.
            CACHelper.NotasConhecimentoFrete nota = notas.iterator().next();
            // Example: three notes of equal value share 100.00 as 33.33 each, a total of 99.99, so
            // the first note ends with 33.34.
            if (totFreteRateado != vlrFrete.doubleValue()) {
                nota.vlrfrete = BigDecimal.valueOf(nota.vlrfrete.doubleValue() + BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() - totFreteRateado), 2));
            }

            // The notes go to CACHelper with the title number and the full freight value.
            cacHelper.incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Valida o valor da data de entrada e saída, caso esteja configurado o parâmetro <b>mge.utiliza.orcamento.dt.entrega.saida</b>
     *
     * @param financeiroVO
     * @throws Exception
     */
    private void validaDataEntradaSaida(DynamicVO financeiroVO)
            throws Exception {
        boolean usaOrcamentoDtEntDtSai = MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida");
        if (usaOrcamentoDtEntDtSai) {
            if (financeiroVO.asTimestamp("DTENTSAI") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05556", new Exception("A data de entrada e saída deve ser informada."));
            }

            // The same day as DTNEG passes, and any earlier date fails.
            if (financeiroVO.asTimestamp("DTNEG") != null && financeiroVO.asTimestamp("DTENTSAI").before(financeiroVO.asTimestamp("DTNEG"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05555", new Exception("Data de Entrada/Saída deve ser maior ou igual a data de Negociação."));
            }

        }
    }

    /**
     * Event codes for PixComVencimentoHelper. The listener itself passes the same letters as
     * literals.
     */
    public interface EventoPix {
        String CANCELAMENTO = "C";
        String REVISAO = "R";

    }

    /**
     * True when a PIX transaction of type T exists for the title. Lookup errors are printed and
     * treated as false.
     */
    private boolean ehPixTEF(
            DynamicVO finVO
    ) {
        try {
            Collection transacaoPIXCollection = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                    new FinderWrapper("TransacaoPIX", "this.TIPOPIX = 'T' AND this.NUFIN = ?",
                            new Object[]{finVO.asBigDecimal("NUFIN")})
            );
            if (!transacaoPIXCollection.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Trata alterações em financeiros que compõem um boleto agrupado e registrado.
     *
     * @param event
     * @throws Exception
     */
    private void tratarAlteracoesBoleto(PersistenceEvent event) throws Exception {
        // The nested updates below set this flag, so they return here at once.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado", false)) {
            return;
        }

        DynamicVO newVO = (DynamicVO) event.getVo();
        ModifingFields mf = event.getModifingFields();

        ServiceContext scx = ServiceContext.getCurrent();
        // Needs the grouping parameter, a receivable with complete slip data, a change to due
        // date, value, discount or slip fields, and a client that listens to the grouped-slip
        // event. An error while checking the listener turns handling off.
        boolean tratarAlteracao = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");
        tratarAlteracao &= newVO.asInt("RECDESP") > 0;
        tratarAlteracao &= newVO.getProperty("NOSSONUM") != null && newVO.getProperty("CODIGOBARRA") != null && newVO.getProperty("LINHADIGITAVEL") != null;
        tratarAlteracao &= mf != null && mf.isModifingAny("DTVENC,VLRDESDOB,VLRDESC,NOSSONUM,CODIGOBARRA,LINHADIGITAVEL");

        try {
            tratarAlteracao &= scx != null && scx.clientEventIsRegistered("br.com.meldaria.mgefin.alteracao.boleto.agrupado.registrado");
        } catch (Exception ignored) {
            tratarAlteracao = false;
        }

        if (tratarAlteracao) {
            Collection<BigDecimal> financeirosBoleto = new ArrayList<>();

            // Descobre se é um financeiro com boleto agrupado.
            NativeSql queBoletoAgrupado = null;
            // Finds the other titles that share this title's slip number, bar code and digitable
            // line on accounts with TGFCRAF configuration.
            try {
                queBoletoAgrupado = new NativeSql(event.getJdbcWrapper());
                queBoletoAgrupado.appendSql("SELECT F.NUFIN FROM TGFFIN F");
                queBoletoAgrupado.appendSql(" WHERE");
                queBoletoAgrupado.appendSql(" \tF.NUFIN <> :NUFIN");
                queBoletoAgrupado.appendSql(" \tAND F.NOSSONUM IS NOT NULL");
                queBoletoAgrupado.appendSql(" \tAND F.CODIGOBARRA IS NOT NULL");
                queBoletoAgrupado.appendSql(" \tAND F.LINHADIGITAVEL IS NOT NULL");
                queBoletoAgrupado.appendSql(" \tAND EXISTS (SELECT 1 FROM TGFFIN F2");
                queBoletoAgrupado.appendSql(" \t\t\t\tWHERE F2.NOSSONUM = F.NOSSONUM");
                queBoletoAgrupado.appendSql(" \t\t\t\tAND F2.CODIGOBARRA = F.CODIGOBARRA");
                queBoletoAgrupado.appendSql(" \t\t\t\tAND F2.LINHADIGITAVEL = F.LINHADIGITAVEL");
                queBoletoAgrupado.appendSql(" \t\t\t\tAND F2.NUFIN = :NUFIN)");
                queBoletoAgrupado.appendSql(" \tAND EXISTS (SELECT 1 FROM TGFCRAF R WHERE R.CODCTABCOINT = F.CODCTABCOINT)");
                queBoletoAgrupado.setNamedParameter("NUFIN", newVO.asBigDecimalOrZero("NUFIN"));

                ResultSet rs = queBoletoAgrupado.executeQuery();
                while (rs.next()) {
                    financeirosBoleto.add(rs.getBigDecimal("NUFIN"));
                }
            } finally {
                NativeSql.releaseResources(queBoletoAgrupado);
            }

            if (!financeirosBoleto.isEmpty()) {
                String opcao = StringUtils.getEmptyAsNull(JapeSession.getPropertyAsString("br.com.meldaria.mgefin.opcao.para.alterar.boleto.agrupado.registrado"));

                // "S" from the client confirms. A due date change is copied to the other titles
                // with the guard on, and the guard is reset in finally.
                if ("S".equals(opcao)) {
                    try {
                        JapeSession.putProperty("br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado", true);

                        if (mf.isModifing("DTVENC")) {
                            // Propaga a data de vencimento para os demais financeiros pertencentes ao boleto agrupado.
                            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                            Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", financeirosBoleto));
                            for (PersistentLocalEntity entity : financeiros) {
                                DynamicVO vo = (DynamicVO) entity.getValueObject();
                                vo.setProperty("DTVENC", newVO.getProperty("DTVENC"));
                                entity.setValueObject((EntityVO) vo);
                            }
                        }
                    } finally {
                        JapeSession.putProperty("br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado", false);
                    }
                } else if (opcao == null) {
                    // With no answer yet, the client gets the question and the update is
                    // cancelled, to be retried with the answer. Any other answer lets the update
                    // go on unchanged.
                    Element clientEvent = new Element("event");
                    StringBuilder sb = new StringBuilder();

                    sb.append("O financeiro de Nro. Único ").append(newVO.asBigDecimalOrZero("NUFIN"));
                    sb.append(" compõe um boleto agrupado e registrado.");
                    if (mf.isModifingAny("NOSSONUM,CODIGOBARRA,LINHADIGITAVEL")) {
                        sb.append(" O título em questão serão separado do boleto e seu valor serão gerado como abatimento.");
                    } else if (mf.isModifing("DTVENC")) {
                        sb.append(" A data de vencimento informada serão propagada para os demais financeiros.");
                    }
                    sb.append("\n\nDeseja continuar?");

                    XMLUtils.addCDATAContentElement(clientEvent, "msg", sb.toString());

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.alteracao.boleto.agrupado.registrado", clientEvent);
                    throw SKError.registry(TSLevel.ERROR, "CORE_E06831", new ServiceCanceledException("Tratamento de alteração de dados em boletos agrupados e registrados."));
                }
            }
        }
    }

    /**
     * Validação do INDRECEFDCONT informado via tipo de título
     *
     * @param financeiroVO
     * @throws Exception
     */
    private void tratarTipoTituloF525(DynamicVO financeiroVO) throws Exception {
        // Copies the fiscal indicators from the first TipoTitulo row of the code. An empty code
        // leaves them as they are.
        if (!BigDecimalUtil.isEmpty(financeiroVO.asBigDecimal("CODTIPTIT"))) {
            Collection tiposTitulo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                    new FinderWrapper("TipoTitulo", "this.CODTIPTIT = ?",
                            new Object[]{financeiroVO.asBigDecimal("CODTIPTIT")})
            );
            DynamicVO tituloVO = (DynamicVO) tiposTitulo.iterator().next();

            financeiroVO.setProperty("INDRECEFDCONT", tituloVO.asString("INDRECEFDCONT"));
            financeiroVO.setProperty("INFCOMPLEFDCONT", tituloVO.asString("INFCOMPLEFDCONT"));
        }
    }

    /**
     * Writes the message and the full current stack trace to the billing due-date logger, under a
     * sub-id of the note number or "0". Failures are printed and never reach the hooks.
     */
    private void log(DynamicVO finVO, String logInfo) {
        try {
            ProcessLoggerHelper.selectSubID(
                    "br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
                    finVO.getProperty("NUNOTA") == null ? "0" : finVO.getProperty("NUNOTA").toString()
            );
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < ste.length; i++) {
                String s = ste[i].toString();
                buf.append(s).append("\n");
            }
            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", logInfo + System.lineSeparator() + buf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ALTERAÇÃO DO CAMPO NUMOCORRENCIAS NÃO PODE MUDAR, APENAS LIMPAR O REMOVER FINANCEIROS OCORRENCIA RECALCULA
     * O CAMPO.
     *
     * @param newVO
     * @param oldVO
     * @throws Exception
     */
    private void validaNumOcorrencias(DynamicVO newVO, DynamicVO oldVO)
            throws Exception {

        // The new value must be empty, and anything else is refused.
        if (!newVO.getProperty("NUMOCORRENCIAS").equals("")) {
            throw SKError.registry(TSLevel.ERROR, "", new MGEModelException("Este campo 'Nr da Ocorrências' não pode ser alterado, apenas limpo!"));
        } else {
            String novaOcorrencia = (String) oldVO.getProperty("NUMOCORRENCIAS");
            // The old value is a comma list with one trailing character dropped. For example,
            // "12,15," gives "12,15" and unlinks occurrences 12 and 15.
            String ocorrencias = novaOcorrencia.substring(0, novaOcorrencia.length() - 1);

            String[] arrayOcorrencia = ocorrencias.split(",");

            for (String nuOcorrencia : arrayOcorrencia) {
                removerFinanceirosOcorrencia(nuOcorrencia);
            }
        }
    }

    /**
     * Desvincula o financeiro das ocorrências e das análises de ocorrência da origem informada.
     *
     * @param nuOcorrencia
     * @throws MGEModelException
     */
    private void removerFinanceirosOcorrencia(String nuOcorrencia)
            throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql updateOcorrencia = null;
        NativeSql updateAnalise = null;

        try {

            // Opens a separate session. It clears NUFIN on TGFOCR, and clears the generated flag,
            // NUFIN and DHMOV on TGFANAOC, for the origin code. Failures are rethrown as
            // MGEModelException.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            updateOcorrencia = new NativeSql(jdbc);
            updateOcorrencia.appendSql(" UPDATE TGFOCR SET NUFIN = null WHERE CODORIGEM = :nuOcorrencia ");
            updateOcorrencia.setNamedParameter("nuOcorrencia", nuOcorrencia);
            updateOcorrencia.executeUpdate();

            updateAnalise = new NativeSql(jdbc);
            updateAnalise.appendSql(" UPDATE TGFANAOC SET FINGERADO = 'N', NUFIN = null, DHMOV = null WHERE CODORIGEM = :nuOcorrencia ");
            updateAnalise.setNamedParameter("nuOcorrencia", nuOcorrencia);
            updateAnalise.executeUpdate();

        } catch (Exception e) {

            MGEModelException.throwMe(e);

        } finally {

            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(updateOcorrencia);
            NativeSql.releaseResources(updateAnalise);
        }
    }
}
