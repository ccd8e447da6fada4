// Replacement for br.com.meldaria.sps.conversion.Converter (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.conversion;

/**
 * Converts a value of type S into a value of type T (a failure is a ConversionException).
 */
public interface Converter<S, T> {

	T convert(S source);
}
