/*
 * Routes persistence events for K210 rows to EFDFiscalUtil. Unlike the keyless listeners, its
 * insert hook first reads three VO fields into strings and passes them as a key array along with
 * the register code and the JDBC wrapper. Update and delete delegate the bare VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK210Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK210VO = (DynamicVO) event.getVo();
        // There are three slots, filled in a fixed order: CODPROD, then DT_INI_OS, then DT_FIN_OS.
        // Each value is read from the incoming VO and converted by EFDFiscalUtil before the helper
        // runs.
        String[] keyFields = new String[3];
        keyFields[0] = EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroK210VO, "CODPROD");
        keyFields[1] = EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroK210VO, "DT_INI_OS");
        keyFields[2] = EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroK210VO, "DT_FIN_OS");

        // The helper receives the array in the order built above, so reordering the assignments
        // changes what it gets in each position.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK210VO, "K210", event.getJdbcWrapper(), keyFields);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK210VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK210VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK210VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK210VO);
    }

}
