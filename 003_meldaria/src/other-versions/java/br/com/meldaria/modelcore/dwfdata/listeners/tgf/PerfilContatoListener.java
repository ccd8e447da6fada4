/*
 * Blocks linking a contact to a synthetic profile on insert. The profile is loaded by the row's
 * CODTIPPARC, and the insert throws when its ANALITICO flag is exactly "N"; any other value is
 * allowed through.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class PerfilContatoListener extends PersistenceEventAdapter{

	public void beforeInsert(PersistenceEvent event)
			throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		DynamicVO perfilVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("Perfil", newVO.asBigDecimal("CODTIPPARC"));
		if(perfilVO.asString("ANALITICO").equals("N"))
			throw new Exception("Não é permitido vincular um perfil sintético. Favor informar um perfil analítico.");
	}	
}
