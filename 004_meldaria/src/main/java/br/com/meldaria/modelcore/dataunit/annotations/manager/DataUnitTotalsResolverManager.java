/*
 * Looks up a totals resolver by name. newInstance passes the static registry, the
 * DataUnitTotalsResolver annotation type and a predicate to
 * DataUnitAnnotationsConfig.createInstance, then casts the result to ITotalsResolver.
 */
package br.com.meldaria.modelcore.dataunit.annotations.manager;

import br.com.meldaria.modelcore.dataunit.annotations.DataUnitTotalsResolver;
import br.com.meldaria.modelcore.dataunit.annotations.config.DataUnitAnnotationsConfig;
import br.com.meldaria.modelcore.dataunit.totals.resolvers.ITotalsResolver;

import java.util.HashMap;

public class DataUnitTotalsResolverManager {
    private static HashMap<String, String> registred = new HashMap<>();
    public static void register(String id, String classCanonicalName){
        registred.put(id, classCanonicalName);
    }

    public static ITotalsResolver newInstance(String name){
        return (ITotalsResolver) DataUnitAnnotationsConfig.createInstance(registred, DataUnitTotalsResolver.class, (DataUnitTotalsResolver annotation) -> {
            // The name passes through the same clearResourceId used for resource ids in the other
            // managers before it is compared.
            String validName = DataUnitAnnotationsConfig.clearResourceId(name);
            if(annotation.name().equals(validName)){
                return true;
            }
            return false;
        });
    }
}
