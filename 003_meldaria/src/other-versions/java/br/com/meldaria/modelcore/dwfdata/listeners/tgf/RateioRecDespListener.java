/*
 * Rejects inserts and updates of a record when system parameters require a result center or a
 * nature and the record lacks one. Both hooks run the same two checks in the same order, so a
 * record missing both fails on the result center first.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class RateioRecDespListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO rateioVO = (DynamicVO) event.getVo();
		
		validaCentroResultado(rateioVO);
		validaNatureza(rateioVO);
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO rateioVO = (DynamicVO) event.getVo();
		
		validaCentroResultado(rateioVO);
		validaNatureza(rateioVO);
	}
	
	private void validaNatureza(DynamicVO rateioVO) throws Exception {
		// The parameter value is unboxed directly into a boolean, and a CODNAT of 0 counts as not
		// informed.
		boolean exigeNatureza = (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
		
		if ((exigeNatureza) && (rateioVO.asInt("CODNAT") == 0)) {
			String msg = "Erro no rateio. A Natureza deve ser informada.\nO parâmetro 'EXIGNATCFR' está ligado.";
			throw new IllegalArgumentException(msg);
		}
	}
	
	private void validaCentroResultado(DynamicVO rateioVO) throws Exception {
		boolean exigeCentroResultado = ((Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro")).booleanValue();
		
		// A CODCENCUS of 0 counts as not informed, so with the parameter on, any record whose
		// result center reads as 0 is refused.
		if ((exigeCentroResultado) && (rateioVO.asLong("CODCENCUS") == 0L)) {
			String msg = "Erro no rateio. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
			throw new IllegalArgumentException(msg);
		}
	}
}
