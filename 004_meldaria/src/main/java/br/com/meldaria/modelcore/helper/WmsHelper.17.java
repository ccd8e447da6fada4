package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.ejb.FinderException;

public class WmsHelper implements IWmsHelper {
    /**
     * Shared by every instance and used without a null check.
     */
    private static EntityFacade dwfEntityFacade;
    private boolean processandoRetornoSeparacaoCancelada = false;

    /**
     * Task codes are not contiguous, so the stored code is codTarefa, never ordinal().
     */
    public enum TipoTarefa { CONFERENCIA(1), ARMAZENAGEM(2), SEPARACAO(3), REABASTECIMENTO(4), TRANSFERENCIA(5), INVENTARIO(6), CONFERENCIA_PEDIDO(13), REABASTECIMENTO_CORRETIVO(15); private final int codTarefa; TipoTarefa(int codTarefa) { this.codTarefa = codTarefa; } public int getCodTarefa() { return codTarefa; }}

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.helper.wms.IWmsHelper#processarRetornoSeparacaoCancelada(java.math.BigDecimal, boolean)
     */
    @Override
    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao, boolean isConferenciaVolume) throws Exception{
        if(nuSeparacao == null) {
            return false;
        }

        boolean						    separacaoRetornada    			= false;
        BigDecimal					    codEndRetornoExpedicao			= null;

        PersistentLocalEntity sepLocalEntity         = dwfEntityFacade.findEntityByPrimaryKey("Separacao", nuSeparacao);
        DynamicVO             separacaoVO            = (DynamicVO) sepLocalEntity.getValueObject();
        BigDecimal            codEmp                 = separacaoVO.asBigDecimalOrZero("CODEMPOC");

        // A zero CODEMPOC makes the company come from the separation's note. A null CODEMP in the
        // first row raises CORE_E05100.
        if (codEmp.longValue() == 0) {
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

            try {
                NativeSql sqlBuscaEmpSeparacao = getSqlCodEmpNota(jdbc);

                sqlBuscaEmpSeparacao.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));

                ResultSet rsetCodEmpPed = sqlBuscaEmpSeparacao.executeQuery();

                if (rsetCodEmpPed.next()) {
                    codEmp = rsetCodEmpPed.getBigDecimal("CODEMP");
                }

                if (codEmp == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05100", new Exception(String.format("Empresa não encontrada na separacao %s", separacaoVO.asBigDecimal("NUSEPARACAO"))));
                }

            } finally {
                // Closing in finally releases the session even when the company lookup throws.
                JdbcWrapper.closeSession(jdbc);
            }
        }


        try{
            if(!"S".equals(separacaoVO.asString("CANCELADA")) || codEmp == null) {
                return separacaoRetornada;
            }

            // A fresh map per call, set only after the non-cancelled early return, so earlier
            // returns leave the thread's map untouched.
            MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

            DynamicVO empresaVO           = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            codEndRetornoExpedicao        = empresaVO.asBigDecimal("CODENDRETEXP");

            if (codEndRetornoExpedicao == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05101", new Exception("Separação " + nuSeparacao + " cancelada, porém o end. de retorno não foi configurado. Verique!"));
            }

            // A return coming from a volume conference skips all item, task and dock handling and
            // reports success.
            if (!isConferenciaVolume) {
                // cancela itens de recontagem
                //se nao esta retornando de uma conferencia volume
                cancelaItensTarefaRecontagemSepBalcao(separacaoVO);

                // Status 4 with conference status 3 marks recounting. All tasks of the conference
                // are finalised, and their open or in-execution items are cancelled.
                if ((separacaoVO.asBigDecimal("SITUACAO").intValue() == 4) && (separacaoVO.asBigDecimal("STATUSCONF").intValue() == 3)) {
                    //se a separacao estiver em recontagem
                    Collection<PersistentLocalEntity> tarefasPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Tarefa", " this.NUCONFERENCIA = ? ", new Object[] {separacaoVO.asBigDecimalOrZero("NUCONFERENCIA")}));
                    // The set drops duplicate task numbers, and the isEmpty check keeps the IN
                    // filter from running with no values.
                    Set<BigDecimal>                   nuTarefas         = new HashSet<>();
                    for (PersistentLocalEntity tarefaEntity : tarefasPersistent) {
                        DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
                        tarefaVO.setProperty("SITUACAO", "F");
                        tarefaEntity.setValueObject((EntityVO) tarefaVO);

                        nuTarefas.add(tarefaVO.asBigDecimal("NUTAREFA"));
                    }

                    if (!nuTarefas.isEmpty()) {
                        Collection<PersistentLocalEntity> itensTarefaRecontagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", " $IN{this.NUTAREFA}IN$ inCollection[0] AND this.SITUACAO IN('A', 'E') ", new Object[] {nuTarefas}));
                        for (PersistentLocalEntity ittEntity : itensTarefaRecontagem) {
                            DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                            ittVO.setProperty("SITUACAO", "C");
                            ittEntity.setValueObject((EntityVO) ittVO);
                        }
                    }
                }

                BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");

                Collection<ItemTarefaVO>          itensTarefaAtomicaVO        = new ArrayList<>();
                Collection<PersistentLocalEntity> itensTarefa                 = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO IN('A','F')",new Object[]{nuTarefa}));

                boolean                           parametroLoteUnico          = MGECoreParameter.getParameterAsBoolean("wms.endereco.lote.unico");

                for(PersistentLocalEntity ittEntity : itensTarefa) {
                    DynamicVO                         ittVO                 = (DynamicVO) ittEntity.getValueObject();
                    ProdutoVO                         produtoVO             = (ProdutoVO) ittVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
                    boolean                           atomicaParaIndefinido = false;

                    // Each item is cancelled before its transfer is generated, so it is not picked
                    // up again as open.
                    ittVO.setProperty("SITUACAO", "C");
                    ittEntity.setValueObject((EntityVO) ittVO);

                    BigDecimal                        codEndOrigem          = buscaDestinoSeparacao(separacaoVO, ittVO.asBigDecimal("SEQUENCIA"));
                    EstoqueEnderecoPK                 estOrigemPK           = new EstoqueEnderecoPK(ittVO, false);
                    estOrigemPK.setCodEnd(codEndOrigem);

                    EstoqueEnderecoPK                 estDestinoPK          = new EstoqueEnderecoPK(ittVO, false);

                    // Se o retorno não foi de uma atomica.
                    // Ou se o end. não contenha mais nada, incluir tudo em um unico end. de retorno para expedição.
                    if (parametroLoteUnico || enderecoSemOProduto(ittVO))   {

                        //Verifica se existe outro lote no endereço
                        if (loteNoEndereco(ittVO)) {
                            estDestinoPK.setCodEnd(codEndRetornoExpedicao);

                        } else if (isLoteUnico(ittVO.asBigDecimal("CODENDORIGEM"))) {
                            estDestinoPK.setCodEnd(empresaVO.asBigDecimal("CODENDARMINDEF"));
                            atomicaParaIndefinido = true;
                        } else {
                            estDestinoPK.setCodEnd(codEndRetornoExpedicao);
                        }
                    } else {
                        estDestinoPK.setCodEnd(codEndRetornoExpedicao);
                    }

                    try {
                        if (atomicaParaIndefinido) {
                            // registrar validade para endereco indefinido
                            EstoqueEnderecoVO estOrigVO = EstoqueEnderecoPK.montaPorEndDestino(ittVO).find(dwfEntityFacade);
                            Timestamp dtVal = estOrigVO.asTimestamp("DTVAL");

                            BigDecimal totalDtValTgwIttVal = BigDecimalUtil.getValueOrZero(
                                    NativeSql.getBigDecimal("COUNT(1)", "TGWITTVAL", "NUTAREFA = ?", new Object[]{nuTarefa}));

                            // Validity is registered only when the origin stock has DTVAL and the
                            // task has at least one TGWITTVAL row. A FinderException here is
                            // printed and swallowed, so the remaining items are still processed.
                            if (dtVal != null && totalDtValTgwIttVal.compareTo(BigDecimal.ONE) >= 0) {
                                registrarEstoqueValidade(empresaVO, nuTarefa, ittVO, estOrigVO);
                            }

                        }
                    } catch (javax.ejb.FinderException e) {
                        e.printStackTrace();
                    }

                    // This instance field is set before the transfer is generated, and nothing in
                    // this class clears it. Once a cancelled separation has been returned, it
                    // stays true for the rest of this object's life.
                    processandoRetornoSeparacaoCancelada = true;
                    ItemTarefaVO ittTransferencia = geraTransferenciaEntreEstoques(produtoVO, estOrigemPK, estDestinoPK, ittVO.asBigDecimal("QTDORIG"), AuthenticationInfo.getCurrent().getUserID(), true);
                    if(ittTransferencia != null) {
                        // Transient properties are enabled so CODENDORIGEMTAR can carry the item's
                        // original origin address. It is read back when the storage item is built,
                        // to send the goods home. Items bound for the indefinite address are left
                        // out of that storage.
                        ittTransferencia.setAceptTransientProperties(true);
                        ittTransferencia.setProperty("CODENDORIGEMTAR", ittVO.asBigDecimal("CODENDORIGEM"));

                        if (!atomicaParaIndefinido) {
                            itensTarefaAtomicaVO.add(ittTransferencia);
                        }
                    }
                }

                // The separation task is finalised only after every item has been cancelled and
                // transferred.
                finalizaTarefa(nuTarefa);

                List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

                for(ItemTarefaVO itemTarefaVO : itensTarefaAtomicaVO){
                    // The clone's key, NUTAREFA and SEQUENCIA are cleared so createEntity assigns
                    // new ones under the storage task. The transfer's QTDDEST becomes both
                    // quantities, e.g. QTDDEST 12 gives QTDORIG 12 and QTDDEST 12.
                    ItemTarefaVO novaIttArmazenagemVO = (ItemTarefaVO) itemTarefaVO.buildClone().wrapInterface(ItemTarefaVO.class);
                    novaIttArmazenagemVO.setPrimaryKey(null);
                    novaIttArmazenagemVO.setNUTAREFA(null);
                    novaIttArmazenagemVO.setSEQUENCIA(null);

                    BigDecimal    quantidadeArmazenar = itemTarefaVO.getQTDDEST();

                    novaIttArmazenagemVO.setSITUACAO("A");
                    novaIttArmazenagemVO.setCODUSUEXEC(null);
                    novaIttArmazenagemVO.setDHINICIALEXEC(null);
                    novaIttArmazenagemVO.setDHFINALEXEC(null);

                    novaIttArmazenagemVO.setCODENDORIGEM(codEndRetornoExpedicao);

                    novaIttArmazenagemVO.setCODENDDESTINO(itemTarefaVO.asBigDecimal("CODENDORIGEMTAR"));
                    novaIttArmazenagemVO.setQTDORIG(quantidadeArmazenar);
                    novaIttArmazenagemVO.setQTDDEST(quantidadeArmazenar);

                    itensTarefasGerados.add(novaIttArmazenagemVO);
                }

                excluiEtiquetasVolume(separacaoVO);

                //Unifica as itensTarefasGerados
                List<DynamicVO> itensTarefas = new ArrayList<>();
                itensTarefas.addAll(itensTarefasGerados);

                DynamicVO tarArmazenagemVO = null;

                // A storage task is created only when at least one item goes back to its origin.
                // It is linked to the separation's partner.
                if (!itensTarefas.isEmpty()) {
                    // Cria tarefa de armazenagem
                    PersistentLocalEntity tarEntity = insereTarefa(WmsHelper.TipoTarefa.ARMAZENAGEM, null, null, null, separacaoVO.asBigDecimal("CODPARC"));
                    tarArmazenagemVO  = (DynamicVO) tarEntity.getValueObject();

                    for (DynamicVO ittVO : itensTarefas) {
                        // Vincula o item a nova tarefa
                        ittVO.setProperty("NUTAREFA", tarArmazenagemVO.asBigDecimal("NUTAREFA"));

                        // Stock is updated before the item is persisted. The VO is re-read after
                        // createEntity so insereMovimentacaoVertical sees the generated keys.
                        atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);

                        PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
                        ittVO = (DynamicVO) ittEntity.getValueObject();
                        insereMovimentacaoVertical(ittVO);
                    }
                }
                dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? ", new Object[] {nuSeparacao}));

                FinderWrapper finder = new FinderWrapper("NotaSeparacao", " this.NUSEPARACAO = ? ", nuSeparacao);

                Collection<PersistentLocalEntity> notasSepEntity = dwfEntityFacade.findByDynamicFinder(finder);

                for (PersistentLocalEntity sxnEntity : notasSepEntity) {
                    DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
                    sxnVO.setProperty("STATUSNOTA", "C");

                    // NUTAREFACAN points at the new storage task when one was created, else at the
                    // cancelled separation task. ehRetornoMercadoria looks up this column to
                    // recognise a task as a goods return.
                    if(itensTarefas.isEmpty()){
                        sxnVO.setProperty("NUTAREFACAN", nuTarefa);
                    }else {
                        sxnVO.setProperty("NUTAREFACAN", tarArmazenagemVO.asBigDecimal("NUTAREFA"));
                    }


                    sxnEntity.setValueObject((EntityVO) sxnVO);
                }

                atualizaEnderecosAuxiliares(nuSeparacao, dwfEntityFacade);

                separacaoVO.setProperty("NUNOTA", null);

                sepLocalEntity.setValueObject((EntityVO) separacaoVO);

                // CODEMPOC is read from the separation here, so it stays zero even when the
                // company came from the note.
                BigDecimal codDoca  = separacaoVO.asBigDecimalOrZero("CODDOCA");
                BigDecimal codEmpOC = separacaoVO.asBigDecimalOrZero("CODEMPOC");
                BigDecimal ordemCarga = separacaoVO.asBigDecimalOrZero("ORDEMCARGA");
                DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);

                // The dock is released only when its address holds no stock, no other separation
                // reuses it and no load order reserves it.
                if(!existeEstoqueEndereco(docaVO.asBigDecimalOrZero("CODEND"))) {
                    if(!docaReUtilizada(codDoca, BigDecimal.ZERO, separacaoVO.asBigDecimalOrZero("NUSEPARACAO")) &&
                            !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga) ) {
                        this.setaDocaLiberada(codDoca);
                    }
                }
                separacaoRetornada = true;
                return separacaoRetornada;
            } else {
                return true;
            }


        } finally {
            // The per-thread map is removed only when it holds entries. An empty map stays bound
            // to the thread until the next call replaces it.
            if(MgeWmsSPListener.produtosAtualizadosPorEndereco.get() != null && MgeWmsSPListener.produtosAtualizadosPorEndereco.get().size() > 0){
                MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
            }
        }

    }

    /**
     * Writes one validity entry per TGWITTVAL row matching task, sequence, product and lot. Each
     * entry goes to the indefinite storage address, using company, product, volume and partner
     * from the origin stock.
     */
    private void registrarEstoqueValidade(DynamicVO empresaVO, BigDecimal nuTarefa, DynamicVO ittVO, EstoqueEnderecoVO estOrigVO) throws Exception, SQLException {
        NativeSql queBuscaTGWITTVAL = null;
        ResultSet rs                = null;
        JdbcWrapper jdbc            = dwfEntityFacade.getJdbcWrapper();

        try{
            queBuscaTGWITTVAL = new NativeSql(jdbc);
            queBuscaTGWITTVAL.appendSql(" SELECT ");
            queBuscaTGWITTVAL.appendSql(" NUTAREFA, SEQUENCIA, CODPROD, CONTROLE, DTVAL, QUANTIDADEVOLPAD ");
            queBuscaTGWITTVAL.appendSql(" FROM TGWITTVAL ");
            queBuscaTGWITTVAL.appendSql(" WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE ");

            queBuscaTGWITTVAL.setNamedParameter("NUTAREFA", nuTarefa);
            queBuscaTGWITTVAL.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));
            queBuscaTGWITTVAL.setNamedParameter("CODPROD", ittVO.asBigDecimal("CODPROD"));
            queBuscaTGWITTVAL.setNamedParameter("CONTROLE", ittVO.asString("CONTROLE"));

            rs = queBuscaTGWITTVAL.executeQuery();

            while(rs.next() ){
                Timestamp _dtVal = rs.getTimestamp("DTVAL");
                BigDecimal _quantidadeVolPad = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QUANTIDADEVOLPAD"));

                EstoqueDataValidadeHelper.DadosEstoqueDataValidade estoqueDtVal = new EstoqueDataValidadeHelper.DadosEstoqueDataValidade(
                        estOrigVO.getCODEMP()
                        ,BigDecimal.ZERO
                        ,estOrigVO.getCONTROLE()
                        ,empresaVO.asBigDecimal("CODENDARMINDEF")
                        ,estOrigVO.getCODPROD()
                        ,estOrigVO.getCODVOL()
                        ,estOrigVO.asBigDecimalOrZero("CODPARC")
                        ,_dtVal
                );

                estoqueDtVal.setQuantidadeVolPad(_quantidadeVolPad);

                EstoqueDataValidadeHelper estoqueDtValHelper = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
                estoqueDtValHelper.incluirInfoEstoqueDataValidade(estoqueDtVal);
            }

        } finally {
            NativeSql.releaseResources(queBuscaTGWITTVAL);
            JdbcWrapper.closeSession(jdbc);
            JdbcUtils.closeResultSet(rs);
        }
    }

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.helper.wms.IWmsHelper#excluiEtiquetasVolume(br.com.meldaria.jape.vo.DynamicVO)
     */
    @Override
    public void excluiEtiquetasVolume(DynamicVO separacaoVO) throws Exception {
        BigDecimal nuSeparacao      = separacaoVO.asBigDecimal("NUSEPARACAO");
        BigDecimal nuConferencia    = separacaoVO.asBigDecimalOrZero("NUCONFERENCIA");

        // remover os volumes registrados na separacao
        dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroEtiquetaVolume", " this.NUSEPARACAO = ? ", new Object[] {nuSeparacao}));

        //se é uma confer volume, tb remover aqui itens da conferencia
        if (nuConferencia.longValue() > 0) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemVolume", "this.NUCONFERENCIA = ?", new Object[]{nuConferencia}));
        }
    }

    /**
     * This is static and takes its facade from EntityFacadeFactory rather than the shared field.
     * The caller's jdbc is not closed here; only the statement and result set are released.
     */
    public static boolean ehRetornoMercadoria(DynamicVO itemTarefaVO, JdbcWrapper jdbc) throws Exception{
        NativeSql queExisteRetorno = null;
        ResultSet rs               = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", itemTarefaVO.asBigDecimal("CODEMP"));

        // verifica pelo endereço
        if (empresaVO.asBigDecimal("CODENDARMINDEF") != null && empresaVO.asBigDecimal("CODENDARMINDEF").intValue() == itemTarefaVO.asBigDecimal("CODENDORIGEM").intValue()) {
            return true;
        }


        try{
            queExisteRetorno = new NativeSql(jdbc);
            queExisteRetorno.appendSql(" SELECT 1 ");
            queExisteRetorno.appendSql("   FROM TGWSXN SXN ");
            queExisteRetorno.appendSql("  WHERE SXN.NUTAREFACAN = :NUTAREFA ");
            queExisteRetorno.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));

            rs = queExisteRetorno.executeQuery();
            // Any cancelled-note link to the item's task makes it a return.
            return rs.next();
        } finally {
            NativeSql.releaseResources(queExisteRetorno);
            JdbcUtils.closeResultSet(rs);
        }
    }

    private void cancelaItensTarefaRecontagemSepBalcao(DynamicVO separacaoVO) throws Exception {
        // A counter separation is one whose NUMNOTA, ORDEMCARGA and CODEMPOC are all null or zero.
        // Only then are its conference's unfinished items cancelled.
        boolean ehSeparacaoBalcao = separacaoVO.asBigDecimalOrZero("NUMNOTA").intValue() == 0
                && separacaoVO.asBigDecimalOrZero("ORDEMCARGA").intValue() == 0
                && separacaoVO.asBigDecimalOrZero("CODEMPOC").intValue() == 0;

        if (ehSeparacaoBalcao) {
            //itens ainda abertos de tarefas relacionadas a essa conferencia
            StringBuffer where = new StringBuffer();
            where.append(" this.SITUACAO NOT IN ('F', 'C') ");
            where.append(" AND EXISTS ( ");
            where.append(" \t           SELECT 1 FROM TGWTAR TAR ");
            where.append(" \t            WHERE TAR.NUCONFERENCIA = ? ");
            where.append(" \t              AND TAR.NUTAREFA = this.NUTAREFA ");
            where.append(" \t          ) ");

            // With no conference, NUCONFERENCIA is bound as zero and matches tasks stored with
            // zero.
            Collection<PersistentLocalEntity> itensTarefaRecontagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] {separacaoVO.asBigDecimalOrZero("NUCONFERENCIA")}));

            for (PersistentLocalEntity entity : itensTarefaRecontagem) {
                DynamicVO itemTarefaRecVO = (DynamicVO) entity.getValueObject();
                itemTarefaRecVO.setProperty("SITUACAO", "C");
                entity.setValueObject((EntityVO) itemTarefaRecVO);
            }
        }
    }

    /**
     * The statement is cached by id and reused. The caller binds NUSEPARACAO and closes the
     * session. A separation with several notes can return several rows.
     */
    public static NativeSql getSqlCodEmpNota(JdbcWrapper jdbc) {
        NativeSql sqlBuscaEmpSeparacao = new NativeSql(jdbc);
        sqlBuscaEmpSeparacao.setIdStatementFromCache("CancelamentoSeparacao_sqlBuscaEmpSeparacao");
        sqlBuscaEmpSeparacao.setReuseStatements(true);
        sqlBuscaEmpSeparacao.appendSql(" SELECT CODEMP");
        sqlBuscaEmpSeparacao.appendSql(" FROM TGFCAB CAB");
        sqlBuscaEmpSeparacao.appendSql(" \tINNER JOIN TGWSXN SXN ON (SXN.NUNOTA = CAB.NUNOTA)");
        sqlBuscaEmpSeparacao.appendSql(" WHERE SXN.NUSEPARACAO = :NUSEPARACAO");

        return sqlBuscaEmpSeparacao;
    }

}
