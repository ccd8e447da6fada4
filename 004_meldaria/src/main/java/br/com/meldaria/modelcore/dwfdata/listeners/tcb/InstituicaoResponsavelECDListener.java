/*
 * Rejects a row whose CODISE is "7" with a DTMOV between 1 Jan 2017 and 31 Dec 2019, or whose
 * CODISE is "0" with a DTMOV from 1 Jan 2017 on, by throwing a registered error out of the insert
 * or update handler.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.util.Arrays;

public class InstituicaoResponsavelECDListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO instResponsavelVO = (DynamicVO) event.getVo();

        validarSituacaoEspecial(instResponsavelVO);
    }


    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO instResponsavelVO = (DynamicVO) event.getVo();
        ModifingFields fields = event.getModifingFields();

        // Updates are checked only when CODISE is among the modified fields, while every insert is
        // checked.
        if (fields.isModifing("CODISE")) {
            validarSituacaoEspecial(instResponsavelVO);
        }
    }


    private void validarSituacaoEspecial(DynamicVO instResponsavelVO) throws Exception {
        // Only the date parts are compared, and both ends are inclusive: a DTMOV of 31/12/2019 is
        // rejected and one of 01/01/2020 passes. The months 0 and 11 given to buildData pair with
        // the January and December dates in the message.
        if (Arrays.asList("7").contains(instResponsavelVO.asString("CODISE"))) {
            if (TimeUtils.compareOnlyDates(instResponsavelVO.asTimestamp("DTMOV"), TimeUtils.buildData(1, 0, 2017)) >= 0 &&
                    TimeUtils.compareOnlyDates(instResponsavelVO.asTimestamp("DTMOV"), TimeUtils.buildData(31, 11, 2019)) <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06457", new Exception(
                        "A Situação Especial \"Transformação ou Mudança de Qualificação da Pessoa Jurídica\" não pode ser cadastrada entre 01/01/2017 e 31/12/2019."));
            }
        }


        // For code "0" only the lower bound applies: a DTMOV of 31/12/2016 passes and 01/01/2017
        // or later throws.
        if (Arrays.asList("0").contains(instResponsavelVO.asString("CODISE"))) {
            if (TimeUtils.compareOnlyDates(instResponsavelVO.asTimestamp("DTMOV"), TimeUtils.buildData(1, 0, 2017)) >= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06456", new Exception(
                        "A Situação Especial \"Transferência de Sede\" só pode ser cadastrada ate o ano de 2016."));
            }
        }
    }
}
