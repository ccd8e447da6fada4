/*
 * Runs as a scheduled action inside a Jape session that is marked as unable to time out. It
 * registers a generated authentication for user "SUP", then asks BoletoRapidoHelper to invalidate
 * boletos and to run the statement reconciliation job, in that order. Any failure is wrapped in a
 * registered IllegalStateException and rethrown, and the session is closed in every case.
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

public class AtualizadorStatusBoletoScheduleAction implements ScheduledAction {

	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            registrarAuthenticationInfo();
			BoletoRapidoHelper.invalidarBoletos();
			BoletoRapidoHelper.conciliarExtratoJob();
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E00320", new IllegalStateException());
			// Attaching the caught exception as the cause keeps its stack trace behind the
			// registered error code.
			error.initCause(e);
			throw error;
		} finally {
			JapeSession.close(hnd);
		}	
	}

	private void registrarAuthenticationInfo() {
		StringBuffer authID = new StringBuffer();
		// The ID joins current millis, zero and this object's hash code, e.g. "123:0:45"; only
		// that string's hash code reaches AuthenticationInfo.
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(hashCode());
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();
		// Publishes the authentication and its user ID under the keys authInfo and usuario_logado
		// of the session context.
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}

}
