/*
 * Builds ClusterUpdatePayload objects that send an EAR file to the module-upload endpoint. Each
 * factory returns a lambda, so the parameters and the file checksum are built only when the
 * payload is asked for them, and built again on every later call.
 */
package br.com.meldaria.modelcore.cluster.update;

import br.com.meldaria.skw.environment.cluster.ClusterUpdateParams;
import br.com.meldaria.skw.environment.cluster.ClusterUpdatePayload;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;

public class ClusterUpdatePayloads {
    /**
     * Plain binary install: sets the path, endpoint and checksum with action install-binary, and
     * sets no file name or module fields.
     */
    public static ClusterUpdatePayload ofSimpleEar(File earFilePath) {
        return () -> {
            ClusterUpdateParams params = new ClusterUpdateParams();
            params.setEarFilePath(earFilePath);
            params.setWpmEndpoint(ClusterUpdateParams.WpmEndpoint.MODULE_UPLOAD);
            params.setEarChecksum(FileUtil.getFileChecksum(earFilePath.getAbsolutePath()));
            params.addExtraParameters("action", "install-binary");
            return params;
        };
    }

    /**
     * Module install: also sets the file name taken from the path, action install, and the module
     * name, description and version as extra parameters.
     */
    public static ClusterUpdatePayload ofModule(String moduleName, String moduleDescription, String moduleVersion, File earFilePath) {
        return () -> {
            ClusterUpdateParams params = new ClusterUpdateParams();
            params.setEarFilePath(earFilePath);
            params.setEarFileName(earFilePath.getName());
            params.setWpmEndpoint(ClusterUpdateParams.WpmEndpoint.MODULE_UPLOAD);
            params.setEarChecksum(FileUtil.getFileChecksum(earFilePath.getAbsolutePath()));
            params.addExtraParameters("action", "install");
            params.addExtraParameters("module", moduleName);
            params.addExtraParameters("moduleDescription", moduleDescription);
            params.addExtraParameters("moduleVersion", moduleVersion);
            return params;
        };
    }
}
