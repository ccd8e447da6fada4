// Stand-in for br.com.meldaria.skw.environment.upd.module.ModuleDTO (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module;

public class ModuleDTO {
}
