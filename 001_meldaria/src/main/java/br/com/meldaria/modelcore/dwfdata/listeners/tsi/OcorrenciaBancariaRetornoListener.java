/*
 * On both insert and update, enforces that CODOCOREMESSA and ATUALIZACAOREMESSA are either both
 * filled or both empty. The error message names the field that was given and the one that is
 * missing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class OcorrenciaBancariaRetornoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validacoes(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validacoes(event);
    }

    /**
     * Os dois campos de remessa devem ser preenchidos ou deixados vazios ao mesmo tempo
     */
    private void validacoes(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // Null becomes an empty string, so a missing value and an empty value are treated alike.
        String codOcoRemessa = StringUtils.getNullAsEmpty(vo.asString("CODOCOREMESSA"));
        String atualizaoRemessa = StringUtils.getNullAsEmpty(vo.asString("ATUALIZACAOREMESSA"));

        // This is an exclusive-or on emptiness: a code with no update value fails, while both
        // empty or both set pass.
        if ((codOcoRemessa.isEmpty() && !atualizaoRemessa.isEmpty()) || (!codOcoRemessa.isEmpty() && atualizaoRemessa.isEmpty())) {
            // The two labels are always opposite, so campoPreenc names the filled field and
            // campoVazio the empty one.
            String campoPreenc = codOcoRemessa.isEmpty() ? "Atualização Ocorrência Remessa" : "Cód. Ocorrência Remessa";
            String campoVazio = !codOcoRemessa.isEmpty() ? "Atualização Ocorrência Remessa" : "Cód. Ocorrência Remessa";
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00355", new Exception(String.format("Quando o campo <b>%s</b> é informado, o campo <b>%s</b> também deve ser informado", campoPreenc, campoVazio)));
        }
    }
}
