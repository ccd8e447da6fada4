package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.FinderException;

/**
 * Centraliza os metodos de manipulacao das instancias de WMS
 */
public class WmsHelper implements IWmsHelper{

    private static EntityFacade dwfEntityFacade = null;

    private boolean processandoRetornoSeparacaoCancelada = false;

    /**
     * These codes are the CODTAREFA values stored on tasks. They are compared against stored
     * values, so each number must stay as it is.
     */
    public static enum TipoTarefa {
        CONFERENCIA(1),
        ARMAZENAGEM(2),
        SEPARACAO(3),
        REABASTECIMENTO(4),
        TRANSFERENCIA(5),
        INVENTARIO(6),
        CONFERENCIA_PEDIDO(13),
        REABASTECIMENTO_CORRETIVO(15);

        private final int codTarefa;

        private TipoTarefa(int codTarefa) {
            this.codTarefa = codTarefa;
        }

        public int getCodTarefa() {
            return this.codTarefa;
        }
    }

    @Override
    public void atualizaEntradasPendentes(IEstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
            throws Exception {
        // No expiry date is passed on this path.
        atualizaEntradasPendentes(estoquePK, qtdeASomar, dtRec, null);
    }

    /***
     *
     * @param ittVO
     * @param qtdeOrigem
     * @param qtdeDestino
     * @param dtRec
     *            opcional, pode ser passado nulo - referente a DTREC do
     *            estoque. Usado na remoção de estoque no fluxo de cancelamento
     *            de separacao
     * @throws java.lang.Exception
     */
    @Override
    public void atualizaEstoqueTarefa(DynamicVO ittVO, BigDecimal qtdeOrigem, BigDecimal qtdeDestino, Timestamp dtRec)
            throws Exception {
        BigDecimal codParc = BigDecimal.ZERO;
        Timestamp dtVal = null;
        // Defaults to false when the session does not set the property.
        boolean ehCancelamentoSeparacao = JapeSession.getPropertyAsBoolean("cancelamento.wms.separacao", false);

        // If several tasks match, the CODPARC of the last one wins. If none match, it stays zero.
        Collection<PersistentLocalEntity> tarefasPersistent = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("Tarefa", " this.NUTAREFA = ? ", new Object[] {
                        ittVO.asBigDecimal("NUTAREFA") }));

        for (PersistentLocalEntity tarefaEntity : tarefasPersistent) {
            DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
            codParc = tarefaVO.asBigDecimal("CODPARC");
        }
        // A zero CODENDORIGEM means the item has no origin address, so no pending exit is
        // recorded.
        if (ittVO.asInt("CODENDORIGEM") != 0) {
            EnderecosEspeciais endEspeciais = getEnderecosEspeciais(ittVO.asBigDecimal("CODEMP"));
            int codTarefa = ittVO.asInt("Tarefa.CODTAREFA");
            // A storage task whose destination is the company's loss address does not touch
            // pending exits at the origin.
            if (codTarefa != TipoTarefa.ARMAZENAGEM.getCodTarefa()
                    || ittVO.asInt("CODENDDESTINO") != endEspeciais.getCodEndPerda().intValue()) {

                EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, true, codParc);

                try {
                    // DTVAL is read from the origin stock and later passed to the destination
                    // entry. If the find fails, dtVal stays null.
                    dtVal = estoquePK.find(dwfEntityFacade).asTimestamp("DTVAL");
                } catch (FinderException e) {
                    e.printStackTrace();
                }

                this.atualizaSaidasPendentes(estoquePK, qtdeOrigem, dtRec);
            }
        }
        if (ittVO.asInt("CODENDDESTINO") != 0) {
            EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, false, codParc);

            // During a separation cancellation, DTVAL is taken from the destination row instead,
            // replacing any origin value.
            if (ehCancelamentoSeparacao) {
                try {
                    dtVal = estoquePK.find(dwfEntityFacade).asTimestamp("DTVAL");
                } catch (FinderException e) {
                    e.printStackTrace();
                }
            }

            this.atualizaEntradasPendentes(estoquePK, qtdeDestino, dtRec, dtVal);
        }
    }

    public void atualizaSaidasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
            throws Exception {
        // The cast selects the IEstoqueEnderecoPK overload. Without it, this call would resolve
        // back to this same method and recurse endlessly. The same applies to the other overloads
        // that only cast and delegate.
        this.atualizaSaidasPendentes((IEstoqueEnderecoPK) estoquePK, qtdeASomar, dtRec);
    }

    @Override
    public void atualizaSaidasPendentes(IEstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
            throws Exception {
        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                estoquePK.getCodProd());
        // The quantity is converted from the key's volume to the product's standard volume.
        // Pending exits are then kept in both volumes.
        BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar,
                estoquePK.getControle(), estoquePK.getCodVol(), prodVO.asString("CODVOL"));
        // The facade and its JDBC wrapper are registered before the atualizador is fetched from
        // CacheCenter.
        CacheCenter.registryInstance(dwfEntityFacade);
        CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());

        AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
        atualizador.reset();
        atualizador.setPK(estoquePK);
        atualizador.setSaiPend(qtdeASomar);
        atualizador.setSaiPendVolPad(qtdeASomaVolPad);
        atualizador.setDtRec(dtRec);
        atualizador.adicionarEstoque();

        // Clears cached EstoqueEndereco entries, so later finds in this session read the rows
        // updated above.
        dwfEntityFacade.clearSessionCache("EstoqueEndereco");
    }

    /**
     * Cancela no WMS as separações vinculadas à nota, conforme a situação de
     * cada separação.
     * 
     */
    @Override
    public void cancelarSeparacaoWms(BigDecimal nuNota) throws Exception {
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
                nuNota });

        // Notes that do not use WMS are left as they are.
        if (!notaUsaWMS(cabVO)) {
            return;
        }

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            CacheCenter.registryInstance(dwfEntityFacade);
            CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);

            Collection<?> separacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao",
                    "EXISTS (SELECT 1 FROM TGWSXN SXN WHERE SXN.NUSEPARACAO = this.NUSEPARACAO AND SXN.NUNOTA = ?)",
                    new Object[] { nuNota }));

            Iterator<?> ite = separacoes.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity sepEntity = (PersistentLocalEntity) ite.next();
                DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();
                BigDecimal nuSeparacao = sepVO.asBigDecimal("NUSEPARACAO");
                // Counts how many notes share this separation. Only a separation with exactly one
                // note gets its items cancelled directly.
                int qtdNotasSeparacao = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", new Object[] {
                                nuSeparacao })).size();
                int situacao = sepVO.asInt("SITUACAO");

                // Situation 0, or situation 1 whose task has no item in progress, is cancelled as
                // a separation not yet started.
                if (situacao == 0 || (situacao == 1 && !existeTarefaEmAndamento(sepVO.asBigDecimal("NUTAREFA")))) {
                    cancelarSeparacaoNaoIniciadaWms(nuSeparacao, nuNota, BigDecimal.ZERO);
                } else if (situacao == 1 && qtdNotasSeparacao == 1) {
                    BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

                    Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                            "this.NUTAREFA = ? AND this.SITUACAO = 'A'", new Object[] { nuTarefa }));

                    Iterator<?> ite2 = itensTarefa.iterator();
                    while (ite2.hasNext()) {
                        PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite2.next();
                        DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                        ittVO.setProperty("SITUACAO", "C");
                        ittEntity.setValueObject((EntityVO) ittVO);
                    }
                    // The items are read again without a situation filter. The stock undo then
                    // covers every item marked 'C', including items cancelled before this call.
                    itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                            "this.NUTAREFA = ?", new Object[] { nuTarefa }));

                    Iterator<?> ite2_1 = itensTarefa.iterator();
                    while (ite2_1.hasNext()) {
                        PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite2_1.next();
                        DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                        if ("C".equals(ittVO.asString("SITUACAO"))) {
                            // The quantities are negated to undo the pending exit at the origin
                            // and the pending entry at the destination that this item had added.
                            atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(), ittVO.asBigDecimal(
                                    "QTDDEST").negate(), null);
                            cancelaDependencias(ittVO);
                        }
                    }

                    // The task is finalized only when no item is still in progress.
                    if (!existeTarefaEmAndamento(nuTarefa)) {
                        finalizaTarefa(nuTarefa);
                    }
                    gerarArmazenagemItensSeparados(nuTarefa, nuNota);
                    cancelaNotaTGWSXN(nuSeparacao, nuTarefa, nuNota);
                } else {
                    // In situation 3 a nonzero note is blocked with CORE_E05095.
                    if (situacao == 3 && (nuNota.intValue() != 0)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05095", new Exception(
                                "Nota/Pedido não pode ser cancelado. Conferência no checkout em andamento, aguarde a conclusão."));
                    }

                    // This branch covers situations 1 with several notes, 2, 3 with nuNota zero,
                    // 4, 5 and 7. A storage task brings the separated goods back and is linked as
                    // a dependency of the separation task. Situation 6 and situations above 7 get
                    // no storage task.
                    if ((situacao < 6) || (situacao == 7)) {
                        BigDecimal nuTarefaArm = armazenaNotaCancelada(nuNota, nuSeparacao);
                        geraDependencia(sepVO.asBigDecimal("NUTAREFA"), nuTarefaArm);
                        cancelaNotaTGWSXN(sepVO.asBigDecimal("NUSEPARACAO"), nuTarefaArm, nuNota);
                    }
                }

                // In every branch the note is detached from the separation.
                sepVO.setProperty("NUNOTA", null);
                sepEntity.setValueObject((EntityVO) sepVO);
            }
        } finally {
            // Runs even when an error is thrown, so CacheCenter does not keep this facade's
            // registration and the JDBC session is closed.
            CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    @Override
    public boolean ehEnderecoMultiProduto(BigDecimal codEnd) throws Exception {
        DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
        // Only "S" marks a multi-product address. Any other value, including null, gives false.
        return "S".equals(endVO.asString("MULTIPROD"));
    }

    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
            EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu) throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, (IEstoqueEnderecoPK) estOrigPK,
                (IEstoqueEnderecoPK) estDestPK, qtdVolOrig, codUsu);
    }

    @Override
    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estOrigPK,
            IEstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu) throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, estOrigPK, estDestPK, qtdVolOrig, codUsu, false, null,
                null);
    }

    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
            EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica)
            throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, (IEstoqueEnderecoPK) estOrigPK,
                (IEstoqueEnderecoPK) estDestPK, qtdVolOrig, codUsu, tarefaAtomica, (BigDecimal) null, null);
    }

    @Override
    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estOrigPK,
            IEstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica)
            throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, estOrigPK, estDestPK, qtdVolOrig, codUsu, tarefaAtomica,
                null, null);
    }

    public Boolean isVolTgwestIgualVolProdutoEDiferenteEstPK(EstoqueEnderecoPK estDestPK, String codVolProd)
            throws Exception {
        return this.isVolTgwestIgualVolProdutoEDiferenteEstPK(((IEstoqueEnderecoPK) estDestPK), codVolProd);
    }

    @Override
    public Boolean isVolTgwestIgualVolProdutoEDiferenteEstPK(IEstoqueEnderecoPK estDestPK, String codVolProd)
            throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql queValidaCodVolEnd = new NativeSql(jdbc);
            // Counts stock rows at this key stored in the product's volume. A row counts only if
            // the same key has no row in the key's own volume.
            queValidaCodVolEnd.appendSql(
                    "SELECT COUNT(1) FROM TGWEST EST WHERE EST.CODEMP = :CODEMP AND EST.CODPROD = :CODPROD AND EST.CODPARC = :CODPARC ");
            queValidaCodVolEnd.appendSql(
                    "AND EST.CONTROLE = :CONTROLE AND EST.CODEND = :CODEND AND EST.CODLOCAL = :CODLOCAL AND EST.CODVOL = :PRODCODVOL ");
            queValidaCodVolEnd
                    .appendSql("AND NOT EXISTS (SELECT 1 FROM TGWEST DIF_EST WHERE DIF_EST.CODEMP = EST.CODEMP AND DIF_EST.CODPROD = EST.CODPROD ");
            queValidaCodVolEnd
                    .appendSql("AND DIF_EST.CODPARC = EST.CODPARC AND DIF_EST.CONTROLE = EST.CONTROLE AND DIF_EST.CODEND = EST.CODEND ");
            queValidaCodVolEnd
                    .appendSql("AND DIF_EST.CODLOCAL = EST.CODLOCAL AND DIF_EST.CODVOL = :ENDCODVOL)");

            ResultSet rset = null;
            try {
                queValidaCodVolEnd.setNamedParameter("CODEMP", estDestPK.getCodEmp());
                queValidaCodVolEnd.setNamedParameter("CODPROD", estDestPK.getCodProd());
                queValidaCodVolEnd.setNamedParameter("CODPARC", estDestPK.getCodParc());
                queValidaCodVolEnd.setNamedParameter("CONTROLE", estDestPK.getControle());
                queValidaCodVolEnd.setNamedParameter("CODEND", estDestPK.getCodEnd());
                queValidaCodVolEnd.setNamedParameter("CODLOCAL", estDestPK.getCodLocal());
                queValidaCodVolEnd.setNamedParameter("PRODCODVOL", codVolProd);
                queValidaCodVolEnd.setNamedParameter("ENDCODVOL", estDestPK.getCodVol());
                rset = queValidaCodVolEnd.executeQuery();
                if (rset.next()) {
                    // True only when the count is above zero. An empty result or a zero count
                    // gives false.
                    return rset.getInt(1) > 0;
                }
            } finally {
                NativeSql.releaseResources(queValidaCodVolEnd);
                JdbcUtils.closeResultSet(rset);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return false;
    }

    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
            EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica,
            BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, (IEstoqueEnderecoPK) estOrigPK,
                (IEstoqueEnderecoPK) estDestPK, qtdVolOrig, codUsu, tarefaAtomica, nuTarefa, sequencia);
    }

    @Override
    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estOrigPK,
            IEstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica,
            BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        TarefaVO tarVO = (TarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa"))
                .wrapInterface(TarefaVO.class);
        PersistentLocalEntity tarEntity = null;
        PersistentLocalEntity ittEntity = null;
        Timestamp now = TimeUtils.getNow();

        tarVO.setCODTAREFA(BigDecimal.valueOf(TipoTarefa.TRANSFERENCIA.getCodTarefa()));
        tarVO.setCODUSU(codUsu);
        tarVO.setCODPARC(estOrigPK.getCodParc());
        // An atomic transfer is created already finished ('F'). Otherwise the task stays open
        // ('A').
        tarVO.setSITUACAO((tarefaAtomica) ? "F" : "A");
        tarVO.setDTALTER(now);
        tarVO.setDTTAREFA(now);
        if (nuTarefa == null) {
            tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
        } else {
            tarEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", nuTarefa);
            // The existing task is reused. Its item at (nuTarefa, sequencia) is removed before the
            // replacement item is created below.
            dwfEntityFacade.removeEntity("ItemTarefa", new Object[] { nuTarefa, sequencia });
        }
        // The VO is wrapped again from the entity, so NUTAREFA holds the new or existing key. When
        // nuTarefa is given, the values set above are discarded and the stored task is used as it
        // is.
        tarVO = (TarefaVO) ((DynamicVO) tarEntity.getValueObject()).wrapInterface(TarefaVO.class);

        // Converts the origin quantity into the destination volume.
        BigDecimal qtdVolDest = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(),
                estDestPK.getCodVol());
        // Precision 0 in a MathContext means unlimited precision, so this round call keeps every
        // digit of the converted quantity.
        qtdVolDest = qtdVolDest.round(new MathContext(0, RoundingMode.CEILING));

        // This return happens after the Tarefa was created or, when nuTarefa was given, after its
        // old item was removed. A zero transfer therefore leaves that task without the item and
        // returns null to the caller.
        if (qtdVolOrig.compareTo(BigDecimal.ZERO) == 0 && qtdVolDest.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        ItemTarefaVO ittVO = (ItemTarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa"))
                .wrapInterface(ItemTarefaVO.class);
        ittVO.setNUTAREFA(tarVO.getNUTAREFA());
        ittVO.setCODEMP(estOrigPK.getCodEmp());
        ittVO.setCODENDORIGEM(estOrigPK.getCodEnd());
        ittVO.setCODENDDESTINO(estDestPK.getCodEnd());
        ittVO.setCODVOLORIG(estOrigPK.getCodVol());
        ittVO.setCODVOLDEST(estDestPK.getCodVol());
        ittVO.setQTDORIG(qtdVolOrig);
        ittVO.setQTDDEST(qtdVolDest);
        ittVO.setCONTROLE(estOrigPK.getControle());
        ittVO.setCODPROD(estOrigPK.getCodProd());
        ittVO.setCODLOCAL(estOrigPK.getCodLocal());
        ittVO.setSITUACAO((tarefaAtomica) ? "F" : "A");
        if (tarefaAtomica) {
            ittVO.setCODUSUEXEC(codUsu);
            ittVO.setDHINICIALEXEC(now);
            ittVO.setDHFINALEXEC(now);
        }
        ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
        // The VO is wrapped again from the created entity, so the returned item carries the values
        // filled in on creation.
        ittVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);

        BigDecimal qtdOrigVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(),
                produtoVO.getCODVOL());
        BigDecimal qtdDestVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolDest, estDestPK.getCodVol(),
                produtoVO.getCODVOL());

        AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();

        atualizador.reset();

        // No retorno de separacao cancelada, a origem passa a usar o volume padrao do produto quando o estoque
        // do endereco so existe nesse volume
        if (processandoRetornoSeparacaoCancelada && !estOrigPK.getCodVol().equals(produtoVO.getCODVOL()) && this
                .isVolTgwestIgualVolProdutoEDiferenteEstPK(estOrigPK, produtoVO.getCODVOL())) {
            // The saved item keeps the quantity and volume set above. Only the origin stock update
            // uses the standard volume. setCodVol also changes the caller's estOrigPK object.
            qtdVolOrig = qtdOrigVolPad;
            estOrigPK.setCodVol(produtoVO.getCODVOL());
        }

        atualizador.setPK(estOrigPK);
        // Atomic tasks move the stock at once, as a negative at the origin and a positive at the
        // destination. Open tasks only record pending exits and entries. Each is kept both in the
        // address volume and in the product's standard volume.
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdVolOrig.negate());
            atualizador.setEstVolPad(qtdOrigVolPad.negate());
        } else {
            atualizador.setSaiPend(qtdVolOrig);
            atualizador.setSaiPendVolPad(qtdOrigVolPad);
        }
        atualizador.adicionarEstoque();

        // The same atualizador from CacheCenter serves both ends, so it is reset before the
        // destination key and quantities are set.
        atualizador.reset();
        atualizador.setPK(estDestPK);
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdVolDest);
            atualizador.setEstVolPad(qtdDestVolPad);
        } else {
            atualizador.setEntPend(qtdVolDest);
            atualizador.setEntPendVolPad(qtdDestVolPad);
        }
        atualizador.adicionarEstoque();

        dwfEntityFacade.clearSessionCache("EstoqueEndereco");

        insereTransferenciaWmsEmAberto(tarVO.getNUTAREFA(), codUsu, tarefaAtomica, dwfEntityFacade);

        // The vertical movement is recorded only for open transfers, not for atomic ones.
        if (!tarefaAtomica) {
            insereMovimentacaoVertical(ittVO);
        }

        return ittVO;
    }

}
