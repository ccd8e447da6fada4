/*
 * Accepts a record only when its TURNO, read as an int from the DynamicVO, is 1, 2, 3 or 4. The
 * check runs on both insert and update and throws a registered PersistenceException otherwise.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CargaHorariaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaTurno((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaTurno((DynamicVO) event.getVo());
    }

    private void validaTurno(DynamicVO vo) throws Exception {
        // The bounds are inclusive: 1 and 4 pass, while 0 or 5 throw under CORE_E04037.
        if (!(vo.asInt("TURNO") >= 1 && vo.asInt("TURNO") <= 4)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04037",
                    new PersistenceException("Campo \"Turno\" pode conter somente valores 1, 2, 3 ou 4."));
        }
    }
}
