package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import javax.ejb.RemoveException;

public class WmsHelper implements IWmsHelper {

    /**
     * Shared by every instance and used only by the instance methods below; the static helpers
     * never read it and use the facade passed to them instead.
     */
    private static EntityFacade dwfEntityFacade;

    /**
     * When true, buscaEndMovVertSec removes the MULTPRO comment block from its SQL and takes the
     * first returned address without the stock check.
     */
    private boolean paramUtilizaMultProdutoConexao;

    // retorna o código do endereço de perda configurado na empresa

    public static BigDecimal getEnderecoPerda(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // A null or zero code returns ZERO without a lookup. intValue truncates, so a fractional
        // code below 1 also counts as zero.
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return BigDecimal.ZERO;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        BigDecimal wmsCodEndPerda = empresaVO.asBigDecimalOrZero("CODENDPERDA");

        // Only values whose integer part is positive are returned. A stored 0.5 truncates to 0 and
        // yields ZERO, while 2.5 is returned as 2.5.
        if (wmsCodEndPerda != null && wmsCodEndPerda.intValue() > 0) {
            return wmsCodEndPerda;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /*
     * Retorna a opcao de impressao de etiquetas de volume. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static BigDecimal imprimirEtiquetasVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // The company field wins whenever it is not null. The global parameter is read only when
        // codEmp is null or zero or IMPETQVOL is null.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            BigDecimal impEtiqVol = empresaVO.asBigDecimal("IMPETQVOL");

            if (impEtiqVol != null) {
                return impEtiqVol;
            }
        }

        return (BigDecimal) MGECoreParameter.getParameter("wms.impressao.etiquetas.volume");
    }

    /*
     * Retorna se deve ou não imprimir etiqueta de volume na conferencia de notas. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static boolean imprimirEtiquetaVolConf(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String impEtiqVol = empresaVO.asString("IMPETIQVOLCONF");

            if (impEtiqVol != null) {
                // Only an exact "S" is true, so "s" or "N" give false, and a non-null value never
                // falls back to the global parameter.
                return impEtiqVol.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.volumes.conferencia");
    }

    /*
     * Retorna se a explosão dos lotes está habilitada em empresa
     */
    public static boolean utilizaExplosaoLote(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String utilizaExplosaoLote = empresaVO.asString("UTILIZAEXPLOTE");

        // A null value and any value other than "S" both give false.
        if (utilizaExplosaoLote != null)
            return "S".equals(utilizaExplosaoLote);

        return false;
    }

    /*
     * Retorna se a empresa utiliza detalhamento de peso para volumes
     */
    public static boolean informaPesoDetalhementoVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String informaPesoDetalhementoVolume = empresaVO.asString("WMSINFOPESODETVOL");

        return "S".equals(informaPesoDetalhementoVolume);
    }

    /*
     * Retorna se a empresa habilitou o controle para registro de volumes na
     * Conferencia de Recebimento
     */
    public static boolean utlizaRegistroVolumeRecebimento(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("WMSUSAREGVOLREC"));
    }

    /*
     * Retorna se a empresa habilitou o controle para multiplos usuarios na Conferencia de Recebimento
     */
    public static boolean utlizaMultiplosUsuariosConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("WMSMULTIUSUCONF"));
    }

    /*
     * Retorna se a empresa utiliza a impressão de etiqueta no fechamento do volume
     */
    public static boolean utilizaImpressaoEtiquetaFechamentoVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String utilizaExplosaoLote = empresaVO.asString("WMSUSAIMPFECHAVOL");

        return "S".equals(utilizaExplosaoLote);
    }

    /*
     * Retorna se a empresa utiliza a explosão do lote por separação
     */
    public static boolean utilizaExplosaoLoteSeparacao(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String utilizaExplosaoLote = empresaVO.asString("UTILIZAEXPLOTESEP");

        return "S".equals(utilizaExplosaoLote);
    }

    /*
     * Retorna se o produto utiliza controle por lote no WMS
     */
    public static boolean utilizaControleLoteWMS(BigDecimal codProd, EntityFacade dwfEntityFacade) throws Exception {
        if ((codProd == null) || (codProd.intValue() == 0))
            return false;

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

        // Both flags must hold: TIPCONTESTWMS "S" and TIPCONTEST "L". A product with only one of
        // them yields false.
        return ("S".equals(produtoVO.asString("TIPCONTESTWMS")) && "L".equals(produtoVO.asString("TIPCONTEST")));
    }

    /*
     * Retorna se deve usar a informação adicional na conferência do pedido.
     */
    public static boolean usaInformacaoAdicionalConferenciaPedido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String usaInfoAdicional = empresaVO.asString("USAINFOADCONFPED");

        if (usaInfoAdicional != null) {
            return usaInfoAdicional.equals("S");
        } else {
            return false;
        }
    }

    /*
     * Retorna se a empresa usa a concatenacao dos codigos de barras do produto.
     */
    public static boolean usaCodigoBarrasConcatenado(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("USACODBARRASCONCATWMS"));
    }

    /*
     * Retorna se a empresa usa a armazenagem total (WMSARMTOTALCOL).
     */
    public static boolean usaArmazenarTotalExpresso(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("WMSARMTOTALCOL"));
    }

    /*
     * Retorna o parâmetro da empresa que indica se deve ser usada a etiqueta de
     * palete. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static boolean usaImpressaoEtiquetaPalete(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // Same precedence as the other company-or-parameter options: a non-null WMSUSAETIQPAL
        // decides, otherwise the global parameter does.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String usaEtiquetaPalete = empresaVO.asString("WMSUSAETIQPAL");

            if (usaEtiquetaPalete != null) {
                return usaEtiquetaPalete.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.usa.etiqueta.palete");
    }

    /*
     * Retorna o parâmetro da empresa que indica se deve ser usado o registro de volume no
     * faturamento. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static boolean utilizaRegistroVolumeFaturamento(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // A non-null WMSUSAREGVOLFAT decides. The global parameter is used for a null or zero
        // codEmp or a null field.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String usaRegVolFat = empresaVO.asString("WMSUSAREGVOLFAT");

            if (usaRegVolFat != null) {
                return usaRegVolFat.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.utiliza.registro.volumes.faturamento");
    }

    /*
     * Retorna o parâmetro da empresa que indica se a tarefa de triagem de Produtos
     * Crossdocking deve ser utilizada
     */
    public static boolean utilizaTarefaTriagemCrossdocking(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("UTILIZATRICROSSDOCKING"));
    }

    /*
     * Retorna se deve ou não imprimir etiquetas de separacao das OCs. A
     * opcao do WMS so eh considerada caso deixada vazio na empresa.
     */
    public static boolean imprimirEtiquetaSepOc(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // A non-null IMPETIQSEPOC decides. The global parameter is used for a null or zero codEmp
        // or a null field.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String impEtiqSepOc = empresaVO.asString("IMPETIQSEPOC");

            if (impEtiqSepOc != null) {
                return impEtiqSepOc.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.separacao.oc");
    }

    /*
     * Retorna a quantidade padrão de sugestão para uso em uma tarefa da conferência de entrada
     */
    public static BigDecimal getQuantidadePadraoConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return BigDecimal.ZERO;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        BigDecimal qtdConfEntrada = empresaVO.asBigDecimalOrZero("QTDCONFENTWMS");

        // Truncation applies here too: a stored 0.9 yields ZERO, while 3 is returned unchanged.
        if (qtdConfEntrada != null && qtdConfEntrada.intValue() > 0) {
            return qtdConfEntrada;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /*
     * Retorna se deve ou não não permitir que o usuário possa digitar uma quantidade diferente da pré-preenchida quando conferindo as notas.
     */
    public static boolean proibeDigitarQuantidadeConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("PROIBDIGCONFENT"));
    }

    /*
     * Retorna se deve ou não exibir mensagem ao usuário de conferencia ao finalizar uma divergência. Utilizado para o
     * tratamento de sobras e faltas na conferência de entradas.
     */
    public static boolean getPreferenciaNotificarDivergenciaFinal(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("TRATSOBFINCONF"));
    }

    // busca o primeiro endereço secundário do endereço pai; sem multiproduto,
    // só aceita um endereço que não tenha estoque
    private BigDecimal buscaEndMovVertSec(BigDecimal codEndPai) throws Exception {
        // ZERO is returned when the query yields no rows, or when, outside multiproduct mode,
        // every row fails the stock check.
        BigDecimal codEnd = BigDecimal.ZERO;
        String fileName = "queEndSec.sql";

        NativeSql queEndSec = CacheCenter.getInstance().getSQLFromCache(fileName);
        if (queEndSec == null) {
            queEndSec = new NativeSql(CacheCenter.getJdbc());
            queEndSec.loadSql(WmsHelper.class, fileName);
            // The cache key is the file name alone. Whatever flag value is in effect when the
            // statement is first built therefore decides, for every later call, whether the
            // MULTPRO block is removed.
            if (paramUtilizaMultProdutoConexao) {
                queEndSec.removeSQLComment("MULTPRO");
            }
            queEndSec.setReuseStatements(true);
            CacheCenter.getInstance().putSQLOnCache(fileName, queEndSec);
        }
        // The statement object is shared through the cache, so the parameter must be set again on
        // every call before executing.
        queEndSec.setNamedParameter("CODENDPAI", codEndPai);

        final ResultSet rset = queEndSec.executeQuery();

        while (rset.next()) {
            // Rows are checked in query order and the loop stops at the first address accepted.
            if (paramUtilizaMultProdutoConexao || !existeEstoqueEndereco(rset.getBigDecimal("CODEND"))) {
                codEnd = rset.getBigDecimal("CODEND");
                break;
            }
        }

        return codEnd;
    }

    @Override
    public void cancelaDependencias(DynamicVO ittVO) throws Exception {
        // Handles only the given item. To cancel every item of a parent task, use
        // processaCancelamentoDependenciasSepMae.
        processaCancelamentoDependencia(ittVO);
    }

    private void processaCancelamentoDependenciasSepMae(BigDecimal nuTarefaMae) throws Exception {
        // Runs the same cancellation for each item of the parent task. An empty result leaves
        // everything untouched.
        Collection<DynamicVO> itensTarefaMae = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ", new Object[] { nuTarefaMae }));

        for (DynamicVO itemTarefaMaeVO : itensTarefaMae) {
            processaCancelamentoDependencia(itemTarefaMaeVO);
        }
    }

    private void processaCancelamentoDependencia(DynamicVO ittVO) throws Exception, PersistenceException, RemoveException {
        // Pending replenishments are looked up by both the task number and the item sequence of
        // the cancelled item.
        Collection<PersistentLocalEntity> reabastecimentos = getTarefasReabastecimentoPendentes(ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA"));
        for (PersistentLocalEntity reabEntity : reabastecimentos) {
            DynamicVO ittReabVO = (DynamicVO) reabEntity.getValueObject();
            BigDecimal nuTarefa = ittReabVO.asBigDecimal("NUTAREFA");
            // Only entries with SITUACAO "A" are undone; entries in any other situation are left
            // in place.
            if ("A".equals(ittReabVO.asString("SITUACAO"))) {
                // The quantities are read from the value object before the entity is removed and
                // are passed with their sign flipped. For example, QTDORIG 5 and QTDDEST 5 go as
                // -5 and -5.
                atualizaEstoqueTarefa(ittReabVO, ittReabVO.asBigDecimal("QTDORIG").negate(), ittReabVO.asBigDecimal("QTDDEST").negate(), null);
                reabEntity.remove();

                // Checked after each removal, so a task with several replenishment items is
                // deleted only once, when its last item is gone.
                if (!existeItemTarefa(nuTarefa)) {
                    dwfEntityFacade.removeEntity("Tarefa", new Object[] { nuTarefa });
                }
            }
        }
    }

    @Override
    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao) throws Exception {
	// Delegates to the two-argument overload with false. Callers that need true must call that
	// overload directly.
	return processarRetornoSeparacaoCancelada(nuSeparacao, false);
    }

}
