/*
 * Checks that the referential account code on the record exists in TCBPLR, before insert and
 * before any update that changes CODCTAREF. The check runs a native query on a JDBC session opened
 * from the DWF facade and aborts the save with a registered error when no row matches.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ContaContabilReferencialListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO contaRefVO = (DynamicVO) event.getVo();
		validaContaReferencial(contaRefVO);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO contaRefVO = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();
		// Updates that leave CODCTAREF unchanged skip the query.
		if (fields.isModifing("CODCTAREF")){
			validaContaReferencial(contaRefVO);
		}
    }
    
    private void validaContaReferencial(DynamicVO contaRefVO) throws Exception {
		JdbcWrapper jdbc = null;
	    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	    try{
			jdbc = entityFacade.getJdbcWrapper();
			
			NativeSql existePlanoDeContasRef = new NativeSql(jdbc);
			existePlanoDeContasRef.appendSql("SELECT 1 FROM TCBPLR WHERE CODCTAREF = :INFO_CODCTAREF");
			existePlanoDeContasRef.setNamedParameter("INFO_CODCTAREF", contaRefVO.asString("CODCTAREF"));
			
			// Only whether a first row exists matters; an unknown or null code yields no row and
			// triggers the error.
			boolean temPlanoDeContasRef = existePlanoDeContasRef.executeQuery().next();
			if (!temPlanoDeContasRef){
				throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E04306",
						new Exception(String.format(I18nServerSideBundle.getString("msgContaContabilReferencial",ContaContabilReferencialListener.class))));
			}
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			// Releases the session whether or not the check fails.
			JdbcWrapper.closeSession(jdbc);
		}
    }	
}
