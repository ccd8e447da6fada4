/*
 * Refuses to insert a link from a service to a motive unless the Servico row for its CODPROD has
 * MOTIVOINCEXC set to "E" or "I".
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class RelacionamentoServicoMotivoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		BigDecimal codProd = (BigDecimal) ((DynamicVO) event.getVo()).getProperty("CODPROD");

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();		
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codProd });

		String campoRelacionamento = (String) produtoVO.getProperty("MOTIVOINCEXC");
		
		// Any other value, null included, throws, so the service must be set up before motives can
		// be linked to it.
		if(!"E".equals(campoRelacionamento) && !"I".equals(campoRelacionamento))
			throw new IllegalStateException("Selecione uma opção na aba \"Ordem de serviço\" no campo \"Filtro para motivos SubOS\" com opção igual a: \"Exceção\" ou \"Restrição\"");
		
	}
	
}
