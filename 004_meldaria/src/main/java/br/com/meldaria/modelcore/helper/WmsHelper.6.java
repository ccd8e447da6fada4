package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WmsHelper implements IWmsHelper {

    /**
     * Task codes are not contiguous, and methods compare tasks by getCodTarefa.
     */
    public enum TipoTarefa {
        CONFERENCIA(1),
        ARMAZENAGEM(2),
        SEPARACAO(3),
        REABASTECIMENTO(4),
        TRANSFERENCIA(5),
        INVENTARIO(6),
        CONFERENCIA_PEDIDO(13),
        REABASTECIMENTO_CORRETIVO(15),;

        private final int codTarefa;

        TipoTarefa(int codTarefa) {
            this.codTarefa = codTarefa;
        }

        public int getCodTarefa() {
            return codTarefa;
        }
    }

    public static boolean notaUsaWMS(DynamicVO cabVO) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // For TIPATUALWMS "E", the note uses WMS when it has at least one TGWRXN row. For "B",
            // the separation query below decides. Any other value, including null, gives false.
            if ("E".equals(topVO.asString("TIPATUALWMS"))) {
                NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
                queRecMultiplasNotas.appendSql("SELECT COUNT(*) FROM TGWRXN WHERE NUNOTA = :NUNOTA");
                queRecMultiplasNotas.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                rset = queRecMultiplasNotas.executeQuery();
                // COUNT(*) always returns one row, so the result depends only on the count.
                if (rset.next() && rset.getInt(1) > 0) {
                    return true;
                } else {
                    return false;
                }
            } else if (!"B".equals(topVO.asString("TIPATUALWMS"))) {
                return false;
            }

            NativeSql queSeparacoes = new NativeSql(jdbc);
            queSeparacoes.appendSql("SELECT COUNT(*) FROM TGWSXN SXN  ");
            queSeparacoes.appendSql(" WHERE SXN.NUNOTA = :NUNOTA ");
            queSeparacoes.appendSql("  AND ( ");
            queSeparacoes.appendSql("       (SXN.STATUSNOTA <> 'C') "); // nota ainda não enviada ao WMS
            queSeparacoes.appendSql("        OR ");
            queSeparacoes.appendSql("       (SXN.STATUSNOTA = 'C' "); //nota enviada ao WMS
            queSeparacoes.appendSql("       AND EXISTS(SELECT 1 "); //contem algum item de tarefa aberto ou executando
            queSeparacoes.appendSql("                    FROM TGWITT ITT ");
            queSeparacoes.appendSql("                         WHERE ITT.NUTAREFA = SXN.NUTAREFACAN ");
            queSeparacoes.appendSql("                               AND ITT.SITUACAO IN ('A','E')) ");
            queSeparacoes.appendSql("        ) ");
            queSeparacoes.appendSql("       ) ");

            queSeparacoes.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rset = queSeparacoes.executeQuery();
            if (rset.next() && rset.getInt(1) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static DynamicVO organizarTarefas(TipoTarefa tipoTarefa, List<DynamicVO> itensTarefas, String situacao, BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
        // A null or empty list gives null.
        if (itensTarefas == null || itensTarefas.size() == 0) {
            return null;
        } else if (itensTarefas.size() == 1) {
            return itensTarefas.iterator().next();
        }

        // Checks once whether the user has any open link. The per-task query is prepared only in
        // that case; otherwise every item gets TAREFARESERVADA 1.
        NativeSql sqlTemAlgumVinculo = new NativeSql(CacheCenter.getJdbc());
        sqlTemAlgumVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A'");
        sqlTemAlgumVinculo.setNamedParameter("CODUSU", codUsu);
        ResultSet rset = sqlTemAlgumVinculo.executeQuery();

        NativeSql sqlVinculo = null;
        if (rset.next()) {
            sqlVinculo = new NativeSql(CacheCenter.getJdbc());
            sqlVinculo.setReuseStatements(true);
            sqlVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A' AND NUTAREFA = :NUTAREFA");
            sqlVinculo.setNamedParameter("CODUSU", codUsu);
        }
        NativeSql.releaseResources(sqlTemAlgumVinculo);
        for (DynamicVO itemTarefaVO : itensTarefas) {
            itemTarefaVO.setAceptTransientProperties(true);

            if (tipoTarefa.getCodTarefa() == TipoTarefa.ARMAZENAGEM.getCodTarefa()) {
                DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{itemTarefaVO.asBigDecimal("CODENDDESTINO")});
                // Only storage tasks rank by destination: a picking destination gets 0, any other
                // gets 1. All other task types get 1.
                if ("S".equals(endVO.asString("PICKING"))) {
                    itemTarefaVO.setProperty("PICKING", 0);
                } else {
                    itemTarefaVO.setProperty("PICKING", 1);
                }
            } else {
                itemTarefaVO.setProperty("PICKING", 1);
                itemTarefaVO.setProperty("TAREFADEPENDENTE", Integer.MAX_VALUE);
            }

            if (sqlVinculo != null) {
                sqlVinculo.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
                ResultSet rsetVinculo = sqlVinculo.executeQuery();
                // 0 when the user already has an open link to this task, 1 otherwise. This is the
                // first sort key.
                itemTarefaVO.setProperty("TAREFARESERVADA", !rsetVinculo.next() ? 1 : 0);
                rsetVinculo.close();
            } else {
                itemTarefaVO.setProperty("TAREFARESERVADA", 1);
            }

            EnderecoArmazenagemVO enderecoArmazenagemVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", itemTarefaVO.asBigDecimal("CODENDORIGEM"), EnderecoArmazenagemVO.class);
            itemTarefaVO.setProperty("ORDEM", enderecoArmazenagemVO.getORDEM());
            itemTarefaVO.setProperty("ENDERECO", enderecoArmazenagemVO.getENDERECO());

            int oc = itemTarefaVO.asInt("Tarefa.ORDEMCARGA");
            int empOc = itemTarefaVO.asInt("Tarefa.CODEMPOC");
            // A missing load order (0) is stored as Integer.MAX_VALUE for both parts, e.g.
            // "2147483647:2147483647". Otherwise the key is load order and company, e.g. "15:1".
            if (oc == 0) {
                oc = Integer.MAX_VALUE;
                empOc = Integer.MAX_VALUE;
            }
            itemTarefaVO.setProperty("OC", oc + ":" + empOc);

        }

        NativeSql.releaseResources(sqlVinculo);

        // Sort keys in priority order. The properties set in the loop above must exist on every
        // item before sorting.
        ListSorter sorter = new ListSorter("TAREFARESERVADA,Tarefa.PRIORIDADE,PICKING,OC,ORDEM,ENDERECO,NUTAREFA", 1);
        sorter.setDataSource(new ListSorter.DataSource() {
            public Object getPropertyValue(String name, Object targetObject) {
                return ((DynamicVO) targetObject).getProperty(name);
            }
        });

        // Null property values compare as greater than any value.
        sorter.setNullGreater(true);
        sorter.sort(itensTarefas);

        Iterator<?> ite = itensTarefas.iterator();
        // Clears this session's cached ItemTarefa entries so the re-read below does not come from
        // the session cache, and SITUACAO is checked against the current row.
        dwfEntityFacade.clearSessionCache("ItemTarefa");
        DynamicVO vo = null;
        while (ite.hasNext()) {
            try {
                vo = (DynamicVO) ite.next();
                // Each item is locked by a key built from task and sequence, e.g.
                // "item.tarefa.12:3". If the lock cannot be acquired, the catch skips the item and
                // the next one in sorted order is tried.
                String lockKey = "item.tarefa." + vo.asInt("NUTAREFA") + ":" + vo.asInt("SEQUENCIA");
                TXLock.getSingleton().lockResource(lockKey, false);
                FinderWrapper finder = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[]{vo.asInt("NUTAREFA"), vo.asInt("SEQUENCIA")});
                Collection<DynamicVO> itensTarefa = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                // When the finder returns no row, the VO from the sorted list is kept and its own
                // SITUACAO is compared.
                if (!itensTarefa.isEmpty()) {
                    vo = itensTarefa.iterator().next();
                }
                // situacao must not be null. The first locked item whose SITUACAO matches is
                // returned.
                if (situacao.equals(vo.asString("SITUACAO"))) {
                    return vo;
                }
            } catch (TXLock.LockNotAcquiredException e) {
            }
            // Cleared on every miss so the method returns null when no item is both lockable and
            // in the wanted situation.
            vo = null;
        }
        return vo;
    }

    public static void validaAlteracaoOC(DynamicVO cabVO) throws Exception {
        if (!notaUsaWMS(cabVO)) {
            return;
        }

        // The statement is kept in the CacheCenter and reused across calls, so a CacheCenter
        // instance must be registered. NUNOTA is set again on every call.
        NativeSql queTemSeparacoesWMS = CacheCenter.getInstance().getSQLFromCache("queTemSeparacoesWMS.sql");
        if (queTemSeparacoesWMS == null) {
            queTemSeparacoesWMS = new NativeSql(CacheCenter.getJdbc());
            queTemSeparacoesWMS.appendSql("SELECT 1 FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA = 'N'");
            queTemSeparacoesWMS.setReuseStatements(true);
            CacheCenter.getInstance().putSQLOnCache("queTemSeparacoesWMS.sql", queTemSeparacoesWMS);
        }
        queTemSeparacoesWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        ResultSet rset = null;
        try {
            rset = queTemSeparacoesWMS.executeQuery();
            // Any separation with STATUSNOTA 'N' blocks the change of load order.
            if (rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05075", new Exception("O pedido com número único " + cabVO.asBigDecimal("NUNOTA") + " já foi enviado para separação no WMS e não pode ter a ordem de carga alterada."));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    public static void validaConfirmacaoRecebimento(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queRecebimentos = new NativeSql(jdbc);
            queRecebimentos.appendSql("SELECT NURECEBIMENTO, SITUACAO FROM TGWREC WHERE NUNOTA = :NUNOTA");
            queRecebimentos.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queRecebimentos.executeQuery();
            // The first receipt in situation 0, 1 or 2 throws. Other situations let confirmation
            // go on. A SQL NULL SITUACAO reads as 0 through getInt and so throws the first error.
            while (rset.next()) {
                int situacao = rset.getInt("SITUACAO");
                int nuRecebimento = rset.getInt("NURECEBIMENTO");
                switch (situacao) {
                    case 0: {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05681", new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " ainda não passou pelo processo de conferência."));
                    }
                    case 1: {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05682", new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " está em processo de conferência."));
                    }
                    case 2: {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05683", new Exception("Nota não pode ser confirmada. Processo de conferência do recebimento: " + nuRecebimento + " com divergências."));
                    }
                }
            }
            rset.close();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static boolean validaExisteLastroCamadaPorEmpresa(DynamicVO produtoVO, BigDecimal codEmp) throws Exception {
        // True when the product has at least one active TGWLCE row for the company.
        return NativeSql.getBigDecimal("COUNT(*)", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?", new Object[]{produtoVO.asBigDecimal("CODPROD"), codEmp}).intValue() > 0;

    }

    public static void validaExigenciaNormaPaletizacao(DynamicVO produtoVO, JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {

        // The check runs only when this parameter is on. Products with EXIGELASTROCAMADAS "N" are
        // exempt; null or any other value is checked.
        if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao")) {

            if ("N".equals(produtoVO.asString("EXIGELASTROCAMADAS"))) {
                return;
            }

            boolean erroUNPad = false;
            int errosVOA = 0;
            // The default unit fails only when the product has no active TGWLCE row for the
            // company and its own LASTRO or CAMADAS is zero.
            if (!validaExisteLastroCamadaPorEmpresa(produtoVO, codEmp)) {
                if (produtoVO.asDouble("LASTRO") == 0 || produtoVO.asDouble("CAMADAS") == 0) {
                    erroUNPad = true;
                }
            }
            // Runs on the caller's connection, which is not closed here.
            NativeSql queValLastroCamadasVOA = new NativeSql(jdbc);
            queValLastroCamadasVOA.appendSql(" SELECT COUNT(1) FROM TGFVOA WHERE CODPROD = :CODPROD AND ATIVO = 'S' ");
            // Null LASTRO or CAMADAS counts as zero, so such alternative units are reported too.
            queValLastroCamadasVOA.appendSql(" AND (nullValue(LASTRO, 0) = 0 OR nullValue(CAMADAS, 0) = 0) ");
            queValLastroCamadasVOA.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));

            ResultSet rset = null;
            try {
                rset = queValLastroCamadasVOA.executeQuery();
                if (rset.next()) {
                    errosVOA = rset.getInt(1);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            if (erroUNPad || errosVOA > 0) {
                // Message example for a failing default unit plus two alternative units:
                // "...informados para sua unidade padrão e 2 unidades alternativas."
                String descrProd = produtoVO.asInt("CODPROD") + " - " + WmsHelper.getDescricaoProduto(produtoVO) + (StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) == null ? "" : (" [" + produtoVO.asString("COMPLDESC") + "]"));
                StringBuffer msgErro = new StringBuffer();
                msgErro.append("O produto ").append(descrProd).append(" não possui lastro ou camadas informados para ");
                if (erroUNPad) {
                    msgErro.append("sua unidade padrão");
                    if (errosVOA > 0) {
                        msgErro.append(" e ");
                    }
                }
                if (errosVOA > 0) {
                    if (errosVOA == 1) {
                        msgErro.append("uma unidade alternativa");
                    } else {
                        msgErro.append(errosVOA).append(" unidades alternativas");
                    }
                }
                msgErro.append(".");

                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05076", new Exception(msgErro.toString()));
            }

        }
    }

    public static String getDescricaoProduto(DynamicVO produto) throws Exception {
        boolean mostrarReferenciaDescricaoProduto = MGECoreParameter.getParameterAsBoolean("wms.mostrar.referencia.descricao.produto");
        if (mostrarReferenciaDescricaoProduto) {
            return produto.asString("REFERENCIA") + " " + produto.asString("DESCRPROD");
        }
        return produto.asString("DESCRPROD");
    }


    public static boolean temOcorrenciaEstoqueWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        // Uses the caller's connection and leaves it open.
        NativeSql queTgwenp = new NativeSql(jdbc);

        queTgwenp.appendSql("SELECT 1 FROM TGWENP WHERE NUNOTA = :NUNOTA");
        queTgwenp.setNamedParameter("NUNOTA", nuNota);
        boolean temTGWENP = false;
        ResultSet rset = queTgwenp.executeQuery();

        if (rset.next()) {
            temTGWENP = true;
        }
        rset.close();
        return temTGWENP;
    }

    public static void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        retornarOrrenciasEstoque(nuNota, dwfEntityFacade, null);
    }

    public static void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfEntityFacade, BigDecimal sequencia) throws Exception {
        // When no CacheCenter exists, this method registers one together with the thread-local
        // map, and removes both in the finally block. An existing CacheCenter is left untouched.
        boolean hasCacheCenter = CacheCenter.getInstance() != null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            if (!hasCacheCenter) {
                MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
                // Garante um cache center
                CacheCenter.registryInstance(dwfEntityFacade);
                CacheCenter.getInstance().putJdbcOnCache(jdbc);

            }
            Collection<PersistentLocalEntity> estoquesNotaEntity = null;
            // With no sequence, every stock row of the note is returned.
            if (sequencia != null) {
                estoquesNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{nuNota, sequencia}));
            } else {
                estoquesNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", " this.NUNOTA = ? ", new Object[]{nuNota}));
            }

            PersistentLocalEntity entityCabNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
            DynamicVO cabVO = (DynamicVO) entityCabNota.getValueObject();
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // The partner is part of the stock key only when the operation type updates WMS stock
            // by partner; otherwise zero is used.
            BigDecimal codParc = WmsHelper.atalizaEstoqueWMS(topVO) ? cabVO.asBigDecimal("CODPARC") : BigDecimal.ZERO;
            for (PersistentLocalEntity persistentEntity : estoquesNotaEntity) {
                DynamicVO estoqueNotaVO = (DynamicVO) persistentEntity.getValueObject();
                BigDecimal codEmp = estoqueNotaVO.asBigDecimal("CODEMP");
                // The location is always zero in the stock key written back here.
                BigDecimal codLocal = BigDecimal.ZERO;
                BigDecimal codProd = estoqueNotaVO.asBigDecimal("CODPROD");
                String controle = estoqueNotaVO.asString("CONTROLE");
                BigDecimal codEnd = estoqueNotaVO.asBigDecimal("CODEND");
                String codVol = estoqueNotaVO.asString("CODVOL");
                // The updater comes from the cache and is reused for every row, so each row sets
                // its key and amounts again before adding.
                AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
                atualizador.setPK(codEmp, codLocal, controle, codEnd, codProd, codVol, codParc);
                atualizador.reset();
                atualizador.setEstoque(estoqueNotaVO.asBigDecimal("ESTOQUE"));
                atualizador.setEstVolPad(estoqueNotaVO.asBigDecimal("ESTOQUEVOLPAD"));
                // The row's quantity is added back to stock and then the row is deleted, so a
                // note's stock occurrences are returned only once.
                atualizador.adicionarEstoque();
                persistentEntity.remove();
            }
        } finally {
            if (!hasCacheCenter) {
                MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
                CacheCenter.unregistry();
            }
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static boolean tipMovPermiteWms(String tipMov) {
        // Matches by substring of "C-O-P-V-D-E-J-Q-L-T", e.g. "V" gives true and "X" false. A null
        // tipMov throws.
        return ("C" + "-O" + "-P" + "-V" + "-D" + "-E" + "-J" + "-Q" + "-L" + "-T").indexOf(tipMov) >= 0;
    }

}
