/*
 * Keeps global serial numbers of note items consistent, acting only when
 * NumeroSerieGlobalHelper.usaSerieGlobal() is true. Each hook dispatches on the entity name,
 * because the rule receives events for both ItemNota and CabecalhoNota. After an item is inserted
 * or updated, it checks pending serials and the wildcard location, then adjusts serials; before an
 * item is deleted, it validates and removes the item's serials. For header updates, confirmation
 * writes a serial history entry per movement kind. Any other header update refuses changes to the
 * operation type or negotiation date on notes with global-serial products.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class NumeroSerieGlobal extends RegraAdapter {

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
			afterPostItem(ctx);
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
			afterPostItem(ctx);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		// Skipped while any release request is on the bus, so a note waiting on a limit release
		// gets no serial handling. The operation type here is read from the old state, and only
		// ATUALEST values found in the E-B string go on.
		if (ctx.getBarramentoRegra().getLiberacoesSolicitadas().size() == 0 && "CabecalhoNota".equals(entityName)
				&& NumeroSerieGlobalHelper.usaSerieGlobal()) {
			DynamicVO topVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO().asDymamicVO("TipoOperacao");
			if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1) beforeUpdateNota(ctx);
		}
	}

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
			beforeDeleteItem(ctx);
		}
	}

	private void beforeUpdateNota(ContextoRegra ctx) throws Exception {
		// The confirmation flag from the session decides between writing history from the new
		// state and guarding changes made to the old state.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		DynamicVO cabVO = null;
		String tipMov = null;

		if (confirmando) {
			cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			tipMov = cabVO.asString("TIPMOV");

			// The tests are ordered and the first match wins. Adjustment checks come before the
			// plain purchase and sale checks, so a note matching both is logged as an adjustment.
			// A note matching none writes no history. Each branch passes a description and a
			// one-letter movement code.
			if (NumeroSerieGlobalHelper.ehNotaCompraAjuste(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Ajuste Inventário Positivo", "E");
			} else if (NumeroSerieGlobalHelper.ehNotaVendaAjuste(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Ajuste Inventário Negativo", "P");
			} else if (NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaCompraTransf(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Entrada no Estoque", "E");
			} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompra(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução a Fornecedor", "D");
			} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Dev. Ent.Transferência", "T");
			} else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Expedição", "X");
			} else if (NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Transferência", "T");
			} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVenda(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução de Venda", "E");
			} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução de Transf.", "E");
			}
		} else {
			// Outside confirmation, a change of CODTIPOPER, or of DTNEG on any TIPMOV other than
			// D, is refused with CORE_E05002 at the first item whose product uses global serials.
			// For example, a D note changing only DTNEG passes.
			ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();
			cabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
			tipMov = cabVO.asString("TIPMOV");

			if (mf.isModifing("CODTIPOPER") || (mf.isModifing("DTNEG") && !"D".equals(tipMov))) {
				Collection<DynamicVO> itens = cabVO.asCollection("ItemNota");
				for (DynamicVO itemVO : itens) {
					if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal((DynamicVO) itemVO.asDymamicVO("Produto"))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05002",
								new IllegalArgumentException("Não é possivel alterar TOP/Dt.Neg da nota com itens que utilizem série global."));
					}
				}
			}
		}
	}

	/**
	 * Pending serials and the wildcard location are checked before ajustarSeries, so an error from
	 * either stops the adjustment.
	 */
	private void afterPostItem(ContextoRegra ctx) throws Exception {
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		NumeroSerieGlobalHelper.validarSeriePendente(itemVO);
		validarLocalCuringa(itemVO);
		NumeroSerieGlobalHelper.ajustarSeries(itemVO);
	}

	/**
	 * Applies only when locations are in use, the product uses global serials and the helper sees
	 * a purchase. TIPMOV is taken from the operation type here, not from the header. An unset
	 * parameter reads as zero and never matches. With the parameter at 99 and CODLOCALORIG 99,
	 * CORE_E05003 is thrown.
	 */
	private void validarLocalCuringa(DynamicVO itemVO) throws Exception {
		DynamicVO notaVO = (DynamicVO) itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = (DynamicVO) notaVO.asDymamicVO("TipoOperacao");

		if (MGECoreParameter.getParameterAsBoolean("com.utiliza.local") &&
				NumeroSerieGlobalHelper.produtoUsaSerieGlobal((DynamicVO) itemVO.asDymamicVO("Produto"))) {
			if (NumeroSerieGlobalHelper.ehNotaCompra(topVO.asString("TIPMOV"), topVO)) {
				BigDecimal codLocalCuringa = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido"));

				if (codLocalCuringa.longValue() != 0 && codLocalCuringa.longValue() == itemVO.asLong("CODLOCALORIG")) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05003",
							new Exception(String.format("Não pode ser utilizado o local %s pois ele está configurado como local curinga no processo de venda.", itemVO.asBigDecimal("CODLOCALORIG"))));
				}
			}
		}
	}

	/**
	 * For operation types whose ATUALEST is found in E-B and products using global serials, these
	 * checks run before removal: confirmed serials against the item's QTDNEG, and for entry or
	 * exit notes the conference for the item's SEQUENCIA. Any check that throws leaves the serials
	 * in place.
	 */
	private void beforeDeleteItem(ContextoRegra ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		String tipMov = cabVO.asString("TIPMOV");

		if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1 &&
				NumeroSerieGlobalHelper.produtoUsaSerieGlobal((DynamicVO) itemVO.asDymamicVO("Produto"))) {
			NumeroSerieGlobalHelper.validaSeriesConfirmadas(itemVO, itemVO.asDouble("QTDNEG"), tipMov, topVO);

			if (NumeroSerieGlobalHelper.ehNotaEntrada(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaSaida(tipMov, topVO))
				NumeroSerieGlobalHelper.validaConferenciaExclusao(cabVO, itemVO.asBigDecimal("SEQUENCIA"));
			NumeroSerieGlobalHelper.removerSeries(itemVO, dwfFacade);
		}
	}
}
