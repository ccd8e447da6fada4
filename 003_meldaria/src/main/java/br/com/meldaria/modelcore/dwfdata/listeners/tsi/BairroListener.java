/*
 * Rejects a new Bairro row whose NOMEBAI matches an existing row. It runs a finder on that name
 * before the insert and throws a PersistenceException naming the duplicate. Only inserts are
 * checked, so renaming a row to an existing name through an update is not caught here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class BairroListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent persistenceevent) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO vo = (DynamicVO) persistenceevent.getVo();
		
		Collection bairros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Bairro", "this.NOMEBAI = ?", new Object[]{vo.asString("NOMEBAI")}));
		
		if (!bairros.isEmpty()){
			throw new PersistenceException("Já existe um bairro cadastrado com o nome "+vo.asString("NOMEBAI") );
		}
		
	}
	
	

}
