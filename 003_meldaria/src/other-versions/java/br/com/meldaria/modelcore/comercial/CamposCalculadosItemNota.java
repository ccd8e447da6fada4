/*
 * Static helpers for note-item figures and product lookups. The net total is the item total minus
 * discount and reduced amount. Depending on the note's movement type, two system parameters and
 * the operation type, ST and IPI may be added. The unit net value divides that total by the
 * negotiated quantity. The product lookups resolve a barcode, reference or supplier reference
 * through the stock, alternative volume and product entities in turn. They return the first match
 * as a map with CODPROD, CODVOL, CODLOCAL, CONTROLE and DESCRICAO keys, as available.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CamposCalculadosItemNota {

	/**
	 * 64 significant digits with half-up rounding, used for the per-unit division so that
	 * non-terminating quotients are rounded instead of throwing.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * A null or zero quantity returns zero instead of dividing; for example, a net total of 103
	 * over quantity 4 gives 25.75.
	 */
	public static BigDecimal calculaValorLiquido(BigDecimal qtdNeg, BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc, BigDecimal vlrRepRed,BigDecimal vlrSubST, BigDecimal vlrIPI) throws Exception {
		if (BigDecimalUtil.getValueOrZero(qtdNeg).equals(BigDecimal.ZERO))
			return BigDecimal.ZERO;
		return calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI).divide(qtdNeg, mathCtx);
	}

	public static BigDecimal calculaValorTotalLiquido(BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc, BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI)
			throws Exception {
		
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		return calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);
	}

	/**
	 * Nulls count as zero. Example: total 100, discount 10, reduced 0, ST 5 and IPI 8 on a
	 * non-purchase with both parameters met gives 103, or 95 when the operation type's SOMARIPI is
	 * "N". On a purchase it stays 90. The facade is a parameter so callers can supply their own.
	 */
	protected static BigDecimal calculaValorTotalLiquido(BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc, BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI,
			EntityFacade facade) throws Exception {

		DynamicVO cabVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		
		BigDecimal result = BigDecimalUtil.getValueOrZero(vlrTotal).subtract(BigDecimalUtil.getValueOrZero(vlrDesc)).subtract(BigDecimalUtil.getValueOrZero(vlrRepRed));

		if (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))
				&& (MGECoreParameter
						.getParameterAsInt("os.tipo.tabela.preco") == 9)
				&& MGECoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")) {

			result = result.add(BigDecimalUtil.getValueOrZero(vlrSubST));

			vlrIPI = BigDecimalUtil.getValueOrZero(vlrIPI);

			// The operation type is looked up only when IPI is positive, and IPI is added unless
			// SOMARIPI is exactly "N", so a null flag also adds it.
			if (vlrIPI.doubleValue() > 0) {
				DynamicVO topVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
				if (!"N".equals(topVO.asString("SOMARIPI"))) {
					result = result.add(vlrIPI);
				}
			}
		}

		return result;
	}

	public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt) throws Exception {
		return buscaInfoProdutoPelaReferencia(referencia, buscaNoEstOuUnidAlt, false);
	}
	
	/**
	 * A null reference throws. With buscaNoEstOuUnidAlt the barcode is tried in Estoque, then in
	 * VolumeAlternativo, then as a product reference. Without it, only the product reference is
	 * tried, and that last step throws when nothing matches. useCodVolCompra affects only that
	 * last step.
	 */
	public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt, boolean useCodVolCompra) throws Exception {
		if (referencia == null) throw new Exception("Referência nula, produto não encontrado!");
		
		Map infoProduto = new HashMap();
		DynamicVO estoqueVO = null;
		DynamicVO volumeAlternativoVO = null;
		DynamicVO produtoVO = null;
		FinderWrapper finderEstoque = null;
		FinderWrapper finderVolAlternativo = null;
		Collection<?> estoquesVO =  null;
		Collection<?> volumeAlternativosVO = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (buscaNoEstOuUnidAlt) {
		
			finderEstoque = new FinderWrapper("Estoque", "this.CODBARRA = ?", new Object[] { referencia });
			estoquesVO = dwfEntityFacade.findByDynamicFinderAsVO(finderEstoque);
	
			if (!estoquesVO.isEmpty()) {
				estoqueVO = (DynamicVO) estoquesVO.iterator().next();
	
				infoProduto.put("CODPROD", estoqueVO.asBigDecimal("CODPROD"));
	
				// CODLOCAL defaults to zero and takes the stock location only when the product has
				// USALOCAL "S".
				infoProduto.put("CODLOCAL",BigDecimalUtil.ZERO_VALUE);
				
				if("S".equals( estoqueVO.asString("Produto.USALOCAL") ))
					infoProduto.put("CODLOCAL", estoqueVO.asBigDecimal("CODLOCAL"));
				
				infoProduto.put("CODVOL", estoqueVO.asString("Produto.CODVOL"));
				infoProduto.put("CONTROLE", estoqueVO.asString("CONTROLE"));
			} else {
				finderVolAlternativo = new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[] { referencia });
				volumeAlternativosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderVolAlternativo);
				
				if (!volumeAlternativosVO.isEmpty()) {
					volumeAlternativoVO = (DynamicVO) volumeAlternativosVO.iterator().next();
		
					infoProduto.put("CODPROD", volumeAlternativoVO.asBigDecimal("CODPROD"));
					infoProduto.put("CODVOL", volumeAlternativoVO.asString("CODVOL"));
					infoProduto.put("CONTROLE", volumeAlternativoVO.asString("CONTROLE"));
				} else {
					buscaPorProduto(referencia, infoProduto, useCodVolCompra);
				}
			}
		} else {
			buscaPorProduto(referencia, infoProduto, useCodVolCompra);
		}
	
		// DESCRICAO is filled from the product of whichever lookup set CODPROD.
		BigDecimal codProd = (BigDecimal) infoProduto.get("CODPROD");
		if (codProd != null) {
			produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));
		}
		
		return infoProduto;
	}

	/**
	 * Takes the first product whose REFFORN matches and throws when none does; a null reference
	 * also throws.
	 */
	public static Map buscaInfoProdutoPelaRefFornecedor(String referencia) throws Exception {

		if (referencia == null)	throw new Exception("Referência nula, produto não encontrado!");
	
		Map infoProduto = new HashMap();
		DynamicVO produtoVO = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
		FinderWrapper finderProduto = new FinderWrapper("Produto", "this.REFFORN = ?", new Object[] { referencia });
		Collection<DynamicVO> produtosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderProduto);
	
		if (!produtosVO.isEmpty()) {
			produtoVO = (DynamicVO) produtosVO.iterator().next();
	
			infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));
		}
		else
			throw new Exception("Produto não encontrado com a referência do fornecedor: " + referencia);
	
		return infoProduto;
	}

	/**
	 * Returns REFERENCIA, REFFORN and the description under DESCRICAO for the product with this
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

	private static DynamicVO buscaProduto(BigDecimal codProd) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produto = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		return produto;
	}

	/**
	 * Same lookup, with the sale unit stored as CODVOL.
	 */
	private static void buscaPorProduto(String referencia, Map infoProduto) throws Exception {
		buscaPorProduto(referencia, infoProduto, false);
	}

	/**
	 * Only the first product with this REFERENCIA is used; CODVOL gets the purchase unit when
	 * useCodVolCompra is set, and no match throws.
	 */
	private static void buscaPorProduto(String referencia, Map infoProduto, boolean useCodVolCompra) throws Exception {
		FinderWrapper finderProduto = new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[] { referencia });
		Collection<?> produtosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderProduto);
	
		if (!produtosVO.isEmpty()) {
			DynamicVO produtoVO = (DynamicVO) produtosVO.iterator().next();
				
			infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			infoProduto.put("CODVOL", produtoVO.asString(useCodVolCompra ? "CODVOLCOMPRA" : "CODVOL"));
		} else {
			throw new Exception("Produto não encontrado com a referência: " + referencia);
		}
	}
}
