/*
 * Connects "B460" row events to EFDFiscalUtil helpers and keeps no state of its own. Insert passes
 * the row, the code "B460" and the JDBC wrapper; update and delete pass the row alone.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro 'B460'
 *
 */
public class EFDFiscalRegistroB460Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // The cast throws ClassCastException if the event carries a value object that is not a
        // DynamicVO.
        DynamicVO efdFiscalRegistroB460VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroB460VO,"B460",event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB460VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroB460VO);
    }

    /**
     * Delete only runs this check and removes no related rows.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB460VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroB460VO);
    }
}
