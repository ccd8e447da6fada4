/*
 * Runs before a CabecalhoNota record is inserted and zeroes its VLRICMSSEG value when the global
 * parameter com.seguro.incide.icms is false.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

public class ConfirmacaoSeguro extends RegraAdapter {

    public void beforeInsert(ContextoRegra ctx) throws Exception {
        CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(CabecalhoNotaVO.class);
        boolean seguroIncideSobreICMS = (Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms");
        // Any nonzero amount, positive or negative, is replaced through the wrapped new VO, so the
        // record is written with zero. A zero amount, or a true parameter, leaves it unchanged.
        if (cabVO.getVLRICMSSEG().doubleValue() != 0 && !seguroIncideSobreICMS)
            cabVO.setVLRICMSSEG(BigDecimalUtil.ZERO_VALUE);
    }
}
