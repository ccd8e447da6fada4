/*
 * Keeps a single default storage rule. On insert, and on update when PADRAO changes, it searches
 * RegraArmazenagem for any rule with PADRAO = 'S'. If one exists and the record being saved is
 * marked as default, it throws with that rule's CODRFA and DESCRICAO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class RegraArmazenagemListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validarPadraoArmazenagem((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		
		if (modFields.isModifing("PADRAO")) {
			this.validarPadraoArmazenagem((DynamicVO) event.getVo());
		}
	}

	private void validarPadraoArmazenagem(DynamicVO vo) throws Exception {
		
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        
		Collection<DynamicVO> regrasVO = entityFacade.findByDynamicFinderAsVO( new FinderWrapper( "RegraArmazenagem", "this.PADRAO = 'S'" ) );
		
		// An existing default does not block the save on its own; the saved record must itself
		// have PADRAO set, and only the first rule found is named in the message.
		if (!regrasVO.isEmpty() && vo != null && vo.asBoolean("PADRAO")) {
			DynamicVO regraVO = regrasVO.iterator().next();
			throw new Exception("Já existe uma regra padrão configurada : " + regraVO.asInt("CODRFA") + " - " + regraVO.asString("DESCRICAO"));
		}
	}	

}
