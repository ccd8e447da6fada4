/*
 * Hooks the insert, update and delete events of a D197 record and hands its DynamicVO to one
 * EFDFiscalUtil routine per event. The class keeps no state of its own.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroD197Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event)
            throws Exception {
        DynamicVO efdFiscalRegistroD197VO = (DynamicVO) event.getVo();

        // Only the insert hook passes the register code "D197" and the event's JDBC wrapper. The
        // update and delete calls below get the value object alone, so the code literal matters
        // only here.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroD197VO, "D197", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD197VO = (DynamicVO) event.getVo();

        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroD197VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD197VO = (DynamicVO) event.getVo();

        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroD197VO);
    }
}
