/*
 * Recalculates kit prices for the items of a note when its header is updated in a way that can
 * affect values, then retotals the note. beforeUpdate decides whether the change counts, using the
 * modified fields and the two kit mode flags. recalcularPrecosKit loads the note's items and finds
 * each item's parent kit product. For each item that has one, it runs either the independent-kit
 * pair of calculations or the cost recalculation. Totalization through ImpostosHelpper runs once,
 * after all items, and only if the note has items.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SuporteKitCabecalhoNota extends RegraAdapter
{
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception
    {
        PrePersistEntityState cabState = ctx.getPrePersistEntityState();
        boolean isTotalizarNota = false;
        // Fields whose change alone never triggers recalculation. Matching is exact and
        // case-sensitive, so editing only OBSERVACAO and a field such as AD_X leaves prices alone,
        // while any other modified field name triggers the recalculation.
        List<String> camposSemRecalculo = Arrays.asList(
                ("NUMNOTA,SERIENOTA,OBSERVACAO,DTENTSAI,DTFATUR,DTNEG,CODCENCUS,CODNAT,CODPROJ," +
                 "CODVEND,CODPARCTRANSP,QTDVOL,VOLUME,STATUSCTE,STATUSNFE,DTPREVENT,DTALTER")
                        .split(","));

        // Stops at the first qualifying field, since one is enough; an update with no modified
        // fields never recalculates.
        for (String modField : cabState.getModifingFields().keySet())
        {
            if (!modField.startsWith("AD_") && !camposSemRecalculo.contains(modField))
            {
                isTotalizarNota = true;
                break;
            }
        }

        if (isTotalizarNota
                && (SuporteKitHelper.habilitaSuporteKit() || KitIndependenteHelper.isKitIndependente()))
        {
            recalcularPrecosKit(ctx);
        }
    }

    private void recalcularPrecosKit(ContextoRegra ctx)
            throws Exception
    {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // This parameter only picks which helper looks up the parent product; whether the
        // independent calculations run is decided separately by isKitIndependente below.
        boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

        for (PersistentLocalEntity itemNotaEntity : itensNota)
        {
            DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
            SuporteKit suporteKit = new SuporteKit();
            DynamicVO itemKitVO = paramConfKitInd ? KitIndependenteHelper.buscaProdutoPai(itemNotaVO)
                                                  : SuporteKitHelper.buscaProdutoPai(itemNotaVO);
            
            // Items with no parent kit product are skipped, but they still make the item list
            // non-empty, which is what triggers totalization.
            if (itemKitVO != null)
            {
                if (KitIndependenteHelper.isKitIndependente())
                {
                    // The new header VO is placed in the session before the calculations, and
                    // calcularCompParaKit runs before ratearKitParaComp.
                    JapeSession.putProperty("alteracao.campos.preco.cabvo", cabVO);
                    suporteKit.calcularCompParaKit(itemKitVO);
                    suporteKit.ratearKitParaComp(itemKitVO);
                }
                else
                {
                    suporteKit.recalcularPrecoCustoMp(itemKitVO);
                }
            }
        }
        if(!itensNota.isEmpty()){
          ImpostosHelpper.ParamTotalizarNota t = new ImpostosHelpper.ParamTotalizarNota(cabVO.asBigDecimal("NUNOTA"));
          ImpostosHelpper ih = new ImpostosHelpper();
          // The helper must reference the header VO and entity before totalizarNota runs for this
          // NUNOTA.
          ih.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());
          ih.totalizarNota(t);
        }
    }
}
