/*
 * Connects "B020" row events to EFDFiscalUtil. Before insert it reads six fields as strings and
 * passes them with the code and the JDBC wrapper, and before update it passes the row to the edit
 * helper. Before delete it runs the confirmed-file check, then removes "B025" rows through the
 * overload that takes a map of field pairs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Listeners do registro 'B020'
 *
 */
public class EFDFiscalRegistroB020Listener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB020VO = (DynamicVO) event.getVo();
        // The helper receives these values by position, so reordering them changes what it sees at
        // each index. NUM_DOC goes through the BigDecimal converter and DT_DOC through the
        // Timestamp converter, and the rest are read as plain text.
        String[] params = {
                EFDFiscalUtil.getStringValue(efdFiscalRegistroB020VO, "IND_OPER"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroB020VO, "COD_PART"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroB020VO, "COD_MOD"),
                EFDFiscalUtil.getStringValue(efdFiscalRegistroB020VO, "SER"),
                EFDFiscalUtil.getStringValueFromBigDecimalField(efdFiscalRegistroB020VO, "NUM_DOC"),
                EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroB020VO, "DT_DOC")
        };

        EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroB020VO,"B020",event.getJdbcWrapper(),params);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB020VO = (DynamicVO) event.getVo();
        EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroB020VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdFiscalRegistroB020VO = (DynamicVO) event.getVo();
        // This check runs before the pairs are built, so if it throws, no "B025" removal is
        // attempted.
        EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroB020VO);
        // Each ParamsBean names an origin field and a destination field. Both pairs here use the
        // same name on each side and set typeFieldName to 0.
        EFDFiscalUtil.ParamsBean param1 =new EFDFiscalUtil.ParamsBean();
        param1.fieldNameOrigem ="REGNIV1";
        param1.fieldNameDestino ="REGNIV1";
        param1.typeFieldName =0;
        EFDFiscalUtil.ParamsBean param2 =new EFDFiscalUtil.ParamsBean();
        param2.fieldNameOrigem ="CHAVE";
        param2.fieldNameDestino ="CHAVE";
        param2.typeFieldName =0;

        // Keys 1 and 2 number the two pairs, REGNIV1 and CHAVE. The map is what the four-argument
        // removerRegistroFilho overload accepts.
        Map<Integer,EFDFiscalUtil.ParamsBean> mapParametros =new HashMap<>();
        mapParametros.put(1,param1);
        mapParametros.put(2,param2);

        EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistroB020VO, "B025",mapParametros);

    }
}
