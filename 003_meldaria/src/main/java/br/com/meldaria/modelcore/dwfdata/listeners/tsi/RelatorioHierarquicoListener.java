/*
 * Guards and prepares hierarchical report rows around persistence events. Before delete and
 * update, it passes the row, the DWF facade and the logged-in user code from the session to
 * ValidadorRelatorioFormatado, with the rejection message for each case. Before insert, it sets
 * CODCAMPO to the CODUNI value when no RelatorioHierarquico row already has that CODCAMPO, and
 * otherwise to a number from the integer sequence key generator. It then fills default values.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.IntegerSequenceKeyGen;
import br.com.meldaria.modelcore.report.util.ValidadorRelatorioFormatado;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class RelatorioHierarquicoListener extends PersistenceEventAdapter {

	public RelatorioHierarquicoListener() {
		super();
	}
	
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        ValidadorRelatorioFormatado.validaModeloMeldaria(EntityFacadeFactory.getDWFFacade(),
            (DynamicVO) event.getVo(), (BigDecimal)JapeSessionContext.getProperty("usuario_logado"),
            "Este é um campo modelo do sistema e não pode ser removido.");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        var vo = ((DynamicVO) event.getVo());
        
        ValidadorRelatorioFormatado.validaModeloMeldaria(EntityFacadeFactory.getDWFFacade(),
            vo, (BigDecimal)JapeSessionContext.getProperty("usuario_logado"),
            "Este é um campo modelo do sistema e não pode ser alterado.");
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    	var vo = ((DynamicVO) event.getVo());
    	
    	Collection<DynamicVO> collection = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
    		new FinderWrapper("RelatorioHierarquico", "this.CODCAMPO = ?", new Object[] { vo.asBigDecimal("CODUNI") })
    	);
    	
    	// Example: CODUNI 7 with no row whose CODCAMPO is 7 gives CODCAMPO 7. If such a row
    	// exists, the sequence supplies the key instead.
    	if (collection.isEmpty()) {
    		vo.setProperty("CODCAMPO", vo.getProperty("CODUNI"));
    	} else {
    		KeyGenerator keyGen = new IntegerSequenceKeyGen();
    		
    		var key = keyGen.generateKey(new KeyGenerateEvent(event.getTargetDAO(), 
    			event.getJdbcWrapper(), (EntityVO) vo));
    		
    		// This code does not fix the generator's result type, so Integer, BigDecimal and any
    		// other type (through its string form) are all turned into BigDecimal.
    		if (key instanceof Integer) {
    			vo.setProperty("CODCAMPO", new BigDecimal(((Integer) key).intValue()));
    		} else if (key instanceof BigDecimal) {
    			vo.setProperty("CODCAMPO", key);
    		} else {
    			vo.setProperty("CODCAMPO", new BigDecimal(key.toString()));
    		}
    	}
    	vo.setProperty("MELDARIA", "N");
    	// A null ALINHAMENTO is stored as zero, and a given value is kept.
    	vo.setProperty("ALINHAMENTO", BigDecimalUtil.getValueOrZero(vo.asBigDecimal("ALINHAMENTO")));
    	
    	
    }

}
