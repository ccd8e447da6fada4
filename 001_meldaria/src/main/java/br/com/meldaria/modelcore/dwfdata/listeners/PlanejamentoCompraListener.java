/*
 * Stops a purchase plan's CONFIG from changing once orders exist for it. On update, when CONFIG is
 * among the modified fields, it searches for CabecalhoNota rows whose NUPCA equals the plan's
 * NUPCA and throws if any is found. Changes to other fields pass unchecked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class PlanejamentoCompraListener extends PersistenceEventAdapter {
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO planejamentoVO = (DynamicVO) event.getVo();

		if(modFields.isModifing("CONFIG")) {
			Collection<DynamicVO> cabVos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUPCA = ?", planejamentoVO.asBigDecimal("NUPCA")));

			// A single matching note is enough to block the change, and the contents of the notes
			// are not inspected.
			if (!cabVos.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04528", new Exception("Planejamento de compras ja possui pedidos lançados. Não é permitido alterar a configuração"));
			}
		}
	}
}
