/*
 * Guards changes to a payment-term row of an MDF-e freight payment through its parent payment.
 * Delete and update load the parent ManifestoPgtoFrete by the row's NUVIAG, SEQMDFE and SEQPGFRE
 * and pass it to a PagamentoFreteMDFeUtils validator. Insert validates by the trip and manifest
 * sequence alone, without loading the parent.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.mdfe.PagamentoFreteMDFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ManifestoPrazoPgtoFreteListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        
        DynamicVO pagamentoFreteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "ManifestoPgtoFrete", 
                new Object[] {
                        vo.asBigDecimal("NUVIAG"),
                        vo.asBigDecimal("SEQMDFE"),
                        vo.asBigDecimal("SEQPGFRE")
                });
        
            PagamentoFreteMDFeUtils.validaUpdate(pagamentoFreteVO);
    }
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception { 
        DynamicVO vo = (DynamicVO) event.getVo();
        
        PagamentoFreteMDFeUtils.validaInsert(vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE"));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        
        // The lookup key is the term row's three key columns, which form the parent payment's
        // composite key in the same order.
        DynamicVO pagamentoFreteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "ManifestoPgtoFrete", 
                new Object[] {
                        vo.asBigDecimal("NUVIAG"),
                        vo.asBigDecimal("SEQMDFE"),
                        vo.asBigDecimal("SEQPGFRE")
                });
        
        PagamentoFreteMDFeUtils.validaDelete(pagamentoFreteVO);
    }
    
}
