// Stand-in for br.com.meldaria.skw.environment.upd.module.ModuleBinaryListener (outside library; called members only).
package br.com.meldaria.skw.environment.upd.module;

public interface ModuleBinaryListener {
}
