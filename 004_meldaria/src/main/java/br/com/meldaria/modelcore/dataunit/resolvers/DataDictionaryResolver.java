/*
 * Turns a resource URI whose schema is "dd" into a DataUnit. canResolve checks the schema, and
 * resolve splits the URI into entity name and resource id through DataUnitDDUtils and reads the
 * onlyLabel parameter. It then passes these to the string-based resolve, which builds the DataUnit
 * with DataUnitDDBuilder and attaches an interceptor looked up for that entity and resource.
 */
package br.com.meldaria.modelcore.dataunit.resolvers;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitInterceptorManager;
import br.com.meldaria.modelcore.dataunit.builders.DataUnitDDBuilder;
import br.com.meldaria.modelcore.dataunit.interceptor.IDataUnitInterceptor;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;
import br.com.meldaria.modelcore.dataunit.utils.ResourceDetail;
import br.com.meldaria.modelcore.resource.resolvers.IResolver;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

public class DataDictionaryResolver implements IResolver<DataUnit> {

	private static final String DD_SCHEMA = "dd";
	
	@Override
	public boolean canResolve(ResourceURI uri) {
		// The comparison ignores case, so "DD" or "Dd" are accepted as well.
		return DD_SCHEMA.equalsIgnoreCase(uri.getSchema());
	}

	@Override
	public DataUnit resolve(ResourceURI uri) throws Exception {
		ResourceDetail resource = DataUnitDDUtils.resolveResourcePath(uri);
		String entityName = resource.getEntityName();
		String resourceId = resource.getResourceId();
		String formatedURI = uri.getFormatedURI();
		boolean onlyLabel = uri.getParamAsBoolean("onlyLabel");
		DataUnit dataUnit = this.resolve(entityName, resourceId, formatedURI, onlyLabel);
		
		return dataUnit;
	}

	/**
	 * If the manager yields null, an anonymous IDataUnitInterceptor that overrides nothing is used
	 * instead, so the builder always gets a non-null interceptor.
	 */
	public IDataUnitInterceptor resolveDataUnitInterceptor(String entityName, String resourceId) throws Exception {
		IDataUnitInterceptor dataUnitInterceptor = DataUnitInterceptorManager.newInstance(entityName, resourceId);
		if (dataUnitInterceptor == null) {
			dataUnitInterceptor = new IDataUnitInterceptor() { };
		}
		return dataUnitInterceptor;
	}
	
	/**
	 * The formatted URI becomes the DataUnit's name, and the interceptor is looked up while the
	 * builder chain runs, before build.
	 */
	public DataUnit resolve(String entityName, String resourceId, String formatedURI, boolean onlyLabel) throws Exception {
		
		DataUnit dataUnit = DataUnitDDBuilder.newDataUnit(entityName)
			.resourceId(resourceId)
			.name(formatedURI)
			.onlyLabel(onlyLabel)
			.dataUnitInterceptor(resolveDataUnitInterceptor(entityName, resourceId))
			.build();
		
		return dataUnit;
	}

}
