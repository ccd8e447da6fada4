// Stand-in for br.com.meldaria.skw.environment.cluster.ClusterUpdateParams (outside library; called members only).
package br.com.meldaria.skw.environment.cluster;

public class ClusterUpdateParams {
}
