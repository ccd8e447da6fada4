/*
 * Before a finder query runs, reads the logged-in user code from the session property
 * "usuario_logado". When it is present, passes it with the finder, the label "Empresa Pessoal" and
 * the key column "CODEMP" to CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira, which may
 * add a restriction.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class EmpresaPessoalFinderListener implements FinderListener
{

    @Override
    public void beforeExecute(EntityMetaData entityMetaData, FinderWrapper finder) throws Exception
    {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        // Without a logged user in the session, the finder runs unchanged.
        if (codUsuarioLogado != null)
        {
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa Pessoal", "CODEMP");
        }
    }
}
