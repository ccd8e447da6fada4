/*
 * Validates inventory headers before they are written. Updates are refused once the stored row has
 * DTFINAL set. After that, inserts and updates both require a company when the type is 'I' or the
 * wms.obriga.emp.inventario parameter is on, and both stamp CODUSURESP with the logged-in user.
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

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validarAlteracao(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // Reads the old values, so a finalized inventory cannot be edited even by an update that
        // clears DTFINAL. This check runs before the company rules.
        validarFinalizado(event);
        validarAlteracao(event);
    }

    private void validarAlteracao(PersistenceEvent event) throws Exception {
        DynamicVO inventarioVO = (DynamicVO) event.getVo();
        if (inventarioVO.asBigDecimal("CODEMP") == null) {
            // Type 'I' needs a company regardless of the parameter; other types need one only when
            // the parameter is on.
            if ("I".equals(inventarioVO.asString("TIPO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03420", new Exception("Deve-se informar a empresa para inventários de implantação."));
            } else if (MGECoreParameter.getParameterAsBoolean("wms.obriga.emp.inventario")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03419", new Exception("Deve-se informar o campo empresa, pois o mesmo é obrigatório."));
            }
        }
        // The responsible user is overwritten on every insert and update with the current session
        // user, replacing whatever the incoming row carried.
        BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
        inventarioVO.setProperty("CODUSURESP", codUsu);
    }

    private void validarFinalizado(PersistenceEvent event) throws Exception {
        DynamicVO inventarioVO = (DynamicVO) event.getOldVO();
        if (inventarioVO.asTimestamp("DTFINAL") != null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03420", new Exception("Não é possível alterar inventário finalizado."));
    }
}
