/*
 * Blocks inserting a row that links a service to statuses unless the referenced service has its
 * status filter set. Before each insert, the row's CODPROD is used as the primary key to load a
 * Servico entity, and that entity's STATUSINCEXC must be "E" or "I".
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class RelacionamentoServicoStatusListener extends PersistenceEventAdapter {
    public RelacionamentoServicoStatusListener() {
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        BigDecimal codProd = (BigDecimal)vo.getProperty("CODPROD");
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO produtoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[]{codProd});
        String campoRelacionamento = (String)produtoVO.getProperty("STATUSINCEXC");
        // A null value, or any other value, fails both comparisons, so the insert is aborted with
        // an IllegalStateException.
        if (!"E".equals(campoRelacionamento) && !"I".equals(campoRelacionamento)) {
            throw new IllegalStateException("Selecione uma opção na aba \"Ordem de serviço\" no campo \"Filtro para status SubOS\" com opção igual a: \"Exceção\" ou \"Restrição\"");
        }
    }
}
