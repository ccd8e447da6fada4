/*
 * Routes persistence events for K290 rows to EFDFiscalUtil. Each before-hook casts the event's VO
 * and delegates to a single helper routine, so this class only maps events to routines.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK290Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK290VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK290VO, "K290", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK290VO = (DynamicVO) event.getVo();
        // No register code or JDBC wrapper is passed on update; the helper gets the VO alone.
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK290VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK290VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK290VO);
    }

}
