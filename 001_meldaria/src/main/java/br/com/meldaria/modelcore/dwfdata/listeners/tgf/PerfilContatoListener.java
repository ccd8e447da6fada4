/*
 * Blocks linking a contact to a profile unless the Perfil referenced by CODTIPPARC is flagged as
 * analytic.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;


public class PerfilContatoListener extends PersistenceEventAdapter {

	/**
	 * Loads the Perfil entity by the new row's CODTIPPARC and throws only when its ANALITICO flag
	 * is exactly "N", so any other value lets the insert proceed. Updates are not checked, because
	 * only beforeInsert is overridden.
	 */
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		DynamicVO perfilVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO( "Perfil", newVO.asBigDecimal( "CODTIPPARC" ) );
	

		if ( perfilVO.asString( "ANALITICO" ).equals( "N" ) ) {
			throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E02219",
					new Exception( "Não é permitido vincular um perfil sintético. Favor informar um perfil analítico." ) );

		}
	}
}
