package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CACHelper {

	public static void excluirFinanceiro(ServiceContext serviceCtx, EntityPrimaryKey key) throws Exception {
		setupContext(serviceCtx);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", key);

		DynamicVO oldFinVO = (DynamicVO) financeiroEntity.getValueObject();
		// The clone gives the rules a new VO that is separate from the old one.
		DynamicVO newFinVO = oldFinVO.buildClone();

		PrePersistEntityState financeiroPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, "Financeiro", newFinVO, oldFinVO, financeiroEntity);
		financeiroPrePersistEntityState.setDeleting(true);

		BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
		// Rules run before and after the removal, in that order, around the deletion of the
		// entity.
		bRegras.executeBefore(financeiroPrePersistEntityState);

		financeiroPrePersistEntityState.getEntity().remove();

		bRegras.executeAfter(financeiroPrePersistEntityState);

		// NUNOTA comes from the clone because the entity has already been removed.
		validaValoresFinanceiro(newFinVO.asBigDecimal("NUNOTA"));
	}
	
	public static void validaValoresFinanceiro(BigDecimal nuNota) throws Exception {
		if(nuNota == null) {
			return;
		}
		
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		
		// Only notes with STATUSNOTA "L" are checked again. A null NUNOTA also ends the check
		// early.
		if(!"L".equals(cabVO.asString("STATUSNOTA"))) {
			return;
		}
		
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, null);

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// When the operation type does not update finance, all financial entries of the note are
		// removed instead of being checked.
		if (topVO.asInt("ATUALFIN") == 0) {
			centralFinanceiro.excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			centralFinanceiro.checarTotal(true);
			centralFinanceiro.checarVlrMinimoConta();
		}
	}
	
	public static void excluirFinanceirosAntigos(Object nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Only entries with no NUCKC are removed.
		dwfFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUCKC IS NULL", new Object[]{nuNota}));
	}

	private boolean isValidacaoSaldoFlexTardia(DynamicVO cabVO, Collection itens) throws Exception {
		// The session property is read only when a session exists.
		boolean isConsultaProdutos = JapeSession.hasCurrentSession() && JapeSession.getPropertyAsBoolean("inclusao.via.consulta.produtos", false);
		boolean usaCamposAdicionaisCarrinho = MGECoreParameter.getParameterAsBoolean("mgecom.usa.campos.adicionais.carrinho");
		boolean usaSaldoPedido = MGECoreParameter.getParameterAsBoolean("com.pedido.usar.saldo.flex");

		// All three settings must be on and there must be more than one item, or no late flex
		// validation happens.
		if (isConsultaProdutos && usaCamposAdicionaisCarrinho && usaSaldoPedido && CollectionUtils.isNotEmpty(itens) && itens.size() > 1) {
			
			ContaCorrenteFlexHelper helper = new ContaCorrenteFlexHelper();
			
			helper.setCabecalhoNota(cabVO);

			Iterator ite = itens.iterator();
			
			while (ite.hasNext()) {
				PrePersistEntityState itemNotaState = (PrePersistEntityState) ite.next();
				DynamicVO itemVO = itemNotaState.getNewVO();

				// Returns at the first item whose product has flex.
				if (helper.temFlex(null, itemVO.asDymamicVO("Produto"))) {
					return true;
				}
			}
		}

		return false;
	}
	
	public static void ajustaItensNotaComDescontoPromocoesEspeciais(BigDecimal nunota, DynamicVO oldCabVO, 
			DynamicVO newCabVO) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			if (nunota != null) {
				FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {nunota});
				Collection<DynamicVO> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
				List<BigDecimal> codprodProdutosNota = new ArrayList<>();
				for (DynamicVO itemNotaVO : itensNota) {
					BigDecimal codprod = itemNotaVO.asBigDecimal("CODPROD");
					// Each product is handled once, because the per-product overload loads and
					// adjusts every item of that product in the note.
					if (!codprodProdutosNota.contains(codprod)) {
						codprodProdutosNota.add(codprod);
						ajustaItensNotaComDescontoPromocoesEspeciais(nunota, itemNotaVO.asDymamicVO("Produto"));
					}
				}
				
				// Financial entries are generated again only after all item discounts have been
				// saved.
				new CACHelper().geraFinanceiroNota(nunota, newCabVO, oldCabVO, new BarramentoRegra.DadosBarramento());
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public static void ajustaItensNotaComDescontoPromocoesEspeciais(BigDecimal nunota, DynamicVO produtoVO) throws Exception {
		// A null note or product does nothing, and no session is opened.
		if (nunota != null && produtoVO != null) {
			JapeSession.SessionHandle hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			try {
				String grupodescprod = produtoVO.asString("GRUPODESCPROD");
				if (StringUtils.getEmptyAsNull(grupodescprod) != null) {
					FinderWrapper finderDesconto = new FinderWrapper("Desconto", "this.GRUPODESCPROD = ?", new Object[] {grupodescprod});
					// Ordered by NUPROMOCAO descending, so the first row read below is the highest
					// promotion number for the group.
					finderDesconto.setOrderBy("this.NUPROMOCAO DESC");
					Collection<DynamicVO> descontosComGrupodesconto = dwfEntityFacade.findByDynamicFinderAsVO(finderDesconto);

					DynamicVO descontoVO = null;
					BigDecimal nupromocao = null;
					if(descontosComGrupodesconto.iterator().hasNext()) {
						//Ordena pela ultima promocao pegando a maior
						descontoVO = descontosComGrupodesconto.iterator().next();
						nupromocao = descontoVO.asBigDecimal("NUPROMOCAO");
					}

					if (nupromocao != null && participaPromocaoEspecial(dwfEntityFacade, nupromocao)) {
						DynamicVO descontoEspecialVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("DescontosEspeciais", nupromocao);

						BigDecimal leve = descontoEspecialVO.asBigDecimal("LEVE");
						BigDecimal pague = descontoEspecialVO.asBigDecimal("PAGUE");
						
						// Without both LEVE and PAGUE no discount can be derived, and the items
						// are left untouched.
						if (leve != null && pague != null) {
							
							FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", 
									new Object[] {nunota, produtoVO.asBigDecimal("CODPROD")});
							finderItens.setOrderBy("this.SEQUENCIA ASC");
							Collection<DynamicVO> itensProdutoPromocao = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
							DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
							
							BigDecimal qtdProdutos = BigDecimal.ZERO;
							for (DynamicVO itemProdutoVO : itensProdutoPromocao) {
								qtdProdutos = qtdProdutos.add(itemProdutoVO.asBigDecimal("QTDNEG"));
							}
							
							// Promotional quantity is the note's total for this product rounded
							// down to whole LEVE groups: LEVE 3 with 7 units gives 2 groups, so 6
							// units share the discount and 1 unit gets none.
							BigDecimal qtdProdutosAplicarDescontoNota = (qtdProdutos.divide(leve, 0, RoundingMode.DOWN)).multiply(leve);
							BigDecimal qtdRestanteProdutosComDescontoNota = null;
							
							int quantidadeInicialProdutosAplicarDesconto = qtdProdutosAplicarDescontoNota.intValue();
							BigDecimal valorDescontoRecorrente = BigDecimal.ZERO;
							for (DynamicVO itemProdutoVO : itensProdutoPromocao) {
								if (qtdProdutosAplicarDescontoNota.compareTo(BigDecimal.ZERO) > 0) {
									BigDecimal valorUnitario = itemProdutoVO.asBigDecimal("VLRUNIT");
									BigDecimal qtdProdutosItem = itemProdutoVO.asBigDecimal("QTDNEG");
									
									BigDecimal quantidadeComDescontoItem = null;
									
									// Each item takes the smaller of its own QTDNEG and the
									// promotional quantity still left, so an item can be
									// discounted only in part.
									if (qtdProdutosItem.compareTo(qtdProdutosAplicarDescontoNota) >= 0) {
										quantidadeComDescontoItem = qtdProdutosAplicarDescontoNota; 
									} else {
										quantidadeComDescontoItem = qtdProdutosItem;
									}

									//Chave que define quantas quantidades de desconto restantes tem na nota
									qtdRestanteProdutosComDescontoNota = qtdProdutosAplicarDescontoNota.subtract(quantidadeComDescontoItem);

									BigDecimal promocoesPorProduto = ((qtdProdutos.divide(leve, 0, RoundingMode.DOWN)));
									
									// With VLRUNIT 10, LEVE 3, PAGUE 2 and 2 groups, the total
									// discount is 10 * 1 * 2 = 20, spread over the 6 promotional
									// units at 3.33 each. It uses the current item's unit price.
									BigDecimal descontoTotal = valorUnitario.multiply(leve.subtract(pague)).multiply(promocoesPorProduto);
									// The divisor is never zero here, because this branch only
									// runs while the promotional quantity is above zero.
									BigDecimal descontoPorProduto = descontoTotal.divide(new BigDecimal(quantidadeInicialProdutosAplicarDesconto), 2, RoundingMode.HALF_EVEN);
									
									BigDecimal descontoItem = descontoPorProduto.multiply(quantidadeComDescontoItem);
									
									// Runs before this item's promotion share is added to VLRDESC
									// below.
									recalculaValorDesconto(notaVO, itemProdutoVO, itemProdutoVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);

									// The item that uses up the promotional quantity absorbs the
									// rounding remainder: 3.33 * 6 = 19.98, so this item gets 0.02
									// extra and the shares add up to exactly 20.
									if (qtdRestanteProdutosComDescontoNota.compareTo(BigDecimal.ZERO) == 0) {
										//Ultima iteracao verificar se o calculo se pagou (arredondamento)
										BigDecimal simulacaoDescontoTodosItens = valorDescontoRecorrente.add(descontoItem);
										BigDecimal diffTotalDescontoPorSimulacao = descontoTotal.subtract(simulacaoDescontoTodosItens);
										descontoItem = descontoItem.add(diffTotalDescontoPorSimulacao);
									}

									itemProdutoVO.setProperty("VLRDESC", itemProdutoVO.asBigDecimal("VLRDESC").add(descontoItem));
									valorDescontoRecorrente = valorDescontoRecorrente.add(descontoItem);
									dwfEntityFacade.saveEntity("ItemNota", (EntityVO) itemProdutoVO);
									
									//Quantidade que continua restante para o desconto, remove a quantidade de todos que somou no desconto do item
									qtdProdutosAplicarDescontoNota = qtdRestanteProdutosComDescontoNota;

								} else {
									//Quantidade excedida da quantidade que consta para promocao
									recalculaValorDesconto(notaVO, itemProdutoVO, itemProdutoVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);
									dwfEntityFacade.saveEntity("ItemNota", (EntityVO) itemProdutoVO);
								}
							}
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
	}
	
	private static boolean participaPromocaoEspecial(EntityFacade entityFacade, BigDecimal nupromocao) throws Exception {
		if (nupromocao != null && entityFacade != null) {
			FinderWrapper fwDesconto = new FinderWrapper("DescontosEspeciais", "this.NUPROMOCAO = ?", nupromocao);

			if (entityFacade.findByDynamicFinder(fwDesconto).size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	private void atualizarRetornoGerencialWMS(PersistentLocalEntity entity, JdbcWrapper jdbc) throws Exception {
		DynamicVO cabNota = (DynamicVO) entity.getValueObject();

		NativeSql queDeletaRec = null;
		// Only headers that point to this note through NUNOTAREC are cleared. A null NUNOTA is
		// treated as 0.
		BigDecimal nuNotaRec = NativeSql.getBigDecimal("1", "TGFCAB", "NUNOTAREC = ?", cabNota.asBigDecimalOrZero("NUNOTA"));
		if (!BigDecimalUtil.isNullOrZero(nuNotaRec)) {
			try {
				queDeletaRec = new NativeSql(jdbc);
				queDeletaRec.appendSql("UPDATE TGFCAB ");
				queDeletaRec.appendSql("SET RETGERWMS = '', ");
				queDeletaRec.appendSql("NURECEBIMENTO = '', ");
				queDeletaRec.appendSql("NUNOTAREC = '' ");
				queDeletaRec.appendSql("WHERE NUNOTAREC = :NUNOTAREC");
				queDeletaRec.setNamedParameter("NUNOTAREC", cabNota.asBigDecimalOrZero("NUNOTA"));
				queDeletaRec.executeUpdate();
			} finally {
				NativeSql.releaseResources(queDeletaRec);
			}
		}

	}
	
	public void refazCalcPisCofinsDeson(DynamicVO cabVO) throws Exception {
		ImpostosHelpper impHelpper = new ImpostosHelpper();
		impHelpper.refazCalcPisCofinsDeson(cabVO);
	}

	public static interface IncluirAlterarItemListener {
		void setCentralItemNota(CentralItemNota centralItemNota);

		void beforeIncluirAlterar(DynamicVO cabVO, Collection<PrePersistEntityState> itens) throws Exception;
	}

	public interface ItemNotaCallBack {
		void afterSave(PrePersistEntityState itemState) throws Exception;
	}

	public interface ItemNotaCallBackExt extends ItemNotaCallBack {
		void beforePrepare(PrePersistEntityState itemState) throws Exception;

		void beforeSave(PrePersistEntityState itemState) throws Exception;
	}

}
