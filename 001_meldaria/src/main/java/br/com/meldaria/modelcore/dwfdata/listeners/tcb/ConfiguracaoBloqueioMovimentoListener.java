/*
 * Blocks changes to a movement-blocking configuration once blocks reference it. The update hook
 * (only when CODEMP is among the modified fields) and the delete hook both call one lookup. When
 * it finds a row, they abort the operation by throwing the error that SKError.registry returns, so
 * the change is not written.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ConfiguracaoBloqueioMovimentoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 5583150187095087629L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception { }

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();

		// Changes to other fields skip the lookup, so on update only a company change is guarded.
		if (modifingFields.containsKey("CODEMP")) {
			DynamicVO confBloqMovVO = (DynamicVO) event.getVo();
			if (validatingExistsBlocking(confBloqMovVO)){
				throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E01928",
						new Exception("Não é possível alterar a empresa de uma configuração que já existe bloqueios relacionados."));
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO confBloqMovVO = (DynamicVO) event.getVo();
		if (validatingExistsBlocking(confBloqMovVO)){
			throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E01929",
					new Exception("A configuração não pode ser deletada pois possuí bloqueios relacionados."));
		}
		
	}

	/**
	 * verifica se existe bloqueios relacionados a configuração, não sendo possível alterar ou deletar a configuração.
	 */
	private boolean validatingExistsBlocking(DynamicVO entityVO) throws Exception {
		// Single-value lookup on TCBBFC keyed by the record's NUCONFBLOQUEIO; a non-null result
		// means at least one related row exists.
		BigDecimal bloqueio = NativeSql.getBigDecimal("NUBLOQUEIO","TCBBFC","NUBLOQUEIO = ?",
																new Object[] {entityVO.asBigDecimal("NUCONFBLOQUEIO")});
		return bloqueio != null;
	}
}
