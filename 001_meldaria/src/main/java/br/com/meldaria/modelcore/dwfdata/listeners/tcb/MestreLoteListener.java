/*
 * Guards accounting batch rows during persistence: inserts, updates and deletes first pass
 * MestreLoteUtils.validaEdicaoLote, and inserts and updates normalize REFERENCIA and DTMOV before
 * checking that both fall in one month and year. Inserts also validate the batch number. Updates
 * reject disallowed TOTLOTE changes and recheck the dates only when one of them changed. Failed
 * checks are registered with SKError and thrown.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ContabilidadeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MestreLoteUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.security.InvalidParameterException;
import java.util.Calendar;

import org.apache.poi.util.StringUtil;

public class MestreLoteListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void validaAlteracaoTotLote(ModifingFields camposModificados) throws Exception {
		// Runs only when this session property is true, with true as the fallback passed in.
		Boolean validaAlteracaoTotLote = JapeSession.getPropertyAsBoolean("habilita.validacao.alteracao.total.lote", true);
		if (validaAlteracaoTotLote) {				
			// O total do lote só pode ser alterado junto com a mudança de uma situação anterior "A"
			if (camposModificados.isModifing("TOTLOTE")
					&& (camposModificados.isModifing("SITUACAO") && !"A".equals(camposModificados.getOldValue("SITUACAO")) 
					|| !camposModificados.isModifing("SITUACAO"))) {
				String msgErro;
				msgErro = this.i18n("naoPermitidoEdicaoTotLote");
				// Example: changing TOTLOTE alone, or together with SITUACAO moving from any old
				// value other than "A", throws; changing it while SITUACAO moves away from "A"
				// passes.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02808",
						new IllegalStateException(msgErro));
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
	         // Only month and year are compared, so days are ignored: a reference date and a
	         // movement date in the same month pass, while March against April, or the same month
	         // in different years, throws.
	         if (referencia.get(Calendar.MONTH) != dtMov.get(Calendar.MONTH) || referencia.get(Calendar.YEAR) != dtMov.get(Calendar.YEAR)) {
	             throw (InvalidParameterException) SKError.registry(TSLevel.ERROR, "CORE_E02809",
	             new InvalidParameterException(I18nServerSideBundle.getString("dtMovForaReferencia", MestreLoteListener.class)));
	         }
		}
	}
	
	public void validaNumLote(DynamicVO loteContabilVO, JdbcWrapper jdbc) throws Exception {
		MestreLoteUtils.validaNumLote(loteContabilVO, jdbc);		
	}

	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	    DynamicVO vo = (DynamicVO) event.getVo();
	
	    // Dates are normalized before the checks below read them.
	    ContabilidadeUtils.convertToOnlyDate((DynamicVO) vo, "REFERENCIA");
	    ContabilidadeUtils.convertToOnlyDate((DynamicVO) vo, "DTMOV");
		MestreLoteUtils.validaEdicaoLote(vo, EntityFacadeFactory.getDWFFacade());

		validaNumLote(vo, event.getJdbcWrapper());
		validaDtMovimentacao(vo);
	}

	public void beforeDelete(PersistenceEvent event)
	   throws Exception
	{
		MestreLoteUtils.validaEdicaoLote((DynamicVO)event.getVo(), EntityFacadeFactory.getDWFFacade());
	}
	

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

	   DynamicVO vo = (DynamicVO)event.getVo();		
	   
       // Edit permission and the TOTLOTE rule are checked before the dates are normalized, so a
       // rejected update fails before the value object is touched.
       MestreLoteUtils.validaEdicaoLote((DynamicVO)event.getVo(), EntityFacadeFactory.getDWFFacade());
       validaAlteracaoTotLote(event.getModifingFields());

       ContabilidadeUtils.convertToOnlyDate((DynamicVO)event.getVo(), "REFERENCIA");
	   ContabilidadeUtils.convertToOnlyDate((DynamicVO)event.getVo(), "DTMOV");		
			    
       ModifingFields modFields = event.getModifingFields();
       if(modFields.containsKey("REFERENCIA") || modFields.containsKey("DTMOV")) {
           validaDtMovimentacao(vo);
       }
       
       // Reached only after every check passes, since each one throws on failure.
       modFields.setReavaliate(true);

	}

	public String i18n(String chave) throws Exception {
		return i18n(chave, (Object[]) null);
	}

	/**
	 * Looks up the key in this class's server-side bundle and fills placeholders with params; the
	 * one-argument overload passes a null array.
	 */
	public String i18n(String chave, Object... params) throws Exception {
		String msg = I18nServerSideBundle.getString(chave, br.com.meldaria.modelcore.dwfdata.listeners.tcb.MestreLoteListener.class);
        return StringUtil.format(msg, params);
    }	
	
}
