/*
 * Hooks the insert, update and delete events of a D500 record and hands its DynamicVO to one
 * EFDFiscalUtil routine per event. On insert it first reads seven fields as strings and passes
 * them to a four-argument overload. Update and delete forward only the value object.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroD500Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event)
            throws Exception {
        DynamicVO efdFiscalRegistroD500VO = (DynamicVO) event.getVo();

        // The array is read by position, so slots 0 to 6 must keep this order. Reordering these
        // assignments changes what the four-argument call receives.
        String[] keyFields = new String[7];
        keyFields[0] = EFDFiscalUtil.getStringValue(efdFiscalRegistroD500VO, "IND_OPER");
        keyFields[1] = EFDFiscalUtil.getStringValue(efdFiscalRegistroD500VO, "IND_EMIT");
        keyFields[2] = EFDFiscalUtil.getStringValue(efdFiscalRegistroD500VO, "COD_PART");
        keyFields[3] = EFDFiscalUtil.getStringValue(efdFiscalRegistroD500VO, "SER");
        keyFields[4] = EFDFiscalUtil.getStringValue(efdFiscalRegistroD500VO, "SUB");
        // NUM_DOC is a BigDecimal field and DT_DOC a timestamp field. Each goes through its own
        // converter instead of getStringValue.
        keyFields[5] = EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroD500VO, "NUM_DOC");
        keyFields[6] = EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroD500VO, "DT_DOC");

        // This is the key-field overload of the same routine used without keys in the other
        // register listeners. The register code and the JDBC wrapper are still passed first.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroD500VO, "D500", event.getJdbcWrapper(), keyFields);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD500VO = (DynamicVO) event.getVo();

        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroD500VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD500VO = (DynamicVO) event.getVo();

        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroD500VO);
    }
}
