/*
 * Scheduled job that reads users who have a linked account, a token, an e-mail and an access-limit
 * date, packs each into one JSON entry and sends the whole batch in a single remote call. onTime
 * opens a low-priority session, gets the rows from getUsersDeadline and the payload from
 * buildAccountsData, then registers an error when the response is null or not OK. Every exception
 * is caught and printed inside onTime, so the scheduler never sees a failure, and the session is
 * closed in finally.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.evo.account.AccountConnection;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AccessDeadlineJob implements ScheduledAction {
	
	public void onTime(ScheduledActionContext scheduledActionContext) {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			
			Collection<DynamicVO> usersDeadline = getUsersDeadline();
			// An empty result skips the remote call, so an empty "access" array is never sent.
			if(!usersDeadline.isEmpty()) {
				JsonObject accountData = buildAccountsData(usersDeadline);
				AccountConnection.HttpResponse response = AccountCalls.addAccesDeadline(accountData);
				// A null response and a non-OK response are registered under separate error codes;
				// both throws land in this method's own catch and are only printed.
				if (response == null) {
	                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07539", new MGEModelException("No foi possvel conectar ao servidor do Meldaria ID."));
	            }

	            if (!response.isOk()) {
	                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07540", new MGEModelException("No foi possvel capturar os usuarios com acesso limite"));
	            }
			}		
			
		} catch (Exception e) {
			System.out.println("[AccessDeadlineJob] Erro ao executar o job");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	private Collection<DynamicVO> getUsersDeadline(){
		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> usersDeadline = null;

		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			
			final JapeWrapper jape = JapeFactory.dao("Usuario");	
			// All four columns must be non-null because buildAccountsData parses ACCOUNTID and
			// formats DTLIMACESSO for every row.
			usersDeadline = jape.find("ACCOUNTID IS NOT NULL AND ACCOUNTTOKEN IS NOT NULL AND ACCOUNTEMAIL IS NOT NULL AND DTLIMACESSO IS NOT NULL");
			
		} catch (Exception e) {
			System.out.println("[AccessDeadlineJob][getLinkedAccount] Erro ao executar o job");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);	
		}
		
		// Stays null when the query throws, since the catch only prints.
		return usersDeadline;
	}

	private JsonObject buildAccountsData(Collection<DynamicVO> usersDeadline) {
		JsonArray listAccounts = new JsonArray();
		JsonObject accountsData = new JsonObject();
		// Read once before the loop, so every entry carries the same sas value.
		String sas = AccountHelper.getSasId();

		for (DynamicVO user : usersDeadline) {
			JsonObject accountData = new JsonObject();
			// ACCOUNTID is read as text and parsed, so a non-numeric value throws
			// NumberFormatException and aborts the whole batch.
			accountData.addProperty("user_id", Integer.parseInt(user.asString("ACCOUNTID")));
			accountData.addProperty("sas", sas);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The time of day is dropped, so any two timestamps on the same day yield the same
			// yyyy-MM-dd text.
			String deadlineText = dateFormat.format(user.asTimestamp("DTLIMACESSO"));
			accountData.addProperty("access_deadline", deadlineText);
			listAccounts.add(accountData);
		}
		
		// The payload shape is {"access": [{"user_id", "sas", "access_deadline"}, ...]}.
		accountsData.add("access", listAccounts);

		return accountsData;
	}
}
