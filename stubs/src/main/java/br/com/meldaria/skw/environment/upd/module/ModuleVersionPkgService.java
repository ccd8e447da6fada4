// Stand-in for br.com.meldaria.skw.environment.upd.module.ModuleVersionPkgService (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module;

public class ModuleVersionPkgService {
}
