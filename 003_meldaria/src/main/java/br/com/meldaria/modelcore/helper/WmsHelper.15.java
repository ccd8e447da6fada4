package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class WmsHelper {

    /**
     * Each constant carries the CODTAREFA value stored on Tarefa. The numbers are not contiguous,
     * so use getCodTarefa rather than ordinal.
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
        TipoTarefa(int codTarefa){
            this.codTarefa = codTarefa;
        }

        public int getCodTarefa(){
            return codTarefa;
        }
    }

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private Map<BigDecimal, Set<String>> cacheDivergenciaEstMovPorEmpresa; 

    
    //Parametros
    private boolean paramUsaMovimentacaoVertical;
    private boolean paramReabastecerEstMinZero;
    private boolean paramPriorizaPickingReabastecimento;
    private boolean paramSeparacaoPorAreaConferencia;
    private BigDecimal paramCodEndGarantia;
    private int paramEnderecoCheckoutIndefinido;
    private boolean paramUtilizaMultProdutoConexao;
    
    

    private static boolean paramConfirmacaoNotaEntradaManual;
    
    private BigDecimal codUsu;


    /**
     * Caches, per company, the set of "codProd:controle" ids returned by queEstDivMov.sql, so the
     * query runs once per company for the life of this helper. The empty set is stored before the
     * query runs, so a company with no rows still counts as cached and is not queried again.
     */
    private boolean estoqueDivergeMovimentacao(ChaveEstoqueMGE chaveMGE) throws Exception {

        if (!cacheDivergenciaEstMovPorEmpresa.containsKey(chaveMGE.codEmp)) {

            cacheDivergenciaEstMovPorEmpresa.put(chaveMGE.codEmp, new HashSet<String>());

            BigDecimal codLocal = getCodLocalAjusteEstoque(chaveMGE.codEmp);

            NativeSql queEstDivMov = new NativeSql(CacheCenter.getJdbc());
            queEstDivMov.loadSql(WmsHelper.class, "queEstDivMov.sql");
            // The query is bound with product zero and a blank controle, and every row it returns
            // is added to the company's set. Later lookups only test membership in that set.
            queEstDivMov.setNamedParameter("CODPROD", BigDecimal.ZERO);
            queEstDivMov.setNamedParameter("CONTROLE", " ");
            queEstDivMov.setNamedParameter("CODEMP", chaveMGE.codEmp);
            queEstDivMov.setNamedParameter("CODLOCAL", codLocal);
            ResultSet rset = queEstDivMov.executeQuery();
            while (rset.next()) {
                // Ids must be built the same way here and in the lookup below, or a matching
                // product would never be found.
                String prodDivergencia = getIdProduto(rset.getBigDecimal("CODPROD"), rset.getString("CONTROLE"));
                cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.codEmp).add(prodDivergencia);
            }
            rset.close();
        }

        // Retorna se o par produto-empresa tem divergencia entre estoque e movimentação
        return cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.codEmp)
                .contains(getIdProduto(chaveMGE.codProd, chaveMGE.controle));
    }

    private BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp) throws Exception
    {
        return getCodLocalAjusteEstoque(codEmp,dwfEntityFacade);
    }
    /**
     * Uses the company's WMSLOCALAJEST. When that is null or zero, it falls back to the global
     * parameter wms.local.ajuste.estoque.
     */
    public static BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp,EntityFacade dwfEntityFacade) throws Exception
    {
        DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        BigDecimal codLocal =  empresaVO.asBigDecimalOrZero("WMSLOCALAJEST");
        if(codLocal.intValue() == 0)
          codLocal = (BigDecimal)MGECoreParameter.getParameter("wms.local.ajuste.estoque");
        return codLocal;
    }

    /**
     * Key format is product, colon, controle after ComercialUtils.trimControleEstoque. For
     * example, product 1050 with controle "LT7" gives "1050:LT7". A null product becomes "0:...".
     */
    private String getIdProduto(BigDecimal codProd, String controle) {
        return new StringBuilder(BigDecimalUtil.getValueOrZero(codProd).toString())
                .append(":")
                .append(ComercialUtils.trimControleEstoque(controle))
                .toString();
    }

    /**
     * DTINICIO is never left null: it defaults to today. Both dates lose their time part, so
     * ranges compare by day. A null DTFIM stays null.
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

    /**
     * Counts pending entries plus stock, both in the standard volume. When the address has no
     * rows, SUM yields NULL, getDouble reads it as 0, and the result is false.
     */
    public static boolean existeEstoqueEndereco(BigDecimal codEnd)  throws Exception
    {
        NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
        queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
        queEstoqueEndereco.appendSql(" FROM TGWEST ");
        queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND ");
        queEstoqueEndereco.setNamedParameter("CODEND", codEnd);
        ResultSet rset = queEstoqueEndereco.executeQuery();
        boolean existeEstoque = false;
        if (rset.next() && rset.getDouble("ESTATUAL") > 0)
            existeEstoque = true;
        rset.close();
        return existeEstoque;
    }

    private boolean existeItemTarefa(BigDecimal nuTarefa) throws Exception
    {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?",new Object[]{nuTarefa})).isEmpty();
    }

    private boolean existeTarefaCheckoutIndefinidoEmAndamento(BigDecimal nuTarefa, BigDecimal codEmpOC) throws Exception
    {
        // True only for items in progress ('E') whose destination is the company's
        // undefined-checkout address.
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa, getEnderecoCheckoutIndefinido(codEmpOC,dwfEntityFacade)})).isEmpty();
    }

    public boolean existeTarefaEmAndamento(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'",new Object[]{nuTarefa})).isEmpty();
    }

    /**
     * An item counts as started when its status is anything other than 'A' or 'C'.
     */
    public boolean existeTarefaIniciada(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO <> 'A' AND this.SITUACAO <> 'C' ",new Object[]{nuTarefa})).isEmpty();
    }

    /**
     * Does nothing when the task is already 'F', so repeated calls keep the first DTALTER and
     * CODUSU.
     */
    public void finalizaTarefa(BigDecimal nuTarefa) throws Exception {
        PersistentLocalEntity tarEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{nuTarefa});
        DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();
        if (!"F".equals(tarVO.asString("SITUACAO"))) {
            tarVO.setProperty("SITUACAO", "F");
            tarVO.setProperty("DTALTER", TimeUtils.getNow());
            tarVO.setProperty("CODUSU",codUsu);
            tarEntity.setValueObject((EntityVO) tarVO);
        }
    }

    //Funcoes para transferencias especiais
    public static void gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        ProdutoVO prodVO = (ProdutoVO)((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estOrigWmsPK.getCodProd()})).wrapInterface(ProdutoVO.class);

        TarefaVO tarVO = (TarefaVO)((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Tarefa")).wrapInterface(TarefaVO.class);

        Timestamp now = TimeUtils.getNow();

        // Code 5 is TipoTarefa.TRANSFERENCIA.
        tarVO.setCODTAREFA(BigDecimal.valueOf(5L));
        tarVO.setCODUSU(codUsu);

        // An atomic transfer is created already finished, and stock moves at once. Otherwise the
        // task stays open and only pending quantities change.
        tarVO.setSITUACAO(tarefaAtomica ? "F" : "A");

        tarVO.setDTALTER(now);
        tarVO.setDTTAREFA(now);
        PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
        // Re-read after create to pick up the generated NUTAREFA that the item below needs.
        tarVO = (TarefaVO)((DynamicVO)tarEntity.getValueObject()).wrapInterface(TarefaVO.class);

        ItemTarefaVO ittVO = (ItemTarefaVO)((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa")).wrapInterface(ItemTarefaVO.class);
        ittVO.setNUTAREFA(tarVO.getNUTAREFA());
        ittVO.setCODEMP(estOrigWmsPK.getCodEmp());
        ittVO.setCODENDORIGEM(estOrigWmsPK.getCodEnd());
        ittVO.setCODENDDESTINO(codEndDest);
        ittVO.setCODVOLORIG(estOrigWmsPK.getCodVol());
        ittVO.setCODVOLDEST(estOrigWmsPK.getCodVol());
        ittVO.setQTDORIG(qtdAvariada);
        ittVO.setQTDDEST(qtdAvariada);
        ittVO.setCONTROLE(estOrigWmsPK.getControle());
        ittVO.setCODPROD(estOrigWmsPK.getCodProd());

        ittVO.setSITUACAO(tarefaAtomica ? "F" : "A");

        ittVO.setCODLOCAL(estOrigWmsPK.getCodLocal());
        if (tarefaAtomica) {
            ittVO.setCODUSUEXEC(codUsu);
            ittVO.setDHINICIALEXEC(now);
            ittVO.setDHFINALEXEC(now);
        }
        PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
        // Re-read so SEQUENCIA is the persisted value used for TarefaEmTransito.
        ittVO = (ItemTarefaVO)((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);

        insereTransferenciaWmsEmAberto(tarVO.getNUTAREFA(), codUsu, tarefaAtomica, dwfEntityFacade);

        //baixar estoque no wms.
        BigDecimal qtdeAvariadaVolPad = converteQuantidadePorUnidadeVolume(prodVO
                , qtdAvariada
                , estOrigWmsPK.getCodVol()
                , prodVO.getCODVOL());

        AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
        atualizador.reset();
        atualizador.setPK(estOrigWmsPK);
        // Atomic: stock leaves the origin now. Otherwise it is reserved as a pending exit until
        // the task runs.
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdAvariada.negate());
            atualizador.setEstVolPad(qtdeAvariadaVolPad.negate());
        } else {
            atualizador.setSaiPend(qtdAvariada);
            atualizador.setSaiPendVolPad(qtdeAvariadaVolPad);
        }

        atualizador.adicionarEstoque();

        //Atualiza o estoque ou a entrada pendente no endereco de destino
        atualizador.reset();
        atualizador.setCodEnd(codEndDest);
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdAvariada);
            atualizador.setEstVolPad(qtdeAvariadaVolPad);
        } else {
            atualizador.setEntPend(qtdAvariada);
            atualizador.setEntPendVolPad(qtdeAvariadaVolPad);
        }
        atualizador.adicionarEstoque();

        // Only open transfers are tracked as in transit. An atomic one has already moved the
        // stock.
        if (!tarefaAtomica) {
            insereTarefaEmTransito(ittVO.getNUTAREFA(), ittVO.getSEQUENCIA());
        }

        // Drops cached EstoqueEndereco entities so later reads in this session see the quantities
        // just written.
        dwfEntityFacade.clearSessionCache("EstoqueEndereco");
    }

    /**
     * Records zero as QTDDIVERGCONEX.
     */
    public static void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        insereTarefaEmTransito(nuTarefa, sequencia,BigDecimal.ZERO);
    }

    /**
     * A FinderException means no record exists yet, so one is created. An existing record is left
     * untouched, which makes repeated calls harmless.
     */
    public static void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia,BigDecimal qtdPegaConexao) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            dwfEntityFacade.findEntityByPrimaryKey("TarefaEmTransito", new Object[]{nuTarefa, sequencia});
        } catch (FinderException e) {
            DynamicVO tarefaEmTransitoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaEmTransito");
            tarefaEmTransitoVO.setProperty("SEQUENCIA", sequencia);
            tarefaEmTransitoVO.setProperty("NUTAREFA", nuTarefa);
            tarefaEmTransitoVO.setProperty("QTDDIVERGCONEX", qtdPegaConexao);
            dwfEntityFacade.createEntity("TarefaEmTransito", (EntityVO) tarefaEmTransitoVO);
        }
    }

    /**
     * Clones the header and clears its keys, number, NFe key and total, so it can be saved as a
     * new note. The negotiation, entry/exit and movement dates become now.
     */
    public static DynamicVO getNovoCabecalhoNota(CabecalhoNotaVO cabVO) {
        DynamicVO novaCabVO = cabVO.buildClone();
        novaCabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
        novaCabVO.setProperty("DTALTER", null);
        novaCabVO.setProperty("DTNEG", new Timestamp(new Date().getTime()));
        novaCabVO.setProperty("DTENTSAI", new Timestamp(new Date().getTime()));
        novaCabVO.setProperty("HRENTSAI", null);
        novaCabVO.setProperty("DTMOV", new Timestamp(new Date().getTime()));
        novaCabVO.setProperty("DTFATUR", null);
        novaCabVO.setProperty("HRMOV", null);
        novaCabVO.setProperty("HRMOV", null);
        novaCabVO.setProperty("NUMNOTA", null);
        novaCabVO.setProperty("NUNOTA", null);
        novaCabVO.setProperty("CHAVENFE", null);
        novaCabVO.setPrimaryKey(null);

        return novaCabVO;
    }

    //Tarefa de dependencias
    private void geraDependencia(BigDecimal nuTarefaOrigem, BigDecimal nuTarefaDestino) throws Exception {

        Collection<?> itensTarefasOrigem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?",
                new Object[] { nuTarefaOrigem }));
        if (itensTarefasOrigem.isEmpty()) return;

        // Only destination items that are not cancelled ('C') or finished ('F') receive
        // dependencies.
        Collection<?> itensTarefasDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SITUACAO NOT IN ('C','F')",
                new Object[] { nuTarefaDestino }));

        FinderWrapper finderOrigem = new FinderWrapper("ItemTarefa",
                "this.NUTAREFA = ? AND this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ?");

        Iterator<?> ite = itensTarefasDestino.iterator();
        while (ite.hasNext()) {
            DynamicVO ittDestinoVO = (DynamicVO)ite.next();
            // An origin item matches a destination item on company, product, trimmed controle and
            // local.
            finderOrigem.setFinderArguments(new Object[]{
                    nuTarefaOrigem,
                    ittDestinoVO.asBigDecimal("CODEMP"),
                    ittDestinoVO.asBigDecimal("CODPROD"),
                    ComercialUtils.trimControleEstoque(ittDestinoVO.asString("CONTROLE")),
                    ittDestinoVO.asBigDecimal("CODLOCAL")
            });

            itensTarefasOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderOrigem);
            BigDecimal qtde = ittDestinoVO.asBigDecimalOrZero("QTDDEST");
            BigDecimal qtdeDep;
            Iterator<?> ite2 = itensTarefasOrigem.iterator();
            while (ite2.hasNext()) {
                DynamicVO ittOrigemVO = (DynamicVO)ite2.next();
                if (ittDestinoVO.asDouble("QTDDEST") < qtde.doubleValue()) {
                    qtdeDep = ittDestinoVO.asBigDecimalOrZero("QTDDEST");
                } else {
                    qtdeDep = qtde;
                }
                qtde = qtde.subtract(qtdeDep);
                // The destination pair goes in as NUTAREFADEP/SEQUENCIADEP and the origin pair as
                // NUTAREFA/SEQUENCIA.
                insereDependencia(
                        ittDestinoVO.asBigDecimal("NUTAREFA"),
                        ittDestinoVO.asBigDecimal("SEQUENCIA"),
                        ittOrigemVO.asBigDecimal("NUTAREFA"),
                        ittOrigemVO.asBigDecimal("SEQUENCIA"),
                        qtdeDep, dwfEntityFacade);
            }
        }
    }

    //Gera tarefa de armazenagem dos itens em andamento e separados
    private void gerarArmazenagemItensSeparados(BigDecimal nuTarefa, BigDecimal nuNota) throws Exception {

        // In-progress items come first, then separated ones, and all go into one new storage task.
        List<DynamicVO> itensTarefas = new ArrayList<DynamicVO>();

        itensTarefas.addAll(armazenaItensEmAndamento(nuTarefa));
        itensTarefas.addAll(armazenaItensSeparados(nuTarefa));

        PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
        DynamicVO tarVO = (DynamicVO)tarEntity.getValueObject();

        insereItensTarefa(TipoTarefa.ARMAZENAGEM, tarVO.asBigDecimal("NUTAREFA"), itensTarefas);
    }

    private BigDecimal getCodEndPai(BigDecimal codEmp) throws Exception {
        DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
        return empVO.asBigDecimal("CODENDWMS");
    }

    //pega tarefas pendentes que sao dependentes
    private Collection<PersistentLocalEntity> getTarefasReabastecimentoPendentes(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {

        StringBuffer where = new StringBuffer();
        where.append(" this.SITUACAO = 'A' ");
        where.append(" AND (Tarefa->CODTAREFA = 4 OR Tarefa->CODTAREFA = 15) ");
        where.append(" AND EXISTS ( ");
        where.append("   SELECT 1 FROM TGWTDP TDP ");
        where.append("   WHERE TDP.NUTAREFA = this.NUTAREFA ");
        where.append("   AND TDP.SEQUENCIA = this.SEQUENCIA ");
        where.append("   AND TDP.NUTAREFADEP = ? AND TDP.SEQUENCIADEP = ?)");

        Collection<PersistentLocalEntity> tarefasReabastecimento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                where.toString(),
                new Object[]{nuTarefa, sequencia}));

        return tarefasReabastecimento;
    }

    private void inicializaParametros() throws Exception {
        // The boolean parameters are unboxed from Boolean, so each must be defined, or a
        // NullPointerException is thrown. Numeric ones default to zero.
        paramSeparacaoPorAreaConferencia = (Boolean)MGECoreParameter.getParameter("wms.separacao.area.conferencia");
        paramEnderecoCheckoutIndefinido = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("wms.endereco.checkout.indefinido")).intValue();
        paramUsaMovimentacaoVertical = (Boolean)MGECoreParameter.getParameter("wms.usa.movimentacao.vertical");
        paramReabastecerEstMinZero = (Boolean)MGECoreParameter.getParameter("com.reabastecimento.estmin.zero");

        // This field is static, so every instance that initializes parameters overwrites the value
        // seen by all others.
        paramConfirmacaoNotaEntradaManual = (Boolean)MGECoreParameter.getParameter("wms.confirmacao.nota.entrada.manual");
        paramPriorizaPickingReabastecimento = (Boolean)MGECoreParameter.getParameter("wms.prioriza.picking.reabastecimento");
        paramCodEndGarantia = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("wms.endereco.garantia"));

        paramUtilizaMultProdutoConexao = (Boolean)MGECoreParameter.getParameter("mgewms.utiliza.multi.produto.endereco.conexao");
    }

    /**
     * The first pair is stored as NUTAREFADEP/SEQUENCIADEP and the second as NUTAREFA/SEQUENCIA.
     * Argument order therefore decides which item depends on which.
     */
    public static PersistentLocalEntity insereDependencia(BigDecimal nuTarefaDep,
                                                           BigDecimal sequenciaDep,
                                                           BigDecimal nuTarefa,
                                                           BigDecimal sequencia,
                                                           BigDecimal qtdeDep,
                                                           EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO tdpVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente");
        tdpVO.setProperty("NUTAREFA", nuTarefa);
        tdpVO.setProperty("SEQUENCIA", sequencia);
        tdpVO.setProperty("NUTAREFADEP", nuTarefaDep);
        tdpVO.setProperty("SEQUENCIADEP", sequenciaDep);
        tdpVO.setProperty("QTDDEP", qtdeDep);
        return dwfEntityFacade.createEntity("TarefaDependente", (EntityVO)tdpVO);
    }

}
