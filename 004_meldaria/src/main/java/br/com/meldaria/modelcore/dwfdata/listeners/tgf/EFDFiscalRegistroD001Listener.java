/*
 * Sends "D001" row events to EFDFiscalUtil. Insert passes the code and the JDBC wrapper, and
 * update passes the row alone. Delete runs the confirmed-file check and then asks the removal
 * helper for rows coded "D100" and then "D101".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro 'D001'
 *
 */
public class EFDFiscalRegistroD001Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // The cast throws ClassCastException if the event's value object is not a DynamicVO.
        DynamicVO efdFiscalRegistroD001VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroD001VO,"D001",event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD001VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroD001VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD001VO = (DynamicVO) event.getVo();
        // This check comes first, so if it throws, it stops both removals below.
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroD001VO);
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroD001VO, "D100");
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroD001VO, "D101");
    }
}
