/*
 * Discovers annotated classes and resolves them back to instances. A static block builds five
 * initializers, each pairing an annotation with the interface its classes must implement and a
 * manager's register callback. load scans a package and runs every initializer, so each matching
 * class reaches its manager under an id that encodes the annotation's member values as
 * "name=value;" pairs. createInstance reverses this: it rebuilds an annotation from each
 * registered id, asks a validator whether it matches, and instantiates the first matching class by
 * name.
 */
package br.com.meldaria.modelcore.dataunit.annotations.config;

import br.com.meldaria.modelcore.dataunit.annotations.CustomFilterBarResolver;
import br.com.meldaria.modelcore.dataunit.annotations.DataExporterInterceptor;
import br.com.meldaria.modelcore.dataunit.annotations.DataUnitCrudListener;
import br.com.meldaria.modelcore.dataunit.annotations.DataUnitInterceptor;
import br.com.meldaria.modelcore.dataunit.annotations.DataUnitTotalsResolver;
import br.com.meldaria.modelcore.dataunit.annotations.manager.CustomFilterBarResolverManager;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataExporterInterceptorManager;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitCrudListenerManager;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitInterceptorManager;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitTotalsResolverManager;
import br.com.meldaria.modelcore.dataunit.dataexporter.IDataExporterInterceptor;
import br.com.meldaria.modelcore.dataunit.interceptor.IDataUnitInterceptor;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.dataunit.totals.resolvers.ITotalsResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.ICustomFilterBarResolver;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.reflections.Reflections;

import sun.reflect.annotation.AnnotationParser;

public class DataUnitAnnotationsConfig {

    /**
     * Decides whether an annotation rebuilt from a registered id matches what the caller of
     * createInstance is looking for.
     */
    public interface DataUnitAnnotationValidator<ANNOTATION_TYPE> {
        boolean validateAnnotation(ANNOTATION_TYPE annotation);
    }

    public interface DataUnitAnnotationsRegistrable {
        void register(String id, String classCanonicalName);
    }

    /**
     * Filled by createInitializer. The static block adds its five entries before any static method
     * such as load can run, and load scans them in list order.
     */
    private static ArrayList<DataUnitAnnotationsManagerInitializer<?>> dataUnitAnnotationManagerInitializers = new ArrayList<>();

    static {

        createInitializer(DataUnitCrudListener.class, IDataUnitCrudListener.class,
                (id, classCanonicalName) -> DataUnitCrudListenerManager.register(id, classCanonicalName));

        createInitializer(DataUnitInterceptor.class, IDataUnitInterceptor.class,
                (id, classCanonicalName) -> DataUnitInterceptorManager.register(id, classCanonicalName));

        createInitializer(DataUnitTotalsResolver.class, ITotalsResolver.class,
                (id, classCanonicalName) -> DataUnitTotalsResolverManager.register(id, classCanonicalName));

        createInitializer(CustomFilterBarResolver.class, ICustomFilterBarResolver.class,
                (id, classCanonicalName) -> CustomFilterBarResolverManager.register(id, classCanonicalName));
        
        createInitializer(DataExporterInterceptor.class, IDataExporterInterceptor.class,
                (id, classCanonicalName) -> DataExporterInterceptorManager.register(id, classCanonicalName));

    }

    /**
     * One Reflections scan of basePackage is shared by all initializers. Registration happens only
     * here, so managers stay empty until load is called.
     */
    public static void load(String basePackage) {

        Reflections reflections = new Reflections(basePackage);
        for (DataUnitAnnotationsManagerInitializer<?> dataUnitAnnotationManagerInitializer : dataUnitAnnotationManagerInitializers) {
              dataUnitAnnotationManagerInitializer.register(reflections);
        }
    }

    public static <INTERFACE_TYPE, ANNOTATION_TYPE extends Annotation> INTERFACE_TYPE createInstance(
            HashMap<String, String> registred, Class<ANNOTATION_TYPE> annotationClass,
            DataUnitAnnotationValidator<ANNOTATION_TYPE> dataUnitAnnotationValidator) {

        // HashMap iteration order is unspecified. If several entries validate, which class is
        // returned does not follow registration order.
        for (Map.Entry<String, String> pair : registred.entrySet()) {
            String id = pair.getKey();
            String classCanonicalName = pair.getValue();

            // For example, "entity=X;resourceId=r;" splits into "entity=X" and "resourceId=r",
            // because String.split drops the trailing empty piece. Each piece then splits into a
            // member name and a value. Values stay Strings, matching the String members of the
            // annotations above.
            String[] args = id.split(";");
            HashMap<String, Object> propMap = new HashMap<>();
            for (String arg : args) {
                String[] prop = arg.split("=");
                String propName = prop[0];
                String propValue = prop[1];
                propMap.put(propName, propValue);
            }

            // AnnotationParser.annotationForMap, an internal JDK API, builds an annotation proxy
            // whose members return the map's values.
            ANNOTATION_TYPE annotation = (ANNOTATION_TYPE) AnnotationParser.annotationForMap(annotationClass,
                    (Map<String, Object>) propMap);
            if (dataUnitAnnotationValidator.validateAnnotation(annotation)) {
                try {
                    Class<? extends INTERFACE_TYPE> clazz = (Class<? extends INTERFACE_TYPE>) Class
                            .forName(classCanonicalName);
                    // newInstance needs an accessible no-argument constructor. If loading or
                    // instantiation fails, the loop moves on to the next registered entry instead
                    // of failing.
                    return clazz.newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    continue;
                }
            }
        }
        // Reached when the map is empty, no entry validates, or every validated class failed to
        // instantiate.
        return null;
    }

    /**
     * Entries added after load has run are not scanned until load is called again.
     */
    public static <T> void createInitializer(Class<? extends Annotation> annotation,
            Class<? extends T> requiredInterface, DataUnitAnnotationsRegistrable registrable) {

        DataUnitAnnotationsManagerInitializer<T> dataUnitAnnotationManagerInitializer = new DataUnitAnnotationsManagerInitializer<T>(
                annotation, requiredInterface, registrable);
        dataUnitAnnotationManagerInitializers.add(dataUnitAnnotationManagerInitializer);
    }

    // removes the suffix starting at "__" from the resourceId
    public static String clearResourceId(String resourceID) {
        // The check is > 0, so a "__" at position 0 leaves the id unchanged. Only the first "__"
        // counts: "a__b__c" becomes "a".
        if (resourceID.indexOf("__") > 0) {
            return resourceID.substring(0, resourceID.indexOf("__"));
        }
        return resourceID;
    }
}
