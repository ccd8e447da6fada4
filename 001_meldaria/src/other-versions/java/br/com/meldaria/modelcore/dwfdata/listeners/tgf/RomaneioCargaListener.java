/*
 * Keeps a load-list line, tied to a PlanejamentoProducao plan, consistent with the plan balance
 * and with two linked notes. Insert and update first check, through validaSaldoPedido, that the
 * quantity increase fits the plan's SALDOPEDIDO. Under the pre-billing session flag, or on an
 * update that changes QTDPROD, the quantity delta goes to the production-order note (NUNOTAOP)
 * through atualizaOrdemProducao and to the billing note (NUNOTA) through atualizaFatura. Both
 * methods locate their item through TGFVAR links back to the plan's origin item (ItemPK). The
 * delete flow is split: beforeDelete applies a negative delta, and afterDelete then removes any
 * note left with no items.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RomaneioCargaListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 5993627262065718964L;
	/**
	 * This is the session property that turns on pre-billing propagation. It is read with a
	 * default of false, so delete does nothing unless some caller sets it.
	 */
	private static final String PRE_FATURAMENTO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.ordemcarga";
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The plan is loaded by NUPLAN. The previous quantity is passed as zero, so the whole new
		// QTDPROD must fit in the plan balance.
		DynamicVO planejamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanejamentoProducao", new Object[] { romaneioVO.asBigDecimal("NUPLAN") });
		validaSaldoPedido(event.getJdbcWrapper(), planejamentoVO, romaneioVO.asBigDecimal("QTDPROD"), BigDecimal.ZERO);
	}
	
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		// Validation runs on every update, before the early return below, so an update that leaves
		// QTDPROD unchanged is still checked with a delta of zero. A null old QTDPROD counts as
		// zero here.
		validaSaldoPedido(event.getJdbcWrapper(), romaneioVO.asDymamicVO("PlanejamentoProducao"), romaneioVO.asBigDecimal("QTDPROD"), oldVO.asBigDecimalOrZero("QTDPROD"));
		
		/*
		 * Não faz nada caso não seja geração de pré-faturamento e o campo QTDPROD não esteja
		 * sendo alterado.
		 */
		if (ehPreFaturamento == false && event.getModifingFields().isModifing("QTDPROD") == false) {
			return;
		}
		BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
		BigDecimal nuNotaFat = romaneioVO.asBigDecimal("NUNOTA");
		
		/*
		 * Se tiver nota de faturamento, então não permite alterar pois já foi confirmado.
		 */
		if (nuNotaFat != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabFaturamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { romaneioVO.asBigDecimal("NUNOTA") });
			// Only status "L" blocks the change. A billing note in any other status has its item
			// adjusted further down.
			if ("L".equals(cabFaturamentoVO.asString("STATUSNOTA"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01982", new IllegalStateException("Romaneio com faturamento confirmado não pode ser alterado."));
			}
		}
		ItemPK itePlanPK = ItemPK.fromVO(romaneioVO);
		// The delta is new minus old quantity. For example, 7 - 5 = 2 adds 2 units to each linked
		// item, and 5 - 7 = -2 takes 2 away.
		BigDecimal qtdProd = romaneioVO.asBigDecimal("QTDPROD").subtract(oldVO.asBigDecimal("QTDPROD"));
		atualizaOrdemProducao(itePlanPK, nuNotaOP, qtdProd);
		atualizaFatura(itePlanPK, nuNotaFat, qtdProd);
	}
	
	
	/**
	 * Both the balance and the delta are rounded to the product's DECQTD decimals before they are
	 * compared. Example: SALDOPEDIDO 10, previous 4, new 12 gives a delta of 8, and 10 - 8 = 2
	 * passes. New 15 gives 11, and 10 - 11 = -1 fails with a message quoting 15 against 14. The
	 * message shows the balance plus the previous quantity, which is the total allowed for this
	 * line.
	 */
	private void validaSaldoPedido(JdbcWrapper jdbc, DynamicVO planejamentoVO, BigDecimal qtdGerar, BigDecimal qtdAnterior) throws Exception {
		int decQtd = planejamentoVO.asDymamicVO("Produto").asInt("DECQTD");
		BigDecimal saldoPedido = BigDecimalUtil.getRounded(planejamentoVO.asBigDecimalOrZero("SALDOPEDIDO"), decQtd);
		BigDecimal diferenca = BigDecimalUtil.getRounded(qtdGerar.subtract(qtdAnterior), decQtd);
		if (saldoPedido.subtract(diferenca).doubleValue() < 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01983", new IllegalStateException(String.format("A quantidade (%s) é maior que o saldo do pedido(%s)", qtdGerar, saldoPedido.add(qtdAnterior))));
		}
	}
	
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		
		/*
		 * Não faz nada caso não seja geração de pré-faturamento, nesse caso,
		 * a origem de produção recuperará o saldo do pedido.
		 */
		if (ehPreFaturamento == false) {
			return;
		}
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
		BigDecimal nuNotaFat = romaneioVO.asBigDecimal("NUNOTA");
		
		/*
		 * Se tiver nota de faturamento, então não permite alterar pois já foi confirmado.
		 */
		if (nuNotaFat != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabFaturamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { romaneioVO.asBigDecimal("NUNOTA") });
			if ("L".equals(cabFaturamentoVO.asString("STATUSNOTA"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01984", new IllegalStateException("Romaneio com faturamento confirmado não pode ser alterado."));
			}
		}
		// The origin item key is read through the romaneio's PlanejamentoProducao relation, so
		// that relation must resolve on the deleted VO.
		ItemPK itePlanPK = ItemPK.fromVO(romaneioVO);
		// The whole quantity is removed, so target items shrink by it, and any item reaching zero
		// or less is deleted by the update methods.
		BigDecimal qtdProd = romaneioVO.asBigDecimal("QTDPROD").negate();
		atualizaOrdemProducao(itePlanPK, nuNotaOP, qtdProd);
		atualizaFatura(itePlanPK, nuNotaFat, qtdProd);
	}
	
	
	/**
	 * Adds qtdProd to the production-order item linked to the plan origin, then resizes that
	 * item's USOPROD 'M' items. If the resulting quantity is not positive, those items and the
	 * item itself are removed instead. It returns without changes when no linked item exists in
	 * nuNotaOP.
	 */
	private void atualizaOrdemProducao(ItemPK itePlanPK, BigDecimal nuNotaOP, BigDecimal qtdProd) throws Exception {
		PersistentLocalEntity itemProdutoAcabadoEntity = findItemDestino(itePlanPK, nuNotaOP);
		if (itemProdutoAcabadoEntity == null) {
			return;
		}
		DynamicVO itemProdutoAcabadoVO = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
		BigDecimal qtdNegociada = itemProdutoAcabadoVO.asBigDecimalOrZero("QTDNEG");
		qtdNegociada = qtdNegociada.add(qtdProd);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal seqPA = itemProdutoAcabadoVO.asBigDecimal("SEQUENCIA");
		String whereItensMP = "this.NUNOTA = ? AND this.USOPROD = 'M' AND";
		
		/*
		 * Recuperando apenas componentes de composição de mistura.
		 */
		whereItensMP += " EXISTS (";
		whereItensMP += " 	SELECT 1";
		whereItensMP += " 	FROM TGFVAR VAR";
		whereItensMP += " 	WHERE 	VAR.NUNOTAORIG = ? AND VAR.SEQUENCIAORIG = ? AND";
		whereItensMP += " 			VAR.NUNOTA = this.NUNOTA AND VAR.SEQUENCIA = this.SEQUENCIA";
		whereItensMP += " )";
		// The arguments follow the placeholders in order: this.NUNOTA, VAR.NUNOTAORIG,
		// VAR.SEQUENCIAORIG. The matched 'M' items are those linked back to item seqPA of the same
		// note.
		Object[] args = new Object[] { nuNotaOP, nuNotaOP, seqPA };
		// The finder is built before the branch because the positive path reads items with it and
		// the other path deletes with it.
		FinderWrapper finderItensMP = new FinderWrapper("ItemNota", whereItensMP, args);
		if (qtdNegociada.doubleValue() > 0) {
			List<DynamicVO> itensOP = new ArrayList<>();
			itemProdutoAcabadoVO.setProperty("QTDNEG", qtdNegociada);
			CentralItemNota centralItemNotaInst = new CentralItemNota();
			// Values that depend on QTDNEG are recalculated on the VO before it is submitted with
			// the other items.
			centralItemNotaInst.recalcularValores("QTDNEG", qtdNegociada.toString(), itemProdutoAcabadoVO, nuNotaOP);
			itensOP.add(itemProdutoAcabadoVO);
			Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderItensMP);
			StringBuffer where = new StringBuffer();
			Collection<Object> params = new ArrayList<>();
			for (PersistentLocalEntity itemMateriaPrimaEntity : itensMP) {
				DynamicVO itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();
				BigDecimal codProduto = itemProdutoAcabadoVO.asBigDecimal("CODPROD");
				BigDecimal codMatPrima = itemMateriaPrimaVO.asBigDecimal("CODPROD");
				where.setLength(0);
				params.clear();
				where.append(" this.CODPROD = ? ");
				params.add(itemProdutoAcabadoVO.getProperty("CODPROD"));
				where.append(" AND this.VARIACAO = ? ");
				params.add(itemMateriaPrimaVO.getProperty("VARIACAOFCP"));
				// CODLOCAL is added only when the product uses a location. The placeholder and its
				// parameter are appended together so their counts stay aligned.
				if (ComercialUtils.produtoUsaLocal(dwfFacade, codProduto)) {
					where.append(" AND this.CODLOCAL = ? ");
					params.add(itemProdutoAcabadoVO.getProperty("CODLOCALORIG"));
				}
				where.append(" AND this.CONTROLE = ? ");
				params.add(itemProdutoAcabadoVO.getProperty("CONTROLE"));
				where.append(" AND this.CODETAPA = ? ");
				params.add(BigDecimal.ONE);
				where.append(" AND this.CODMATPRIMA = ? ");
				params.add(codMatPrima);
				if (ComercialUtils.produtoUsaLocal(dwfFacade, codMatPrima)) {
					where.append(" AND this.CODLOCALMP = ? ");
					params.add(itemMateriaPrimaVO.getProperty("CODLOCALORIG"));
				}
				where.append(" AND this.CONTROLEMP = ? ");
				params.add(itemMateriaPrimaVO.getProperty("CONTROLE"));
				FinderWrapper finder = new FinderWrapper("ItemComposicaoProduto", where.toString(), params.toArray());
				Collection<DynamicVO> itemComposicao = dwfFacade.findByDynamicFinderAsVO(finder);
				// A missing composition row aborts the whole operation. The criteria and arguments
				// are first printed to standard output.
				if (itemComposicao.isEmpty()) {
					System.out.println(String.format("[Romaneio Carga Listener] Item de composição não encontrado.\nCritério \"%s\" Argumentos \"%s\"", where, params));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01985", new MGEModelException("Erro interno: Item de composição não encontrado."));
				} else {
					DynamicVO itemComposicaoVO = (DynamicVO) itemComposicao.iterator().next();
					BigDecimal qtdMistura = itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA");
					BigDecimal qtdNegMP = BigDecimal.ZERO;
					// With FIXO "S" the item keeps QTDMISTURA regardless of volume. Otherwise the
					// quantity scales with the parent quantity: QTDMISTURA 0.5 and qtdNegociada 20
					// give 10, which then goes through getQtdIdeal. QTDNEG, QTDCONFERIDA and
					// QTDFORMULA all receive the same result.
					if ("S".equals(itemComposicaoVO.asString("FIXO"))) {
						qtdNegMP = qtdMistura;
					} else {
						qtdNegMP = qtdMistura.multiply(qtdNegociada);
						qtdNegMP = PlanejamentoProducaoUtil.getQtdIdeal(dwfFacade, qtdNegMP, codMatPrima);
					}
					itemMateriaPrimaVO.setProperty("QTDNEG", qtdNegMP);
					itemMateriaPrimaVO.setProperty("QTDCONFERIDA", qtdNegMP);
					itemMateriaPrimaVO.setProperty("QTDFORMULA", qtdNegMP);
					centralItemNotaInst.recalcularValores("QTDNEG", qtdNegMP.toString(), itemMateriaPrimaVO, nuNotaOP);
					itensOP.add(itemMateriaPrimaVO);
				}
			}
			CACHelper cacHelper = new CACHelper();
			// The parent item and every resized 'M' item are submitted together in a single
			// incluirAlterarItem call on the order note.
			cacHelper.incluirAlterarItem(nuNotaOP, ServiceContext.getCurrent(), null, false, itensOP);
		} else {
			// The linked 'M' items are removed by the same criteria first, then the parent item is
			// removed by its NUNOTA and SEQUENCIA key.
			dwfFacade.removeByCriteria(finderItensMP);
			BigDecimal nuNotaPA = itemProdutoAcabadoVO.asBigDecimal("NUNOTA");
			Object[] pk = new Object[] { nuNotaPA, seqPA };
			dwfFacade.removeEntity("ItemNota", pk);
		}
	}
	
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		if (ehPreFaturamento == false) {
			return;
		}
		DynamicVO romaneioVO = (DynamicVO) event.getVo();
		BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
		CACHelper helper = new CACHelper();
		if (countItensNota(nuNotaOP) < 1) {
			helper.excluirNota(nuNotaOP);
		}
		BigDecimal nuNotaFat = romaneioVO.asBigDecimal("NUNOTA");
		if (nuNotaFat != null) {
			if (countItensNota(nuNotaFat) < 1) {
				helper.excluirNota(nuNotaFat);
			}
		}
	}
	
	
	/**
	 * Applies the same delta logic as the order, but to a single billing item with no composition.
	 * The CentralCompraVenda session flag is put before the item lookup and removed after the item
	 * has been updated or deleted.
	 */
	private void atualizaFatura(ItemPK itePlanPK, BigDecimal nuNotaFatura, BigDecimal qtdProd) throws Exception {
		if (nuNotaFatura == null) {
			return;
		}
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		PersistentLocalEntity itemFaturaEntity = findItemDestino(itePlanPK, nuNotaFatura);
		if (itemFaturaEntity == null) {
			return;
		}
		DynamicVO itemFaturaVO = (DynamicVO) itemFaturaEntity.getValueObject();
		BigDecimal qtdNegociada = itemFaturaVO.asBigDecimalOrZero("QTDNEG");
		qtdNegociada = qtdNegociada.add(qtdProd);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		if (qtdNegociada.doubleValue() > 0) {
			itemFaturaVO.setProperty("QTDNEG", qtdNegociada);
			CentralItemNota itemNota = new CentralItemNota();
			itemNota.recalcularValores("QTDNEG", qtdNegociada.toString(), itemFaturaVO, nuNotaFatura);
			List<DynamicVO> itensFatura = new ArrayList<>();
			itensFatura.add(itemFaturaVO);
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarItem(nuNotaFatura, ServiceContext.getCurrent(), null, false, itensFatura);
		} else {
			BigDecimal nuNota = itemFaturaVO.asBigDecimal("NUNOTA");
			Object[] itemFaturaPK = new Object[] { nuNota, itemFaturaVO.asBigDecimal("SEQUENCIA") };
			dwfFacade.removeEntity("ItemNota", itemFaturaPK);
		}
		JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
	}
	
	
	/**
	 * Returns the first item of nuNota whose TGFVAR row points back to the origin item, or null
	 * when there is none. Because of setMaxResults(1), only one linked item is ever adjusted per
	 * note.
	 */
	private PersistentLocalEntity findItemDestino(ItemPK iteOrigPK, BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND EXISTS(";
		where += " SELECT 1 FROM TGFVAR VAR";
		where += " WHERE VAR.NUNOTA = this.NUNOTA AND";
		where += " VAR.SEQUENCIA = this.SEQUENCIA AND";
		where += " VAR.NUNOTAORIG = ? AND";
		where += " VAR.SEQUENCIAORIG = ?";
		where += " )";
		Object[] args = new Object[] { nuNota, iteOrigPK.nuNota, iteOrigPK.sequencia };
		FinderWrapper finder = new FinderWrapper("ItemNota", where, args);
		finder.setMaxResults(1);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> itensEntities = dwfFacade.findByDynamicFinder(finder);
		PersistentLocalEntity itemEntity = null;
		if (!itensEntities.isEmpty()) {
			itemEntity = (PersistentLocalEntity) itensEntities.iterator().next();
		}
		return itemEntity;
	}
	
	
	private int countItensNota(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The count is the size of the loaded entity collection. It is compared against 1 in
		// afterDelete to decide whether the note is deleted.
		int count = dwfFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota })).size();
		return count;
	}
	
	/**
	 * The key of the plan's origin item (NUNOTAORIG and SEQUENCIAORIG). findItemDestino matches it
	 * against the TGFVAR origin columns.
	 */
	private static class ItemPK {
		BigDecimal nuNota;
		BigDecimal sequencia;
		
		
		static ItemPK fromVO(DynamicVO romaneioVO) {
			ItemPK pk = new ItemPK();
			pk.nuNota = romaneioVO.asBigDecimal("PlanejamentoProducao.NUNOTAORIG");
			pk.sequencia = romaneioVO.asBigDecimal("PlanejamentoProducao.SEQUENCIAORIG");
			return pk;
		}
		
		
		@Override
		public String toString() {
			// Produces text such as [nuNota:10,seq:1].
			return new StringBuilder().append("[nuNota:").append(nuNota).append(",").append("seq:").append(sequencia).append("]").toString();
		}
	}
}
