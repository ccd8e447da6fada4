package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Classe responsável por resolver autorização de tela a partir do código tela, completando com "cfg://auth/" seguido do código da tela. 
 */
public class ResourceAuthConfigResolver implements IResolver<Resource> {

	
	
	private static final String PREFIX = "cfg";
	private static final String AUTHORITHY = "auth";

	private static final int RESOURCEID_INDEX = 0;
	
	@Override
	public boolean canResolve(ResourceURI uri) {

		if (!StringUtils.safelyEqualsIgnoreCase(PREFIX, uri.getSchema())) {
			return false;
		}

		if (!StringUtils.safelyEqualsIgnoreCase(AUTHORITHY, uri.getAuthority())) {
			return false;
		}

		return true;
	}

	@Override
	public Resource resolve(ResourceURI uri) throws Exception  {
		String resourceId = uri.getPath(RESOURCEID_INDEX);
		
		if (StringUtils.isEmpty(resourceId)) {
			throw new Exception("Impossível resolver autorização da tela, pois \"resourceID\" é nulo!");
		}
		
		String config = processAccessAuthorization(resourceId);
		
		return new Resource(resourceId, config);
	}
	
	private String processAccessAuthorization (String resourceID) {
		BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
		JsonObject authSf = null;
		
		// Any failure is rethrown as IllegalStateException carrying the resource id and the cause.
		// This includes a null JSON object, whose toString throws inside the try.
		try {
			authSf = MGEAuthorizationManager.getAuthorizationSfConfig(resourceID, userID);
			return authSf.toString();
		} catch (Exception e) {
			throw new IllegalStateException(
					String.format("Erro interno: Não foi possível carregar autorização de tela '%s' ", resourceID), e);	
		}
	}

}
