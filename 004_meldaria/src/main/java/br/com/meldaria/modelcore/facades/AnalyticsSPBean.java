/*
 * Exposes dashboard, dashboard-permission and data-source-model operations as service entry
 * points, each taking a ServiceContext, passing its JSON request body (where one is read) to a
 * freshly built AnalyticsService and writing the returned JsonObject back as the JSON response.
 * Two setups are used: dashboard reads and writes borrow a JdbcWrapper from the DWF facade alone,
 * while removal, permissions and data-source models first open a JapeSession and pass the core
 * facade into the service alongside its wrapper. Every method releases its wrapper in a finally
 * block, and the session-based ones then close the session handle. Failures are handed to
 * MGEModelException.throwMe, and no state is kept between calls.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.analytics.service.AnalyticsService;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

/**
 * Declares no fields of its own, so each call builds its own wrapper and service and concurrent
 * requests share nothing here.
 */
public class AnalyticsSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Loads a single dashboard described by the request body through loadDashboard.
	 */
	public void getDashboard(ServiceContext ctx) throws MGEModelException {
		// Starts as null so the finally block can always reference it; if getDWFFacade throws,
		// closeSession is called with null.
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc).loadDashboard(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and on failure, so the wrapper obtained above is released whichever
			// way the try block exits.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Unlike the other dashboard reads, takes nothing from the request body and lists every
	 * dashboard via getAllDashboard.
	 */
	public void getDashboards(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JsonObject result = new AnalyticsService(jdbc).getAllDashboard();

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Applies the changes in the request body through updateDashboard, using the DWF wrapper only.
	 */
	public void updateDashboard(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc).updateDashboard(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Renames the dashboard identified in the request body; same DWF-only setup as the other
	 * dashboard edits.
	 */
	public void renameDashboard(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc).renameDashboard(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Removal needs the core facade as well as JDBC, so a JapeSession is opened first and the
	 * facade is passed into the service's two-argument constructor.
	 */
	public void removeDashboard(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			// Opened before the facade and wrapper are obtained and closed after the wrapper in
			// finally, so the facade work runs inside this session.
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc, entityFacade).removeDashboard(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			// This is the only method that passes the exception to the inherited
			// throwExceptionRollingBack before MGEModelException.throwMe.
			throwExceptionRollingBack(e);
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			// Closed last, in the reverse order of opening: the wrapper is released first, then
			// the session handle.
			JapeSession.close(hnd);
		}

	}

	/**
	 * Creates a dashboard from the request body via createDashboard, using the DWF wrapper only.
	 */
	public void insertDashboard(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc).createDashboard(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Recomputes dashboard data from the parameters in the request body through processData.
	 */
	public void refreshData(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc).processData(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Reloads filter values for the request through loadFilter; same DWF-only setup as
	 * refreshData.
	 */
	public void refreshFilters(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc).loadFilter(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Takes no request body; returns the internal parameters gathered by
	 * AnalyticsService.getParamsInternal.
	 */
	public void getParamsInternal(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JsonObject result = new AnalyticsService(jdbc).getParamsInternal();

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Grants a dashboard permission described by the request body; uses a JapeSession and the core
	 * facade, like the other permission calls.
	 */
	public void insertDashboardPermission(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			// Opened before the core facade is fetched and closed after the wrapper in finally.
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject result = new AnalyticsService(jdbc, entityFacade).createDashboardPermission(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Revokes the permission described in the request body through removeDashboardPermission.
	 */
	public void deleteDashboardPermission(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).removeDashboardPermission(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Lists the permissions matching the request body via getAllDashboardPermission, within a
	 * JapeSession.
	 */
	public void getDashboardPermission(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).getAllDashboardPermission(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Creates a data-source model from the request body; the four model operations that follow
	 * share this session-plus-core-facade setup.
	 */
	public void createFonteDadosModelo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).createFonteDadosModelo(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Deletes the data-source model identified in the request body.
	 */
	public void deleteFonteDadosModelo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).deleteFonteDadosModelo(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Updates a data-source model with the fields in the request body.
	 */
	public void updateFonteDadosModelo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).updateFonteDadosModelo(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Lists data-source models, passing the request body on to findAllFonteDadosModelo.
	 */
	public void findAllFonteDadosModelo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).findAllFonteDadosModelo(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Fetches one data-source model by the identifier carried in the request body.
	 */
	public void findByIdFonteDadosModelo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new AnalyticsService(jdbc, entityFacade).findByIdFonteDadosModelo(requestBody);

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
}
