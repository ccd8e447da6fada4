/*
 * Before a contingency note record is inserted, requires its header (CabecalhoNota found by
 * NUNOTA) to have STATUSNOTA L. It then copies a contingency number from the session into
 * NUCONTING when the session holds one.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

public class NotaContingenciaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
        if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01213", new Exception("A nota deve estar confirmada."));
        }

        String numeroContingenciaStr = JapeSession.getPropertyAsString("ManutencaoContingencia.numeroContingencia");
        // An empty or absent session value leaves NUCONTING as the caller set it; otherwise the
        // string is converted with BigDecimalUtil.valueOf.
        if (!StringUtils.isEmpty(numeroContingenciaStr)) {
            vo.setProperty("NUCONTING", BigDecimalUtil.valueOf(numeroContingenciaStr));
        }
    }

}
