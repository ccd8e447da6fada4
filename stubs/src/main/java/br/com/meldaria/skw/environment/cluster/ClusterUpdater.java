// Stand-in for br.com.meldaria.skw.environment.cluster.ClusterUpdater (outside library; called members only).
package br.com.meldaria.skw.environment.cluster;

public class ClusterUpdater {
}
