/*
 * Routes "B440" row events to EFDFiscalUtil. Insert adds two field values to the code and the JDBC
 * wrapper, update passes the row to the edit helper, and delete only runs the confirmed-file
 * check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

/**
 * Listeners do registro 'B440'
 *
 */
public class EFDFiscalRegistroB440Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB440VO = (DynamicVO) event.getVo();
        // IND_OPER is read here through the BigDecimal converter, whereas the B020 listener reads
        // its IND_OPER as plain text. COD_PART follows as the second positional value.
        String[] params = {
                EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroB440VO, "IND_OPER"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroB440VO, "COD_PART")
        };

        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroB440VO,"B440",event.getJdbcWrapper(),params);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB440VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroB440VO);
    }

    /**
     * Delete asks for no child removals; only the check runs.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB440VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroB440VO);
    }
}
