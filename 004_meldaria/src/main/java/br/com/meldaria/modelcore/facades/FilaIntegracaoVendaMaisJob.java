/*
 * Scheduled job that works through a queue of sales-integration events. On each tick it opens a
 * Jape session and runs one transaction. Inside it, it first installs a fixed authentication, then
 * loads up to 100 rows of FilaIntegracaoVendaMais whose STATUS is "P", and passes each row in turn
 * to VendaMaisHelper.processaEventoFilaIntegracao. registrarAuthenticationInfo runs before the
 * query and the processing, so both run with that user already placed in the session context. The
 * session is closed in finally whether the transaction succeeds or throws.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.VendaMaisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class FilaIntegracaoVendaMaisJob implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext arg0) {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			// Authentication, query and processing of every event in a tick all happen inside this
			// single transaction block.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					
					registrarAuthenticationInfo();
					
					Collection<DynamicVO> filaEventosVO = buscaEventosFilaIntegracao();

					for (DynamicVO eventoVO : filaEventosVO) {
						
						VendaMaisHelper.processaEventoFilaIntegracao(eventoVO);
						
					}
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}

	private Collection<DynamicVO> buscaEventosFilaIntegracao() throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// The finder has one positional argument, bound to "P" below.
		FinderWrapper finder = new FinderWrapper("FilaIntegracaoVendaMais", "this.STATUS = ?");
		// Caps one tick at 100 rows; any further matching rows are left for later runs.
		finder.setMaxResults(100);
		finder.setFinderArguments(new Object[] { "P" });
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> filaEventosVO = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder);

		return filaEventosVO;

	}

	
	private void registrarAuthenticationInfo() {
		
		StringBuffer authID = new StringBuffer();

		// Builds a string shaped like <millis>:0:<hashCode>; only its String hash is used below,
		// as the last constructor argument.
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(hashCode());

		// Both numeric arguments are zero and the name is "SUP"; the result is made current and
		// also stored under authInfo and usuario_logado for the session.
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();

		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
		
	}
	
	

}
