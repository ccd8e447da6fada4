/*
 * Business rule on note header update that acts only when the seller code (CODVEND) changes.
 * Depending on parameters, it copies the new seller onto items that carried the old header seller
 * and recalculates item values, writing back only items that were touched. Afterwards the header's
 * flex discount and surcharge are recomputed, whether or not any item was processed.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteracaoVendedor extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODVEND")) {
			
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

			boolean atualizarVendedorItem = MGECoreParameter.getParameterAsBoolean("mgecom.atualizar.vendedor.item.automaticamente");
			int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
			// Item values are recalculated when the price table type parameter is 1 or 7 or
			// dynamic pricing applies; a missing parameter is treated as 0.
			boolean recalculaValores = tipTabPreco == 1 || tipTabPreco == 7 || CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO);

			if (recalculaValores || atualizarVendedorItem) {
				// atualiza o vendedor e/ou recalcula os valores dos itens da nota
				Collection<PersistentLocalEntity> itensNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));

				for (PersistentLocalEntity itemNotaEntity : itensNota) {
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
					boolean atualizar = false;

					// Only items whose seller equals the old header seller get the new one, with
					// nulls read as zero and compareTo ignoring scale. For example, with an old
					// header seller of 5, an item with 5 is reassigned and an item with 7 keeps
					// its seller.
					if (atualizarVendedorItem && oldCabVO != null) {
						BigDecimal codVendedorCabecalho = oldCabVO.asBigDecimalOrZero("CODVEND");
						BigDecimal codVendedorItem = itemNotaVO.asBigDecimalOrZero("CODVEND");

						if (codVendedorCabecalho.compareTo(codVendedorItem) == 0) {
							itemNotaVO.setProperty("CODVEND", cabVO.asBigDecimal("CODVEND"));
							atualizar = true;
						}
					}

					if (recalculaValores) {
						// A new CentralItemNota per item is initialised with the header and the
						// item's product, then recalculates with CODVEND as the changed field.
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
						centralItemNota.recalcularValores("CODVEND", null, itemNotaVO, nuNota);
						atualizar = true;
					}

					// Items left unchanged by both branches are not written back.
					if (atualizar)
						itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				}
			}

			// Atualiza o desconto e acrescimo para Flex
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			// Runs on every seller change, after the items have been saved.
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);

		}
	}

}
