/*
 * Builds an object from a map of named parameters.
 */
package br.com.meldaria.modelcore.comercial.processors;

import java.util.Map;

public interface ITypeFactory {
	Object create(Map parameters);
}
