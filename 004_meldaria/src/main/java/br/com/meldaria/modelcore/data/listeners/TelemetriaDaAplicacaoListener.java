/*
 * Mirrors the application telemetry row into TelemetryCacheManager after each insert, update and
 * delete, and then rebuilds the telemetry JSON from the cached values.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;

public class TelemetriaDaAplicacaoListener extends PersistenceEventAdapter {

  public static class ConnectionException extends IllegalStateException {
    private static final long serialVersionUID = -558462512233358119L;
    public ConnectionException(String s) {
      super(s);
    }
  }

  @Override
  public void afterDelete(PersistenceEvent event) throws Exception {
    setFieldsValuesCache(event, true);
  }

  @Override
  public void afterInsert(PersistenceEvent event) throws Exception {
    setFieldsValuesCache(event, false);
  }

  @Override
  public void afterUpdate(PersistenceEvent event) throws Exception {
    setFieldsValuesCache(event, false);
  }

  /**
   * delete is unboxed below, so it must not be null; the callers pass true or false literals.
   */
  private void setFieldsValuesCache(PersistenceEvent event, Boolean delete) throws Exception {
    TelemetryCacheManager instnace = TelemetryCacheManager.getSingleton();
    DynamicVO vo = (DynamicVO) event.getVo();
    // Each of the five monitor fields is cached under its own column name through
    // returnFieldValue, chaining on each call's result. POPULATEDTABLE becomes N after a delete
    // and S otherwise. setTelemetryJson runs last, after all six values are set.
    instnace.setHashMapValues("MONITORCPU", instnace.returnFieldValue(vo, "MONITORCPU"))
        .setHashMapValues("MONITORMEMORY", instnace.returnFieldValue(vo, "MONITORMEMORY"))
        .setHashMapValues("MONITORGC", instnace.returnFieldValue(vo, "MONITORGC"))
        .setHashMapValues("MONITORLIVETHREADS", instnace.returnFieldValue(vo, "MONITORLIVETHREADS"))
        .setHashMapValues("LONGOPSATIVE", instnace.returnFieldValue(vo, "LONGOPSATIVE"))
        .setHashMapValues("POPULATEDTABLE", ((boolean) delete) ? "N" : "S").setTelemetryJson();

  }
}
