/*
 * Scheduled job that deletes aged banking history rows in two groups, each gated by a
 * retention-period parameter and an XML preference. It opens a low-priority Jape session that
 * cannot time out, registers an authentication context, opens a JDBC session from the DWF facade,
 * then runs up to three deletes in separate try blocks, so one failing delete does not stop the
 * rest. The retorno gate guards both the TSIOBCLOG delete and the later TGFHRT delete, and the
 * logs must go first because their EXISTS join needs the TGFHRT rows that are removed next.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;

public class LimpadorHistoricoScheduledAction implements ScheduledAction {
	private static final String PREFERENCIAS_LIMPEZA_REMESSA = "br.com.meldaria.mgefin.agendador.geracao.remessa.bancaria.Historico.Remessa.Preferencia";
	private static final String PREFERENCIAS_LIMPEZA_RETORNO = "br.com.meldaria.mgefin.agendador.processamento.retorno.bancario.Historico.Retorno.Preferencia";

	public void onTime(ScheduledActionContext ctx) {
		// Declared before the try so the outer finally block can reach whatever was opened.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			// Turning off the timeout keeps a long-running delete from being cut off.
			hnd.setCanTimeout(false);
			// This runs before any database work, so the session context already holds a user and
			// authentication info for the queries below.
			this.registrarAuthenticationInfo();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The JDBC session must be open before any NativeSql is built on jdbc.
			jdbc.openSession();
			// The three blocks below reuse this variable, and each block's finally releases what
			// it holds.
			NativeSql sql = null;
			// getValueOrZero turns a missing parameter into zero, which the greater-than-zero
			// checks below treat as no cleanup; a non-BigDecimal value fails the cast and lands in
			// the outer catch.
			BigDecimal periodoArmazenagemLogRem = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.historico.geracao.remessa"));
			BigDecimal periodoArmazenagemLogRet = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.historico.geracao.retorno"));
			try {
				// Short-circuit order skips the preference read when the period is zero; intValue
				// truncates, so 0.5 counts as zero while a real 30 binds unchanged and deletes
				// rows with DHGERACAO at or before the database date minus 30.
				if (periodoArmazenagemLogRem.intValue() > 0 && this.isLimparHistoricoRemessa()) {
					sql = new NativeSql(jdbc);
					sql.appendSql("DELETE FROM TGFHRE WHERE DHGERACAO <= (dbDate() - :PERMANTHISTREM)");
					sql.setNamedParameter("PERMANTHISTREM", periodoArmazenagemLogRem);
					sql.executeUpdate();
				}
			} catch (Exception ex) {
				// The error is swallowed here so the retorno deletes still run.
				ex.printStackTrace();
			} finally {
				NativeSql.releaseResources(sql);
			}
			try {
				// The same period and preference gate is evaluated again before the TGFHRT delete,
				// so the preference is read twice.
				if (periodoArmazenagemLogRet.intValue() > 0 && this.isLimparHistoricoRetorno()) {
					sql = new NativeSql(jdbc);
					// This removes log rows whose NUOBCLOG matches a TGFHRT row older than the
					// retention period.
					sql.appendSql("DELETE FROM TSIOBCLOG L");
					sql.appendSql(" WHERE");
					sql.appendSql("    EXISTS(SELECT 1 FROM TGFHRT R WHERE R.DHPROC <= (dbDate() - :PERMANTHISTRET) AND R.NUOBCLOG = L.NUOBCLOG)");
					sql.setNamedParameter("PERMANTHISTRET", periodoArmazenagemLogRet);
					sql.executeUpdate();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				NativeSql.releaseResources(sql);
			}
			try {
				// This runs after the log delete, because removing TGFHRT first would leave the
				// EXISTS join above with no rows to match.
				if (periodoArmazenagemLogRet.intValue() > 0 && this.isLimparHistoricoRetorno()) {
					sql = new NativeSql(jdbc);
					sql.appendSql("DELETE FROM TGFHRT WHERE DHPROC <= (dbDate() - :PERMANTHISTRET)");
					sql.setNamedParameter("PERMANTHISTRET", periodoArmazenagemLogRet);
					sql.executeUpdate();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing happens in reverse of the opening order: the JDBC session first, then the
			// Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the XML preference stored for code zero. When none exists it returns true, which means
	 * clean up; otherwise it returns true only when manterAutoHistRecente is exactly "S", so "N"
	 * or an absent attribute gives false.
	 */
	private boolean isLimparHistoricoRemessa() throws Exception {
		Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.mgefin.agendador.geracao.remessa.bancaria.Historico.Remessa.Preferencia");
		if (config != null) {
			return "S".equals(XMLUtils.getAttributeAsString(config, "manterAutoHistRecente"));
		}
		return true;
	}

	/**
	 * Same rule as isLimparHistoricoRemessa, applied to the retorno preference key.
	 */
	private boolean isLimparHistoricoRetorno() throws Exception {
		Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.mgefin.agendador.processamento.retorno.bancario.Historico.Retorno.Preferencia");
		if (config != null) {
			return "S".equals(XMLUtils.getAttributeAsString(config, "manterAutoHistRecente"));
		}
		return true;
	}

	/**
	 * Builds an id string from the current millis, zero and this object's hashCode, then hashes it
	 * into a session Integer that may be negative. It creates AuthenticationInfo for "SUP" with
	 * zero for both BigDecimal arguments, makes it current, and stores it and its user id in
	 * JapeSessionContext.
	 */
	private void registrarAuthenticationInfo() {
		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(this.hashCode());
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}
}
