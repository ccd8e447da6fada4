/*
 * Keeps CFOP rows consistent: before an insert or update it fills a default group, and before a
 * delete it removes the linked TermoAcordoApuracao rows. Insert reuses the update logic, so both
 * paths apply the same rule.
 */
package br.com.meldaria.modelcore.comercial.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class ClassificacaoFiscalOperacaoListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    beforeUpdate(event);
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO cfopVO = (DynamicVO) event.getVo();
    BigDecimal codCfo = null;

    // A CODCFO that cannot be read as a number is turned into an IllegalArgumentException with a
    // user-facing message.
    try {
      codCfo = cfopVO.asBigDecimal("CODCFO");
    } catch (Exception e) {
      throw new IllegalArgumentException("É necessário informar um valor numérico para o campo \"Código\"");
    }

    if (cfopVO.asBigDecimal("GRUPOCFO") == null) {
      // The group is the first digit followed by "00": CODCFO 5102 gives GRUPOCFO 500. A group
      // already set is kept.
      cfopVO.setProperty("GRUPOCFO", new BigDecimal(codCfo.toString().substring(0, 1) + "00"));
    }
  }

  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO cfopVO = (DynamicVO) event.getVo();
    BigDecimal codCfo = cfopVO.asBigDecimal("CODCFO");

    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    // The dependent rows are removed while the CFOP row still exists.
    dwfEntityFacade.removeByCriteria(
        new FinderWrapper("TermoAcordoApuracao", "this.CODCFO = ? ", new Object[] { codCfo }));
  }
}
