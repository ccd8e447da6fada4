/*
 * Checks a new recipient of a questionnaire plan before insert. It reads the instance name for
 * NUINSTANCIA through the core facade and the plan's FORMADEAPLICAR for NUPLA through the DWF
 * facade. When the plan applies by e-mail, only instances named by a key of
 * EnvioQuestionarioUtil.mapDescricaoInstanciaTipoPesquisa are accepted; other application modes
 * allow any instance.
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

import java.util.Set;

public class DestinatarioPlanejamentoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO novoEnvioQuestVO = (DynamicVO) event.getVo();
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		InstanciaVO instVO = (InstanciaVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", new Object[] {novoEnvioQuestVO.asBigDecimal("NUINSTANCIA")}, InstanciaVO.class);
		String nomeInstancia = instVO.getNome();
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO planejamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Planejamento", novoEnvioQuestVO.asBigDecimal("NUPLA"));
		String formaAplicar = planejamentoVO.asString("FORMADEAPLICAR");
		
		Set<String> instancias = EnvioQuestionarioUtil.mapDescricaoInstanciaTipoPesquisa.keySet();
		
		// The instance name must equal a map key exactly, since Set.contains compares with equals.
		if (formaAplicar.equals(EnvioQuestionarioUtil.EMAIL) && !instancias.contains(nomeInstancia)) {
			PersistenceException.throwMe(new PersistenceException("Instância inválida. Incluir somente: parceiro, prospect, contato, contato de prospect, funcionário, usuário ou candidato."));
		}
	}
}
