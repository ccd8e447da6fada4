/*
 * Persistence listener for register 0300 rows that passes every before-insert, before-update and
 * before-delete hook to EFDFiscalUtil, each with the event's value object cast to DynamicVO.
 * Delete runs the confirmed-file check first, so an exception from it stops the removal of related
 * 0305 rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

import java.util.HashMap;
import java.util.Map;

public class EFDFiscalRegistro0300Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro0300VO = (DynamicVO) event.getVo();
        // Insert is the only hook that passes the register code and the event's JDBC wrapper.
        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0300VO, "0300", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro0300VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0300VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistro0300VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0300VO);

        // mapeando os paramentros do pai que serão usados para localizar
        // a(s) filha(s)
        EFDFiscalUtil.ParamsBean param1 = new EFDFiscalUtil.ParamsBean();
        // Each field on this row is matched to the same-named field on the 0305 rows. CODPROD
        // alone gets typeFieldName 1; the other two get 0.
        param1.fieldNameOrigem = "REGNIV1";
        param1.fieldNameDestino = "REGNIV1";
        param1.typeFieldName = 0;

        EFDFiscalUtil.ParamsBean param2 = new EFDFiscalUtil.ParamsBean();
        param2.fieldNameOrigem = "CODPROD";
        param2.fieldNameDestino = "CODPROD";
        param2.typeFieldName = 1;

        EFDFiscalUtil.ParamsBean param3 = new EFDFiscalUtil.ParamsBean();
        param3.fieldNameOrigem = "COD_IND_BEM";
        param3.fieldNameDestino = "COD_IND_BEM";
        param3.typeFieldName = 0;

        // The keys 1 to 3 number the match parameters. Reusing a key would silently replace that
        // entry.
        Map<Integer, EFDFiscalUtil.ParamsBean> mapParametros = new HashMap<>();
        mapParametros.put(1, param1);
        mapParametros.put(2, param2);
        mapParametros.put(3, param3);

        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0300VO, "0305", mapParametros);
    }
}
