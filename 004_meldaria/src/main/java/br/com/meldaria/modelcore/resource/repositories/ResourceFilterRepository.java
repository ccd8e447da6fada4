/*
 * Saves a filter configuration string for the logged-in user, taking the configuration key from
 * the first URI path segment and running the write inside a transaction of a freshly opened
 * session.
 */
package br.com.meldaria.modelcore.resource.repositories;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ResourceFilterRepository implements IResourceRepository {

	private static final String PREFIX = "cfg";

	private static final String AUTHORITHY = "filter";

	private static final int CHAVE_INDEX = 0;

	@Override
	public boolean canResolve(ResourceURI uri) {
		// Handles only URIs with scheme cfg and authority filter, both compared ignoring case.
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
					// Path segment 0 is the configuration key; an empty key or an empty
					// configuration aborts with IllegalArgumentException before anything is
					// stored.
					String chave = uri.getPath(CHAVE_INDEX);
					if (StringUtils.isEmpty(chave)) {
						throw new IllegalArgumentException("Não é possivel salvar sem a chave da configuração [ConfiguracaoRecurso -> CHAVE]");
					}

					String sourceConfig = resource != null ? resource.getResource() : null;
					if (StringUtils.isEmpty(sourceConfig)) {
						throw new IllegalArgumentException("Não é possivel salvar sem informar a configuração [ConfiguracaoRecurso -> CONFIG]");
					}
					
					ConfigUtils.salvarConfig(codUsuLogado, chave, sourceConfig);
				}
			});
		} finally {
			// The session is closed in finally, so it is released even when validation inside the
			// transaction throws.
			JapeSession.close(hnd);
		}
		// Returns the same resource object that was passed in.
		return resource;
	}
}
