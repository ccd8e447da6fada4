package br.com.meldaria.modelcore.dwfdata.listeners.tgf;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CompromissoHelper;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.util.CalculoPisCofins;
import br.com.meldaria.modelcore.financeiro.helper.BaixaAgrupadaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class FinanceiroListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO financeiroVO = (DynamicVO) event.getVo();

        // Deletion stays blocked while the cash occurrence number is filled in.
        if (financeiroVO.getProperty("NUMOCORRENCIAS") != null) {
            throw (MGEModelException) SKError
                    .registry(TSLevel.ERROR, "", new MGEModelException(
                            "Não permitido a exclusão sem antes limpar o campo de 'Nr. da Ocorrência Caixa'!"));
        }

        if ("S".equals(financeiroVO.asString("ContaBancaria.STATUSAPI"))) {
            // guarda na sessão o registro de alteração do financeiro, se existir
            Collection<?> registroAltfinanceiro = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")}));

            // Only the first matching change record is kept in the session. It is stored before
            // any of the removals below run.
            if (!registroAltfinanceiro.isEmpty()) {
                PersistentLocalEntity rafEntity = (PersistentLocalEntity) registroAltfinanceiro.iterator().next();
                JapeSession.putProperty("possui.registro.tgfraf", (DynamicVO) rafEntity.getValueObject());
            }

        }

        this.deletaLinhaTFPIRB(financeiroVO.asBigDecimal("NUFIN"), event.getJdbcWrapper());

        final boolean podeExcluirDevCheque = "S".equals(JapeSession.getPropertyAsString("Financeiro.podeExcluir.DevCheque"));
        Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
        Boolean isFromGeradorItensProducaParaTerceiro = JapeSession.getPropertyAsBoolean("mgeprod.nota.retorno.itens.producao.para.terceiro", false);
        // A cheque-return expense is reversed only when the session allows it, RECDESP is -1 and
        // NUDEV is positive.
        if (podeExcluirDevCheque && financeiroVO.asInt("RECDESP") == -1 && financeiroVO.asInt("NUDEV") > 0) {
            this.estornoDespesaDevCheque(financeiroVO);
        }

        if (financeiroVO.asTimestamp("DHBAIXA") != null && (!ItemFaturadoHelper.podeAlterarPedidoProvisionado(financeiroVO.asBigDecimal("NUNOTA")))) {
            // A settled title can only get past this check when NUFIN is negative and it is linked
            // to a note. Any other settled title is always rejected here.
            if ((financeiroVO.asLong("NUFIN") >= 0) || (BigDecimalUtil.isEmpty(financeiroVO.asBigDecimal("NUNOTA")))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02380",
                        new MGEModelException("Este lançamento já foi baixado." +
                                "Não pode ser excluído!"));
            }

            // Even a negative NUFIN is rejected once the note is partially invoiced.
            if (ItemFaturadoHelper.pedidoParcFaturado(financeiroVO.asBigDecimal("NUNOTA"), true)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02380",
                        new MGEModelException("Este lançamento já foi baixado." +
                                "Não pode ser excluído!"));
            }

            String chave = "permite.alterar.pedido.com.provisao.baixada_" + financeiroVO.asBigDecimal("NUNOTA");
            Boolean permite = JapeSession.getPropertyAsBoolean(chave, Boolean.FALSE);

            // The flag key carries the NUNOTA, so deleting several settled titles of the same note
            // in one session registers the provision recalculation only once.
            if (!permite) {
                // The recalculation is deferred to a success listener and runs in its own session
                // and transaction. Its exceptions are only printed, so a failure there never
                // undoes the deletion.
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
                // This marks the note as handled for the rest of the session. Any later title of
                // the same NUNOTA skips registering another listener.
                JapeSession.putProperty(chave, Boolean.TRUE);
            }
        }

        boolean chamadoPelasCentrais = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();

        boolean chamadoPeloFinanceiro = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.fin.FinanceiroListener", Boolean.FALSE)).booleanValue();

        boolean chamadoPelaRenegociacao = ((Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE)).booleanValue();

        boolean chamadoPeloAdiantamento = ((Boolean) JapeSession.getProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.FALSE)).booleanValue();

        boolean chamadoPelaCompensacaoFinanceira = ((Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE)).booleanValue();

        boolean chamadoPeloAutorizadorAssincrono = ((Boolean) JapeSession.getProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", Boolean.FALSE)).booleanValue();

        boolean ehEstorno = ((Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE)).booleanValue();

        boolean ehRenegociacao = ((Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE)).booleanValue();

        // This flag is read as the String "true" and defaults to the String "false".
        boolean ehMovFinEdicao = ((String) JapeSession.getProperty("mov.financeiro.edicao", "false")).equals("true");
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);

        if (ehMovFinEdicao) {
            final boolean paramVerTitRenegociados = MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");

            // Only a non-null RECDESP equal to 0 counts as a renegotiated title. The check applies
            // only when the viewing parameter is on.
            if (paramVerTitRenegociados && financeiroVO.asBigDecimal("RECDESP") != null && financeiroVO.asInt("RECDESP") == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02381",
                        new Exception("Não é possível efetuar essa operação com títulos renegociados."));
            }

            this.deletaLinhaTFPIRB(financeiroVO.asBigDecimal("NUFIN"), event.getJdbcWrapper());
        }

        if (ehEstorno) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
            CalculoPisCofins.excluirImpostos(params);
        }

        // A logged-in user is required. The manager-type check below depends on it.
        BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
        String desdobDupl = financeiroVO.asString("DESDOBDUPL");

        // Titles with DESDOBDUPL "ZZ" can only be deleted here by the financial compensation
        // routine. Even that routine is refused while an AcertoFrete of type 'C' points to this
        // NUFIN.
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

        if (("P".equals(financeiroVO.asString("ORIGEM"))) && ("CV".equals(financeiroVO.asString("DESDOBRAMENTO")))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02383",
                    new MGEModelException("Títulos do tipo Convênio (Origem=Pessoal/Desdobramento=CV) só podem ser excluídos pela Rotina de lançamento de Convênios no Módulo Pessoal."));
        }

        // Titles linked to an import process can only be removed by that process, unless one of
        // the listed callers or a reversal is deleting them.
        if ((!chamadoPelaCompensacaoFinanceira) && (!chamadoPelaRenegociacao) && (!chamadoPelasCentrais) && (!chamadoPeloAdiantamento) && (!ehEstorno)
                && (existeLigacaoImportacao(financeiroVO.asBigDecimal("NUFIN")))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02384",
                    new MGEModelException("Títulos originados por lançamentos de despesas no Processo de Importação só poderão ser excluídos no Processo de Importação que o originou."));
        }

        if ((!chamadoPelaRenegociacao) && (!ehEstorno) && (!isFromPDVWeb) && (!isFromGeradorItensProducaParaTerceiro)) {
            // A title tied to a note (NUNOTA not 0) must go through the Central. DESDOBDUPL "K" or
            // "F" and the listed callers are the exceptions.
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

        if ((!chamadoPelasCentrais) && (!ehEstorno) && !chamadoPelaCompensacaoFinanceira && !ehRecebimentoComCartao) {
            this.validarVendaDireta(financeiroVO, desdobDupl);

            // The user is blocked only when their manager types lack "F" and the title has cash
            // movements.
            if ((UsuarioUtil.getTiposDeGerente(codUsu).indexOf("F") < 0)
                    && (CaixaHelper.existeMovimentoCaixa("F", financeiroVO.asBigDecimal("NUFIN")))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02387",
                        new MGEModelException("Este lançamento possui movimentações de caixa. Pode ser excluído somente pelo Gerente Financeiro!"));
            }
        }

        RecebimentoComCartaoHelper.validarExclusaoFinanceiro(financeiroVO, ehRenegociacao);

        excluirRateioParceiro(financeiroVO, event.getJdbcWrapper());

        validarCancelamentoDevolucaoCheque(financeiroVO, event.getJdbcWrapper());

        excluirBPOs(financeiroVO, event.getJdbcWrapper());

        cancelarDevolucaoCheque(financeiroVO);

        boolean defazLoteFdic = ((Boolean) JapeSession.getProperty("br.com.meldaria.desfaz.lote.fdic", Boolean.FALSE)).booleanValue();

        // A title from an FDIC batch can only be removed while the batch is being undone, which is
        // signalled by the session flag.
        if ((financeiroVO.asBigDecimal("IDLOTEFDIC") != null) && (!defazLoteFdic)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02388",
                    new MGEModelException("Título originado por 'Geração de Lote FDIC' só pode ser excluído 'Consulta Lote FDIC' botão desfazer."));
        }

        this.RemoveRegistroInssRPA(financeiroVO);

        FinderWrapper delIMF = new FinderWrapper("ImpostoFinanceiro", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
        delIMF.setMaxResults(-1);

        EntityFacadeFactory.getDWFFacade().removeByCriteria(delIMF);

        excluirAcertoFrete(financeiroVO, event.getJdbcWrapper());

        CalculoValorPresente.validaExclusaoFinanceiro(financeiroVO);

        // Remittance rows for this NUFIN are removed only when the bank account's configuration
        // defines an exclusion occurrence. Otherwise they are left in place.
        String ocorrenciaExclusao = (String) NativeSql.getColumnValue("OCORRENCIA_EXCLUSAO", "TGFCRAF", "CODCTABCOINT=?", new Object[]{financeiroVO.asBigDecimal("CODCTABCOINT")}, event.getJdbcWrapper());

        if (ocorrenciaExclusao != null) {

            FinderWrapper delRCI = new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
            delRCI.setMaxResults(-1);

            EntityFacadeFactory.getDWFFacade().removeByCriteria(delRCI);

        }

        // The remittance link check runs only for dialect 1.
        if (event.getJdbcWrapper().getDialect() == 1) {
            this.validarLigacaoFinanceiroRemessa(event);
        }

        atualizaDadosFreteDevidoRemocaoFinanceiro(event.getJdbcWrapper(), financeiroVO);

        if (chamadoPelaRenegociacao){
            BaixaAgrupadaHelper.excluirAcertoOrdemCarga(event.getJdbcWrapper(), financeiroVO.asBigDecimal("NUFIN"));
        }

        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            RastreabilidadeChequeUtil.registrarExclusao(financeiroVO);
        }

        // The boleto update applies only during renegotiation, to titles with RECDESP 0 that have
        // an IDUNICO.
        if (ehRenegociacao && financeiroVO.asInt("RECDESP") == 0 && financeiroVO.asBigDecimal("IDUNICO") != null) {
            BoletoRapidoHelper.atualizaBoletoExcluido(event.getJdbcWrapper(), financeiroVO);
        }

        this.desvincularFinanceiroApuracaoDivergenciaICMSST(financeiroVO);

        CompromissoHelper.validarExclusaoFinanceiroReal(financeiroVO);

        this.validarAntecipacao(financeiroVO);

        // PIS/COFINS items are removed only when both NURENEG and DESDOBRAMENTO are filled.
        boolean isTituloRenegociado = !StringUtils.isEmpty(financeiroVO.asBigDecimal("NURENEG")) &&
                !StringUtils.isEmpty(financeiroVO.asString("DESDOBRAMENTO"));

        if (isTituloRenegociado) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins(financeiroVO);
            CalculoPisCofins.removeTodosItensImposto(params);
        }

        if (!ehEstorno) {
            GestaoVerbaHelper.validarVinculoDestinacao(financeiroVO.asBigDecimal("NUFIN"), "msgErrAlterarValorDestinacaoDespesa");
        }

        this.validaRecebimentoPix(financeiroVO.asBigDecimal("NUNOTA"));
    }

    private void validaRecebimentoPix(BigDecimal nuNota) {
        // This uses its own JDBC session rather than the event's wrapper. The finally block closes
        // it on every path, including the throw.
        JdbcWrapper jdbc = null;
        BigDecimal result = BigDecimal.ZERO;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Bloqueia a exclusão se a nota tiver Pix dos tipos T, A ou P com status diferente de 'X'.
            NativeSql sqlContaFinanceiroComPixCancelado = new NativeSql(jdbc);
            // COUNT always yields exactly one row, so rs.next() is true and the result is never
            // null. If nuNota is null, "F.NUNOTA = ?" matches no row and the count is 0.
            sqlContaFinanceiroComPixCancelado.appendSql("SELECT COUNT(1) AS QTD FROM TGFPIX P, TGFFIN F");
            sqlContaFinanceiroComPixCancelado.appendSql(" WHERE F.NUFIN = P.NUFIN");
            sqlContaFinanceiroComPixCancelado.appendSql(" AND F.NUNOTA = ?");
            sqlContaFinanceiroComPixCancelado.appendSql(" AND TIPOPIX IN ( 'T', 'A', 'P' )  AND STATUS <> 'X' ");
            sqlContaFinanceiroComPixCancelado.addParameter(nuNota);

            ResultSet rs = sqlContaFinanceiroComPixCancelado.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal(1);

                if (result.compareTo(BigDecimal.ZERO) > 0) {
                    // This MGEModelException is thrown inside the try, so the catch (Exception)
                    // below catches it, and it reaches the caller wrapped in a RuntimeException
                    // under CORE_E07512 rather than as itself.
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

}
