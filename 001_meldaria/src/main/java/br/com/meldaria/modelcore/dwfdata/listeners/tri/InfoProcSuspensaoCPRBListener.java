/*
 * Before deletion, passes the record's value object, the event's JDBC wrapper and the code "R2060"
 * to ValidadorDelecaoEvento.validarDelecaoTabelaFilha; exceptions it raises propagate from
 * beforeDelete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class InfoProcSuspensaoCPRBListener extends PersistenceEventAdapter {
  
  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO infoProcSuspCPRBVO = (DynamicVO) event.getVo();
    ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(), infoProcSuspCPRBVO, "R2060");
  }
  
}
