/*
 * Resolves the stock-control settings of a product for a company. It reads the Produto entity and,
 * when a row in EmpresaProdutoImpostos exists with TIPCONTEST filled, overrides the product's
 * values with the company-specific ones. The merged result is held in a ControleEstoqueInfo and
 * stored as a property of the current JapeSession under a key built from the company and product
 * codes, so later calls in the same session get it back without querying the database. With no
 * current session, nothing is cached and each call queries again.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

import javax.ejb.FinderException;

/**
 * Classe utilizada para prover dados de controle de estoque de um produto.
 * As informações do Controle de Estoque podem estar definidas no Produto ou
 * na tabela EmpresaProdutoImpostos. Esta classe prove um encapsulamento para
 * evitar que regras sejam duplicadas e ainda implementa um cache para que não
 * seja necessário consultar várias vezes o banco atrás das mesmas informações.
 */
public class ControleEstoqueHelper {
    
    /**
     * Holder returned by getControleInfo; its fields are public and the instance may be the one
     * kept in the session cache.
     */
    public static class ControleEstoqueInfo {
        /**
         * S when the company-specific row supplied the values, N when they come only from the
         * product.
         */
        public String configPorEmpresa;
        public String tipContEst;
        public String titContEst;
        public String lisContEst;
        public String localizacao;
        public boolean usaDataVal;
        public boolean usaDataFab;
        public BigDecimal estMax;
        public BigDecimal estMin;
    }

   
    public static ControleEstoqueInfo getControleInfo(BigDecimal codEmp, BigDecimal codProd) throws Exception {
        // The key uses the raw arguments before codEmp is normalized; e.g. company 1 and product
        // 50 give the class name followed by :controleEstoque_produto_cachekey_1_50.
        String cacheKey = new StringBuilder()
                .append(ControleEstoqueHelper.class.getName()).append(':').append("controleEstoque_produto_cachekey")
                .append('_').append(codEmp).append('_').append(codProd)
                .toString();
        
        // A null company becomes zero for the EmpresaProdutoImpostos lookup.
        codEmp = BigDecimalUtil.getValueOrZero(codEmp);
        
        ControleEstoqueInfo ci = null;
        if (JapeSession.hasCurrentSession()) {
            ci = (ControleEstoqueInfo) JapeSession.getProperty(cacheKey);
        }
        
        if (ci == null) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO pemVO = null;
            try {
                // A missing row raises FinderException, which is swallowed, so pemVO stays null
                // and only the product values are used.
                pemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[] { codEmp, codProd });
            } catch (FinderException e) {
                // sem configuração por empresa, usa a do produto
            }
            
            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
            
            ci = new ControleEstoqueInfo();
            ci.configPorEmpresa = "N";
            ci.tipContEst = prodVO.asString("TIPCONTEST");
            ci.lisContEst = prodVO.asString("LISCONTEST");
            ci.titContEst = prodVO.asString("TITCONTEST");
            ci.usaDataFab = prodVO.asBoolean("USALOTEDTFAB");
            ci.usaDataVal = prodVO.asBoolean("USALOTEDTVAL");
            ci.localizacao = prodVO.asString("LOCALIZACAO");
            ci.estMax = prodVO.asBigDecimal("ESTMAX");
            ci.estMin = prodVO.asBigDecimal("ESTMIN");
            
            // The company row overrides the product only if its TIPCONTEST is set; otherwise the
            // row is ignored, even if other columns are filled.
            if (pemVO != null && pemVO.asString("TIPCONTEST") != null) {
                ci.configPorEmpresa = "S";
                // Each override falls back to the product value when the company column is null,
                // while the list and title are cleared in this branch.
                ci.tipContEst = (String) nullValue(pemVO.asString("TIPCONTEST"), ci.tipContEst);
                ci.lisContEst = "";
                ci.titContEst = "";
                // Booleans are turned back into S/N so nullValue can fall back; e.g. company
                // USALOTEDTFAB null and product true gives S, hence true.
                ci.usaDataFab = "S".equals( nullValue(pemVO.asString("USALOTEDTFAB"), ci.usaDataFab ? "S" : "N" ) );
                ci.usaDataVal = "S".equals( nullValue(pemVO.asString("USALOTEDTVAL"), ci.usaDataVal ? "S" : "N" ) );
                ci.localizacao = (String) nullValue(pemVO.asString("LOCALIZACAO"), ci.localizacao);
                ci.estMax = (BigDecimal) nullValue(pemVO.asBigDecimal("ESTMAX"), ci.estMax);
                ci.estMin = (BigDecimal) nullValue(pemVO.asBigDecimal("ESTMIN"), ci.estMin);
            }
            
            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, ci);
            }
        }
        
        return ci;
    }
    
    
    /**
     * Returns o unless it is null, in which case def is returned.
     */
    private static Object nullValue(Object o, Object def) {
        return o != null ? o : def;
    }
}
