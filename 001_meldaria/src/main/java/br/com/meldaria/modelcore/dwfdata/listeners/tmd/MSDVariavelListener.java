/*
 * Maintains MSD variable records. On insert it stamps the logged-in user and the change time,
 * normalizes the variable name and discards MSDProximaResolucao data. On update it refreshes the
 * time stamp, clears resolution data when CFGDTRESOL changes and normalizes the name, unless a
 * one-shot session flag marks the change as automatic. Name normalization is written out in both
 * hooks, so the two copies must be changed together.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;

public class MSDVariavelListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The user comes from the JAPE session context, and CODUSU is set only on insert, never on
		// update.
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));

		// Timestamp
		Timestamp now = new Timestamp(System.currentTimeMillis());
		vo.setProperty("DTALTER", now);
		
		String varName = (String) vo.getProperty("NOMEVAR");
		// Names get a leading '$' and are lower-cased, so "Total" becomes "$total" and "$Total"
		// also becomes "$total". An empty or null name fails here with a runtime exception.
		if (varName.charAt(0) != '$')
			vo.setProperty("NOMEVAR", '$' + varName.toLowerCase());
		else
			vo.setProperty("NOMEVAR", varName.toLowerCase());

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucao", ""));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// removeProperty both reads and clears the flag, so it suppresses only this one update,
		// and a missing flag counts as false.
		Boolean atualizacaoAutomatica = (Boolean) JapeSessionContext.removeProperty("atualizacao.automatica");
		if (atualizacaoAutomatica == null || !atualizacaoAutomatica) {
			ModifingFields modifingFields = event.getModifingFields();
			DynamicVO vo = (DynamicVO) event.getVo();

			// Timestamp
			Timestamp now = new Timestamp(System.currentTimeMillis());
			vo.setProperty("DTALTER", now);
			
			// When CFGDTRESOL changes, both the MSDProximaResolucao records and this record's
			// PROXRESOL are cleared, so no earlier next-resolution value survives the change.
			if (modifingFields.isModifing("CFGDTRESOL")) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucao", ""));
				vo.setProperty("PROXRESOL", null);				
			}

			modifingFields.setReavaliate(true);
			
			String varName = (String) vo.getProperty("NOMEVAR");
			if (varName.charAt(0) != '$')
				vo.setProperty("NOMEVAR", '$' + varName.toLowerCase());
			else
				vo.setProperty("NOMEVAR", varName.toLowerCase());
		}
	}
}
