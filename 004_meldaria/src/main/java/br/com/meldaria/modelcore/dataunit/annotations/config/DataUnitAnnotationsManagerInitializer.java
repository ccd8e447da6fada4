/*
 * Registers, for one annotation type, every scanned class that carries it and implements the
 * required interface. register asks Reflections for annotated types, skips those not assignable to
 * the interface, builds an id from the annotation's member values, and passes the id and canonical
 * class name to the callback. Any exception for a class is swallowed, so that class is silently
 * left unregistered.
 */
package br.com.meldaria.modelcore.dataunit.annotations.config;

import br.com.meldaria.modelcore.dataunit.annotations.config.DataUnitAnnotationsConfig.DataUnitAnnotationsRegistrable;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.reflections.Reflections;

public class DataUnitAnnotationsManagerInitializer<T> {

	private Class<? extends Annotation> annotation;

	private Class<? extends T> requiredInterface;

	private DataUnitAnnotationsRegistrable registrable;

	public DataUnitAnnotationsManagerInitializer(Class<? extends Annotation> annotation, Class<? extends T> requiredInterface,
			DataUnitAnnotationsRegistrable registrable) {
		this.annotation = annotation;
		this.requiredInterface = requiredInterface;
		this.registrable = registrable;

	}

	public void register(Reflections reflections) {
		Set<Class<?>> annotatedClasses = reflections.getTypesAnnotatedWith(annotation);

		annotatedClasses.forEach(annotatedClass -> {
			try {
				if (requiredInterface.isAssignableFrom(annotatedClass)) {
					Class<? extends T> clazz = (Class<? extends T>) annotatedClass;
					String id = createId(clazz, annotation);
					String classCanonicalName = clazz.getCanonicalName();
					registrable.register(id, classCanonicalName);
				}
			} catch (Exception e) {

			}
		});
	}

	/**
	 * Each declared member becomes "name=value;". For example, entity "X" and resourceId "r" give
	 * "entity=X;resourceId=r;". getDeclaredMethods has no guaranteed order, but createInstance
	 * parses ids into a map, so the order does not matter there.
	 */
	private <ANNOTATION_TYPE extends Annotation> String createId(Class<?> clazz, Class<ANNOTATION_TYPE> annotationClazz)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		ANNOTATION_TYPE annotation = clazz.getAnnotation(annotationClazz);
		Method[] methods = annotationClazz.getDeclaredMethods();
		StringBuilder sb = new StringBuilder();
		for (Method method : methods) {
			String methodName = method.getName();
			Object value = method.invoke(annotation, (Object[]) null);
			sb.append(methodName + "=");
			sb.append(value + ";");
		}
		return sb.toString();
	}

}
