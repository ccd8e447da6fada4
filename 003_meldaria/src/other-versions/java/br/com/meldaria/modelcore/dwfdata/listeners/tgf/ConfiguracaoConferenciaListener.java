/*
 * Insert and update both pass the configuration to a single check that rejects one combination of
 * lot flags.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Valida as opcoes de controle por lote de uma configuracao de conferencia.
 */
public class ConfiguracaoConferenciaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO configConferenciaVO = (DynamicVO) event.getVo();
		validarControlePorLote(configConferenciaVO); 
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO configConferenciaVO = (DynamicVO) event.getVo();
		validarControlePorLote(configConferenciaVO); 
	}
	
	private void validarControlePorLote(final DynamicVO vo) throws Exception {
		// IGNORACONTROLELOTE only counts when the conferencia.permite.ignorar.controle.lote
		// parameter is on. Example: with both flags set and the parameter on, an exception is
		// thrown; with the parameter off, the same record is saved.
		final boolean ignorarLote = vo.asBoolean ("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		if(ignorarLote && vo.asBoolean("EXPLODIRLOTE")) {
			throw new Exception("As op\u00e7\u00f5es 'Detalhar lote pela confer\u00eancia' e 'Ignorar controle do tipo lote' n\u00e3o podem estar marcadas ao mesmo tempo.");
		}
	}

}
