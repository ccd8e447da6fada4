/*
 * Scheduled cleanup that deletes old rows from bank remittance history, bank return logs and
 * return history, and product checkout records. onTime opens a low-priority JapeSession, installs
 * a system authentication and opens a JDBC session. It then runs up to four DELETE statements,
 * each gated by a retention parameter above zero and by a stored preference. Each statement has
 * its own try block, so a failure is printed and the next statement still runs; no error leaves
 * the method.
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
	
	/**
	 * Configuration keys read by isLimparHistoricoRemessa and isLimparHistoricoRetorno.
	 */
	private final static String PREFERENCIAS_LIMPEZA_REMESSA = "br.com.meldaria.mgefin.agendador.geracao.remessa.bancaria.Historico.Remessa.Preferencia";
	
	private final static String PREFERENCIAS_LIMPEZA_RETORNO = "br.com.meldaria.mgefin.agendador.processamento.retorno.bancario.Historico.Retorno.Preferencia";

	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper   jdbc = null;
		
		try {
			hnd = JapeSession.open();
			// Low priority, with timeout turned off, so that a long cleanup is not cut short by
			// the session timeout.
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			// Makes a system authentication current and stores it in JapeSessionContext before any
			// entity or SQL work starts.
			registrarAuthenticationInfo();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = null;
			
			/*
			 * Limpa logs do historico de remessa bancaria
			 */
			BigDecimal periodoArmazenagemLogRem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("mgefin.periodo.para.manter.log.historico.geracao.remessa"));

			/*
			 * Limpa logs do historico de retorno bancario 
			 */
			BigDecimal periodoArmazenagemLogRet = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("mgefin.periodo.para.manter.log.historico.geracao.retorno"));

			try {
				// A missing parameter becomes zero through getValueOrZero, and zero or a negative
				// value skips the delete; intValue drops any fraction, so 0.5 also skips it.
				if (periodoArmazenagemLogRem.intValue() > 0 && isLimparHistoricoRemessa()) {
					sql = new NativeSql(jdbc);
					// The retention value is subtracted from dbDate(), and rows with DHGERACAO at
					// or before that cutoff are removed.
					sql.appendSql("DELETE FROM TGFHRE WHERE DHGERACAO <= (dbDate() - :PERMANTHISTREM)");
					sql.setNamedParameter("PERMANTHISTREM", periodoArmazenagemLogRem);
					sql.executeUpdate();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				NativeSql.releaseResources(sql);
			}

			try {
				if (periodoArmazenagemLogRet.intValue() > 0 && isLimparHistoricoRetorno()) {
					sql = new NativeSql(jdbc);
					sql.appendSql("DELETE FROM TSIOBCLOG");
					sql.appendSql(" WHERE");
					// Deletes TSIOBCLOG rows linked through NUOBCLOG to TGFHRT rows older than the
					// cutoff. It has to run before the TGFHRT delete below, because once those
					// rows are gone the link can no longer be found.
					sql.appendSql("    EXISTS(SELECT 1 FROM TGFHRT R WHERE R.DHPROC <= (dbDate() - :PERMANTHISTRET) AND R.NUOBCLOG = TSIOBCLOG.NUOBCLOG)");
					sql.setNamedParameter("PERMANTHISTRET", periodoArmazenagemLogRet);
					sql.executeUpdate();	
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				NativeSql.releaseResources(sql);
			}
			
			try {
				if (periodoArmazenagemLogRet.intValue() > 0 && isLimparHistoricoRetorno()) {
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
			
			/*
			 * Limpa histórico de checkout de produtos
			 */
			BigDecimal periodoArmazenagemCheckout = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("mgecom.periodo.para.manter.checkout.produtos"));
			
			try {
				// This delete uses the checkout retention parameter, but it is gated by the
				// return-history preference.
				if (periodoArmazenagemCheckout.intValue() > 0 && isLimparHistoricoRetorno()) {
					sql = new NativeSql(jdbc);
					sql.appendSql("DELETE FROM TGFCKC ");
					sql.appendSql("WHERE ");
					// A checkout header is removed when none of its TGFCKI items changed after the
					// cutoff, and this includes headers that have no items at all.
					sql.appendSql("   NOT EXISTS(SELECT 1 FROM TGFCKI I WHERE I.NUCKC = TGFCKC.NUCKC AND I.DHALTER > (dbDate() - :PERMANTCHECKOUT)) ");
					sql.setNamedParameter("PERMANTCHECKOUT", periodoArmazenagemCheckout);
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
			// The JDBC session is closed before the JapeSession that provided the facade.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Retorna se o limpador de histórico de remessa bancária deve ou não executar
	 */
	private boolean isLimparHistoricoRemessa() throws Exception {
		// With no stored configuration, the cleanup runs; with one, it runs only when
		// manterAutoHistRecente equals "S", and any other value disables it.
		Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, PREFERENCIAS_LIMPEZA_REMESSA);
		if (config != null) {
			return "S".equals(XMLUtils.getAttributeAsString(config, "manterAutoHistRecente"));
		} else {
			return true; // manter padrão
		}
	}
	
	/**
	 * Retorna se o limpador de histórico de retorno bancário deve ou não executar
	 */
	private boolean isLimparHistoricoRetorno() throws Exception {
		// Same rule as isLimparHistoricoRemessa, applied to the return-history preference key.
		Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, PREFERENCIAS_LIMPEZA_RETORNO);
		if (config != null) {
			return "S".equals(XMLUtils.getAttributeAsString(config, "manterAutoHistRecente"));
		} else {
			return true; // manter padrão
		}
	}

	private void registrarAuthenticationInfo() {
		
		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':')
	    .append(this.hashCode());
		
		// The integer ID is the string hash of the current time, zero and this object's hashCode
		// joined by colons, so it differs between runs; the user is SUP with zero IDs.
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();
		JapeSessionContext.putProperty("authInfo", auth);
		// Both the AuthenticationInfo and its user ID are published, so session code can read
		// either one.
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
		
	}
}
