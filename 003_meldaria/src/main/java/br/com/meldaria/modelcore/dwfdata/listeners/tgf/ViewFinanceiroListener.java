package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ViewFinanceiroListener extends PersistenceEventAdapter {

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO financeiroVO = (DynamicVO) event.getVo();
        BigDecimal numeroFinanceiro = financeiroVO.asBigDecimal("NUFIN");
        // A null RECDESP counts as zero, so such records skip the check instead of failing on
        // null.
        BigDecimal receitaDespesa = BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("RECDESP"));
        String tipoMarcacaoCheque = financeiroVO.asString("TIPMARCCHEQ");
        String errMsg = new StringBuilder()
                .append("Erro no título ").append(numeroFinanceiro).append(".\n")
                .append("Receitas só podem usar \"Agrupar nominal ao fornecedor\".").toString();

        if (receitaDespesa.intValue() == 1) {

            // The null test must come first, since trim below would throw on null.
            if (tipoMarcacaoCheque == null) {
                throw new PersistenceException(errMsg);
            }

            // Trimming lets padded values pass, so " b " is accepted like "B".
            tipoMarcacaoCheque = tipoMarcacaoCheque.trim();
            if (!("B".equalsIgnoreCase(tipoMarcacaoCheque) || "I".equalsIgnoreCase(tipoMarcacaoCheque))) {
                throw new PersistenceException(errMsg);
            }
        }
    }
}
