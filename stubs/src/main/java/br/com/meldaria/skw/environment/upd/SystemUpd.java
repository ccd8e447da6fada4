// Stand-in for br.com.meldaria.skw.environment.upd.SystemUpd (outside library; called members only).
package br.com.meldaria.skw.environment.upd;

public class SystemUpd {
}
