package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.SeparacaoVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.ejb.FinderException;

public class WmsHelper implements IWmsHelper
{
    public static class CheckoutNaoEnviadoException extends Exception
    {
        public CheckoutNaoEnviadoException()
        {
            super();
        }

        public CheckoutNaoEnviadoException(String message)
        {
            super(message);
        }

        public CheckoutNaoEnviadoException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public CheckoutNaoEnviadoException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Blocks the note while any linked WMS receipt (when tipAtualWms is "E") or non-cancelled
     * separation is still pending. It throws on the first blocking record found, so later records
     * are not checked. tipMov picks the message prefix; a value matching none of the lists leaves
     * the prefix empty. A null tipMov makes indexOf throw NullPointerException.
     */
    public static void validaSituacaoWMS(BigDecimal nuNota, String tipMov, String tipAtualWms, JdbcWrapper jdbc) throws Exception {
        String msg = "";
        if ("V-C-Q".indexOf(tipMov) >= 0) {
            msg = "Nota nro único: " + nuNota + " não está liberada para devolução. ";
        } else if ("P-O".indexOf(tipMov) >= 0) {
            msg = "Pedido nro único: " + nuNota + " não está liberado para faturamento. ";
        } else if ("J".equals(tipMov)) {
            msg = "Pedido nro único: " + nuNota + " não está liberado para entrega. ";
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if ("E".equals(tipAtualWms)) {
            NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
            queRecMultiplasNotas.appendSql("SELECT DISTINCT NURECEBIMENTO FROM TGWRXN WHERE NUNOTA = :NUNOTA");
            queRecMultiplasNotas.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queRecMultiplasNotas.executeQuery();
            while (rset.next()) {
                DynamicVO recVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Recebimento", new Object[]{rset.getBigDecimal("NURECEBIMENTO")});
                int situacao = recVO.asInt("SITUACAO");
                int nuRecebimento = recVO.asInt("NURECEBIMENTO");
                // Receipts in situations above 4 never block.
                if (situacao <= 4) {
                    switch (situacao) {
                        case 0:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05689", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando conferência."));
                        case 1:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05690", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS em processo de conferência."));
                        case 2:
                            // STATUSCONF 3 means recount. Otherwise the conference check chooses
                            // between the "divergences" and "not finished" messages; both throw,
                            // so case 2 never falls through.
                            if (recVO.asInt("STATUSCONF") == 3)
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05090", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando recontagem."));
                            if (!WmsHelper.validaConferenciaEntrada((RecebimentoVO) recVO.wrapInterface(RecebimentoVO.class))) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05089", new Exception(msg + "Conferência do Recebimento: " + nuRecebimento + " no WMS com divergências."));
                            } else {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05088", new Exception(msg + "Conferência do Recebimento: " + nuRecebimento + " no WMS não foi finalizada."));
                            }
                        case 3:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05691", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando armazenagem."));
                        case 4:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05692", new Exception(msg + "Recebimento: " + nuRecebimento + ". Armazenagem das mercadorias no WMS ainda não foi concluído."));
                    }
                }
            }
        } else {
            boolean permiteFaturarAntes = MGECoreParameter.getParameterAsBoolean("mgewms.faturar.antes.conferencia.volume");
            boolean formacaoVolumesPosConferencia = MGECoreParameter.getParameterAsBoolean("wms.formacao.volumes.pos.conferencia");
            NativeSql queSeparacoes = new NativeSql(jdbc);
            queSeparacoes.appendSql("SELECT DISTINCT NUSEPARACAO FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA <> 'C'");
            queSeparacoes.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queSeparacoes.executeQuery();
            while (rset.next()) {
                DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", new Object[]{rset.getBigDecimal("NUSEPARACAO")});
                String destFinal = null;
                try {
                    DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", new Object[]{sepVO.asBigDecimalOrZero("NUCONFERENCIA")});
                    destFinal = conVO.asString("DESTFINAL");
                } catch (FinderException e) { }
                int situacao = sepVO.asInt("SITUACAO");
                int nuSeparacao = sepVO.asInt("NUSEPARACAO");
                // Situations 5 and 7 are the only ones above 4 that can block. Situation 5 blocks
                // only when a blind conference is linked and its DESTFINAL is "N". Situation 6 and
                // anything above 7 let the note through.
                if (situacao <= 4 || situacao == 7 || (situacao == 5 && sepVO.asInt("NUCONFERENCIA") != 0 && "N".equals(destFinal))) {
                    switch (situacao) {
                        case 0:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05684", new Exception(msg + "Separação: " + nuSeparacao + " aguardando separação no WMS."));
                        case 1:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05685", new Exception(msg + "Separação: " + nuSeparacao + " em processo de Separação no WMS."));
                        case 2:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05686", new Exception(msg + "Separação: " + nuSeparacao + " aguardando conferência no WMS."));
                        case 3:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05687", new Exception(msg + "Separação: " + nuSeparacao + " em processo de conferência no WMS."));
                        case 4:
                            if (situacao == 3) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05086", new Exception(msg + "Separação: " + nuSeparacao + " aguardando recontagem no WMS."));
                            } else if (!WmsHelper.validaConferenciaSaida((SeparacaoVO) sepVO.wrapInterface(SeparacaoVO.class))) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05085", new Exception(msg + "Separação: " + nuSeparacao + ". Conferência no WMS com divergências."));
                            } else {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05084", new Exception(msg + "Separação: " + nuSeparacao + ". Conferência no WMS não foi finalizada."));
                            }
                        // This is the only case that throws CheckoutNaoEnviadoException instead of
                        // a plain Exception, so callers can catch it apart from the other blocking
                        // states.
                        case 5:
                            throw (WmsHelper.CheckoutNaoEnviadoException) SKError.registry(TSLevel.ERROR, "CORE_E05688", new WmsHelper.CheckoutNaoEnviadoException(msg + "Separação: " + nuSeparacao + ". Conferência no checkout ainda não foi enviada para Doca."));
                        // Blocks unless the "invoice before volume conference" parameter is on.
                        // The post-conference volume formation parameter only chooses which
                        // message is raised.
                        case 7:
                            if (!permiteFaturarAntes) {
                                if (formacaoVolumesPosConferencia)
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07688", new Exception(msg + "Separação: " + nuSeparacao + ".Aguardando Formação de Volumes."));
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05087", new Exception(msg + "Separação: " + nuSeparacao + ". Aguardando conferência de Volumes."));
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies every dependency that points at the original task item onto the new item. The copy's
     * QTDDEP is scaled by the share the old QTDDEP had of qtdOrigBK, rounded up and capped at the
     * new QTDORIG. Example: QTDDEP 6, qtdOrigBK 10 and new QTDORIG 4 give 0.6 * 4 = 2.4, so QTDDEP
     * is 3. qtdOrigBK must not be zero, or divide throws ArithmeticException. The original
     * dependency rows are left in place.
     */
    private static void ajustarDependencias(EntityFacade dwfEntityFacade, BigDecimal nuTarefa, BigDecimal sequencia, BigDecimal qtdOrigBK, DynamicVO ittNovoVO) throws Exception {
        Collection<DynamicVO> depOrig = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TarefaDependente", "this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?", new Object[]{nuTarefa, sequencia}));
        MathContext mc16 = new MathContext(16, RoundingMode.HALF_UP);
        for (DynamicVO depVO : depOrig) {
            BigDecimal qtdDepOrig = depVO.asBigDecimal("QTDDEP");
            BigDecimal indDep = qtdDepOrig.divide(qtdOrigBK, mc16);
            BigDecimal novoQtdDep = BigDecimal.valueOf(Math.ceil(ittNovoVO.asBigDecimal("QTDORIG").multiply(indDep, mc16).doubleValue()));
            novoQtdDep = novoQtdDep.min(ittNovoVO.asBigDecimal("QTDORIG"));
            DynamicVO novoDepVO = depVO.buildClone();
            // The key is cleared so createEntity stores the clone as a new row instead of
            // targeting the source dependency.
            novoDepVO.setPrimaryKey(null);
            novoDepVO.setProperty("NUTAREFADEP", ittNovoVO.asBigDecimal("NUTAREFA"));
            novoDepVO.setProperty("SEQUENCIADEP", ittNovoVO.asBigDecimal("SEQUENCIA"));
            novoDepVO.setProperty("QTDDEP", novoQtdDep);
            dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novoDepVO);
        }
    }

    private static void ajustarDependencias(EntityFacade dwfEntityFacade, WmsHelper.ItemTarefa itemTarefa, DynamicVO ittNovoVO) throws Exception {
        ajustarDependencias(dwfEntityFacade, itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia), itemTarefa.qtdOrigBK, ittNovoVO);
    }

    /**
     * Splits qtdUnPad (in the standard unit) into a split part and a remainder, each expressed in
     * origin, destination and standard units. Every conversion is truncated by intValue. The
     * split's standard quantity is recomputed from the truncated origin quantity, so any part lost
     * there stays in the remainder. Example: if one origin unit equals 12 standard units and
     * qtdSplitUnPad is 30, qtdOrigSplit is 2, qtdSplitUnPad becomes 24, and qtdUnPad keeps the
     * total minus 24.
     */
    private static WmsHelper.ItemSplit buildItemSplit(DynamicVO prodVO, int qtdSplitUnPad, int qtdUnPad, String controle, String codVolOrig, String codVolDest, String codVolUnPad) throws Exception {
        WmsHelper.ItemSplit itemSplit = new WmsHelper.ItemSplit();
        itemSplit.qtdOrigSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(qtdSplitUnPad), controle, codVolUnPad, codVolOrig).intValue();
        itemSplit.qtdDestSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolDest).intValue();
        itemSplit.qtdSplitUnPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolUnPad).intValue();
        itemSplit.qtdUnPad = qtdUnPad - itemSplit.qtdSplitUnPad;
        itemSplit.qtdOrig = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolOrig).intValue();
        itemSplit.qtdDest = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolDest).intValue();
        return itemSplit;
    }

    /**
     * Returns the last unit in the list from buscaUnidadesVolume. A null product or a null list
     * gives null.
     */
    private static String buscaMaiorUnidadeVolume(ProdutoVO produtoVO) throws Exception{
        if (produtoVO == null){
            return null;
        }
        List<String> unidades = buscaUnidadesVolume( produtoVO, false);
        return unidades != null ?  unidades.get( unidades.size() - 1) : null;
    }

    /**
     * Copies each executor of the original task onto the new task. CHAVE is set to the separation
     * number.
     */
    private static void criarExecutanteTarefaVo(BigDecimal nuTarefa, BigDecimal nuTarefaOrig, BigDecimal nuSeparacao, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> executanteTarefas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ? ", new Object[] {
        		nuTarefaOrig }));
        for (PersistentLocalEntity executanteTarefa : executanteTarefas) {
          DynamicVO executanteTarefaVO = (DynamicVO)executanteTarefa.getValueObject();
          DynamicVO novaExecutanteTarefaVO = executanteTarefaVO.buildClone();
          novaExecutanteTarefaVO.setProperty("NUTAREFA", nuTarefa);
          novaExecutanteTarefaVO.setProperty("CHAVE", nuSeparacao);

          dwfEntityFacade.createEntity("ExecutanteTarefa", (EntityVO)novaExecutanteTarefaVO);
        }
      }

    /**
     * The clone drops references, primary key and NUSEPARACAO, so it is stored as a new separation
     * tied to the new task. TIPOSPLIT is set to 1.
     */
    private static DynamicVO criarNovaSeparacaoVo(DynamicVO sepAntigaVO, BigDecimal novoNuTarefa, EntityFacade dwfEntityFacade)

      throws Exception
    {
      DynamicVO newSepVO = sepAntigaVO.buildClone();
      newSepVO.clearReferences();
      newSepVO.setPrimaryKey(null);
      newSepVO.setProperty("NUSEPARACAO", null);
      newSepVO.setProperty("NUTAREFA", novoNuTarefa);
      newSepVO.setProperty("TIPOSPLIT", BigDecimal.valueOf(1L));
      return (DynamicVO)dwfEntityFacade.createEntity("Separacao", (EntityVO)newSepVO).getValueObject();
    }

    private static void criarNovoItemNotaWms(BigDecimal nuSeparacao, int quantidade, BigDecimal sequenciaNota, int sequencia, BigDecimal nunota, EntityFacade dwfEntityFacade)

            throws Exception
           {
             DynamicVO novoItemNotaWmsVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaWMS");
             novoItemNotaWmsVO.setProperty("QTDWMS", BigDecimal.valueOf(quantidade));
             novoItemNotaWmsVO.setProperty("SEQNOTA", sequenciaNota);
             novoItemNotaWmsVO.setProperty("NUNOTA", nunota);
             novoItemNotaWmsVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
             novoItemNotaWmsVO.setProperty("NUSEPARACAO", nuSeparacao);

             dwfEntityFacade.createEntity("ItemNotaWMS", (EntityVO)novoItemNotaWmsVO).getValueObject();
           }

           private static DynamicVO criarNovoItemTarefa(DynamicVO itemTarefaAntigoVO, int qtdVolPad, int qtdOrig, int qtdDest, BigDecimal novoNuTarefa, EntityFacade dwfEntityFacade)

          throws Exception
         {
           // SEQUENCIA is cleared so the clone does not carry the old item's sequence. The
           // quantities are replaced with the given values.
           DynamicVO novoItemTarefaVO = itemTarefaAntigoVO.buildClone();
           novoItemTarefaVO.setProperty("NUTAREFA", novoNuTarefa);
           novoItemTarefaVO.setProperty("SEQUENCIA", null);
           novoItemTarefaVO.setProperty("QTDVOLPAD", BigDecimal.valueOf(qtdVolPad));
           novoItemTarefaVO.setProperty("QTDORIG", BigDecimal.valueOf(qtdOrig));
           novoItemTarefaVO.setProperty("QTDDEST", BigDecimal.valueOf(qtdDest));

           return (DynamicVO)dwfEntityFacade.createEntity("ItemTarefa", (EntityVO)novoItemTarefaVO).getValueObject();
         }

         private static void criarSeparacaoXNotaVo(EntityFacade dwfEntityFacade, BigDecimal nuSeparacao, BigDecimal nunota) throws Exception
         {
           DynamicVO separacaoNotaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("NotaSeparacao");
           separacaoNotaVO.setProperty("NUNOTA", nunota);
           separacaoNotaVO.setProperty("NUSEPARACAO", nuSeparacao);
           dwfEntityFacade.createEntity("NotaSeparacao", (EntityVO)separacaoNotaVO);
         }

         /**
          * Both DTALTER and DTTAREFA take the same instant. Key and references are cleared so a
          * new task row is created.
          */
         private static DynamicVO criarTarefaVo(DynamicVO tarefaVO, EntityFacade dwfEntityFacade)throws Exception
         {
           Timestamp now = TimeUtils.getNow();
             DynamicVO novaTarefaVO = tarefaVO.buildClone();
             novaTarefaVO.clearReferences();
             novaTarefaVO.setPrimaryKey(null);
             novaTarefaVO.setProperty("NUTAREFA", null);
             novaTarefaVO.setProperty("DTALTER", now);
             novaTarefaVO.setProperty("DTTAREFA", now);
             PersistentLocalEntity novaTarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO)novaTarefaVO);
             return (DynamicVO)novaTarEntity.getValueObject();
         }

         /**
          * Returns the maximum stacking quantity in the product's standard volume. Zero means none
          * could be determined.
          */
         private static BigDecimal empilhamentoMaxVolPad(DynamicVO endVO, DynamicVO prodVO, BigDecimal codEmp) throws Exception {
             // A multi-product address that already holds any stock gets zero, whatever the
             // product's stacking data.
             if ("S".equals(endVO.asString("MULTIPROD"))) {
                 Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[]{endVO.asBigDecimal("CODEND")}));
                 if (!estoques.isEmpty()) {
                     return BigDecimal.ZERO;
                 }
             }
             BigDecimal empilhamentoMax = BigDecimal.ZERO;
             BigDecimal lastro = BigDecimal.ZERO;
             BigDecimal camadas = BigDecimal.ZERO;
             // Company-specific active LASTRO/CAMADA values take precedence over the product's
             // own.
             if(validaExisteLastroCamadaPorEmpresa(prodVO, codEmp)) {
                 lastro = NativeSql.getBigDecimal("LASTRO", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?", new Object[]{prodVO.asBigDecimal("CODPROD"), codEmp});
                 camadas = NativeSql.getBigDecimal("CAMADA", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?", new Object[]{prodVO.asBigDecimal("CODPROD"), codEmp});
             } else {
                 lastro = prodVO.asBigDecimal("LASTRO");
                 camadas = prodVO.asBigDecimal("CAMADAS");
             }
             // A zero product of layer and layer count means no stacking data, so alternative
             // volumes are tried. Otherwise the result is their product, for example LASTRO 5 and
             // CAMADAS 4 give 20.
             if (lastro.multiply(camadas).compareTo(BigDecimal.ZERO) == 0) {
                 Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[]{prodVO.asBigDecimal("CODPROD")}));

                 // Sem lastro/camadas: usa o primeiro volume alternativo que os tenha, convertido para o volume padrão
                 Iterator<?> ite = volumesAlternativos.iterator();
                 while (ite.hasNext()) {
                     DynamicVO voaVO = (DynamicVO)ite.next();
                     // Alternative volumes without both values are skipped. If none has them, the
                     // result stays zero.
                     if ((double)(voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS")) == 0.0) {
                         continue;
                     }
                     BigDecimal qtdEmpilhamento = voaVO.asBigDecimal("LASTRO").multiply(voaVO.asBigDecimal("CAMADAS"));
                     // The alternative volume's stacking is converted to the product's CODVOL,
                     // with " " passed as control.
                     empilhamentoMax = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdEmpilhamento, " ", voaVO.asString("CODVOL"), prodVO.asString("CODVOL"));
                     break;
                 }
            } else {
                 empilhamentoMax = lastro.multiply(camadas);
             	}
             return empilhamentoMax;
             }

	/**
	 * Carries one task item's data during a split. qtdOrigBK is the QTDORIG before the split and
	 * is the base for rescaling dependencies.
	 */
	public static class ItemTarefa
	{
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
	 * Result of buildItemSplit. Fields ending in Split describe the part moved out; the others
	 * describe the remainder. All quantities are truncated integers.
	 */
	public static class ItemSplit
	{
		private int qtdSplitUnPad;

		private int qtdOrigSplit;

		private int qtdDestSplit;

		private int qtdUnPad;

		private int qtdOrig;

		private int qtdDest;
	}
}
