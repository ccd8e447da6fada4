/*
 * Sets a session flag before each find on this CRUD service, so TipoOperacaoFinderListener leaves
 * the query without user restrictions.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class TipoOperacaoCrudListener extends CRUDServiceListenerAdapter {
  @Override
  public void beforeFind(FinderWrapper finder) throws Exception {
    JapeSessionContext.putProperty("finder.tela.TiposOperacao", "true");
  }
}
