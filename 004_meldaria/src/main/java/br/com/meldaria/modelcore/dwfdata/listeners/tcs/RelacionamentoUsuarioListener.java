/*
 * Enforces two rules on user relationship rows flagged LIDERIMEDIATO "S". The row must have TIPO
 * "G", and no other stored "G" row for the same CODUSUREL may already carry the flag. Insert
 * checks whenever the flag is set. Update checks only when the flag itself is being changed to
 * "S", so edits to other fields of an existing leader row pass.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class RelacionamentoUsuarioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if ("S".equals(vo.asString("LIDERIMEDIATO"))) {
			validarLiderImediato(vo);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Requiring the flag to be modified means an existing leader row, edited in other fields,
		// is not checked against the leaders already stored.
		if ("S".equals(vo.asString("LIDERIMEDIATO")) && event.getModifingFields().isModifing("LIDERIMEDIATO")) {
			validarLiderImediato(vo);
		}
	}
	
	private void validarLiderImediato(DynamicVO vo) throws Exception {
		if (!"G".equals(vo.asString("TIPO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06748", new PersistenceException("Somente gerentes podem ser líderes imediatos."));
		}
		
		// Só deve ser possível selecionar um líder imediato por usuário
		if ("S".equals(vo.asString("LIDERIMEDIATO"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// TIPO 'G' is fixed in the filter because the check above has already required it for
			// this row.
			FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSUREL = ? AND this.TIPO = 'G' AND this.LIDERIMEDIATO = 'S'",
					new Object[] { vo.asBigDecimal("CODUSUREL") }); 
			
			Collection<DynamicVO> lideres = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// Any match rejects the row. The message names the first leader found, by CODUSU and
			// the joined Usuario.NOMEUSU.
			if (!lideres.isEmpty()) {
				DynamicVO gerenteLiderVO = lideres.iterator().next();
				throw SKError.registry(TSLevel.ERROR, "CORE_E06749",
						new PersistenceException(String.format("Só é possível selecionar um líder imediato. O gerente %s - %s já está como líder imediato deste usuário.",
								gerenteLiderVO.asBigDecimal("CODUSU"), gerenteLiderVO.asString("Usuario.NOMEUSU"))));
			}
		}
	}

}
