/*
 * Keeps load-manifest rows in step with the order balance and with the production-order and
 * invoice items that come from the same planned item. Before insert and update, validaSaldoPedido
 * rejects a quantity whose change would exceed the planning record's remaining order balance. On
 * update when QTDPROD changes, and on update or delete when the pre-invoicing session flag is set,
 * the quantity change is pushed into the production note (the finished item and its raw-material
 * items) by atualizaOrdemProducao, and into the invoice item by atualizaFatura. Both find their
 * target through findItemDestino and the TGFVAR link to the planned origin item. After a flagged
 * delete, afterDelete removes any note left with no items.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.PlanejamentoProducaoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RomaneioCargaListener extends PersistenceEventAdapter
{
	private static final long serialVersionUID = 5993627262065718964L;
	
	/**
	 * Session property read as a boolean with default false; when true, beforeUpdate propagates
	 * even without a QTDPROD change, and deletes propagate at all.
	 */
	private static final String PRE_FATURAMENTO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.ordemcarga";
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{		
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		// On insert the planning record is loaded by NUPLAN, whereas beforeUpdate reads it through
		// the PlanejamentoProducao reference of the row.
		DynamicVO planejamentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PlanejamentoProducao", new Object[] { romaneioVO.asBigDecimal("NUPLAN") });
		
		// A new row has no earlier quantity, so its whole QTDPROD counts against the balance.
		validaSaldoPedido(event.getJdbcWrapper(), planejamentoVO, romaneioVO.asBigDecimal("QTDPROD"), BigDecimal.ZERO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		
		// Validation runs on every update, before the early return, and only the change counts:
		// balance 10, old 4, new 15 gives a change of 11, 10 - 11 < 0, so it fails and the message
		// reports 14 as the balance.
		validaSaldoPedido(event.getJdbcWrapper(), romaneioVO.asDymamicVO("PlanejamentoProducao"), romaneioVO.asBigDecimal("QTDPROD"), oldVO.asBigDecimalOrZero("QTDPROD"));
		
		if (!ehPreFaturamento && !event.getModifingFields().isModifing("QTDPROD"))
		{
			return;
		}
		
		BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
		BigDecimal nuNotaFat = romaneioVO.asBigDecimal("NUNOTA");
		
		// An invoice header whose STATUSNOTA is "L" blocks the change with an exception; with no
		// invoice this check is skipped.
		if (nuNotaFat != null)
		{
			DynamicVO cabFaturamentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {romaneioVO.asBigDecimal("NUNOTA") });
			if ("L".equals(cabFaturamentoVO.asString("STATUSNOTA")))
			{
				throw new IllegalStateException("Romaneio com faturamento confirmado não pode ser alterado.");
			}
		}
	
		// The key is the planning record's origin item (NUNOTAORIG, SEQUENCIAORIG), which both the
		// production item and the invoice item point back to through TGFVAR.
		ItemPK itePlanPK = ItemPK.fromVO(romaneioVO);
		// Only the change is applied downstream: old 5, new 8 adds 3 to each target's QTDNEG, and
		// new 2 subtracts 3.
		BigDecimal qtdProd = romaneioVO.asBigDecimal("QTDPROD").subtract(oldVO.asBigDecimal("QTDPROD"));
		
		atualizaOrdemProducao(itePlanPK, nuNotaOP, qtdProd);
		atualizaFatura(itePlanPK, nuNotaFat, qtdProd);
	}
	
	/**
	 * Rounds both the balance and the change to the product's DECQTD decimals before comparing, so
	 * a result of exactly zero is still allowed.
	 */
	private void validaSaldoPedido(JdbcWrapper jdbc, DynamicVO planejamentoVO, BigDecimal qtdGerar, BigDecimal qtdAnterior) throws Exception
	{
		int decQtd = planejamentoVO.asDymamicVO("Produto").asInt("DECQTD");
		
		BigDecimal saldoPedido = BigDecimalUtil.getRounded(planejamentoVO.asBigDecimalOrZero("SALDOPEDIDO"), decQtd);
		BigDecimal diferenca = BigDecimalUtil.getRounded(qtdGerar.subtract(qtdAnterior), decQtd);
		
		if (saldoPedido.subtract(diferenca).doubleValue() < 0)
		{
			throw new IllegalStateException(String.format("A quantidade (%s) é maior que o saldo do pedido(%s)", qtdGerar, saldoPedido.add(qtdAnterior)));
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		if (!ehPreFaturamento)
		{
			return;
		}
		
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
		BigDecimal nuNotaFat = romaneioVO.asBigDecimal("NUNOTA");
		
		if (nuNotaFat != null)
		{
			DynamicVO cabFaturamentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {romaneioVO.asBigDecimal("NUNOTA") });
			if ("L".equals(cabFaturamentoVO.asString("STATUSNOTA")))
			{
				throw new IllegalStateException("Romaneio com faturamento confirmado não pode ser alterado.");
			}
		}
		
		ItemPK itePlanPK = ItemPK.fromVO(romaneioVO);
		// A delete takes away the row's whole quantity, so each target item drops by QTDPROD and
		// is removed if it falls to zero or below.
		BigDecimal qtdProd = romaneioVO.asBigDecimal("QTDPROD").negate();
		
		atualizaOrdemProducao(itePlanPK, nuNotaOP, qtdProd);
		atualizaFatura(itePlanPK, nuNotaFat, qtdProd);
	}
	
	/**
	 * Adds qtdProd to the finished item's QTDNEG. A positive result rescales every linked
	 * raw-material item and saves them all in one CACHelper call; zero or below deletes the
	 * raw-material items and the finished item. If no finished item is linked, nothing changes.
	 */
	private void atualizaOrdemProducao(ItemPK itePlanPK, BigDecimal nuNotaOP, BigDecimal qtdProd) throws Exception
	{
		PersistentLocalEntity itemProdutoAcabadoEntity = findItemDestino(itePlanPK, nuNotaOP);
		if (itemProdutoAcabadoEntity == null)
		{
			return;
		}
		
		DynamicVO itemProdutoAcabadoVO = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
	
		BigDecimal qtdNegociada = itemProdutoAcabadoVO.asBigDecimalOrZero("QTDNEG");
		qtdNegociada = qtdNegociada.add(qtdProd);
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal seqPA = itemProdutoAcabadoVO.asBigDecimal("SEQUENCIA");
				
		// Selects items of the same note with USOPROD 'M' whose TGFVAR origin is the finished
		// item; the args fill the placeholders in order: note, origin note, origin sequence.
		String whereItensMP = "this.NUNOTA = ? AND this.USOPROD = 'M' AND";
		whereItensMP += " EXISTS (";
		whereItensMP += " \tSELECT 1";
		whereItensMP += " \tFROM TGFVAR VAR";
		whereItensMP += " \tWHERE \tVAR.NUNOTAORIG = ? AND VAR.SEQUENCIAORIG = ? AND";
		whereItensMP += " \t\t\tVAR.NUNOTA = this.NUNOTA AND VAR.SEQUENCIA = this.SEQUENCIA";
		whereItensMP += " )";
		
		Object[] args = {nuNotaOP, nuNotaOP, seqPA};
		
		FinderWrapper finderItensMP = new FinderWrapper("ItemNota", whereItensMP, args);
		
		if (qtdNegociada.doubleValue() > 0)
		{
			List<DynamicVO> itensOP = new ArrayList<>();
			
			itemProdutoAcabadoVO.setProperty("QTDNEG", qtdNegociada);
			
			CentralItemNota centralItemNotaInst = new CentralItemNota();
			// Recomputes the finished item's dependent values from the new QTDNEG before it is
			// queued for saving.
			centralItemNotaInst.recalcularValores("QTDNEG", qtdNegociada.toString(), itemProdutoAcabadoVO,nuNotaOP);
			itensOP.add(itemProdutoAcabadoVO);
			
			Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderItensMP);
			
			// The criteria buffer and parameters are reused for each raw material, so both are
			// cleared at the top of each pass.
			StringBuffer where = new StringBuffer();
			Collection<Object> params = new ArrayList<>();
			
			for (PersistentLocalEntity itemMateriaPrimaEntity : itensMP)
			{
				DynamicVO itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();
				
				BigDecimal codProduto = itemProdutoAcabadoVO.asBigDecimal("CODPROD");
				BigDecimal codMatPrima = itemMateriaPrimaVO.asBigDecimal("CODPROD");
				
				where.setLength(0);
				params.clear();
				
				where.append(" this.CODPROD = ? ");
				params.add(itemProdutoAcabadoVO.getProperty("CODPROD"));
				
				where.append(" AND this.VARIACAO = ? ");
				params.add(itemMateriaPrimaVO.getProperty("VARIACAOFCP"));
				
				if (ComercialUtils.produtoUsaLocal(dwfFacade, codProduto))
				{
					where.append(" AND this.CODLOCAL = ? ");
					params.add(itemProdutoAcabadoVO.getProperty("CODLOCALORIG"));
				}
				
				where.append(" AND this.CONTROLE = ? ");
				params.add(itemProdutoAcabadoVO.getProperty("CONTROLE"));
				
				where.append(" AND this.CODETAPA = ? ");
				params.add(BigDecimal.ONE);
				
				where.append(" AND this.CODMATPRIMA = ? ");
				params.add(codMatPrima);
				
				if (ComercialUtils.produtoUsaLocal(dwfFacade, codMatPrima))
				{
					where.append(" AND this.CODLOCALMP = ? ");
					params.add(itemMateriaPrimaVO.getProperty("CODLOCALORIG"));
				}
				
				where.append(" AND this.CONTROLEMP = ? ");
				params.add(itemMateriaPrimaVO.getProperty("CONTROLE"));
				
				FinderWrapper finder = new FinderWrapper("ItemComposicaoProduto", where.toString(), params.toArray());
				
				Collection<DynamicVO> itemComposicao = dwfFacade.findByDynamicFinderAsVO(finder);
				
				// A raw material with no matching composition row logs the criteria and aborts the
				// whole update.
				if (itemComposicao.isEmpty())
				{
					System.out.println(String.format("[Romaneio Carga Listener] Item de composição não encontrado.\nCritério \"%s\" Argumentos \"%s\"", where, params));
					
					throw new MGEModelException("Erro interno: Item de composição não encontrado.");
				}
				
				// Only the first composition row found is used.
				DynamicVO itemComposicaoVO = itemComposicao.iterator().next();
				
				BigDecimal qtdMistura = itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA");
				
				BigDecimal qtdNegMP = BigDecimal.ZERO;
				// With FIXO "S" the mixture quantity is used as is, whatever the produced amount.
				// Otherwise it scales: a mixture of 0.25 times a finished quantity of 12 gives 3,
				// which is then passed through getQtdIdeal for that raw material.
				if ("S".equals(itemComposicaoVO.asString("FIXO")))
				{
					qtdNegMP = qtdMistura; 
				}
				else
				{
					qtdNegMP = qtdMistura.multiply(qtdNegociada);
					qtdNegMP = PlanejamentoProducaoUtil.getQtdIdeal(dwfFacade, qtdNegMP, codMatPrima);					
				}
				
				// The same value goes into the negotiated, checked and formula quantities.
				itemMateriaPrimaVO.setProperty("QTDNEG", qtdNegMP);
				itemMateriaPrimaVO.setProperty("QTDCONFERIDA", qtdNegMP);
				itemMateriaPrimaVO.setProperty("QTDFORMULA", qtdNegMP);
				
				centralItemNotaInst.recalcularValores("QTDNEG", qtdNegMP.toString(), itemMateriaPrimaVO, nuNotaOP);
				itensOP.add(itemMateriaPrimaVO);
			}
						
			CACHelper cacHelper = new CACHelper();
			// The list holds the finished item first, then each raw material, all saved against
			// the production note together.
			cacHelper.incluirAlterarItem(nuNotaOP, ServiceContext.getCurrent(), null, false, itensOP);
		}
		else
		{
			// The raw-material items are removed before the finished item they point to through
			// TGFVAR.
			dwfFacade.removeByCriteria(finderItensMP);
			
			BigDecimal nuNotaPA = itemProdutoAcabadoVO.asBigDecimal("NUNOTA");
			Object[] pk = {nuNotaPA, seqPA};
			
			dwfFacade.removeEntity("ItemNota", pk);
		}
	}
	
	/**
	 * Runs after beforeDelete has emptied the targets and deletes the production note, then the
	 * invoice note if there is one, when no items remain on it.
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception
	{
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		
		if (!ehPreFaturamento)
		{
			return;
		}
		
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
		
		CACHelper helper = new CACHelper();
		
		if (countItensNota(nuNotaOP) < 1)
		{
			helper.excluirNota(nuNotaOP);
		}
		
		BigDecimal nuNotaFat = romaneioVO.asBigDecimal("NUNOTA");
		if (nuNotaFat != null)
		{
			if (countItensNota(nuNotaFat) < 1)
			{
				helper.excluirNota(nuNotaFat);
			}
		}
	}
	
	/**
	 * Same path as the production update but for a single invoice item and no raw materials. The
	 * session property CentralCompraVenda is set to TRUE for the lookup and save and removed at
	 * the end; it returns early when there is no invoice or no linked item.
	 */
	private void atualizaFatura(ItemPK itePlanPK, BigDecimal nuNotaFatura, BigDecimal qtdProd) throws Exception
	{
		if (nuNotaFatura == null)
		{
			return;
		}

		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		
		PersistentLocalEntity itemFaturaEntity = findItemDestino(itePlanPK, nuNotaFatura);
		if (itemFaturaEntity == null)
		{
			return;
		}
		
		DynamicVO itemFaturaVO = (DynamicVO) itemFaturaEntity.getValueObject();
		
		BigDecimal qtdNegociada = itemFaturaVO.asBigDecimalOrZero("QTDNEG");
		
		qtdNegociada = qtdNegociada.add(qtdProd);
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		// A positive result updates and saves the item through CACHelper; zero or below deletes it
		// by NUNOTA and SEQUENCIA.
		if (qtdNegociada.doubleValue() > 0)
		{
			itemFaturaVO.setProperty("QTDNEG", qtdNegociada);
			
			CentralItemNota itemNota = new CentralItemNota();
			itemNota.recalcularValores("QTDNEG", qtdNegociada.toString(), itemFaturaVO, nuNotaFatura);
			
			List<DynamicVO> itensFatura = new ArrayList<>();
			itensFatura.add(itemFaturaVO);
			
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarItem(nuNotaFatura, ServiceContext.getCurrent(), null, false, itensFatura);
		}
		else
		{
			BigDecimal nuNota = itemFaturaVO.asBigDecimal("NUNOTA");
			Object[] itemFaturaPK = {nuNota, itemFaturaVO.asBigDecimal("SEQUENCIA")};
			dwfFacade.removeEntity("ItemNota", itemFaturaPK);
		}
		

		JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
	}
	
	/**
	 * Returns the first item of the given note whose TGFVAR row points to the origin key, or null
	 * when there is none; the finder is capped at one result.
	 */
	private PersistentLocalEntity findItemDestino(ItemPK iteOrigPK, BigDecimal nuNota) throws Exception
	{
		String where = "this.NUNOTA = ? AND EXISTS(";
		where += " SELECT 1 FROM TGFVAR VAR";
		where += " WHERE VAR.NUNOTA = this.NUNOTA AND";
		where += " VAR.SEQUENCIA = this.SEQUENCIA AND";
		where += " VAR.NUNOTAORIG = ? AND";
		where += " VAR.SEQUENCIAORIG = ?";
		where += " )";
		
		Object[] args = {nuNota, iteOrigPK.nuNota, iteOrigPK.sequencia};
		
		FinderWrapper finder = new FinderWrapper("ItemNota", where, args);
		finder.setMaxResults(1);
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<PersistentLocalEntity> itensEntities = dwfFacade.findByDynamicFinder(finder);
		
		PersistentLocalEntity itemEntity = null;
		if (!itensEntities.isEmpty())
		{
			itemEntity = (PersistentLocalEntity) itensEntities.iterator().next();
		}
		
		return itemEntity;
	}
	
	/**
	 * Counts the note's items by loading every item with that NUNOTA and taking the collection
	 * size.
	 */
	private int countItensNota(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		int  count = dwfFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {nuNota})).size(); 
		return count; 		
	}
	
	/**
	 * Holds the origin item's note number and sequence, read through the PlanejamentoProducao
	 * reference of a manifest row.
	 */
	private static class ItemPK
	{
		BigDecimal nuNota;
		BigDecimal sequencia;
		
		static ItemPK fromVO(DynamicVO romaneioVO)
		{
			ItemPK pk = new ItemPK();
			pk.nuNota = romaneioVO.asBigDecimal("PlanejamentoProducao.NUNOTAORIG");
			pk.sequencia = romaneioVO.asBigDecimal("PlanejamentoProducao.SEQUENCIAORIG");
			
			return pk;
		}
		
		
		@Override
		public String toString()
		{
			// Renders as, for example, [nuNota:10,seq:1].
			return new StringBuilder("[nuNota:").append(nuNota).append(",").append("seq:").append(sequencia).append("]").toString();
		}
	}
}
