/*
 * Hourly job that asks a prediction web service about this client's training for the current month
 * and, when the service answers with no content, sends new training requests for each prediction
 * type. A shared Singleton timestamp limits runs to one per hour. Each phase opens a JapeSession,
 * then a JDBC session, and closes both in a finally block, so the variables hnd and jdbc are
 * reused from phase to phase. A conflict answer resyncs the products instead of sending training.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.previsao.Prediction;
import br.com.meldaria.modelcore.labs.previsao.PredictionConnection;
import br.com.meldaria.modelcore.labs.previsao.PredictionUtils;
import br.com.meldaria.modelcore.labs.previsao.UpdateUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.JsonArray;

import java.net.ConnectException;
import java.util.Date;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PrevisaoGetDataJobBean extends br.com.meldaria.modelcore.util.BaseSPBean implements javax.ejb.SessionBean {
  private static final long serialVersionUID = 1L;

  protected javax.ejb.SessionContext ctx;

  /**
   * Skips the whole run unless 60*60*1000 = 3,600,000 ms have passed since the last recorded
   * start; the timestamp is stored before any work, so a run that fails still blocks the next
   * hour.
   */
  public void onSchedule() throws MGEModelException, Exception {
    long now = System.currentTimeMillis();
    long diff = now - Singleton.getInstance().t;

    if (diff < 60 * 60 * 1000) {
      return;
    }
    Singleton.getInstance().t = now;

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    String codparc = null;
    Date date = new Date(now);
    String formatedDate = null;
    PredictionConnection.HttpResponse response = null;
    try {
      // The month key is used in the service path and in the prediction counts, and it is also
      // passed to getLastDayFromPreviousMonth below.
      formatedDate = Prediction.FORMATTER_MONTH.format(date);
      SASComm.PatternInfo Parc = SASComm.getPatternInfo();
      if (Parc == null) {
        return;
      }

      codparc = Parc.getClientId();
      hnd = JapeSession.open();
      hnd.setCanTimeout(false);
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      // this method uses this session/connection to verify the existence of all previsoes tables
      if (!PredictionUtils.isTableExists(hnd)) {
        // not useful to continue because it's possible that the needed tables won't be created
        return;
      }
      // Check if there are ready predictions to get
      try {
        // With no executions recorded there is nothing to ask the service about; returning here
        // still runs the outer finally, which closes both sessions.
        Integer executionsCount = PredictionUtils.getExecutionsNumber(jdbc);
        if (executionsCount == 0) {
          return;
        }
        // Counts for the month are taken twice, with the flag false and then true, and both are
        // sent with the request as numProds and numProdsFixo.
        Integer numProds = PredictionUtils.getPredictionsNumber(jdbc, formatedDate, false);
        Integer numProdsFixo = PredictionUtils.getPredictionsNumber(jdbc, formatedDate, true);
        response = Prediction.doGetTrain(hnd, "train/" + codparc + "/" + formatedDate + "/", 1,
            numProds, numProdsFixo);
      } catch (ConnectException e) {
        e.printStackTrace();
      }

      // An ok or accepted answer ends the run; only a no-content answer leads to the training
      // phase below.
      if (response.isOk() || response.isAccepted()) {
        return;
      }

      if (response.isConflict()) {
        // Previsoes desincronizadas.
        // Zerar as previsoes e iniciar de novo
        System.out.println("Previsões desincronizadas com serviço na nuvem. Resincronizando...");
        Prediction.resyncProducts(codparc, formatedDate);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }

    // Runs after the first sessions are closed, so each training step below opens and closes its
    // own sessions.
    if (response != null && response.isNoContent()) {
      // requisicoes de treinamento separadas por tipo de previsao
      // step to run thru each prevision type
      for (String previsionType : Prediction.PREVISIONTYPES) {
        JsonArray productsToTrain = new JsonArray();

        try {
          hnd = JapeSession.open();
          hnd.setCanTimeout(false);
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
          jdbc = dwfEntityFacade.getJdbcWrapper();
          jdbc.openSession();

          productsToTrain = Prediction.getProductsToTrain(hnd, jdbc, previsionType);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          JapeSession.close(hnd);
          JdbcWrapper.closeSession(jdbc);
        }

        if (productsToTrain.size() == 0) {
          // continue because it is necessary to check all prediction types in cloud
          continue;
        }

        // TODO colocar como parametro.
        String dtInit = "2013-01-01";
        // The training window ends on the last day of the month before formatedDate, while its
        // start is fixed.
        String dtFim = PredictionUtils.getLastDayFromPreviousMonth(formatedDate);
        int maxProds = 230;
        com.google.gson.JsonArray bcbArray = new com.google.gson.JsonArray();

        try {
          hnd = JapeSession.open();
          hnd.setCanTimeout(false);
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
          jdbc = dwfEntityFacade.getJdbcWrapper();
          jdbc.openSession();

          // Runs before each postTrain call, once for each prediction type that has products, with
          // the database kind reported by isOracleDb.
          UpdateUtils.updateAll(jdbc, PredictionUtils.isOracleDb());
          try {
            // A ConnectException here is printed and the loop moves on to the next prediction
            // type; other exceptions reach the outer catch, which also only prints them.
            Prediction.postTrain(hnd, jdbc, codparc, previsionType, formatedDate, dtInit, dtFim, maxProds, productsToTrain,
              bcbArray, null);
          } catch (ConnectException e) {
            e.printStackTrace();
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          JapeSession.close(hnd);
          JdbcWrapper.closeSession(jdbc);
        }
      }
    }
  }
}
