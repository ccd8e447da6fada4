/*
 * Before a transfer row is updated, this rejects the change when the previously stored row is
 * linked to a note whose STATUSNOTA is "L", or when its stored STATUS is already "A".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

public class TransferenciaListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The old VO is checked, so the rule follows the saved state. An update cannot escape the
		// lock by changing NUNOTA or STATUS in the same save.
		DynamicVO vo = (DynamicVO) event.getOldVO();

		if (!BigDecimalUtil.isEmpty(vo.asBigDecimal("NUNOTA"))) {
			
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });

			if ("L".equals(cabVO.asString("STATUSNOTA"))) {
				throw new Exception("Nota já Confirmada, liberações não podem ser alteradas.");
			}
		}
		if ("A".equals(vo.asString("STATUS"))) {
			throw new Exception("Solicitação já foi Aprovada não pode ser alterada.");
		}
	}
}
