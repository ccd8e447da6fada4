/*
 * Chains IDUResolver instances, which are tried in the order they were registered; the first whose
 * canResolve accepts the URI produces the DataUnit. Instances come only from newResolver, and both
 * register methods return the same object so calls can be chained before resolve.
 */
package br.com.meldaria.modelcore.dataunit.resolvers;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.ArrayList;
import java.util.List;

import javax.resource.NotSupportedException;

public class DataUnitResolver {

	private List<IDUResolver> resolvers = new ArrayList<>();

	private DataUnitResolver() {
	}

	public static DataUnitResolver newResolver() {
		return new DataUnitResolver();
	}
	
	public DataUnitResolver register(IDUResolver resolver) {
		resolvers.add(resolver);
		return this;
	}

	public DataUnitResolver resgister(List<IDUResolver> resolvers) {
		this.resolvers.addAll(resolvers);
		return this;
	}
	
	public DataUnit resolve(ResourceURI uri) throws Exception {
		this.checkRequirements(uri);
		return this.resolveDataUnit(uri);
	}


	/**
	 * Only the first matching resolver runs. If none matches, or the matching one returns null, a
	 * NotSupportedException naming the schema and URI is thrown.
	 */
	private DataUnit resolveDataUnit(ResourceURI uri) throws Exception {
		DataUnit dataUnit = null;
		for (IDUResolver resolver : resolvers) {
			if (resolver.canResolve(uri)) {
				dataUnit = resolver.resolve(uri);
				break;
			}
		}

		if (dataUnit == null) {
			throw new NotSupportedException(String.format("Schema [%s] de DataUnit não suportado: %s",
					uri.getSchema(), uri));
		}

		return dataUnit;
	}
	
	/**
	 * Runs before any resolver is asked, so a null URI or an empty resolver list fails with its
	 * own IllegalStateException.
	 */
	private void checkRequirements(ResourceURI uri) {
		if (uri == null) {
			throw new IllegalStateException("URI do DataUnit não foi informada");
		}

		if (resolvers.isEmpty()) {
			throw new IllegalStateException("Nenhum resolvedor de DataUnit foi informado");
		}
	}

}
