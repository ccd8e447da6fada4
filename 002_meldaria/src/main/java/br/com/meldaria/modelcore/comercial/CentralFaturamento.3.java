package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.RemoveException;

public class CentralFaturamento {

	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade;
	
	private int qtdItensParciaisFaltaEstoque;
	
	private boolean validaKitCompleto(PersistentLocalEntity itemEntity, boolean alterouNota) throws Exception {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		Collection<DynamicVO> itensComposicao = KitIndependenteHelper.buscaItensComposicao(itemVO.asBigDecimal("CODPROD"));
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

		// A product with no composition is not an independent kit, and the flag is returned
		// unchanged.
		if (!CollectionUtils.isNotEmpty(itensComposicao)) {
			return alterouNota;
		}
		
		Map<BigDecimal, ComponenteLigacao> ligacoesPorComponente = new HashMap<BigDecimal, ComponenteLigacao>();
		
		boolean temEstoque = true;
		for (DynamicVO itemComposicaoVO : itensComposicao) {
			// Once any component lacks stock the kit is removed anyway, so the remaining
			// components are not checked.
			if (!temEstoque) {
				break;
			}
			
			StringBuffer whereComponentes = new StringBuffer();
			whereComponentes.append(" this.NUNOTA = ?");
			whereComponentes.append(" AND this.SEQUENCIA IN (SELECT V.SEQUENCIA");
			whereComponentes.append("\t\t\t\t\t\tFROM TGFVAR V");
			whereComponentes.append("\t\t\t\t\t\t  INNER JOIN TGFITE I ON (I.NUNOTA = V.NUNOTA AND I.SEQUENCIA = V.SEQUENCIA)");
			whereComponentes.append("\t\t\t\t\t\tWHERE V.NUNOTA = V.NUNOTAORIG");
			whereComponentes.append("\t\t\t\t\t\t  AND V.NUNOTA = ?");
			whereComponentes.append("\t\t\t\t\t\t  AND V.SEQUENCIAORIG = ?");
			whereComponentes.append("\t\t\t\t\t\t  AND I.CODPROD = ?)");

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemComposicaoVO.asBigDecimal("CODPROD") });
			
			Collection<PersistentLocalEntity> componenteEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", whereComponentes.toString(),
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemComposicaoVO.asBigDecimal("CODMATPRIMA") }));
			
			// No linked component line on this note means the component has no stock, so the kit
			// cannot be kept.
			if (CollectionUtils.isEmpty(componenteEntities)) {
				qtdNeg = BigDecimal.ZERO;
				temEstoque = false;
			}

			for (PersistentLocalEntity componenteEntity : componenteEntities) {
				DynamicVO componenteVO = (DynamicVO) componenteEntity.getValueObject();
				BigDecimal qtdAntendida = componenteVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdMistura = itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA");
				BigDecimal qtdComponente = itemVO.asBigDecimalOrZero("QTDNEG").multiply(qtdMistura, BigDecimalUtil.MATH_CTX);
				
				// The expected component quantity is kit QTDNEG times QTDMISTURA, so 5 kits at
				// mixture 2 expect 10. Any other delivered quantity changes the kit.
				if (qtdAntendida.compareTo(qtdComponente) != 0) {
					if (qtdMistura.doubleValue() == qtdAntendida.doubleValue()) {
						qtdNeg = BigDecimal.ONE;
					} else if (qtdMistura.doubleValue() < qtdAntendida.doubleValue()) {
						// Shrinks the kit to what the delivered component quantity supports,
						// truncated to the product's DECQTD decimals. With QTDMISTURA 2 and 7
						// delivered, 7/2 = 3.5 becomes 3 when DECQTD is 0. The result is kept only
						// if it is below the current quantity.
						BigDecimal newQtdNeg = BigDecimalUtil.truncate(qtdAntendida.divide(qtdMistura, BigDecimalUtil.MATH_CTX), prodVO.asInt("DECQTD"));
						if (newQtdNeg.compareTo(qtdNeg) < 0) {
							qtdNeg = newQtdNeg;
						}
					} else if (qtdMistura.doubleValue() > qtdAntendida.doubleValue()) {
						// Less than one kit's worth of this component is available, so the whole
						// kit line is dropped below.
						qtdNeg = BigDecimal.ZERO;
						temEstoque = false;
					}
				}
				
				// Keyed by CODMATPRIMA. If several lines match one component, the last one is
				// kept.
				ComponenteLigacao componenteLigacao = ligacoesPorComponente.get(itemComposicaoVO.asBigDecimalOrZero("CODMATPRIMA"));
				if (componenteLigacao == null) {
					componenteLigacao = new ComponenteLigacao();
					ligacoesPorComponente.put(itemComposicaoVO.asBigDecimalOrZero("CODMATPRIMA"), componenteLigacao);
				}
				componenteLigacao.itemComposicaoVO = itemComposicaoVO;
				componenteLigacao.componenteEntity = componenteEntity;
			}
		}
		
		if (!temEstoque) {
			alterouNota = removeKitIncompleto(itemEntity);
			
			return alterouNota;
		}
		
		// The kit line and its links are rewritten only when the quantity actually changed.
		if (qtdNeg.compareTo(itemVO.asBigDecimalOrZero("QTDNEG")) != 0) {
			alterouNota = ajustaQtdKitCompleto(itemEntity, qtdNeg, ligacoesPorComponente);
		}
		
		return alterouNota;
	}

	private boolean removeKitIncompleto(PersistentLocalEntity itemEntity) throws Exception, RemoveException {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		
		KitIndependenteHelper kitIndependenteHelper = new KitIndependenteHelper(itemVO);
		// The components are removed before the kit line itself. The method always reports the
		// note as altered.
		kitIndependenteHelper.excluirComponentesAntigo(itemVO);
		itemEntity.remove();
		
		boolean alterouNota = true;
		return alterouNota;
	}

	private boolean ajustaQtdKitCompleto(PersistentLocalEntity itemEntity, BigDecimal qtdNeg, Map<BigDecimal, ComponenteLigacao> ligacoesPorComponente) throws Exception, PersistenceException {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		
		CentralItemNota centralItemNota = new CentralItemNota();
		itemVO.setProperty("QTDNEG", qtdNeg);
		centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, itemVO.asBigDecimalOrZero("NUNOTA"));
		
		itemEntity.setValueObject((EntityVO) itemVO);
		
		StringBuffer whereVar = new StringBuffer();
		// Only links whose note differs from NUNOTAORIG are selected, that is, links back to the
		// originating order line.
		whereVar.append("this.NUNOTA = ? AND SEQUENCIA = ? AND this.NUNOTA <> this.NUNOTAORIG");
		
		//atualiza pendente do produto pai
		Collection<PersistentLocalEntity> itensLigacaoEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", whereVar.toString(), new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") }));
		
		for (PersistentLocalEntity itemLigacaoEntity : itensLigacaoEntity) {
			DynamicVO itemLigacaoVO = (DynamicVO) itemLigacaoEntity.getValueObject();
			
			itemLigacaoVO.setProperty("QTDATENDIDA", qtdNeg);
			
			itemLigacaoEntity.setValueObject((EntityVO) itemLigacaoVO);
			
			atualizaPendenteITEByTGFVAR(itemLigacaoVO);
		}
		
		//Atualiza pendente do filho
		for (ComponenteLigacao componenteLigacao : ligacoesPorComponente.values()) {
			DynamicVO itemComposicaoVO = componenteLigacao.itemComposicaoVO;
			PersistentLocalEntity componenteEntity = componenteLigacao.componenteEntity;
			DynamicVO componeneteVO = (DynamicVO) componenteEntity.getValueObject();
			
			// Each component line gets the new kit quantity times its mixture, so 3 kits at
			// mixture 2 gives 6.
			componeneteVO.setProperty("QTDNEG", qtdNeg.multiply(itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA"), BigDecimalUtil.MATH_CTX));
			
			centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, itemVO.asBigDecimalOrZero("NUNOTA"));
			
			componenteEntity.setValueObject((EntityVO) componeneteVO);
			
			Collection<PersistentLocalEntity> varEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", whereVar.toString(), new Object[] { componeneteVO.asBigDecimal("NUNOTA"), componeneteVO.asBigDecimal("SEQUENCIA") }));
			
			for (PersistentLocalEntity varEntity : varEntities) {
				DynamicVO itemLigacaoComponenteVO = (DynamicVO) varEntity.getValueObject();
				
				itemLigacaoComponenteVO.setProperty("QTDATENDIDA", qtdNeg.multiply(itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA"), BigDecimalUtil.MATH_CTX));
				
				varEntity.setValueObject((EntityVO) itemLigacaoComponenteVO);
				
				atualizaPendenteITEByTGFVAR(itemLigacaoComponenteVO);
			}
		}
		
		// Component prices and costs are summed into the kit before the kit is distributed back to
		// them and their taxes are recalculated.
		KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVO);
		kitIndependente.somarPrecoCompAoKit();
		kitIndependente.somarCustoCompAoKit();
		kitIndependente.distribuirKitAosComp();
		kitIndependente.calculaImpostosComponente();
		
		// Counted once per kit whose quantity was partially reduced.
		qtdItensParciaisFaltaEstoque++;
		
		boolean alterouNota = true;
		return alterouNota;
	}

	/**
	 * Quando atualiza TGFVAR, atualiza valor pendente na TGFITE
	 */
	private void atualizaPendenteITEByTGFVAR(DynamicVO itemLigacaoVO) throws Exception, PersistenceException {
		Collection<PersistentLocalEntity> itensPedido = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { itemLigacaoVO.asBigDecimal("NUNOTAORIG"), itemLigacaoVO.asBigDecimal("SEQUENCIAORIG") }));
		for (PersistentLocalEntity itemPedidoEntityVO : itensPedido) {
			DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntityVO.getValueObject();
			
			if (cfg.isDeixarItemPendente()) {
				// Pending quantity is the order quantity minus the quantity delivered. With 10
				// ordered and 6 delivered it is 4 and PENDENTE is "S"; zero or below gives "N".
				itemPedidoVO.setProperty("QTDPENDENTE", itemPedidoVO.asBigDecimal("QTDNEG").subtract(itemLigacaoVO.asBigDecimal("QTDATENDIDA")));
				itemPedidoVO.setProperty("PENDENTE", itemPedidoVO.asBigDecimal("QTDPENDENTE").doubleValue() > 0 ? "S" : "N");
			} else {
				itemPedidoVO.setProperty("QTDPENDENTE", BigDecimal.ZERO);
				itemPedidoVO.setProperty("PENDENTE", "N");
			}
			itemPedidoEntityVO.setValueObject((EntityVO) itemPedidoVO);
		}
	}
	
	/**
	 * Pairs a composition row with the component line on the note that was found for it.
	 */
	private static class ComponenteLigacao {
		DynamicVO itemComposicaoVO;
		PersistentLocalEntity componenteEntity;
	}

	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, JdbcWrapper jdbcWrapper) throws Exception {
		return faturar(notasSelecao, null, jdbcWrapper);
	}

	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		return faturar(notasSelecao, null, nuNotaOrigem, jdbcWrapper);
	}

}
