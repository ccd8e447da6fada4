// Stand-in for br.com.meldaria.skw.environment.upd.module.status.ModuleStatusManager (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module.status;

public class ModuleStatusManager {
}
