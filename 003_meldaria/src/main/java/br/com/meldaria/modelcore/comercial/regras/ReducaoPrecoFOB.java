/*
 * Before a note header is updated, applies the FOB freight discount to its items, but only for
 * sale notes. With the per-sale FOB percent parameter on, items are recalculated only when both
 * PERCDESCFOB and CIF_FOB changed; otherwise the reduction is only validated when a partner field
 * changed. With that parameter off, the regional FOB parameter plus a CIF_FOB change triggers the
 * recalculation. The recalculation loads every item of the note by NUNOTA, recomputes each one
 * through CentralItemNota using the triggering field name, writes it back and totals the note
 * once.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;

public class ReducaoPrecoFOB extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();

		boolean paramUsaPercDescRegiaoFOB = MGECoreParameter.getParameterAsBoolean("com.usa.perc.desconto.regiao.fob");
		boolean paramUsaPercDescFOBVenda = MGECoreParameter
				.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");

		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		// Read once up front because both branches below test it.
		boolean modificouCifFob = modifingFields.isModifing("CIF_FOB");

		if (ehVenda) {
			if (paramUsaPercDescFOBVenda) {
				boolean modificouPercFOB = modifingFields.isModifing("PERCDESCFOB");
				boolean modificouCamposParceiro = modifingFields.isModifingAny("CODPARC,CODPARCDEST");

				// Both fields must be in the modified set. Changing only the percentage, or only
				// CIF_FOB, falls through to the partner check.
				if (modificouPercFOB && modificouCifFob) {
					// The field name passed here becomes the first argument of recalcularValores
					// for every item.
					aplicarReducaoPrecoFOB(ctx, "PERCDESCFOB");
				} else if (modificouCamposParceiro) {
					ComercialUtils.validarReducaoFOB(cabVO);
				} else {
					return;
				}
			} else {
				if (paramUsaPercDescRegiaoFOB && modificouCifFob) {
					aplicarReducaoPrecoFOB(ctx, "CIF_FOB");
				} else {
					return;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Efetua a redução do preço no item de acordo com o campo que foi passado
	 */
	private void aplicarReducaoPrecoFOB(ContextoRegra ctx, String field) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// When freight is not FOB, the percentage is set to zero on the header VO and the modified
		// fields are marked for reevaluation. The validation and the item recalculation below
		// therefore run with a zero percentage.
		if (!ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB"))) {
			cabVO.setProperty("PERCDESCFOB", BigDecimal.ZERO);
			modifingFields.setReavaliate(true);
		}

		ComercialUtils.validarReducaoFOB(cabVO);

		// Items are fetched with a dynamic finder keyed on the header's NUNOTA. Each item's VO is
		// recalculated in place and set back on its own entity.
		Collection<PersistentLocalEntity> itensNota = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		for (PersistentLocalEntity itemNotaEntity : itensNota) {
			DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

			CentralItemNota centralItemNota = new CentralItemNota();
			// A fresh CentralItemNota is built for each item and initialised with the new header
			// values and that item's product.
			centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
			centralItemNota.recalcularValores(field, null, itemNotaVO, itemNotaVO.asBigDecimal("NUNOTA"));

			itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
		}
		// Totalling is skipped when the finder returned no items.
		if (!itensNota.isEmpty()) {
			ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(cabVO.asBigDecimal("NUNOTA"));
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			impostosHelper.totalizarNota(paramTotalizarNota);
		}
	}
}
