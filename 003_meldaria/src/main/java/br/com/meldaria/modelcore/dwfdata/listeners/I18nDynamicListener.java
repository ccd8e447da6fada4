/*
 * Keeps the I18nManager description cache in step with writes to the translation entity. Every
 * insert, update and delete is followed by invalidating the cache entry for the row's CHAVE and
 * LOCALE. Before insert or update, LOCALE is upper-cased, so stored and cached keys use the same
 * form.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

public class I18nDynamicListener extends PersistenceEventAdapter {

  private void invalidateCache(DynamicVO vo) throws Exception  {
    I18nManager.getInstance().invalidateDescricao(vo.asString("CHAVE"), vo.asString("LOCALE") );
  }
  
  @Override
  public void afterDelete(PersistenceEvent event) throws Exception {
    invalidateCache((DynamicVO) event.getVo());
  }

  @Override
  public void afterInsert(PersistenceEvent event) throws Exception {
    invalidateCache((DynamicVO) event.getVo());
  }

  @Override
  public void afterUpdate(PersistenceEvent event) throws Exception {
    invalidateCache((DynamicVO) event.getVo());
  }

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO vo = (DynamicVO) event.getVo();
    // getNullAsEmpty lets a null LOCALE be upper-cased without a NullPointerException.
    vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO vo = (DynamicVO) event.getVo();
    // Normalises LOCALE only when it is part of the change, so untouched rows keep their stored
    // value.
    if (event.getModifingFields().isModifing("LOCALE")) {
      vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
    }
  }
}
