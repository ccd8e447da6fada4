/*
 * Rebuilds the ParcelaPagamento installment rows of one payment type. calcularParcelas deletes the
 * existing rows, splits 100 percent into shares and calls criarParcelaPagamento once per
 * installment with its running due days. criarParcelaPagamento sets the fixed fields, copies
 * default title type, bank, cost centre and project from the first record each query returns, then
 * inserts the row.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class TipoNegociacaoHelper {
	
	public static void calcularParcelas(BigDecimal codTipVenda, int prazoEntrada,
		int prazoParcelas, int qtdParcelas, String digVenda) throws Exception {
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Deleting first makes a rerun replace the schedule instead of adding to it.
		entityFacade.removeByCriteria(new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] {codTipVenda}));
		
		boolean paramDecPercParcSete = MGECoreParameter.getParameterAsBoolean("mgecom.arredonda.percentual.parcela.7.casas");
		
		// With 3 installments and four decimal places, each share is 33.3333.
		BigDecimal percentual = BigDecimalUtil.getRounded(100f/qtdParcelas, paramDecPercParcSete ? 7 : 4);
		// The last installment takes the rounding remainder so the shares total exactly 100: with
		// 3 installments it gets 100 - 2 × 33.3333 = 33.3334.
		BigDecimal percentualFinal = BigDecimalUtil.CEM_VALUE.subtract(percentual.multiply(new BigDecimal((qtdParcelas-1))));
		
		for (int i = 1; i <= qtdParcelas; i++) {
			
			// The first installment is due after prazoEntrada days and each later one
			// prazoParcelas days after the previous, so 30 and 30 give 30, 60, 90.
			if(i > 1) {
				prazoEntrada += prazoParcelas;
			}
			
			DynamicVO parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
			
			if(i < qtdParcelas) {
				parcelaVO.setProperty("PERCENTUAL", percentual);
			} else {
				parcelaVO.setProperty("PERCENTUAL", percentualFinal);
			}
			
			criarParcelaPagamento(codTipVenda, prazoEntrada, i, digVenda, parcelaVO, entityFacade);
		}	
	}

	/**
	 * Can also be called on its own; a row that arrives with no PERCENTUAL is then treated as a
	 * single installment of 100 percent.
	 */
	public static void criarParcelaPagamento(BigDecimal pCodTipVenda,
			int prazoEntrada, int pSequencia, String digVenda, DynamicVO parcelaVO, EntityFacade entityFacade) throws Exception {

		parcelaVO.setProperty("CODTIPVENDA", pCodTipVenda);
		parcelaVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(pSequencia));
		if(parcelaVO.asBigDecimal("PERCENTUAL") == null) {
			parcelaVO.setProperty("PERCENTUAL", java.math.BigDecimal.valueOf(100));
		}
		parcelaVO.setProperty("PRAZO", BigDecimalUtil.valueOf(prazoEntrada));
		
		parcelaVO.setProperty("DIGVENDA", digVenda);
		parcelaVO.setProperty("TIPOPAR", "N");
		parcelaVO.setProperty("TIPOEMP", "E");
		parcelaVO.setProperty("CODPARC", BigDecimalUtil.valueOf(0L));
		parcelaVO.setProperty("CODNATPAD", java.math.BigDecimal.ZERO);
				
		//CODIGO DO TIPO DE TITULO
		FinderWrapper finder = new FinderWrapper("TipoTitulo", " ATIVO = 'S' ");
		// The first active title type in description order is taken; if none is active, next()
		// throws NoSuchElementException.
		finder.setOrderBy("DESCRTIPTIT");
		Collection colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODTIPTITPAD", ((DynamicVO)colecaoVos.iterator().next()).getProperty("CODTIPTIT"));
		
		//CODIGO DO BANCO
		finder = new FinderWrapper("Banco", "");
		// The bank query has no filter and keeps one row, the lowest bank code.
		finder.setMaxResults(1);
		finder.setOrderBy("CODBCO");
		colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODBCOPAD", ((DynamicVO)colecaoVos.iterator().next()).getProperty("CODBCO"));
		
		//CODIGO DE CENTRO DE RESULTADO
		finder = new FinderWrapper("CentroResultado", " ATIVO = 'S'");
		// Cost centre and project likewise take the active record with the lowest code.
		finder.setMaxResults(1);
		finder.setOrderBy("CODCENCUS");
		colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODCENCUSPAD", ((DynamicVO)colecaoVos.iterator().next()).getProperty("CODCENCUS"));
		
		//CODIGO DE PROJETO
		finder = new FinderWrapper("Projeto", " ATIVO = 'S'");
		finder.setMaxResults(1);
		finder.setOrderBy("CODPROJ");
		colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODPROJPAD", ((DynamicVO)colecaoVos.iterator().next()).getProperty("CODPROJ"));
		
		entityFacade.createEntity("ParcelaPagamento", (EntityVO) parcelaVO);
		

	}
}
