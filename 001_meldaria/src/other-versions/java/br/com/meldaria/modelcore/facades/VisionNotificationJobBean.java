/*
 * Scheduled job that sends mobile push notifications for queued messages and then marks them as
 * sent. onSchedule opens a Jape session and a JDBC session, then queries every queue row with
 * TIPOENVIO 'B' and a null or 'Pendente' status, joined to its recipient user. For each row it
 * builds a parameter map and a tag-free body and calls MobileMiddleware.sendPush. Queue codes are
 * collected during the scan and updated to "Sucesso: Enviada" only after the result set is closed.
 * Any exception is printed and swallowed, and the finally block closes both sessions.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.labs.mobile.MobileMiddleware;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class VisionNotificationJobBean implements SessionBean {

	private SessionContext ctx;
	private static final long serialVersionUID = 1L;
	private static final SimpleDateFormat ddMMMyy = new SimpleDateFormat("dd MMM yy");

	public void onSchedule() throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT USU.CODUSU,\n");
			nSql.appendSql("FMG.CODFILA, FMG.ASSUNTO, COALESCE(FMG.MENSAGEM, MSR.MENSAGEM) AS MENSAGEM, FMG.DTENTRADA\n");
			nSql.appendSql("FROM TSIUSU USU\n");
			nSql.appendSql("INNER JOIN TMDFMG FMG ON FMG.TIPOENVIO = 'B'\n");
			nSql.appendSql("AND (FMG.STATUS IS NULL OR FMG.STATUS = 'Pendente')\n");
			nSql.appendSql("INNER JOIN TMDCON CON ON (FMG.CODCON = CON.CODCON)\n");
			nSql.appendSql("LEFT JOIN TMDMSR MSR ON (FMG.CODMSG = MSR.CODMSG)\n");
			// A user matches as the owner of the message's contact, or directly through FMG.CODUSU
			// when the message's CODCON is 0.
			nSql.appendSql("WHERE (CON.CODUSU = USU.CODUSU OR (FMG.CODCON = 0 AND FMG.CODUSU = USU.CODUSU))\n");
			nSql.appendSql("ORDER BY FMG.CODFILA ASC");

			ResultSet rSet = nSql.executeQuery();

			// A row matched by several users shows up once per user, so the same code can be
			// added, and later updated, more than once.
			ArrayList<BigDecimal> codFilas = new ArrayList<BigDecimal>();

			while (rSet.next()) {

				BigDecimal codUsu = rSet.getBigDecimal("CODUSU");
				BigDecimal codFila = rSet.getBigDecimal("CODFILA");
				codFilas.add(codFila);

				String assunto = rSet.getString("ASSUNTO");
				String mensagem = rSet.getString("MENSAGEM");
				if (mensagem == null)
					mensagem = "";
				
				Map<String, String> parameters = new HashMap<>();
				parameters.put("codFila", String.valueOf(codFila));
				parameters.put("assunto", assunto);
				// A 3000-character message is cut to its first 2500 characters and flagged with
				// incompleto=true.
				if (mensagem.length() > 2500) {
					parameters.put("incompleto", "true");
					mensagem = mensagem.substring(0, 2500);
				}
				parameters.put("mensagem", mensagem);
				
				parameters.put("dtEntrada", ddMMMyy.format(rSet.getTimestamp("DTENTRADA")));

				// push body is the message without HTML tags
				String body = mensagem.replaceAll("<[^>]+>", "");
				// The body is capped after tags are stripped. For example, 1800 visible characters
				// keep only the first 500.
				if (body.length() > 500)
					body = body.substring(0, 500);

				// The first argument is one of two fixed identifiers, chosen by whether the
				// profile reports isJivaW.
				MobileMiddleware.sendPush(ApplicationProfileManager.getInstance().isJivaW() ? "20489" : "30667", codUsu, assunto, body, parameters);
			}

			rSet.close();

			// The updates run only after every push has been sent. If any push or read fails
			// first, no row is marked and all of them stay selectable on the next run.
			for (BigDecimal codFila : codFilas) {
				JapeWrapper filaMensagemDAO = JapeFactory.dao("MSDFilaMensagem");
				((FluidUpdateVO) filaMensagemDAO.prepareToUpdateByPK(codFila).set("STATUS", "Sucesso: Enviada")).update();
			}

		} catch (Exception e) {
			// The failure is printed but not rethrown, so the scheduler sees a normal return.
			e.printStackTrace();
			
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
