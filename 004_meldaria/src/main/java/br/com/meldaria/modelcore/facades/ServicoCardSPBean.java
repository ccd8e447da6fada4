/*
 * Serves three contract queries with the same steps. It opens a JDBC session from the DWF entity
 * facade and a JapeSession, reads named values from the params object of the JSON request, and
 * passes them to a ContratosServicoCardHelper built on that JDBC wrapper. The helper's result
 * becomes the JSON response. Any failure goes to MGEModelException.throwMe, and both sessions are
 * closed in finally whether or not the call succeeded.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ContratosServicoCardHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class ServicoCardSPBean extends BaseSPBean implements SessionBean {

	public void getContratosVencer(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The helper is built on this wrapper, so its session must be open before the helper
			// runs, and it stays open until the finally block.
			jdbc.openSession();	
			hnd = JapeSession.open();
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			// empresas is read as a single string and passed unchanged to the helper.
			String empresas   = JsonUtils.getString(params, "empresas");
			BigDecimal diasAlerta = JsonUtils.getBigDecimal(params, "diasAlerta");
			
			ContratosServicoCardHelper helper = new ContratosServicoCardHelper(jdbc);
			ctx.setJsonResponse(helper.getContratosVencer(empresas, diasAlerta));
		}  catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the JapeSession before the JDBC session. Both calls run even when opening
			// failed and a variable is still null.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}	
		
	}
	
	public void getInadimplenciaContratos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();	
			hnd = JapeSession.open();
			
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			String empresas   = JsonUtils.getString(params, "empresas");
			// prazoCarencia is read with the OrZero variant of the reader, unlike recDesp here and
			// diasAlerta above.
			BigDecimal prazoCarencia = JsonUtils.getBigDecimalOrZero(params, "prazoCarencia");
			BigDecimal recDesp    = JsonUtils.getBigDecimal(params, "recDesp");
			
			ContratosServicoCardHelper helper = new ContratosServicoCardHelper(jdbc);
			ctx.setJsonResponse(helper.getInadimplenciaContratos(empresas, prazoCarencia, recDesp));
		}  catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}	
	}
	
	public void getContratosReajustar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();	
			hnd = JapeSession.open();
			
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			String empresas   = JsonUtils.getString(params, "empresas");
			
			ContratosServicoCardHelper helper = new ContratosServicoCardHelper(jdbc);
			ctx.setJsonResponse(helper.getContratosReajustar(empresas));
		}  catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}	
	}
}
