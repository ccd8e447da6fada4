/*
 * Blocks saving a row whose CODISE is "7" or "0" when its DTMOV falls on or after the cutoff built
 * by TimeUtils.buildData. The check runs on every insert, but on update only when CODISE is among
 * the changed fields, so editing DTMOV alone never triggers it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.util.Arrays;
import java.util.List;

public class InstituicaoResponsavelECDListener extends PersistenceEventAdapter {
	
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO instResponsavelVO = (DynamicVO) event.getVo();
        validarSituacaoEspecial(instResponsavelVO);
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO instResponsavelVO = (DynamicVO) event.getVo();
        ModifingFields fields = event.getModifingFields();
        if (fields.isModifing("CODISE")){
            validarSituacaoEspecial(instResponsavelVO);
        }
    }
    
    private void validarSituacaoEspecial(DynamicVO instResponsavelVO) throws Exception {
        // The match is on the string form of CODISE, so only these exact texts are caught.
        List<String> codISE=Arrays.asList(new String[]{"7","0"});
        // compareOnlyDates ignores the time of day, so a DTMOV on the cutoff day itself is already
        // rejected.
        if (codISE.contains(instResponsavelVO.asString("CODISE")) && (TimeUtils.compareOnlyDates(instResponsavelVO.asTimestamp("DTMOV"), TimeUtils.buildData(1, 0, 2017)) >= 0)){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04984", new Exception(I18nServerSideBundle.getString("sitEspecInvalida", InstituicaoResponsavelECDListener.class)));
        }
    }
    
}
