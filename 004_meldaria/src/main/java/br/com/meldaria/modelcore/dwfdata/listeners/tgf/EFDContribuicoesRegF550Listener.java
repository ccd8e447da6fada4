/*
 * Guards F550 rows in TGFEFDCF550 with the same seven key columns as the F500 listener. Insert
 * passes those values and the register code to EFDContribuicoesUtil and numbers ORDEM when it is
 * absent. Update runs the shared edit handling and rejects key changes under its own error code.
 * Delete runs validarArquivoConfirmado and then asks the utility to remove F559 child rows,
 * passing REGNIV1, CODEMPESTAB and CHAVE as numbered parameters.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegF550Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF550VO = (DynamicVO) event.getVo();

        // Index order matches the list checked in beforeUpdate. ALIQ_PIS, ALIQ_COFINS and CFOP are
        // read through the BigDecimal helper, and the rest are read as plain strings.
        String[] keyFields = new String[7];
        keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF550VO, "CST_PIS");
        keyFields[1] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF550VO, "ALIQ_PIS");
        keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF550VO, "CST_COFINS");
        keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF550VO, "ALIQ_COFINS");
        keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF550VO, "COD_MOD");
        keyFields[5] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF550VO, "CFOP");
        keyFields[6] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF550VO, "COD_CTA");

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF550VO, "F550", event.getJdbcWrapper(), keyFields);

        // Only a null ORDEM is filled, and only after the shared call.
        if (efdContribuicoesRegF550VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesRegF550VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF550VO));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF550VO = (DynamicVO) event.getVo();

        // The shared edit handling runs first; a throw there means the key check is never reached.
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF550VO);
        ModifingFields modFields = event.getModifingFields();

        // Any single modified key column raises CORE_E06877 and rejects the whole update.
        if (modFields.isModifingAny("CST_PIS,ALIQ_PIS,CST_COFINS,ALIQ_COFINS,COD_MOD,CFOP,COD_CTA")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06877", new Exception("Os campos C\u00f3d. Sit. Trib. ref. ao PIS/PASEP, Al\u00edq. do PIS/PASEP (em percentual), C\u00f3d. Sit. Trib. ref. a COFINS, Al\u00edq. da COFINS (em percentual), C\u00f3d. mod. doc. fiscal, C\u00f3d. Fiscal de Oper. e Presta\u00e7\u00e3o e C\u00f3d. conta an. cont\u00e1bil deb. / cred. fazem parte da chave do registro, portanto n\u00e3o podem ser alterados."));
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF550VO = (DynamicVO) event.getVo();
        // This precedes the child removal, so a throw here leaves the F559 rows in place.
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF550VO);

        EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
        paramRegNiv1.fieldNameOrigem = "REGNIV1";
        paramRegNiv1.fieldNameDestino = "REGNIV1";
        paramRegNiv1.typeFieldName = 0;

        EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
        paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
        paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
        paramCodEmpEstab.typeFieldName = 1;

        // Unlike the F500 listener, which gives CHAVE typeFieldName 0, this one gives CHAVE 1, the
        // same as CODEMPESTAB, while REGNIV1 stays at 0.
        EFDContribuicoesUtil.ParamsBean paramChave = new EFDContribuicoesUtil.ParamsBean();
        paramChave.fieldNameOrigem = "CHAVE";
        paramChave.fieldNameDestino = "CHAVE";
        paramChave.typeFieldName = 1;

        // Keys 1 to 3 number the three parameters handed to removerRegistroFilho.
        Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<>();
        mapParametros.put(1, paramRegNiv1);
        mapParametros.put(2, paramCodEmpEstab);
        mapParametros.put(3, paramChave);

        // F559 is the child register code passed for this parent row.
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegF550VO, "F559", mapParametros);
    }

    /**
     * Yields MAX(ORDEM) + 1 within CODEMP, DTREF, REGNIV1 and CODEMPESTAB. With stored values 1, 2
     * and 5 the next is 6, because gaps are not filled, and with no rows it is 0 + 1 = 1.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF550VO) throws Exception {
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1"
                , "TGFEFDCF550"
                , "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?"
                , new Object[]{
                        efdContribuicoesRegF550VO.asBigDecimal("CODEMP")
                        , efdContribuicoesRegF550VO.asTimestamp("DTREF")
                        , efdContribuicoesRegF550VO.asString("REGNIV1")
                        , efdContribuicoesRegF550VO.asBigDecimal("CODEMPESTAB")
                }
        );
    }
}
