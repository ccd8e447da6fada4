// Stand-in for br.com.meldaria.skw.environment.upd.module.status.dto.ModuleStatus (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module.status.dto;

public class ModuleStatus {
}
