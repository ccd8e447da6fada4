/*
 * Before insert, loads the Perfil named by the row's CODTIPPARC and rejects the row with
 * CORE_E01882 unless that profile is analytic.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class GradeProdutoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        
        DynamicVO itemVO = (DynamicVO) event.getVo();
        
        BigDecimal codTipParc = itemVO.asBigDecimal("CODTIPPARC");
        DynamicVO perfilVO = JapeFactory.dao("Perfil").findByPK(new Object[] { codTipParc });
        
        // Only the ANALITICO flag of the loaded profile decides; when it is false, the exception
        // stops the insert.
        boolean isPerfilAnalitico = perfilVO.asBoolean("ANALITICO");
        
        if (!isPerfilAnalitico) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01882", new MGEModelException("Não é permitido vincular um perfil sintético. Favor informar um perfil analítico."));
        }
    }
}
