/*
 * Checks a tax regime record before insert and update. The end date may not precede the start
 * date, and a non-zero INDREGCUM is only accepted together with CODINCTRIB 2. Both hooks share one
 * validation, so inserts and updates follow the same rules.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class RegimeApurContribSocAproCredListener extends PersistenceEventAdapter {

    /**
     * Value of CODINCTRIB that is the only one allowing a non-zero INDREGCUM.
     */
    private static final Integer INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO = 2;


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO regimeApurVO = (DynamicVO) event.getVo();
        validaRegimeApuracao(regimeApurVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO regimeApurVO = (DynamicVO) event.getVo();
        validaRegimeApuracao(regimeApurVO);
    }

    private void validaRegimeApuracao(DynamicVO regimeApurVO) throws Exception {

        // The end date is optional and is compared only when present. Equal start and end dates
        // pass, because only a result below zero fails.
        if (regimeApurVO.asTimestamp("DTFIMREGIME") != null &&
                regimeApurVO.asTimestamp("DTFIMREGIME").compareTo(regimeApurVO.asTimestamp("DTINIREGIME")) < 0) {
            throw new Exception("Dt.Final Regime deve ser maior que a Dt.Inicial.");
        }

        // A null INDREGCUM reads as zero and always passes. For example, INDREGCUM 1 with
        // CODINCTRIB 1 throws, and INDREGCUM 1 with CODINCTRIB 2 is accepted.
        if ((regimeApurVO.asBigDecimalOrZero("INDREGCUM").compareTo(BigDecimal.ZERO) != 0) &&
                (regimeApurVO.asInt("CODINCTRIB") != INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO)) {
            throw new Exception("'Lucro Presumido/Critério Apuração' só é permitido se o campo 'Incidência tributária'  estiver igual a 'Incidência exclusivamente no regime cumulativo'");
        }

    }

}
