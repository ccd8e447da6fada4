/*
 * Reacts to module binary events from the installer. After a module is installed, it starts an
 * asynchronous cluster update that carries the module name, description, version and installed
 * file, keyed by module name. Errors raised while starting that update are logged with the module
 * name and swallowed, so they never fail the install itself.
 */
package br.com.meldaria.modelcore.module;

import br.com.meldaria.modelcore.cluster.update.ClusterBinaryUpdater;
import br.com.meldaria.modelcore.cluster.update.ClusterUpdatePayloads;
import br.com.meldaria.skw.environment.upd.module.ModuleBinaryListener;

import java.io.File;

import org.apache.log4j.Logger;

public class BFFModuleBinaryListener
  implements ModuleBinaryListener {
  private static final Logger LOGGER = Logger.getLogger(br.com.meldaria.modelcore.module.BFFModuleBinaryListener.class);
  
  public void onModuleInstalled(ModuleBinaryListener.ModuleBinaryProperties bprops, File file) {
    try {
      ClusterBinaryUpdater.updateAsync(
          ClusterUpdatePayloads.ofModule(bprops
            .getModule(), bprops
            .getDescription(), bprops
            .getVersion(), file), bprops
          .getModule());
    } catch (Exception e) {
      LOGGER.error(String.format("Não foi possível iniciar a atualização do módulo %s no cluster", new Object[] { bprops
              .getModule() }), e);
    } 
  }


  
  public void onModuleUninstalled(ModuleBinaryListener.ModuleBinaryProperties bprops) {}


  
  public void onAllModuleUninstalled() {}
}
