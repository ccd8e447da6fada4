/*
 * Guards F500 rows in TGFEFDCF500 through the persistence event hooks. Before an insert it gathers
 * seven key column values as strings, passes them with the register code to EFDContribuicoesUtil,
 * and then assigns ORDEM if none is set. Before an update it runs the shared edit handling and
 * then rejects any change to the same seven columns. Before a delete it runs
 * validarArquivoConfirmado and then asks the utility to remove F509 child rows, passing REGNIV1,
 * CODEMPESTAB and CHAVE as numbered parameters.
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

public class EFDContribuicoesRegF500Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF500VO = (DynamicVO) event.getVo();

        // The entries are positional, and indexes 0 to 6 follow the same sequence as the column
        // list checked in beforeUpdate. Adding or reordering a key column means changing both
        // places and the array length.
        String[] keyFields = new String[7];
        keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF500VO, "CST_PIS");
        // ALIQ_PIS, ALIQ_COFINS and CFOP go through the BigDecimal-to-string helper, while the
        // code and account columns are read as plain strings.
        keyFields[1] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF500VO, "ALIQ_PIS");
        keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF500VO, "CST_COFINS");
        keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF500VO, "ALIQ_COFINS");
        keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF500VO, "COD_MOD");
        keyFields[5] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF500VO, "CFOP");
        keyFields[6] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF500VO, "COD_CTA");

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF500VO, "F500", event.getJdbcWrapper(), keyFields);

        // This check runs after the shared call, so any ORDEM already present on the VO is kept
        // and only a null triggers numbering.
        if (efdContribuicoesRegF500VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesRegF500VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF500VO));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF500VO = (DynamicVO) event.getVo();
        // The shared edit handling runs first; if it throws, the key-column check below is never
        // reached.
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF500VO);
        ModifingFields modFields = event.getModifingFields();
        // A change to any one of the seven listed columns rejects the whole update with
        // CORE_E06951.
        if (modFields.isModifingAny("CST_PIS,ALIQ_PIS,CST_COFINS,ALIQ_COFINS,COD_MOD,CFOP,COD_CTA")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06951", new Exception("Os campos C\u00f3d. Sit. Trib. ref. ao PIS/PASEP, Al\u00edq. do PIS/PASEP (em percentual), C\u00f3d. Sit. Trib. ref. a COFINS, Al\u00edq. da COFINS (em percentual), C\u00f3d. mod. doc. fiscal, C\u00f3d. Fiscal Oper. Presta\u00e7\u00e3o e C\u00f3d. conta an. cont. deb./cred. fazem parte da chave do registro, portanto n\u00e3o podem ser alterados."));
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF500VO = (DynamicVO) event.getVo();
        // This runs before the child removal, so if it throws, the F509 rows are left untouched.
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF500VO);

        // Each ParamsBean names the same column for both fieldNameOrigem and fieldNameDestino.
        // REGNIV1 and CHAVE use typeFieldName 0, and CODEMPESTAB uses 1.
        EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
        paramRegNiv1.fieldNameOrigem = "REGNIV1";
        paramRegNiv1.fieldNameDestino = "REGNIV1";
        paramRegNiv1.typeFieldName = 0;

        EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
        paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
        paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
        paramCodEmpEstab.typeFieldName = 1;

        EFDContribuicoesUtil.ParamsBean paramChave = new EFDContribuicoesUtil.ParamsBean();
        paramChave.fieldNameOrigem = "CHAVE";
        paramChave.fieldNameDestino = "CHAVE";
        paramChave.typeFieldName = 0;

        Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<>();
        mapParametros.put(1, paramRegNiv1);
        mapParametros.put(2, paramCodEmpEstab);
        mapParametros.put(3, paramChave);

        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegF500VO, "F509", mapParametros);
    }

    /**
     * Returns MAX(ORDEM) + 1 over TGFEFDCF500 rows sharing this row's CODEMP, DTREF, REGNIV1 and
     * CODEMPESTAB, with 0 as the fallback when none match, so the first row gets 1. With ORDEM 1,
     * 2 and 4 stored it returns 5, because gaps are not reused.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF500VO) throws Exception {
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1"
                , "TGFEFDCF500"
                , "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?"
                , new Object[]{
                        efdContribuicoesRegF500VO.asBigDecimal("CODEMP")
                        , efdContribuicoesRegF500VO.asTimestamp("DTREF")
                        , efdContribuicoesRegF500VO.asString("REGNIV1")
                        , efdContribuicoesRegF500VO.asBigDecimal("CODEMPESTAB")
                }
        );
    }
}
