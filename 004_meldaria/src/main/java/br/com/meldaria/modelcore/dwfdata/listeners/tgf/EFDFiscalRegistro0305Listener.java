/*
 * Persistence listener for register 0305 rows that passes each before-insert, before-update and
 * before-delete hook to EFDFiscalUtil, with the event's value object cast to DynamicVO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0305Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro0305VO = (DynamicVO) event.getVo();
        // Only insert passes the register code and the event's JDBC wrapper.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0305VO, "0305", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro0305VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0305VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro0305VO = (DynamicVO) event.getVo();
        // Delete removes no related rows here; the 0300 listener's delete handles 0305 rows.
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0305VO);
    }
}
