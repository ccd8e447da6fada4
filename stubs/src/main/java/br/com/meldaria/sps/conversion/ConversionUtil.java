// Replacement for br.com.meldaria.sps.conversion.ConversionUtil (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.conversion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import br.com.meldaria.sps.conversion.exception.ConversionException;

/**
 * A registry of converters by source type, target type and optional name ("sub-converter"). A
 * converter registered for a supertype or interface of the source's class serves it too.
 */
public class ConversionUtil {

	private final Map<String, Converter<?, ?>> converters = new ConcurrentHashMap<String, Converter<?, ?>>();

	public ConversionUtil() {
	}

	public <S, T> void registryConverter(Class<S> sourceType, Class<T> targetType, Converter<? super S, ? extends T> converter) {
		registryConverter(sourceType, targetType, converter, null);
	}

	public <S, T> void registryConverter(Class<S> sourceType, Class<T> targetType, Converter<? super S, ? extends T> converter, String subConverter) {
		converters.put(key(sourceType, targetType, subConverter), converter);
	}

	public boolean canConvert(Class<?> sourceType, Class<?> targetType) {
		return canConvert(sourceType, targetType, null);
	}

	public boolean canConvert(Class<?> sourceType, Class<?> targetType, String subConverter) {
		return find(sourceType, targetType, subConverter) != null;
	}

	public <S, T> T convert(S source, Class<T> targetType) {
		return convert(source, targetType, (String) null);
	}

	@SuppressWarnings("unchecked")
	public <S, T> T convert(S source, Class<T> targetType, String subConverter) {
		if (source == null) {
			return null;
		}
		return convert(source, (Class<S>) source.getClass(), targetType, subConverter);
	}

	public <S, T> T convert(S source, Class<S> sourceType, Class<T> targetType) {
		return convert(source, sourceType, targetType, null);
	}

	@SuppressWarnings("unchecked")
	public <S, T> T convert(S source, Class<S> sourceType, Class<T> targetType, String subConverter) {
		if (source == null) {
			return null;
		}
		Converter<Object, Object> c = (Converter<Object, Object>) find(sourceType, targetType, subConverter);
		if (c == null) {
			throw new ConversionException("No converter from " + sourceType.getName() + " to " + targetType.getName()
					+ (subConverter == null ? "" : " (" + subConverter + ")"));
		}
		return (T) c.convert(source);
	}

	private Converter<?, ?> find(Class<?> sourceType, Class<?> targetType, String subConverter) {
		for (Class<?> s : hierarchy(sourceType)) {
			Converter<?, ?> c = converters.get(key(s, targetType, subConverter));
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static List<Class<?>> hierarchy(Class<?> type) {
		List<Class<?>> out = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			out.add(c);
		}
		for (int i = 0; i < out.size(); i++) {
			for (Class<?> itf : out.get(i).getInterfaces()) {
				if (!out.contains(itf)) {
					out.add(itf);
				}
			}
		}
		return out;
	}

	private static String key(Class<?> s, Class<?> t, String sub) {
		return s.getName() + "->" + t.getName() + (sub == null ? "" : "#" + sub);
	}
}
