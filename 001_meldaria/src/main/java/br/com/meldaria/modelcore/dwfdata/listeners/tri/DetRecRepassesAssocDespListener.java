/*
 * Before a record is deleted, passes its value object, the event's JDBC wrapper and the code
 * "R2040" to ValidadorDelecaoEvento.validarDelecaoTabelaFilha; any exception it throws propagates
 * out of beforeDelete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetRecRepassesAssocDespListener extends PersistenceEventAdapter {
  
  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO detRecRepassesAssocDespVO = (DynamicVO) event.getVo();
    ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(), detRecRepassesAssocDespVO, "R2040");
  }
  
}
