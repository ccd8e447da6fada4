/*
 * Sends "D100" row events to EFDFiscalUtil. Insert gathers seven field values as strings and
 * passes them with the code and the JDBC wrapper. Update hands the row to the edit helper, and
 * delete only runs the confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro 'D100'
 *
 */
public class EFDFiscalRegistroD100Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD100VO = (DynamicVO) event.getVo();
        // The seven values reach the helper by position. NUM_DOC, second, goes through the
        // BigDecimal converter, and the other six are read as plain text. In the B020 listener
        // NUM_DOC comes fifth, so the two arrays do not line up.
        String[] params = {
                EFDFiscalUtil.getStringValue(efdFiscalRegistroD100VO, "IND_EMIT"),
                EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroD100VO, "NUM_DOC"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroD100VO, "COD_MOD"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroD100VO, "SER"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroD100VO, "SUB"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroD100VO, "COD_PART"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroD100VO, "CHV_CTE")
        };
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroD100VO,"D100",event.getJdbcWrapper(),params);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD100VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroD100VO);
    }

    /**
     * Delete asks for no child removals.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroD100VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroD100VO);
    }
}
