/*
 * Blocks inserting a questionnaire recipient when its planning is applied by e-mail and the
 * recipient's instance is not one of the names allowed for that mode. It reads the instance by
 * NUINSTANCIA through the core facade, and the planning by NUPLA through the DWF facade. It then
 * checks the instance name against the keys of
 * EnvioQuestionarioUtil.mapDescricaoInstanciaTipoPesquisa. Plannings with any other FORMADEAPLICAR
 * pass without the instance check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EnvioQuestionarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Set;

public class DestinatarioPlanejamentoListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO novoEnvioQuestVO = (DynamicVO) event.getVo();
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
        // The instance name, not its number, is what gets matched against the allowed keys below.
        InstanciaVO instVO = (InstanciaVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", new Object[]{novoEnvioQuestVO.asBigDecimal("NUINSTANCIA")}, br.com.meldaria.modelcore.data.vo.InstanciaVO.class);
        String nomeInstancia = instVO.getNome();

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO planejamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Planejamento", novoEnvioQuestVO.asBigDecimal("NUPLA"));
        String formaAplicar = planejamentoVO.asString("FORMADEAPLICAR");

        // Only the map's keys matter here, as the set of instance names accepted for e-mail.
        Set<String> instancias = EnvioQuestionarioUtil.mapDescricaoInstanciaTipoPesquisa.keySet();

        // Both conditions must hold to reject. For example, FORMADEAPLICAR equal to EMAIL and a
        // name missing from the keys registers CORE_E01764 and aborts the insert.
        if (formaAplicar.equals(EnvioQuestionarioUtil.EMAIL) && !instancias.contains(nomeInstancia)) {
            PersistenceException.throwMe(
                    (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01764", new PersistenceException("Instância '" + nomeInstancia
                            + "' não pode ser usado com 'Forma de aplicar: E-mail'.\nSão permitidos: parceiro, prospect, contato, contato de prospect, funcionário, usuário ou candidato.")));
        }
    }

}
