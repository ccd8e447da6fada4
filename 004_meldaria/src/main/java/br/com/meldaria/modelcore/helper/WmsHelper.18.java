package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.FinderException;

public class WmsHelper implements IWmsHelper {

    private static EntityFacade dwfEntityFacade;

    /**
     * Only open auxiliary addresses (DHFIN null) are stamped with the current time. Closed ones
     * keep their end date. This method uses the facade passed in, not the class field.
     */
    public static void atualizaEnderecosAuxiliares(BigDecimal nuSeparacao, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> col = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("EnderecoAuxiliar", "this.DHFIN IS NULL AND this.NUSEPARACAO = ?", nuSeparacao));

        for (PersistentLocalEntity persistent : col) {
            DynamicVO voEndAuxiliar = (DynamicVO) persistent.getValueObject();
            voEndAuxiliar.setProperty("DHFIN", TimeUtils.getNow());
            persistent.setValueObject((EntityVO) voEndAuxiliar);
        }
    }

    private void cancelaNotaTGWSXN(BigDecimal nuSeparacao, BigDecimal nuTarefa, BigDecimal nuNota) throws Exception {
        try {
            // A missing NotaSeparacao skips the status change, and the cancellation carries on.
            PersistentLocalEntity sxnEntity = dwfEntityFacade.findEntityByPrimaryKey("NotaSeparacao", new Object[]{nuNota, nuSeparacao});
            DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
            sxnVO.setProperty("STATUSNOTA", "C");
            sxnVO.setProperty("NUTAREFACAN", nuTarefa);
            sxnEntity.setValueObject((EntityVO) sxnVO);
        } catch (FinderException ignored) {
        }

        Collection<?> itensNotaWms = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? AND this.NUNOTA = ? ", new Object[]{nuSeparacao, nuNota}));
        // At least one ItemNotaWMS row is expected for this separation and note. Only the first
        // row found is removed.
        PersistentLocalEntity iteNotaWMSEntity = (PersistentLocalEntity) itensNotaWms.iterator().next();
        iteNotaWMSEntity.remove();

        //verifica se possui outras sxn com nota em status "N" para esta separação
        Collection<?> notasSeparacao = dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", new Object[]{nuSeparacao}));

        boolean temNotasSep = false;

        for (Iterator<?> ite = notasSeparacao.iterator(); ite.hasNext(); ) {
            DynamicVO sxnVO = (DynamicVO) ite.next();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", sxnVO.asBigDecimal("NUNOTA"));
            if ("N".equals(cabVO.asString("STATUSNOTA"))) {
                temNotasSep = true;
                break;
            }
        }

        DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);
        BigDecimal codDoca = sepVO.asBigDecimalOrZero("CODDOCA");
        BigDecimal codEmpOC = sepVO.asBigDecimalOrZero("CODEMPOC");
        BigDecimal ordemCarga = sepVO.asBigDecimalOrZero("ORDEMCARGA");

        // The dock is freed only when every check passes: a note of this separation still has
        // status N, the dock's address holds no stock, and the dock is neither reused by another
        // separation nor reserved for the load order.
        if (temNotasSep && !existeEstoqueEndereco(sepVO.asBigDecimal("Doca.EnderecoArmazenagem.CODEND")) && !docaReUtilizada(codDoca, BigDecimal.ZERO, nuSeparacao)
                && !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
            setaDocaLiberada(codDoca);
        }
    }

    private boolean isSituacaoValidaParaCancelamento(BigDecimal nuNota, int situacao) {
        // With a note, only situation 1 may be cancelled. Without one, any situation of 0 or more
        // except 8 may be. For example, 3 passes without a note but fails with one.
        return (nuNota != null) ? (situacao == 1)
                : (situacao >= 0 && situacao != 8);
    }

    @Override
    public void cancelarSeparacaoNaoIniciadaWms(BigDecimal nuSeparacao, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        // Flowrack boxes are removed whatever the situation, even when the cancellation itself is
        // refused below.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("CaixaFlowrack", "this.NUSEPARACAO = ?", new Object[]{nuSeparacao}));

        PersistentLocalEntity sepEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[]{nuSeparacao});
        DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();

        if (isSituacaoValidaParaCancelamento(nuNota, sepVO.asInt("SITUACAO"))) {
            BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

            NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
            queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
            // With a note, the USANOTA block is enabled and NUNOTA and SEQNOTA are bound. Without
            // one, only NUSEPARACAO filters the items.
            if (nuNota != null) {
                queItensSeparacao.removeSQLComment("USANOTA");
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                queItensSeparacao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                queItensSeparacao.setNamedParameter("SEQNOTA", sequencia);
            }
            queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);
            ResultSet rsetItens = queItensSeparacao.executeQuery();
            while (rsetItens.next()) {
                BigDecimal qtdeSeparacao = rsetItens.getBigDecimal("QTDE");

                StringBuffer whereItt = new StringBuffer();
                whereItt.append("this.NUTAREFA = ? ");
                whereItt.append("AND this.CODEMP = ? ");
                whereItt.append("AND this.CODLOCAL = ? ");
                whereItt.append("AND this.CONTROLE = ? ");
                whereItt.append("AND this.CODPROD = ? ");
                Collection<Object> paramsItt = new ArrayList<>();
                paramsItt.add(nuTarefa);
                paramsItt.add(rsetItens.getBigDecimal("CODEMPWMS"));
                paramsItt.add(rsetItens.getBigDecimal("CODLOCAL"));
                // CONTROLE is trimmed the same way as in the item conversion below, so the finder
                // and the conversion see the same value.
                paramsItt.add(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
                paramsItt.add(rsetItens.getBigDecimal("CODPROD"));
                Collection<?> itensTarefa = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("ItemTarefa", whereItt.toString(), paramsItt.toArray()));

                BigDecimal qtdeAbater;
                // The separated quantity is spread over the matching task items in finder order
                // until it reaches zero or the items run out. For example, 10 separated against
                // items of 6 and 7 takes all 6 from the first, then 4 from the second, which keeps
                // 3.
                for (Iterator<?> ite = itensTarefa.iterator(); ite.hasNext() && qtdeSeparacao.doubleValue() > 0.0D; qtdeSeparacao = qtdeSeparacao.subtract(qtdeAbater)) {
                    PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
                    DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                    DynamicVO prodVO = ittVO.asDymamicVO("Produto");
                    String controle = ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE"));
                    // QTDORIG is held in CODVOLORIG, so it is converted to the product's CODVOL
                    // before it is compared with the separated quantity, which is in that unit.
                    BigDecimal qtdeTarefa = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, ittVO
                            .asBigDecimal("QTDORIG"), controle, ittVO.asString("CODVOLORIG"), prodVO.asString("CODVOL"));
                    qtdeAbater = null;
                    if (qtdeTarefa.doubleValue() > qtdeSeparacao.doubleValue()) {
                        qtdeAbater = qtdeSeparacao;
                    } else {
                        qtdeAbater = qtdeTarefa;
                    }

                    // The abated amount is converted back into the item's origin and destination
                    // units, because the item keeps one quantity in each.
                    BigDecimal qtdeOrigem = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO
                            .asString("CODVOL"), ittVO.asString("CODVOLORIG"));
                    BigDecimal qtdeDestino = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO
                            .asString("CODVOL"), ittVO.asString("CODVOLDEST"));

                    // Both quantities go in negated so the abated amount is taken back from the
                    // task's stock figures before the item shrinks or is removed.
                    atualizaEstoqueTarefa(ittVO, qtdeOrigem.negate(), qtdeDestino.negate(), null);
                    cancelaDependencias(ittVO);

                    // se removeu todas as quantidade desse item da tarefa?
                    if (ittVO.asDouble("QTDORIG") == qtdeOrigem.doubleValue() && ittVO.asDouble("QTDDEST") == qtdeDestino.doubleValue()) {
                        // remove o item da tarefa
                        ittEntity.remove();
                    } else {
                        // atualiza a quantidade do item da tarefa
                        ittVO.setProperty("QTDORIG", ittVO.asBigDecimal("QTDORIG").subtract(qtdeOrigem));
                        // Only part was abated, so each quantity keeps its remainder in its own
                        // unit.
                        ittVO.setProperty("QTDDEST", ittVO.asBigDecimal("QTDDEST").subtract(qtdeDestino));
                        ittEntity.setValueObject((EntityVO) ittVO);
                    }
                }
            }
            // NUTAREFA is cleared from the separation before the now-empty task is removed, so the
            // separation no longer points at it.
            Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
            if (itensTarefa.isEmpty()) {
                sepVO.setProperty("NUTAREFA", null);
                sepEntity.setValueObject((EntityVO) sepVO);
                dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
            }
        }

        if (nuNota != null) {
            // Sequence 0 removes every item of the note. Any other value removes only that item,
            // and the note link goes once its last item is gone. The sequence must be non-null
            // whenever a note is given.
            if (sequencia.intValue() == 0) {
                dwfEntityFacade.removeByCriteria(
                        new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
                dwfEntityFacade
                        .removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
            } else {
                dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ? AND this.SEQNOTA = ?",
                        new Object[]{nuSeparacao, nuNota, sequencia}));
                Collection<?> itensNotaWms = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
                if (itensNotaWms.isEmpty()) {
                    dwfEntityFacade.removeByCriteria(
                            new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
                }
            }

            Collection<?> notasSeparacoes = dwfEntityFacade
                    .findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
            // The separation is removed once no link for this note remains. A load order that is
            // already gone is ignored.
            if (notasSeparacoes.isEmpty()) {
                BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
                BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
                sepEntity.remove();
                try {
                    dwfEntityFacade.removeEntity("OrdemCarga", new Object[]{codEmp, ordemCarga});
                } catch (FinderException finderException) {
                }
            }
        } else {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            if (itensNotaWms.isEmpty()) {
                dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            }
            Collection<?> notasSeparacoes = dwfEntityFacade
                    .findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            if (notasSeparacoes.isEmpty()) {
                BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
                BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
                sepEntity.remove();
                // A load order of 0 means none is attached. Otherwise the load order is kept and
                // only its ENVIOWMS flag is reset to N.
                if (ordemCarga.intValue() != 0) {
                    PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
                    DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
                    ordemCargaVO.setProperty("ENVIOWMS", "N");
                    ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
                }
            }
        }
        //remove os Endereços Auxiliares
        dwfEntityFacade.removeByCriteria(new FinderWrapper("EnderecoAuxiliar", " this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
    }

    /*
     * Cancela a separação informada e as separações Mãe ligadas a ela.
     * Mães sem nota são canceladas quando não possuem mais filhas; as demais têm a ligação desfeita e são canceladas.
     */
    @Override
    public void cancelarSeparacaoAgrupadaLigacao(DynamicVO separacaoVO, JdbcWrapper jdbc) throws Exception {
        StringBuffer whereSeparacao = new StringBuffer();
        whereSeparacao.append(" EXISTS (SELECT 1 FROM TGWSVAR SVAR WHERE SVAR.NUSEPFILHA = ? AND SVAR.NUSEPMAE = this.NUSEPARACAO) ");
        whereSeparacao.append("   OR this.NUSEPARACAO = ? ");

        FinderWrapper finder = new FinderWrapper("Separacao", whereSeparacao.toString(),
                new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO"), separacaoVO.asBigDecimal("NUSEPARACAO")});
        // Separations without NUNOTA come first, then those without NUMNOTA, so note-less mothers
        // are handled before the separations that carry notes.
        finder.setOrderBy(" (CASE WHEN NUNOTA IS NULL THEN 0 ELSE 1 END), (CASE WHEN NUMNOTA IS NULL THEN 0 ELSE 1 END) ");
        Collection<DynamicVO> separacoesAgrupadasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        for (DynamicVO sepAgrupadaVO : separacoesAgrupadasVO) {
            Long nuNota = sepAgrupadaVO.asBigDecimalOrZero("NUNOTA").longValue();
            Long numNota = sepAgrupadaVO.asBigDecimalOrZero("NUMNOTA").longValue();
            // Missing NUNOTA and NUMNOTA count as zero. Both zero marks a mother without a note,
            // which is cancelled only once no child remains. Either way, it skips the generic
            // cancellation below.
            if ((nuNota.longValue() == 0L) && (numNota.longValue() == 0L)) {
                if (!existemMaisFilhos(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), jdbc)) {
                    cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
                }
                continue;
            }
            atualizarLigacaoSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"), jdbc);
            // A null note cancels the whole separation. The zero sequence is not read on that
            // path.
            cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
        }
    }

    /*
     * Atualiza os itens da tarefa Mãe com as quantidades restantes, removendo os que ficaram sem saldo,
     * e remove a ligação com a separação filha
     */
    private void atualizarLigacaoSeparacaoMae(BigDecimal nuSeparacaoFilha, BigDecimal nuTarefaFilha, JdbcWrapper jdbc) throws Exception {
        NativeSql queBuscaItensTarefaMae = null;
        ResultSet rs = null;
        try {
            queBuscaItensTarefaMae = new NativeSql(jdbc);
            queBuscaItensTarefaMae.appendSql(" SELECT ITT.NUTAREFA, ");
            queBuscaItensTarefaMae.appendSql("        ITT.SEQUENCIA, ");
            // Remaining mother quantity is the mother's QTDORIG minus the share linked to this
            // child. For example, 10 with a child share of 4 leaves 6.
            queBuscaItensTarefaMae.appendSql("        (ITT.QTDORIG - SVAR.QTDFILHA) AS QTDRESTANTE ");
            queBuscaItensTarefaMae.appendSql(" FROM TGWITT ITT ");
            queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSVAR SVAR ON (SVAR.SEQITTMAE = ITT.SEQUENCIA) ");
            queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPMAE AND SEP.NUTAREFA = ITT.NUTAREFA) ");
            queBuscaItensTarefaMae.appendSql(" WHERE SVAR.NUSEPFILHA = :NUSEPARACAO ");
            queBuscaItensTarefaMae.setNamedParameter("NUSEPARACAO", nuSeparacaoFilha);

            rs = queBuscaItensTarefaMae.executeQuery();

            while (rs.next()) {
                BigDecimal nuTarefaMae = rs.getBigDecimal("NUTAREFA");
                BigDecimal sequenciaMae = rs.getBigDecimal("SEQUENCIA");
                BigDecimal qtdRestante = rs.getBigDecimal("QTDRESTANTE");

                PersistentLocalEntity itemTarefaMaeEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[]{nuTarefaMae, sequenciaMae});
                DynamicVO itemTarefaMaeVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
                // At zero or below, the mother item's dependencies are cancelled and then the item
                // is removed. Otherwise both quantities are set to the remainder.
                if (qtdRestante.doubleValue() > 0.0D) {
                    itemTarefaMaeVO.setProperty("QTDORIG", qtdRestante);
                    itemTarefaMaeVO.setProperty("QTDDEST", qtdRestante);

                    itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaMaeVO);
                } else {
                    cancelaDependencias(itemTarefaMaeVO);
                    dwfEntityFacade.removeEntity("ItemTarefa", new Object[]{nuTarefaMae, sequenciaMae});
                }
            }

            // The link rows are removed only after the loop, because the query above finds the
            // mother items through them.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("LigacaoSeparacaoAgrupada", " this.NUSEPFILHA = ? ", new Object[]{nuSeparacaoFilha}));
        } finally {
            // Released in finally so the statement and result set are closed even when an update
            // fails.
            NativeSql.releaseResources(queBuscaItensTarefaMae);
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Each child item linked to the given mother item gets the mother's origin address. The value
     * passed as nuSequenciaFilha is matched against the mother item's SEQUENCIA.
     */
    public static void atualizarSeparacaoFilha(BigDecimal nuTarefaMae, BigDecimal nuSequenciaFilha, BigDecimal codEnderecoOrigemMae, JdbcWrapper jdbc)
            throws Exception {
        NativeSql queBuscaItensTareFilha = null;
        ResultSet rs = null;
        try {
            queBuscaItensTareFilha = new NativeSql(jdbc);
            // Statement reuse is enabled because this method may be called repeatedly with the
            // same SQL.
            queBuscaItensTareFilha.setReuseStatements(true);

            queBuscaItensTareFilha.appendSql(" SELECT ITTM.CODENDORIGEM AS CODENDORIGEM_MAE, ITT.* ");
            queBuscaItensTareFilha.appendSql(" FROM TGWITT ITTM  ");
            queBuscaItensTareFilha.appendSql(" \tINNER JOIN TGWSEP SEPM ON (ITTM.NUTAREFA = SEPM.NUTAREFA) ");
            queBuscaItensTareFilha.appendSql(" \tINNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPMAE = SEPM.NUSEPARACAO AND ITTM.SEQUENCIA = SVAR.SEQITTMAE) ");

            queBuscaItensTareFilha.appendSql(" \tINNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPFILHA) ");
            queBuscaItensTareFilha
                    .appendSql(" \tINNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA AND ITT.SEQUENCIA = SVAR.SEQITTFILHA) ");

            queBuscaItensTareFilha.appendSql(" \tWHERE ITTM.SEQUENCIA = :SEQUENCIA ");
            queBuscaItensTareFilha.appendSql(" \t\tAND ITTM.NUTAREFA = :NUTAREFA ");
            // Only a mother item that already has this origin address selects its children.
            queBuscaItensTareFilha.appendSql(" \t\tAND ITTM.CODENDORIGEM = :CODENDORIGEM ");

            queBuscaItensTareFilha.setNamedParameter("NUTAREFA", nuTarefaMae);
            queBuscaItensTareFilha.setNamedParameter("SEQUENCIA", nuSequenciaFilha);
            queBuscaItensTareFilha.setNamedParameter("CODENDORIGEM", codEnderecoOrigemMae);

            rs = queBuscaItensTareFilha.executeQuery();

            while (rs.next()) {
                BigDecimal nuTarefaFilha = rs.getBigDecimal("NUTAREFA");
                BigDecimal nuSeqeucniaTarefaFilha = rs.getBigDecimal("SEQUENCIA");

                PersistentLocalEntity ittFIlhaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[]{nuTarefaFilha, nuSeqeucniaTarefaFilha});
                DynamicVO ittfaFilhaVO = (DynamicVO) ittFIlhaEntity.getValueObject();

                ittfaFilhaVO.setProperty("CODENDORIGEM", codEnderecoOrigemMae);

                ittFIlhaEntity.setValueObject((EntityVO) ittfaFilhaVO);
            }
        } finally {
            NativeSql.releaseResources(queBuscaItensTareFilha);
            JdbcUtils.closeResultSet(rs);
        }
    }
}
