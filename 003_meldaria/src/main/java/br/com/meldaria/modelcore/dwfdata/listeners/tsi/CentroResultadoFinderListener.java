/*
 * Restricts Centro de Resultado finder queries for the logged-in user. Before each finder runs,
 * the user code from the session and the finder are passed to CentralCertificacaoUtils together
 * with the entity label and the CODCENCUS column. With no user in the session, the finder runs
 * unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class CentroResultadoFinderListener implements FinderListener {

    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {

    	BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
    	
    	if(codUsuarioLogado != null)
    		CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Centro de Resultado", "CODCENCUS");
 

    }

}
