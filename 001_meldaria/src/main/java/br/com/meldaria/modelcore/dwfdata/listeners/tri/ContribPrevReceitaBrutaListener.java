/*
 * Before deletion, passes just the record's value object, with no JDBC wrapper or event code, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; exceptions it raises propagate from
 * beforeDelete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ContribPrevReceitaBrutaListener extends PersistenceEventAdapter {

  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO contribPrevRecBrutaVO = (DynamicVO) event.getVo();
    ValidadorDelecaoEvento.validarDelecaoTabelaPai(contribPrevRecBrutaVO);
  }
  
}
