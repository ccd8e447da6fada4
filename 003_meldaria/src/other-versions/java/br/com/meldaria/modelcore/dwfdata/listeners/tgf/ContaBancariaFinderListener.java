/*
 * Restricts bank account queries for the logged-in user: before each finder runs, it asks
 * CentralCertificacaoUtils to add a rule on CODCTABCOINT under the "Conta Bancária" label. When
 * the global cascade parameter is on, it adds a second rule on CODEMP under "Empresa".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class ContaBancariaFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// Without a logged-in user in the session, the finder runs unchanged.
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Conta Bancária", "CODCTABCOINT");
			
			if(MGECoreParameter.getParameterAsBoolean("global.central.usa.certif.cascata")) {
				CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
			}
		}
	}

}
