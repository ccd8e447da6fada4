// Stand-in for br.com.meldaria.skw.environment.DBType (outside library; called members only).
package br.com.meldaria.skw.environment;

public enum DBType {
}
