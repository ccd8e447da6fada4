/*
 * Scheduled job that turns pending message-queue rows into mobile push notifications. onSchedule
 * runs one query for queue rows of send type B whose status is empty or Pendente, then builds a
 * parameter map and a short plain-text body for each row. It passes each row to enviarMensagem,
 * which sends the push and updates the row's status inside one transaction on the shared
 * JapeSession. A failure on one row is printed and the loop moves on to the next row.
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
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class VisionNotificationJobBean implements SessionBean {

	private SessionContext ctx;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared formatter for DTENTRADA: two-digit day, abbreviated month name in the default locale,
	 * two-digit year.
	 */
	private static final SimpleDateFormat ddMMMyy = new SimpleDateFormat("dd MMM yy");

	public VisionNotificationJobBean() {
	}

	public void onSchedule() throws Exception {		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT");
			nSql.appendSql("\tCASE");
			// The recipient is the queue row's own user when CODCON is 0, otherwise the linked
			// contact's user; the inner join still requires a TMDCON row matching CODCON.
			nSql.appendSql("\t\tWHEN FMG.CODCON = 0 THEN FMG.CODUSU");
			nSql.appendSql("\t\tELSE CON.CODUSU");
			nSql.appendSql("\tEND AS CODUSU,");
			nSql.appendSql("\tFMG.CODFILA,");
			nSql.appendSql("\tFMG.ASSUNTO,");
			// Falls back to the template message from TMDMSR when the queue row has no text of its
			// own.
			nSql.appendSql("\tNULLVALUE(FMG.MENSAGEM, MSR.MENSAGEM) AS MENSAGEM,");
			nSql.appendSql("\tFMG.DTENTRADA");
			nSql.appendSql(" FROM");
			nSql.appendSql("\tTMDFMG FMG");
			nSql.appendSql("\tINNER JOIN TMDCON CON ON (FMG.CODCON = CON.CODCON)");
			nSql.appendSql("\tLEFT JOIN TMDMSR MSR ON (FMG.CODMSG = MSR.CODMSG)");
			nSql.appendSql(" WHERE");
			nSql.appendSql("\tFMG.TIPOENVIO = 'B'");
			nSql.appendSql("\tAND NULLVALUE(FMG.STATUS, 'Pendente') = 'Pendente'");
			nSql.appendSql(" ORDER BY");
			// Rows are processed in ascending queue code.
			nSql.appendSql("\tFMG.CODFILA ASC");
			
			ResultSet rSet = nSql.executeQuery();
			while (rSet.next()) {
				try {
					BigDecimal codUsu = rSet.getBigDecimal("CODUSU");
					final BigDecimal codFila = rSet.getBigDecimal("CODFILA");
					final String assunto = rSet.getString("ASSUNTO");			
					String mensagem = rSet.getString("MENSAGEM");			
					// A null message, with neither its own nor template text, becomes empty, so
					// the length checks below work on an empty string.
					if (mensagem == null) mensagem = "";
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("codFila", String.valueOf(codFila));			
					parameters.put("assunto", assunto);			
					
					// Messages over 2500 characters are cut to 2500 and flagged incompleto=true,
					// e.g. a 3000-character message sends only its first 2500 characters.
					if (mensagem.length() > 2500) {
						parameters.put("incompleto", "true");
						mensagem = mensagem.substring(0, 2500);
					}
					
					parameters.put("mensagem", mensagem);			
					parameters.put("dtEntrada", ddMMMyy.format(rSet.getTimestamp("DTENTRADA")));
					
					// The body removes anything between angle brackets from the possibly truncated
					// message and keeps at most 500 characters, e.g. <b>Hi</b> becomes Hi.
					String body = mensagem.replaceAll("<[^>]+>", "");
					if (body.length() > 500) {
						body = body.substring(0, 500);
					}
					
					// Reuses the outer session handle, so each row runs in its own transaction
					// block.
					enviarMensagem(codUsu, codFila, assunto, parameters, body, hnd);
				} catch (Exception e) {
					// Per-row failures are only printed; that row keeps its status and is read
					// again on the next run.
					e.printStackTrace();
				}
				
			}
			rSet.close();			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	private void enviarMensagem(final BigDecimal codUsu, final BigDecimal codFila, 
			final String assunto, final Map<String, String> parameters, 
			final String body, JapeSession.SessionHandle hnd) throws Exception {
		
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				
				// The application code passed to the push depends on
				// ApplicationProfileManager.isJivaW. The status update comes after the push, so a
				// push that throws leaves the row's status unchanged.
				MobileMiddleware.sendPush((ApplicationProfileManager.getInstance().isJivaW()? "20489" : "30667"), codUsu, assunto, body, parameters );
				
				//Seta a mensagem com status de enviada
				JapeWrapper filaMensagemDAO = JapeFactory.dao("MSDFilaMensagem");
				((FluidUpdateVO) filaMensagemDAO.prepareToUpdateByPK(new Object[]{codFila}).set("STATUS", "Sucesso: Enviada")).update();
			}
		});
		
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.ctx = ctx;
	}
}
