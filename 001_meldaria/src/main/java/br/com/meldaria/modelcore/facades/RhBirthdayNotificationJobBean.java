/*
 * Scheduled job that sends mobile push notifications for employees whose birth date matches the
 * current date. onSchedule opens a JapeSession and a JDBC session, then selects active employees
 * with SQL that switches between Oracle and SQL Server date functions. For each employee it fills
 * message templates read from parameters. The employee's own user, if there is one, gets one
 * message, and the users of the same company and department who have the application profile get
 * another. Errors are printed rather than propagated, and both sessions are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.mobile.MobileMiddleware;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class RhBirthdayNotificationJobBean implements SessionBean {
	private SessionContext ctx;

	private static final long serialVersionUID = 1L;

	public RhBirthdayNotificationJobBean() {
	}

	public void onSchedule() throws Exception {			
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Consulta SQL para buscar os aniversariantes com a restrição do perfil de aplicação
			NativeSql nSql = new NativeSql(jdbc);
			// COALESCE turns a missing department or user into 0, which the loop below treats as
			// none.
			nSql.appendSql("SELECT FUN.CODEMP, COALESCE(FUN.CODDEP, 0) AS CODDEP, FUN.NOMEFUNC, COALESCE(USU.CODUSU, 0) AS CODUSU\n");
			nSql.appendSql("FROM TFPFUN FUN\n");
			nSql.appendSql("LEFT JOIN TSIUSU USU ON USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC\n");
			// An employee whose dismissal date is later than now still counts as active.
			nSql.appendSql("WHERE (FUN.DTDEM IS NULL OR FUN.DTDEM > " + (InspetorUtils.isOracleDb() ? "SYSDATE" : "GETDATE()") + ")\n");
			nSql.appendSql("AND FUN.DTNASC IS NOT NULL\n");
			nSql.appendSql("AND FUN.NOMEFUNC IS NOT NULL\n");
			// Compares the birth date and the current date with the time of day removed on both
			// sides.
			nSql.appendSql("AND " + (InspetorUtils.isOracleDb() ? "TRUNC(FUN.DTNASC) = TRUNC(SYSDATE)" : "CONVERT(DATETIME, CONVERT(DATE, FUN.DTNASC)) = CONVERT(DATETIME, CONVERT(DATE, GETDATE()))") + "\n");
			// Employees without a department always pass. Employees with one pass only if some
			// user of the same company and department holds the application code in TSIFCM.
			nSql.appendSql("AND (FUN.CODDEP IS NULL OR EXISTS (SELECT 1 FROM TFPFUN FUN2 INNER JOIN TSIUSU USU2 ON USU2.CODEMP = FUN2.CODEMP AND USU2.CODFUNC = FUN2.CODFUNC INNER JOIN TSIFCM FCM ON FCM.CODUSU = USU2.CODUSU AND FCM.CODAPP = '" + (ApplicationProfileManager.getInstance().isJivaW() ? "20509" : "30746") + "' WHERE FUN2.CODEMP = FUN.CODEMP AND FUN2.CODDEP = FUN.CODDEP))"); // Restrição do perfil de aplicação
			ResultSet rSet = nSql.executeQuery();
			while (rSet.next()) {
				// Dados do aniversariante
				String nomeFunc = rSet.getString("NOMEFUNC");
				// Takes the first whitespace-separated word of the name, so 'A B' gives 'A'. A
				// name that starts with whitespace gives an empty first word.
				String firstName = nomeFunc.split("\\s")[0];
				// The template is read for each employee, and a null or empty template skips the
				// employee's own notification.
				String body  = (String) ParameterUtils.getParameter("br.com.meldaria.modelcore.facades.birthday.notification.employee");
				Map<String, String> parameters = new HashMap<>();
				
				BigDecimal codUsu = rSet.getBigDecimal("CODUSU");
				
				// Envio de notificação para o aniversariante
				if (body != null && !body.isEmpty()) {
					body = body.replace("$nomeFunc", nomeFunc);
					body = body.replace("$firstName", firstName);
				
					// The first line of the filled template is the subject, and the rest is the
					// body if it is not empty. For 'Hi $firstName\nToday' with the name 'A B', the
					// subject is 'Hi A' and the body is 'Today'. A one-line template sends a null
					// body.
					String assunto = body.split("\\n")[0];
					
					if (body.split("\\n").length > 1 && body.split("\\n")[1] != null && !body.split("\\n", 2)[1].isEmpty())
						body = body.split("\\n", 2)[1];
					else
						body = null;

					// The same map is reused for the department messages, which set this flag to
					// false.
					parameters.put("myBirthday", "true");
					
					// A value of 0 here means no linked user was found, so no push is sent.
					if (codUsu.compareTo(BigDecimal.ZERO) != 0)
						MobileMiddleware.sendPush(ApplicationProfileManager.getInstance().isJivaW() ? "20509" : "30746", codUsu, assunto, body, parameters);
				}

				// Envio de notificação aos usuários da aplicação do mesmo departamento do aniversariante, exceto o próprio
				BigDecimal codDep = rSet.getBigDecimal("CODDEP");
				if (codDep.compareTo(BigDecimal.ZERO) != 0) {
					// The department template replaces whatever the employee branch left in body.
					body = (String) ParameterUtils.getParameter("br.com.meldaria.modelcore.facades.birthday.notification.department");
									
					if (body != null && !body.isEmpty()) {
						body = body.replace("$nomeFunc", nomeFunc);
						body = body.replace("$firstName", firstName);
						
						String assunto = body.split("\\n")[0];
						
						if (body.split("\\n").length > 1 && body.split("\\n")[1] != null && !body.split("\\n", 2)[1].isEmpty())
							body = body.split("\\n", 2)[1];
						else
							body = null;

						parameters.put("myBirthday", "false");
						
						// Recipients are the users linked to employees of the same company and
						// department who also have the application profile.
						NativeSql nSql2 = new NativeSql(jdbc);
						nSql2.appendSql("SELECT USU.CODUSU\n");
						nSql2.appendSql("FROM TSIUSU USU\n");
						nSql2.appendSql("WHERE EXISTS (SELECT 1 FROM TFPFUN FUN WHERE FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = " + rSet.getBigDecimal("CODEMP") + " AND FUN.CODDEP = " + codDep + ")\n");
						nSql2.appendSql("AND EXISTS (SELECT 1 FROM TSIFCM FCM WHERE FCM.CODUSU = USU.CODUSU AND FCM.CODAPP = '" + (ApplicationProfileManager.getInstance().isJivaW() ? "20509" : "30746") + "')"); // Restrição do perfil de aplicação
						
						// Leaves the birthday employee out of the department message when that
						// employee has a user.
						if (codUsu.compareTo(BigDecimal.ZERO) != 0)
							nSql2.appendSql("AND USU.CODUSU <> " + codUsu + "\n");
						
						ResultSet rSet2 = nSql2.executeQuery();
						while (rSet2.next())
							MobileMiddleware.sendPush(ApplicationProfileManager.getInstance().isJivaW() ? "20509" : "30746", rSet2.getBigDecimal("CODUSU"), assunto, body, parameters);
						
						rSet2.close();
					}
				}
			}
			
			rSet.close();
						
			Thread.sleep(60000);			
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so the scheduler sees a normal return even
			// when some notifications were not sent.
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
