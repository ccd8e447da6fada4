/*
 * Computes the net value of an invoice item and looks up product data from a reference code given
 * for an invoice. The net value is total minus discount minus a reduction value; on non-purchase
 * movements, when two system parameters match, substitution tax and IPI are added. The unit
 * variant divides that net value by the negotiated quantity. The reference lookups try stock
 * barcodes, then alternate volumes, then the barcode table, then the product reference, filling a
 * Map with CODPROD, CODVOL and related keys, and then add the product description. Lookups go
 * through the DWF entity facade, and not-found cases surface as registered SKError exceptions.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Classe que implementa algumas regras para os campos calculados do Item da Nota.
 *
 */
public class CamposCalculadosItemNota {

    /**
     * 64 digits with HALF_UP lets quotients such as 10/3 be rounded instead of throwing for a
     * non-terminating decimal, as a plain BigDecimal divide would.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Calcula o valor unitário do VLRLIQ do ItemNota.
     *
     * @param qtdNeg
     * @param nuNota
     * @param vlrTotal
     * @param vlrDesc
     * @param vlrRepRed
     * @return vlrLiquido
     * @throws Exception
     */
    public static BigDecimal calculaValorLiquido(BigDecimal qtdNeg, BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc, BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI) throws Exception {
        // A zero or null quantity returns zero before dividing; e.g. qtdNeg 0 gives 0 without
        // reading the invoice header.
        if (BigDecimalUtil.getValueOrZero(qtdNeg).compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // E.g. total 100, discount 10, reduction 0 and quantity 3 give 90/3 = 30.
        return calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI).divide(qtdNeg, mathCtx);
    }

    /**
     * Calcula o VLRLIQ do ItemNota.
     *
     * @param nuNota
     * @param vlrTotal
     * @param vlrDesc
     * @param vlrRepRed
     * @return vlrTotalLiquido
     * @throws Exception
     */
    public static BigDecimal calculaValorTotalLiquido(BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc, BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI) throws Exception {

        // Delegates to the overload that takes the facade as an argument.
        EntityFacade facade = EntityFacadeFactory.getDWFFacade();

        return calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);
    }

    protected static BigDecimal calculaValorTotalLiquido(BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc, BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI, EntityFacade facade) throws Exception {
        // The header is read first to get TIPMOV and, for IPI, the operation type key.
        DynamicVO cabVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

        // Null inputs count as zero: total 100, null discount and reduction 5 give 95.
        BigDecimal result = BigDecimalUtil.getValueOrZero(vlrTotal).subtract(BigDecimalUtil.getValueOrZero(vlrDesc)).subtract(BigDecimalUtil.getValueOrZero(vlrRepRed));

        // Purchase movements never get ST or IPI added.
        if (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
            // Both conditions are needed: the price table type parameter must equal 9 and the flag
            // must be enabled.
            if (MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco") == 9 && MGECoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")) {
                result = result.add(BigDecimalUtil.getValueOrZero(vlrSubST));

                vlrIPI = BigDecimalUtil.getValueOrZero(vlrIPI);
                // IPI is added only when positive; zero or negative values skip the TipoOperacao
                // read.
                if (vlrIPI.doubleValue() > 0) {
                    // The operation type is looked up by CODTIPOPER plus DHTIPOPER taken from the
                    // header.
                    DynamicVO topVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
                    // Any SOMARIPI other than N, null included, adds the IPI; e.g. 95 plus IPI 5
                    // gives 100.
                    if (!"N".equals(topVO.asString("SOMARIPI"))) {
                        result = result.add(vlrIPI);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Dado uma referencia procura o produto, localizacao/local/controle e unidade para a Nota.
     *
     * Primeiro faz a busca de referencia no estoque, caso não encontre procura a referencia nas
     * unidades alternativas, depois nos códigos de barras, e caso não encontre ainda, procura no produto na referencia 1.
     *
     * @param referencia
     * @param buscaNoEstOuUnidAlt indica se deve ser feita a busca pela referencia nas tabelas Estoque, VolumeAlternativo e CodigoBarras.<br/>
     *                            Se falso, a busca será feita diretamente pelo campo Referencia 1 da tabela Produto.
     * @return
     * @throws Exception
     */
    public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt) throws Exception {
        // Defaults to the product's CODVOL and no company filter.
        return buscaInfoProdutoPelaReferencia(referencia, buscaNoEstOuUnidAlt, false);
    }

    public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt, boolean useCodVolCompra) throws Exception {
        return buscaInfoProdutoPelaReferencia(referencia, buscaNoEstOuUnidAlt, useCodVolCompra, null);
    }
    
    public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt, boolean useCodVolCompra, BigDecimal codEmp) throws Exception {
        // A blank reference becomes null, so empty and null references are rejected alike.
        referencia = StringUtils.getEmptyAsNull(referencia);
        if (referencia == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04060", new Exception("Referência nula, produto não encontrado!"));
        }

        Map infoProduto = new HashMap();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        if (buscaNoEstOuUnidAlt) {
            // Convertendo null em zero para setar na busca
        	 if (!MGECoreParameter.getParameterAsBoolean("com.usa.empresa.nota.busca.estoque.codbarra")) {
        		 // The company filter is dropped unless the parameter enables it.
        		 codEmp = null;
        	 }
            // Passing the company twice lets one query cover both cases: with zero, 0=? is true
            // and any company matches; otherwise only rows of that CODEMP match.
            FinderWrapper finderEstoque = new FinderWrapper("Estoque", "this.CODBARRA = ? AND (0=? OR this.CODEMP=?)", new Object[] {referencia, BigDecimalUtil.getValueOrZero(codEmp), BigDecimalUtil.getValueOrZero(codEmp)});
            Collection<?> estoquesVO = dwfEntityFacade.findByDynamicFinderAsVO(finderEstoque);
            if (!estoquesVO.isEmpty()) {
                // Only the first match is used when several rows share the barcode.
                DynamicVO estoqueVO = (DynamicVO) estoquesVO.iterator().next();

                infoProduto.put("CODPROD", estoqueVO.asBigDecimal("CODPROD"));
                // The local defaults to zero and is replaced by the stock row's CODLOCAL only when
                // the product uses locals.
                infoProduto.put("CODLOCAL", BigDecimalUtil.ZERO_VALUE);

                if ("S".equals(estoqueVO.asString("Produto.USALOCAL"))) {
                    infoProduto.put("CODLOCAL", estoqueVO.asBigDecimal("CODLOCAL"));
                }

                infoProduto.put("CODVOL", estoqueVO.asString("Produto.CODVOL"));
                infoProduto.put("CONTROLE", estoqueVO.asString("CONTROLE"));
            } else {
                // An alternate volume supplies its own CODVOL and CONTROLE; CODLOCAL is not set on
                // this path.
                FinderWrapper finderVolAlternativo = new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[] {referencia});
                Collection<?> volumeAlternativosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderVolAlternativo);
                if (!volumeAlternativosVO.isEmpty()) {
                    DynamicVO volumeAlternativoVO = (DynamicVO) volumeAlternativosVO.iterator().next();
                    infoProduto.put("CODPROD", volumeAlternativoVO.asBigDecimal("CODPROD"));
                    infoProduto.put("CODVOL", volumeAlternativoVO.asString("CODVOL"));
                    infoProduto.put("CONTROLE", volumeAlternativoVO.asString("CONTROLE"));
                } else {
                    // The barcode table supplies the product and unit but no CONTROLE.
                    FinderWrapper finderCodBarras = new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[] {referencia});
                    Collection<?> codBarrasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderCodBarras);
                    if (!codBarrasVO.isEmpty()) {
                        DynamicVO codBarraVO = (DynamicVO) codBarrasVO.iterator().next();
                        infoProduto.put("CODPROD", codBarraVO.asBigDecimal("CODPROD"));
                        infoProduto.put("CODVOL", codBarraVO.asString("CODVOL"));
                    } else {
                        // Last fallback, which throws if the product reference also finds nothing.
                        buscaPorProduto(referencia, infoProduto, useCodVolCompra);
                    }
                }
            }
        } else {
            // Skips the barcode tables and searches Produto.REFERENCIA directly.
            buscaPorProduto(referencia,infoProduto, useCodVolCompra);
        }

        // Description, TIPLANCNOTA and AGRUPMIN are added only when a product code was found.
        BigDecimal codProd = (BigDecimal) infoProduto.get("CODPROD");
        if (codProd != null) {
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
            infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));
            infoProduto.put("TIPLANCNOTA", produtoVO.asString("TIPLANCNOTA"));
            infoProduto.put("AGRUPMIN", produtoVO.asBigDecimal("AGRUPMIN"));
        }

        return infoProduto;
    }

    public static Map buscaInfoProdutoPelaRefFornecedor(String referencia) throws Exception {
        // Only null is rejected here; blank strings go on to the query.
        if (referencia == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04061", new Exception("Referência nula, produto não encontrado!"));
        }

        Map infoProduto = new HashMap();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderProduto = new FinderWrapper("Produto", "this.REFFORN = ?", new Object[] {referencia});
        Collection<DynamicVO> produtosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderProduto);
        // The first product with that supplier reference is used; none found throws CORE_E04062.
        if (!produtosVO.isEmpty()) {
            DynamicVO produtoVO = (DynamicVO) produtosVO.iterator().next();

            infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
            infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));
        } else {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04062", new Exception("Produto não encontrado com a referência do fornecedor: " + referencia));
        }

        return infoProduto;

    }

    /**
     * Returns the reference, supplier reference and description of the product read by primary
     * key.
     */
    public static Map buscaReferenciaDoProduto(BigDecimal codProd) throws Exception {
        Map infoProduto = new HashMap();

        DynamicVO produtoVO = buscaProduto(codProd);
        infoProduto.put("REFERENCIA", produtoVO.asString("REFERENCIA"));
        infoProduto.put("REFFORN", produtoVO.asString("REFFORN"));
        infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));

        return infoProduto;
    }

    /**
     * Reads a single product by primary key through the DWF facade.
     */
    private static DynamicVO buscaProduto(BigDecimal codProd) throws Exception {
        return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
    }

    /**
     * Keeps the product's CODVOL rather than the purchase unit.
     */
    private static void buscaPorProduto(String referencia, Map infoProduto) throws Exception {
    	buscaPorProduto(referencia, infoProduto, false);
    }
    private static void buscaPorProduto(String referencia, Map infoProduto, boolean useCodVolCompra) throws Exception {
        FinderWrapper finderProduto = new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[] {referencia});
        Collection<?> produtosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderProduto);
        if (!produtosVO.isEmpty()) {
            DynamicVO produtoVO = (DynamicVO) produtosVO.iterator().next();
            infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
            // With useCodVolCompra, the purchase unit is used only if the product has one; e.g. a
            // null CODVOLCOMPRA falls back to CODVOL.
            infoProduto.put("CODVOL", produtoVO.asString(useCodVolCompra && produtoVO.getProperty("CODVOLCOMPRA") != null ? "CODVOLCOMPRA" : "CODVOL"));
        } else {
            // No match ends the whole reference search with CORE_E04063.
            throw SKError.registry(TSLevel.ERROR, "CORE_E04063", new Exception("Produto não encontrado com a referência: " + referencia));
        }
    }
}
