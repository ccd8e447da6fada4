/*
 * Guards F525 rows in TGFEFDCF525 through the persistence hooks. Insert builds an eight-entry key
 * from string reads only, passes it with the register code to EFDContribuicoesUtil, and then
 * numbers ORDEM if it is absent. Update runs the shared edit handling and rejects changes to the
 * eight key columns. Delete only runs validarArquivoConfirmado and removes no child rows.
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

public class EFDContribuicoesRegF525Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF525VO = (DynamicVO) event.getVo();

        // All eight key columns, including CNPJ_CPF, NUM_DOC and INFO_COMPL, are read with
        // getStringValue, so none of them goes through the BigDecimal helper. Their order matches
        // the list in beforeUpdate and must stay in step with it.
        String[] keyFields = new String[8];
        keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "IND_REC");
        keyFields[1] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "CNPJ_CPF");
        keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "NUM_DOC");
        keyFields[3] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "COD_ITEM");
        keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "CST_PIS");
        keyFields[5] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "CST_COFINS");
        keyFields[6] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "INFO_COMPL");
        keyFields[7] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF525VO, "COD_CTA");

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF525VO, "F525", event.getJdbcWrapper(), keyFields);

        // The null check runs after the shared call, so a preset ORDEM is never overwritten.
        if (efdContribuicoesRegF525VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesRegF525VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF525VO));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF525VO = (DynamicVO) event.getVo();

        // This runs before the key check; if it throws, the update fails here instead.
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF525VO);

        ModifingFields modFields = event.getModifingFields();

        // One modified column among the eight is enough to raise CORE_E06907. INFO_COMPL counts as
        // a key column here, so even a change to it alone is refused.
        if (modFields.isModifingAny("IND_REC,CNPJ_CPF,NUM_DOC,COD_ITEM,CST_PIS,CST_COFINS,INFO_COMPL,COD_CTA")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06907", new Exception("Os campos Indic. da compos. da rec. receb. no per., CNPJ/CPF do participante ou adm. de cart\u00f5es, N\u00fam. t\u00edt. de cr\u00e9d. ou doc. fiscal, C\u00f3d. do item, C\u00f3d. Sit. Trib. do PIS/Pasep, C\u00f3d. Sit. Trib. da Cofins, Info. compl. e C\u00f3d. conta an. cont\u00e1bil repres. da rec. receb. fazem parte da chave do registro, portanto n\u00e3o podem ser alterados."));
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF525VO = (DynamicVO) event.getVo();
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF525VO);
    }

    /**
     * Uses the same scope as F500 and F510, returning MAX(ORDEM) + 1 per CODEMP, DTREF, REGNIV1
     * and CODEMPESTAB. For example, rows numbered 1 to 3 give 4, and an empty scope gives 1.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF525VO) throws Exception {
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1"
                , "TGFEFDCF525"
                , "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?"
                , new Object[]{
                        efdContribuicoesRegF525VO.asBigDecimal("CODEMP")
                        , efdContribuicoesRegF525VO.asTimestamp("DTREF")
                        , efdContribuicoesRegF525VO.asString("REGNIV1")
                        , efdContribuicoesRegF525VO.asBigDecimal("CODEMPESTAB")
                }
        );
    }
}
