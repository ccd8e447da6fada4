/*
 * Rejects saving an external-account link detail row when both the manual external account
 * CTACTBEXT and the imported one CTACTBEXTIMP are filled. Inserts always run the check. Updates
 * run it only when at least one of those two fields is being changed, so edits to other columns
 * are not re-validated.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class VinculoContaExternaDetalhesListener extends PersistenceEventAdapter {
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vinculoCtaExternaDetalhesVO = (DynamicVO)event.getVo();
        this.validaContasExternas(vinculoCtaExternaDetalhesVO);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vinculoCtaExternaDetalhesVO = (DynamicVO)event.getVo();
        ModifingFields modFields = event.getModifingFields();
        if (modFields.isModifingAny("CTACTBEXT,CTACTBEXTIMP")) {
            this.validaContasExternas(vinculoCtaExternaDetalhesVO);
        }

    }

    private void validaContasExternas(DynamicVO vinculoCtaExternaDetalhesVO) throws Exception {
        // Either field alone, or neither, passes; only both set together raises CORE_E03399.
        if (StringUtils.isNotEmpty(vinculoCtaExternaDetalhesVO.asString("CTACTBEXT")) && StringUtils.isNotEmpty(vinculoCtaExternaDetalhesVO.asString("CTACTBEXTIMP"))) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03399", new Exception("Não é possível configurar os dois campos ao mesmo tempo: 'Conta contábil externa manual' e 'Conta contábil externa importada'. Escolha um e tente novamente."));
        }
    }
}
