/*
 * Before a finder runs, it adds a company restriction on the Empresa/CODEMP link for the logged-in
 * user through CentralCertificacaoUtils. With no user in the session, the finder runs unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class InventarioFinderListener implements FinderListener {
 
	
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder)throws Exception {
		
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if(codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
		}
			
	}

}
