/*
 * Routes persistence events for K250 rows to EFDFiscalUtil. Its insert hook builds a two-entry key
 * from the VO's product code and production date, then passes it with the register code and the
 * JDBC wrapper. Update and delete delegate the bare VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK250Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK250VO = (DynamicVO) event.getVo();
        // There are two slots: CODPROD first, then DT_PROD. The numeric and timestamp fields go
        // through different EFDFiscalUtil converters to become strings.
        String[] keyFields = new String[2];
        keyFields[0] = EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroK250VO, "CODPROD");
        keyFields[1] = EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroK250VO, "DT_PROD");

        // The array order set above is the order the helper receives, so swapping the two
        // assignments swaps the values it gets.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK250VO, "K250", event.getJdbcWrapper(), keyFields);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK250VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK250VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK250VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK250VO);
    }

}
