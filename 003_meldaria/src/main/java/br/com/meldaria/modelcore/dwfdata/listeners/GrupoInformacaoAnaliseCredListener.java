/*
 * Before a GrupoInformacaoAnaliseCred row is inserted, requires ORDEM to be filled and rejects the
 * insert when another row with the same CODCRED already uses that ORDEM, keeping ORDEM unique per
 * CODCRED for inserts.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class GrupoInformacaoAnaliseCredListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		Collection grupoInformacaoAnaliseCredito = null;
		if (vo.asBigDecimal("ORDEM") != null) {
			// Any match at all, whatever its other fields, blocks the insert. Updates are not
			// checked by this listener.
			grupoInformacaoAnaliseCredito = entityFacade.findByDynamicFinder(new FinderWrapper("GrupoInformacaoAnaliseCred", "this.CODCRED = ? AND this.ORDEM = ?",
					new Object[] { vo.asBigDecimal("CODCRED"), vo.asBigDecimal("ORDEM") }));
			if (grupoInformacaoAnaliseCredito.size() > 0)
				throw new PersistenceException("Já existe grupo com esta ordem.");
		} else {
			throw new PersistenceException("Ordem deve ser preenchida.");
		}
	}
}
