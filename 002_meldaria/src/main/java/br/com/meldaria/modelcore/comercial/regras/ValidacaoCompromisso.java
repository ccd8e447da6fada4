/*
 * Before a header update, and only when Metas reports an approval level, sends the new header of
 * matching notes to Metas.validarCompromisso.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

public class ValidacaoCompromisso extends RegraAdapter
{
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception
    {
        if (!Metas.temNivAprov()) return;

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        // Matches TIPMOV 'J', or a pending note whose operation type has TIPATUALFIN 'P' and
        // ATUALFIN -1.
        if ("J".equals(cabVO.asString("TIPMOV"))
            || (("S".equals(cabVO.asString("PENDENTE")))
                && ("P".equals(cabVO.asString("TipoOperacao.TIPATUALFIN")))
                && (cabVO.asInt("TipoOperacao.ATUALFIN") == -1)))
        {
            new Metas().validarCompromisso(cabVO);
        }
    }
}
