/*
 * Computes raw-material needs for a production plan. ajustaItensComposicaoPlanejamento deletes the
 * plan's MateriaPrimaProduto rows and recreates one per composition item of the plan's formula.
 * Each quantity is either fixed, or scaled by the plan's QTD and rounded up by getQtdIdeal to the
 * material's MULTIPVENDA.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

public class PlanejamentoProducaoUtil {
	/**
	 * A null qtd is returned without a product lookup, and a zero or missing MULTIPVENDA returns
	 * qtd unchanged. Otherwise qtd rounds up to the next multiple: qtd 7 with multiple 3 gives 7/3
	 * ≈ 2.33, ceil 3, result 9, while qtd 6 stays 6.
	 */
	public static BigDecimal getQtdIdeal( EntityFacade entityFacade, BigDecimal qtd, BigDecimal codProd ) throws Exception {		
		if ( qtd != null) {
			DynamicVO prodVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			BigDecimal multiplo = prodVo.asBigDecimalOrZero("MULTIPVENDA");
			if (multiplo.floatValue() != 0) {
				// arredonda a quantidade para cima, ate o proximo multiplo de venda
				qtd = multiplo.multiply( new BigDecimal( Math.ceil(qtd.divide(multiplo, MathContext.DECIMAL64).doubleValue() ) ) );
			}
		}
		
		return qtd;
	}
	
	public static void ajustaItensComposicaoPlanejamento( EntityFacade entityFacade, DynamicVO planejamentoVO ) throws Exception {
		// The delete runs before the formula and item checks, so a plan without a formula or
		// without items ends with no raw-material rows at all.
		entityFacade.removeByCriteria( new FinderWrapper( "MateriaPrimaProduto", "this.NUPLAN = ?", new Object[]{ planejamentoVO.getProperty( "NUPLAN" ) } ) );
				
		DynamicVO formulaVO = planejamentoVO.asDymamicVO( "FormulaComposicaoProduto" );
		
		if ( formulaVO == null ) {
			return;
		}
		
		Collection<DynamicVO> itensComposicao = formulaVO.asCollection( "ItemComposicaoProduto" );
		if ( itensComposicao == null ) {
			return;
		}
				
		for ( DynamicVO itemComposicao : itensComposicao ) {
			DynamicVO materiaPrimaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance( "MateriaPrimaProduto" );
			BigDecimal matPrima = itemComposicao.asBigDecimal( "CODMATPRIMA" );
			materiaPrimaVO.setProperty( "CODPROD", matPrima );
			materiaPrimaVO.setProperty( "CONTROLE", itemComposicao.asString( "CONTROLEMP" ) );
			materiaPrimaVO.setProperty( "CODLOCAL", itemComposicao.asBigDecimal( "CODLOCALMP" ) );
			materiaPrimaVO.setProperty( "NUPLAN",  planejamentoVO.asBigDecimal( "NUPLAN" ) );
			

			BigDecimal qtd = null;			
			// FIXO "S" uses QTDMISTURA as is, without rounding. Otherwise it is multiplied by the
			// plan QTD and rounded: QTDMISTURA 0.5 with plan QTD 15 gives 7.5, and a multiple of 2
			// turns that into ceil(3.75)=4, so 8.
			if ( "S".equals( itemComposicao.asString( "FIXO" ) ) ) {
				qtd = itemComposicao.asBigDecimalOrZero( "QTDMISTURA" );
			} else {
				qtd = itemComposicao.asBigDecimalOrZero( "QTDMISTURA" ).multiply( planejamentoVO.asBigDecimal( "QTD" ) );
				qtd = getQtdIdeal( entityFacade, qtd, matPrima );
			}

			materiaPrimaVO.setProperty( "QTD", qtd );
			
			entityFacade.createEntity( "MateriaPrimaProduto", (EntityVO) materiaPrimaVO );
		}
	}
}
