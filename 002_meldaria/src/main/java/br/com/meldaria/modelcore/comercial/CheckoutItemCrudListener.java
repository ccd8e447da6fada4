/*
 * Loads checkout items from CheckoutHelper, using the checkout number and note number stored as
 * JapeSession properties. It then converts each returned item's QTDNEG and VLRUNIT through a
 * ConversorUnidadeProduto configured from that item.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CheckoutItemCrudListener extends CRUDServiceListenerAdapter {
    public CheckoutItemCrudListener() {
        super();
        // Replaces the inherited list rather than adding to it, leaving NUNOTA and SEQUENCIA as
        // its only entries.
        standAloneColumns = new ArrayList<String>();
        standAloneColumns.add("NUNOTA");
        standAloneColumns.add("SEQUENCIA");
    }

    @Override
    public void afterResult(Collection result) throws Exception {
        Iterator iterator = result.iterator();
        // One converter is shared across the loop. configurarPeloItemVO is called first for each
        // item so the conversion uses that item's setup, not the previous item's.
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        while (iterator.hasNext()) {
            final DynamicVO vo = (DynamicVO) iterator.next();
            conversor.configurarPeloItemVO(vo);
            conversor.converteCamposVo(vo, new String[]{"QTDNEG"}, new String[]{"VLRUNIT"},false);
        }
    }

    @Override
    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        // Missing session properties become zero instead of null before they reach CheckoutHelper.
        BigDecimal nuCkc = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("br.com.meldaria.checkout.produto.nuckc"));
        BigDecimal nuNota = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("br.com.meldaria.checkout.produto.nunota"));
        return CheckoutHelper.getItensCheckout(nuCkc,nuNota);
    }
}
