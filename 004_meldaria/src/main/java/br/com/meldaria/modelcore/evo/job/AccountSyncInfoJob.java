/*
 * Scheduled job that fetches password-sync records from a remote call, turns each record's
 * encrypted password into the local hex MD5 form and writes it to the user table. onTime parses
 * the response's "data" array, resolves each "codusu" to a user name, decrypts "pass_sync_om" with
 * that name and calls updateInfo for each record. Records whose name lookup throws, whose name is
 * empty or whose hash is empty are skipped. Errors are only printed, both for the whole run and
 * for each update.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.fog.account.Analytics;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.evo.account.AccountConnection;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AccountSyncInfoJob implements ScheduledAction {
	public void onTime(ScheduledActionContext scheduledActionContext) {
		JapeSession.SessionHandle hnd = null;
		
		try {
		
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			// A null or non-OK response ends the run without any change.
			AccountConnection.HttpResponse response = AccountCalls.getPasswordsSync(null);

			if (response != null && response.isOk()) {
				JsonParser jsonParser = new JsonParser();
				JsonObject json = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
				JsonArray accountsSync = json.get("data").getAsJsonArray();
				String nomeUsu = "";
				String passMD5 = "";
				
				for (JsonElement jsonElement : accountsSync) {
					try {
						// A lookup failure skips only this record, and the loop goes on with the
						// next one.
						nomeUsu = AccountHelper.getNomeUsuByCodUsu(jsonElement.getAsJsonObject().get("codusu").getAsBigDecimal());
					} catch (Exception e) {
						continue;
					}
					
					if(StringUtils.isNotEmpty(nomeUsu)) {
						// The user name is needed here because the hash combines it with the
						// decrypted password.
						passMD5 = decryptInfo(nomeUsu, jsonElement.getAsJsonObject().get("pass_sync_om").getAsString());
						if(StringUtils.isNotEmpty(passMD5)) {
							updateInfo(jsonElement.getAsJsonObject().get("user_id").getAsInt(), jsonElement.getAsJsonObject().get("codusu").getAsBigDecimal(), passMD5, hnd);
						}
					}					
				}
				
			}
			
		} catch (Exception e) {
			System.out.println("[AccountSyncPassJob] Erro ao executar o job");
			
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	private String decryptInfo(String nomeUsu, String pass) throws Exception {
		String passMD5 = "";
		// The value is Base64-decoded first and then decrypted; a malformed value throws out to
		// onTime's catch, which ends the loop for all remaining records.
		pass = Analytics.decrypt(Base64Impl.decode(pass));
		passMD5 = PasswordFormat.getSenhaHexMD5(nomeUsu, pass);	

		return passMD5;
	}
	
	public static void updateInfo(final Integer accountId, final BigDecimal codUsu, final String passMD5, JapeSession.SessionHandle hnd) {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        try {
        	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            query = new NativeSql(jdbc);
            query.appendSql(" UPDATE TSIUSU ");
            // Both CODUSU and ACCOUNTID must match, so a record whose account id no longer belongs
            // to that user updates zero rows without an error.
            query.appendSql(" SET INTERNO = :PASSWORDMD5 ");
            query.appendSql(" WHERE CODUSU = :CODUSU ");
            query.appendSql("   AND ACCOUNTID = :ACCOUNTID ");            
            query.setNamedParameter("PASSWORDMD5", passMD5);
            query.setNamedParameter("ACCOUNTID", accountId);
            query.setNamedParameter("CODUSU", codUsu);
            query.executeUpdate();
            
        } catch (Exception e) {
    	 	System.out.println("[AccountSyncPassJob][updateInfo] Erro ao executar o job");
        } finally {
            // Released in finally, the query before the JDBC session, even when the update throws.
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

    }
}
