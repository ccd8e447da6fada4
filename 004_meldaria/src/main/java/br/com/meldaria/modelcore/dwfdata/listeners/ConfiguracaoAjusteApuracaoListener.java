/*
 * Rejects inconsistent combinations of adjustment-configuration flags before a record is inserted
 * or updated. Both hooks pass the event's value object to one validation routine. That routine
 * reads four string fields, treats null as empty, and throws a registered error at the first
 * broken rule, which stops the save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class ConfiguracaoAjusteApuracaoListener extends PersistenceEventAdapter {

    public ConfiguracaoAjusteApuracaoListener() {
    }

    @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO ajusteVO = (DynamicVO) event.getVo();

        valida(ajusteVO);
    }

    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO ajusteVO = (DynamicVO) event.getVo();
        valida(ajusteVO);
    }


    /**
     * The origin-info rule applies to every record, and the other two rules apply only when
     * INSAJUSPOR is "R". Example: with INSAJUSPOR "R" and ORIGEMAJUSTE "F", the save fails with
     * CORE_E06618 before UTILIZADOCRELOUTRAREF is looked at.
     */
    private void valida(DynamicVO ajusteVO) throws Exception {
        String inserirAjustePor = StringUtils.getNullAsEmpty(ajusteVO.asString("INSAJUSPOR"));
        String origemAjuste = StringUtils.getNullAsEmpty(ajusteVO.asString("ORIGEMAJUSTE"));
        String utilizaDocRelOutraRef = StringUtils.getNullAsEmpty(ajusteVO.asString("UTILIZADOCRELOUTRAREF"));
        String enviarInformacaoOrigem = StringUtils.getNullAsEmpty(ajusteVO.asString("ENVINFORIG"));

        //Validar se o campo "Enviar Informação Origem" só pode ser marcado em conjunto com a opção de "Utiliza doc. relacionado de outra referência"
        if("S".equals(enviarInformacaoOrigem) && !"S".equals(utilizaDocRelOutraRef))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06616", new Exception(
                "Opção 'Envio Informação Origem:' igual a 'Sim' só pode ser utilizada com opção 'Utiliza doc. relacionado de outra referência:' igual a 'Sim' "));

        // Any other value, including empty, returns here and skips the financial-origin and
        // other-reference rules.
        if (!"R".equals(inserirAjustePor))
            return;

        if ("F".equals(origemAjuste))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06618", new Exception(
                "Inserir Ajuste Por 'Referência' não pode ser marcado em conjunto com a origem igual a 'Financeiro'"));

        if ("S".equals(utilizaDocRelOutraRef))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06617", new Exception(
                "Inserir Ajuste Por 'Referência' não pode ser marcado em conjunto com 'Utiliza doc. relacionado de outra referência:' igual a 'Sim'"));
    }
}
