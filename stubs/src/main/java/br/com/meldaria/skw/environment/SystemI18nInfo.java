// Stand-in for br.com.meldaria.skw.environment.SystemI18nInfo (outside library; called members only).
package br.com.meldaria.skw.environment;

public class SystemI18nInfo {
}
