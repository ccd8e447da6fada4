/*
 * Scheduled job that opens one JapeSession, installs a synthetic authentication identity, and then
 * calls BoletoRapidoHelper to invalidate boletos and then to reconcile the statement, in that
 * order. Any exception is wrapped in a registered IllegalStateException, with the original set as
 * its cause, and rethrown. The session is closed in every case.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AtualizadorStatusBoletoScheduleAction implements ScheduledAction
{	
    
    public void onTime(ScheduledActionContext ctx)
    {
    	JapeSession.SessionHandle hnd = null;
    	try
    	{
    	    hnd = JapeSession.open();
	    	// Runs before both helper calls, so the identity is already in the session context
	    	// when they start.
	    	registrarAuthenticationInfo();
	    	BoletoRapidoHelper.invalidarBoletos();
	    	BoletoRapidoHelper.conciliarExtrato();
    	}
    	catch (Exception e)
    	{
    		IllegalStateException error = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E00320", new IllegalStateException());
    		error.initCause(e);
    		throw error;
    	}
    	finally
    	{
    		JapeSession.close(hnd);
    	}
    }
    
    private void registrarAuthenticationInfo()
	{
		StringBuffer authID = new StringBuffer();
    	// Builds T:0:H, where T is the current milliseconds and H this object's hash. Only the
    	// string's hashCode is passed on, as the fourth constructor argument below.
    	authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(this.hashCode());

		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(authID.toString().hashCode()));
		auth.makeCurrent();
		// The same auth object is both made current and stored under authInfo, and its user id is
		// stored under usuario_logado.
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}
}
