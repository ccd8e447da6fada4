/*
 * Runs when an invoice header is updated with a changed NUFOP. The ImpostosHelpper loaded with the
 * new header recalculates ICMS, using the old header for comparison. Then, for companies whose
 * financial settings have CONSIDBENEF, on sale NF-e notes, each item gets its benefit filled by
 * CACHelper and is written back.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Regra chamada sempre que a finalidade da operação for alterada.<p/>
 *
 * */
public class AlteracaoFinalidadeOperacao extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // Only updates whose modified fields include NUFOP trigger the recalculation; any other
        // header update passes through untouched.
        if (ctx.getPrePersistEntityState().getModifingFields().containsKey("NUFOP")){
            validarAlteracoes(ctx, false);
        }
	}

	/**
	 * <p>Recalcula os impostos da nota e preenche o benefício dos itens.</p>
	 */
	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		impostosHelper.carregarNota(cabVO);
		
		boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));
		// Recalculation happens when the note is released ("L") or when the TOP's CALCICMS is
		// anything but "G". It is forced only for non-coupon notes whose CALCICMS is not "B". For
		// example, status "A" with CALCICMS "G" skips it entirely.
		if ("L".equals(cabVO.asString("STATUSNOTA")) || !"G".equals(topVO.asString("CALCICMS"))) {
			if (!isCupomFiscal && !"B".equals(topVO.asString("CALCICMS"))) {
				impostosHelper.setForcarRecalculo(true);
			}
			impostosHelper.recalculoICMS(cabVO, oldCabVO);
		}
		
		// empVO can be null when the company has no financial record, which skips the benefit
		// step; all three conditions must hold.
		if (empVO != null && empVO.asBoolean("CONSIDBENEF") && ComercialUtils.ehVenda(topVO.asString("TIPMOV")) && ComercialUtils.ehNFE(cabVO)) {
			Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			if (!itens.isEmpty()) {				
				for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {					
					PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
					DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
					
					CACHelper.preencheBeneficioItem(dwfEntityFacade,itemVO,cabVO);
					// Setting the modified VO back on the entity is what persists the benefit
					// filled into itemVO.
					itemEntity.setValueObject((EntityVO) itemVO);
				}
			}
		}
	}
}
