/*
 * Fills the ESTOQUE field of a selected item before the record is loaded. It follows the item to
 * its product and then to the product group, reads VALEST, and, when VALEST is not empty, asks
 * EstoqueItemNota for the stock of that product, control, company and origin location.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class SelecaoItensCrudListener extends CRUDServiceListenerAdapter {
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    public SelecaoItensCrudListener() {
    }

    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        DynamicVO produto = vo.asDymamicVO("Produto");
        DynamicVO grupoProduto = produto.asDymamicVO("GrupoProduto");
        String valEst = grupoProduto.asString("VALEST");
        if (!StringUtils.isEmpty(valEst)) {
            // VALEST is passed as the first argument, so items whose group has no VALEST never
            // trigger a stock lookup.
            BigDecimal estoque = EstoqueItemNota.getInstance().getEstoque(valEst, vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODLOCALORIG"));
            // A null result leaves ESTOQUE unchanged instead of clearing it.
            if (estoque != null) {
                vo.setProperty("ESTOQUE", estoque);
            }
        }

    }
}
