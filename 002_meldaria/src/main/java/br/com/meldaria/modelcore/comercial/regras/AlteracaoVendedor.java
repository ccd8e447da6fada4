/*
 * Runs before a note header update, and only when the seller code CODVEND is being changed. A
 * parameter flag decides whether the new seller is copied onto the items. A price-table setting,
 * or dynamic pricing, decides whether item values and ICMS are recalculated, and an approved
 * electronic invoice with pending recalculation is refused. The note's items are loaded by NUNOTA,
 * adjusted one by one and written back. The header flex discount/surcharge calculation then runs
 * at the end of every seller change.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteracaoVendedor extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {

		// Without this guard, every header update would reload and possibly rewrite all items of
		// the note.
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODVEND")) {

			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			PersistentLocalEntity cabEntity = ctx.getPrePersistEntityState().getEntity();
			DynamicVO oldCabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

			boolean atualizarVendedorItem = MGECoreParameter.getParameterAsBoolean("mgecom.atualizar.vendedor.item.automaticamente");
			// Forced tax recalculation is allowed only when CALCICMS is neither "B" nor "A". A
			// null CALCICMS also allows it, because "B".equals(null) is false.
			boolean podeRecalcularImpostos = !"B".equals(topVO.asString("CALCICMS")) && !"A".equals(topVO.asString("CALCICMS"));

			// A missing parameter becomes zero, which matches neither 1 nor 7, so only dynamic
			// pricing can then trigger recalculation.
			int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();

			boolean recalculaValores = ((tipTabPreco == 1) || (tipTabPreco == 7) || CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO));

			// This check comes before any item is touched, so the error leaves items unchanged.
			// When recalculation is off, an approved note can still change its seller.
			if ((recalculaValores) && (
					((ComercialUtils.ehNFE(cabVO)) && ("A".equals(cabVO.asString("STATUSNFE")))) || (
							(ComercialUtils.ehNFSE(cabVO)) && ("A".equals(cabVO.asString("STATUSNFSE")))))) {

				throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E07335",
						new Exception("NF-e/NFS-e com status APROVADA não pode ter o vendedor alterado quando o parâmetro TIPTABPRECOS for 'Região do Vendedor' ou 'Tipo de Negoc./Vendedor', ou quando houver cálculo de preço dinâmico.")));

			}

			// Items are loaded only when at least one of the two actions applies; otherwise only
			// the header step below runs.
			if ((recalculaValores) || (atualizarVendedorItem)) {

				Collection itensNota = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));

				for (Object inota : itensNota) {
					PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) inota;
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

					boolean atualizar = false;

					// Only items whose seller equals the header's old seller follow the change.
					// For example, with old header seller 5, an item with 5 gets the new code and
					// an item with 9 keeps 9. With no old VO, nothing is copied.
					if ((atualizarVendedorItem) && (oldCabVO != null) && (oldCabVO.asBigDecimalOrZero("CODVEND")
							.compareTo(itemNotaVO.asBigDecimalOrZero("CODVEND")) == 0)) {
						itemNotaVO.setProperty("CODVEND", cabVO.asBigDecimal("CODVEND"));
						atualizar = true;
					}

					if (recalculaValores) {
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.inicializaNota(cabVO, (BigDecimal) itemNotaVO.asBigDecimal("CODPROD"));
						// The item VO already carries the new CODVEND when it was copied above, so
						// the recalculation sees the updated seller.
						centralItemNota.recalcularValores("CODVEND", null, itemNotaVO, nuNota);
						atualizar = true;
					}
					// Items left unchanged by both steps are not written back.
					if (atualizar) {
						itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
					}

					// The ICMS helper is built and run once per item inside the loop, receiving
					// the header VO and entity and the old header for comparison.
					if (recalculaValores) {
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						impostosHelpper.referenciarNota(cabVO, cabEntity);
						impostosHelpper.setForcarRecalculo(podeRecalcularImpostos);
						impostosHelpper.recalculoICMS(cabVO, oldCabVO);
					}
				}
			}

			// Runs on every seller change, including when no item was loaded.
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
		}
	}
}
