/*
 * Before each update of a proposal print configuration, stamps the vendor code, name and email
 * from the Usuario row of the session's "usuario_logado" user. Any edit therefore overwrites
 * whoever was shown as seller with the user saving it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class ConfiguracaoImpressaoPropostaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO configuracaoImpressaoVO = (DynamicVO) event.getVo();
		
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuarioLogado});
		
		// CODVEND takes the user's CODUSU, not a separate vendor code.
		configuracaoImpressaoVO.setProperty("CODVEND", usuarioVO.getProperty("CODUSU"));
		configuracaoImpressaoVO.setProperty("NOMEVENDEDOR", usuarioVO.getProperty("NOMEUSU"));
		
		configuracaoImpressaoVO.setProperty("EMAILVENDEDOR", usuarioVO.getProperty("EMAIL"));
	}

}
