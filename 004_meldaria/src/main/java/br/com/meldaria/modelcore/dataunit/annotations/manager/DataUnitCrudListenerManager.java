/*
 * Looks up a CRUD listener for an entity and resource. A static map from id to class name, the
 * DataUnitCrudListener annotation type and a predicate go to
 * DataUnitAnnotationsConfig.createInstance, and the result is cast to IDataUnitCrudListener.
 */
package br.com.meldaria.modelcore.dataunit.annotations.manager;

import br.com.meldaria.modelcore.dataunit.annotations.DataUnitCrudListener;
import br.com.meldaria.modelcore.dataunit.annotations.config.DataUnitAnnotationsConfig;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;

import java.util.HashMap;

public class DataUnitCrudListenerManager {
    private static HashMap<String, String> registred = new HashMap<>();
    /**
     * A repeated id overwrites the previous class name.
     */
    public static void register(String id, String classCanonicalName){
        registred.put(id, classCanonicalName);
    }

    public static IDataUnitCrudListener newInstance(String entity, String resourceId){
        return (IDataUnitCrudListener) DataUnitAnnotationsConfig.createInstance(registred, DataUnitCrudListener.class, (DataUnitCrudListener annotation) -> {
            String validResourceId = DataUnitAnnotationsConfig.clearResourceId(resourceId);
            // Both conditions must hold: an annotation declared for the right entity but another
            // resource does not match.
            if(annotation.entity().equals(entity) && annotation.resourceId().equals(validResourceId)){
                return true;
            }
            return false;
        });
    }
}
