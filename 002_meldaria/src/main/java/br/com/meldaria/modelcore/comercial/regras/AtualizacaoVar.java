/*
 * Before an item update, works out how much the negotiated quantity changed. It passes that
 * difference and the old quantity to CentralItemNota so the billed amount on TGFVAR follows it;
 * notes whose header has TIPMOV F are skipped.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

/**
 * Responsável por atualizar o faturado na TGFVAR conforme a alteração da
 * quantidade negociada do item.
 *
 */
public class AtualizacaoVar extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO oldItemVO = ctx.getPrePersistEntityState().getOldVO();

        DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
        if (!"F".equals(cabVO.asString("TIPMOV"))) {
            //não atualizar se a nota for de TIPMOV 'F'
            CentralItemNota cItemNota = new CentralItemNota();
            // The difference is old minus new: lowering QTDNEG from 10 to 7 gives 3, and raising
            // it from 10 to 12 gives -2.
            double qtdAlt = BigDecimalUtil.subtractDouble(oldItemVO.asDouble("QTDNEG"), itemVO.asDouble("QTDNEG"));
            cItemNota.atualizarVar(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), qtdAlt, oldItemVO.asDouble("QTDNEG"));

        }
    }

}
