// Stand-in for br.com.meldaria.skw.environment.DataSource (outside library; called members only).
package br.com.meldaria.skw.environment;

public class DataSource {
}
