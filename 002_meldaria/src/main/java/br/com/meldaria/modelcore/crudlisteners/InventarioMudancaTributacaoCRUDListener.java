/*
 * Rejects inserts and updates of an inventory tax-change record whose DTMTP timestamp carries a
 * time of day, raising the registered error CORE_E06752.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class InventarioMudancaTributacaoCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeUpdate(DynamicVO vo) throws Exception {
        validaDataHoraMudTributacao(vo);
    }

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        validaDataHoraMudTributacao(vo);
    }

    private void validaDataHoraMudTributacao(DynamicVO vo) throws Exception {
        Timestamp dataHoraMudTrib = vo.asTimestamp("DTMTP");
        // clearTime zeroes the time part, so only a midnight value compares equal; e.g. 10:30 on
        // any day fails, 00:00 passes, and a null date is allowed.
        if (dataHoraMudTrib != null && TimeUtils.clearTime(dataHoraMudTrib).compareTo(dataHoraMudTrib) != 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06752", new Exception("Não é permitido informar hora em \"Dt. Mud. Tributação\".<br>Por favor, revise o cadastro!"));
        }
    }
}
