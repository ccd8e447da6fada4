/*
 * Before a record is deleted, hands only its value object to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; any exception thrown there propagates out of
 * beforeDelete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ComProducaoProdutorRuralListener extends PersistenceEventAdapter {

  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO comProdProdutorRuralVO = (DynamicVO) event.getVo();
    ValidadorDelecaoEvento.validarDelecaoTabelaPai(comProdProdutorRuralVO);
  }
  
}
