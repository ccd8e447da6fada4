/*
 * Before an update to a service-item component record, loads the note header keyed by the record's
 * NUNOTA and passes it to ComercialUtils.validarStatusAlteracaoCTe, which can reject the update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class MultiplosComponentesServicoItemListener extends PersistenceEventAdapter {
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO multiplosCompServItemVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The header's primary key is a one-element array holding NUNOTA.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { multiplosCompServItemVO.asBigDecimal("NUNOTA") });
		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}
}
