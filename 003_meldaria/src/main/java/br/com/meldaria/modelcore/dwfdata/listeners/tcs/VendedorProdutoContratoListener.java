/*
 * Validates seller-product commission rows with one routine shared by insert and update. The
 * seller must be active and accept CM commission. PERCCOM must lie within 0 to 100. The DTINI to
 * DTFIM span must stay within the os.cm.periodo.max months parameter. Outside billing, the
 * logged-in user and the time are then stamped.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class VendedorProdutoContratoListener extends PersistenceEventAdapter {

    @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
    	
		DynamicVO vo = (DynamicVO) event.getVo();
		
		beforeSave(vo);
    	
    }
    
    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
    	
    	DynamicVO vo = (DynamicVO) event.getVo();
		
		beforeSave(vo);
    	
    }

    private void beforeSave(DynamicVO vo) throws Exception {
		
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", vo.asBigDecimal("CODVEND"));
    
		// Both flags are compared to "S" with the literal first, so a null ATIVO or COMCM counts
		// as not set and leads to the rejection at the end.
		if ("S".equals(vendedorVO.asString("ATIVO")) && "S".equals(vendedorVO.asString("COMCM"))) {
		
			// Both bounds are inclusive: 0 and 100 pass, while 100.5 or -1 are refused.
			if ( (vo.asBigDecimal("PERCCOM").doubleValue() < 0.0) || (vo.asBigDecimal("PERCCOM").doubleValue() > 100.0) ) {
				throw new MGEModelException("O percentual de comissão deve estar entre 0 e 100.");
			} else {
				BigDecimal periodoMax = (BigDecimal)MGECoreParameter.getParameter("os.cm.periodo.max");
				// A limit of zero or less turns the period check off. For example, with 12 a
				// 13-month span is refused and a 12-month span passes.
				if (periodoMax.intValue() > 0) {
					if (TimeUtils.getDifferenceInMonths(vo.asTimestamp("DTINI"), vo.asTimestamp("DTFIM")) > periodoMax.intValue()) {
						throw new MGEModelException(String.format("O período não pode ser superior a %d meses.", periodoMax.intValue()));
					}
				}
				// During billing (cm.faturando true, false when absent), CODUSU and DHALTER are
				// left as they are instead of being overwritten.
				boolean isFaturando = JapeSession.getPropertyAsBoolean("cm.faturando", Boolean.FALSE);
				if (!isFaturando) {
					vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
					vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
				}
			}	
			
		} else {
			throw new MGEModelException("O Vendedor deve estar ativo e aceitar comissão em CM.");
		}
    	
    }
}
