// Stand-in for br.com.meldaria.skw.environment.upd.module.DeploymentFilterClient (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module;

public class DeploymentFilterClient {
}
