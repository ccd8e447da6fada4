/*
 * Before a bank-account query runs, narrows it for the logged-in user with a certification rule on
 * CODCTABCOINT, and also on CODEMP when the cascade parameter is on.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class ContaBancariaFinderListener implements FinderListener 
{

	@Override
	public void beforeExecute( EntityMetaData entity, FinderWrapper finder ) throws Exception 
	{
		BigDecimal codUsuarioLogado = ( BigDecimal ) JapeSessionContext.getProperty( "usuario_logado" );
		// With no logged-in user in the session context, or when the session asks to ignore these
		// rules, the finder runs unchanged.
		if ( codUsuarioLogado != null
				&& !JapeSession.getPropertyAsBoolean( CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE ) )
		{
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira( codUsuarioLogado, finder, "Conta Bancária", "CODCTABCOINT" );
			if ( MGECoreParameter.getParameterAsBoolean( "global.central.usa.certif.cascata" ) )
			{
				CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira( codUsuarioLogado, finder, "Empresa", "CODEMP" );
			}
		}
	}
	
}
