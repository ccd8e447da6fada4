/*
 * Keeps the lot status STATUSLOTE of note items consistent. On insert it first computes a default
 * status and then validates it. On update it validates and pushes the status to the matching
 * Estoque row, but only when STATUSLOTE itself is being modified. Every check is gated by the
 * global "com.usa.status.lote" parameter and the product's USASTATUSLOTE flag. Each method
 * re-reads Produto and CabecalhoNota by key, so no state is kept between calls.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import javax.ejb.FinderException;

/**
 * Regra de tratamento do Status Lote na TGFITE.  
 *
 */
public class StatusLoteRegra extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// This runs before validation and overwrites any STATUSLOTE sent with the insert, so
		// validaStatusLote checks the computed value.
		this.calculaStatusLote(ctx);

		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

		boolean usaStatusLote = MGECoreParameter.getParameterAsBoolean("com.usa.status.lote");
		boolean produtoUsaStatusLote = prodVO.asBoolean("USASTATUSLOTE");

		// Validation needs both the global parameter and the product flag. With either off, the
		// computed status is "N" and is not checked.
		if (usaStatusLote && produtoUsaStatusLote) {
			this.validaStatusLote(itemVO);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

		boolean usaStatusLote = MGECoreParameter.getParameterAsBoolean("com.usa.status.lote");
		boolean produtoUsaStatusLote = prodVO.asBoolean("USASTATUSLOTE");

		if (usaStatusLote && produtoUsaStatusLote) {
			ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();
			// A null ModifingFields skips both steps. Validation precedes updateStatusLote so that
			// a rejected status throws before the Estoque row is touched.
			if (modifingFields != null && modifingFields.isModifing("STATUSLOTE")) {
				this.validaStatusLote(itemVO);
				this.updateStatusLote(itemVO);
			}
		}
	}

	private void calculaStatusLote(ContextoRegra ctx) throws Exception {
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
		DynamicVO cabecalhoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });

		String statusLote = null;

		boolean usaStatusLote = MGECoreParameter.getParameterAsBoolean("com.usa.status.lote");
		boolean produtoUsaStatusLote = prodVO.asBoolean("USASTATUSLOTE");

		if (usaStatusLote && produtoUsaStatusLote) {
			// A TIPMOV counts as a note operation when it appears inside "O-C". For example, "O"
			// matches at index 0, "C" at index 2, and "P" gives -1.
			boolean tipoOperacaoNota = ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1);
			// For other movements, a reserving item or one whose ATUALESTOQUE is not 1 takes the
			// operation type's STATUSBAIXAEST. For example, TIPMOV "P" with RESERVA true uses
			// STATUSBAIXAEST, while TIPMOV "C" always gets "Q".
			if (!tipoOperacaoNota && (itemVO.asBoolean("RESERVA") || itemVO.asInt("ATUALESTOQUE") != 1) ) {
				DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
				DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
				statusLote = topVO.asString("STATUSBAIXAEST");
			} else {
				statusLote = "Q";
			}
		} else {
			// "N" is written whenever the feature is off globally or for the product.
			statusLote = "N";
		}

		itemVO.setProperty("STATUSLOTE", statusLote);
	}

	@SuppressWarnings("unused")
	private void validaBaseCalcAmostragem(DynamicVO itemVO) throws Exception {
		if (itemVO.asBigDecimalOrZero("QTDVOL").doubleValue() == 0) {
			DynamicVO cabecalhoVO;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
			boolean tipoOperacaoNota = ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1);
			if (tipoOperacaoNota) {
				throw new Exception("Informe a Base Cálc. Amostragem.");
			}
		}
	}

	/**
	 * Verifica se o valor do Status Lote está dentro dos valores permitidos.
	 *
	 * @param itemVO Objeto VO correspondente ao item do produto.
	 *
	 * @throws Exception Mensagem de erro caso a validação não seja atendida.
	 */
	private void validaStatusLote(DynamicVO itemVO) throws Exception {
		// "A" and "Q" always pass. Any other status is rejected only for note operations, or when
		// the operation type's ATUALEST is "R" and the item's ATUALESTOQUE is 1.
		if ("A-Q".indexOf(itemVO.asString("STATUSLOTE")) < 0) {
			DynamicVO cabecalhoVO;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
			DynamicVO topVO = (DynamicVO) cabecalhoVO.asDymamicVO("TipoOperacao");
			boolean tipoOperacaoNota = ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1);
			boolean atualizaEstoque = "R".equals(topVO.asString("ATUALEST")) && itemVO.asInt("ATUALESTOQUE") == 1;
			if (tipoOperacaoNota || atualizaEstoque) {
				throw new Exception("Só é permitido alterar o status lote para 'Aguardando Aprovação' ou 'Quarentena'.");
			}
		}
	}

	/**
	 * Atualiza o status lote na Estoque quando houver.
	 *
	 * @param itemVO Objeto VO correspondente ao item do produto.
	 * @throws Exception Qualquer Exception.
	 */
	private void updateStatusLote(DynamicVO itemVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		LoteInfoUtil.EstoqueLoteInfo loteInfo = new LoteInfoUtil.EstoqueLoteInfo(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"));
		// The Estoque key is built from the item's company, product, origin location and lot
		// control, plus the partner and stock type exactly as loteInfo supplies them.
		Object[] pk = new Object[] { loteInfo.getCodEmp(), loteInfo.getCodProd(), loteInfo.getCodLocal(), loteInfo.getControle(), loteInfo.getCodParc(), loteInfo.getTipoEstoque() };
		PersistentLocalEntity estoqueEntity = null;
		try {
			// This throws FinderException when no stock row exists for the lot. The catch below
			// turns that into a no-op, so items without stock still save.
			estoqueEntity = dwfEntityFacade.findEntityByPrimaryKey("Estoque", pk);
			// temos estoque... atualizar o novo valor do ESTOQUE.STATUSLOTE
			DynamicVO cabecalhoVO;
			cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
			boolean tipoOperacaoNota = ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1);
			DynamicVO topVO = (DynamicVO) cabecalhoVO.asDymamicVO("TipoOperacao");
			boolean atualizaEstoque = "R".equals(topVO.asString("ATUALEST")) && itemVO.asInt("ATUALESTOQUE") == 1;

			// The same condition as in validaStatusLote limits which items propagate their status
			// to stock.
			if (tipoOperacaoNota || atualizaEstoque) {
				DynamicVO vo = (DynamicVO) estoqueEntity.getValueObject();
				vo.setProperty("STATUSLOTE", itemVO.getProperty("STATUSLOTE"));

				// The modified VO must be set back on the entity for the new STATUSLOTE to be
				// persisted on Estoque.
				estoqueEntity.setValueObject((EntityVO) vo);
			}
		} catch (FinderException e) {
			// sem registro encontrado: nada a atualizar
		}
	}


}
