/*
 * Routes persistence events for K260 rows to EFDFiscalUtil. Before insert, it builds a one-entry
 * key holding only the product code and passes it with the register code and the JDBC wrapper.
 * Update and delete delegate the bare VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK260Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK260VO = (DynamicVO) event.getVo();
        // There is a single slot, since this register's key here is CODPROD alone, with no date
        // fields, unlike K210, K230 and K250.
        String[] keyFields = new String[1];
        keyFields[0] = EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroK260VO, "CODPROD");

        // This uses the same keyed overload as the other key-building listeners, with an array of
        // length one.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK260VO, "K260", event.getJdbcWrapper(), keyFields);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK260VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK260VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroK260VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK260VO);
    }

}
