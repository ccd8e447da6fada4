/*
 * Before a note header is updated, item prices are recalculated when any field named in the
 * parameter mgecom.lista.campos.afetam.preco.dinamico changes. This applies only to sales notes of
 * companies that use dynamic price calculation. A session flag is set first. Then every ItemNota
 * of the note goes through CentralItemNota with the reason CAMPO_PRECO_DINAMICO, and its updated
 * value object is written back to the entity.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.StringTokenizer;

public class AlteracaoCamposPreco extends RegraAdapter {

    /**
     * Session property key set to true before prices are recalculated. It is not removed here, so
     * it stays for the rest of the session.
     */
    public static String SESSIOKEY_IGNORA_NUTAB_NULL = "barramento.top.ignora.nutab.nula";

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        String paramListaCamposAfetamPreco = MGECoreParameter.getParameterAsString("mgecom.lista.campos.afetam.preco.dinamico");

        // An empty or missing parameter turns the rule off entirely.
        if (StringUtils.getEmptyAsNull(paramListaCamposAfetamPreco) != null) {

            DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

            boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

            if (ehVenda) {
                if (CalculoPrecoDinamico.isEmpresaUsaCalculoDinamico(cabVO.asBigDecimal("CODEMP"))) {
                    ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();

                    // The parameter holds comma-separated field names, and tokens that
                    // getEmptyAsNull maps to null are skipped.
                    StringTokenizer tokenizer = new StringTokenizer(paramListaCamposAfetamPreco, ",");

                    String value;

                    while (tokenizer.hasMoreTokens()) {
                        value = StringUtils.getEmptyAsNull(tokenizer.nextToken());

                        if (value == null)
                            continue;

                        if (modifingFields.isModifing(value)) {
                            JapeSession.putProperty(SESSIOKEY_IGNORA_NUTAB_NULL, true);
                            recalcularPrecos(ctx, "CAMPO_PRECO_DINAMICO");
                            // Returns after the first modified field, so prices are recalculated
                            // once even when several listed fields changed.
                            return;
                        }
                    }
                }
            }
        }
    }

    private void recalcularPrecos(ContextoRegra ctx, String field) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Items are found by the NUNOTA of the new header values.
        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

        DynamicVO itemNotaVO;
        CentralItemNota centralItemNota;
        for (PersistentLocalEntity itemNotaEntity : itensNota) {
            itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

            // Each item gets a new CentralItemNota, initialised with the header and that item's
            // product.
            centralItemNota = new CentralItemNota();
            centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));

            centralItemNota.recalcularValores(field, null, itemNotaVO, itemNotaVO.asBigDecimal("NUNOTA"));
            // Storing the value object back on the entity applies the recalculated values to the
            // item.
            itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
        }
    }
}
