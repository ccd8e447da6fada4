/*
 * Rebuilds the installment plan of a payment type. calcularParcelas deletes the existing
 * ParcelaPagamento rows for the code, splits 100 percent into equal rounded shares with the last
 * share taking the rounding remainder, and steps each due date by prazoParcelas.
 * criarParcelaPagamento fills fixed values and takes default title type, bank, cost center and
 * project from the first matching active records, then creates the row.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class TipoNegociacaoHelper {
	
	public static void calcularParcelas(BigDecimal codTipVenda, int prazoEntrada, int prazoParcelas, int qtdParcelas, String digVenda) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parcelaVO;
		
		// Removendo as parcelas existentes do tipo de negociação
		entityFacade.removeByCriteria(new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { codTipVenda }));
		
		// For 3 installments, 100/3 rounds to 33.3333 and the last share becomes 100 - 33.3333 * 2
		// = 33.3334, so the shares add up to exactly 100.
		BigDecimal percentual = (BigDecimalUtil.getRounded(100.0f / qtdParcelas, 4));
		BigDecimal percentualFinal = BigDecimalUtil.CEM_VALUE.subtract(percentual.multiply(new BigDecimal(qtdParcelas - 1)));
		
		for (int i = 1; i <= qtdParcelas ; i++) {
			// The first installment keeps prazoEntrada as given; an entry term of 30 with a step
			// of 30 gives 30, 60 and 90 days.
			if (i > 1) {
				prazoEntrada = prazoEntrada + prazoParcelas;
			} 
			
			parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
			
			// Calculo do percentual da parcela
			if (i < qtdParcelas) {
				parcelaVO.setProperty("PERCENTUAL", percentual);
			} else {
				parcelaVO.setProperty("PERCENTUAL", percentualFinal);
			}
			
			criarParcelaPagamento(codTipVenda, prazoEntrada, i, digVenda, parcelaVO, entityFacade);
		}
	}

	/**
	 * A VO with no PERCENTUAL defaults to 100, so a single installment can be created directly.
	 */
	public static void criarParcelaPagamento(BigDecimal codTipVenda, int prazoEntrada, int sequencia, String digVenda, DynamicVO parcelaVO, EntityFacade entityFacade) throws Exception {
		parcelaVO.setProperty("CODTIPVENDA", codTipVenda);
		parcelaVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(sequencia));
		if (parcelaVO.asBigDecimal("PERCENTUAL") == null) {
			parcelaVO.setProperty("PERCENTUAL", BigDecimal.valueOf(100L));
		}
		parcelaVO.setProperty("PRAZO", BigDecimalUtil.valueOf(prazoEntrada));
		parcelaVO.setProperty("DIGVENDA", digVenda);
		parcelaVO.setProperty("TIPOPAR", "N");
		parcelaVO.setProperty("TIPOEMP", "E");
		parcelaVO.setProperty("CODPARC", BigDecimalUtil.valueOf(0L));
		parcelaVO.setProperty("CODNATPAD", BigDecimal.ZERO);
		// Takes the first active title type ordered by description. If no row matches, next()
		// throws NoSuchElementException and no installment is created.
		FinderWrapper finder= new FinderWrapper("TipoTitulo", " ATIVO = 'S' ");
		finder.setOrderBy("DESCRTIPTIT");
		Collection<DynamicVO> colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODTIPTITPAD", colecaoVos.iterator().next().getProperty("CODTIPTIT"));
		// The default bank is the one with the lowest CODBCO.
		finder = new FinderWrapper("Banco","");
		finder.setMaxResults(1);
		finder.setOrderBy("CODBCO");
		colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODBCOPAD", colecaoVos.iterator().next().getProperty("CODBCO"));
		// The default cost center and the default project below are each the active record with
		// the lowest code.
		finder = new FinderWrapper("CentroResultado", " ATIVO = 'S'");
		finder.setMaxResults(1);
		finder.setOrderBy("CODCENCUS");
		colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODCENCUSPAD", colecaoVos.iterator().next().getProperty("CODCENCUS"));
		finder = new FinderWrapper("Projeto", " ATIVO = 'S'");
		finder.setMaxResults(1);
		finder.setOrderBy("CODPROJ");
		colecaoVos = entityFacade.findByDynamicFinderAsVO(finder);
		parcelaVO.setProperty("CODPROJPAD", colecaoVos.iterator().next().getProperty("CODPROJ"));
		entityFacade.createEntity("ParcelaPagamento", (EntityVO) parcelaVO);
	}

}
