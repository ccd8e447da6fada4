/*
 * On each trigger it opens a session that cannot time out and installs a generated authentication
 * identity. It then sets the "br.com.meldaria.conciliacao.pix" session property while
 * PixComVencimentoHelper.atualizaCobrancasConcluidas runs. The property is reset to false and the
 * session closed in finally. Exceptions are only printed, so the scheduler sees every run as
 * completed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;

import java.math.BigDecimal;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ConsultaRecebimentoPixScheduleAction implements ScheduledAction {
	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			this.registrarAuthenticationInfo();

			JapeSession.putProperty("br.com.meldaria.conciliacao.pix", true);

			PixComVencimentoHelper.atualizaCobrancasConcluidas();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.putProperty("br.com.meldaria.conciliacao.pix", false);

			JapeSession.close(hnd);
		}
	}

	private void registrarAuthenticationInfo() {
		// The session id is the hash of the text "millis:0:instanceHash", wrapped as an Integer.
		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':')
				.append(this.hashCode());
		// The identity is made current and also stored in the session properties, so code reading
		// either source during the run finds the same user.
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO,
				Integer.valueOf(authID.toString().hashCode()));
		auth.makeCurrent();

		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}
}
