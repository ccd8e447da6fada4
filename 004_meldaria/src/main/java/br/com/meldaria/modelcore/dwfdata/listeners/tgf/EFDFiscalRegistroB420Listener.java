/*
 * Routes "B420" row events to EFDFiscalUtil. Its insert also collects two field values to pass
 * along, while update and delete only pass the row to the edit helper and to the confirmed-file
 * check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro 'B420'
 *
 */
public class EFDFiscalRegistroB420Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB420VO = (DynamicVO) event.getVo();
        // ALIQ_ISS is read through the BigDecimal converter and COD_SERV as plain text. The helper
        // gets them in this order, so swapping the entries changes its input.
        String[] params = {
                EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroB420VO, "ALIQ_ISS"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroB420VO, "COD_SERV")
        };

        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroB420VO,"B420",event.getJdbcWrapper(),params);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB420VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroB420VO);
    }

    /**
     * Delete only runs the check and asks for no child removals.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB420VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroB420VO);
    }
}
