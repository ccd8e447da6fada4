/*
 * Scheduled job that unlinks users whose access-limit date has passed: it sends their account ids
 * and e-mails to a remote unlink call in batches of ten and, when a batch call succeeds, deletes
 * those users' local account info. Each batch runs through execWithTX on one shared session, and a
 * batch that throws records its cause in errors. After the loop the first recorded error is
 * rethrown, and onTime wraps any exception into a registered IllegalStateException.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.evo.account.AccountConnection;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AccountUnlinkJob implements ScheduledAction{
	private static final Logger logger = Logger.getLogger(AccountUnlinkJob.class.getSimpleName());
	private static final String ACCOUNT_ID = "ACCOUNTID";
	private static final String ACCOUNT_EMAIL = "ACCOUNTEMAIL";
	
	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			logger.log(Level.INFO, "[AccountUnlinkedUserPartnerJob] - Inicio da execução");

			// The cast requires the DAO result to be a List, which the index-based batching below
			// needs.
			List<DynamicVO> dynamicVOs = (List<DynamicVO>) getLinkedAccount(hnd);
			List<Throwable> errors = new ArrayList<>();

			if (dynamicVOs != null && !dynamicVOs.isEmpty()) {

				Collection<DynamicVO> toSend = new ArrayList<>();
				int total = dynamicVOs.size();
				
				// i counts from 1 so that i % 10 marks the tenth, twentieth and later elements;
				// with 23 users the batches hold 10, 10 and 3, the last one closed by i == total.
				for (int i = 1; i <= total; i++) {
					toSend.add(dynamicVOs.get(i - 1));

					if (i % 10 == 0 || i == dynamicVOs.size()) {
						// Copied into a local for the lambda; with 23 users it is 13, 3 and 0
						// after the three batches.
						int totalRestante = total - i;
						hnd.execWithTX(() -> {
							try {
								Map<Integer, String> accounts = buildAccountsData(toSend);
								executeUnlink(accounts,toSend);
								logger.log(Level.INFO, "[AccountUnlinkedUserPartnerJob] - Executado desvinculo de {0}  usuários, restam {1} usuários", new Object[] {toSend.size(), totalRestante});
							} catch (Exception e1) {
								// The logged range runs from the remaining count to that count
								// plus the batch size, for example 13 to 23 for the first batch of
								// 23 users.
								logger.log(Level.SEVERE, "[AccountUnlinkedUserPartnerJob] - Erro entre a execução {0} até {1} ", new Object[] {totalRestante, (totalRestante + toSend.size())});
								errors.add(e1);
								// The original cause is already stored in errors, so it survives
								// after this batch ends with a canceled-transaction exception.
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07920", new JapeSession.CanceledTransactionException());
							}
						});
						// Cleared only after execWithTX returns, so the next batch starts empty.
						toSend.clear();
					}

				}
				logger.log(Level.INFO, "[AccountUnlinkedUserPartnerJob] - Termino da execuçõo");
				if (!errors.isEmpty()) {
					// Only the first error becomes the cause; any others appear only in the log.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07921", new Exception(errors.get(0)));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e, () -> String.format("[AccountUnlinkedUserPartnerJob] Erro ao executar o job %s", e));
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07919", new IllegalStateException(e));
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}
	
	private void executeUnlink(Map<Integer, String> accounts, Collection<DynamicVO> cleanAccounts) throws Exception {
		AccountConnection.HttpResponse response = AccountCalls.unlinkUserListByPartner(accounts);
		if (response == null || !response.isOk()) {
			// A failed call is only logged, not thrown, so that batch's local account info is kept
			// and its transaction is not canceled.
			logger.log(Level.SEVERE, () -> String.format("[AccountUnlinkedUserPartnerJob] - response error- %s", response));
		} else {
			// Local data is deleted only after the remote side reports success.
			cleanAccountInfo(cleanAccounts);
		}
	}
	
	private Collection<DynamicVO> getLinkedAccount(JapeSession.SessionHandle hnd) throws Exception {
		Collection<DynamicVO> dynamicVOs = null;

		logger.log(Level.INFO, () -> "[AccountUnlinkedUserPartnerJob] getLinkedAccount ");
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

		final JapeWrapper jape = JapeFactory.dao("Usuario");
		// Only users already past their limit date match, compared with the database's current
		// date.
		dynamicVOs = jape.find("ACCOUNTID IS NOT NULL AND ACCOUNTEMAIL IS NOT NULL AND DTLIMACESSO IS NOT NULL AND DTLIMACESSO < dbDate()");

		return dynamicVOs;
	}

    public void cleanAccountInfo(Collection<DynamicVO> dynamicVOs)  throws Exception {
    	logger.log(Level.INFO, () -> "[AccountUnlinkedUserPartnerJob] cleanAccountInfo ");
        for(DynamicVO dynamicVO : dynamicVOs){
            AccountHelper.deleteAccountInfo(dynamicVO.asBigDecimal("CODUSU"));
        }
    }
	
	private Map<Integer,String> buildAccountsData(Collection<DynamicVO> dynamicVOs) {
		Map<Integer,String> accounts = new HashMap<>();
		for (DynamicVO dynamicVO : dynamicVOs) {
			// A repeated ACCOUNTID keeps one entry with the last e-mail, but cleanAccountInfo
			// still receives every row of the batch.
			accounts.put(Integer.parseInt(dynamicVO.asString(ACCOUNT_ID)), dynamicVO.asString(ACCOUNT_EMAIL));
		}
		return accounts;
	}
}
