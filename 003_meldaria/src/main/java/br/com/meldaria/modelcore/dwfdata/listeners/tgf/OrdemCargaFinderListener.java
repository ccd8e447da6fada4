/*
 * Before each finder runs, if the session context has a logged-in user code, passes that user and
 * the finder to CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira with "EMPRESA" and
 * "CODEMP" so it can add its criteria.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class OrdemCargaFinderListener implements FinderListener
{
    public void beforeExecute( EntityMetaData entity, FinderWrapper finder ) throws Exception
    {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        // With no "usuario_logado" in the session context, the finder runs unchanged.
        if ( codUsuarioLogado != null )
        {
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira( codUsuarioLogado,  finder ,  "EMPRESA", "CODEMP") ;
        }
    }
}
