/*
 * Before a row of this entity is deleted, removes every AlteracaoMetaOrcamento whose CODMETA,
 * CODSOLICITANTE and NUSOLICITACAO equal the row's, through the DWF facade, so those rows are gone
 * before the row itself is deleted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgm;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class SolicitacaoLiberacaoOrcamentoListener extends PersistenceEventAdapter {
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The array order must match the order of the ? placeholders in the criteria string.
		Object[] campos = { vo.asBigDecimal("CODMETA"), vo.asBigDecimal("CODSOLICITANTE"), vo.asBigDecimal("NUSOLICITACAO") };
		dwfFacade.removeByCriteria(new FinderWrapper("AlteracaoMetaOrcamento", "this.CODMETA = ? and this.CODSOLICITANTE = ? and this.NUSOLICITACAO = ?", campos));
	}
}
