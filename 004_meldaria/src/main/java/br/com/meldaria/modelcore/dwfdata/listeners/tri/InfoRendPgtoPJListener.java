/*
 * beforeDelete reads the record from the event as a DynamicVO and gives it, without the JDBC
 * wrapper, to ValidadorDelecaoEvento.validarDelecaoTabelaPai; exceptions there propagate uncaught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class InfoRendPgtoPJListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO infoRendPgtoPJ = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(infoRendPgtoPJ);
	}	
}
