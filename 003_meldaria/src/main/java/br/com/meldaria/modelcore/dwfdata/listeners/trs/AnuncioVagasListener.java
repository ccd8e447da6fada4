/*
 * Validates job-ad records before they are inserted or updated, rejecting an opening date later
 * than the end date and the statuses "C" and "S", each through a localized
 * IllegalArgumentException. Inserts also force TIPO to "I", but only after validation has passed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.sql.Timestamp;

public class AnuncioVagasListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO dynVo = (DynamicVO) event.getVo();
        this.validarAnuncio(dynVo);
        // TIPO is written after validarAnuncio, so a rejected insert leaves the record untouched.
        dynVo.setProperty("TIPO", "I");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO dynVo = (DynamicVO) event.getVo();
        this.validarAnuncio(dynVo);
    }

    private void validarAnuncio(DynamicVO dynVo) throws Exception {
        String status = dynVo.asString("STATUS");
        Timestamp dtIni = dynVo.asTimestamp("DTENTRADA");
        Timestamp dtFin = dynVo.asTimestamp("DTTERMINO");

        // after() is strict, so an opening and end date on the same instant are accepted.
        if (dtIni.after(dtFin)) {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgDataDeAberturaMaior",
                    AnuncioVagasListener.class);
        }

        // The status check runs only once the date check has passed, so a record failing both
        // reports only the date message.
        if (("C".equals(status)) || ("S".equals(status))) {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgOpcoesNaoImplementadas",
                    AnuncioVagasListener.class);
        }
    }
}
