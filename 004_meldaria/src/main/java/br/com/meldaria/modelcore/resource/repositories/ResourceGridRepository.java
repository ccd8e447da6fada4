/*
 * Saves a grid configuration string unchanged for the logged-in user, under the key that
 * ResourceKeyUtils derives from the URI, inside a transaction of a session opened and closed per
 * call.
 */
package br.com.meldaria.modelcore.resource.repositories;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.utils.ResourceKeyUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ResourceGridRepository implements IResourceRepository {

    private static final String PREFIX = "cfg";

    private static final String AUTHORITHY = "grid";

    @Override
    public boolean canResolve(ResourceURI uri) {
        // Claims only URIs whose scheme is cfg and authority grid, compared ignoring case.
        if (!StringUtils.safelyEqualsIgnoreCase(PREFIX, uri.getSchema())) {
            return false;
        }
        if (!StringUtils.safelyEqualsIgnoreCase(AUTHORITHY, uri.getAuthority())) {
            return false;
        }
        return true;
    }

    @Override
    public Resource save(final ResourceURI uri, final Resource resource) throws Exception {
       
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
                    String chave = ResourceKeyUtils.getResourceKey(uri);
                    
                    // A null resource or empty configuration raises IllegalArgumentException
                    // inside the transaction, so nothing is stored; the session is still closed in
                    // finally.
                    String sourceConfig = resource != null ? resource.getResource() : null;
                    if (StringUtils.isEmpty(sourceConfig)) {
                        throw new IllegalArgumentException("Não é possivel salvar sem informar a configuração [ConfiguracaoRecurso -> CONFIG]");
                    }
                    
                    // Unlike the form repository, the string is stored without conversion to XML.
                    ConfigUtils.salvarConfig(codUsuLogado, chave, sourceConfig);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
        // Returns the resource passed in.
        return resource;
    }
}
