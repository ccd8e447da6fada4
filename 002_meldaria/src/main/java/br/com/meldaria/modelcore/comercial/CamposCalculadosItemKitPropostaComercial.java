/*
 * Computes derived fields for a kit item of a commercial proposal. It reads a product's supplier
 * reference through the entity facade, turns margin and tax percentages into complement factors,
 * and checks with a native SQL query whether a matching row exists for a project, version, type
 * and key. Each method is static and stands alone, and the only shared state is the math context.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class CamposCalculadosItemKitPropostaComercial {

    /**
     * 64 significant digits with HALF_UP keep the divisions by one hundred exact for ordinary
     * percentage values.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private static DynamicVO buscaProduto(BigDecimal codProd) throws Exception {
        return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
    }

    public static Map buscaReferenciaFornecedorPorProduto(BigDecimal codProd) throws Exception {
        Map infoProduto = new HashMap();

        DynamicVO produtoVO = buscaProduto(codProd);
        // The returned map holds only the REFFORN entry, read from the product looked up by
        // primary key.
        infoProduto.put("REFFORN", produtoVO.asString("REFFORN"));

        return infoProduto;
    }

    public static Map buscaFatorVernet(BigDecimal percMargemProp, BigDecimal percImpostosVen) throws Exception {
        Map infoProduto = new HashMap();

        // A null percentage counts as zero, which gives a factor of 1. For example, a margin of 25
        // becomes 1 - 25/100 = 0.75, and the tax factor below works the same way.
        infoProduto.put("FATORVERNET", BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(percMargemProp).divide(BigDecimalUtil.CEM_VALUE, mathCtx)));
        infoProduto.put("FATORIMPOSTOS", BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(percImpostosVen).divide(BigDecimalUtil.CEM_VALUE, mathCtx)));

        return infoProduto;
    }

    public static Boolean itemKitRateado(BigDecimal nuProjeto, String versaoProjeto, String tipo, BigDecimal chave) throws Exception {
        Boolean itemKitRateado = false;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queItemKitRateado = new NativeSql(jdbc, CamposCalculadosItemKitPropostaComercial.class, "queItemKitRateado.sql");
            queItemKitRateado.setNamedParameter("PROJETO", nuProjeto);
            queItemKitRateado.setNamedParameter("VERSAO", versaoProjeto);
            queItemKitRateado.setNamedParameter("TIPO", tipo);
            queItemKitRateado.setNamedParameter("CHAVE", chave);
            // The parameters are bound by name, so the order in which they are set does not
            // matter.
            ResultSet rsetItemKitRateado = queItemKitRateado.executeQuery();

            // True when the query returns at least one row; only the existence of a first row is
            // tested.
            itemKitRateado = rsetItemKitRateado.next();
        } finally {
            // The session is closed in finally, so it is released even when the query throws.
            JdbcWrapper.closeSession(jdbc);
        }

        return itemKitRateado;
    }
}
