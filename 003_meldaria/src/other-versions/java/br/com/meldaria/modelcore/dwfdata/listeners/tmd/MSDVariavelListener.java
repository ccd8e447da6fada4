/*
 * Stamps variable records with the user and change time and normalises NOMEVAR to lower case with
 * a leading $ on insert and on normal updates. An insert, or an update that changes CFGDTRESOL,
 * also runs removeByCriteria on MSDProximaResolucao with an empty criteria string, and that update
 * path also clears PROXRESOL.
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
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		vo.setProperty("DTALTER", now);

		String varName = (String)vo.getProperty("NOMEVAR");
		// Only the first character is tested, before lower-casing. For example, "Total" becomes
		// "$total" and "$Total" becomes "$total".
		if(varName.charAt(0) != '$'){
			vo.setProperty("NOMEVAR", new StringBuilder("$").append(varName.toLowerCase()).toString());
		}else{
			vo.setProperty("NOMEVAR", varName.toLowerCase());
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucao", ""));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// A single-use flag, removed on read. True skips the stamping, the cleanup, setReavaliate
		// and name normalisation for this one update; null counts as false.
		Boolean atualizacaoAutomatica = (Boolean) JapeSessionContext.removeProperty("atualizacao.automatica");
		if (atualizacaoAutomatica == null || !atualizacaoAutomatica) {
			ModifingFields modifingFields = event.getModifingFields();
			DynamicVO vo = (DynamicVO) event.getVo();
			Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
			vo.setProperty("DTALTER", now);
			if (modifingFields.isModifing("CFGDTRESOL")) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucao", ""));
				vo.setProperty("PROXRESOL", null);
			}
			modifingFields.setReavaliate(true);
			
			// Applies the same prefix and lower-case rule as beforeInsert, after setReavaliate has
			// been called.
			String varName = (String)vo.getProperty("NOMEVAR");
			if(varName.charAt(0) != '$'){
				vo.setProperty("NOMEVAR", new StringBuilder("$").append(varName.toLowerCase()).toString());
			}else{
				vo.setProperty("NOMEVAR", varName.toLowerCase());
			}
			
		}
	}
}
