/*
 * Keeps the SnkFlightRecorder configuration cache in step with config rows. Each insert, update
 * and delete event hands the VO to configChanged and then prints the configs by id. The delete
 * flag passed along is true only after a delete.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;

import org.apache.log4j.Logger;

public class LongOpsConfigListener extends PersistenceEventAdapter{
  static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.data.listeners.LongOpsConfigListener");

  boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetria.log", "false"));

  public static class ConnectionException extends IllegalStateException {
    private static final long serialVersionUID = -558462512233358119L;
    public ConnectionException(String s) {
      super(s);
    }
  }

  @Override
  public void afterDelete(PersistenceEvent event) throws Exception {
    // After a delete the cache is updated first, and then the recorded samples for the removed
    // CODCFG are discarded.
    setCacheValues(event, true);
    deleteConfig(event);
  }

  @Override
  public void afterInsert(PersistenceEvent event) throws Exception {
    setCacheValues(event, false);
  }

  @Override
  public void afterUpdate(PersistenceEvent event) throws Exception {
    setCacheValues(event, false);
  }

  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    // The flag is false here, so the recorder is told true only once the row is gone.
    setCacheValues(event, false);
  }
  private void setCacheValues(PersistenceEvent event, Boolean delete) throws Exception {
    SnkFlightRecorder.getSingleton().configChanged((DynamicVO) event.getVo(), delete);
    SnkFlightRecorder.printConfigsByID(delete);
  }

  private void deleteConfig(PersistenceEvent event) throws Exception {
    DynamicVO vo = (DynamicVO) event.getVo();
    // A null VO skips the sample removal.
    if (vo != null)
      SnkFlightRecorder.getSingleton().removeSamplesOfConfig(vo.asBigDecimal("CODCFG"));
  }

}
