/*
 * Routes persistence events for K200 rows to EFDFiscalUtil. Each of the three before-hooks casts
 * the event's VO to DynamicVO and delegates to one helper routine, so this class only picks which
 * routine runs for which event.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK200Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK200VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK200VO, "K200", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK200VO = (DynamicVO) event.getVo();
        // The VO is passed alone, with no register code or JDBC wrapper, so the helper works only
        // from what the VO holds.
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK200VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK200VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK200VO);
    }

}
