package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformDefaultValuesInitConfig;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Classe responsável por resolver valor(es) padrão(ões) de campo.
 */
public class ResourceDefautValuesResolver implements IResolver<Resource> {


	private static final String PREFIX = "cfg";
	private static final String AUTHORITHY = "defaultValues";

	private static final int CHAVE_INDEX = 0;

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
	public Resource resolve(ResourceURI uri) throws Exception {
		
		Resource resource = buildResource(uri);
		
		return resource;
	}


	private Resource buildResource(ResourceURI uri) {
		
		String chave = uri.getPath(CHAVE_INDEX);
		String basicURI = uri.getFormatedBasicURI();
		BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
		
		DynaformDefaultValuesInitConfig dynaformDedaultaConfigLoader =  new DynaformDefaultValuesInitConfig();
		// loadConfig receives the user, the key and two null arguments. The returned config's JSON
		// text is used as is.
		DynaformInitializeHelper.DynaformConfig defaultValues = dynaformDedaultaConfigLoader.loadConfig(userId, chave, null, null);
		String configString = defaultValues.getConfig().toString();
		
		Resource resource = new Resource(basicURI, configString);
		return resource;
	}

}
