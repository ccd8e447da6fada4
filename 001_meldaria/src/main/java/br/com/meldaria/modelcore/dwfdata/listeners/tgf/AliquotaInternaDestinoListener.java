/*
 * Rejects any ALIQINTDEST value outside 0 to 100 by throwing the registered CORE_E02068 error with
 * a localized message, which stops the save. Inserts are always checked, but updates are checked
 * only when that field is among the modified ones.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AliquotaInternaDestinoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO newVO = (DynamicVO) event.getVo();
        this.validaAliqIntDestino(newVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO newVO = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();

        // An update that leaves ALIQINTDEST untouched skips the check, so the stored value is not
        // re-validated.
        if (modFields.isModifing("ALIQINTDEST")) {
            this.validaAliqIntDestino(newVO);
        }

    }


    private void validaAliqIntDestino(DynamicVO aliqIntVO) throws Exception {
        // Both bounds are inclusive: 0 and 100 pass, while -0.5 or 100.5 throw.
        if (aliqIntVO.asDouble("ALIQINTDEST") < 0 || aliqIntVO.asDouble("ALIQINTDEST") > 100) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02068",
                    new Exception(I18nServerSideBundle.getString("validaAliquota", AliquotaInternaDestinoListener.class)));
        }
    }
}
