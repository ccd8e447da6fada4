/*
 * Empty marker interface for CTE metadata resource loaders.
 */
package br.com.meldaria.modelcore.cte;

public interface CTEMetaDataResourceLoader {
}
