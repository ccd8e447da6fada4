/*
 * Validates accounting lot records before they are inserted, updated or deleted, and throws an
 * exception to stop a write that breaks a rule. Every write first goes through
 * MestreLoteUtils.validaEdicaoLote. Inserts then check the lot number and require the movement
 * date to fall in the reference month. Updates block changes to the total unless the status is
 * leaving "A", and recheck the dates only when either date field changes. Both the total check and
 * the date check can be turned off with the "habilita.validacao.alteracao.total.lote" session
 * property, which defaults to true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MestreLoteUtils;

import java.security.InvalidParameterException;
import java.util.Calendar;

import org.apache.poi.util.StringUtil;

public class MestreLoteListener extends PersistenceEventAdapter {

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
    }
    
	public void validaAlteracaoTotLote(ModifingFields camposModificados) throws Exception {
		Boolean validaAlteracaoTotLote = JapeSession.getPropertyAsBoolean("habilita.validacao.alteracao.total.lote", true);
		if (validaAlteracaoTotLote) {
        	// A TOTLOTE change passes only when SITUACAO is changing in the same update and its
        	// old value was "A". Editing the total alone, or while SITUACAO moves away from any
        	// other old value, is rejected.
        	if (camposModificados.isModifing("TOTLOTE") && (!camposModificados.isModifing("SITUACAO") || (camposModificados.isModifing("SITUACAO") && !"A".equals(camposModificados.getOldValue("SITUACAO"))))) {
        		String msgErro = i18n("naoPermitidoEdicaoTotLote");
        		throw new IllegalStateException(msgErro);
        	}
		}
	}

	public void validaDtMovimentacao(DynamicVO loteContabilVO) throws Exception {
		Boolean validaAlteracaoTotLote = JapeSession.getPropertyAsBoolean("habilita.validacao.alteracao.total.lote", true);
		if (validaAlteracaoTotLote) {
			Calendar referencia = Calendar.getInstance();
			referencia.setTimeInMillis(loteContabilVO.asTimestamp("REFERENCIA").getTime());
			Calendar dtMov = Calendar.getInstance();
			dtMov.setTimeInMillis(loteContabilVO.asTimestamp("DTMOV").getTime());
			// Only month and year are compared, so the days and times can differ. A reference in
			// month 3 with a movement in month 4 of the same year fails, and so does the same
			// month in different years.
			if ((referencia.get(Calendar.MONTH) != dtMov.get(Calendar.MONTH)) || (referencia.get(Calendar.YEAR) != dtMov.get(Calendar.YEAR))) {
				throw new InvalidParameterException(I18nServerSideBundle.getString("dtMovForaReferencia", MestreLoteListener.class));
			}
		}
	}

    public void validaNumLote(DynamicVO loteContabilVO, JdbcWrapper jdbc) throws Exception {
    	MestreLoteUtils.validaNumLote(loteContabilVO, jdbc);
	}

	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		// The edit check runs first, so a lot that cannot be edited is rejected before the number
		// and date rules run.
		MestreLoteUtils.validaEdicaoLote((DynamicVO) event.getVo(), EntityFacadeFactory.getDWFFacade());
        validaNumLote((DynamicVO) event.getVo(),(event.getJdbcWrapper()));
        validaDtMovimentacao((DynamicVO) event.getVo());
	}

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
		MestreLoteUtils.validaEdicaoLote((DynamicVO) event.getVo(), EntityFacadeFactory.getDWFFacade());
    }

	@Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
		MestreLoteUtils.validaEdicaoLote((DynamicVO) event.getVo(), EntityFacadeFactory.getDWFFacade());
		validaAlteracaoTotLote(event.getModifingFields());
		ModifingFields modFields = event.getModifingFields();
		// The dates are checked again only when one of them is in the change set, so an update
		// that touches neither skips the comparison.
		if (modFields.containsKey("REFERENCIA") || modFields.containsKey("DTMOV")) {
	        validaDtMovimentacao((DynamicVO) event.getVo());
		}
		modFields.setReavaliate(true);
	}

	public String i18n( String chave ) throws Exception
	{
		return i18n( chave, null );
	}
	
	public String i18n( String chave, Object... params ) throws Exception
	{
		String msg = I18nServerSideBundle.getString( chave, MestreLoteListener.class );
		// The params are filled into the bundle message with POI's StringUtil.format. The
		// one-argument overload passes null here.
		return StringUtil.format( msg, params );
	}
}
