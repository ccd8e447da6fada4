/*
 * Handles register-1900 records around persistence events through EFDContribuicoesUtil. On insert
 * it reads nine key columns into an array in a fixed order and passes the array with register code
 * "1900". It then numbers ORDEM as MAX + 1 within the same CODEMP, DTREF and REGNIV1 when ORDEM is
 * absent. On update it refuses any change to those same nine columns. On delete it only calls
 * validarArquivoConfirmado.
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

public class EFDContribuicoesReg1900Listener extends PersistenceEventAdapter {


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg1900VO = (DynamicVO) event.getVo();

        // The nine entries are the same nine columns, in the same order, that beforeUpdate forbids
        // changing. A key column added to or removed from one list has a counterpart in the other.
        String[] keyFields = new String[9];
        keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "CNPJ");
        keyFields[1]= EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "COD_MOD");
        keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "SER");
        keyFields[3] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "SUB_SER");
        keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "COD_SIT");
        keyFields[5] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "CST_PIS");
        keyFields[6] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "CST_COFINS");
        // CFOP is the only key column read through getStringValueFromBigDecimalField. The other
        // eight go through getStringValue.
        keyFields[7] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesReg1900VO, "CFOP");
        keyFields[8] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1900VO, "COD_CTA");
        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1900VO, "1900", event.getJdbcWrapper(), keyFields);

        // This runs after the util call, so a value set there or by the caller is not overwritten.
        if(efdContribuicoesReg1900VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesReg1900VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesReg1900VO));
        }

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg1900VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1900VO);

        ModifingFields modFields = event.getModifingFields();

        // The check follows resolverEdicaoRegistroEFDContribuicoes, so that call runs even for an
        // edit that is then rejected. Changing any one of the nine columns, for example only CFOP,
        // throws the error registered as CORE_E06769 out of this hook.
        if(modFields.isModifingAny("CNPJ,COD_MOD,SER,SUB_SER,COD_SIT,CST_PIS,CST_COFINS,CFOP,COD_CTA")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06769",
                    new Exception("Os campos CNPJ estab. PJ emit. doc. gerad. rec., Cód. modelo doc. fiscal, "
                            + "Série do doc. fiscal, Subserie do doc. fiscal, Cód. situação doc. fiscal, Cód. Situação Trib. PIS/Pasep, "
                            + "Cód. Situação Trib. Cofins, Cód. fiscal operação e prestação e Cód. conta analítica cont. repres. rec. "
                            + "fazem parte da chave do registro, portanto não podem ser alterados."));
        }

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesReg1900VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1900VO);

    }

    /**
     * Este metodo retorna a proxima ordem. Faz um MAX + 1.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesReg1900VO) throws Exception {

        // If the highest ORDEM for the record's CODEMP, DTREF and REGNIV1 is 7, this yields 8.
        // With no matching row it yields 1, because NULLVALUE replaces the null MAX with 0.
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDC1900", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?",
                new Object[]{efdContribuicoesReg1900VO.asBigDecimal("CODEMP"), efdContribuicoesReg1900VO.asTimestamp("DTREF"),
                        efdContribuicoesReg1900VO.asString("REGNIV1")});
    }
    
}
