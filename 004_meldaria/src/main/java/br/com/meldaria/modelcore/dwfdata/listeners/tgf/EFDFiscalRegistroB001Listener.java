/*
 * Connects "B001" row events to EFDFiscalUtil. Insert passes the code "B001" with the JDBC
 * wrapper, and update passes only the row to the edit helper. Delete first runs the confirmed-file
 * check, then calls the removal helper once for each of five codes: B020, B420, B440, B460 and
 * B470.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro 'B001'
 *
 */
public class EFDFiscalRegistroB001Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB001VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroB001VO,"B001",event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB001VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroB001VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB001VO = (DynamicVO) event.getVo();
        // This check runs before any removal, so if it throws, none of the five removals below
        // take place.
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroB001VO);
        // Each call passes the same wrapper and row with a different code, so adding a child code
        // means adding one more line here.
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroB001VO, "B020");
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroB001VO, "B420");
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroB001VO, "B440");
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroB001VO, "B460");
        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroB001VO, "B470");
    }
}
