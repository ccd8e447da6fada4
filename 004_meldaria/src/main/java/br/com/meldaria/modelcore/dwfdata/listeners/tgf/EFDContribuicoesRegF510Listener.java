/*
 * Guards F510 rows in TGFEFDCF510 through the persistence hooks. Insert collects five key columns
 * as strings, passes them with the register code to EFDContribuicoesUtil, and then fills ORDEM
 * when it is null. Update runs the shared edit handling and then refuses changes to those five
 * columns. Delete only runs validarArquivoConfirmado and removes no child rows.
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

public class EFDContribuicoesRegF510Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF510VO = (DynamicVO) event.getVo();

        // Positions 0 to 4 follow the column list checked in beforeUpdate. Compared with F500,
        // ALIQ_PIS_QUANT and ALIQ_COFINS_QUANT take the place of ALIQ_PIS and ALIQ_COFINS, there
        // is no COD_MOD or CFOP, and the two rate columns go through the BigDecimal helper.
        String[] keyFields = new String[5];
        keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF510VO, "CST_PIS");
        keyFields[1] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF510VO, "ALIQ_PIS_QUANT");
        keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF510VO, "CST_COFINS");
        keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF510VO, "ALIQ_COFINS_QUANT");
        keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF510VO, "COD_CTA");

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF510VO, "F510", event.getJdbcWrapper(), keyFields);

        // The null check follows the shared call, so a preset ORDEM is kept.
        if (efdContribuicoesRegF510VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesRegF510VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF510VO));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF510VO = (DynamicVO) event.getVo();

        // The shared edit handling comes first; a throw there skips the key check.
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF510VO);

        ModifingFields modFields = event.getModifingFields();
        // A change to any of the five columns aborts the update with CORE_E06861, even when the
        // other four are untouched.
        if (modFields.isModifingAny("CST_PIS,ALIQ_PIS_QUANT,CST_COFINS,ALIQ_COFINS_QUANT,COD_CTA")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06861", new Exception("Os campos C\u00f3d. Sit. Trib. ref. ao PIS/PASEP, Al\u00edq. PIS/PASEP (em reais), C\u00f3d. Sit. Trib. ref. a COFINS, Al\u00edq. da COFINS (em reais) e C\u00f3d. conta an. cont\u00e1bil deb./cred. fazem parte da chave do registro, portanto n\u00e3o podem ser alterados."));
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF510VO = (DynamicVO) event.getVo();
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF510VO);
    }

    /**
     * Returns MAX(ORDEM) + 1 for the same CODEMP, DTREF, REGNIV1 and CODEMPESTAB, falling back to
     * 0 + 1 = 1 when none exist. CHAVE is not part of this scope.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF510VO) throws Exception {
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1"
                , "TGFEFDCF510"
                , "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?"
                , new Object[]{
                        efdContribuicoesRegF510VO.asBigDecimal("CODEMP")
                        , efdContribuicoesRegF510VO.asTimestamp("DTREF")
                        , efdContribuicoesRegF510VO.asString("REGNIV1")
                        , efdContribuicoesRegF510VO.asBigDecimal("CODEMPESTAB")
                }
        );
    }
}
