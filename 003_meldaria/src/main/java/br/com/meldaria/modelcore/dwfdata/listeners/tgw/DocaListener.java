/*
 * Validates dock records only while the session property cadastroDoca is true; otherwise inserts
 * and updates pass unchecked. On both inserts and updates, BALCAO may be S only when TIPDOCA is S.
 * On updates, TIPDOCA and CODEND are also locked against any change.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DocaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        if (ehTelaCadastroDoca()) {
            DynamicVO vo = (DynamicVO) event.getVo();
            validaTipoDoca(vo);

        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        if (ehTelaCadastroDoca()) {
            DynamicVO vo = (DynamicVO) event.getVo();
            validaTipoDoca(vo);

            // The BALCAO rule runs first, so an update that changes TIPDOCA away from S while
            // BALCAO stays S reports the BALCAO error rather than the locked-field error.
            if (event.getModifingFields().isModifing("TIPDOCA")) {
                throw new Exception("O campo 'Tipo doca' não pode ser alterado.");
            }

            if (event.getModifingFields().isModifing("CODEND")) {
                throw new Exception("O campo 'Endereço' não pode ser alterado.");
            }
        }
    }

    private void validaTipoDoca(DynamicVO vo) throws Exception {
        if (!"S".equals(vo.asString("TIPDOCA"))) {
            if ("S".equals(vo.asString("BALCAO"))) {
                throw new Exception("A opção de balcão só pode ser configurada para o tipo de doca 'Saída'.");
            }
        }
    }

    private boolean ehTelaCadastroDoca() {
        // A missing property falls back to false, which skips every check.
        return JapeSession.getPropertyAsBoolean("cadastroDoca", Boolean.FALSE);
    }

}
