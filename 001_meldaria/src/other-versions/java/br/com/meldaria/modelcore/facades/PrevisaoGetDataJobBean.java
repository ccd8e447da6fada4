/*
 * Scheduled job that keeps remote prediction training in step with local data. onSchedule first
 * asks the train endpoint about the current month: an OK or Accepted reply ends the run, a
 * Conflict triggers a product resync, and only a No Content reply leads to a new training upload.
 * For that upload it loops over each prediction type. It gathers the products to train in one
 * session and posts them in a second, and each session is closed in its own finally. Errors are
 * printed and the loop moves on to the next type.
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

public class PrevisaoGetDataJobBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext ctx;

	public void onSchedule() throws MGEModelException, Exception {

		// Waits one minute (1000 ms × 60 × 1) before doing any work.
		Thread.sleep(1000 * 60 * 1);

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		String codparc = null;
		Date date = new Date(System.currentTimeMillis());
		String formatedDate = null;
		PredictionConnection.HttpResponse response = null;

		try {

			// The month string from FORMATTER_MONTH keys the counts and the train path, and later
			// the resync and the upload's end date.
			formatedDate = Prediction.FORMATTER_MONTH.format(date);
			codparc = SASComm.getPatternInfo().getClientId();

			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// The job ends when the prediction table is missing or no executions are recorded.
			// These early returns still pass through the finally block, so the session and wrapper
			// are closed.
			if(!PredictionUtils.isTableExists(hnd))
				return;

			try {
				if(PredictionUtils.getExecutionsNumber(jdbc) == 0)
					return;

				Integer numProds = PredictionUtils.getPredictionsNumber(jdbc, formatedDate, false);
				Integer numProdsFixo = PredictionUtils.getPredictionsNumber(jdbc, formatedDate, true);
				
				response = Prediction.doGetTrain(hnd, "train/" + codparc + "/" + formatedDate + "/", 1, numProds, numProdsFixo);
			} catch (ConnectException e) {
				e.printStackTrace();
			}

			if(response.isOk())
				return;

			if(response.isAccepted())
				return;

			// The log text marks a conflict as local predictions out of step with the remote
			// service; the resync uses the same client id and month.
			if(response.isConflict()) {
				System.out.println("Previsões desincronizadas com serviço na nuvem. Resincronizando...");
				Prediction.resyncProducts(codparc, formatedDate);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

		// The upload starts only after the first session is closed, and only when the train
		// request answered No Content.
		if(response != null && response.isNoContent()) {
			for(String previsionType : Prediction.PREVISIONTYPES) {
				
				/* Obtém dados dos produtos */
				JsonArray productsToTrain = new JsonArray();
				// Each step opens a fresh session. If the fetch fails, productsToTrain stays empty
				// and the size check below skips this type.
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
				
				if(productsToTrain.size() == 0)
					continue;

				/* Obtém dados da nota fiscal do produto */

				String dtInit = "2013-01-01";
				// The training window runs from the fixed dtInit to the last day of the month
				// before formatedDate.
				String dtFim = PredictionUtils.getLastDayFromPreviousMonth(formatedDate);
				// maxProds (230) and an empty bcbArray are passed to postTrain together with the
				// products.
				int maxProds = 230;

				JsonArray bcbArray = new JsonArray();

				/* Posta dados */

				try {

					hnd = JapeSession.open();
					hnd.setCanTimeout(false);
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					// updateAll runs before each post, with a flag saying whether the database is
					// Oracle, so it runs once for every prediction type that has products.
					UpdateUtils.updateAll(jdbc, PredictionUtils.isOracleDb());

					try {
						Prediction.postTrain(hnd, jdbc, codparc, previsionType, formatedDate, dtInit, dtFim, maxProds, productsToTrain, bcbArray, null);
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
