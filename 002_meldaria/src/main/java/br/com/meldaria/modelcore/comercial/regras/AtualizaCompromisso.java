/*
 * Runs after a note header or item is inserted or updated. When approval levels are registered, it
 * finds the header and asks Metas to update the salespeople's commitment if the header and its
 * operation type qualify.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

/**
 * Responsável por atualizar o compromisso dos vendedores em lançamentos que
 * disparam o financeiro e/ou são pendentes. Já verifica se tem níveis de
 * aprovação cadastrado.
 *
 */
public class AtualizaCompromisso extends RegraAdapter {

    @Override
    public void afterInsert(ContextoRegra ctx) throws Exception {
        atualizaCompromisso(ctx);
    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        atualizaCompromisso(ctx);
    }

    private void atualizaCompromisso(ContextoRegra ctx) throws Exception {
        if (Metas.temNivAprov()) {

            DynamicVO cabVO = null;

            // An item event carries the header only as a CabecalhoNota reference, so the header is
            // read through it; any other entity is taken as the header itself.
            if ("ItemNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
                cabVO = ctx.getPrePersistEntityState().getNewVO().asDymamicVO("CabecalhoNota");
            } else {
                cabVO = ctx.getPrePersistEntityState().getNewVO();
            }

            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

            // Updates when TIPMOV is J, or when the note is pending (PENDENTE = S) with
            // TIPATUALFIN P and ATUALFIN -1; any other combination leaves the commitment
            // untouched.
            if (
                ("J".equals(topVO.asString("TIPMOV")))
                ||
                (("S".equals(cabVO.asString("PENDENTE"))) && "P".equals(topVO.asString("TIPATUALFIN")) && (topVO.asInt("ATUALFIN") == -1))
            ) {
                new Metas().atualizarCompromisso(cabVO);
            }

        }
    }
}
