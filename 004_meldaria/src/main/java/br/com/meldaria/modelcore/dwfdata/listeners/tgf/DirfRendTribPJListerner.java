/*
 * Checks the record through DirfUtils.validaArquivoConfirmado before any insert, update or delete.
 * On an insert or update, once the check passes, it marks DIGITADO with "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.DirfUtils;

public class DirfRendTribPJListerner extends PersistenceEventAdapter {


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO dirfBeneficiarioVO = (DynamicVO) event.getVo();
        // If validaArquivoConfirmado throws, the exception propagates before DIGITADO is touched.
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
        // The delete path only performs the check.
        DirfUtils.validaArquivoConfirmado(dirfBeneficiarioVO);
    }

}
