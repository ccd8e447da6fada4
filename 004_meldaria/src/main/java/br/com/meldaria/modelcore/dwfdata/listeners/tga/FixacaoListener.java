/*
 * Finder listener that, before each query on its entity, adds the company restriction from
 * CentralCertificacaoUtils for the logged-in user, linking EMPRESA through CODEMP. When the
 * session has no usuario_logado, no restriction is added.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class FixacaoListener implements FinderListener
{
	public FixacaoListener()
	{
	}
	
	@Override
	public void beforeExecute(EntityMetaData itemEMD, FinderWrapper finderModifingFields) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null)
		{
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finderModifingFields, "EMPRESA", "CODEMP");
		}
	}
	
}
