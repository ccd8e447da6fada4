/*
 * Prepares rows before insert. A missing CODVOL is copied from the linked Produto VO when that VO
 * is present. Then a CODMETA whose integer value is zero is rejected with CORE_E01930.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgm;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class MetaAtualListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if ( vo.getProperty("CODVOL") == null) {
			DynamicVO produtoVO = vo.asDymamicVO("Produto");
			if ( produtoVO != null ) {
				vo.setProperty("CODVOL", produtoVO.getProperty("CODVOL"));
			}
		}
		
		// intValue truncates, so a CODMETA of 0.5 also counts as zero and is rejected.
		if ( vo.asBigDecimalOrZero("CODMETA").intValue() == 0 ) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01930", new PersistenceException("O código da meta não foi informado."));
		}
	}
}
