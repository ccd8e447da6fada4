// Stand-in for br.com.meldaria.skw.environment.upd.PkgProperties (outside library; called members only).
package br.com.meldaria.skw.environment.upd;

public class PkgProperties {
}
