/*
 * Connects the persistence events of "9999" rows to shared EFDFiscalUtil helpers and keeps no
 * state of its own. On insert it passes the row, the code "9999" and the event's JDBC wrapper; on
 * update and on delete it passes the row alone.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro '9999'
 *
 */
public class EFDFiscalRegistro9999Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // The cast throws ClassCastException if the event carries a value object that is not a
        // DynamicVO.
        DynamicVO efdFiscalRegistro9999VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro9999VO,"9999",event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro9999VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro9999VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro9999VO = (DynamicVO) event.getVo();
        // Delete does nothing else here, so this check is the only step that runs before the row
        // is removed.
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro9999VO);
    }
}
