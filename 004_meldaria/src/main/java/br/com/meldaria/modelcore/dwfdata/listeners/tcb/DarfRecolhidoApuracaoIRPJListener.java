/*
 * Before each insert or update, sets VLRTOT to the sum of VLRPRINCIPAL, VLRMULTA and VLRJUROS,
 * with any null read as zero, so the stored total always matches the three parts being saved.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DarfRecolhidoApuracaoIRPJListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        atualizarTabela((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        atualizarTabela((DynamicVO) event.getVo());
    }

    private void atualizarTabela(DynamicVO vo) throws Exception {
        vo.setProperty("VLRTOT", vo.asBigDecimalOrZero("VLRPRINCIPAL").add(vo.asBigDecimalOrZero("VLRMULTA")).add(vo.asBigDecimalOrZero("VLRJUROS")));
    }

}
