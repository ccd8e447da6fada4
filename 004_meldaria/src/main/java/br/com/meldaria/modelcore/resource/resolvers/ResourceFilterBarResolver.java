package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.CustomResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.DataDictionaryFilterResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.DefaultFilterResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.FileMetadataFilterResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.FilterStateResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.PersonalizedFilterResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.IFilterResolver;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.StringUtils;

/**
 * Classe responsável por obter as definições de filtros de tabelas que se originam a partir do código recurso de tela.
 */
public class ResourceFilterBarResolver implements IResolver<Resource> {

	private static final String PREFIX = "cfg";
	private static final String AUTHORITHY = "filter";

	/**
	 * Built once when the instance is created and reused by every resolve call on it. The order of
	 * the arguments to link is the order in which the filter resolvers are chained.
	 */
	private IFilterResolver filterResolver = IFilterResolver	// @formatter:off
			.link(
					  new DataDictionaryFilterResolver(), 
					  new FileMetadataFilterResolver(), 
					  new CustomResolver(), 
					  new PersonalizedFilterResolver(), 
					  new FilterStateResolver(), 
				      new DefaultFilterResolver());		// @formatter:on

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
		FilterBarConfig filterBarConfig = new FilterBarConfig(uri);
		filterResolver.resolve(filterBarConfig);

		// HTML escaping is off, so characters such as <, >, & and = stay literal in the JSON
		// instead of being written as unicode escapes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();

		return new Resource(filterBarConfig.getResourceID(), gson.toJson(filterBarConfig));
	}

}
