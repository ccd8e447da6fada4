package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener
{
    private boolean ehFinanceiroGNRE(int tipTitGNREST, int tipTitGnreFcpSt, DynamicVO financeiroVO, DynamicVO notaVO) throws Exception 
    {
        // A title of either GNRE type counts without any lookup.
        if (financeiroVO.asInt("CODTIPTIT") == tipTitGNREST
                || financeiroVO.asInt("CODTIPTIT") == tipTitGnreFcpSt) {
            return true;
        }
        
        // Otherwise the title counts when an independent-installment formula exists for the
        // partner's state and this title type.
        FinderWrapper finderParcInd = new FinderWrapper("FormulaParcelasIndependentes", "this.CODUF = ? AND this.CODTIPTIT = ?", new Object[] { notaVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF"), financeiroVO.asInt("CODTIPTIT") });
        Collection<DynamicVO> formulaParcelasIndependentesCollection = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderParcInd);
                
        // A null or empty result means no formula, so the title does not count.
        return (formulaParcelasIndependentesCollection != null && !formulaParcelasIndependentesCollection.isEmpty()); 
    }
    
    private void processaEstornoDevolucao(DynamicVO notaVO, DynamicVO topVO) throws Exception
    {
        // Se for nota de estorno
        if (NFeUtils.ehNFeDeEstorno(notaVO, topVO))
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<?> itensNotaEstorno = notaVO.asCollection("ItemNota"); 
            Iterator<?> iteItensNota = itensNotaEstorno.iterator();
            
            // Para cada item
            while (iteItensNota.hasNext())
            {
                DynamicVO itemEstornoVO = (DynamicVO) iteItensNota.next(); 
                
                // Decrementa QTDATENDIDA das variações 
                Collection<?> varsEstorno = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{itemEstornoVO.asBigDecimal("NUNOTA"), itemEstornoVO.asBigDecimal("SEQUENCIA")}));
                Iterator<?> ite = varsEstorno.iterator();
                while (ite.hasNext())
                {
                    PersistentLocalEntity varEstornoEntity = (PersistentLocalEntity) ite.next();
                    DynamicVO varEstornoVO = (DynamicVO) varEstornoEntity.getValueObject();
                    
                    // Each estorno variation points to its origin item through NUNOTAORIG and
                    // SEQUENCIAORIG. The origin header is then loaded by that item's NUNOTA.
                    DynamicVO itemDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{varEstornoVO.asBigDecimal("NUNOTAORIG"), varEstornoVO.asBigDecimal("SEQUENCIAORIG")});
                    DynamicVO cabDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemDevolucaoVO.asBigDecimal("NUNOTA")});
                    // Only origins whose header TIPMOV is D or E have their variations
                    // decremented. Other origins are left as they are.
                    if ("D-E".indexOf(cabDevolucaoVO.asString("TIPMOV")) > -1)
                    {
                        Collection<?> varsDevolucao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{itemDevolucaoVO.asBigDecimal("NUNOTA"), itemDevolucaoVO.asBigDecimal("SEQUENCIA")}));
                        Iterator<?> ite2 = varsDevolucao.iterator();
                        while (ite2.hasNext())
                        {
                            PersistentLocalEntity varEntity = (PersistentLocalEntity) ite2.next();
                            DynamicVO varDevolucaoVO = (DynamicVO) varEntity.getValueObject();
                            // Subtracts the estorno quantity from each devolução variation and
                            // clamps the result at zero. For example, 3 minus 5 gives 0, not -2. A
                            // null QTDATENDIDA on either side counts as zero.
                            varDevolucaoVO.setProperty("QTDATENDIDA", varDevolucaoVO.asBigDecimalOrZero("QTDATENDIDA").subtract(varEstornoVO.asBigDecimalOrZero("QTDATENDIDA")).max(BigDecimal.ZERO));
                            // The change is persisted by setting the VO back on the entity.
                            varEntity.setValueObject((EntityVO) varDevolucaoVO);
                        }
                    }
                }
            }
        }
    }
    
    private void calculaDescontoAcrescimoFlex(DynamicVO notaVO) throws Exception 
    {
        Collection<DynamicVO> itensNota = notaVO.asCollection("ItemNota");
        
        // A note without items skips the flex calculation entirely.
        if (!itensNota.isEmpty()) 
        {
            CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
            centralCabecalhoNota.inicializaNota(notaVO);
            centralCabecalhoNota.calculaDescontoAcrescimoFlex(notaVO);
        }
    }
    
    private void ajustaPeso(DynamicVO cabVO) throws Exception
    {
        double peso = cabVO.asDouble("PESO");
        // Rounds to 9 decimals. PESO is rewritten only when rounding changes the value, so an
        // already rounded weight is left untouched.
        double pesoArredondado = BigDecimalUtil.getRoundedDouble(peso, 9);
        if (peso != pesoArredondado)
        {
            cabVO.setProperty("PESO", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("PESO"), 9));
        }
    }
    
    private void validarPreVenda(DynamicVO topVO, DynamicVO notaVO) throws javax.resource.spi.IllegalStateException 
    {
        // A TOP with TIPMOV P is rejected. Any other TOP gets SERIENOTA forced to PV.
        if ("P".equals(topVO.asString("TIPMOV")))
        {
            throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00908",
                    new javax.resource.spi.IllegalStateException("Não é possível utilizar uma top de pré-venda em um pedido de venda.\nVerifique o parâmetro CODTOPPREVENDA"));
        }

        notaVO.setProperty("SERIENOTA", "PV");
    }   
    
    private void validaIndPresenca (DynamicVO notaVO, DynamicVO topVO) throws Exception 
    {
        // Only sales TOPs (TIPMOV V) with document model 55 or 65 are checked. Model 65 accepts
        // presence indicators 1 and 4 only, and model 55 rejects 4.
        if ("V".equals(topVO.asString("TIPMOV")) && (topVO.asInt("CODMODDOC") == 55 || topVO.asInt("CODMODDOC") == 65)) {
            // Se top de nota for NFC-e o tipo IndPresenca tem que ser de Operacao presencial ou NFC-e com entrega em domicilio. 
            if (topVO.asInt("CODMODDOC") == 65 && !"1".equals(notaVO.asString("INDPRESNFCE")) && !"4".equals(notaVO.asString("INDPRESNFCE")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00909", new Exception("Para o Modelo do Documento '65-Nota Fiscal Eletrônica de Venda a Consumidor', o Indicador de Presença para NFC-e aceita somente as opções:\n1-Operação presencial\n4-NFC-e com entrega em domicílio."));
            if (topVO.asInt("CODMODDOC") == 55 && "4".equals(notaVO.asString("INDPRESNFCE"))) 
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00910", new Exception("Para o Modelo do Documento '55-Nota Fiscal Eletrônica', o Indicador de Presença para NFC-e não aceita a opção:\n4-NFC-e com entrega em domicílio.")); 
        }
    }
    
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        
        try {
            // The session covers every step below and is closed in finally, even when a step
            // throws.
            hnd = JapeSession.open();

            DynamicVO notaVO = (DynamicVO) event.getVo();
            
            boolean ehCentral = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", false);
            ImpostosHelpper helpper = new ImpostosHelpper();
            
            // Stock is updated only when this session property is exactly "S".
            if ("S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.AtualizarAtualEstoque")))
            {
                DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
                EstoqueHelpper.atualizarAtualEst(notaVO.asBigDecimal("NUNOTA"), topVO);
            }
            
            boolean recalcularImpostosDifal = JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", false);

            ModifingFields modFields = event.getModifingFields();

            if (recalcularImpostosDifal)
            {
                // The flag is cleared before recalculating, so it triggers the DIFAL recalculation
                // for a single update only.
                JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", false);
                helpper.carregarNota(notaVO);
                helpper.calculaICMS(true);
            }
            else if (modFields.isModifing("VLRFRETE") && "S".equals(notaVO.asString("TIPFRETE")))
            {
                // Freight recalculation runs only if VLRFRETE changed, TIPFRETE is S and the DIFAL
                // flag was off. The note must also have items and at least one other tax that
                // includes freight.
                Collection itens = notaVO.asCollection("ItemNota");
                if (itens != null && itens.size() > 0 && this.hasProporcionalizacaoFreteIncluso(notaVO.asBigDecimal("NUNOTA")))
                {
                    OutrosImpostosNotaHelpper outrosImpostos = new OutrosImpostosNotaHelpper();
                    // calcular takes a CabecalhoNotaVO, so any other DynamicVO is wrapped to that
                    // interface first.
                    if (notaVO instanceof CabecalhoNotaVO) {
                        outrosImpostos.calcular((CabecalhoNotaVO)notaVO);
                    } else {
                        outrosImpostos.calcular((CabecalhoNotaVO)notaVO.wrapInterface(CabecalhoNotaVO.class));
                    }
                }
            }
            
            if (modFields.isModifing("CODTIPOPER")) 
            {
                DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
                // Flex discount and surcharge are recalculated only when the TOP changed inside
                // the central context and the new TOP has ATUALACDC = S.
                if (ehCentral && "S".equals(topVO.asString("ATUALACDC"))) 
                {
                    calculaDescontoAcrescimoFlex(notaVO);
                }
            }
            
            // The financial rebuild needs both the session flag and the system parameter to be
            // true.
            boolean forcRecalcFin = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.impostomensal.recalcular.financeiro",false) && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.impmensal.recalcular.financeiro");

            if (forcRecalcFin)
            {
                CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                centralFinanceiro.inicializaNota(notaVO.asBigDecimal("NUNOTA"));
                centralFinanceiro.refazerFinanceiro();
            }

            // Runs on every update, whatever fields changed.
            helpper.refazCalcPisCofinsDeson(notaVO);
            
            if (modFields.isModifing("NUMNOTA"))
            {
                boolean ehNFE = ComercialUtils.ehNFE(notaVO);
                String statusNota = notaVO.asString("STATUSNOTA");
                
                // The number is copied to financial titles only for released (L) NF-e notes with a
                // nonzero NUMNOTA.
                if (ehNFE && "L".equals(statusNota) && notaVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) != 0)
                {
                    atualizaNumeracaoFinanceiro(notaVO);
                }
            }
            
            gravarAlteracoesNotaEmLog(event, notaVO, "AFTER");
            
            // Runs only when STATUSNOTA changed in this update and the new status is L.
            if (modFields.isModifing("STATUSNOTA") && notaVO.asString("STATUSNOTA").equals("L"))
            {                
                // PAF NFC-e SC
                AjustePafNFCeSC.ajustePafNFCeSC(notaVO.asBigDecimal("CODEMP"));              
            }
        } finally {
            // Encerra a sessão aberta
            JapeSession.close(hnd);
        }
    }
    
    private void atualizaNumeracaoFinanceiro(DynamicVO notaVO)
    {
    	try 
    	{
	        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") });
			Collection<PersistentLocalEntity> financeirosNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
	        for(PersistentLocalEntity entity : financeirosNota)
	        {
	            DynamicVO finVO = (DynamicVO) entity.getValueObject();
	            // Only titles whose NUMNOTA is zero or null are filled in. Titles that already
	            // have a number keep it.
	            if (finVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) == 0)
	            {
	                finVO.setProperty("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
	                entity.setValueObject((EntityVO) finVO);
	            }
	        }
    	} catch (Exception e) {
    		// Errors here are printed and not rethrown, so the rest of afterUpdate still runs.
    		e.printStackTrace();
    	}
    }
    
    private boolean hasProporcionalizacaoFreteIncluso(BigDecimal nuNota) throws Exception
    {
        // Counts this note's other-tax rows whose tax has IMPFRETE = S. A null count is treated as
        // zero.
        BigDecimal qtdFreteInclusoOutrosImpostos = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)", "TGFIMN", "TGFIMN.NUNOTA = ? AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = TGFIMN.CODIMP AND IMC.IMPFRETE = 'S')", new Object[] {nuNota}));
        return qtdFreteInclusoOutrosImpostos.intValue() > 0;
    }
    
    /**
     * Builds a timestamp with the day, month and year of dtEntSai and the time of day of hrEntSai.
     * If either argument is null, hrEntSai is returned unchanged.
     */
    private Timestamp ajudaHrEntSai(Timestamp dtEntSai, Timestamp hrEntSai)
    {
        if (dtEntSai != null && hrEntSai != null) 
        {
            Calendar calDate = new GregorianCalendar();
            calDate.setTimeInMillis(dtEntSai.getTime());                
            Calendar calTime = new GregorianCalendar();
            calTime.setTimeInMillis(hrEntSai.getTime());                
            calTime.set(GregorianCalendar.DAY_OF_MONTH, calDate.get(GregorianCalendar.DAY_OF_MONTH));
            calTime.set(GregorianCalendar.MONTH, calDate.get(GregorianCalendar.MONTH));
            calTime.set(GregorianCalendar.YEAR, calDate.get(GregorianCalendar.YEAR));

            return new Timestamp(calTime.getTimeInMillis());
        }
         
        return hrEntSai;
    }
    
    /**
     * Null-aware inequality. Two nulls are equal, a single null differs, and otherwise equals()
     * decides.
     */
    private boolean isDifferent(Object o1, Object o2) 
    {
        if (o1 == null) 
        {
            if (o2 == null) 
            {
                return false;
            }
        } 
        else if (o2 != null) 
        {
            return !o1.equals(o2);
        }
        
        return true;
    }
    
    private void validarDAV(DynamicVO notaVO) throws Exception 
    {
        DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
        // Series CF on a TIPMOV P TOP is allowed only when BASENUMERACAO is A. A note with no TOP
        // skips the check.
        if (topVO != null && "CF".equals(notaVO.asString("SERIENOTA")) && "P".equals(topVO.asString("TIPMOV")) && !"A".equals(topVO.asString("BASENUMERACAO"))) 
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00911", new Exception("Série 'CF' só é permitida para TOP com base de numeração 'DAV'"));
        }
    }
}
