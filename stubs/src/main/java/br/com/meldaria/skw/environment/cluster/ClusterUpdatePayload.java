// Stand-in for br.com.meldaria.skw.environment.cluster.ClusterUpdatePayload (outside library; called members only).
package br.com.meldaria.skw.environment.cluster;

public class ClusterUpdatePayload {
}
