/*
 * Deletes TGWLOGFATAUTO rows whose DHALTER is older than the number of days in parameter
 * "wms.qtd.dias.log.fat.auto". When that value is zero or negative, nothing is deleted. onTime
 * delegates to limparLogFatAutoWMS and prints any exception instead of throwing it, so the
 * scheduler always sees a normal return.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class LimpadorLogFatAutoWMSScheduledAction implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext context) {
		try {
			limparLogFatAutoWMS();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void limparLogFatAutoWMS() throws Exception {
		int qtdDiasLog = MGECoreParameter.getParameterAsInt("wms.qtd.dias.log.fat.auto");
		if(qtdDiasLog > 0) {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			EntityFacade entityFacade = null;
			NativeSql sql = null;
			try {
				hnd = JapeSession.open();
				entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				jdbc.openSession();
				sql = new NativeSql(jdbc);
				sql.appendSql(" DELETE ");
				sql.appendSql(" FROM TGWLOGFATAUTO  ");
				sql.appendSql(" WHERE DHALTER < :OLDDHALTER ");
				// The cutoff is now minus qtdDiasLog days in milliseconds. For example, 30 days
				// gives 30 * 86400000 = 2,592,000,000 ms earlier. The L suffix keeps the product
				// in long arithmetic, so large day counts do not overflow int.
				sql.setNamedParameter("OLDDHALTER",new Timestamp(TimeUtils.getNow().getTime() - (86400000L * qtdDiasLog)));
				sql.executeUpdate();
			} finally {
				// Resources are released in the reverse of the order they were opened.
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
	}
}
