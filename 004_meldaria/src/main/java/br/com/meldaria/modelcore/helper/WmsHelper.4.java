package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.wms.IHistoricoCodBarras;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class WmsHelper implements IWmsHelper {

    private static EntityFacade dwfEntityFacade;

    public static class HistoricoCodBarras implements IHistoricoCodBarras {
        public String codVol;
        public String codBarras;
        public String controle;
        public BigDecimal quantidade;
        public String divideMultiplica;
    }

    /**
     * Holds the moved amount (the *Split fields) and the remainder left on the original item (the
     * other fields).
     */
    public static class ItemSplit {
        private int qtdSplitUnPad;
        private int qtdOrigSplit;
        private int qtdDestSplit;
        private int qtdUnPad;
        private int qtdOrig;
        private int qtdDest;
    }

    /**
     * Working copy of a task item. Quantities and weight change here during a split, while entity
     * and itemVO keep the stored row.
     */
    public static class ItemTarefa {
        double pesoBruto;
        double m3;
        BigDecimal qtdOrigBK;
        BigDecimal qtdVolPad;
        BigDecimal qtdOrig;
        BigDecimal qtdDest;
        BigDecimal nuTarefa;

        int sequencia;
        PersistentLocalEntity entity;
        DynamicVO itemVO;
    }

    /**
     * Splits the items of each returned area's task into new tasks and separations, so each new
     * separation stays within the area's weight and m3 limits. Original items are moved whole or
     * in part, and each is deleted once its whole quantity has been moved.
     */
    public static void gerarSplitSeparacoes(BigDecimal codEmp, BigDecimal codOrdemCarga, BigDecimal codAreaSep, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {

        int percMaxOcupacaoAreaSep = MGECoreParameter.getParameterAsInt("wms.perc.max.ocupacao.area.sep");

        NativeSql queBuscaSeqConexao = new NativeSql(jdbc);
        // Statement reuse matters because this query runs once per item processed.
        queBuscaSeqConexao.setReuseStatements(true);
        queBuscaSeqConexao.appendSql(" SELECT ");
        queBuscaSeqConexao.appendSql(" \t TDP.SEQUENCIADEP ");
        queBuscaSeqConexao.appendSql(" FROM TGWTDP TDP ");
        queBuscaSeqConexao.appendSql(" WHERE ");
        queBuscaSeqConexao.appendSql("   TDP.NUTAREFA = TDP.NUTAREFADEP ");
        queBuscaSeqConexao.appendSql("   AND TDP.NUTAREFA = :NUTAREFA ");
        queBuscaSeqConexao.appendSql("   AND TDP.SEQUENCIA = :SEQUENCIA ");

        NativeSql queBuscaAreasSep = new NativeSql(jdbc);
        queBuscaAreasSep.setReuseStatements(true);
        queBuscaAreasSep.loadSql(WmsHelper.class, "queBuscaAreasSep.sql");
        queBuscaAreasSep.setNamedParameter("CODEMP", codEmp);
        queBuscaAreasSep.setNamedParameter("ORDEMCARGA", codOrdemCarga);
        queBuscaAreasSep.setNamedParameter("CODAREASEP", codAreaSep);
        ResultSet rs = queBuscaAreasSep.executeQuery();


        DynamicVO separacaoOriginalVO = null;

        // Guarda a relação entre as novas separações e tarefas geradas a partir do split da seguinte forma
        // Key-> NUSEPARACAO, Value-> NUTAREFA
        Map<BigDecimal, BigDecimal> separacoesTarefasGeradas = new HashMap<>();

        while (rs.next()) {
            // The area is taken from each row, so the codAreaSep argument only filters the query.
            codAreaSep = rs.getBigDecimal("CODAREASEP");

            double pesoMaxAreaSep = rs.getDouble("PESOMAX");
            double m3MaxAreaSep = rs.getDouble("M3MAX");

            // Se não houver nem peso nem m3 para a área de separação passada, não é possível fazer o split.
            if ((pesoMaxAreaSep == 0) && (m3MaxAreaSep == 0)) {
                continue;
            }

            double totalPesoAcumulado = 0;
            double totalm3Acumulado = 0;

            DynamicVO novaTarefaVO = null;
            DynamicVO novaSeparacaoVO = null;

            BigDecimal nuTarefaOrig = rs.getBigDecimal("NUTAREFA");

            List<ItemTarefa> listItemTarefaAreaSep = getItensTarefaAreaSep(codAreaSep, nuTarefaOrig, jdbc);

            ItemTarefa itemTarefaAtual = null;
            PersistentLocalEntity separacaoEntityAntiga = null;
            PersistentLocalEntity tarefaEntityAntiga = null;
            PersistentLocalEntity itemTarefaConexao = null;
            boolean primeiroItemTarefa = false;

            if (!listItemTarefaAreaSep.isEmpty()) {

                FinderWrapper findSep = new FinderWrapper("Separacao", "this.NUTAREFA = ?", new Object[]{nuTarefaOrig});
                // Assumes every task in the result has a Separacao. An empty result makes next()
                // throw NoSuchElementException.
                separacaoEntityAntiga = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(findSep).iterator().next();
                separacaoOriginalVO = (DynamicVO) separacaoEntityAntiga.getValueObject();
                tarefaEntityAntiga = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", nuTarefaOrig);
                DynamicVO tarefaAntigaVO = (DynamicVO) tarefaEntityAntiga.getValueObject();

                // An item leaves the list only when it is fully moved. After a partial split, the
                // same head item is processed again with its reduced quantities, against a new
                // separation.
                do {
                    boolean removerItemOriginal = false;

                    if (itemTarefaAtual == null) {
                        itemTarefaAtual = listItemTarefaAreaSep.get(0);
                    }

                    itemTarefaConexao = null;

                    // A new task, separation and executant are created lazily, on the first item
                    // after start or after a limit hit.
                    if (novaSeparacaoVO == null) {
                        // === 1. Cria a tarefa de destino ===
                        novaTarefaVO = criarTarefaVo(tarefaAntigaVO, dwfEntityFacade);

                        // === 2. Cria a separação vinculada ===
                        novaSeparacaoVO = criarNovaSeparacaoVo(separacaoOriginalVO, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                        // === 2. Gera a Tarefa Executante
                        criarExecutanteTarefaVo(novaTarefaVO.asBigDecimal("NUTAREFA"), nuTarefaOrig, novaSeparacaoVO.asBigDecimal("NUSEPARACAO"), dwfEntityFacade);

                        // irá sinalizar que esse é o primeiro ITTAR da separação nova.
                        primeiroItemTarefa = true;

                        separacoesTarefasGeradas.put(novaSeparacaoVO.asBigDecimal("NUSEPARACAO"), novaTarefaVO.asBigDecimal("NUTAREFA"));
                    }

                    // Zero means the item has no connection in the same task, so no connection
                    // item is copied.
                    BigDecimal sequenciaDep = BigDecimal.ZERO;

                    queBuscaSeqConexao.setNamedParameter("NUTAREFA", tarefaAntigaVO.asBigDecimal("NUTAREFA"));
                    queBuscaSeqConexao.setNamedParameter("SEQUENCIA", itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"));
                    ResultSet rsCon = queBuscaSeqConexao.executeQuery();

                    if (rsCon.next()) {
                        sequenciaDep = rsCon.getBigDecimal("SEQUENCIADEP");
                    }

                    rsCon.close();

                    // === 4. VERIFICA SE LIMITE DE PESO OU M3 FOI ATINGIDO ===
                    if ((totalPesoAcumulado + itemTarefaAtual.pesoBruto) > pesoMaxAreaSep || ((m3MaxAreaSep > 0) && (totalm3Acumulado + itemTarefaAtual.m3) > m3MaxAreaSep)) {
                        // === 4 a. Não bateu no peso, então faz verificação do % da ocupação da área de separação
                        if (primeiroItemTarefa || ((pesoMaxAreaSep > 0) && ((totalPesoAcumulado / pesoMaxAreaSep) * 100) < percMaxOcupacaoAreaSep) || ((m3MaxAreaSep > 0) && ((totalm3Acumulado / m3MaxAreaSep) * 100) < percMaxOcupacaoAreaSep)) {

                            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaAtual.itemVO.asBigDecimal("CODPROD"));

                            String codVolOrig = itemTarefaAtual.itemVO.asString("CODVOLORIG");
                            String codVolDest = itemTarefaAtual.itemVO.asString("CODVOLDEST");
                            String controle = itemTarefaAtual.itemVO.asString("CONTROLE");
                            controle = getControle(controle);

                            String codVolUnPad = prodVO.asString("CODVOL");
                            double pesoUn = prodVO.asDouble("PESOBRUTO");
                            double m3Un = prodVO.asDouble("M3");

                            // intValue drops any fraction, so split quantities are whole standard
                            // units.
                            int qtdUnPad = itemTarefaAtual.qtdVolPad.intValue();
                            int qtdAjustadaUnPad = getQtdCompletaAreaSep(pesoMaxAreaSep, m3MaxAreaSep, m3Un, pesoUn, totalPesoAcumulado, totalm3Acumulado);

                            // Zero or less means no unit fits the remaining space. Nothing is
                            // copied, and the separation is still closed.
                            if (qtdAjustadaUnPad > 0) {
                                // Never moves more than the item still holds.
                                if (qtdAjustadaUnPad > qtdUnPad) {
                                    qtdAjustadaUnPad = qtdUnPad;
                                }

                                ItemSplit itemSplit = buildItemSplit(prodVO, qtdAjustadaUnPad, qtdUnPad, controle, codVolOrig, codVolDest, codVolUnPad);

                                // === Criação do ITENSTAREFA ===
                                DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO, itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                                ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);

                                if (sequenciaDep.intValue() != 0) {
                                    itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"), sequenciaDep, dwfEntityFacade);
                                    if (itemTarefaConexao != null) {
                                        DynamicVO ittConexaoVOAnt = (DynamicVO) itemTarefaConexao.getValueObject();
                                        DynamicVO ittConexaoVONovo = criarNovoItemTarefa(ittConexaoVOAnt, itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                                        vincularTarefaConexao(dwfEntityFacade, novoItemVO, ittConexaoVONovo);
                                    }
                                }

                                // Only the in-memory item is reduced here, and its weight and m3
                                // are recomputed from the product's unit values. The stored
                                // original row keeps its old quantities.
                                if (itemSplit.qtdUnPad > 0) {
                                    // posso atualizar o itemtarefaOriginal
                                    itemTarefaAtual.qtdVolPad = BigDecimal.valueOf(itemSplit.qtdUnPad);
                                    itemTarefaAtual.qtdOrig = BigDecimal.valueOf(itemSplit.qtdOrig);
                                    itemTarefaAtual.qtdDest = BigDecimal.valueOf(itemSplit.qtdDest);
                                    itemTarefaAtual.pesoBruto = itemSplit.qtdUnPad * pesoUn;
                                    itemTarefaAtual.m3 = itemSplit.qtdUnPad * m3Un;
                                } else {
                                    // o itemOriginal pode ser removido pois não tem mais
                                    removerItemOriginal = true;
                                }
                            }
                        }

                        // Once a limit is exceeded, the current separation is closed whether or
                        // not anything was split, so the next pass opens a new task and
                        // separation.
                        novaSeparacaoVO = null;
                        totalPesoAcumulado = 0;
                        totalm3Acumulado = 0;
                    } else {
                        totalPesoAcumulado += itemTarefaAtual.pesoBruto;
                        totalm3Acumulado += itemTarefaAtual.m3;

                        // === 5. Copia item da tarefa original ===
                        DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO, itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(), itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                        ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);

                        if (sequenciaDep.intValue() != 0) {
                            itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"), sequenciaDep, dwfEntityFacade);

                            if (itemTarefaConexao != null) {
                                DynamicVO ittConexaoVO = (DynamicVO) itemTarefaConexao.getValueObject();
                                DynamicVO novaIttConexaoVO = criarNovoItemTarefa(ittConexaoVO, itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(), itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                                vincularTarefaConexao(dwfEntityFacade, novoItemVO, novaIttConexaoVO);
                            }
                        }

                        removerItemOriginal = true;
                    }

                    // Only the first item after opening a separation may force a split regardless
                    // of occupancy.
                    primeiroItemTarefa = false;

                    // === 6. Remove item da tarefa original ===
                    if (removerItemOriginal) {
                        // Dependency rows are removed from both sides, where the item depends and
                        // where it is depended on, before the item itself is deleted.
                        dwfEntityFacade.removeByCriteria(new FinderWrapper("TarefaDependente", "(this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?) OR (this.NUTAREFA = ? AND this.SEQUENCIA = ?)",
                                new Object[]{itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"), itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"), itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"), itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA")}));
                        itemTarefaAtual.entity.remove();

                        itemTarefaAtual = null;
                        // Clearing the current item makes the next pass take the new list head.
                        listItemTarefaAreaSep.remove(0);

                        // The connection item is deleted only together with its original item.
                        if (itemTarefaConexao != null) {
                            itemTarefaConexao.remove();
                        }
                    }

                } while (!listItemTarefaAreaSep.isEmpty());
            }
        }

        // Runs once after all areas, using the separation of the last area that had items. It
        // stays null if no area had any.
        gerarItensSeparacoesNovas(dwfEntityFacade, separacaoOriginalVO, separacoesTarefasGeradas);

        rs.close();
    }

    /**
     * Links the new item to its new connection item. The dependent quantity is taken from the
     * connection item's QTDORIG.
     */
    private static void vincularTarefaConexao(EntityFacade dwfFacade, DynamicVO novoItemVO, DynamicVO ittConexaoVONovo) throws Exception {
        DynamicVO depVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TarefaDependente");
        depVO.setProperty("NUTAREFA", novoItemVO.asBigDecimal("NUTAREFA"));
        depVO.setProperty("SEQUENCIA", novoItemVO.asBigDecimal("SEQUENCIA"));
        depVO.setProperty("NUTAREFADEP", ittConexaoVONovo.asBigDecimal("NUTAREFA"));
        depVO.setProperty("SEQUENCIADEP", ittConexaoVONovo.asBigDecimal("SEQUENCIA"));
        depVO.setProperty("QTDDEP", ittConexaoVONovo.asBigDecimal("QTDORIG"));
        dwfFacade.createEntity("TarefaDependente", (EntityVO) depVO);
    }

    /**
     * Returns the first matching item, or null when none exists.
     */
    public static PersistentLocalEntity getItemTarefaConexao(BigDecimal nuTarefaAntigo, BigDecimal sequenciaCon, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> colItemTarefaConexaoVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[]{nuTarefaAntigo, sequenciaCon}));

        if (!colItemTarefaConexaoVO.isEmpty()) {
            return colItemTarefaConexaoVO.iterator().next();
        }

        return null;
    }

    /**
     * Null is returned as is. Values with more than 4 decimals are rounded to 4, so 1.234567
     * becomes a 4-decimal value, while 1.5 keeps its scale.
     */
    public static BigDecimal getRoundedContentChild(Element element, String tagName) {
        BigDecimal content = XMLUtils.getContentChildAsBigDecimal(element, tagName);
        if ((content != null) && (content.scale() > 4)) {
            content = BigDecimalUtil.getRounded(content, 4);
        }
        return content;
    }

    /**
     * Null or empty control becomes a single space; any other value is trimmed.
     */
    public static String getControle(String controle) {
        return StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim();
    }

    /**
     * Returns a condition fragment that refers to EnderecoArmazenagem->ENDERECO. It only works
     * inside a query where that path resolves. It matches addresses falling between a range's
     * start and end addresses.
     */
    public static String getFiltroEstoqueControlado() {
        StringBuffer where = new StringBuffer();
        where.append(" EXISTS (SELECT 1 FROM TGWFEG FEG ");
        where.append("\t\t\tINNER JOIN TGWEND EDI ON (EDI.CODEND = FEG.CODENDINI) ");
        where.append(" \t\t\tINNER JOIN TGWEND EDF ON (EDF.CODEND = FEG.CODENDFIN) ");
        where.append(" \t\t\tWHERE ");
        where.append("\t\t\t\t  EnderecoArmazenagem->ENDERECO BETWEEN EDI.ENDERECO AND EDF.ENDERECO)");
        return where.toString();
    }

    /**
     * Returns null when the barcode maps to no product, or when no history entry remains.
     */
    public static HistoricoCodBarras getHistoricoCodBarras(String codBarras, EntityFacade dwfEntityFacade) throws Exception {

        CodProdCodVolPair prodVolPair = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);

        if ((prodVolPair != null) && (prodVolPair.codProd != null)) {

            // This lookup uses the global DWF facade rather than the facade argument. It skips
            // history entries whose barcode is active in TGFVOA with a different quantity.
            Collection<?> historicosUnAlt = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("HistoricoUnidadeAlternativa",
                    "this.CODPROD = ? AND this.CODBARRA = ? AND NOT EXISTS (SELECT 1 FROM TGFVOA WHERE TGFVOA.CODPROD = this.CODPROD AND TGFVOA.CODVOL = this.CODVOL AND TGFVOA.CODBARRA = this.CODBARRA AND TGFVOA.QUANTIDADE <> this.QUANTIDADE AND TGFVOA.ATIVO = 'S')",
                    new Object[]{prodVolPair.codProd, codBarras}));


            if (historicosUnAlt.isEmpty()) {
                return null;
            }

            DynamicVO histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();

            HistoricoCodBarras historico = new HistoricoCodBarras();
            historico.codVol = histVO.asString("CODVOL");
            // Read through the VolumeAlternativo relation, so it may be null when no such volume
            // row exists.
            historico.divideMultiplica = histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA");
            // A null quantity becomes zero.
            historico.quantidade = histVO.asBigDecimalOrZero("QUANTIDADE");
            historico.codBarras = codBarras;

            return historico;
        }

        return null;
    }

    public static BigDecimal getNroItensVolume(BigDecimal nuConferencia, JdbcWrapper jdbc) throws Exception {

        NativeSql queNroVolumes = new NativeSql(jdbc);
        queNroVolumes.appendSql("SELECT COUNT(1) FROM TGWIVL WHERE NUCONFERENCIA = :NUCONFERENCIA");
        queNroVolumes.setNamedParameter("NUCONFERENCIA", nuConferencia);

        ResultSet rset = null;

        try {
            rset = queNroVolumes.executeQuery();

            // COUNT always yields one row, so the zero fallback is reached only if the query
            // returns none.
            if (rset.next()) {
                return rset.getBigDecimal(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        return BigDecimal.ZERO;
    }

    public static BigDecimal getPesoAtualEquipamento(DynamicVO tipoEquipVO, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {

        // Returns zero without querying when PESOMAX is 99999999 or more.
        if (tipoEquipVO.asInt("PESOMAX") >= 99999999) {
            return BigDecimal.ZERO;
        }

        NativeSql queBuscaPesoAtual = new NativeSql(jdbc);
        queBuscaPesoAtual.appendSql("SELECT SUM(PESOBRUTO) ");
        queBuscaPesoAtual.appendSql("  FROM TGWTEC ");
        queBuscaPesoAtual.appendSql(" WHERE CODUSU = :CODUSU ");
        // Sums only this user's rows with SITUACAO 'F'. The SUM is null when there are none, which
        // becomes zero below.
        queBuscaPesoAtual.appendSql("   AND SITUACAO = 'F'");

        queBuscaPesoAtual.setNamedParameter("CODUSU", codUsu);

        ResultSet rset = queBuscaPesoAtual.executeQuery();
        BigDecimal pesoBruto = BigDecimal.ZERO;

        if (rset.next()) {
            pesoBruto = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
        }

        rset.close();

        return pesoBruto;
    }

    /**
     * Any failure, including a missing item, is logged and returns zero, so callers cannot tell an
     * error from no stock.
     */
    public static BigDecimal getQtdDisponivelOutrosEnderecos(BigDecimal nuTarefa, BigDecimal sequencia) {
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});

            EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);

            return getQtdDisponivelOutrosEnderecos(estPK);
        } catch (Exception e) {
            System.err.println("[LiberacaoOcorrencia - QTDOUTROSEND:] " + e.getMessage());
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

}
