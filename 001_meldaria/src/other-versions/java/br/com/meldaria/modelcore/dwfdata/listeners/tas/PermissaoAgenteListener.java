/*
 * After a permission update, recomputes the STATUS of the Agente whose key equals the updated
 * row's ID, using all PermissaoAgente rows that share that ID.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tas;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class PermissaoAgenteListener extends PersistenceEventAdapter {

	public void afterUpdate(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO updateVO = (DynamicVO) event.getVo();

		Collection<DynamicVO> permissaoVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("PermissaoAgente", "this.ID = ?", new Object[] { updateVO.asString("ID") }));

		boolean permitido = true;
		boolean negado = false;

		// Any AUTORIZADO other than S clears permitido; the first N also sets negado and ends the
		// scan. For example, S,S gives A; S,N gives I; S,null gives neither.
		for (DynamicVO permissaoVO : permissaoVOs) {
			if ("S".equals(permissaoVO.asString("AUTORIZADO"))) {
				continue;
			} else {
				permitido = false;
				if ("N".equals(permissaoVO.asString("AUTORIZADO"))) {
					negado = true;
					break;
				}
			}
		}

		// With no rows, permitido stays true and the agent is set to A; when some value is neither
		// S nor N and none is N, the status is left unchanged.
		if (permitido || negado) {
			PersistentLocalEntity agenteEntity = entityFacade.findEntityByPrimaryKey("Agente", updateVO.asString("ID"));

			DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();
			agenteVO.setProperty("STATUS", permitido ? "A" : "I");
			agenteEntity.setValueObject((EntityVO) agenteVO);
		}

	}

}
