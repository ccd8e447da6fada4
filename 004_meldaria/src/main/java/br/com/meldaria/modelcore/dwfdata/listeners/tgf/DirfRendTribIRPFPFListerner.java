/*
 * Before an insert or an update, hands the record to DirfUtils.validaArquivoConfirmado and then
 * sets DIGITADO to "S". Before a delete, it only performs that check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.DirfUtils;

public class DirfRendTribIRPFPFListerner extends PersistenceEventAdapter {


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO dirfBeneficiarioVO = (DynamicVO) event.getVo();
        // Validation comes first. An exception from it propagates, and DIGITADO is then left
        // untouched.
        DirfUtils.validaArquivoConfirmado(dirfBeneficiarioVO);
        dirfBeneficiarioVO.setProperty("DIGITADO", "S");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        final DynamicVO dirfBeneficiarioVO = (DynamicVO) event.getVo();
        DirfUtils.validaArquivoConfirmado(dirfBeneficiarioVO);
        dirfBeneficiarioVO.setProperty("DIGITADO", "S");
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        final DynamicVO dirfBeneficiarioVO = (DynamicVO) event.getVo();
        // The delete path validates but marks nothing.
        DirfUtils.validaArquivoConfirmado(dirfBeneficiarioVO);
    }

}
