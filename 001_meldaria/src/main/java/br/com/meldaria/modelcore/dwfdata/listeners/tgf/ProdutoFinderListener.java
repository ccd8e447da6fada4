/*
 * Restricts product searches before they run. For a logged-in user it attaches foreign-instance
 * rules on the product and product-group keys. Inside a service call it can also make the finder
 * ignore the entity's default criteria.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ProdutoFinderListener implements FinderListener
{
	private static final String CENTRAL_NOTAS = "br.com.meldaria.com.mov.CentralNotas";	
	
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception
	{
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		// With no user in the session context, this block adds no rule and the finder keeps its
		// criteria unchanged.
		if (codUsuarioLogado != null)
		{
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Produto", "CODPROD");
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Grupo de Produto", "CODGRUPOPROD");
		}
		
		// Verifica os serviços que não possuem produtos vinculados
		ServiceContext sctx = ServiceContext.getCurrent();
		// Both a current service context and the parameter being on are required. A blank resource
		// id becomes null, so it never matches the constant.
		if( sctx!=null && MGECoreParameter.getParameterAsBoolean("serv.filtra.servicos.por.usoprod") ) {
			String resourceId = StringUtils.getEmptyAsNull( sctx.getResourceId() );
			if( CENTRAL_NOTAS.equals(resourceId) ) {
				// Na central de notas os critérios padrão da entidade são ignorados
				finder.setIgnoreEntityCriteria( true );
			}
		}		
	}
}
