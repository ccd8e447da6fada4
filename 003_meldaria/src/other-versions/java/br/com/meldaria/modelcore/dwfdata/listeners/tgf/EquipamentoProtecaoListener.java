/*
 * Checks the cost center range of a protective equipment record before insert, and before an
 * update that changes either bound. A missing final bound is first filled from the initial one,
 * and then the initial bound may not be greater than the final one.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class EquipamentoProtecaoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO newVO = (DynamicVO) event.getVo();

        validarCentroResutado(newVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO newVO = (DynamicVO) event.getVo();

        ModifingFields modifingFields = event.getModifingFields();

        if (modifingFields.isModifingAny("CODCENCUSFINAL,CODCENCUSINICIAL")) {
            validarCentroResutado(newVO);
        }

        // Runs on every update, including updates that do not touch the range.
        modifingFields.setReavaliate(true);
    }

    private void validarCentroResutado(DynamicVO newVO) throws Exception {
        // The default must be applied before the comparison. Initial 300 with final 0 becomes 300
        // to 300 and passes, where the raw values would throw. Initial 0 with final 0 is left as
        // it is.
        if (newVO.asLong("CODCENCUSFINAL") == 0L && newVO.asLong("CODCENCUSINICIAL") != 0L) {
            newVO.setProperty("CODCENCUSFINAL", newVO.asBigDecimal("CODCENCUSINICIAL"));
        }
        // For example, initial 500 with final 200 throws.
        if (newVO.asLong("CODCENCUSINICIAL") > newVO.asLong("CODCENCUSFINAL")) {
            throw new Exception("Centro de Resultado Inicial não pode ser maior que Centro de Resultado Final.");
        }
    }
}
