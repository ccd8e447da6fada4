package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.wms.IChaveEstoqueMGE;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WmsHelper implements IWmsHelper {
    private static EntityFacade dwfEntityFacade;
    private Map<BigDecimal, Set<String>> cacheDivergenciaEstMovPorEmpresa;
    private boolean paramSeparacaoPorAreaConferencia;
    private BigDecimal codUsu;

    // --------------------------------------------------------------
    // Separação
    // --------------------------------------------------------------

    private boolean existemMaisFilhos(BigDecimal nuSeparacaoMae, JdbcWrapper jdbc) throws Exception {
        NativeSql queBuscaQuantidadeFilhos = null;
        ResultSet rs = null;
        boolean existemFilhos = false;
        try {
            queBuscaQuantidadeFilhos = new NativeSql(jdbc);
            // Each GROUP BY NUSEPFILHA group counts one distinct daughter, so the outer SUM gives
            // the number of distinct daughter separations of this mother in a single row. With no
            // daughters the sum is null, getInt reads it as 0 and the result is false.
            queBuscaQuantidadeFilhos.appendSql(" SELECT SUM(COUNT(DISTINCT(NUSEPFILHA))) QTDSEPFILHAS ");
            queBuscaQuantidadeFilhos.appendSql("  FROM TGWSVAR ");
            queBuscaQuantidadeFilhos.appendSql("  WHERE NUSEPMAE = :NUSEPARACAO ");
            queBuscaQuantidadeFilhos.appendSql(" GROUP BY NUSEPFILHA ");
            queBuscaQuantidadeFilhos.setNamedParameter("NUSEPARACAO", nuSeparacaoMae);
            rs = queBuscaQuantidadeFilhos.executeQuery();
            if (rs.next()) {
                // Mais de uma separação filha.
                existemFilhos = rs.getInt("QTDSEPFILHAS") > 1;
            }
        } finally {
            NativeSql.releaseResources(queBuscaQuantidadeFilhos);
            JdbcUtils.closeResultSet(rs);
        }
        return existemFilhos;
    }

    @Override
    public void cancelarSeparacaoAgrupada(DynamicVO separacaoVO) throws Exception {
        // Both parameters are the NUSEPMAE of the given separation, so this finds the mother
        // itself and all of its daughters, including the given one.
        Collection<DynamicVO> separacoesAgrupadaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? OR this.NUSEPMAE = ? ",
                new Object[]{separacaoVO.asBigDecimal("NUSEPMAE"), separacaoVO.asBigDecimal("NUSEPMAE")}));
        for (DynamicVO sepAgrupadaVO : separacoesAgrupadaVO) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("QuantidadeCheckoutSeparacao", " this.NUSEPARACAO = ? ", new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
            // A null or zero NUSEPMAE marks the mother. Anything else is treated as a daughter and
            // goes through the not-started cancellation.
            if (sepAgrupadaVO.asBigDecimalOrZero("NUSEPMAE").longValue() == 0) {
                //mãe
                cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
            } else {
                // filha não iniciada
                cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void cancelarSeparacaoMae(BigDecimal nuSeparacao, BigDecimal nuTarefa) throws Exception {
        // Dependencies go first, then the task items and the separation, and the task last. Items
        // and separation both carry this NUTAREFA.
        processaCancelamentoDependenciasSepMae(nuTarefa);
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ",
                new Object[]{nuTarefa}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? ",
                new Object[]{nuSeparacao}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", " this.NUTAREFA = ? ",
                new Object[]{nuTarefa}));
    }

    @Override
    public boolean docaReservadaOrdemCarga(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        // BigDecimal.equals also compares scale, so only a zero with scale 0 returns here. A value
        // such as 0.00 goes on to the query.
        if (ordemCarga.equals(BigDecimal.ZERO)) {
            return false;
        }

        // With the area-based separation parameter off, the dock is never treated as reserved and
        // nothing is cleared.
        if (paramSeparacaoPorAreaConferencia) {
            StringBuffer where = new StringBuffer();
            where.append(" this.CODDOCA = ? ");
            where.append(" AND this.CODEMPOC = ? ");
            where.append(" AND this.ORDEMCARGA = ? ");
            where.append(" AND (SELECT COUNT(0) ");
            where.append("        FROM TGWSXN SXN ");
            where.append("       WHERE SXN.NUSEPARACAO = this.NUSEPARACAO ");
            where.append("         AND STATUSNOTA <> 'C') > 0 ");
            Collection<?> separacoes = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("Separacao", where.toString(),
                            new Object[]{codDoca, codEmpOC, ordemCarga}));
            boolean temSeparacoesDoca = !separacoes.isEmpty();
            //Se não encontro separações realizadas e a ordem nunca foi enviada, limpo a doca
            if (!temSeparacoesDoca && !ordemCargaEnviadaWMS(codEmpOC, ordemCarga)) {
                this.limpaDocaOrdemCarga(codEmpOC, ordemCarga);
            }
            return temSeparacoesDoca;
        }
        return false; // Se o parâmetro estiver desligado, não validar
    }

    @Override
    public boolean docaReUtilizada(BigDecimal codDoca, BigDecimal nuRecebimento, BigDecimal nuSeparacao) throws Exception {
        // The receipt or separation passed in is excluded by its own key, so the record being
        // edited never counts as reusing its own dock.
        Collection<?> recebimentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Recebimento",
                "this.CODDOCA = ? AND this.NURECEBIMENTO <> ? AND this.SITUACAO <> 6", new Object[]{codDoca, nuRecebimento}));
        boolean reutilizada = !recebimentos.isEmpty();
        if (!reutilizada) {
            // Separations are queried only when no other receipt holds the dock. Situations 6 and
            // 8 and cancelled separations are ignored.
            Collection<?> separacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao",
                    "this.CODDOCA = ? AND this.NUSEPARACAO <> ? AND this.SITUACAO NOT IN(6, 8) AND this.CANCELADA <> 'S'", new Object[]{codDoca, nuSeparacao}));
            reutilizada = !separacoes.isEmpty();
        }
        return reutilizada;
    }

    // --------------------------------------------------------------
    // Estoque
    // --------------------------------------------------------------

    private boolean estoqueDivergeMovimentacao(IChaveEstoqueMGE chaveMGE) throws Exception {
        // Divergences are loaded once per company for the life of this helper.
        if (!cacheDivergenciaEstMovPorEmpresa.containsKey(chaveMGE.getCodEmp())) {
            // The empty set goes into the cache before the query runs. If the query fails, the
            // company stays cached as empty and later lookups return false.
            cacheDivergenciaEstMovPorEmpresa.put(chaveMGE.getCodEmp(), new HashSet<>());
            BigDecimal codLocal = this.getCodLocalAjusteEstoque(chaveMGE.getCodEmp());
            NativeSql queEstDivMov = new NativeSql(CacheCenter.getJdbc());
            queEstDivMov.loadSql(WmsHelper.class, "queEstDivMov.sql");
            queEstDivMov.setNamedParameter("CODEMP", chaveMGE.getCodEmp());
            // Only a positive adjustment location keeps the $CODLOCALWHERE$ filter. Zero or null
            // drops that block, and CODLOCAL is still bound afterwards.
            if (BigDecimalUtil.getValueOrZero(codLocal).compareTo(BigDecimal.ZERO) > 0) {
                queEstDivMov.removeSQLComment("$CODLOCALWHERE$");
            } else {
                queEstDivMov.removeSQLBlock("$CODLOCALWHERE$");
            }
            queEstDivMov.setNamedParameter("CODLOCAL", codLocal);
            ResultSet rset = queEstDivMov.executeQuery();
            while (rset.next()) {
                // Entries use the same "codProd:controle" key as the lookup below. For example,
                // product 1500 gives a key starting with "1500:".
                String prodDivergencia = getIdProduto(rset.getBigDecimal("CODPROD"), rset.getString("CONTROLE"));
                cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.getCodEmp()).add(prodDivergencia);
            }
            rset.close();
        }

        return cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.getCodEmp()).contains(getIdProduto(chaveMGE.getCodProd(), chaveMGE.getControle()));
    }

    // --------------------------------------------------------------
    // Auxiliares
    // --------------------------------------------------------------
    private BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp) throws Exception {
        return getCodLocalAjusteEstoque(codEmp, this.dwfEntityFacade);
    }

    public static BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        // The company's own WMSLOCALAJEST takes precedence. A null or zero value falls back to the
        // global parameter "wms.local.ajuste.estoque".
        BigDecimal codLocal = empresaVO.asBigDecimalOrZero("WMSLOCALAJEST");
        if (codLocal.intValue() == 0) {
            codLocal = (BigDecimal) MGECoreParameter.getParameter("wms.local.ajuste.estoque");
        }
        return codLocal;
    }

    private String getIdProduto(BigDecimal codProd, String controle) {
        return BigDecimalUtil.getValueOrZero(codProd).toString() + ":" + ComercialUtils.trimControleEstoque(controle);
    }

    /**
     * DTINICIO defaults to today when absent, and both dates lose their time part. A null DTFIM
     * stays null.
     */
    public static void ajustaDatasIniciFim(DynamicVO vo) {
        if (vo.asTimestamp("DTINICIO") == null) {
            vo.setProperty("DTINICIO", new Timestamp(TimeUtils.getToday()));
        } else {
            vo.setProperty("DTINICIO", TimeUtils.clearTime(vo.asTimestamp("DTINICIO")));
        }

        if (vo.asTimestamp("DTFIM") != null) {
            vo.setProperty("DTFIM", TimeUtils.clearTime(vo.asTimestamp("DTFIM")));
        }
    }

    public static boolean existeEstoqueEndereco(BigDecimal codEnd) throws Exception {
        NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
        // Pending entries and current stock are both in standard volume, so their sum is the
        // address's total load. An address with no rows gives null, read as 0.
        queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
        queEstoqueEndereco.appendSql(" FROM TGWEST ");
        queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND ");
        queEstoqueEndereco.setNamedParameter("CODEND", codEnd);

        ResultSet rset = queEstoqueEndereco.executeQuery();
        boolean existeEstoque = false;
        if (rset.next()) {
            // Only a positive total counts as stock; zero or negative means the address is free.
            if (rset.getDouble("ESTATUAL") > 0) {
                existeEstoque = true;
            }
        }
        rset.close();
        return existeEstoque;
    }

    private boolean existeItemTarefa(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa})).isEmpty();
    }

    private boolean existeTarefaCheckoutIndefinidoEmAndamento(BigDecimal nuTarefa, BigDecimal codEmpOC) throws Exception {
        // Only items heading to the company's indefinite checkout address, and in situation 'E',
        // count.
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa, getEnderecoCheckoutIndefinido(codEmpOC, this.dwfEntityFacade)})).isEmpty();
    }

    @Override
    public boolean existeTarefaEmAndamento(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa})).isEmpty();
    }

    @Override
    public boolean existeTarefaIniciada(BigDecimal nuTarefa) throws Exception {
        // Started means any item in a situation other than 'A' or 'C'.
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO <> 'A' AND this.SITUACAO <> 'C' ", new Object[]{nuTarefa})).isEmpty();
    }

    @Override
    public void finalizaTarefa(BigDecimal nuTarefa) throws Exception {
        PersistentLocalEntity tarEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{nuTarefa});
        DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();

        // An already finished task is left as is, so its DTALTER and CODUSU are not overwritten.
        if (!"F".equals(tarVO.asString("SITUACAO"))) {
            tarVO.setProperty("SITUACAO", "F");
            tarVO.setProperty("DTALTER", TimeUtils.getNow());
            tarVO.setProperty("CODUSU", codUsu);
            tarEntity.setValueObject((EntityVO) tarVO);
        }
    }

    // Gera uma tarefa de transferência do estoque endereçado para o endereço destino.
    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica) throws Exception {
        // Convenience overload: no receipt, no existing task and no validity date.
        return WmsHelper.gerarTransferenciaEnderecosEspeciais(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, null, null);
    }

    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuRecebimento,
                                                                  BigDecimal nuTarefa) throws Exception {
        return WmsHelper.gerarTransferenciaEnderecosEspeciais(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, nuRecebimento, nuTarefa, null);
    }

    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuRecebimento,
                                                                  BigDecimal nuTarefa, Timestamp dtVal) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estOrigWmsPK.getCodProd()})).wrapInterface(ProdutoVO.class);
        Timestamp now = TimeUtils.getNow();
        // cria a tarefa
        TarefaEstoqueHelper tarefaEstoqueHelper = new TarefaEstoqueHelper(dwfEntityFacade);
        TarefaVO tarefaVo;
        // When a task number is given, the item is added to that task. Otherwise a new transfer
        // task is created, and its number is the one returned.
        if (nuTarefa == null) {
            tarefaVo = tarefaEstoqueHelper.gerarTarefaTransferencia(estOrigWmsPK, codUsu, tarefaAtomica, now);
            nuTarefa = tarefaVo.getNUTAREFA();
        }
        // The quantity arrives in the origin volume (estOrigWmsPK.getCodVol()) and is converted to
        // the product's standard volume for the item and the stock update.
        BigDecimal qtdeAvariadaVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtdAvariada,
                estOrigWmsPK.getCodVol(), prodVO.getCODVOL());
        // insere item da tarefa
        ItemTarefaVO ittVO = tarefaEstoqueHelper.gerarItemTarefa(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, nuTarefa, prodVO, now, qtdeAvariadaVolPad);

        // The receipt-linked overload is used only when a receipt number is supplied.
        if (nuRecebimento != null) {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, nuRecebimento);
        } else {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade);
        }
        // The validity date is registered against the item before the stock update that follows.
        atualizarEstoqueComDataValidade(tarefaAtomica, dtVal, dwfEntityFacade, ittVO);
        // atualiza estoque
        atualizarEstoqueTransferenciaEspecial(estOrigWmsPK, qtdAvariada, qtdAvariada, estOrigWmsPK.getCodVol(), codEndDest,
                tarefaAtomica, dtVal, dwfEntityFacade, ittVO, qtdeAvariadaVolPad);
        return nuTarefa;
    }

    /**
     * Same flow as the overload above, except that UMA is passed on to the task item.
     */
    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuRecebimento,
                                                                  BigDecimal nuTarefa, Timestamp dtVal, String UMA) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estOrigWmsPK.getCodProd()})).wrapInterface(ProdutoVO.class);
        Timestamp now = TimeUtils.getNow();
        // cria a tarefa
        TarefaEstoqueHelper tarefaEstoqueHelper = new TarefaEstoqueHelper(dwfEntityFacade);
        TarefaVO tarefaVo;
        if (nuTarefa == null) {
            tarefaVo = tarefaEstoqueHelper.gerarTarefaTransferencia(estOrigWmsPK, codUsu, tarefaAtomica, now);
            nuTarefa = tarefaVo.getNUTAREFA();
        }
        BigDecimal qtdeAvariadaVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtdAvariada,
                estOrigWmsPK.getCodVol(), prodVO.getCODVOL());
        // insere item da tarefa
        ItemTarefaVO ittVO = tarefaEstoqueHelper.gerarItemTarefa(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, nuTarefa, prodVO, now, qtdeAvariadaVolPad, UMA);

        if (nuRecebimento != null) {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, nuRecebimento);
        } else {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade);
        }
        atualizarEstoqueComDataValidade(tarefaAtomica, dtVal, dwfEntityFacade, ittVO);
        // atualiza estoque
        atualizarEstoqueTransferenciaEspecial(estOrigWmsPK, qtdAvariada, qtdAvariada, estOrigWmsPK.getCodVol(), codEndDest,
                tarefaAtomica, dtVal, dwfEntityFacade, ittVO, qtdeAvariadaVolPad);
        return nuTarefa;
    }

    public static void atualizarEstoqueComDataValidade(boolean tarefaAtomica, Timestamp dtVal, EntityFacade dwfEntityFacade,
                                                       ItemTarefaVO ittVO) throws Exception {
        // Without a validity date nothing is recorded.
        if (dtVal != null) {
            EstoqueDataValidadeHelper dtHelp = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
            dtHelp.registraDataValidadeLigacaoTarefa(ittVO, dtVal);
            // Only atomic tasks touch the address validity stock; otherwise the date stays linked
            // to the task item alone.
            if (tarefaAtomica) {
                // The origin address counts as checkout only when its EXCLCONF is 'S'.
                boolean isOrigemCheckout = "S".equals(NativeSql.getString("EXCLCONF", "TGWEND", "CODEND = ?", new Object[]{ittVO.getCODENDORIGEM()}));
                //Se for origem de checkout, inclui a data de validade no endereço destino em vez de atualizá-la.
                if (isOrigemCheckout) {
                    EstoqueDataValidadeHelper.DadosEstoqueDataValidade dadosEstoque =
                            new EstoqueDataValidadeHelper.DadosEstoqueDataValidade(ittVO.getCODEMP(), ittVO.getCODLOCAL(), ittVO.getCONTROLE(), ittVO.getCODENDDESTINO(), ittVO.getCODPROD(),
                                    ittVO.getCODVOLDEST(), BigDecimal.ZERO, dtVal);
                    dadosEstoque.setQuantidadeVolPad(ittVO.getQTDDEST());
                    dtHelp.incluirInfoEstoqueDataValidade(dadosEstoque);
                } else {
                    dtHelp.atualizarInfoEstoqueDataValidade(ittVO, dtVal);
                }
            }
        }
    }
}
