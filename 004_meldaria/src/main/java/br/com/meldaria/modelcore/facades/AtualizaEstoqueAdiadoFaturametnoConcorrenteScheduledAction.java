/*
 * Scheduled action that works through a batch of deferred stock updates: it reads up to 500
 * pending TGFFAE rows and hands each one to the shared
 * AdiarAtualizacaoEstoqueFaturametnoConcorrente instance. Each run opens a low-priority Jape
 * session that cannot time out, registers a SUP authentication as the current user, and then opens
 * JDBC. Both sessions are closed in finally, and exceptions are only printed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AdiarAtualizacaoEstoqueFaturametnoConcorrente;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AtualizaEstoqueAdiadoFaturametnoConcorrenteScheduledAction implements ScheduledAction {

	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			AdiarAtualizacaoEstoqueFaturametnoConcorrente atualEstFat = AdiarAtualizacaoEstoqueFaturametnoConcorrente.getInstance();
			// With no instance available, the run returns before any session is opened.
			if (atualEstFat == null) {
				return;
			}
			
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			// Registered before any query, so the stock updates below run with this authentication
			// current in the session.
			registrarAuthenticationInfo();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();			
			jdbc.openSession();

			NativeSql queFila = null;
			ResultSet rs = null;
			
			try {
				queFila = new NativeSql(jdbc);
				
				// dialeto 0: Oracle (ROWNUM); demais: SQL Server (TOP)
				if (jdbc.getDialect() == 0) {
					// Both branches select the 500 oldest STATUS 'P' rows, ordered by DHINCLUSAO
					// and then SEQUENCIA. The Oracle form sorts in a subquery so that ROWNUM
					// applies after the sort.
					queFila.appendSql("SElECT NUNOTA, SEQUENCIA, QTDNEG, QTDATENDIDA FROM (SELECT * FROM TGFFAE WHERE STATUS = 'P' ORDER BY DHINCLUSAO, SEQUENCIA) WHERE ROWNUM <= 500");
				} else {
					queFila.appendSql("SELECT TOP 500 NUNOTA, SEQUENCIA, QTDNEG, QTDATENDIDA FROM TGFFAE WHERE STATUS='P' ORDER BY DHINCLUSAO, SEQUENCIA");
				}
				  
				// Rows are handled one at a time in that order. An exception from atualizarEstoque
				// stops the batch, and the inner finally still closes the result set and
				// statement.
				for (rs = queFila.executeQuery(); rs.next();) {
					atualEstFat.atualizarEstoque(rs.getBigDecimal("NUNOTA"), rs.getBigDecimal("SEQUENCIA"), rs.getBigDecimal("QTDNEG"), rs.getBigDecimal("QTDATENDIDA"));
				}
				
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queFila);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	// registra um AuthenticationInfo do usuário SUP na sessão atual
	private void registrarAuthenticationInfo() {
		// The ID joins the current time, zero and this object's hash code, and the hash of that
		// string becomes the Integer passed to AuthenticationInfo.
		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':')
				.append(BigDecimal.ZERO).append(':')
				.append(hashCode());

		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO,
				new Integer(authID.toString().hashCode()));
		
		// makeCurrent and the two session properties publish the same identity, under authInfo and
		// as the logged-in user ID.
		auth.makeCurrent();
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}
}
