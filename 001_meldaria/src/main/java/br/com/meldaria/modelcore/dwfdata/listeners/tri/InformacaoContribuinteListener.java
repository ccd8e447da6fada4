/*
 * Before a record is deleted, hands only its value object to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai, with no JDBC wrapper or code; any exception
 * thrown propagates out of beforeDelete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class InformacaoContribuinteListener extends PersistenceEventAdapter {
  
  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO infContribuinteVO = (DynamicVO) event.getVo();
    ValidadorDelecaoEvento.validarDelecaoTabelaPai(infContribuinteVO);
  }
  
}
