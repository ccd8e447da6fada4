package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ControleAcessoDashboardsGOLListener extends PersistenceEventAdapter{

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			
			jdbc = coreEntityFacade.getJdbcWrapper();
			
			// Permission ids for this dashboard share a prefix built from NUDSB. For example,
			// NUDSB 12 gives "br.com.meldaria.menu.adicional.gol.12.%". The dot after the number
			// keeps dashboard 120 out of the match.
			String idAcessoLike = "br.com.meldaria.menu.adicional.gol." + vo.asInt("NUDSB") + ".%";
			
			// Only the deleted row's user's permissions with CODGRUPO 0 are removed. Group
			// permissions are left alone.
			FinderWrapper finder = new FinderWrapper("dd.Permissao","CODGRUPO = 0 and CODUSU = ? and IDACESSO like ? ",new Object[] { vo.asBigDecimal("CODUSU"), idAcessoLike });

			coreEntityFacade.removeByCriteria(finder);
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
