/*
 * Looks up a filter bar resolver for a resource. register fills a static map from id to class
 * name, and newInstance passes that map, the CustomFilterBarResolver annotation type and a
 * matching predicate to DataUnitAnnotationsConfig.createInstance, then casts what it returns.
 */
package br.com.meldaria.modelcore.dataunit.annotations.manager;

import br.com.meldaria.modelcore.dataunit.annotations.CustomFilterBarResolver;
import br.com.meldaria.modelcore.dataunit.annotations.config.DataUnitAnnotationsConfig;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.ICustomFilterBarResolver;

import java.util.HashMap;

public class CustomFilterBarResolverManager {
    private static HashMap<String, String> registred = new HashMap<>();
    /**
     * A repeated id replaces the earlier class name, because HashMap.put overwrites the value.
     */
    public static void register(String id, String classCanonicalName){
        registred.put(id, classCanonicalName);
    }

    public static ICustomFilterBarResolver newInstance(String resourceId){
        return (ICustomFilterBarResolver) DataUnitAnnotationsConfig.createInstance(registred, CustomFilterBarResolver.class, (CustomFilterBarResolver annotation) -> {
            String validResourceId = DataUnitAnnotationsConfig.clearResourceId(resourceId);
            // Only the requested id goes through clearResourceId; the annotation's resourceId is
            // compared exactly as declared.
            if(annotation.resourceId().equals(validResourceId)){
                return true;
            }
            return false;
        });
    }
}
