// Stand-in for br.com.meldaria.skw.environment.upd.MsgHandler (outside library; called members only).
package br.com.meldaria.skw.environment.upd;

public interface MsgHandler {
}
