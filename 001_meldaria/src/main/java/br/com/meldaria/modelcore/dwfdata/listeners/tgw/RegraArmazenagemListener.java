/*
 * Rejects a second default storage rule: on insert, and on update when PADRAO changes, a record
 * with PADRAO set fails with CORE_E02888 if any RegraArmazenagem row already has PADRAO 'S'.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class RegraArmazenagemListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarPadraoArmazenagem((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		// Updates that leave PADRAO unchanged skip the lookup.
		if (modFields.isModifing("PADRAO")) {
			validarPadraoArmazenagem((DynamicVO) event.getVo());
		}
	}

	private void validarPadraoArmazenagem(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> regrasVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegraArmazenagem", "this.PADRAO = 'S'"));

		// A null record, or one with PADRAO false, always passes. The error names the first
		// default rule found, by its CODRFA and DESCRICAO.
		if (!regrasVO.isEmpty() && (vo != null) && vo.asBoolean("PADRAO")) {

			DynamicVO regraVO = regrasVO.iterator().next();

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02888", new Exception("Já existe uma regra padrão configurada : " + regraVO.asInt("CODRFA") + " - " + regraVO.asString("DESCRICAO")));
		}

	}

}
