/*
 * Before an insert or an update, checks the record with DirfUtils.validaArquivoConfirmado and then
 * marks it with DIGITADO = "S". Before a delete, it only calls that check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.DirfUtils;

public class DirfBeneficiarioPJListerner extends PersistenceEventAdapter {


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO dirfBeneficiarioVO = (DynamicVO) event.getVo();
        // The check is placed before the property write. If it throws, the exception propagates
        // and the record is not marked as DIGITADO.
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
        // Deletion runs the same check but writes no property.
        DirfUtils.validaArquivoConfirmado(dirfBeneficiarioVO);
    }

}
