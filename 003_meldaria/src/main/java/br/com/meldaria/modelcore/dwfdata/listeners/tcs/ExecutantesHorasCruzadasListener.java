/*
 * Touches the parent NegociacaoHorasCruzadas record whenever one of its executor rows is inserted
 * or deleted. Both events call one helper. It loads the parent by the row's NUNEGOCIACAO, writes
 * the authenticated user's id into CODUSU and the current date into DTALTER, and saves the parent
 * back through its entity.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExecutantesHorasCruzadasListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		this.atualizarNegociacao((DynamicVO) event.getVo());
	}

	public void beforeDelete(final PersistenceEvent event) throws Exception {
		this.atualizarNegociacao((DynamicVO) event.getVo());
	}

	/* Salva os dados de alteração na negociacao */
	private void atualizarNegociacao(final DynamicVO vo) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");

		// The parent is read as an entity, not as a bare value object, so that the changed values
		// can be written back through setValueObject below.
		final PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("NegociacaoHorasCruzadas", vo.asBigDecimal("NUNEGOCIACAO"));
		final DynamicVO negociacaoVO = (DynamicVO) entity.getValueObject();

		final Map<String, Object> map = new HashMap<>();
		map.put("CODUSU", authInfo.getUserID());
		map.put("DTALTER", new Date());

		// Only the two keys in the map are changed; every other negotiation field keeps its loaded
		// value.
		ValueObjectManager.getSingleton().updateValueObject(negociacaoVO, map);

		entity.setValueObject((EntityVO) negociacaoVO);
	}
}
