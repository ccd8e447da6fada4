// Stand-in for br.com.meldaria.skw.environment.upd.module.ModuleEarFileFilter (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module;

public class ModuleEarFileFilter {
}
