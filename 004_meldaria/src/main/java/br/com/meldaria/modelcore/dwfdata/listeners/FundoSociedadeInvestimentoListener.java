/*
 * Checks before insert and update that a record's start date DTINICIO is not later than its end
 * date DTFIM, and throws a registered persistence error to stop the save if it is.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;

public class FundoSociedadeInvestimentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
    	validaDatas(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
    	validaDatas(vo);
	}

	private void validaDatas(DynamicVO vo) throws Exception {
		Timestamp dtIni = vo.asTimestamp("DTINICIO");
		Timestamp dtFim = vo.asTimestamp("DTFIM");
		
		// If either date is null the check is skipped, so open-ended ranges pass. Equal dates also
		// pass because after is strict.
		if (dtIni != null && dtFim != null) {
			if (dtIni.after(dtFim)) {
                PersistenceException printError = (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05374",
                		new PersistenceException("Data inicial não pode ser maior que a data final."));
                throw printError;
				
			}
		}
	}
}
