/*
 * Persistence listener for register 1001 rows that passes each before-insert, before-update and
 * before-delete hook to EFDFiscalUtil, with the event's value object cast to DynamicVO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro1001Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro1001VO = (DynamicVO) event.getVo();
        // Only insert passes the register code and the event's JDBC wrapper.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro1001VO, "1001", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro1001VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro1001VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro1001VO = (DynamicVO) event.getVo();
        // Unlike the 0300 listener, delete only runs the confirmed-file check and removes no
        // related rows.
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro1001VO);
    }
}
