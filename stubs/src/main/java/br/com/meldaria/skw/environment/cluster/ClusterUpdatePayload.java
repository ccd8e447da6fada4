// Replacement for br.com.meldaria.skw.environment.cluster.ClusterUpdatePayload (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.cluster;

/**
 * Builds the parameters of a cluster binary update when it runs.
 */
@FunctionalInterface
public interface ClusterUpdatePayload {

	ClusterUpdateParams build() throws Exception;
}
