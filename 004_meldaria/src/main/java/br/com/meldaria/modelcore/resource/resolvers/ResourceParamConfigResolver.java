package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.parameters.IMGEParamService;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Classe responsável por retornar lista de parâmetros de sistemas a partir de uma lista de "nomeParametro" separados por vírgula, informada no parâmetro "params" da URI.
 * <br>param://application/?params=xxxxxx,yyyy,zzzzzz
 */
public class ResourceParamConfigResolver implements IResolver<Resource> {

	private static final String PREFIX = "param";
	private static final String AUTHORITHY = "application";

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

		// A comma-separated list of parameter names; e.g. ?params=A,B asks for A and B.
		String params = uri.getParamAsString("params");

		if (StringUtils.isEmpty(params)) {
			throw new Exception("Impossível resolver os paramêtros do sistema, pois não foi informado nenhuma lista de \"paramêtros\"!");
		}

		Resource resource = buildResource(uri, params);
		
		return resource;
	}


	// monta o recurso com os valores dos parâmetros de sistema solicitados, em JSON
	private Resource buildResource(ResourceURI uri, String params) {
		Collection<String> nameParams = StringUtils.commaSeparetedToCollection(params);

		if (params.isEmpty()) {
			return null;
		}

		Map<String, String> parameters = IMGEParamService.get().resolveParametersFormatted(nameParams);
		
		// When no parameter matches, null is returned, and Resolver then reports this URI as not
		// supported.
		if (parameters.isEmpty()) {
			return null;
		}

		String basicURI = uri.getFormatedBasicURI();
		// Serialized as a flat JSON object mapping each name to its formatted value, e.g.
		// {"A":"..."}.
		String resourceValue = new Gson().toJson(parameters); 

		
		Resource resource = new Resource(basicURI, resourceValue);
		return resource;
	}
}
