/*
 * Keeps a note item's lot status (STATUSLOTE) consistent with its operation, and on change copies
 * it to the matching stock row. Insert always derives a status through calculaStatusLote, then
 * validates it when both the com.usa.status.lote parameter and the product's USASTATUSLOTE flag
 * are on. Update validates and propagates only when STATUSLOTE itself is being modified. The
 * helpers reload the header and its operation type (TOP) by NUNOTA as needed.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class StatusLoteRegra extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		// Runs before the feature check, so items of products without lot status still get 'N'.
		calculaStatusLote(itemVO);
		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				(new Object[] { itemVO.asBigDecimal("CODPROD") }));
		if (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote").booleanValue()
				&& prodVO.asBoolean("USASTATUSLOTE").booleanValue()) {
			validaStatusLote(itemVO);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				(new Object[] { itemVO.asBigDecimal("CODPROD") }));
		if (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote").booleanValue()
				&& prodVO.asBoolean("USASTATUSLOTE").booleanValue()) {
			ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();
			// Validation comes first, so a rejected status never reaches the stock row.
			if (modifingFields != null && modifingFields.isModifing("STATUSLOTE")) {
				validaStatusLote(itemVO);
				updateStatusLote(itemVO);
			}
		}
	}

	public static void calculaStatusLote(DynamicVO itemVO) throws Exception {
		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				(new Object[] { itemVO.asBigDecimal("CODPROD") }));
		DynamicVO cabecalhoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
				(new Object[] { itemVO.asBigDecimal("NUNOTA") }));
		DynamicVO topVO = cabecalhoVO.asDymamicVO("TipoOperacao");
		String statusLote = null;
		// This is a substring test on 'O-C', so TIPMOV O or C sets the flag.
		boolean pedNotaCompra = "O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1;
		if (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote").booleanValue()
				&& prodVO.asBoolean("USASTATUSLOTE").booleanValue()) {
			// Three cases reuse an existing status: TIPMOV D, TIPMOV T whose TOP has
			// STATUSBAIXAEST N, and stock-adjustment items on O/C notes. They take the status
			// already stored for the lot in TGFEST, then the item's own value, then 'Q'.
			if ("D".equals(cabecalhoVO.asString("TIPMOV"))
					|| ("T".equals(cabecalhoVO.asString("TIPMOV")) && "N".equals(topVO.asString("STATUSBAIXAEST")))
					|| (itemVO.containsProperty("#AJUSTEESTOQUE#") && pedNotaCompra)) {
				String statusLoteTGFEST = NativeSql.getString("STATUSLOTE", "TGFEST",
						"CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL",
						(new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"),
								ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")) }));
				statusLote = (statusLoteTGFEST != null) ? statusLoteTGFEST : itemVO.asString("STATUSLOTE");
				statusLote = (statusLote != null) ? statusLote : "Q";
			} else if (pedNotaCompra || (!itemVO.asBoolean("RESERVA").booleanValue()
					&& itemVO.asInt("ATUALESTOQUE") == 1)) {
				statusLote = "Q";
			} else {
				statusLote = topVO.asString("STATUSBAIXAEST");
			}
		} else {
			// With the feature off for either the parameter or the product, the status is 'N'.
			statusLote = "N";
		}
		itemVO.setProperty("STATUSLOTE", statusLote);
	}

	/**
	 * On O/C notes, a zero or missing QTDVOL raises CORE_E04719. Other TIPMOV values pass.
	 */
	private void validaBaseCalcAmostragem(DynamicVO itemVO) throws Exception {
		if (itemVO.asBigDecimalOrZero("QTDVOL").doubleValue() == 0.0D) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					(new Object[] { itemVO.asBigDecimal("NUNOTA") }));
			if ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04719",
						new Exception("Informe a Base Cálc. Amostragem."));
			}
		}
	}

	private void validaStatusLote(DynamicVO itemVO) throws Exception {
		if (itemVO.asString("STATUSLOTE") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06884",
					new Exception("O Status do Lote não foi informado."));
		}
		// 'A' and 'Q' are accepted for any note. Other codes are refused on O/C notes. They are
		// also refused for stock-updating items on TOPs with ATUALEST R, when EstoqueHelpper
		// reports the status differs from the TOP's STATUSBAIXAEST.
		if ("A-Q".indexOf(itemVO.asString("STATUSLOTE")) < 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					(new Object[] { itemVO.asBigDecimal("NUNOTA") }));
			DynamicVO topVO = cabecalhoVO.asDymamicVO("TipoOperacao");
			if ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1 || ("R".equals(topVO.asString("ATUALEST"))
					&& itemVO.asInt("ATUALESTOQUE") == 1 && EstoqueHelpper.isDifferentStatusLote(
							itemVO.asString("STATUSLOTE"), topVO.asString("STATUSBAIXAEST")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04720",
						new Exception(
								"Só é permitido alterar o status lote para 'Aguardando Aprovação' ou 'Quarentena'."));
			}
		}
	}

	private void updateStatusLote(DynamicVO itemVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		LoteInfoUtil.EstoqueLoteInfo loteInfo = new LoteInfoUtil.EstoqueLoteInfo(itemVO.asBigDecimal("CODEMP"),
				itemVO.asBigDecimal("CODPROD"),
				itemVO.asBigDecimal("CODLOCALORIG"),
				itemVO.asString("CONTROLE"));
		// Key values are taken from loteInfo in this order. The lot control is trimmed, as in the
		// TGFEST lookup in calculaStatusLote.
		Object[] pk = { loteInfo.getCodEmp(),
				loteInfo.getCodProd(),
				loteInfo.getCodLocal(),
				ComercialUtils.trimControleEstoque(loteInfo.getControle()),
				loteInfo.getCodParc(),
				loteInfo.getTipoEstoque() };
		PersistentLocalEntity estoqueEntity = null;
		try {
			// A FinderException, whether for the stock row or the header, is caught below and
			// leaves the stock row untouched.
			estoqueEntity = dwfEntityFacade.findEntityByPrimaryKey("Estoque", pk);
			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					(new Object[] { itemVO.asBigDecimal("NUNOTA") }));
			DynamicVO topVO = cabecalhoVO.asDymamicVO("TipoOperacao");

			// The stock row changes only in the cases that validaStatusLote restricts: O/C notes,
			// or stock-updating items on TOPs with ATUALEST R.
			if ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1 || ("R".equals(topVO.asString("ATUALEST"))
					&& itemVO.asInt("ATUALESTOQUE") == 1)) {
				DynamicVO vo = (DynamicVO) estoqueEntity.getValueObject();
				vo.setProperty("STATUSLOTE", itemVO.getProperty("STATUSLOTE"));
				estoqueEntity.setValueObject((EntityVO) vo);
			}
		} catch (FinderException fex) {
		}
	}
}
