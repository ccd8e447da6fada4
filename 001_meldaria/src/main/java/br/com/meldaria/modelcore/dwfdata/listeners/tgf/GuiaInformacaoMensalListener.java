/*
 * Normalizes the reference date DTREF of each new record before insert: the incoming value goes
 * through TimeUtils.getInicioPeriodo with the month period type and then with the day period type,
 * and the result replaces DTREF.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class GuiaInformacaoMensalListener extends PersistenceEventAdapter {
	
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO guiaInfVO = (DynamicVO) event.getVo();
        Timestamp dtRef = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(guiaInfVO.asTimestamp("DTREF"), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);
        guiaInfVO.setProperty("DTREF", dtRef);
    }
}
