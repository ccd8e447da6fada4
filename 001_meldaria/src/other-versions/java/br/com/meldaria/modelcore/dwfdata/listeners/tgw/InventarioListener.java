/*
 * Checks inventory rows before insert and update, and stamps them with the logged-in user as the
 * responsible user.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class InventarioListener extends PersistenceEventAdapter {
    public InventarioListener() {
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        this.validarAlteracao(event);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        this.validarAlteracao(event);
    }

    private void validarAlteracao(PersistenceEvent event) throws Exception {
        DynamicVO inventarioVO = (DynamicVO)event.getVo();
        // A missing CODEMP is rejected for TIPO "I", and for any type when the parameter
        // wms.obriga.emp.inventario is true. Otherwise it is accepted.
        if (inventarioVO.asBigDecimal("CODEMP") == null) {
            if ("I".equals(inventarioVO.asString("TIPO"))) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03420", new Exception("Deve-se informar a empresa para inventários de implantação."));
            }

            if (MGECoreParameter.getParameterAsBoolean("wms.obriga.emp.inventario")) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03419", new Exception("Deve-se informar o campo empresa, pois o mesmo é obrigatório."));
            }
        }

        // CODUSURESP is overwritten on every insert and update with the session's logged-in user,
        // replacing any value the caller sent.
        BigDecimal codUsu = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
        inventarioVO.setProperty("CODUSURESP", codUsu);
    }
}
