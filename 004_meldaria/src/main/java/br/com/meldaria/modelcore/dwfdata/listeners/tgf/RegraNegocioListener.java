/*
 * Keeps the ASDXFev rule authorization in step with the business-rule records. An insert calls is
 * for the record's NURNG. A delete, or an update that changes EXPRESSAO, TIPOEXPRESSAO or CONFIG,
 * calls not for it. Each of these events is logged under the [CB-RNG] tag.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ACHelper;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import org.cranberry.project.ASDXFev;

public class RegraNegocioListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO rngVO = (DynamicVO) event.getVo();
        BigDecimal nuRng = rngVO.asBigDecimal("NURNG");
        String tipo = rngVO.asString("TIPOEXPRESSAO");

        // A non-empty TIPOEXPRESSAO other than STP is copied into an empty EXPRESSAO. For example,
        // type X with no expression stores X as the expression, while type STP leaves EXPRESSAO
        // empty.
        if (!"STP".equals(tipo) && StringUtils.isNotEmpty(tipo) && StringUtils.isEmpty(rngVO.asString("EXPRESSAO"))) {
            rngVO.setProperty("EXPRESSAO", tipo);
        }

        ASDXFev auth = getASDXFev(event.getJdbcWrapper());
        // NURNG must already be set at this point, because its toString is taken without a null
        // check.
        auth.is(nuRng.toString());

        log(rngVO, "beforeInsert");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        ModifingFields mf = event.getModifingFields();
        // Updates to any other columns keep the authorization and write no log.
        if (mf.isModifingAny("EXPRESSAO,TIPOEXPRESSAO,CONFIG")) {
            revogateAuthorization(event, false);
            log((DynamicVO) event.getVo(), "beforeUpdate");
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        revogateAuthorization(event, true);
        log((DynamicVO) event.getVo(), "beforeDelete");
    }
    private void revogateAuthorization(PersistenceEvent event, boolean removeID) throws Exception {

        BigDecimal nuRng = ((DynamicVO) event.getVo()).asBigDecimal("NURNG");

        ASDXFev auth = getASDXFev(event.getJdbcWrapper());
        // removeID is true only when called from beforeDelete; updates pass false.
        auth.not(nuRng.toString(), removeID);
    }

    private ASDXFev getASDXFev(JdbcWrapper jdbc){
        return ASDXFev.get(ASDXFev.TYPE.rule, jdbc.buildScriptDomain());
    }

    private void log(DynamicVO rngVO, String metodo) {

        BigDecimal nuRng = rngVO.asBigDecimal("NURNG");
        ACHelper.log("[CB-RNG]", metodo, nuRng);
    }
}
