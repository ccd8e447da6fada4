/*
 * Scheduled job that runs one data consolidation: the job's uid is the consolidation code, and the
 * ConsolidadorDados row is processed only when ATIVO is S. Progress is registered in the shared
 * InfoConsolidacao registry before processing and removed after success. Failures are recorded
 * there with putError and printed to standard output.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConsolidadorDadosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ConsolidadorDadosScheduleAction implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		JapeSession.SessionHandle hnd = null; 
		// Parsed before the try, so a non-numeric uid leaves onTime as a NumberFormatException
		// without being recorded.
		int codConsolidacao = Integer.valueOf(scheduledActionContext.getJobMetadata().getUid());
		try {
			hnd = JapeSession.open();
			// Processing a consolidation is not cut short by a session timeout.
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO consolidacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConsolidadorDados", codConsolidacao);
			
			if("S".equals(consolidacaoVO.asString("ATIVO"))){
				ConsolidadorDadosHelper.InfoConsolidacao.getinstance().putConfig(codConsolidacao, new ConsolidadorDadosHelper.InfoExecucaoConsolidacao(consolidacaoVO));
				ConsolidadorDadosHelper consolidadorDadosHelper = new ConsolidadorDadosHelper(consolidacaoVO);
				consolidadorDadosHelper.processConsolidacao();
				ConsolidadorDadosHelper.InfoConsolidacao.getinstance().removeConfig(codConsolidacao);
			}
		} catch (Exception e) {
			ConsolidadorDadosHelper.InfoConsolidacao.getinstance().putError(codConsolidacao, e);
			
			System.out.println(String.format("%s (CODCONSOLIDACAO %s) %s", ConsolidadorDadosScheduleAction.class.getName(), codConsolidacao, e.getMessage()));
			e.printStackTrace();
		}finally {
			JapeSession.close(hnd);
		}
		
	}
    
}
