/*
 * Scheduled job that collects users with SENHANUNCAEXPIRA 'N', an account id and an e-mail,
 * narrowed further by the query's user-type and subquery conditions, maps each account id to its
 * e-mail and sends that map together with a configured expiry period in days. onTime reads the
 * users, reads the day count, then calls the remote update only when the list is non-empty.
 * Failures are logged and then rethrown to the scheduler as a registered IllegalStateException.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AccountExpiredPassSyncJob implements ScheduledAction {
	private static final Logger logger = Logger.getLogger(AccountUnlinkJob.class.getSimpleName());

	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		logger.log(Level.INFO, "[AccountExpiredPassSyncJob] - Inicio da execução");
		try {

			Collection<DynamicVO> dynamicVOs = getLinkedAccount();
			// Read even when no users match, so a missing or non-numeric parameter fails the run
			// before any remote call.
			Integer daysExpiredPass = getDaysExpiredPass();
			if (!dynamicVOs.isEmpty()) {
				AccountCalls.updatePassordExpiration(buildAccountsData(dynamicVOs), daysExpiredPass);
				logger.log(Level.INFO, "[AccountExpiredPassSyncJob] - Executado atualização de {0} usuários", dynamicVOs.size());
			} else {
				logger.log(Level.INFO, "[AccountExpiredPassSyncJob] - Nenhum usuário vinculado ao SabkhyaID");
			}

		} catch (Exception e){
			logger.log(Level.SEVERE, "[AccountExpiredPassSyncJob] Erro ao executar o job ", e);
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07930", new IllegalStateException(e));
		}
	}

	private Integer getDaysExpiredPass() throws Exception {
		// The parameter is cast to BigDecimal, so it must be stored as a number; intValue drops
		// any fraction, turning 30.5 into 30.
		return ((BigDecimal) MGECoreParameter.getParameter("tmp.dias.expira.senha")).intValue();
	}

	private Collection<DynamicVO> getLinkedAccount() throws Exception {
		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> dynamicVOs = null;		

		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			final JapeWrapper jape = JapeFactory.dao("Usuario");
			dynamicVOs = jape.find(" SENHANUNCAEXPIRA = 'N' AND ACCOUNTID IS NOT NULL " +
					" AND ACCOUNTEMAIL IS NOT NULL " +
					" AND TIPOUSU <> 1" +
					" AND NOT EXISTS(SELECT 1 FROM TSIUSU U WHERE U.ACCOUNTID = this.ACCOUNTID AND u.TIPOUSU = 1) " +
					" AND NOT EXISTS(SELECT 1 FROM TSIUSU U WHERE U.ACCOUNTID = this.ACCOUNTID AND u.SENHANUNCAEXPIRA = 'N') ");
			// The session is still closed in finally on this return path, and any query exception
			// propagates to onTime.
			return dynamicVOs;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private Map<Integer,String> buildAccountsData(Collection<DynamicVO> dynamicVOs) {
		Map<Integer,String> accounts = new HashMap<>();
		for (DynamicVO dynamicVO : dynamicVOs) {
			// Rows sharing an ACCOUNTID collapse into one map entry, and the last row read
			// supplies the e-mail.
			accounts.put(Integer.parseInt(dynamicVO.asString("ACCOUNTID")), dynamicVO.asString("ACCOUNTEMAIL"));
		}
		return accounts;
	}
	
}
