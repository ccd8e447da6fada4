/*
 * Guards Q100 rows in the rural producer book. Update and delete are refused once a row is
 * reconciled. Inserted and updated rows are marked as manually entered unless they arrive carrying
 * a PROCESSADO property.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class LivroCDProdutorRuralRQ100Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO livroCDProdutorRuralRQ100VO = (DynamicVO) event.getVo();
        ajustarRegistroQ100(livroCDProdutorRuralRQ100VO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // Runs before ajustarRegistroQ100, so a reconciled row is rejected before any field is
        // changed.
        validarQ100Conciliado(event);

        DynamicVO livroCDProdutorRuralRQ100VO = (DynamicVO) event.getVo();
        ajustarRegistroQ100(livroCDProdutorRuralRQ100VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        validarQ100Conciliado(event);
    }

    private void validarQ100Conciliado(PersistenceEvent event) throws Exception {
        DynamicVO livroCDProdutorRuralRQ100VO = (DynamicVO) event.getVo();
        if (livroCDProdutorRuralRQ100VO.asBoolean("CONCILIADO")) {
            // Raised as a registered error with code CORE_E06757, which aborts the pending update
            // or delete.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06757", new Exception("Registro Q100 conciliado não pode ser alterado"));
        }
    }

    /**
     * Leaves DIGITADO alone when it is already 'S' or when the VO contains PROCESSADO, even if
     * that property is null, so rows written by processing keep their flag.
     */
    private void ajustarRegistroQ100(DynamicVO livroCDProdutorRuralRQ100VO) {

        if (!"S".equals(livroCDProdutorRuralRQ100VO.asString("DIGITADO")) && !livroCDProdutorRuralRQ100VO.containsProperty("PROCESSADO")) {
            livroCDProdutorRuralRQ100VO.setProperty("DIGITADO", "S");
        }
    }

}
