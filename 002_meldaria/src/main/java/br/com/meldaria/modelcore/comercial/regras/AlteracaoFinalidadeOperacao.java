/*
 * When an update changes a note header's NUFOP, the tax helper is loaded with the header and ICMS
 * is recalculated when the status and TOP settings call for it. Each item of the note then has its
 * benefit data filled again and is written back to its entity.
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

public class AlteracaoFinalidadeOperacao extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {

        // Only a change to NUFOP triggers the work; other header updates return at once.
        if (!ctx.getPrePersistEntityState().getModifingFields().containsKey("NUFOP")) {
            return;
        }
        validarAlteracoes(ctx, false);
    }

    private void validarAlteracoes(ContextoRegra ctx, boolean inserindo)
            throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();

        ImpostosHelpper impostosHelper = new ImpostosHelpper();
        // The helper is loaded with this header before recalculoICMS runs on it.
        impostosHelper.carregarNota(cabVO);

        boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));

        // ICMS is recalculated for a header with STATUSNOTA "L" or a TOP whose CALCICMS is not
        // "G". The recalculation is forced unless the note accompanies a fiscal coupon or CALCICMS
        // is "B".
        if ("L".equals(cabVO.asString("STATUSNOTA")) || !"G".equals(topVO.asString("CALCICMS"))) {
            if (!isCupomFiscal && !"B".equals(topVO.asString("CALCICMS"))) {
                impostosHelper.setForcarRecalculo(true);
            }
            impostosHelper.recalculoICMS(cabVO, oldCabVO);
        }

        cabVO.asString("TIPMOV");

        // Items are fetched by NUNOTA, and each one is written back after its benefit data is
        // filled.
        Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                "ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}
        ));

        if (!itens.isEmpty()) {
            Iterator<?> iterator = itens.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                CACHelper.preencheBeneficioItem(dwfEntityFacade, itemVO, cabVO);
                itemEntity.setValueObject((EntityVO) itemVO);
            }
        }
    }
}
