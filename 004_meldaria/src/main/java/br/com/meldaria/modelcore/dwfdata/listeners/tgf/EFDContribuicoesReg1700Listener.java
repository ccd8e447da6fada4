/*
 * Runs before the persistence layer inserts, updates or deletes a register-1700 record, and hands
 * each case to EFDContribuicoesUtil. On insert it also gives the record an ORDEM when none was
 * supplied. That ORDEM is the next number among rows with the same CODEMP, DTREF and REGNIV1.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesReg1700Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg1700VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1700VO, "1700", event.getJdbcWrapper());

        // This check comes after the util call, so an ORDEM set by the caller or by that call is
        // kept and no query runs.
        if(efdContribuicoesReg1700VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesReg1700VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesReg1700VO));
        }

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg1700VO = (DynamicVO) event.getVo();
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1700VO);

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesReg1700VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1700VO);

    }

    /**
     * Este metodo retorna a proxima ordem. Faz um MAX + 1.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesReg1700VO) throws Exception {

        // If the highest ORDEM for the record's CODEMP, DTREF and REGNIV1 is 4, this returns 5.
        // With no matching rows MAX is null, NULLVALUE turns it into 0, and the first record gets
        // 1.
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDC1700", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?",
                new Object[]{efdContribuicoesReg1700VO.asBigDecimal("CODEMP"), efdContribuicoesReg1700VO.asTimestamp("DTREF"),
                        efdContribuicoesReg1700VO.asString("REGNIV1")});
    }

}
