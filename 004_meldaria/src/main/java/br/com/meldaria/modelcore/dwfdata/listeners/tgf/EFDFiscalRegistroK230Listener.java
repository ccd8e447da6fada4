/*
 * Routes persistence events for K230 rows to EFDFiscalUtil. Before insert, it reads the product
 * code and two timestamps from the VO into a string array and passes that key along with the
 * register code and the JDBC wrapper. Update and delete hand over the bare VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK230Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK230VO = (DynamicVO) event.getVo();
        // There are three slots in a fixed order: CODPROD, DT_INI_OP, then DT_FIN_OP. Each is
        // converted to a string by EFDFiscalUtil from the VO's current value.
        String[] keyFields = new String[3];
        keyFields[0] = EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroK230VO, "CODPROD");
        keyFields[1] = EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroK230VO, "DT_INI_OP");
        keyFields[2] = EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroK230VO, "DT_FIN_OP");

        // The key array is the only difference from keyless listeners such as K220. The helper
        // sees the values in exactly the order assigned above.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK230VO, "K230", event.getJdbcWrapper(), keyFields);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK230VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK230VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK230VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK230VO);
    }

}
